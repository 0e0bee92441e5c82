/*
 * Signs a driver in with email and password: both fields are validated, an OAuth login request is
 * sent, and on success the returned token is stored before a second, authenticated request fetches
 * the driver's profile. The profile is saved, push channels are set up and the tour is opened only
 * when both requests succeed. A failure at either step goes through failApiRequest, which wipes
 * whatever was stored and shows an error dialog.
 */
package com.zalverix.app.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalverix.app.R;
import com.zalverix.app.api.ApiServiceGenerator;
import com.zalverix.app.api.DriverProfileService;
import com.zalverix.app.api.TokenService;
import com.zalverix.app.api.endpoint.DriverEndpoint;
import com.zalverix.app.api.endpoint.OAuthEndpoint;
import com.zalverix.app.model.AuthTokenEntity;
import com.zalverix.app.model.DriverEntity;
import com.zalverix.app.model.LoginEntity;
import com.zalverix.app.model.RestErrorEntity;
import com.zalverix.app.util.ActivityUtil;
import com.zalverix.app.util.InputUtil;
import com.zalverix.app.util.LogUtil;
import com.zalverix.app.util.OneSignalUtil;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = LogUtil.makeLogTag(LoginActivity.class);

    private EditText emailInput;
    private EditText passwordInput;

    private Button loginButton;
    private TextView resetPasswordButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        emailInput = (EditText) findViewById(R.id.email);
        passwordInput = (EditText) findViewById(R.id.password);

        loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);

        resetPasswordButton = (TextView) findViewById(R.id.reset_password_button);
        resetPasswordButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the two views registered in onCreate reach here; any other id matches no case and
        // nothing happens.
        switch (view.getId()) {
            case R.id.login_button:
                login();
                break;

            case R.id.reset_password_button:
                startActivity(new Intent(getApplicationContext(), ResetPasswordActivity.class));
                break;
        }
    }

    private void login() {
        // On invalid input no progress dialog appears and no request is sent.
        if (!isLoginValid()) {
            return;
        }

        // The dialog cannot be cancelled, so the user cannot start a second login while one is in
        // flight; each failure callback dismisses it before the error dialog is shown.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.logging_in));
        progressDialog.show();

        // Both fields are sent exactly as typed, with no trimming here.
        LoginEntity login = new LoginEntity(emailInput.getText().toString(), passwordInput.getText().toString());

        ApiServiceGenerator.createService(OAuthEndpoint.class).login(login, new retrofit.Callback<AuthTokenEntity>() {
            @Override
            public void success(AuthTokenEntity token, Response response) {
                // The token is stored before the authenticated profile service is built; if the
                // profile call then fails, failApiRequest deletes it again.
                TokenService.saveToken(LoginActivity.this, token);

                ApiServiceGenerator.createAuthenticatedService(LoginActivity.this, DriverEndpoint.class).profile(new retrofit.Callback<DriverEntity>() {
                    @Override
                    public void success(DriverEntity driver, Response response) {
                        DriverProfileService.saveDriverEntity(getApplicationContext(), driver);

                        // A driver without a vehicle gets no vehicle type tag
                        OneSignalUtil.setupDriverChannels(driver.getAccount(), driver.getProfile().getTier(), driver.getProfile().getState(), driver.getProfile().getVehicleTypeName());

                        // After a fresh login the user sees the tour rather than going straight to
                        // the job list.
                        ActivityUtil.startActivityWithoutBackstack(getApplicationContext(), TourActivity.class);
                        finish();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        LogUtil.LOGE(TAG, "Could not retrieve driver profile");
                        progressDialog.dismiss();
                        failApiRequest(error);
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                progressDialog.dismiss();
                failApiRequest(error);
            }
        });
    }

    /**
     * Both validations always run, so each field can report its own error; the email result is
     * passed to the password check as its third argument, and the password call's return is the
     * final answer.
     */
    private boolean isLoginValid() {
        boolean isValid = InputUtil.validateInput(emailInput, getString(R.string.email_error), true);
        isValid = InputUtil.validateInput(passwordInput, getString(R.string.password_error), isValid);

        return isValid;
    }

    private void failApiRequest(RetrofitError error) {
        // No dialog on an activity that is going away
        if (isFinishing()) {
            return;
        }

        // Clearing the token and the stored driver covers the case where login succeeded but the
        // profile fetch failed, so no half-finished session makes WelcomeActivity skip the login
        // screen on the next launch.
        TokenService.deleteToken(getApplicationContext());
        DriverProfileService.deleteDriverEntity(getApplicationContext());

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setPositiveButton(getString(R.string.ok), null);

        try {
            // A missing body gives null, and getDetail then throws a NullPointerException; a body
            // that cannot be converted also throws. Both land in the catch, so a network failure
            // shows the generic connection message instead of a server detail.
            RestErrorEntity errorEntity = (RestErrorEntity) error.getBodyAs(RestErrorEntity.class);
            alert.setMessage(errorEntity.getDetail());
        } catch (Exception e) {
            alert.setMessage(getString(R.string.connection_error));
        }

        alert.create().show();
    }
}

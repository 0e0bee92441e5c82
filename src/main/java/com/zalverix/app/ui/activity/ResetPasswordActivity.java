/*
 * Sends a password reset request for the typed email and reports the outcome in a dialog. The
 * email is validated first, and a progress dialog that cannot be cancelled covers the request. On
 * success, the confirmation dialog finishes the activity when it is dismissed. On failure, the
 * activity stays open with the server's error detail or a connection message, so the user can
 * correct the address and try again.
 */
package com.zalverix.app.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.zalverix.app.R;
import com.zalverix.app.api.ApiServiceGenerator;
import com.zalverix.app.api.endpoint.AccountEndpoint;
import com.zalverix.app.model.AuthTokenEntity;
import com.zalverix.app.model.ResetPasswordEntity;
import com.zalverix.app.model.RestErrorEntity;
import com.zalverix.app.util.InputUtil;
import com.zalverix.app.util.LogUtil;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ResetPasswordActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = LogUtil.makeLogTag(ResetPasswordActivity.class);

    EditText emailInput;
    Button resetPasswordButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_reset_password);

        emailInput = (EditText) findViewById(R.id.email);

        resetPasswordButton = (Button) findViewById(R.id.reset_password_button);
        resetPasswordButton.setOnClickListener(this);
    }

    /**
     * The up arrow just finishes, returning to the screen that opened this one; returning true
     * tells the framework the navigation was handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.reset_password_button) {
            resetPassword();
        }
    }

    private void resetPassword() {
        // An invalid email sends nothing and shows no progress dialog.
        if (!isEmailValid()) {
            return;
        }

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.resetting_password));
        progressDialog.show();

        // The request body carries only the email as typed.
        ResetPasswordEntity resetPassword = new ResetPasswordEntity(emailInput.getText().toString());

        ApiServiceGenerator.createService(AccountEndpoint.class).resetPassword(resetPassword, new retrofit.Callback<AuthTokenEntity>() {
            @Override
            public void success(AuthTokenEntity authToken, Response response) {
                // No dialog on an activity that is going away or gone, as after a rotation
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                // The progress dialog is dismissed before the result dialog is built, so the two
                // never overlap.
                progressDialog.dismiss();
                AlertDialog.Builder alert = new AlertDialog.Builder(ResetPasswordActivity.this);
                alert.setPositiveButton(getString(R.string.close), null);
                alert.setTitle(getString(R.string.success));
                alert.setMessage(getString(R.string.password_reset));
                AlertDialog alertDialog = alert.create();
                // Finishing on dismiss means that closing the success dialog in any way, whether
                // by the Close button or by back, also leaves this screen.
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                alertDialog.show();
            }

            @Override
            public void failure(RetrofitError error) {
                // No dialog on an activity that is going away or gone, as after a rotation
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                progressDialog.dismiss();

                AlertDialog.Builder alert = new AlertDialog.Builder(ResetPasswordActivity.this);
                alert.setPositiveButton(getString(R.string.ok), null);

                try {
                    // A missing or unconvertible error body, including a null that makes getDetail
                    // throw, falls to the catch and shows the connection message.
                    RestErrorEntity errorEntity = (RestErrorEntity) error.getBodyAs(RestErrorEntity.class);
                    alert.setMessage(errorEntity.getDetail());
                } catch (Exception e) {
                    alert.setMessage(getString(R.string.connection_error));
                }

                alert.create().show();
            }
        });
    }

    /**
     * Passing true as the starting validity makes the result depend on the email field alone.
     */
    public boolean isEmailValid() {
        return InputUtil.validateInput(emailInput, getString(R.string.email_error), true);
    }
}

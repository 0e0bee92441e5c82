/*
 * Gate screen that asks for fine and coarse location access and, once both are granted, sends the
 * user to login or to the job list depending on whether an access token is stored. The check runs
 * in onResume, so it fires on first show and whenever the activity returns to the foreground, such
 * as after the system permission prompt; the button only makes the request.
 */
package com.zalverix.app.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.zalverix.app.R;
import com.zalverix.app.api.TokenService;
import com.zalverix.app.util.ActivityUtil;

public class PermissionsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * hasPermissions needs every entry here to be granted, and WelcomeActivity keeps routing to
     * this screen until that holds.
     */
    private static final String[] REQUIRED_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_permissions);

        button = (Button) findViewById(R.id.permissions_button);
        button.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (hasPermissions(this)) {
            redirect();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.permissions_button) {
            askPermissions();
        }
    }

    private void redirect() {
        TokenService tokenService = TokenService.getInstance();
        String token = tokenService.getAccessToken(getApplicationContext());

        // A null token means no login has completed, or the last one was rolled back, so login
        // comes first; any stored token goes straight to the job list.
        if (token == null) {
            ActivityUtil.startActivityWithoutBackstack(getApplicationContext(), LoginActivity.class);
        } else {
            ActivityUtil.startActivityWithoutBackstack(getApplicationContext(), JobListActivity.class);
        }
    }

    private void askPermissions() {
        // Nothing is requested when both permissions are already granted.
        if (!hasPermissions(this)) {
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, 123);
        }
    }

    /**
     * Returns false at the first permission that is not granted, so true means all of them are. It
     * is static so WelcomeActivity can run the same test without this screen existing.
     */
    public static boolean hasPermissions(Context context) {
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }
}

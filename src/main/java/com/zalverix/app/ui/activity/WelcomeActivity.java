/*
 * Splash screen that waits three seconds and then routes by state: to the permissions screen if
 * location access is missing, otherwise to login when no access token is stored, or to the job
 * list when one is. The delayed task finishes the splash after starting the next screen, and
 * onDestroy cancels the task if the user leaves first.
 */
package com.zalverix.app.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.zalverix.app.R;
import com.zalverix.app.api.TokenService;
import com.zalverix.app.util.ActivityUtil;

public class WelcomeActivity extends AppCompatActivity {

    /**
     * The handler is created along with the activity on the main thread, so the delayed Runnable
     * runs on the main thread too.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_welcome);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Permissions are checked before the token, so a logged-in user who has revoked
                // location access is sent to PermissionsActivity, which repeats the token check
                // once access is granted.
                if (!PermissionsActivity.hasPermissions(getApplicationContext())) {
                    ActivityUtil.startActivityWithoutBackstack(getApplicationContext(), PermissionsActivity.class);
                } else {
                    TokenService tokenService = TokenService.getInstance();
                    String token = tokenService.getAccessToken(getApplicationContext());

                    if (token == null) {
                        ActivityUtil.startActivityWithoutBackstack(getApplicationContext(), LoginActivity.class);
                    } else {
                        ActivityUtil.startActivityWithoutBackstack(getApplicationContext(), JobListActivity.class);
                    }
                }

                finish();
            }
        }, 3000);
    }

    @Override
    protected void onDestroy() {
        // A splash left before the delay ends routes nowhere
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}

/*
 * Robolectric tests of app start-up against the fleet API server that FleetTestCase starts. The
 * first test reads OneSignal's settings by reflection and checks the stored upgrade version. It
 * then checks that the splash screen routes after three seconds to permissions, then login, then
 * the job list, as location permissions are granted and the driver logs in. The second test
 * presses the permissions button and checks where each resume leads.
 */
package com.zalverix.app;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.onesignal.OneSignal;
import com.zalverix.app.config.Config;
import com.zalverix.app.ui.activity.*;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AppStartTest extends FleetTestCase {

    @Test
    public void startInitsOneSignalSeedsVersionAndSplashRoutesAfter3s() throws Exception {
        assertEquals(Config.getOnesignalAppId(), oneSignal("appId"));
        assertEquals(Config.getOnesignalGoogleProjectNumber(), oneSignal("mGoogleProjectNumber"));
        assertEquals(63, app.getSharedPreferences("auth", 0).getInt("last_upgrade_version", 0));
        splashRoutesTo(PermissionsActivity.class);
        // Coarse location alone still routes to permissions; the splash moves on only once fine
        // location is granted too.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        splashRoutesTo(PermissionsActivity.class);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        splashRoutesTo(LoginActivity.class);
        logIn();
        splashRoutesTo(JobListActivity.class);
    }

    @Test
    public void permissionButtonAsksForLocationAndResumeRoutesOnceGranted() {
        ActivityController<PermissionsActivity> screen = Robolectric.buildActivity(PermissionsActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
        screen.get().findViewById(R.id.permissions_button).performClick();
        assertEquals(Arrays.asList(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION),
                Arrays.asList(shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions));
        // Starts recorded so far are dropped, so the next check sees only what resuming starts.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        screen.pause().resume();
        assertStarted(LoginActivity.class);
        logIn();
        screen.pause().resume();
        assertStarted(JobListActivity.class);
    }

    private void splashRoutesTo(Class<? extends android.app.Activity> next) {
        WelcomeActivity splash = Robolectric.setupActivity(WelcomeActivity.class);
        // Idling 2900 ms and then 100 ms pins the route to the 3000 ms mark: nothing has started
        // before it, and the next screen has started by it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertStarted(next);
        assertTrue(splash.isFinishing());
    }

    /**
     * The null receiver works because the field read by reflection is static.
     */
    private static Object oneSignal(String name) throws Exception {
        Field field = OneSignal.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}

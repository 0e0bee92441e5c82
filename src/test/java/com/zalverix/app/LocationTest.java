/*
 * Covers two location services. The ping service is started by the resumed list screen only while
 * a token is stored. The tracking service follows active jobs. Location comes from Robolectric's
 * shadow location manager, prepared by enableLocation. assertFix feeds a fix and waits until the
 * server records it, and run hands the tracking service its next queued start intent with a rising
 * start id. The fields lm, s and startId are shared by these helpers, so enableLocation and the
 * service's creation must come before run or assertFix.
 */
package com.zalverix.app;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;

import com.zalverix.app.api.TokenService;
import com.zalverix.app.service.DriverLocationPingService;
import com.zalverix.app.service.DriverLocationTrackingService;
import com.zalverix.app.ui.activity.JobActivity;
import com.zalverix.app.ui.activity.JobListActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

public class LocationTest extends FleetTestCase {

    private ShadowLocationManager lm;
    private DriverLocationTrackingService s;
    /**
     * Counts start commands, and also spaces out fix times in assertFix.
     */
    private int startId;

    @Test
    public void resumedDrawerScreenPingsOneFixWhenLoggedIn() {
        logIn();
        enableLocation();
        ActivityController<JobListActivity> list = Robolectric.buildActivity(JobListActivity.class).setup();
        assertNotNull(nextStartedService(DriverLocationPingService.class));
        // The ping service is started by hand. It must register for updates, then post one network
        // fix.
        Robolectric.buildService(DriverLocationPingService.class).create().startCommand(0, 1);
        await(() -> !lm.getLocationUpdateListeners().isEmpty());
        assertFix("network", -33.87, 151.21);
        TokenService.deleteToken(app);
        list.pause().resume();
        // With the token deleted, resuming the screen starts no ping service.
        assertNull(nextStartedService(DriverLocationPingService.class));
    }

    @Test
    public void trackingPostsEveryFixAndFollowsOldestActiveJob() {
        logIn();
        enableLocation();
        s = Robolectric.buildService(DriverLocationTrackingService.class).create().get();
        DriverLocationTrackingService.startJobLocationTracking(app, "J1019", "Darlinghurst", "Mascot");
        run();
        DriverLocationTrackingService.startJobLocationTracking(app, "J1020", "Mascot", "Marrickville");
        run();
        // With J1019 and J1020 both tracked, the notification follows J1019, the job started
        // first.
        assertNotification("J1019", "Darlinghurst to Mascot");
        assertFix("gps", -33.88, 151.22);
        assertFix("gps", -33.9, 151.18);
        DriverLocationTrackingService.stopJobLocationTracking(app, "J1019");
        run();
        // Stopping J1019 moves the notification to J1020, and the service neither vibrates nor
        // stops.
        assertNotification("J1020", "Mascot to Marrickville");
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertFalse(shadowOf(vibrator).isVibrating() || shadowOf(s).isStoppedBySelf());
        DriverLocationTrackingService.stopJobLocationTracking(app, "J1020");
        run();
        // Stopping the last job vibrates for 500 ms and stops the service, leaving foreground.
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        assertTrue(shadowOf(s).isStoppedBySelf() && shadowOf(s).isForegroundStopped());
    }

    @Test
    public void stickyRestartIsIgnoredAndStopDropsRepeatedStarts() {
        enableLocation();
        s = Robolectric.buildService(DriverLocationTrackingService.class).create().get();
        // A null intent, as a sticky restart delivers, neither stops the service nor shows a
        // notification.
        s.onStartCommand(null, 0, ++startId);
        assertFalse(shadowOf(s).isStoppedBySelf());
        assertNull(shadowOf(s).getLastForegroundNotification());
        for (String id : new String[] {"J1019", "J1019", "J1020"}) {
            DriverLocationTrackingService.startJobLocationTracking(app, id, id, "x");
            run();
        }
        DriverLocationTrackingService.stopJobLocationTracking(app, "J1019");
        run();
        // J1019 was started twice, yet one stop removes it, and the notification moves to J1020.
        assertNotification("J1020", "J1020 to x");
    }

    private void enableLocation() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        lm = shadowOf(app.getSystemService(LocationManager.class));
        lm.setLocationEnabled(true);
        lm.setProviderEnabled("gps", true);
        lm.setProviderEnabled("network", true);
    }

    private void run() {
        s.onStartCommand(nextStartedService(DriverLocationTrackingService.class), 0, ++startId);
    }

    private void assertFix(String provider, double lat, double lng) {
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        // the location manager drops fixes that come sooner than the request's interval
        fix.setElapsedRealtimeNanos(++startId * 10_000_000_000L);
        lm.simulateLocation(fix);
        Map<String, Object> expected = Map.of("coords", Map.of("latitude", lat, "longitude", lng));
        // Waits until the server's last location for 12 holds exactly these coordinates.
        await(() -> expected.equals(server.lastLocation(12)));
    }

    private void assertNotification(String jobId, String text) {
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
        Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
        // The last saved intent is the one the notification opens. It must be the job screen for
        // this job.
        Intent open = intents[intents.length - 1];
        assertEquals(JobActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(jobId, open.getStringExtra("key_job_id"));
    }
}

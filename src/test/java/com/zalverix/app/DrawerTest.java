/*
 * Robolectric tests of the job list's navigation drawer after a login through the login screen.
 * Items are clicked by position: 0 opens the tour, 1 places a phone call, 2 opens the website and
 * 3 logs out. The log-out test checks that push tags, token and stored preferred name are cleared,
 * login starts and the list finishes, and that a later drawer hides the driver name.
 */
package com.zalverix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.onesignal.PushTags;
import com.zalverix.app.api.DriverProfileService;
import com.zalverix.app.api.TokenService;
import com.zalverix.app.ui.activity.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DrawerTest extends FleetTestCase {

    /**
     * Starts left over from setup are cleared, so each assertion sees only what a click starts.
     */
    private JobListActivity drawerScreen() {
        JobListActivity screen = Robolectric.setupActivity(JobListActivity.class);
        shadowOf(app).clearNextStartedActivities();
        return screen;
    }

    /**
     * The position is passed as both position and row id, with no item view.
     */
    private static void click(JobListActivity screen, int item) {
        ((ListView) screen.findViewById(R.id.left_drawer)).performItemClick(null, item, item);
    }

    @Test
    public void drawerShowsDriverAndVersionAndLogOutClearsEverything() throws Exception {
        logIn();
        JobListActivity screen = drawerScreen();
        TextView name = screen.findViewById(R.id.drawer_driver_name);
        assertEquals("Sam", name.getText().toString());
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.drawer_driver_name_divider).getVisibility());
        assertEquals("v1.8.1", ((TextView) screen.findViewById(R.id.drawer_app_version)).getText().toString());
        assertTrue(PushTags.current().has("tier"));

        click(screen, 3);
        assertEquals(0, PushTags.current().length());
        assertNull(TokenService.getInstance().getAccessToken(app));
        assertNull(DriverProfileService.getDriverPreferredName(app));
        assertStarted(LoginActivity.class);
        assertTrue(screen.isFinishing());

        // A new screen after log-out has no stored name, so the name view is gone.
        screen = drawerScreen();
        assertEquals(View.GONE, screen.findViewById(R.id.drawer_driver_name).getVisibility());
    }

    @Test
    public void drawerOpensTourPhoneAndWebsite() {
        logIn();
        JobListActivity screen = drawerScreen();
        click(screen, 0);
        assertStarted(TourActivity.class);

        // With no app able to handle the call, the click shows a toast and starts nothing.
        click(screen, 1);
        assertEquals(app.getString(R.string.no_phone_functionality), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Registering a dialer activity for this tel: intent gives the second click a handler, so
        // the call is started.
        Intent call = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:0491570110"));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "dialer";
        dialer.activityInfo.name = "Dialer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(call, dialer);
        click(screen, 1);
        assertEquals(call.getData(), shadowOf(app).getNextStartedActivity().getData());

        click(screen, 2);
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.fleet-service.example", web.getDataString());
    }
}

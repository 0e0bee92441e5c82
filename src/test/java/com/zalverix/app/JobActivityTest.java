/*
 * Drives the job detail screen through its status changes and checks each step against both the
 * screen and the server the tests run against. Each test logs in and opens a JobActivity for a job
 * id. It then alternates two helpers. act clicks an action button and confirms its dialog. expect
 * waits for the status label, then asserts the server's job_status and the exact set of visible
 * action buttons. Because the job record lives on the server, a change made through one screen
 * shows up in a second screen open on the same job.
 */
package com.zalverix.app;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverix.app.service.DriverLocationTrackingService;
import com.zalverix.app.ui.activity.JobActivity;
import com.zalverix.app.ui.activity.JobCloseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class JobActivityTest extends FleetTestCase {

    /**
     * These are all the action buttons the screen can offer. expect checks every one of them, so a
     * button missing from this array is never checked.
     */
    private static final int[] BUTTONS = {R.id.accept_button, R.id.decline_button, R.id.enroute_button,
            R.id.ontrip_button, R.id.complete_button};

    @Test
    public void availableJobGoesThroughAcceptEnRouteOnTripToClose() {
        logIn();
        JobActivity a = open("J1001");
        expect(a, "J1001", "unallocated", R.id.accept_button);
        assertEquals("QF12", text(a, R.id.job_flight));
        assertEquals("$85", text(a, R.id.job_cost));
        act(a, R.id.accept_button);
        expect(a, "J1001", "confirmed", R.id.enroute_button);
        act(a, R.id.enroute_button);
        expect(a, "J1001", "enroute", R.id.ontrip_button);
        // Moving to enroute starts location tracking. The start intent carries the job id under
        // job_id and has an action ending in START.
        Intent s = nextStartedService(DriverLocationTrackingService.class);
        assertTrue(s.getAction().endsWith("START"));
        assertEquals("J1001", s.getStringExtra("job_id"));
        act(a, R.id.ontrip_button);
        expect(a, "J1001", "ontrip", R.id.complete_button);
        // Complete is clicked without confirming any dialog. It must open the close screen with
        // the job id under key_job_id.
        a.findViewById(R.id.complete_button).performClick();
        assertEquals("J1001", assertStarted(JobCloseActivity.class).getStringExtra("key_job_id"));
    }

    @Test
    public void unconfirmedJobIsDeclined() {
        logIn();
        JobActivity a = open("J1016");
        expect(a, "J1016", "driver_allocated_not_confirmed", R.id.accept_button, R.id.decline_button);
        // J1016 shows three stop rows and hides the flight row, unlike J1001, which shows flight
        // QF12.
        assertEquals(3, ((LinearLayout) a.findViewById(R.id.job_stops)).getChildCount());
        assertEquals(View.GONE, a.findViewById(R.id.job_flight).getVisibility());
        act(a, R.id.decline_button);
        expect(a, "J1016", "unallocated", R.id.accept_button);
        // Declining must also clear the driver on the server, not only reset the status to
        // unallocated.
        assertNull(server.job("J1016").get("driver"));
    }

    @Test
    public void acceptingAJobAlreadyTakenShowsConflictDetail() {
        logIn();
        // Both screens open before either one acts. The second screen therefore still shows
        // unallocated and still offers accept after the first screen has taken the job.
        JobActivity first = open("J1002"), second = open("J1002");
        expect(second, "J1002", "unallocated", R.id.accept_button);
        act(first, R.id.accept_button);
        expect(first, "J1002", "confirmed", R.id.enroute_button);
        act(second, R.id.accept_button);
        // The server refuses the second accept, and its conflict detail text becomes the dialog
        // message.
        assertEquals("Job J1002 cannot be accepted while it is confirmed", awaitDialogMessage());
    }

    private JobActivity open(String id) {
        return Robolectric.buildActivity(JobActivity.class,
                new Intent(app, JobActivity.class).putExtra("key_job_id", id)).setup().get();
    }

    /** Clicks the action and confirms it in its dialog. */
    private static void act(JobActivity a, int button) {
        a.findViewById(button).performClick();
        await(() -> true);
        // The latest dialog is taken to be the one the click opened. Its positive button carries
        // out the action.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The screen and the server show the status, and only the given buttons are offered. */
    private void expect(JobActivity a, String id, String status, int... shown) {
        // The label shows the status with underscores as spaces, so driver_allocated_not_confirmed
        // appears as "driver allocated not confirmed". Waiting on the label covers the reply
        // arriving later.
        await(() -> status.replace('_', ' ').equals(text(a, R.id.job_status)));
        assertEquals(status, server.job(id).get("job_status"));
        // offered is true only when the button is in shown. A visible button that is not listed
        // fails, and so does a listed button that is hidden.
        for (int b : BUTTONS) {
            boolean offered = false;
            for (int s : shown) offered |= s == b;
            assertEquals(offered, a.findViewById(b).getVisibility() == View.VISIBLE);
        }
    }

    private static String text(JobActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}

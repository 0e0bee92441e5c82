/*
 * Exercises the job close form. Its fields are filled in, close submits them through a confirm
 * dialog, and the result is checked in three places: the server's job record, the tracking service
 * intents and the dialogs shown. The field a holds the screen that open creates after logging in.
 * field and close both act on it, so open must run before either. The cases cover a close with
 * extras, a no-show, field validation, a screen destroyed while its request is pending, and a
 * close the server refuses.
 */
package com.zalverix.app;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static com.zalverix.app.ui.activity.JobCloseActivity.KEY_JOB_ID;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;

import com.zalverix.app.service.DriverLocationTrackingService;
import com.zalverix.app.ui.activity.JobActivity;
import com.zalverix.app.ui.activity.JobCloseActivity;
import com.zalverix.app.ui.dialog.ConfirmViewDialog;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class JobCloseTest extends FleetTestCase {

    /**
     * The close screen under test. open sets it, and the rotation test sets it directly.
     */
    private JobCloseActivity a;

    @Test
    public void closeWithExtrasStopsTrackingAndReturnsToJob() {
        open("J1020");
        field(R.id.waiting_time).setText("15");
        field(R.id.toll_charges).setText("4.5");
        field(R.id.discretionary_charge_name).setText("Tip");
        field(R.id.discretionary_charge_value).setText("10");
        close();
        assertEquals(a.getString(R.string.job_completed), awaitDialogMessage());
        Map<String, Object> job = server.job("J1020");
        assertEquals("completed_with_extras", job.get("job_action"));
        // Form text arrives as typed values. Waiting time 15 becomes a long, while tolls 4.5 and
        // the charge value 10 become doubles. Fields left untouched are sent as 0, 0.0 or false.
        assertEquals(Map.of("no_show", false, "waiting_time", 15L, "unscheduled_stops", 0L,
                "discretionary_charges", List.of(Map.of("name", "Tip", "value", 10.0)),
                "international_airport_pickup", false, "airport_parking_charges", 0.0, "toll_charges", 4.5),
                job.get("close_details"));
        // A successful close stops tracking for this job. The stop intent has an action ending in
        // STOP and carries job_id J1020.
        Intent stop = nextStartedService(DriverLocationTrackingService.class);
        assertTrue(stop.getAction().endsWith("STOP"));
        assertEquals("J1020", stop.getStringExtra("job_id"));
        // Confirming the completed dialog returns to the job screen for the same id.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("J1020", assertStarted(JobActivity.class).getStringExtra(KEY_JOB_ID));
    }

    @Test
    public void noShowWarnsAndClosesAsNoShow() {
        open("J1020");
        ((Switch) a.findViewById(R.id.no_show)).setChecked(true);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.no_show_warning), shadowOf(warning).getMessage().toString());
        assertEquals("Call", warning.getButton(BUTTON_POSITIVE).getText().toString());
        assertEquals("Already called", warning.getButton(BUTTON_NEGATIVE).getText().toString());
        // Already called dismisses the warning and leaves no show switched on, so the later close
        // is sent as no_show.
        warning.getButton(BUTTON_NEGATIVE).performClick();
        close();
        awaitDialogMessage();
        assertEquals("no_show", server.job("J1020").get("job_action"));
    }

    @Test
    public void halfFilledChargeIsRefusedAndEmptyFormSendsNoExtras() {
        open("J1020");
        EditText name = field(R.id.discretionary_charge_name), value = field(R.id.discretionary_charge_value);
        name.setText("Tip");
        close();
        // A charge name without a value is refused, with price_error placed on the name field.
        assertEquals(a.getString(R.string.price_error), String.valueOf(name.getError()));
        name.setText("");
        value.setText("5");
        close();
        // A value without a name puts name_error on the value field and clears the earlier error
        // on the name.
        assertEquals(a.getString(R.string.name_error), String.valueOf(value.getError()));
        assertNull(name.getError());
        value.setText("");
        // a lone decimal point or a count past an int's range is refused, not a crash
        field(R.id.toll_charges).setText(".");
        close();
        assertEquals(a.getString(R.string.number_error), String.valueOf(field(R.id.toll_charges).getError()));
        field(R.id.toll_charges).setText("");
        field(R.id.waiting_time).setText("99999999999");
        close();
        assertEquals(a.getString(R.string.number_error), String.valueOf(field(R.id.waiting_time).getError()));
        field(R.id.waiting_time).setText("");
        close();
        awaitDialogMessage();
        // Every refused form sent nothing, so the final empty form is the only close the server
        // receives.
        assertEquals(1, server.requests().stream().filter(r -> r.contains("/close")).count());
        assertEquals("completed_no_extras", server.job("J1020").get("job_action"));
        // With every field empty, the action is completed_no_extras and close_details is an empty
        // map.
        assertEquals(Map.of(), server.job("J1020").get("close_details"));
    }

    @Test
    public void rotationClosesRecreatedConfirmDialogAndDropsCloseReplyDialog() {
        logIn();
        ActivityController<JobCloseActivity> c = Robolectric.buildActivity(JobCloseActivity.class,
                new Intent(app, JobCloseActivity.class).putExtra(KEY_JOB_ID, "J1020")).setup();
        // The confirm dialog is open when the activity is recreated. Afterwards no fragment tagged
        // with the dialog class name plus accept_job remains.
        c.get().findViewById(R.id.close_job_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        a = c.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.getFragmentManager().findFragmentByTag(ConfirmViewDialog.class.getName() + "accept_job"));

        // a close that a rotation interrupts still stops tracking, and shows no dialog on the gone screen
        c = Robolectric.buildActivity(JobCloseActivity.class,
                new Intent(app, JobCloseActivity.class).putExtra(KEY_JOB_ID, "J1020")).setup();
        a = c.get();
        synchronized (server) { // holds the server's reply until the screen is gone
            close();
            c.pause().stop().destroy();
        }
        // After the lock is released, the held reply is handled. Tracking for J1020 is stopped
        // even though the screen is destroyed, and the job_completed dialog never appears.
        settle();
        assertEquals("J1020", nextStartedService(DriverLocationTrackingService.class).getStringExtra("job_id"));
        assertNotEquals(a.getString(R.string.job_completed), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void refusedCloseShowsServerDetailAndKeepsTracking() {
        open("J1017");
        close();
        assertEquals("Job J1017 cannot be closed while it is confirmed", awaitDialogMessage());
        // A refused close shows the server's detail and starts no tracking service intent, so
        // tracking stays on.
        assertNull(nextStartedService(DriverLocationTrackingService.class));
    }

    private void open(String jobId) {
        logIn();
        a = Robolectric.buildActivity(JobCloseActivity.class,
                new Intent(app, JobCloseActivity.class).putExtra(KEY_JOB_ID, jobId)).setup().get();
    }

    private EditText field(int id) {
        return a.findViewById(id);
    }

    /**
     * Clicks close and runs the main looper so the confirm dialog exists. It then confirms and
     * runs the looper again, so validation errors or the request are in place before the caller
     * asserts.
     */
    private void close() {
        a.findViewById(R.id.close_job_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

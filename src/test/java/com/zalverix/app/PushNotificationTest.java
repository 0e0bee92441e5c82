/*
 * Checks how the push service turns a payload's additional data into system notifications. push
 * builds a received result from the given JSON and calls the private onNotificationProcessing by
 * reflection. It requires a true result and returns the active notifications. opens and text read
 * the intent and text of one notification. Each notification is tagged with the service class
 * name, a dot and the job id, or default when there is no job id. A later push for the same job
 * therefore replaces its notification rather than adding one.
 */
package com.zalverix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.onesignal.OSNotificationPayload;
import com.onesignal.OSNotificationReceivedResult;
import com.zalverix.app.service.OneSignalNotificationService;
import com.zalverix.app.ui.activity.JobActivity;
import com.zalverix.app.ui.activity.JobListActivity;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushNotificationTest extends FleetTestCase {

    /**
     * The tag prefix: the service's class name followed by a dot.
     */
    private static final String TAG = OneSignalNotificationService.class.getName() + ".";

    private final OneSignalNotificationService service =
            Robolectric.buildService(OneSignalNotificationService.class).create().get();

    private StatusBarNotification[] push(String data) throws Exception {
        OSNotificationReceivedResult result = new OSNotificationReceivedResult();
        result.payload = new OSNotificationPayload();
        result.payload.additionalData = data == null ? null : new JSONObject(data);
        Method processing = OneSignalNotificationService.class
                .getDeclaredMethod("onNotificationProcessing", OSNotificationReceivedResult.class);
        processing.setAccessible(true);
        // The call must return true for every payload tried here, including null data.
        assertEquals(true, processing.invoke(service, result));
        return ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    private static Intent opens(StatusBarNotification shown) {
        Intent[] intents = shadowOf(shown.getNotification().contentIntent).getSavedIntents();
        // The last saved intent is the one the notification opens.
        return intents[intents.length - 1];
    }

    private static String text(StatusBarNotification shown) {
        return String.valueOf(shown.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void pushShowsOneNotificationPerJobOpeningTheJob() throws Exception {
        StatusBarNotification[] shown = push("{alert:'Job J1014 offered',job_id:'J1014',action:'allocated'}");
        assertEquals(1, shown.length);
        assertEquals(TAG + "J1014", shown[0].getTag());
        assertEquals("Job J1014 offered", text(shown[0]));
        assertEquals(JobActivity.class.getName(), opens(shown[0]).getComponent().getClassName());
        assertEquals("J1014", opens(shown[0]).getStringExtra("key_job_id"));

        shown = push("{alert:'Job J1014 updated',job_id:'J1014',action:'updated'}");
        assertEquals(1, shown.length);
        // A second push for J1014 replaces the first, so one notification remains, showing the new
        // text.
        assertEquals("Job J1014 updated", text(shown[0]));

        shown = push("{alert:'Job J1015 offered',job_id:'J1015'}");
        // A push for another job adds a notification, and each tag names the job its intent opens.
        assertEquals(2, shown.length);
        for (StatusBarNotification each : shown) {
            assertEquals(each.getTag(), TAG + opens(each).getStringExtra("key_job_id"));
        }
    }

    @Test
    public void pushWithoutJobOpensListAndWithoutAlertOnlyClears() throws Exception {
        StatusBarNotification[] shown = push("{alert:'Jobs changed'}");
        // With no job id, the tag is default and the notification opens the job list.
        assertEquals(TAG + "default", shown[0].getTag());
        assertEquals(JobListActivity.class.getName(), opens(shown[0]).getComponent().getClassName());
        push("{alert:'Job J1014 offered',job_id:'J1014'}");
        shown = push("{job_id:'J1014',action:'cancelled'}");
        assertEquals(1, shown.length);
        // A push without an alert clears J1014's notification and shows nothing new, so only the
        // default one remains.
        assertEquals(TAG + "default", shown[0].getTag());
        // Null data leaves that one notification in place.
        assertEquals(1, push(null).length);
    }
}

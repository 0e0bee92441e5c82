/*
 * Intercepts OneSignal pushes and replaces the SDK's own display with at most one custom
 * notification per job. onNotificationProcessing reads the optional alert, job_id and action
 * fields from the payload's additional data, builds a tag from the class name and the job id, and
 * cancels any notification already shown under that tag. When an alert is present, it posts a new
 * notification that opens the job screen, or the job list if there is no job id, using a bundled
 * sound on its own channel. Returning true tells the SDK not to show its own notification.
 */
package com.zalverix.app.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.zalverix.app.R;
import com.zalverix.app.ui.activity.JobActivity;
import com.zalverix.app.ui.activity.JobListActivity;
import com.zalverix.app.util.ActivityUtil;
import com.zalverix.app.util.LogUtil;
import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

import org.json.JSONException;
import org.json.JSONObject;

public class OneSignalNotificationService extends NotificationExtenderService {
    private static final String TAG = LogUtil.makeLogTag(OneSignalNotificationService.class);

    /**
     * One fixed id is shared by every notification posted here, so only the tag tells them apart.
     */
    private final static int NOTIFICATION_ID_DEFAULT = 1;
    private final static String NOTIFICATION_TAG_DEFAULT = "default";
    private final static String NOTIFICATION_TITLE_DEFAULT = "Velo Fleet";

    private final static String NOTIFICATION_CHANNEL_ID = "cod_driver";

    private final static String NOTIFICATION_ACTION_ALLOCATED = "allocated";
    private final static String NOTIFICATION_ACTION_UPDATED = "updated";
    private final static String NOTIFICATION_ACTION_ACCEPTED = "accepted";
    private final static String NOTIFICATION_ACTION_ONWAY = "onway";
    private final static String NOTIFICATION_ACTION_CANCELLED = "cancelled";

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
        try {
            Context context = getApplicationContext();
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            JSONObject additionalData = receivedResult.payload.additionalData;

            // Without additional data nothing is shown, because this code posts nothing and true
            // stops the SDK from showing the push.
            if (additionalData == null) {
                return true;
            }

            String notificationAlert = null;
            String notificationJobId = null;
            String notificationAction = null;

            // isNull is true both for a missing key and for JSON null, so each field stays null
            // unless the payload actually carries it.
            if (!additionalData.isNull("alert")) {
                notificationAlert = additionalData.getString("alert");
            }

            if (!additionalData.isNull("job_id")) {
                notificationJobId = additionalData.getString("job_id");
            }

            if (!additionalData.isNull("action")) {
                notificationAction = additionalData.getString("action");
            }

            // Example: job_id "42" gives the tag
            // "com.zalverix.app.service.OneSignalNotificationService.42", and a push without a job
            // id gives the same prefix followed by ".default".
            String notificationTag = String.format(
                    "%s.%s",
                    OneSignalNotificationService.class.getCanonicalName(),
                    !TextUtils.isEmpty(notificationJobId)? notificationJobId: NOTIFICATION_TAG_DEFAULT
            );

            // The old notification is cancelled before the alert check, so a push for a job that
            // carries no alert still removes that job's notification.
            manager.cancel(notificationTag, NOTIFICATION_ID_DEFAULT);

            if (TextUtils.isEmpty(notificationAlert)) {
                return true;
            }

            PendingIntent notificationPendingIntent;
            // The back stack is built from JobActivity's declared parent, so Back from the job
            // screen leads to its parent screen.
            if (!TextUtils.isEmpty(notificationJobId)) {
                Intent resultIntent = new Intent(context, JobActivity.class);
                resultIntent.putExtra("key_job_id", notificationJobId);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addParentStack(JobActivity.class);
                stackBuilder.addNextIntent(resultIntent);
                notificationPendingIntent = stackBuilder.getPendingIntent(
                        ActivityUtil.castJobIdToIntegerId(notificationJobId),
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
            } else {
                // Every push without a job id uses the same request code, so they share one
                // PendingIntent to the job list.
                notificationPendingIntent = PendingIntent.getActivity(
                        context, NOTIFICATION_ID_DEFAULT, new Intent(context, JobListActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // Builds an android.resource URI from the package name and the numeric raw resource
            // id.
            Uri defaultSoundUri = Uri.parse(String.format(
                    "%s://%s/%s",
                    ContentResolver.SCHEME_ANDROID_RESOURCE,
                    getPackageName(),
                    R.raw.cod_notification_sound_3_tone
            ));

            // On API 26 and above, sound and vibration come from the channel rather than the
            // builder, and the system keeps these settings once the channel has first been
            // created.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build();
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        NOTIFICATION_TITLE_DEFAULT, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setVibrationPattern(new long[]{0, 100, 100, 100, 100, 100});
                channel.enableVibration(true);
                channel.setSound(defaultSoundUri, audioAttributes);
                manager.createNotificationChannel(channel);
            }

            // Uses the same tag and id as the cancel above, so each job id has at most one
            // notification showing.
            manager.notify(
                    notificationTag,
                    NOTIFICATION_ID_DEFAULT,
                    new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                            // all defaults except sound, which is set explicitly below
                            .setDefaults(
                                    NotificationCompat.DEFAULT_ALL &
                                            ~NotificationCompat.DEFAULT_SOUND
                            )
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setSmallIcon(R.mipmap.app_notification_icon)
                            .setColor(context.getResources().getColor(R.color.secondary_material_dark))
                            .setContentTitle(NOTIFICATION_TITLE_DEFAULT)
                            .setContentText(notificationAlert)
                            .setContentIntent(notificationPendingIntent)
                            .setSound(defaultSoundUri)
                            .build()
            );
        } catch (JSONException e) {
            // A malformed field is only logged, and true is still returned, so neither this code
            // nor the SDK shows the push.
            LogUtil.LOGV(TAG, e.getMessage());
        }

        return true;
    }


}

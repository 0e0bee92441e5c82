/*
 * Foreground service that streams navigation-grade location updates to the server while at least
 * one job is active. Callers use startJobLocationTracking and stopJobLocationTracking, which send
 * START or STOP intents carrying a job id. onStartCommand maintains the activeJobs list, shows an
 * ongoing notification for the first job and starts location updates. Each update is passed as a
 * message to a background HandlerThread, whose ServiceHandler sends it to the driver-location
 * endpoint. When the list empties, the service vibrates, leaves the foreground and stops itself;
 * onDestroy then stops the updates and quits the looper.
 */
package com.zalverix.app.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.zalverix.app.R;
import com.zalverix.app.api.ApiServiceGenerator;
import com.zalverix.app.api.endpoint.DriverLocationEndpoint;
import com.zalverix.app.model.DriverLocationEntity;
import com.zalverix.app.model.RestErrorEntity;
import com.zalverix.app.ui.activity.JobActivity;
import com.zalverix.app.util.ActivityUtil;
import com.zalverix.app.util.LogUtil;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.config.LocationParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ListIterator;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DriverLocationTrackingService extends Service implements OnLocationUpdatedListener {
    private static final String TAG = LogUtil.makeLogTag(DriverLocationTrackingService.class);

    private static final int NOTIFICATION_ID = 2;
    private static final String NOTIFICATION_CHANNEL_ID = "cod_driver_location";
    private static final String NOTIFICATION_TITLE = "On a trip with Velo Fleet";

    /**
     * The action strings are prefixed with the log tag, which keeps them specific to this class.
     */
    private static final String START_SERVICE = TAG + "START";
    private static final String STOP_SERVICE = TAG + "STOP";

    private static final String INTENT_JOB_ID = "job_id";
    private static final String INTENT_JOB_FROM = "job_from";
    private static final String INTENT_JOB_TO = "job_to";

    public static final String REFERRER_TAG = TAG;

    /**
     * Created in onCreate and used by onDestroy; the handler feeds messages from onLocationUpdated
     * into that looper's thread.
     */
    private Looper serviceLooper;
    private ServiceHandler serviceHandler;
    /**
     * Holds jobs in start order and is used only in onStartCommand. START does not check for an
     * existing id, so duplicates can occur, and STOP removes every entry with that id.
     */
    private ArrayList<ActiveJob> activeJobs = new ArrayList<>();

    @Override
    public void onCreate() {
        // Network calls are made from this background-priority thread rather than from the
        // location callback.
        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a sticky restart delivers a null intent
        String jobId = intent != null ? intent.getStringExtra(INTENT_JOB_ID) : null;

        // An intent that is null, has any other action or lacks a job id is ignored and the list
        // is left unchanged; START_STICKY keeps the service eligible for restart.
        if (intent == null || !Arrays.asList(START_SERVICE, STOP_SERVICE).contains(intent.getAction()) ||
                TextUtils.isEmpty(jobId)) {
            LogUtil.LOGV(TAG, "Invalid service intent, skipping");
            return START_STICKY;
        }

        // Example: START for job A and then START for job B gives the list [A, B].
        if (intent.getAction().equals(START_SERVICE)) {
            String jobFrom = intent.getStringExtra(INTENT_JOB_FROM);
            String jobTo = intent.getStringExtra(INTENT_JOB_TO);
            activeJobs.add(new ActiveJob(jobId, jobFrom, jobTo));
        }

        if (intent.getAction().equals(STOP_SERVICE)) {
            // The iterator's own remove is used because removing through the list while iterating
            // would throw ConcurrentModificationException. Example: [A, B, A] with STOP A leaves
            // [B].
            ListIterator<ActiveJob> iter = activeJobs.listIterator();
            while (iter.hasNext()) {
                ActiveJob activeJob = iter.next();
                if (activeJob.getJobId().equals(jobId)) {
                    iter.remove();
                }
            }
        }

        // Reached when a STOP removes the last job, or when a STOP arrives with an id that is not
        // tracked and the list is already empty.
        if (activeJobs.size() == 0) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator.hasVibrator()) {
                vibrator.vibrate(500);
            }

            stopForeground(true);
            stopSelf();
            return START_STICKY;
        }

        // The notification always shows the earliest remaining job, so starting a second job does
        // not change what it displays.
        ActiveJob activeJob = activeJobs.get(0);

        Intent resultIntent = new Intent(this, JobActivity.class);
        resultIntent.putExtra("key_job_id", activeJob.getJobId());
        resultIntent.putExtra("key_intent_referrer", REFERRER_TAG);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(JobActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // The request code is derived from the job id, so different jobs can get separate
        // PendingIntents, and FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                ActivityUtil.castJobIdToIntegerId(activeJob.getJobId()), PendingIntent.FLAG_UPDATE_CURRENT);

        // Notification channels exist only from API 26. Creating a channel that already exists
        // with the same id is allowed, so this step runs on every start command.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_TITLE, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setVibrationPattern(new long[]{0, 500, 1000});
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
        }

        // The same NOTIFICATION_ID is used every time, so a later command replaces the
        // notification instead of adding a new one; on older devices the channel id is ignored.
        startForeground(
                NOTIFICATION_ID,
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setSmallIcon(R.mipmap.app_notification_icon)
                        .setColor(getResources().getColor(R.color.secondary_material_dark))
                        .setContentTitle(NOTIFICATION_TITLE)
                        .setContentText(activeJob.getFrom() + " to " + activeJob.getTo())
                        .setContentIntent(resultPendingIntent)
                        .setVibrate(new long[]{0, 500, 1000})
                        .setOngoing(true)
                        .build()
        );

        Context context = getApplicationContext();
        // Runs on every valid command that leaves at least one job active. NAVIGATION requests
        // high-accuracy, frequent updates, which are delivered to onLocationUpdated.
        SmartLocation.with(context)
                .location()
                .config(LocationParams.NAVIGATION)
                .start(this);

        return START_STICKY;
    }

    @Override
    public void onLocationUpdated(final Location location) {
        DriverLocationEntity driverLocationEntity = new DriverLocationEntity(
                null,
                location.getLatitude(),
                location.getLongitude()
        );

        // Only hands the entity to the handler thread; the network call itself happens in
        // ServiceHandler.handleMessage.
        Message msg = serviceHandler.obtainMessage();
        msg.obj = driverLocationEntity;
        serviceHandler.sendMessage(msg);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Context context = getApplicationContext();
        SmartLocation.with(context).location().stop();
        // Quitting the looper ends the HandlerThread, and any messages still queued are discarded
        // without being sent.
        serviceLooper.quit();
        LogUtil.LOGV(TAG, "stopped service");
    }

    /**
     * Each call adds an entry even if the id is already tracked; a matching stop call removes all
     * copies of it.
     */
    public static void startJobLocationTracking(Context context, String jobId, String jobFrom, String jobTo) {
        Intent intent = new Intent(context, DriverLocationTrackingService.class);
        intent.setAction(START_SERVICE);
        intent.putExtra(INTENT_JOB_ID, jobId);
        intent.putExtra(INTENT_JOB_FROM, jobFrom);
        intent.putExtra(INTENT_JOB_TO, jobTo);
        context.startService(intent);
    }

    /**
     * Stopping the last tracked job makes the service vibrate and stop itself.
     */
    public static void stopJobLocationTracking(Context context, String jobId) {
        Intent intent = new Intent(context, DriverLocationTrackingService.class);
        intent.setAction(STOP_SERVICE);
        intent.putExtra(INTENT_JOB_ID, jobId);
        context.startService(intent);
    }

    /**
     * Runs on the service's HandlerThread and turns each message that carries a
     * DriverLocationEntity into one asynchronous endpoint call.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Skips any message without an entity; obtainMessage leaves obj null unless it is set.
            if(!(msg.obj instanceof DriverLocationEntity)) {
                return;
            }
            final DriverLocationEntity driverLocationEntity = (DriverLocationEntity) msg.obj;

            Context context = getApplicationContext();
            // A new authenticated endpoint is created for every location update.
            DriverLocationEndpoint driverLocationEndpoint =
                    ApiServiceGenerator.createAuthenticatedService(context, DriverLocationEndpoint.class);
            driverLocationEndpoint.driverLocation(driverLocationEntity, new retrofit.Callback<DriverLocationEntity>() {
                @Override
                public void success(DriverLocationEntity responseEntity, Response response) {
                    String logMessage = String.format(
                            "Successfully sent driver location LAT %f LNG %f",
                            driverLocationEntity.getLocation().getCoords().getLatitude(),
                            driverLocationEntity.getLocation().getCoords().getLongitude()
                    );
                    LogUtil.LOGV(TAG, logMessage);
                }

                @Override
                public void failure(RetrofitError error) {
                    String errorMessage = "Could not send driver's location";
                    try {
                        // The error body may be absent or may not parse as RestErrorEntity; any
                        // exception then leaves only the base message.
                        errorMessage += ": " + ((RestErrorEntity) error.getBodyAs(RestErrorEntity.class)).getDetail();
                    } catch (Exception e) {
                        // do nothing, use the wrapping message
                    }
                    LogUtil.LOGE(TAG, errorMessage);
                }
            });
        }
    }

    /**
     * Holds a job's id together with the from and to labels; the notification text joins them, so
     * "A" and "B" become "A to B".
     */
    private class ActiveJob {
        private String jobId;
        private String from;
        private String to;

        public ActiveJob(String jobId, String from, String to) {
            this.jobId = jobId;
            this.from = from;
            this.to = to;
        }

        public String getJobId() {
            return jobId;
        }

        public String getFrom() {
            return from;
        }

        public String getTo() {
            return to;
        }
    }
}

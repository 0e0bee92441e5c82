package com.zalverix.app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalverix.app.R;

import java.util.List;

/**
 * Each launcher adds FLAG_ACTIVITY_NEW_TASK, so a non-Activity context such as the application
 * context can be passed.
 */
public class ActivityUtil
{
    public static void startActivityWithoutBackstack(Context context,
                                                     Class<?> activity)
    {
        Intent intent = new Intent(context, activity);
        // CLEAR_TOP finishes any activities above an existing instance of the target, so back does
        // not return to them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Starts a VIEW intent for the given url. On API 18 and newer, adds the
     * Custom Tabs extras to the intent.
     *
     * @param context - Current context
     * @param webUrl - Url to start intent for
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static void startWebUrlIntent(Context context, String webUrl)
    {
        // Start up the chrome custom tabs intent
        Uri uri = Uri.parse(webUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Bundle.putBinder only exists from API 18, so the Custom Tabs extras are added only
        // there. Older devices get a plain VIEW intent.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            Bundle extras = new Bundle();
            // The Custom Tabs protocol requires the session key to be present, even with a null
            // binder, before a browser shows the URL as a custom tab.
            extras.putBinder("android.support.customtabs.extra.SESSION", null);

            int toolBarColor = context.getResources().getColor(
                    R.color.primary_material_dark);

            extras.putInt("android.support.customtabs.extra.TOOLBAR_COLOR", toolBarColor);
            intent.putExtras(extras);
        }

        context.startActivity(intent);
    }

    /**
     * Starts a dialing intent for the given phone number
     *
     * @param context - Current activity
     * @param phoneNumber - Phone number to dial
     */
    public static void startCallIntent(Context context, String phoneNumber)
    {
        final Intent callIntent = new Intent(Intent.ACTION_VIEW,
                Uri.fromParts("tel", phoneNumber, null));
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PackageManager packageManager = context.getPackageManager();

        List<ResolveInfo> list =
                packageManager.queryIntentActivities(callIntent, 0);

        // With no matching activity, startActivity would throw ActivityNotFoundException. A toast
        // is shown instead.
        if(!list.isEmpty())
        {
            context.startActivity(callIntent);
        }
        else
        {
            Toast.makeText(context,
                    context.getString(R.string.no_phone_functionality),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts a messaging intent for the given phone number
     *
     * @param context - Current activity
     * @param phoneNumber - Phone number to send message to
     */
    public static void startMessageIntent(Context context, String phoneNumber)
    {
        final Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
        smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        smsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        smsIntent.setType("vnd.android-dir/mms-sms");
        smsIntent.setData(Uri.parse("sms:" + phoneNumber));

        PackageManager packageManager = context.getPackageManager();

        List<ResolveInfo> list =
                packageManager.queryIntentActivities(smsIntent, 0);

        // This uses the same handler check as the call helper. Without a messaging app, the user
        // sees a toast rather than getting a crash.
        if(!list.isEmpty())
        {
            context.startActivity(smsIntent);
        }
        else
        {
            Toast.makeText(context,
                    context.getString(R.string.no_sms_functionality),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts a email intent for the object
     *
     * @param context - Current activity
     * @param email - Address of single or multiple users to send to
     * @param subject - Subject of email message
     * @param message - Text for email message
     */
    public static void startEmailIntent(Context context, String email,
                                        String subject,
                                        String message)
    {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + email));
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Subject and body are attached only when non-empty, so no blank extras are sent.
        if(subject != null && !subject.isEmpty())
        {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        if(message != null && !message.isEmpty())
        {
            emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        }

        // There is no handler check here. If no app handles mailto, ActivityNotFoundException
        // reaches the caller.
        context.startActivity(emailIntent);
    }

    /**
     * Starts a google maps intent to open up navigation for the given Uri. Uses
     * google maps
     *
     * @param context - Application context
     * @param location - Uri of location to get directions for
     */
    public static void startNavigationIntent(Context context, Uri location)
    {
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, location);
        mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Pinned to the Google Maps package. If that app is missing, startActivity throws
        // ActivityNotFoundException.
        mapIntent.setPackage("com.google.android.apps.maps");

        context.startActivity(mapIntent);
    }

    /**
     * Starts a google maps intent to open up navigation for the given lat long.
     * Uses google maps
     *
     * @param context - Application context
     * @param latitude - Latitude of location to get directions for
     * @param longitude - Longitude of location to get directions for
     */
    public static void startNavigationIntentByCoordinates(Context context,
                                                          float latitude,
                                                          float longitude)
    {
        // %s formats a float with Float.toString, which always uses a dot, so a locale decimal
        // comma cannot break the URI. For example, (-33.87, 151.21) gives
        // "google.navigation:q=-33.87,151.21".
        Uri uri = Uri.parse(String.format("google.navigation:q=%s,%s", latitude, longitude));

        startNavigationIntent(context, uri);
    }

    /**
     * Starts a google maps intent to open up navigation for the given address.
     * Uses google maps
     *
     * @param context - Application context
     * @param address - Address for location to get directions for
     */
    public static void startNavigationIntentByAddress(Context context,
                                                      String address)
    {
        // Encoded, so a "#", "?" or "&" in the address stays part of the query
        Uri uri = Uri.parse("google.navigation:q=" + Uri.encode(address));

        startNavigationIntent(context, uri);
    }

    /**
     * Starts a google maps intent to open up navigation for the given lat long
     * and address. Uses google maps
     *
     * @param context - Application context
     * @param latitude - Latitude of location to get directions for
     * @param longitude - Longitude of location to get directions for
     * @param address - Address for location to get directions for
     */
    public static void startNavigationIntentByCoordinatesAndAddress(Context context,
                                                                    float latitude,
                                                                    float longitude,
                                                                    String address)
    {
        // This builds a geo URI that centres on the coordinates and searches for the address. For
        // example: "geo:-33.87,151.21?q=<encoded address>".
        Uri uri = Uri.parse(String.format("geo:%s,%s?q=%s", latitude, longitude, Uri.encode(address)));

        startNavigationIntent(context, uri);
    }

    /**
     * Adjusts a job_id string into an integer so can be compared. Assumes job_id string
     * has format like "J1234", where the "J" is optional
     *
     * @param jobId - String identifier for the job
     * @return integer representation of jobId
     */
    public static int castJobIdToIntegerId(String jobId)
    {
        // Null or empty input returns 0, and so does unparsable input. A result of 0 therefore
        // cannot tell a missing id from a bad one.
        if(TextUtils.isEmpty(jobId))
        {
            return 0;
        }

        String idString = jobId;

        // Remove the "J" that's usually prepended to the string Id
        if(jobId.toUpperCase().charAt(0) == 'J')
        {
            idString = jobId.substring(1);
        }

        int jobIdInt = 0;

        try
        {
            jobIdInt = Integer.parseInt(idString);
        }
        catch(NumberFormatException e)
        {
            LogUtil.LOGV("ActivityUtil", "Invalid job_id: " + jobId);
        }

        return jobIdInt;
    }
}

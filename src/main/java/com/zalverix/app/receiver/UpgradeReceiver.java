/*
 * Keeps the last version the stored state was upgraded to in the private "auth" preferences, and
 * runs one-time migrations when a broadcast arrives. initAppVersion seeds the value 63 when
 * nothing is stored. onReceive reads the value, runs the version-21 migration for stored values of
 * 21 or less, and then records 63 so the migration does not repeat.
 */
package com.zalverix.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalverix.app.api.DriverProfileService;
import com.zalverix.app.model.DriverEntity;
import com.zalverix.app.util.LogUtil;
import com.zalverix.app.util.OneSignalUtil;

/**
 * Handles resources based on app version
 */
public class UpgradeReceiver extends BroadcastReceiver {
    private static final String TAG = LogUtil.makeLogTag(UpgradeReceiver.class);

    private final static String PREFERENCES_FILE_UPGRADE = "auth";
    private final static String PREFERENCES_KEY_LAST_UPGRADE_VERSION = "last_upgrade_version";


    /**
     * Writes only when the key is missing or holds 0, so an existing value is never overwritten;
     * commit() writes synchronously, so a later read in onReceive sees it.
     */
    public static void initAppVersion(Context context) {
        int lastAppVersion = context.getSharedPreferences(PREFERENCES_FILE_UPGRADE, Context.MODE_PRIVATE)
                .getInt(PREFERENCES_KEY_LAST_UPGRADE_VERSION, 0);

        if (lastAppVersion == 0) {
            context.getSharedPreferences(PREFERENCES_FILE_UPGRADE, Context.MODE_PRIVATE)
                    .edit()
                    .putInt(PREFERENCES_KEY_LAST_UPGRADE_VERSION, 63)
                    .commit();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The default of 63 makes an absent key count as already upgraded, so no migration runs;
        // only a stored value of 0 reaches the branch below.
        int lastAppVersion = context.getSharedPreferences(PREFERENCES_FILE_UPGRADE, Context.MODE_PRIVATE)
                .getInt(PREFERENCES_KEY_LAST_UPGRADE_VERSION, 63);

        if (lastAppVersion == 0) { // version was not set properly, assume new installation
            LogUtil.LOGV(TAG, "App version not set");
            lastAppVersion = 63;
        }

        // Example: a stored 21 runs the migration, while a stored 22 or 63 skips it.
        if (lastAppVersion <= 21) {
            upgradeForVersion21(context);
        }

        // Runs after the migration, so 63 is recorded only if upgradeForVersion21 returned without
        // throwing; the next broadcast then skips the migration.
        context.getSharedPreferences(PREFERENCES_FILE_UPGRADE, Context.MODE_PRIVATE)
                .edit()
                .putInt(PREFERENCES_KEY_LAST_UPGRADE_VERSION, 63)
                .commit();
    }

    /**
     * Requires an authenticated driver. The stored vehicle type name is used; a driver stored
     * without a vehicle gets no vehicle type tag.
     */
    public void upgradeForVersion21(Context context) {
        // Passes the stored driver's account, tier and state, plus the type name of the first
        // vehicle in the profile's list, to the OneSignal channel setup.
        DriverEntity authenticatedDriverEntity = DriverProfileService.getDriverEntity(context);

        OneSignalUtil.setupDriverChannels(
                authenticatedDriverEntity.getAccount(),
                authenticatedDriverEntity.getProfile().getTier(),
                authenticatedDriverEntity.getProfile().getState(),
                authenticatedDriverEntity.getProfile().getVehicles().get(0).getType().getName()
        );
    }
}

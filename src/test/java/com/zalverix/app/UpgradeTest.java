package com.zalverix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.onesignal.PushTags;
import com.zalverix.app.util.OneSignalUtil;

import org.junit.Test;

public class UpgradeTest extends FleetTestCase {

    /** Logs in, forgets the push tags, then restarts the app upgraded from the given version. */
    private SharedPreferences upgradeFrom(int version) {
        logIn();
        OneSignalUtil.unSubscribeFromDriverChannels();
        assertFalse(PushTags.current().has("tier"));
        SharedPreferences prefs = app.getSharedPreferences("auth", 0);
        prefs.edit().putInt("last_upgrade_version", version).commit();
        ((App) app).onCreate();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        return prefs;
    }

    @Test
    public void upgradeFromVersion21SetsPushTagsFromStoredProfile() throws Exception {
        SharedPreferences prefs = upgradeFrom(21);
        assertEquals("gold", PushTags.current().getString("tier"));
        assertEquals("NSW", PushTags.current().getString("state"));
        assertEquals(12, PushTags.current().getInt("driver_id"));
        assertEquals("2", PushTags.current().getString("vehicle_type"));
        assertEquals(63, prefs.getInt("last_upgrade_version", 0));
    }

    @Test
    public void upgradeFromNewerVersionLeavesTags() {
        SharedPreferences prefs = upgradeFrom(22);
        assertFalse(PushTags.current().has("tier"));
        assertEquals(63, prefs.getInt("last_upgrade_version", 0));
    }
}

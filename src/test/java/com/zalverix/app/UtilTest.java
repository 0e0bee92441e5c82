package com.zalverix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.text.format.DateFormat;

import com.onesignal.PushTags;
import com.zalverix.app.util.ActivityUtil;
import com.zalverix.app.util.DateTimeUtil;
import com.zalverix.app.util.OneSignalUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private static String isoInMinutes(int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, minutes);
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(calendar.getTime());
    }

    @Test
    public void friendlyDateSaysTodayAndTomorrowElseTheWeekday() {
        Context context = RuntimeEnvironment.getApplication();
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        int minutesToNoon = (int) ((noon.getTimeInMillis() - System.currentTimeMillis()) / 60000);

        String today = DateTimeUtil.fromISO8601DateTimeToFriendlyDateString(context, isoInMinutes(minutesToNoon));
        assertEquals("Today" + DateFormat.format(", d MMMM yyyy", noon), today);
        noon.add(Calendar.DAY_OF_MONTH, 1);
        String tomorrow = DateTimeUtil.fromISO8601DateTimeToFriendlyDateString(context, isoInMinutes(minutesToNoon + 1440));
        assertEquals("Tomorrow" + DateFormat.format(", d MMMM yyyy", noon), tomorrow);
        noon.add(Calendar.DAY_OF_MONTH, 1);
        String later = DateTimeUtil.fromISO8601DateTimeToFriendlyDateString(context, isoInMinutes(minutesToNoon + 2880));
        assertEquals(DateFormat.format("EEEE, d MMMM yyyy", noon).toString(), later);
    }

    @Test
    public void navigationKeepsWholeAddressWithHashAndAmpersand() {
        Application app = RuntimeEnvironment.getApplication();
        String address = "Unit 4 #2, Smith & Sons, 10 King St";
        ActivityUtil.startNavigationIntentByCoordinatesAndAddress(app, -33.87f, 151.21f, address);
        Uri uri = shadowOf(app).getNextStartedActivity().getData();
        assertEquals("-33.87,151.21?q=" + address, uri.getSchemeSpecificPart());
        assertNull(uri.getFragment());
    }

    @Test
    public void ninetyMinuteRuleAndParseFallback() {
        assertTrue(DateTimeUtil.isISO8601DateTimeLessThan90MinutesAway(isoInMinutes(-60)));
        assertFalse(DateTimeUtil.isISO8601DateTimeLessThan90MinutesAway(isoInMinutes(-100)));
        assertTrue(DateTimeUtil.isISO8601DateTimeLessThan90MinutesAway(isoInMinutes(600)));

        long parsed = DateTimeUtil.ISO8601DateTimeToCalendar("2026-12-17T09:30:00Z").getTimeInMillis();
        assertTrue(Math.abs(parsed - System.currentTimeMillis()) < 5000);
    }

    @Test
    public void jobIdsCastToTheirNumber() {
        assertEquals(1234, ActivityUtil.castJobIdToIntegerId("J1234"));
        assertEquals(77, ActivityUtil.castJobIdToIntegerId("j77"));
        assertEquals(1234, ActivityUtil.castJobIdToIntegerId("1234"));
        assertEquals(0, ActivityUtil.castJobIdToIntegerId(""));
        assertEquals(0, ActivityUtil.castJobIdToIntegerId(null));
        assertEquals(0, ActivityUtil.castJobIdToIntegerId("Jx1"));
    }

    @Test
    public void driverTagsCarryTheVehicleTypeNumber() throws Exception {
        String[] types = {"Local Luxury Sedan", "European Sedan", "7 Seater People Mover", "12 Seater People Mover", "Bus"};
        String[] numbers = {"1", "2", "3", "4", "1"};
        for (int i = 0; i < types.length; i++) {
            OneSignalUtil.setupDriverChannels(7, "Silver", "vic", types[i]);
            JSONObject tags = PushTags.current();
            assertEquals(numbers[i], tags.getString("vehicle_type"));
            assertEquals("silver", tags.getString("tier"));
            assertEquals("VIC", tags.getString("state"));
            assertEquals("DRIVER", tags.getString("profile"));
        }
    }
}

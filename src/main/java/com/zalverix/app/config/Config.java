package com.zalverix.app.config;

import java.util.Locale;

/**
 * App-wide settings. The API base is read from the system property "zalverix.api.base" on each
 * call, so a run or a test can point the app at the fleet API server on this machine.
 */
public class Config {

    public static final Locale CALENDAR_LOCALE = new Locale("en", "AU");

    private static final String API_BASE_PROPERTY = "zalverix.api.base";
    private static final String API_BASE_DEFAULT = "http://localhost:8080";

    // Placeholders in OneSignal's own forms: a numeric sender id and a UUID app id.
    private static final String ONESIGNAL_GOOGLE_PROJECT_NUMBER = "703322744261";
    private static final String ONESIGNAL_APP_ID = "5d8a1c3e-7b2f-4e91-a6d4-0c9e8f7b3a21";

    public static String getApiBase() {
        return System.getProperty(API_BASE_PROPERTY, API_BASE_DEFAULT);
    }

    public static String getOnesignalGoogleProjectNumber() {
        return ONESIGNAL_GOOGLE_PROJECT_NUMBER;
    }

    public static String getOnesignalAppId() {
        return ONESIGNAL_APP_ID;
    }
}

package com.onesignal;

import org.json.JSONObject;

/** Reads the push tags that the OneSignal SDK keeps for this device. */
public class PushTags {

    public static JSONObject current() {
        JSONObject tags = OneSignalStateSynchronizer.getPushStateSynchronizer().getTags(false).result;
        return tags == null ? new JSONObject() : tags;
    }
}

package com.zalverix.app.util;

import com.onesignal.OneSignal;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OneSignalUtil
{

    /**
     * unSubscribe and subscribe use the same five keys, so a resubscribe replaces every driver
     * tag.
     */
    private static String KEY_TAG_PROFILE = "profile";
    private static String KEY_TAG_PROFILE_DRIVER = "DRIVER";

    private static String KEY_TAG_DRIVER_ID = "driver_id";
    private static String KEY_TAG_TIER = "tier";
    private static String KEY_TAG_STATE = "state";
    private static String KEY_TAG_VEHICLE_TYPE = "vehicle_type";

    /**
     * Removes all driver tags
     */
    public static void unSubscribeFromDriverChannels()
    {
        ArrayList<String> tagsToRemove = new ArrayList<>();
        tagsToRemove.add(KEY_TAG_TIER);
        tagsToRemove.add(KEY_TAG_STATE);
        tagsToRemove.add(KEY_TAG_PROFILE);
        tagsToRemove.add(KEY_TAG_DRIVER_ID);
        tagsToRemove.add(KEY_TAG_VEHICLE_TYPE);

        OneSignal.deleteTags(tagsToRemove);
    }

    /**
     * Subscribe to driver channels
     */
    public static void subscribeToDriverChannels(int driverId, String tier, String state,
                                                 String vehicleType)
    {
        JSONObject tagsToSend = new JSONObject();

        try
        {
            // tier and state must be non-null. Null makes toLowerCase or toUpperCase throw
            // NullPointerException, which this catch does not handle. A null vehicleType (a driver
            // without a vehicle) puts no vehicle type tag.
            tagsToSend.put(KEY_TAG_TIER, tier.toLowerCase());
            tagsToSend.put(KEY_TAG_STATE, state.toUpperCase());
            tagsToSend.put(KEY_TAG_PROFILE, KEY_TAG_PROFILE_DRIVER);
            tagsToSend.put(KEY_TAG_DRIVER_ID, driverId);
            tagsToSend.put(KEY_TAG_VEHICLE_TYPE, vehicleType == null ? null : formatVehicleType(vehicleType));
        }
        catch(JSONException e)
        {
            // Ignore
        }

        OneSignal.sendTags(tagsToSend);
    }

    /**
     * Unsubscribe from all tags and resubscribe
     *
     * @param driverId - Driver's id
     * @param tier - Driver's tier
     * @param state - driver's state
     * @param vehicleType - Driver's vehicle type
     */
    public static void setupDriverChannels(int driverId, String tier, String state,
                                           String vehicleType)
    {
        // Deleting first ensures keys that the new values do not set are not left over from a
        // previous driver.
        unSubscribeFromDriverChannels();
        subscribeToDriverChannels(driverId, tier, state, vehicleType);
    }

    // Maps the vehicle type name to its numeric tag value
    private static String formatVehicleType(String vehicleType)
    {
        // Names must match exactly, including case. Any other name is tagged "1", the same as
        // "Local Luxury Sedan".
        switch(vehicleType)
        {
            case "Local Luxury Sedan":
                return "1";
            case "European Sedan":
                return "2";
            case "7 Seater People Mover":
                return "3";
            case "12 Seater People Mover":
                return "4";
            default:
                return "1";
        }
    }
}

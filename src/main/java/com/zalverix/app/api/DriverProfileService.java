/*
 * Keeps one driver's profile as flat keys in the private "driver_profile" SharedPreferences file.
 * saveDriverEntity writes the account number and the profile's string fields. getDriverEntity
 * rebuilds a new DriverEntity from those keys, and getDriverPreferredName reads a single key.
 * deleteDriverEntity wipes the file. All methods are static and share only that file, so a read
 * before any save, or after a delete, gives account 0 and null strings.
 */
package com.zalverix.app.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalverix.app.model.DriverEntity;
import com.zalverix.app.util.LogUtil;

/**
 * Shared Preference backed Service that manages Driver info.
 */
public class DriverProfileService {

    private static final String TAG = LogUtil.makeLogTag(DriverProfileService.class);
    /**
     * Key names inside the profile file; renaming one leaves values already stored under the old
     * key unreachable.
     */
    private static final String PREFERENCES_FIELD_ACCOUNT = "account";
    private static final String PREFERENCES_FIELD_LAST_NAME = "last_name";
    private static final String PREFERENCES_FIELD_PREFERRED_NAME = "preferred_name";
    private static final String PREFERENCES_FIELD_EMAIL = "email";
    private static final String PREFERENCES_FIELD_STATE = "state";
    private static final String PREFERENCES_FIELD_MOBILE = "mobile";
    /**
     * Every method opens this same file, which is the only state the class shares.
     */
    private static final String PREFERENCES_FILE_DRIVER_PROFILE = "driver_profile";
    private static final String PREFERENCES_FIELD_FIRST_NAME = "first_name";
    private static final String PREFERENCES_FIELD_TIER = "tier";
    private static final String PREFERENCES_FIELD_VEHICLE_TYPE = "vehicle_type";

    /**
     * Saves a {@link DriverEntity}
     *
     * @param context  application context
     * @param driverEntity Driver Entity to save
     */
    public static void saveDriverEntity(Context context, DriverEntity driverEntity) {
        // A null entity is ignored, so whatever profile was stored before stays in place.
        if (driverEntity == null) {
            return;
        }
        // All fields go into one editor and are written together by commit, which writes
        // synchronously. Each string comes from getProfile(), so the entity must carry a non-null
        // profile.
        context
                .getSharedPreferences(PREFERENCES_FILE_DRIVER_PROFILE, Context.MODE_PRIVATE)
                .edit()
                .putInt(PREFERENCES_FIELD_ACCOUNT, driverEntity.getAccount())
                .putString(PREFERENCES_FIELD_FIRST_NAME, driverEntity.getProfile().getFirstName())
                .putString(PREFERENCES_FIELD_LAST_NAME, driverEntity.getProfile().getLastName())
                .putString(PREFERENCES_FIELD_PREFERRED_NAME, driverEntity.getProfile().getPreferredName())
                .putString(PREFERENCES_FIELD_EMAIL, driverEntity.getProfile().getEmail())
                .putString(PREFERENCES_FIELD_MOBILE, driverEntity.getProfile().getMobile())
                .putString(PREFERENCES_FIELD_STATE, driverEntity.getProfile().getState())
                .putString(PREFERENCES_FIELD_TIER, driverEntity.getProfile().getTier())
                // A driver without a vehicle is stored with no vehicle type
                .putString(PREFERENCES_FIELD_VEHICLE_TYPE, driverEntity.getProfile().getVehicleTypeName())
                .commit();
    }

    /**
     * Deletes the stored driver profile.
     *
     * @param context application context
     */
    public static void deleteDriverEntity(Context context) {

        // clear removes every key in the file, not only the fields listed above.
        context
                .getSharedPreferences(PREFERENCES_FILE_DRIVER_PROFILE, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit();
    }

    /**
     * Gets the current {@link DriverEntity}
     *
     * @param context application context
     * @return current {@link DriverEntity}
     */
    public static DriverEntity getDriverEntity (Context context) {

        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_FILE_DRIVER_PROFILE, Context.MODE_PRIVATE);
        // Arguments must follow the constructor's order (account, first, last, preferred, email,
        // mobile, state, tier, vehicle type), which differs from the order the key constants are
        // declared in. Missing keys default to 0 or null.
        DriverEntity driverEntity = new DriverEntity(
                sp.getInt(PREFERENCES_FIELD_ACCOUNT, 0),
                sp.getString(PREFERENCES_FIELD_FIRST_NAME, null),
                sp.getString(PREFERENCES_FIELD_LAST_NAME, null),
                sp.getString(PREFERENCES_FIELD_PREFERRED_NAME, null),
                sp.getString(PREFERENCES_FIELD_EMAIL, null),
                sp.getString(PREFERENCES_FIELD_MOBILE, null),
                sp.getString(PREFERENCES_FIELD_STATE, null),
                sp.getString(PREFERENCES_FIELD_TIER, null),
                sp.getString(PREFERENCES_FIELD_VEHICLE_TYPE, null)
        );

        return driverEntity;
    }

    /**
     * Gets preferred name of the Driver
     *
     * @param context application context
     * @return Preferred name of the Driver
     */
    public static String getDriverPreferredName(Context context){
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_FILE_DRIVER_PROFILE, Context.MODE_PRIVATE);
        // Gives null when no profile has been saved or after deleteDriverEntity.
        return sp.getString(PREFERENCES_FIELD_PREFERRED_NAME, null);
    }
}

/*
 * Driver account number plus a nested profile of names, contact details, state, tier and vehicles.
 * The constructor fills the profile field by field and gives it a one-element vehicle list, so
 * getVehicleTypeName on such a driver returns the name passed in. An instance built another way
 * may carry a null or empty list, for which that getter returns null.
 */
package com.zalverix.app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of GET /driver/profile/me.
 */
public class DriverEntity {

    private int account;
    private ProfileEntity profile;

    /**
     * Rebuilds a driver with one vehicle, as DriverProfileService stores it.
     */
    public DriverEntity(int account, String firstName, String lastName, String preferredName, String email,
                        String mobile, String state, String tier, String vehicleTypeName) {
        this.account = account;
        this.profile = new ProfileEntity();
        this.profile.firstName = firstName;
        this.profile.lastName = lastName;
        this.profile.preferredName = preferredName;
        this.profile.email = email;
        this.profile.mobile = mobile;
        this.profile.state = state;
        this.profile.tier = tier;
        this.profile.vehicles = new ArrayList<>();
        this.profile.vehicles.add(new VehicleEntity(vehicleTypeName));
    }

    public int getAccount() {
        return account;
    }

    public ProfileEntity getProfile() {
        return profile;
    }

    /**
     * The fields are private, but the outer constructor sets them directly, which Java allows
     * within the enclosing class.
     */
    public static class ProfileEntity {
        private String firstName;
        private String lastName;
        private String preferredName;
        private String email;
        private String mobile;
        private String state;
        private String tier;
        private List<VehicleEntity> vehicles;

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getPreferredName() {
            return preferredName;
        }

        public String getEmail() {
            return email;
        }

        public String getMobile() {
            return mobile;
        }

        public String getState() {
            return state;
        }

        public String getTier() {
            return tier;
        }

        public List<VehicleEntity> getVehicles() {
            return vehicles;
        }

        /**
         * The first vehicle's type name, or null for a driver without a vehicle.
         */
        public String getVehicleTypeName() {
            // The null test runs first, so an absent list never reaches isEmpty; with vehicles [A,
            // B] only A's type name is returned.
            return vehicles == null || vehicles.isEmpty() ? null : vehicles.get(0).getType().getName();
        }
    }
}

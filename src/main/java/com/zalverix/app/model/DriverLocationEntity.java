package com.zalverix.app.model;

/**
 * Body and reply of POST /driver/location. The driver is left null when sending: the server
 * takes it from the access token.
 */
public class DriverLocationEntity {

    private Integer driver;
    private LocationEntity location;

    public DriverLocationEntity(Integer driver, double latitude, double longitude) {
        this.driver = driver;
        this.location = new LocationEntity();
        this.location.coords = new CoordsEntity();
        this.location.coords.latitude = latitude;
        this.location.coords.longitude = longitude;
    }

    public LocationEntity getLocation() {
        return location;
    }

    public static class LocationEntity {
        private CoordsEntity coords;

        public CoordsEntity getCoords() {
            return coords;
        }
    }

    public static class CoordsEntity {
        private double latitude;
        private double longitude;

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }
}

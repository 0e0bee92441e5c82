/*
 * Retrofit interface for the Google Maps Directions JSON service rooted at BASE_URL. Both
 * overloads ask for alternative routes and deliver a PolylineEntity through a callback.
 */
package com.zalverix.app.api.endpoint;

import com.zalverix.app.model.PolylineEntity;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface DirectionsEndpoint {

    public static final String BASE_URL = "https://maps.googleapis.com/maps/api/directions";

    /**
     * Origin, destination and waypoints are appended as query parameters after the fixed ones in
     * the path.
     */
    @GET("/json?key=YOUR_GOOGLE_API_KEY&alternatives=true")
    void getPolyline(@Query("origin") String origin,
                     @Query("destination") String destination,
                     @Query("waypoints") String waypoints,
                     Callback<PolylineEntity> callback);

    /**
     * Same request without the waypoints parameter.
     */
    @GET("/json?key=YOUR_GOOGLE_API_KEY&alternatives=true")
    void getPolyline(@Query("origin") String origin,
                     @Query("destination") String destination,
                     Callback<PolylineEntity> callback);
}

package com.zalverix.app.api.endpoint;

import com.zalverix.app.model.DriverLocationEntity;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * It calls the endpoint to update the driver's location
 */
public interface DriverLocationEndpoint {

    /**
     * The same entity type is sent as the request body and parsed from the reply.
     */
    @POST("/driver/location")
    void driverLocation(@Body DriverLocationEntity driverLocationEntity, Callback<DriverLocationEntity> callback);
}

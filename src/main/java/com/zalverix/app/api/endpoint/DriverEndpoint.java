package com.zalverix.app.api.endpoint;

import com.zalverix.app.model.DriverEntity;

import retrofit.Callback;
import retrofit.http.GET;

/**
 * Api library for manipulating Driver resources
 */
public interface DriverEndpoint {

    /**
     * The path carries no driver id; the reply is parsed as a DriverEntity.
     */
    @GET("/driver/profile/me")
    void profile(Callback<DriverEntity> callback);
}

/*
 * Retrofit interface whose single call posts a password-reset body and delivers the parsed
 * AuthTokenEntity to a callback asynchronously.
 */
package com.zalverix.app.api.endpoint;

import com.zalverix.app.model.AuthTokenEntity;
import com.zalverix.app.model.ResetPasswordEntity;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * Api library for resetting the password
 */
public interface AccountEndpoint {

    @POST("/account/reset-password")
    void resetPassword(@Body ResetPasswordEntity resetPasswordEntity, Callback<AuthTokenEntity> callback);
}

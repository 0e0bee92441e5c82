package com.zalverix.app.api.endpoint;

import com.zalverix.app.model.AuthTokenEntity;
import com.zalverix.app.model.LoginEntity;
import com.zalverix.app.model.RefreshTokenEntity;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * Api library for authentication. Manipulates and manages access to tokens
 * of other api library calls.
 */
public interface OAuthEndpoint {

    @POST("/oauth")
    void login(@Body LoginEntity loginEntity, Callback<AuthTokenEntity> callback);

    /**
     * This overload has a return type and no callback, so it runs on the calling thread.
     * TokenService.refresh relies on it.
     */
    @POST("/oauth")
    AuthTokenEntity login(@Body RefreshTokenEntity refreshTokenEntity);
}

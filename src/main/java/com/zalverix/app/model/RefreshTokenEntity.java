package com.zalverix.app.model;

/**
 * Body of POST /oauth for the refresh grant.
 */
public class RefreshTokenEntity {

    private String grantType = "refresh_token";
    private String refreshToken;

    public RefreshTokenEntity(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}

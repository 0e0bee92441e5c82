package com.zalverix.app.model;

/**
 * Reply of POST /oauth.
 */
public class AuthTokenEntity {

    private String accessToken;
    private String refreshToken;
    private String tokenType;
    private long expiresIn;

    /**
     * The value sent as the Authorization header.
     */
    public String getFormattedAccessToken() {
        return "Bearer " + accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}

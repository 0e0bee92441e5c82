package com.zalverix.app.model;

/**
 * Body of POST /oauth for the password grant.
 */
public class LoginEntity {

    private String grantType = "password";
    private String email;
    private String password;

    public LoginEntity(String email, String password) {
        this.email = email;
        this.password = password;
    }
}

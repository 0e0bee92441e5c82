/*
 * Body holding a single email address, set once in the constructor.
 */
package com.zalverix.app.model;

public class ResetPasswordEntity {

    private String email;

    public ResetPasswordEntity(String email) {
        this.email = email;
    }
}

package com.zalverix.app.model;

/**
 * Body of the server's error replies.
 */
public class RestErrorEntity {

    private String detail;

    public String getDetail() {
        return detail;
    }
}

/*
 * One stop of a job, holding only its partial address.
 */
package com.zalverix.app.model;

public class StopEntity {

    private String partialAddress;

    public String getPartialAddress() {
        return partialAddress;
    }
}

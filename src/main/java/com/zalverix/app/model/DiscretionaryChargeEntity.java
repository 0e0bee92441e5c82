/*
 * A named charge amount, one entry of a job-close body's discretionary charges.
 */
package com.zalverix.app.model;

public class DiscretionaryChargeEntity {

    private String name;
    private float value;

    public DiscretionaryChargeEntity(String name, float value) {
        this.name = name;
        this.value = value;
    }
}

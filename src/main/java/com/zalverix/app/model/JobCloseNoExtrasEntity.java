package com.zalverix.app.model;

/**
 * Body of POST /job/{id}/close when the trip had no extras.
 */
public class JobCloseNoExtrasEntity {

    static final String JOB_ACTION = "completed_no_extras";

    private String jobAction = JOB_ACTION;
}

/*
 * A job as the server returns it: id, pickup time, status, ordered stops, optional flight number
 * and an estimated payment.
 */
package com.zalverix.app.model;

import java.util.List;

public class JobEntity {

    private String jobId;
    private String pickupTime;
    private String jobStatus;
    private List<StopEntity> stops;
    private String flightNumber;
    private double estimatedPayment;

    /**
     * Like "J1234"
     */
    public String getJobId() {
        return jobId;
    }

    /**
     * ISO 8601 with a numeric offset, like 2026-12-17T09:30:00+1100
     */
    public String getPickupTime() {
        return pickupTime;
    }

    public String getJobStatus() {
        return jobStatus;
    }

    public List<StopEntity> getStops() {
        return stops;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    /**
     * JobActivity drops the fraction when showing this, so 42.9 displays as $42.
     */
    public double getEstimatedPayment() {
        return estimatedPayment;
    }
}

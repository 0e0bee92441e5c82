/*
 * Close body with the trip's extras and a job action string that the constructor chooses once from
 * those extras.
 */
package com.zalverix.app.model;

import java.util.List;

/**
 * Body of POST /job/{id}/close with the extras of the trip.
 */
public class JobCloseEntity {

    private String jobAction;
    private boolean noShow;
    private int waitingTime;
    private List<DiscretionaryChargeEntity> discretionaryCharges;
    private int unscheduledStops;
    private boolean internationalAirportPickup;
    private float airportParkingCharges;
    private float tollCharges;

    public JobCloseEntity(boolean noShow, int waitingTime, List<DiscretionaryChargeEntity> discretionaryCharges,
                          int unscheduledStops, boolean internationalAirportPickup, float airportParkingCharges,
                          float tollCharges) {
        this.noShow = noShow;
        this.waitingTime = waitingTime;
        this.discretionaryCharges = discretionaryCharges;
        this.unscheduledStops = unscheduledStops;
        this.internationalAirportPickup = internationalAirportPickup;
        this.airportParkingCharges = airportParkingCharges;
        this.tollCharges = tollCharges;

        // Any non-zero extra counts, so a single toll charge of 5.5 with everything else zero
        // makes hasExtras true; discretionaryCharges must be non-null, as isEmpty is called on it.
        boolean hasExtras = waitingTime != 0 || !discretionaryCharges.isEmpty() || unscheduledStops != 0
                || internationalAirportPickup || airportParkingCharges != 0f || tollCharges != 0f;
        // noShow is tested first, so a no-show with extras is still sent as no_show. The no-extras
        // case reuses JobCloseNoExtrasEntity's constant, so both bodies carry the same string.
        if (noShow) {
            jobAction = "no_show";
        } else if (hasExtras) {
            jobAction = "completed_with_extras";
        } else {
            jobAction = JobCloseNoExtrasEntity.JOB_ACTION;
        }
    }

    public String getJobAction() {
        return jobAction;
    }
}

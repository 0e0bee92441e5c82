package com.zalverix.app.model;

/**
 * Reply type of DirectionsEndpoint, which nothing calls yet.
 */
public class PolylineEntity {
}

/*
 * Stores one position set by the constructor and read back through two getters; neither value
 * changes afterwards and neither is range-checked.
 */
package com.veltevex.efatura.utils;

/**
 * A latitude and longitude in degrees.
 */
public class GeoPoint {

    private double latitude;
    private double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}

package com.obrolio.services;

/**
 * Simulated position used while the PREF_KEY_GPS_MOCK preference is on. The address may hold
 * several candidates joined by "|||".
 */
public class MockLocation {
    private double latitude;
    private double longitude;
    private String address;

    public MockLocation() {
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}

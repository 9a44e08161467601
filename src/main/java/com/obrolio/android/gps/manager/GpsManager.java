package com.obrolio.android.gps.manager;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.obrolio.android.gps.manager.listeners.LocationRequestListener;
import com.obrolio.android.gps.manager.listeners.LocationUpdateListener;
import com.obrolio.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps LocationManager. With an update listener it reports every fix until stopped (or only the
 * first with single fix); with a request listener it reports the first fix and stops. The
 * providers are asked in the given order; the failover provider is used when none of them is
 * enabled.
 */
public class GpsManager {

    private static final String TAG = GpsManager.class.getName();

    private final LocationManager locationManager;
    private LocationUpdateListener updateListener;
    private LocationRequestListener requestListener;
    private String[] providers = new String[]{LocationManager.GPS_PROVIDER};
    private String failoverProvider;
    private long minTime = 0;
    private float minDistance = 0;
    private boolean singleFix = false;
    private boolean ready = false;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public GpsManager(Context context) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setUpdateListener(LocationUpdateListener listener) {
        this.updateListener = listener;
    }

    public void setRequestListener(LocationRequestListener listener) {
        this.requestListener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void setProviders(String[] providers) {
        this.providers = providers;
    }

    /**
     * failoverTag names the provider to fall back on ("net" for the network provider), minDistance
     * is in metres and minTime in milliseconds between updates; null keeps the current value.
     */
    public void setRequestParameters(String failoverTag, Integer minDistance, Long minTime) {
        if (failoverTag != null) {
            this.failoverProvider = failoverTag.startsWith("net") ? LocationManager.NETWORK_PROVIDER : failoverTag;
        }
        if (minDistance != null) this.minDistance = minDistance;
        if (minTime != null) this.minTime = minTime;
    }

    public void setSingleFix(boolean singleFix) {
        this.singleFix = singleFix;
    }

    public void start() {
        if (ready) return;
        List<String> chosen = chooseProviders();
        for (String provider : chosen) {
            try {
                locationManager.requestLocationUpdates(provider, minTime, minDistance, locationListener, Looper.getMainLooper());
                ready = true;
            } catch (SecurityException | IllegalArgumentException e) {
                Logger.log(Logger.LogGroup.EXCEPTION, TAG, "Cannot listen to provider " + provider + ": " + e.getMessage());
            }
        }
        Logger.log(Logger.LogGroup.SERVICE, TAG, "Tracking " + (ready ? "started on " + chosen : "not started"));
        if (ready && requestListener != null) {
            requestListener.onTrackingStarted();
        }
    }

    public void stop() {
        locationManager.removeUpdates(locationListener);
        boolean wasReady = ready;
        ready = false;
        if (wasReady && updateListener != null) {
            updateListener.onTrackingStopped();
        }
    }

    private List<String> chooseProviders() {
        List<String> chosen = new ArrayList<>();
        boolean anyEnabled = false;
        for (String provider : providers) {
            chosen.add(provider);
            anyEnabled |= locationManager.isProviderEnabled(provider);
        }
        if (!anyEnabled && failoverProvider != null && !chosen.contains(failoverProvider)) {
            chosen.add(failoverProvider);
        }
        return chosen;
    }

    private void deliver(Location location) {
        if (updateListener != null) {
            if (singleFix) stop();
            updateListener.onLocationUpdate(location);
        } else if (requestListener != null) {
            stop();
            requestListener.onLocationResult(location);
        }
    }
}

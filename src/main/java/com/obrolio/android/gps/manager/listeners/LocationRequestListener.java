package com.obrolio.android.gps.manager.listeners;

import android.location.Location;

/**
 * Result of a single location request.
 */
public interface LocationRequestListener {
    void onLocationResult(Location location);

    void onTrackingStarted();
}

package com.obrolio.android.gps.manager.listeners;

import android.location.Location;

/**
 * Continuous location updates.
 */
public interface LocationUpdateListener {
    void onLocationUpdate(Location location);

    void onTrackingStopped();
}

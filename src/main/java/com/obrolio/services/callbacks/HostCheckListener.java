/*
 * Receives the HTTP status of a host reachability check, or 0 when no response came.
 */
package com.obrolio.services.callbacks;

public interface HostCheckListener {
    void onHostChecked(Integer httpCode);
}

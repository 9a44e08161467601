/*
 * Registers PauseReceiver instances that are to be told about pauses.
 */
package com.obrolio.android.service.listeners;

public interface PauseEventSource {
    void addPauseReceiver(PauseReceiver receiver);
}

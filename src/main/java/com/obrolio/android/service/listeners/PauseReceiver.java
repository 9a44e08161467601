/*
 * Declares one no-argument hook that a pause source calls.
 */
package com.obrolio.android.service.listeners;

public interface PauseReceiver {
    void onPauseReceived();
}

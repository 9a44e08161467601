/*
 * Declares one no-argument hook that a resume source calls.
 */
package com.obrolio.android.service.listeners;

public interface ResumeReceiver {
    void onResumeReceived();
}

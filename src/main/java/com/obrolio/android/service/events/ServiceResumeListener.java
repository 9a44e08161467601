/*
 * Declares one no-argument hook, named for a service being resumed.
 */
package com.obrolio.android.service.events;

public interface ServiceResumeListener {
    void onServiceOnResume();
}

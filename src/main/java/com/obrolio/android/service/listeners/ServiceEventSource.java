package com.obrolio.android.service.listeners;

import android.content.Intent;

/**
 * An activity that hands the NFC intents it receives to its services.
 */
public interface ServiceEventSource {
    void addServiceListener(ServiceListener listener);

    void handleNewIntent(Intent intent);
}

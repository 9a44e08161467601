package com.obrolio.receivers;

import android.content.Intent;

/**
 * Receives the app's com.obrolio.* broadcasts through BroadcastsIntentHandler.
 */
public interface BroadcastedIntentEventListener {
    void newBroadcastIntentArrived(Intent intent);
}

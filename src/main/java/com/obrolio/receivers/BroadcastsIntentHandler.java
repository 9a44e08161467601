package com.obrolio.receivers;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fans the broadcasts received by IntentBroadcastReceiverGateway out to the registered listeners,
 * in registration order. A listener is registered once, however often it registers.
 */
public class BroadcastsIntentHandler {

    private static BroadcastsIntentHandler instance = null;

    private final List<BroadcastedIntentEventListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized BroadcastsIntentHandler getInstance() {
        if (instance == null) {
            instance = new BroadcastsIntentHandler();
        }
        return instance;
    }

    /**
     * Drops the handler and its listeners; the next getInstance starts empty.
     */
    public static synchronized void close() {
        if (instance != null) {
            instance.listeners.clear();
            instance = null;
        }
    }

    public void addBroadcastedIntentEventListener(BroadcastedIntentEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void dispatch(Intent intent) {
        for (BroadcastedIntentEventListener listener : listeners) {
            listener.newBroadcastIntentArrived(intent);
        }
    }
}

/*
 * Logs start and stop under handleName and keeps a list of event listeners with no duplicates,
 * which fireEvent notifies in the order they were added. The list is copy-on-write, so a listener
 * added while fireEvent is looping is not seen by that loop, and the iteration needs no lock.
 */
package com.obrolio.android.service.base;

import android.content.Context;

import com.obrolio.android.service.api.InputServiceConnection;
import com.obrolio.android.service.events.ServiceEvent;
import com.obrolio.android.service.events.ServiceEventListener;
import com.obrolio.logging.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the input services: a name for its log lines, start/stop, and the listeners that
 * receive its events.
 */
public class BaseService implements InputServiceConnection {
    private final String handleName;
    private final List<ServiceEventListener> listeners = new CopyOnWriteArrayList<>();

    public BaseService(Context context, String handleName) {
        this.handleName = handleName;
    }

    public void start() {
        Logger.log(Logger.LogGroup.SERVICE, handleName, "service started");
    }

    public void stop() {
        Logger.log(Logger.LogGroup.SERVICE, handleName, "service stopped");
    }

    public void addEventListener(ServiceEventListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    /**
     * Calls the listeners synchronously on the caller's thread. An exception thrown by one
     * listener propagates and skips the listeners after it.
     */
    protected void fireEvent(ServiceEvent event) {
        for (ServiceEventListener listener : listeners) {
            listener.onServiceResult(event);
        }
    }
}

package com.obrolio.android.service.base;

import android.content.Context;

import com.obrolio.android.service.api.InputServiceConnection;
import com.obrolio.android.service.events.ServiceEvent;
import com.obrolio.android.service.events.ServiceEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the input services: a name, start/stop, and the listeners that receive its events.
 */
public class BaseService implements InputServiceConnection {
    protected final Context context;
    private final String handleName;
    private final List<ServiceEventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean running = false;

    public BaseService(Context context, String handleName) {
        this.context = context;
        this.handleName = handleName;
    }

    public String getHandleName() {
        return handleName;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void addEventListener(ServiceEventListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeEventListener(ServiceEventListener listener) {
        listeners.remove(listener);
    }

    protected void fireEvent(ServiceEvent event) {
        for (ServiceEventListener listener : listeners) {
            listener.onServiceResult(event);
        }
    }
}

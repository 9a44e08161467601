package com.obrolio.android.service.events;

/**
 * One result of a service (NfcData, ScanResultList, ...).
 */
public class ServiceEvent {
    private final Object data;

    public ServiceEvent(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}

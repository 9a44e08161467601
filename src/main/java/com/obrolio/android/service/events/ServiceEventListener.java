/*
 * Called by BaseService.fireEvent once per event, on the firing thread.
 */
package com.obrolio.android.service.events;

public interface ServiceEventListener {
    void onServiceResult(ServiceEvent event);
}

/*
 * Empty marker type taken by ServiceEventSource.addServiceListener; it declares no methods.
 */
package com.obrolio.android.service.listeners;

public interface ServiceListener {
}

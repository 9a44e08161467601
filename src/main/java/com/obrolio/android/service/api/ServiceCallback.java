/*
 * Declares one parameterless callback with no result, invoked by its holder.
 */
package com.obrolio.android.service.api;

public interface ServiceCallback {
    void onCallback();
}

/*
 * Notified when replication details have been retrieved; the call carries no data.
 */
package com.obrolio.services.callbacks;

public interface ReplicationDetailsListener {
    void onReplicationDetailsRetrieved();
}

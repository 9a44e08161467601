/*
 * An immutable record of one network change read back from the table. Each enum constant pairs the
 * name that NetworkEventCache stores with a string resource key for display. Equality and hashing
 * use only the row id.
 */
package com.obrolio.storage.database;

/**
 * One network change of the device kept in the "networkEvents" table until it is uploaded with
 * the user history.
 */
public class NetworkEventRecord {

    public enum EventType {
        /**
         * The key only serves display text; the constant's name, not this key, goes into the
         * table, so changing a key leaves stored rows readable.
         */
        CONNECTED("@string/$networkEventConnected"),
        DISCONNECTED("@string/$networkEventDisconnected");

        private final String resourceKey;

        EventType(String resourceKey) {
            this.resourceKey = resourceKey;
        }

        public String getResourceKey() {
            return resourceKey;
        }
    }

    public enum NetworkType {
        WIFI("@string/$networkTypeWifi"),
        MOBILE("@string/$networkTypeMobile"),
        NONE("@string/$networkTypeNone");

        private final String resourceKey;

        NetworkType(String resourceKey) {
            this.resourceKey = resourceKey;
        }

        public String getResourceKey() {
            return resourceKey;
        }
    }

    private final long id;
    private final EventType eventType;
    private final NetworkType networkType;
    private final long timestamp;
    private final String details;

    public NetworkEventRecord(long id, EventType eventType, NetworkType networkType, long timestamp, String details) {
        this.id = id;
        this.eventType = eventType;
        this.networkType = networkType;
        this.timestamp = timestamp;
        this.details = details;
    }

    public long getId() {
        return id;
    }

    public EventType getEventType() {
        return eventType;
    }

    public NetworkType getNetworkType() {
        return networkType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getDetails() {
        return details;
    }

    @Override
    public boolean equals(Object o) {
        // Two records with the same id are equal even if their other fields differ, which is what
        // lets getAll's set hold one entry per row.
        return o instanceof NetworkEventRecord && ((NetworkEventRecord) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}

// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.inviu.ag.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** One connectivity event of the device: what happened, when, details and the network kind. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetworkEvent {
    private String eventType;
    private Long timestamp;
    private String details;
    private String networkType;

    public NetworkEvent() {
    }

    public NetworkEvent(String eventType, Long timestamp, String details, String networkType) {
        this.eventType = eventType;
        this.timestamp = timestamp;
        this.details = details;
        this.networkType = networkType;
    }

    public String getEventType() { return eventType; }
    public void setEventType(String eventType) { this.eventType = eventType; }
    public Long getTimestamp() { return timestamp; }
    public void setTimestamp(Long timestamp) { this.timestamp = timestamp; }
    public String getDetails() { return details; }
    public void setDetails(String details) { this.details = details; }
    public String getNetworkType() { return networkType; }
    public void setNetworkType(String networkType) { this.networkType = networkType; }
}

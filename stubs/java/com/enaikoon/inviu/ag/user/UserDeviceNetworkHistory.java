// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.inviu.ag.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/** The batch of device network events uploaded with the user request ({"events": [...]}). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserDeviceNetworkHistory {
    private List<NetworkEvent> events = new ArrayList<>();

    public void add(NetworkEvent event) {
        events.add(event);
    }

    public List<NetworkEvent> getEvents() { return events; }
    public void setEvents(List<NetworkEvent> events) { this.events = events; }
}

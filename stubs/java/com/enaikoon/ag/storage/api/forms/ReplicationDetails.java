// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.api.forms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

/** Where the user's data syncs: the sync server's database URL and the session cookies for it. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReplicationDetails {
    private String url;
    private Map<String, String> cookies = new HashMap<>();

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public Map<String, String> getCookies() { return cookies; }
    public void setCookies(Map<String, String> cookies) { this.cookies = cookies == null ? new HashMap<>() : cookies; }
}

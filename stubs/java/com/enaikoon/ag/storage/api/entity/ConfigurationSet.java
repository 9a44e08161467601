// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Metadata of an app's configuration set document in the "system" database: its id, the app it
 * belongs to, the version and the name of the attachment that holds the archive.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigurationSet {
    @JsonAlias("_id")
    private String id;
    private String appId;
    private String version;
    private String filename;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }
}

// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.api.entity.requests;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * A pending change of the local store, queued for the server. Stored as a document whose
 * "$type" is "request" and "requestType" names the kind ("createEntry", "updateEntry", "deleteEntry", "commandExecution",
 * "generateReport"); "_id" and "_rev" are the document's own. {@code docId} is the entry the
 * request changes and {@code processedRequests} orders the requests of one device.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "requestType")
@JsonSubTypes({
        @JsonSubTypes.Type(CreateEntryRequest.class),
        @JsonSubTypes.Type(UpdateEntryRequest.class),
        @JsonSubTypes.Type(DeleteEntryRequest.class),
        @JsonSubTypes.Type(CommandExecutionRequest.class),
        @JsonSubTypes.Type(ReportGeneratorRequest.class)})
public abstract class ModificationRequest {
    @JsonProperty("_id")
    private String id;
    @JsonProperty("_rev")
    private String revision;
    private String docId;
    private String userId;
    private String deviceId;
    private long timestamp = System.currentTimeMillis();
    private long processedRequests;

    /** Marks request documents, which the app's views tell from entries and tables by it. */
    @JsonProperty(value = "$type", access = JsonProperty.Access.READ_ONLY)
    public String getType() { return "request"; }

    /** The request type name, as stored in "requestType". */
    @JsonIgnore
    public Object getSubType() {
        return getClass().getAnnotation(JsonTypeName.class).value();
    }

    @JsonProperty("_id")
    public String getId() { return id; }
    @JsonProperty("_id")
    public void setId(String id) { this.id = id; }
    @JsonProperty("_rev")
    public String getRevision() { return revision; }
    @JsonProperty("_rev")
    public void setRevision(String revision) { this.revision = revision; }
    public String getDocId() { return docId; }
    public void setDocId(String docId) { this.docId = docId; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public long getProcessedRequests() { return processedRequests; }
    public void setProcessedRequests(long processedRequests) { this.processedRequests = processedRequests; }
}

// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.api.entity.requests;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Changes the given fields of entry {@code docId}, after the earlier requests on that entry. */
@JsonTypeName("updateEntry")
public class UpdateEntryRequest extends ModificationRequest {
    private String tableId;
    private Map<String, Object> content = new HashMap<>();
    private List<ModificationRequest> previousRequests;

    public String getTableId() { return tableId; }
    public void setTableId(String tableId) { this.tableId = tableId; }
    public Map<String, Object> getContent() { return content; }
    public void setContent(Map<String, Object> content) { this.content = content; }
    public List<ModificationRequest> getPreviousRequests() { return previousRequests; }
    public void setPreviousRequests(List<ModificationRequest> previousRequests) { this.previousRequests = previousRequests; }
}

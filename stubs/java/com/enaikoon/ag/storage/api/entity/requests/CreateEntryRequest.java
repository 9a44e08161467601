// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.api.entity.requests;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.HashMap;
import java.util.Map;

/** Creates an entry with the given content in a table. */
@JsonTypeName("createEntry")
public class CreateEntryRequest extends ModificationRequest {
    private String tableId;
    private Map<String, Object> content = new HashMap<>();

    public String getTableId() { return tableId; }
    public void setTableId(String tableId) { this.tableId = tableId; }
    public Map<String, Object> getContent() { return content; }
    public void setContent(Map<String, Object> content) { this.content = content; }
}

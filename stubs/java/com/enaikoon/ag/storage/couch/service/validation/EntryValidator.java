// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.couch.service.validation;

import com.enaikoon.ag.storage.api.entity.Table;

import java.util.Map;

/** An app's own check of an entry before it is written. */
public interface EntryValidator {
    /**
     * @param entryId the id of the entry being changed, null for a new one
     * @return {@link Boolean#TRUE} when the entry may be written, else what is wrong with it
     */
    Object validate(String entryId, Table table, Map<String, Object> entry);
}

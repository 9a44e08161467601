package com.obrolio.storage.converters.queries;

import com.couchbase.lite.Database;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Read access to the entry documents of one app.
 */
public interface EntryStore {

    Map<String, Object> getEntry(String documentId);

    List<Map<String, Object>> getEntries(Collection<String> documentIds);

    /**
     * The ids of the documents that refer to the given entry.
     */
    Set<String> getReferrals(String id);

    Map<String, Object> getEntryById(Database database, String documentId);
}

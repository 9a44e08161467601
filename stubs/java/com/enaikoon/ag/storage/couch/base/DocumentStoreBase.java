// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.couch.base;

import com.enaikoon.ag.storage.couch.model.DatabaseType;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Base of the entry document stores: reads entries and saves new or changed ones. */
public abstract class DocumentStoreBase {
    private final DatabaseType databaseType;

    protected DocumentStoreBase(DatabaseType databaseType) {
        this.databaseType = databaseType;
    }

    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    /** The entry with the given id, or null. */
    public abstract Map<String, Object> getEntry(String documentId);

    public abstract List<Map<String, Object>> getEntries(Collection<String> documentIds);

    /** The ids of the entries that refer to the given one. */
    public abstract Set<String> getReferrals(String id);

    /** Saves the entries (new ones get generated ids); returns the ids whose save failed. */
    protected abstract List<String> saveEntries(List<Map<String, Object>> entries, boolean isNew);

    public List<String> createEntries(List<Map<String, Object>> entries) {
        return saveEntries(entries, true);
    }

    /** Each entry must carry its "_id". */
    public List<String> updateEntries(List<Map<String, Object>> entries) {
        return saveEntries(entries, false);
    }
}

package com.obrolio.storage.database.api;

import com.couchbase.lite.Database;

import java.util.Map;

/**
 * Reads single entry documents, preferring the local "mirror_" copy of an entry.
 */
public interface EntryService {

    Map<String, Object> getEntryById(String id);

    Map<String, Object> loadDocument(Database database, String id);
}

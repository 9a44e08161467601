/*
 * Each call fetches the named database from DatabaseManager afresh. Reads go through the
 * document's current revision. Writes build a new revision that merges the given properties into
 * the existing ones and adds the attachment. The caller's content stream is not closed here.
 */
package com.obrolio.storage.database.query.couch;

import com.couchbase.lite.Attachment;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;
import com.enaikoon.ag.storage.couch.base.QueryExecutor;
import com.obrolio.storage.converters.DatabaseManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Attachments of the documents of one database.
 */
public class CouchAttachmentStore implements QueryExecutor {

    private final String databaseName;
    private final DatabaseManager databaseManager;

    public CouchAttachmentStore(String databaseName, DatabaseManager databaseManager) {
        this.databaseName = databaseName;
        this.databaseManager = databaseManager;
    }

    @Override
    public Database getDatabase() {
        return databaseManager.openDatabase(databaseName);
    }

    /**
     * The content of the named attachment of the document, or null when either is missing.
     */
    public InputStream getAttachment(String documentId, String name) {
        Document document = getDatabase().getExistingDocument(documentId);
        // getExistingDocument returns null instead of creating a document, so a read never adds
        // one.
        if (document == null || document.getCurrentRevision() == null) {
            return null;
        }
        Attachment attachment = document.getCurrentRevision().getAttachment(name);
        try {
            // A content read that fails is also reported as null, so callers cannot tell it apart
            // from a missing attachment.
            return attachment == null ? null : attachment.getContent();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Adds the attachment to the document in a new revision with the given properties; the
     * document is created when missing.
     */
    public void saveAttachment(String documentId, Map<String, Object> properties, String name, String contentType, InputStream content) throws IOException {
        try {
            UnsavedRevision revision = getDatabase().getDocument(documentId).createRevision();
            // Existing properties are copied first and the given ones laid over them, so {a: 1, b:
            // 2} with {b: 3} gives a revision holding {a: 1, b: 3}.
            Map<String, Object> userProperties = new HashMap<>(revision.getUserProperties());
            userProperties.putAll(properties);
            revision.setUserProperties(userProperties);
            revision.setAttachment(name, contentType, content);
            revision.save();
        } catch (CouchbaseLiteException e) {
            // Any Couchbase failure while building or saving the revision is rethrown as an
            // IOException that keeps the cause.
            throw new IOException("Cannot store attachment " + name + " of " + documentId, e);
        }
    }
}

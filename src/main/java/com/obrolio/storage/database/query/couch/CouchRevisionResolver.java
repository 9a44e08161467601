package com.obrolio.storage.database.query.couch;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.UnsavedRevision;
import com.obrolio.logging.Logger;

import java.util.List;

/**
 * Resolves the conflicts of a document that two replications changed at once: the winning
 * revision Couchbase Lite chose stays, the other leaf revisions are marked deleted.
 */
public class CouchRevisionResolver {

    private static final String TAG = "com.obrolio.storage.a.c.a.e";

    public CouchRevisionResolver() {
    }

    /**
     * The id of the document's revision after its conflicts were resolved, or null when the
     * document does not exist.
     */
    public String resolve(Database database, String documentId) throws CouchbaseLiteException {
        Document document = database.getExistingDocument(documentId);
        if (document == null) {
            return null;
        }
        List<SavedRevision> conflicts = document.getConflictingRevisions();
        for (SavedRevision revision : conflicts) {
            if (!revision.getId().equals(document.getCurrentRevisionId())) {
                UnsavedRevision deletion = revision.createRevision();
                deletion.setIsDeletion(true);
                deletion.save(true);
                Logger.log(Logger.LogGroup.DATABASE, TAG, "Conflicting revision " + revision.getId() + " of " + documentId + " removed");
            }
        }
        return document.getCurrentRevisionId();
    }
}

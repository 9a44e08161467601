package com.obrolio.storage.database.query.couch;

import com.enaikoon.ag.storage.api.store.FileStore;
import com.obrolio.storage.converters.DatabaseManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Files of entries, each one a document of its own (the file id) of type "file" that carries the
 * content as attachment and the id of its entry, so it replicates by itself and is found by the
 * file id alone.
 */
public class CouchFileStore implements FileStore {

    private final CouchAttachmentStore attachmentStore;

    /**
     * The files live in the database of the attachment store.
     */
    public CouchFileStore(String databaseName, DatabaseManager databaseManager, CouchAttachmentStore attachmentStore) {
        this.attachmentStore = attachmentStore;
    }

    @Override
    public InputStream getFile(String entryId, String fileId) {
        return attachmentStore.getAttachment(fileId, fileId);
    }

    @Override
    public void saveFile(String entryId, String fileId, String contentType, InputStream content) throws IOException {
        Map<String, Object> properties = new HashMap<>();
        properties.put("$type", "file");
        properties.put("entryId", entryId);
        properties.put("contentType", contentType);
        attachmentStore.saveAttachment(fileId, properties, fileId, contentType, content);
    }
}

// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.api.store;

import java.io.IOException;
import java.io.InputStream;

/** The stored files (attachments) of the entries of one database. */
public interface FileStore {
    /** The content of file {@code fileId} of entry {@code entryId}, or null when it is missing. */
    InputStream getFile(String entryId, String fileId);

    /** Stores the content as file {@code fileId} of entry {@code entryId}. */
    void saveFile(String entryId, String fileId, String contentType, InputStream content) throws IOException;
}

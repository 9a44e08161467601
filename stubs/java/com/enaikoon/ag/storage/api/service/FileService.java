// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.api.service;

import com.enaikoon.ag.storage.api.entity.NamedInputStream;

/** Reads the files stored with entries. */
public interface FileService {
    /** File {@code fileId} of entry {@code entryId} with its file name, or null when it is missing. */
    NamedInputStream getFileById(String entryId, String fileId);
}

// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.couch.dao;

import com.enaikoon.ag.storage.api.entity.requests.ModificationRequest;

import java.util.List;

/** Persistence of the pending modification requests. */
public interface ModificationRequestDao {
    /** Stores a new request; afterwards it carries its document id and revision. */
    void saveModificationRequest(ModificationRequest request);

    ModificationRequest getModificationRequest(String id);

    void updateModificationRequest(ModificationRequest request);

    /** The requests that change the entry with the given id. */
    List<ModificationRequest> getModificationRequestsByOriginalDocId(String originalDocId);
}

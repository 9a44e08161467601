// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.api.service;

import com.enaikoon.ag.storage.api.entity.AgUser;
import com.enaikoon.ag.storage.api.entity.Table;
import com.enaikoon.ag.storage.api.entity.requests.ModificationRequest;
import com.enaikoon.ag.storage.api.exception.NotUniqueException;
import com.enaikoon.ag.storage.api.exception.TableNotFoundException;
import com.enaikoon.ag.storage.api.exception.UpdateConflictException;
import com.enaikoon.ag.storage.api.exception.ValidationException;

import java.util.Map;

/** Entry create, update and delete; each call is stored as a modification request for the server. */
public interface RequestService {
    ModificationRequest addEntry(Table table, Map<String, Object> values, AgUser user, String deviceId)
            throws ValidationException, NotUniqueException, TableNotFoundException;

    ModificationRequest updateEntryValues(String entryId, String tableId, Map<String, Object> values, AgUser user, String deviceId)
            throws ValidationException, UpdateConflictException, TableNotFoundException, NotUniqueException;

    ModificationRequest deleteEntryById(String entryId, AgUser user) throws TableNotFoundException;
}

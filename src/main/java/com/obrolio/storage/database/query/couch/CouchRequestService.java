/*
 * Turns entry creates, updates and deletes into modification requests kept in
 * CouchModificationStore instead of writing the entry directly. Each method first checks that the
 * entry's table is stored in this database. Create and update then pass the values through
 * CouchEntryService.prepareEntry, which saves files, validates and checks unique columns. The
 * private save method runs last and stores the request stamped with user and device. A failing
 * check therefore throws before anything is stored.
 */
package com.obrolio.storage.database.query.couch;

import com.enaikoon.ag.storage.api.entity.AgUser;
import com.enaikoon.ag.storage.api.entity.Table;
import com.enaikoon.ag.storage.api.entity.requests.CreateEntryRequest;
import com.enaikoon.ag.storage.api.entity.requests.DeleteEntryRequest;
import com.enaikoon.ag.storage.api.entity.requests.ModificationRequest;
import com.enaikoon.ag.storage.api.entity.requests.UpdateEntryRequest;
import com.enaikoon.ag.storage.api.exception.NotUniqueException;
import com.enaikoon.ag.storage.api.exception.TableNotFoundException;
import com.enaikoon.ag.storage.api.exception.UpdateConflictException;
import com.enaikoon.ag.storage.api.exception.ValidationException;
import com.enaikoon.ag.storage.api.service.FileServiceImpl;
import com.enaikoon.ag.storage.api.service.RequestService;
import com.obrolio.logging.Logger;
import com.obrolio.storage.couch.CouchModificationStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns entry writes into modification requests of the local store. The request document is
 * pushed to the server, which applies it; until then the entry's local "mirror_" copy shows the
 * change (CouchModificationStore).
 */
public class CouchRequestService implements RequestService {

    private static final String TAG = "com.obrolio.storage.a.c.a.f";

    private final CouchModificationStore modificationStore;
    private final CouchTableStore tableStore;
    private final CouchEntryService entryService;
    private final String deviceId;

    public CouchRequestService(CouchModificationStore modificationStore, CouchTableStore tableStore, CouchAttachmentStore attachmentStore,
                               CouchEntryService entryService, FileServiceImpl fileService, String deviceId) {
        this.modificationStore = modificationStore;
        this.tableStore = tableStore;
        this.entryService = entryService;
        this.deviceId = deviceId;
    }

    @Override
    public ModificationRequest addEntry(Table table, Map<String, Object> values, AgUser user, String deviceId)
            throws ValidationException, NotUniqueException, TableNotFoundException {
        // The table must be given and must also be found by its id in this database's store. A
        // Table object whose id is not stored is rejected. A null table gives the exception a null
        // id.
        if (table == null || tableStore.getTableById(table.getId()) == null) {
            throw new TableNotFoundException(table == null ? null : table.getId());
        }
        CreateEntryRequest request = new CreateEntryRequest();
        request.setTableId(table.getId());
        try {
            // A null entry id makes prepareEntry treat the values as a new entry, so it does no
            // existence check. "_id" and "_rev" are stripped first, so a caller cannot choose the
            // new entry's id or revision.
            request.setContent(entryService.prepareEntry(null, table, withoutIds(values), user));
        } catch (UpdateConflictException e) {
            throw new ValidationException(ValidationException.Type.INVALID, e.getMessage());
        }
        return save(request, user, deviceId);
    }

    @Override
    public ModificationRequest updateEntryValues(String entryId, String tableId, Map<String, Object> values, AgUser user, String deviceId)
            throws ValidationException, UpdateConflictException, TableNotFoundException, NotUniqueException {
        // The table is read from the store by id rather than taken from the caller. A missing
        // table stops the update before any file is saved.
        Table table = tableStore.getTableById(tableId);
        if (table == null) {
            throw new TableNotFoundException(tableId);
        }
        UpdateEntryRequest request = new UpdateEntryRequest();
        request.setDocId(entryId);
        request.setTableId(tableId);
        // prepareEntry resolves revision conflicts of the entry and fails when the entry does not
        // exist. It validates the merged state of the entry. It returns only the changed values
        // plus "$appId" and processor metadata, not the whole entry.
        request.setContent(entryService.prepareEntry(entryId, table, withoutIds(values), user));
        // The requests already stored for this entry id are attached, so the server receives the
        // update together with the earlier changes of the same entry.
        request.setPreviousRequests(modificationStore.getModificationRequestsByOriginalDocId(entryId));
        return save(request, user, deviceId);
    }

    @Override
    public ModificationRequest deleteEntryById(String entryId, AgUser user) throws TableNotFoundException {
        Map<String, Object> entry = entryService.getEntryById(entryId);
        // The table is taken from the stored entry's "$tableId". A missing entry and an entry
        // without a table both end as TableNotFoundException with a null id.
        Object tableId = entry == null ? null : entry.get("$tableId");
        if (tableId == null || tableStore.getTableById(tableId.toString()) == null) {
            throw new TableNotFoundException(tableId == null ? null : tableId.toString());
        }
        DeleteEntryRequest request = new DeleteEntryRequest();
        request.setDocId(entryId);
        // Deletion has no device parameter, so the device id given to the constructor is used. No
        // content or validation is involved.
        return save(request, user, deviceId);
    }

    /**
     * The store's own fields are not part of the written values.
     */
    private static Map<String, Object> withoutIds(Map<String, Object> values) {
        // The values are copied, so the caller's map keeps its "_id" and "_rev".
        Map<String, Object> result = new HashMap<>(values);
        result.remove("_id");
        result.remove("_rev");
        return result;
    }

    private ModificationRequest save(ModificationRequest request, AgUser user, String deviceId) {
        // The user must not be null here. The request is stored only after every check has passed.
        request.setUserId(user.getUserId());
        request.setDeviceId(deviceId);
        modificationStore.saveModificationRequest(request);
        Logger.log(Logger.LogGroup.DATABASE, TAG, request.getSubType() + " request stored: " + request.getId());
        return request;
    }
}

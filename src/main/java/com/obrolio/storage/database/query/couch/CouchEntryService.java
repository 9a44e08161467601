package com.obrolio.storage.database.query.couch;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryRow;
import com.enaikoon.ag.storage.api.entity.AgUser;
import com.enaikoon.ag.storage.api.entity.Table;
import com.enaikoon.ag.storage.api.exception.NotUniqueException;
import com.enaikoon.ag.storage.api.exception.UpdateConflictException;
import com.enaikoon.ag.storage.api.exception.ValidationException;
import com.enaikoon.ag.storage.api.service.FileServiceImpl;
import com.enaikoon.ag.storage.couch.service.validation.DefaultEntryProcessor;
import com.enaikoon.ag.storage.couch.service.validation.EntryValidator;
import com.obrolio.storage.couch.CouchDocumentStore;
import com.obrolio.storage.database.api.EntryService;
import com.obrolio.utils.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Entry reads of one database, and the checks an entry passes before it is written: its files are
 * stored, its fields checked against the table, the app's validator asked and its unique columns
 * compared with the other entries of the table.
 */
public class CouchEntryService implements EntryService {

    private final CouchDocumentStore documentStore;
    private final FileServiceImpl fileService;
    private final CouchTableStore tableStore;
    private final CouchRevisionResolver revisionResolver;
    private final EntryValidator validator;
    private final DefaultEntryProcessor processor;

    public CouchEntryService(CouchDocumentStore documentStore, FileServiceImpl fileService, CouchTableStore tableStore,
                             CouchRevisionResolver revisionResolver, EntryValidator validator, DefaultEntryProcessor processor) {
        this.documentStore = documentStore;
        this.fileService = fileService;
        this.tableStore = tableStore;
        this.revisionResolver = revisionResolver;
        this.validator = validator;
        this.processor = processor;
    }

    @Override
    public Map<String, Object> getEntryById(String id) {
        return documentStore.getEntry(id);
    }

    /**
     * A local "mirror_" copy is returned under the id of its entry, as the views key it.
     */
    @Override
    public Map<String, Object> loadDocument(Database database, String id) {
        Map<String, Object> entry = documentStore.getEntryById(database, id);
        if (entry != null && id.startsWith("mirror_")) {
            entry = new HashMap<>(entry);
            entry.put("_id", id.substring("mirror_".length()));
        }
        return entry;
    }

    /**
     * The values of a new entry (entryId null) or the changed values of an existing one, ready to
     * be stored: new files saved and replaced by their file infos, "$appId" and the metadata of
     * the processor added. An existing entry is checked in its state after the change.
     */
    public Map<String, Object> prepareEntry(String entryId, Table table, Map<String, Object> values, AgUser user)
            throws ValidationException, NotUniqueException, UpdateConflictException {
        Map<String, Object> content;
        try {
            content = fileService.saveFiles(entryId, table.getId(), values);
        } catch (IOException e) {
            throw new ValidationException(ValidationException.Type.INVALID, "files: " + e.getMessage());
        }
        content.put("$appId", table.getAppId());
        content = processor.process(table, content, user, entryId == null);

        Map<String, Object> entry = new HashMap<>();
        if (entryId != null) {
            try {
                if (revisionResolver.resolve(tableStore.getDatabase(), entryId) == null && getEntryById(entryId) == null) {
                    throw new UpdateConflictException("Entry " + entryId + " does not exist");
                }
            } catch (CouchbaseLiteException e) {
                throw new UpdateConflictException("Entry " + entryId + ": " + e.getMessage());
            }
            entry.putAll(getEntryById(entryId));
            entry.put("_id", entryId);
        }
        entry.putAll(content);

        Object valid = validator.validate(entryId, table, entry);
        if (!Boolean.TRUE.equals(valid)) {
            throw new ValidationException(ValidationException.Type.INVALID, valid);
        }
        processor.checkUnique(table, entry, getTableEntries(table.getId()));
        return content;
    }

    /**
     * The entries of the table, each once under its own id (as its local "mirror_" copy when it
     * has one).
     */
    private List<Map<String, Object>> getTableEntries(String tableId) {
        Set<String> ids = new LinkedHashSet<>();
        try {
            String view = Constants.DESIGN_DOC_GENERAL + "/documentsByTableId";
            tableStore.getDatabaseManager().ensureViewExists(tableStore.getDatabaseName(), view);
            Query query = tableStore.getDatabase().getView(view).createQuery();
            query.setMapOnly(true);
            query.setKeys(Collections.singletonList(Collections.singletonList(tableId)));
            for (QueryRow row : query.run()) {
                ids.add(row.getDocumentId().replaceFirst("^mirror_", ""));
            }
        } catch (CouchbaseLiteException e) {
            throw new IllegalStateException("Entries of table " + tableId + ": " + e.getMessage(), e);
        }
        List<Map<String, Object>> entries = new ArrayList<>();
        for (String id : ids) {
            Map<String, Object> entry = getEntryById(id);
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries;
    }
}

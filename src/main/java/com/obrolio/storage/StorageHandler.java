/*
 * Fronts a local Couchbase Lite store for the app's tables: it turns stored rows into typed
 * GnValue cells, and GnValue maps back into plain values. getInstance(Context) must run before the
 * no-argument getInstance, because it builds the shared DatabaseManager, sync manager and data
 * service once. Each create*Service call builds fresh stores for a named database part. Reads go
 * queryTableRows, queryDatabase, convertToRows, checking the current LayoutActivity user's rights
 * on the table and on each entry. Writes go createEntry or updateEntry, then prepareValuesForDb
 * with its unique-key and upload checks, then an immediate request or a queued PendingOperation
 * while deferred writes are on.
 */
package com.obrolio.storage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.UnsavedRevision;
import com.enaikoon.ag.storage.api.entity.Action;
import com.enaikoon.ag.storage.api.entity.Column;
import com.enaikoon.ag.storage.api.entity.Table;
import com.enaikoon.ag.storage.api.exception.NotUniqueException;
import com.enaikoon.ag.storage.api.exception.TableNotFoundException;
import com.enaikoon.ag.storage.api.exception.UpdateConflictException;
import com.enaikoon.ag.storage.api.exception.ValidationException;
import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.enaikoon.ag.storage.api.forms.QueryType;
import com.enaikoon.ag.storage.api.forms.UserLimitsAndroid;
import com.enaikoon.ag.storage.api.service.FileService;
import com.enaikoon.ag.storage.api.service.FileServiceImpl;
import com.enaikoon.ag.storage.api.service.RequestService;
import com.enaikoon.ag.storage.couch.model.attachment.Attachment;
import com.enaikoon.ag.storage.couch.model.attachment.ByteArrayAttachment;
import com.enaikoon.ag.storage.couch.model.attachment.FileAttachment;
import com.enaikoon.ag.storage.couch.service.generation.configurationxml.TableTemplate;
import com.enaikoon.ag.storage.couch.service.generation.configurationxml.TableType;
import com.enaikoon.ag.storage.couch.service.generation.configurationxml.columns.BaseColumnType;
import com.enaikoon.ag.storage.couch.service.validation.DefaultEntryProcessor;
import com.enaikoon.ag.storage.couch.service.validation.EntryValidator;
import com.enaikoon.ag.storage.couch.util.PathUtils;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.BankDetails;
import com.obrolio.entities.DataType;
import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.FileInfo;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.MediaType;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.entities.QuerySchema;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtBankDetails;
import com.obrolio.entities.datatypes.DtCounter;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtFrequency;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtIBeacon;
import com.obrolio.entities.datatypes.DtInteger;
import com.obrolio.entities.datatypes.DtLong;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.entities.datatypes.DtWeekDay;
import com.obrolio.logging.AppToast;
import com.obrolio.logging.Logger;
import com.obrolio.resources.ResourceKeys;
import com.obrolio.resources.StringResources;
import com.obrolio.services.DeviceIds;
import com.obrolio.storage.converters.DatabaseManager;
import com.obrolio.storage.converters.ReplicatorManager;
import com.obrolio.storage.database.api.ConfigurationStore;
import com.obrolio.storage.database.api.EntryService;
import com.obrolio.storage.database.api.SyncManager;
import com.obrolio.storage.database.api.TableService;
import com.obrolio.storage.database.query.DataService;
import com.obrolio.storage.queries.QueryService;
import com.obrolio.storage.couch.ConfigurationSetStore;
import com.obrolio.storage.database.query.couch.CouchAttachmentStore;
import com.obrolio.storage.database.query.couch.CouchConfigurationStore;
import com.obrolio.storage.database.query.couch.CouchDataService;
import com.obrolio.storage.couch.CouchDocumentStore;
import com.obrolio.storage.database.query.couch.CouchEntryService;
import com.obrolio.storage.database.query.couch.CouchFileStore;
import com.obrolio.storage.couch.CouchModificationStore;
import com.obrolio.storage.database.query.couch.CouchRequestService;
import com.obrolio.storage.database.query.couch.CouchRevisionResolver;
import com.obrolio.storage.database.query.couch.CouchTableService;
import com.obrolio.storage.database.query.couch.CouchTableStore;
import com.obrolio.storage.couch.ViewQueryExecutor;
import com.obrolio.storage.delegates.ForwardingStore;
import com.obrolio.storage.delegates.ReplicationManager;
import com.obrolio.utils.BitmapUtils;
import com.obrolio.utils.Constants;
import com.obrolio.utils.DatabaseFiles;
import com.obrolio.utils.DateUtils;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.NumberUtils;
import com.obrolio.utils.RowUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Holds the process-wide state every read and write shares: the current context, the Couchbase
 * managers, the deferred-write switch with its queue, and the skipWrite flag that media checks use
 * to cancel the write in progress.
 */
public class StorageHandler {
    /**
     * Created lazily by either getInstance overload. The field is public and static, so any code
     * can replace or clear it, and the next getInstance(Context) then rebuilds the managers.
     */
    public static StorageHandler instance;
    private static String logTag = "com.obrolio.storage.g";
    /**
     * Set to true by checkUploadLimits when a media file is refused during prepareValuesForDb.
     * createEntry and updateEntry read it right after preparation, reset it and return false. One
     * refused file therefore cancels exactly one pending write, not later ones.
     */
    private boolean skipWrite = false;
    /**
     * When true, saveEntryInTable, updateEntryInTable and deleteEntry put a PendingOperation into
     * writeQueue instead of writing, unless their ignoreDeffered argument is true.
     */
    private boolean deferredWrites = false;
    /**
     * Stays null until the first deferred operation needs it. getWriteQueue can therefore return
     * null, and setDeferredWrites only clears it if it exists.
     */
    TransactionQueue writeQueue = null;
    /**
     * context of current activity
     */
    private Context context;
    /**
     * manager for couchbase starting and configuration
     */
    protected DatabaseManager couchManager = null;
    /**
     * manager for couchbase replication
     */
    protected SyncManager syncManager = null;
    /**
     * A CouchDataService built once, together with couchManager, in getInstance(Context). It stays
     * null if only the no-argument getInstance was ever used.
     */
    protected DataService dataService = null;
    /**
     * Null until loadVariables runs. getVariables puts an empty map here on first access, so
     * callers of that getter get a non-null map.
     */
    Map<String, Variable> variables;


    /**
     * CREATE and UPDATE decide how prepareValuesForDb treats unique-key hits and fields that have
     * no column. A hit on CREATE is always a conflict. On UPDATE it is a conflict only when the
     * hit is another entry.
     */
    public enum EntryAction {
        CREATE,
        UPDATE,
        READ
    }

    /**
     * Never builds the Couchbase managers itself. If getInstance(Context) has not stored a context
     * yet, this throws, even when it has just created the instance.
     */
    public static StorageHandler getInstance() {
        if (instance == null) {
            instance = new StorageHandler();
        }
        if (instance.context == null) {
            throw new RuntimeException("Missing context. Use getInstance(context) first.");
        }
        return instance;
    }

    /**
     * Safe to call repeatedly. The context is replaced only by a LayoutActivity, or when none is
     * known yet. The managers are built only when couchManager is still null.
     */
    public static StorageHandler getInstance(Context context) {
        if (instance == null) {
            instance = new StorageHandler();
        }
        // Example: a plain application context passed while an activity is already stored is
        // ignored. A LayoutActivity passed later replaces whatever was stored. getContext() may
        // itself fill the field from LayoutActivity.instance before this test.
        if (context instanceof LayoutActivity || instance.getContext() == null) {
            instance.setContext(context);
        }
        // couchManager acts as the guard for the whole set. couchManager, dataService and
        // syncManager are created together in this block, so they are either all set or all null.
        if (instance.couchManager == null) {
            instance.couchManager = new DatabaseManager();
            // Both listener lists on the shared ReplicatorManager singleton are emptied before a
            // new ReplicationManager is wired to the new DatabaseManager. Listeners registered
            // before this call are dropped.
            ReplicatorManager.getInstance().clearStateListeners();
            ReplicatorManager.getInstance().clearChangeListeners();
            ReplicationManager replicationManager = new ReplicationManager(instance.couchManager);
            instance.dataService = new CouchDataService();
            instance.syncManager = new ForwardingStore(replicationManager);
            Logger.log(Logger.LogGroup.OTHER, logTag, "StorageHandler instanced!");
        }
        return instance;
    }

    /**
     * Prefers LayoutActivity.instance whenever the stored context is missing or is not a
     * LayoutActivity, and writes that choice back into the field. Most methods cast the result to
     * LayoutActivity to reach the current user. A non-activity context returned here makes those
     * casts throw ClassCastException.
     */
    public Context getContext() {
        if (context == null || (!(context instanceof LayoutActivity) && LayoutActivity.instance != null)) {
            context = LayoutActivity.instance;
        }
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Builds a complete new object graph on every call, and nothing is cached. Table, attachment,
     * document and modification stores for the given part name share the one couchManager, and the
     * file service reuses the same attachment store. The inline EntryValidator returns
     * Boolean.TRUE for every table and map.
     */
    public RequestService createRequestService(String name) {
        CouchTableStore tableStore = new CouchTableStore(name, instance.couchManager);
        CouchAttachmentStore attachmentStore = new CouchAttachmentStore(name, instance.couchManager);
        CouchDocumentStore documentStore = new CouchDocumentStore(name, instance.couchManager);
        CouchModificationStore modificationStore = new CouchModificationStore(name, instance.couchManager);
        FileServiceImpl fileService = new FileServiceImpl(new CouchFileStore(name, instance.couchManager, attachmentStore),
                tableStore, documentStore, BitmapUtils.createImageResizer());
        CouchEntryService couchEntryService = new CouchEntryService(
                documentStore, fileService, tableStore, new CouchRevisionResolver(),
                new EntryValidator() {
                    @Override
                    public Object validate(String s, Table table, Map<String, Object> map) {
                        return Boolean.TRUE;
                    }
                }, new DefaultEntryProcessor());

        // The device id is handed to the request service together with the stores, so the requests
        // it records carry this device's id.
        return new CouchRequestService(modificationStore, tableStore, attachmentStore, couchEntryService, fileService, DeviceIds.getDeviceId());
    }

    /**
     * Wires the same file service that createRequestService builds internally, but on its own.
     * prepareMediaEntries uses it to check whether a file is already known in the table's app
     * database.
     */
    public FileService createFileService(String name) {
        CouchTableStore tableStore = new CouchTableStore(name, instance.couchManager);
        CouchAttachmentStore attachmentStore = new CouchAttachmentStore(name, instance.couchManager);
        CouchDocumentStore documentStore = new CouchDocumentStore(name, instance.couchManager);
        return new FileServiceImpl(new CouchFileStore(name, instance.couchManager, attachmentStore),
                tableStore, documentStore, BitmapUtils.createImageResizer());
    }

    /**
     * Returns a table service over a new CouchTableStore. Every table lookup in this class goes
     * through it, keyed by company, app id and table name.
     */
    public TableService createTableService(String name) {
        CouchTableStore tableStore = new CouchTableStore(name, instance.couchManager);
        return new CouchTableService(tableStore);
    }

    /**
     * Builds a configuration store over a ConfigurationSetStore that shares the attachment store
     * of the given part name.
     */
    public ConfigurationStore createQueryService(String name) {
        CouchAttachmentStore attachmentStore = new CouchAttachmentStore(name, instance.couchManager);
        ConfigurationSetStore configurationSetStore = new ConfigurationSetStore(instance.couchManager, attachmentStore);
        return new CouchConfigurationStore(configurationSetStore);
    }

    /**
     * Same entry-service wiring as inside createRequestService, without the request layer.
     * convertToRows uses it to read a file's own entry when filling in a missing thumbnailId.
     */
    public EntryService createEntryService(String name) {
        CouchTableStore tableStore = new CouchTableStore(name, instance.couchManager);
        CouchDocumentStore documentStore = new CouchDocumentStore(name, instance.couchManager);
        CouchAttachmentStore attachmentStore = new CouchAttachmentStore(name, instance.couchManager);
        FileServiceImpl fileService = new FileServiceImpl(new CouchFileStore(name, instance.couchManager, attachmentStore),
                tableStore, documentStore, BitmapUtils.createImageResizer());
        return new CouchEntryService(documentStore, fileService, tableStore, new CouchRevisionResolver(),
                new EntryValidator() {
                    @Override
                    public Object validate(String s, Table table, Map<String, Object> map) {
                        return Boolean.TRUE;
                    }
                }, new DefaultEntryProcessor());
    }

    public SyncManager getSyncManager() {
        return syncManager;
    }

    /**
     * queryDatabase uses the ViewQueryExecutor returned here to run the named view against the
     * given part's database.
     */
    public QueryService createDocumentService(String name) {
        return new ViewQueryExecutor(name, instance.couchManager);
    }

    public DataService getDataService() {
        return dataService;
    }

    public DatabaseManager getCouchManager() {
        return couchManager;
    }

    public boolean isDeferredWrites() {
        return deferredWrites;
    }

    /**
     * Clears any queued operations on every call, whether deferred writes are being turned on or
     * off. This method does not run the queued operations, so they must be run through
     * getWriteQueue() before switching, or they are lost.
     */
    public void setDeferredWrites(boolean deferredWrites) {
        this.deferredWrites = deferredWrites;
        if (writeQueue != null) {
            writeQueue.clear();
        }
    }

    /**
     * May return null when no deferred write has happened since start-up.
     */
    public TransactionQueue getWriteQueue() {
        return writeQueue;
    }

    /**
     * Prepares query for grid
     *
     * @param filterList   query values, the id of the table keyTableName is put in front
     * @param tableName    table the query runs on
     * @param viewName     view used for querying
     * @param keyTableName name of the table whose id starts the query key
     * @param queryType    query type
     * @return rows of the query result
     */
    public DtRows queryTableRows(ArrayList<Object> filterList, String tableName, String viewName, String keyTableName, QueryType queryType) {
        // Changes the caller's list: the key table's id is put at index 0. For reverse sorts, ""
        // is then added at the end. For example, filters [a, b] become [id, a, b, ""], and an
        // empty filter list becomes [id, ""].
        filterList.add(0, this.getTableId(keyTableName));
        if (queryType == QueryType.SORTREVERSETOP || queryType == QueryType.SORTREVERSE) {
            filterList.add("");
        }
        // Plain key lookup: no end key, skip and limit both 0, and no query-service part name.
        return queryDatabase(viewName, tableName, filterList, null, queryType, 0, 0, null);
    }

    /**
     * Runs a view query for the given table and converts the result into rows.
     *
     * @param viewName             View name for querying object
     * @param tableName            Table name, optionally with database prefix and app id
     * @param queryValues          Values for the query key
     * @param endKey               End of the key range; null for a key lookup
     * @param queryType            Query type
     * @param skip                 Only for paging
     * @param rowsLimit            Only for paging
     * @param queryServicePartName Part name passed to the query service
     * @return rows, or null if the table is missing or not readable
     */
    @SuppressWarnings("unused")
    public DtRows queryDatabase(String viewName, String tableName, ArrayList<Object> queryValues, ArrayList<Object> endKey,
                                QueryType queryType, int skip, int rowsLimit, String queryServicePartName) {
        // The END log further down reports the seconds elapsed since this point, divided by 1000.0
        // from milliseconds.
        long currentTime = System.currentTimeMillis();
        Logger.log(Logger.LogGroup.SPEED, logTag, "gnQueryDatabase START: " + ((double) (System.currentTimeMillis() - currentTime)) / 1000.0);
        // The default app is the launcher's current app. A prefixed table name overrides it just
        // below.
        String appId = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();
        // A name starting with the database prefix is read as "<prefix>/<appId>_<table>". The text
        // after the first underscore is the table name, so "p/a1_my_orders" gives app "a1" and
        // table "my_orders".
        if (tableName.startsWith(ResourceKeys.DATABASE_PREFIX)) {
            // A prefixed name must contain a "/" and then an "_". Otherwise an index of one of the
            // split arrays is out of range and the method throws ArrayIndexOutOfBoundsException.
            appId = tableName.split("/")[1].split("_")[0];
            tableName = tableName.split("/")[1].split("_", 2)[1];
        }

        Logger.log(Logger.LogGroup.ACTION, logTag, "Query results");

        // The current user is read from the LayoutActivity.
        Table table = createTableService(appId).getTableByCompanyAndAppIdAndName(((LayoutActivity) getContext()).getAgUser().getCompany(), appId, tableName);
        // A missing table shows a dialog and yields null. prepareValuesForDb and
        // checkUniqueConstraint treat null rows as "no conflicting entry", so a unique check
        // against a missing table passes.
        if (table == null) {
            Logger.log(Logger.LogGroup.EXCEPTION, logTag, "No existing table: " + tableName);
            DialogHelper.showErrorDialog(StringResources.getInstance().getString("@string/$msgBoxShandlerErrorNoTable"));
            return null;
        }

        // Table-level read rights are checked here. Per-entry rights are checked again for every
        // row in convertToRows.
        if (table != null && !((LayoutActivity) getContext()).getAgUser().hasAccessToTable(Action.READ, table)) {
            Logger.log(Logger.LogGroup.ACTION, logTag, "No read rights for current user on table: " + tableName);
            DialogHelper.showErrorDialog(StringResources.getInstance().getString("@string/$msgBoxErrorNoRights"));
            return null;
        }

        QueryService queryService = createDocumentService(appId);
        // QueryService.query takes rowsLimit before skip, which is the reverse of this method's
        // parameter order.
        List<Map<String, Object>> result = queryService.query(viewName, queryValues, endKey, queryType, rowsLimit, skip, queryServicePartName);
        Logger.log(Logger.LogGroup.ACTION, logTag, "Query result size : " + result.size());
        // The full raw result is written to the log only when it is non-empty.
        if (result.size() > 0) {
            Logger.log(Logger.LogGroup.ACTION, logTag, "Raw query result: " + result);
        } else {
            Logger.log(Logger.LogGroup.ACTION, logTag, "Empty results");
        }


        // Conversion uses the table name without its prefix. The Table object, not the name,
        // decides each column's data type.
        DtRows rows = convertToRows(tableName, table, result);
        Logger.log(Logger.LogGroup.SPEED, logTag, "gnQueryDatabase END: " + ((double) (System.currentTimeMillis() - currentTime)) / 1000.0);
        return rows;
    }

    /**
     * Produces exactly one row per result map, in result order. A map the user may not read, or
     * any map when tableName is null, still adds an empty row, so row indexes stay aligned with
     * the raw result. Keys with no matching column are left out.
     */
    public DtRows convertToRows(String tableName, Table table, List<Map<String, Object>> result) {
        DtRows rows = new DtRows();
        Map<String, GnValue> row;
        for (Map<String, Object> res : result) {
            row = new HashMap<>();
            // hasAccessToEntry receives the raw map, so entry-level rules can look at any stored
            // field.
            if (tableName == null || !((LayoutActivity) getContext()).getAgUser().hasAccessToEntry(Action.READ, table, res)) {
                Logger.log(Logger.LogGroup.ACTION, logTag, "No read rights for current user on row: " + res);
            } else {
                for (Map.Entry<String, Object> c : res.entrySet()) {
                    // With a null table, the first readable result makes the whole method return
                    // null, and the rows built so far are not returned.
                    if (table == null) {
                        return null;
                    }
                    // System keys such as "_id", "$tableId" and "$count" have no column, so they
                    // are skipped here and added after the loop.
                    Column c2 = table.getColumnByFieldName(c.getKey());
                    if (c2 == null) continue;
                    // The column's data type definition id selects the converter. An id that
                    // DataType does not know leaves the field out of the row.
                    DataType dataType = DataType.getDataTypeByValue(c2.getDataTypeDefinitionId());
                    if (dataType == null) continue;
                    GnValue gnValue = null;
                    switch (dataType) {
                        case TEXT:
                            gnValue = new GnValue(ValueConverter.convert(c.getValue(), DtText.class));
                            break;
                        case NUMBER:
                            gnValue = new GnValue(ValueConverter.convert(c.getValue(), DtNumber.class));
                            break;
                        case STATUS:
                            gnValue = new GnValue(ValueConverter.convert(c.getValue(), DtStatus.class));
                            break;
                        case DATETIME:
                            gnValue = new GnValue(ValueConverter.convert(c.getValue(), DtDateTime.class));
                            break;
                        // A missing or unconvertible list yields an empty DtPhoneNumbers rather
                        // than null, so the cell is still present in the row.
                        case PHONENUMBERS:
                            List<PhoneNumber> phoneNumbers = ValueConverter.convertList(c.getValue(), PhoneNumber.class);
                            ArrayList<PhoneNumber> gnPhoneNumbers = new ArrayList<>();
                            if (phoneNumbers != null) {
                                for (PhoneNumber number : phoneNumbers) {
                                    gnPhoneNumbers.add(number);
                                }
                            }
                            DtPhoneNumbers dtPhoneNumber = new DtPhoneNumbers();
                            dtPhoneNumber.setPhoneNumbers(gnPhoneNumbers);
                            gnValue = new GnValue(dtPhoneNumber);
                            break;
                        case POINTER:
                            gnValue = new GnValue(ValueConverter.convert(c.getValue(), DtPointer.class));
                            break;
                        case ASSIGNMENT:
                            gnValue = new GnValue(ValueConverter.convert(c.getValue(), DtAssignment.class));
                            break;
                        case DATE:
                            gnValue = new GnValue(ValueConverter.convert(c.getValue(), DtDate.class));
                            break;
                        case SIGNATURES:
                        case PICTURES:
                        case AUDIO:
                        case VIDEO:
                        case DOCUMENTS:
                            // Each stored FileInfo becomes one MediaAddress tied to this row's
                            // _id. A missing list gives a DtMedia with no addresses.
                            List<FileInfo> fileInfos = ValueConverter.convertList(c.getValue(), FileInfo.class);
                            List<MediaAddress> mediaInfos = new ArrayList<>();
                            if (fileInfos != null) {
                                for (FileInfo fileInfo : fileInfos) {
                                    // When a file has an id but no thumbnailId, the file's own
                                    // entry is read to copy its "thumbnailId". The lookup uses the
                                    // launcher's current app id, not an app id taken from a
                                    // prefixed table name. Any failure is printed, and the file
                                    // keeps a null thumbnail.
                                    if (fileInfo.getId() != null && fileInfo.getThumbnailId() == null) {
                                        Map<String, Object> thumbnailEntry = null;
                                        try {
                                            thumbnailEntry = StorageHandler.getInstance().createEntryService(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()).getEntryById(fileInfo.getId());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        if (thumbnailEntry != null && thumbnailEntry.get("thumbnailId") != null) {
                                            fileInfo.setThumbnailId((String) thumbnailEntry.get("thumbnailId"));
                                        }
                                    }
                                    mediaInfos.add(new MediaAddress((String) res.get("_id"), fileInfo));
                                }
                            }

                            DtMedia dtMedia = new DtMedia();
                            dtMedia.setMediaAddress(mediaInfos);
                            gnValue = new GnValue(dtMedia);
                            break;
                        case EMAIL:
                            List<EmailAddress> emailList = ValueConverter.convertList(c.getValue(), EmailAddress.class);
                            ArrayList<EmailAddress> gnEmailList = new ArrayList<>();
                            if (emailList != null) {
                                for (EmailAddress address : emailList) {
                                    gnEmailList.add(address);
                                }
                            }

                            DtEmail dtEmail = new DtEmail();
                            dtEmail.setEmails(gnEmailList);
                            gnValue = new GnValue(dtEmail);
                            break;
                        case GPS:
                            gnValue = new GnValue(ValueConverter.convert(c.getValue(), DtGps.class));
                            break;
                        case TIME:
                            gnValue = new GnValue(ValueConverter.convert(c.getValue(), DtTime.class));
                            break;
                        case IBEACON:
                            gnValue = new GnValue(ValueConverter.convert(c.getValue(), DtIBeacon.class));
                            break;
                        case COUNTER:
                            gnValue = new GnValue(ValueConverter.convert(c.getValue(), DtCounter.class));
                            break;
                        // If conversion gives null, the cell still gets an empty DtEnum. Otherwise
                        // the column's "valuesList" setting is indexed by the raw stored value.
                        // Example: a stored "open" attaches valuesList.get("open") as this value's
                        // enum list.
                        case ENUM:
                            gnValue = new GnValue(ValueConverter.convert(c.getValue(), DtEnum.class));
                            if (gnValue.getValue() == null) {
                                gnValue.setDatatype(DataType.ENUM);
                                DtEnum dtEnum = new DtEnum();
                                gnValue.setValue(dtEnum);
                            } else {
                                HashMap list = (HashMap) c2.getSettings().get("valuesList");
                                if (list != null) {
                                    gnValue.getValue(DtEnum.class).setEnumList((HashMap) list.get(c.getValue()));
                                }
                            }
                            break;
                        case WEEKDAY:
                            // The raw value is cast straight to a List of weekday strings. Any
                            // other stored shape throws ClassCastException here.
                            DtWeekDay dtWeekDay = new DtWeekDay(DtWeekDay.WeekDays.getSelectedWeekdaysSetFromStringList((List) c.getValue()));
                            gnValue = new GnValue(dtWeekDay);
                            break;
                        case FREQUENCY:
                            gnValue = new GnValue(ValueConverter.convert(c.getValue(), DtFrequency.class));
                            break;
                        case BANKDETAILS:
                            List<BankDetails> bankDetails = ValueConverter.convertList(c.getValue(), BankDetails.class);
                            ArrayList<BankDetails> gnBankList = new ArrayList<>();
                            if (bankDetails != null) {
                                for (BankDetails bank : bankDetails) {
                                    gnBankList.add(bank);
                                }
                            }
                            DtBankDetails dtBangDetails = new DtBankDetails();
                            dtBangDetails.setBankDetails(gnBankList);
                            gnValue = new GnValue(dtBangDetails);
                            break;
                        default:
                            break;
                    }
                    // DATETIMEDIFF columns, and types without a case above, are never placed in
                    // the row.
                    if (gnValue != null && dataType != DataType.DATETIMEDIFF) {
                        // Each placed value records its column field, the row's "$tableId" and the
                        // row's "_id".
                        gnValue.setDatatype(dataType);
                        gnValue.setColumn_Id(c2.getField());
                        gnValue.setTable_Id((String) res.get("$tableId"));
                        gnValue.setContainingRow_Id((String) res.get("_id"));
                        row.put(c2.getField(), gnValue);
                    }
                }
                // _id is always added as a TEXT value. prepareValuesForDb and
                // checkUniqueConstraint read rows.get(0).get("_id") as DtText when they compare
                // ids.
                if (res.get("_id") != null) {
                    GnValue v = new GnValue();
                    v.setColumn_Id("_id");
                    v.setContainingRow_Id((String) res.get("_id"));
                    v.setTable_Id((String) res.get("$tableId"));
                    v.setDatatype(DataType.TEXT);
                    v.setValue(new DtText((String) res.get("_id")));
                    row.put("_id", v);
                }
                if (res.get("$count") != null) {
                    GnValue v = new GnValue();
                    v.setColumn_Id("$count");
                    v.setContainingRow_Id((String) res.get("_id"));
                    v.setTable_Id((String) res.get("$tableId"));
                    v.setDatatype(DataType.NUMBER);
                    // The count is parsed from its text form. A stored 12 or "12" gives 12, while
                    // a text such as "12.0" makes Integer.valueOf throw NumberFormatException.
                    v.setValue(new DtNumber(Integer.valueOf(res.get("$count").toString())));
                    row.put("$count", v);
                }
                if (res.get("$tableId") != null) {
                    GnValue v = new GnValue();
                    v.setColumn_Id("$tableId");
                    v.setContainingRow_Id((String) res.get("_id"));
                    v.setTable_Id((String) res.get("$tableId"));
                    v.setDatatype(DataType.TEXT);
                    v.setValue(new DtText((String) res.get("$tableId")));
                    row.put("$tableId", v);
                }
            }
            // Added even when empty, so the row count always equals the result count unless a null
            // table cut the method short.
            rows.getRows().add(row);
        }
        return rows;
    }

    /**
     * Resolves the target Table, converts the GnValues, then saves. It returns false when the
     * table is missing, when preparation returns null, or when a media check set skipWrite, and
     * otherwise returns saveEntryInTable's result.
     */
    public boolean createEntry(String table, Map<String, GnValue> fields) {
        Logger.log(Logger.LogGroup.ACTION, logTag, "FIELDS FOR WRITE : " + fields.toString());
        String appId = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();
        String tableName;
        // Same "<prefix>/<appId>_<table>" parsing as queryDatabase. Example: "p/a1_my_orders"
        // writes to table "my_orders" of app "a1".
        if (table.startsWith(ResourceKeys.DATABASE_PREFIX)) {
            appId = table.split("/")[1].split("_")[0];
            tableName = table.split("/")[1].split("_", 2)[1];
        } else {
            tableName = table;
        }

        Table table_table = createTableService(appId).getTableByCompanyAndAppIdAndName(((LayoutActivity) getContext()).getAgUser().getCompany(),
                appId, tableName);

        if (table_table == null) {
            Logger.log(Logger.LogGroup.ACTION, logTag, "Write table does not exist.2");
            DialogHelper.showErrorDialogWithFlags(String.format(StringResources.getInstance().getString("@string/$msgBoxShandlerErrorNoTable")) + table, false, true);
            return false;
        }

        Logger.log(Logger.LogGroup.ACTION, logTag, "Preparing to transform data to save to db.");
        // Unique-key checks and upload-limit checks run inside this call, before anything is
        // written.
        Map<String, Object> result = prepareValuesForDb(table_table, table, fields, EntryAction.CREATE);
        if (result == null) {
            return false;
        }
        // Checked after preparation because checkUploadLimits sets the flag during it. The reset
        // lets the next write go ahead.
        if (skipWrite) {
            skipWrite = false;
            return false;
        }
        // ignoreDeffered is false here, so deferred mode decides between writing now and queueing.
        return saveEntryInTable(appId, tableName, table_table, result, false);
    }

    @SuppressWarnings("unused")
    public boolean saveEntryInTable(String partName, String table, Table table_table, Map<String, Object> result, boolean ignoreDeffered) {
        // Only users with create access on the table get past this point. Otherwise a dialog is
        // shown and false is returned. A ValidationException shows its details and type, and any
        // other exception shows its message. Both of these return false.
        try {
            Logger.log(Logger.LogGroup.ACTION, logTag, "\nWriting to table : " + table_table.getName() + " , id : " + table_table.getId());

            if (((LayoutActivity) getContext()).getAgUser().hasCreateEntryAccess(table_table)) {
                Logger.log(Logger.LogGroup.ACTION, logTag, "Writing entry to existing table: " + table_table.getName() + "\nEntry: " + result);
                // With ignoreDeffered true, the entry is written at once even while deferred
                // writes are on.
                if (ignoreDeffered || !isDeferredWrites()) {
                    createRequestService(partName).addEntry(table_table, result, ((LayoutActivity) getContext()).getAgUser(), DeviceIds.getDeviceId());
                } else {
                    if (writeQueue == null) {
                        writeQueue = new TransactionQueue();
                    }
                    // PendingOperation is an inner class of TransactionQueue, so it is created
                    // through the queue instance. This five-argument form carries a create,
                    // without an entry id.
                    writeQueue.enqueue(writeQueue.new PendingOperation(partName, table, table_table, result, ((LayoutActivity) getContext()).getAgUser()));
                }
            } else {
                Logger.log(Logger.LogGroup.ACTION, logTag, "No write rights on table: " + table_table.getName());
                DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$msgBoxErrorNoRights"), false, true);
                return false;
            }
            return true;
        } catch (ValidationException e) {
            DialogHelper.showErrorDialogWithFlags(String.format(StringResources.getInstance().getString("@string/$msgBoxStructuralError"), e.getDetails().toString(), e.getType().toString()), false, true);
            e.printStackTrace();
        } catch (Exception e) {
            DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$msgBoxConfigurationSetHandlerError") + e.getMessage(), false, true);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same flow as createEntry with EntryAction.UPDATE. The table string, prefix included, is
     * passed on as updateEntryInTable's table argument.
     */
    public boolean updateEntry(String table, Map<String, GnValue> fields) {
        Logger.log(Logger.LogGroup.ACTION, logTag, "FIELDS FOR UPDATE : " + fields.toString());
        String appId = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();
        String tableName;
        if (table.startsWith(ResourceKeys.DATABASE_PREFIX)) {
            appId = table.split("/")[1].split("_")[0];
            tableName = table.split("/")[1].split("_", 2)[1];
        } else {
            tableName = table;
        }
        Table table_table = createTableService(appId).getTableByCompanyAndAppIdAndName(((LayoutActivity) getContext()).getAgUser().getCompany(),
                appId, tableName);

        if (table_table == null) {
            Logger.log(Logger.LogGroup.ACTION, logTag, "Update table does not exist.2");
            DialogHelper.showErrorDialogWithFlags(String.format(StringResources.getInstance().getString("@string/$msgBoxShandlerErrorNoTable")) + table, false, true);
            return false;
        }
        // On UPDATE, fields that have no column are dropped silently. A unique hit is a conflict
        // only when it is another entry.
        Map<String, Object> result = prepareValuesForDb(table_table, table, fields, EntryAction.UPDATE);
        if (result == null) {
            return false;
        }
        if (skipWrite) {
            skipWrite = false;
            return false;
        }
        return updateEntryInTable(appId, table, table_table, result, false);
    }

    @SuppressWarnings("unused")
    public boolean updateEntryInTable(String partName, String table, Table table_table, Map<String, Object> data, boolean ignoreDeffered) {
        try {
            Logger.log(Logger.LogGroup.ACTION, logTag, "Updating to table : " + table_table.getName() + " , id : " + table_table.getId());
            data.put("$tableId", table_table.getId());
            Logger.log(Logger.LogGroup.ACTION, logTag, "Updating entry to existing table: " + table_table.getName() + "\nEntry: " + data);
            if (ignoreDeffered || !isDeferredWrites()) {
                createRequestService(partName).updateEntryValues(data.get("_id").toString(), table_table.getId(), data, ((LayoutActivity) getContext()).getAgUser(), DeviceIds.getDeviceId());
            } else {
                if (writeQueue == null) {
                    writeQueue = new TransactionQueue();
                }
                // The six-argument PendingOperation form carries the entry id together with the
                // data to update.
                writeQueue.enqueue(writeQueue.new PendingOperation(partName, table, data.get("_id").toString(), table_table, data, ((LayoutActivity) getContext()).getAgUser()));
            }
            return true;
        } catch (ValidationException e) {
            DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$msgBoxShandlerErrorValidation") + e.getDetails() + "<BR/>" + e.getType(), false, true);
            e.printStackTrace();
        } catch (UpdateConflictException e) {
            e.printStackTrace();
        } catch (TableNotFoundException e) {
            Logger.log(Logger.LogGroup.ACTION, logTag, "Update table does not exist.tblNotFound");
            DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$msgBoxShandlerErrorNoTable") + table, false, true);
            e.printStackTrace();
        } catch (NotUniqueException e) {
            DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$msgBoxShandlerErrorNoNUnique"), false, true);
            e.printStackTrace();
        } catch (RuntimeException e) {
            // reading the entries or storing the request failed
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Prepares gn values for saving into db
     *
     * @param table_table Table entry for given gn data
     * @param table_id    table name, used for determining configuration for given row
     * @param fields      Map if gnValues
     * @param action      EntryAction.CREATE for saving new values, EntryAction.UPDATE for updating existing values
     * @return values for the database, or null if they can't be saved
     */
    public Map<String, Object> prepareValuesForDb(Table table_table, String table_id, Map<String, GnValue> fields, EntryAction action) {
        // Turns GnValues into plain database values and enforces unique constraints first. Returns
        // null when no table template is found, when a unique check fails, or when an update's
        // unique group finds another entry. The caller then saves nothing.
        String tableName = table_id;
        // For prefixed names, a template is built on the fly from the stored Table's columns, and
        // the prefix is cut off, leaving "<appId>_<table>". Plain names are looked up in
        // TableTemplateRegistry. A missing template makes the method return null at the first
        // field.
        TableTemplate configSet;
        if (table_id.startsWith(ResourceKeys.DATABASE_PREFIX)) {
            configSet = new TableTemplate();
            configSet.setColumns(table_table.getColumns());
            configSet.setName(table_table.getName());
            tableName = table_id.replace(ResourceKeys.DATABASE_PREFIX, "");
        } else {
            configSet = TableTemplateRegistry.getTemplate(table_id);
        }
        Map<String, Object> values = new HashMap<>();
        ArrayList<Column> uniqueKeysColumnSet = null;
        // First pass: gathers every column of the given fields that belongs to at least one
        // unique-key group. Fields with no column or no groups are skipped.
        for (Map.Entry<String, GnValue> entry : fields.entrySet()) {
            if (configSet == null) {
                return null;
            }
            Column column = configSet.getColumnByFieldName(entry.getKey());
            if (column == null || column.getUniqueKeys() == null || column.getUniqueKeys().size() <= 0) {
                continue;
            }
            if (uniqueKeysColumnSet == null) {
                uniqueKeysColumnSet = new ArrayList<>();
            }
            uniqueKeysColumnSet.add(column);
        }
        if (uniqueKeysColumnSet != null) {
            // Maps each unique group's name to its field names. Each group is checked with one
            // view query over all of its fields together.
            Map<String, List<String>> uniqueColumns = DatabaseManager.collectUniqueKeys(uniqueKeysColumnSet);
            for (Map.Entry<String, List<String>> entry : uniqueColumns.entrySet()) {
                String storedName;
                // Both branches give "<appId>_<table>". Example: table "orders" in app "a1" checks
                // group "g" against view "<DESIGN_DOC_UNIQUE>/a1_orders_g_unique".
                if (table_id.startsWith(ResourceKeys.DATABASE_PREFIX)) {
                    storedName = tableName;
                } else {
                    storedName = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() + "_" + tableName;
                }
                String viewName = String.format("%s/%s", Constants.DESIGN_DOC_UNIQUE, storedName + "_" + entry.getKey() + "_unique");
                ArrayList<Object> queryValues = new ArrayList<>();
                // The view key is the table id followed by each group field's GnValue, in group
                // order. A group field missing from fields adds null.
                queryValues.add(table_table.getId());
                for (String s : entry.getValue()) {
                    queryValues.add(fields.get(s));
                }
                DtRows rows = queryDatabase(viewName, table_id, queryValues, null, QueryType.REGULAR, 0, 0, null);
                if (rows != null && rows.getRows().size() > 0) {
                    // On CREATE any hit blocks the save. The dialog lists the localized names of
                    // the group's columns, joined by commas, for example "Name,City".
                    if (action == EntryAction.CREATE) {
                        String substitute = StringResources.getInstance().getString("@string/$errorUniqueViolationSaveGroup");
                        StringBuilder columns = new StringBuilder();
                        for (String s : entry.getValue()) {
                            columns.append(StringResources.getInstance().getString(ResourceKeys.COLUMN_PREFIX + s));
                            columns.append(",");
                        }
                        // Drops the trailing comma. The group must have at least one field,
                        // because an empty group would pass -1 to setLength and throw.
                        columns.setLength(columns.length() - 1);
                        substitute = substitute.replace("${column}", columns);
                        Logger.log(Logger.LogGroup.DATABASE, logTag, substitute);
                        DialogHelper.showErrorDialogWithFlags(substitute, false, true);
                        return null;
                    } else {
                        // The entry's own id comes from its "_id" field as TEXT or POINTER. Any
                        // other type leaves id null, and then every hit counts as another entry.
                        // fields must hold "_id" on UPDATE, or this switch throws
                        // NullPointerException.
                        String id = null;
                        switch (fields.get("_id").getDatatype()) {
                            case TEXT:
                                id = fields.get("_id").getValue(DtText.class).getText();
                                break;
                            case POINTER:
                                id = fields.get("_id").getValue(DtPointer.class).getId();
                                break;
                            default:
                                break;
                        }

                        // Only a matching row that is another entry shows the dialog and makes the
                        // method return null.
                        if (!((GnValue) ((Map) rows.getRows().get(0)).get("_id")).getValue(DtText.class).getText().equals(id)) {
                            String substitute = StringResources.getInstance().getString("@string/$errorUniqueViolationUpdateGroup");
                            StringBuilder columns = new StringBuilder();
                            for (String s : entry.getValue()) {
                                columns.append(StringResources.getInstance().getString(ResourceKeys.COLUMN_PREFIX + s));
                                columns.append(",");
                            }
                            columns.setLength(columns.length() - 1);
                            substitute = substitute.replace("${column}", columns);

                            Logger.log(Logger.LogGroup.DATABASE, logTag, substitute);
                            DialogHelper.showErrorDialogWithFlags(substitute, false, true);
                            return null;
                        }
                    }
                }
            }
        }

        // Resolved lazily, on the first column marked unique. It only supplies configured column
        // names for error messages.
        TableType type = null;
        for (Map.Entry<String, GnValue> m : fields.entrySet()) {
            if (configSet == null) {
                return null;
            }
            Column c = configSet.getColumnByFieldName(m.getKey());
            if (c == null) {
                // Outcome for a field with no column: CREATE skips "_id". CREATE reports any other
                // field and skips it. UPDATE skips any field other than "_id". So on UPDATE only
                // "_id" continues with c still null, and a Column is made for it below.
                if (action == EntryAction.CREATE && m.getKey().equals("_id")) {
                    continue;
                }
                if (action != EntryAction.UPDATE && !m.getKey().equals("_id")) {
                    Object t = m.getValue().getValue();
                    DialogHelper.showErrorDialogWithFlags(String.format(StringResources.getInstance().getString("@string/$msgBoxStructuralError"),
                            m.getKey(),
                            t
                    ), false, true);
                    continue;
                }
                // On update, a field with no column is left out.
                if (action == EntryAction.UPDATE && !m.getKey().equals("_id")) {
                    continue;
                }
            }

            // A GnValue with a null payload writes an explicit null under the field instead of
            // leaving the key out.
            if (m.getValue().getValue() == null) {
                values.put(c.getField(), null);
                continue;
            } else if (c == null && m.getKey().equals("_id")) {
                c = new Column();
                c.setField("_id");
            }
            // "$tableId" is never copied from the fields. updateEntryInTable sets it from the
            // Table.
            if (m.getKey().equals("$tableId")) {
                continue;
            }
            // Single-column uniqueness is checked per item for list types. Each bank account,
            // e-mail address, phone number or assignment map is queried on its own, as a one-item
            // value holding only its key attribute. Example: two e-mail addresses cause two view
            // queries, and the first hit makes the method return null.
            if (c.isUnique()) {
                if (type == null) {
                    type = TableTemplateRegistry.findTableType(tableName);
                }
                String storedName;
                if (table_id.startsWith(ResourceKeys.DATABASE_PREFIX)) {
                    storedName = tableName;
                } else {
                    storedName = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() + "_" + tableName;
                }

                String viewName = String.format("%s/%s", Constants.DESIGN_DOC_UNIQUE, storedName + "_" + c.getField() + "_unique");

                if (m.getValue().getValue() instanceof DtBankDetails) {
                    DtBankDetails bankDetails = (DtBankDetails) m.getValue().getValue();
                    for (BankDetails bankItem : bankDetails.getBankDetails()) {
                        ArrayList<Object> queryParameters = new ArrayList<>();
                        queryParameters.add(table_table.getId());
                        BankDetails parsedBankItem = new BankDetails();
                        parsedBankItem.setIban(bankItem.getIban());

                        ArrayList<BankDetails> list = new ArrayList<>();
                        list.add(parsedBankItem);
                        DtBankDetails value = new DtBankDetails();
                        value.setBankDetails(list);

                        GnValue val = new GnValue();
                        val.setDatatype(DataType.BANKDETAILS);
                        val.setValue(value);
                        queryParameters.add(val);
                        if (!checkUniqueConstraint(viewName, table_id, queryParameters, action, fields, type, c, m)) {
                            return null;
                        }
                    }
                } else if (m.getValue().getValue() instanceof DtEmail) {
                    DtEmail dtEmail = (DtEmail) m.getValue().getValue();
                    for (EmailAddress emailItem : dtEmail.getEmails()) {
                        ArrayList<Object> queryParameters = new ArrayList<>();
                        queryParameters.add(table_table.getId());
                        EmailAddress parsedEmailItem = new EmailAddress();
                        parsedEmailItem.setEmail(emailItem.getEmail());

                        ArrayList<EmailAddress> list = new ArrayList<>();
                        list.add(parsedEmailItem);
                        DtEmail value = new DtEmail();
                        value.setEmails(list);

                        GnValue val = new GnValue();
                        val.setDatatype(DataType.EMAIL);
                        val.setValue(value);
                        queryParameters.add(val);
                        if (!checkUniqueConstraint(viewName, table_id, queryParameters, action, fields, type, c, m)) {
                            return null;
                        }
                    }
                } else if (m.getValue().getValue() instanceof DtPhoneNumbers) {
                    DtPhoneNumbers dtPhoneNumbers = (DtPhoneNumbers) m.getValue().getValue();
                    for (PhoneNumber phoneItem : dtPhoneNumbers.getPhoneNumbers()) {
                        ArrayList<Object> queryParameters = new ArrayList<>();
                        queryParameters.add(table_table.getId());
                        PhoneNumber parsedPhoneNumberItem = new PhoneNumber();
                        parsedPhoneNumberItem.setPhoneNumber(phoneItem.getPhoneNumber());

                        ArrayList<PhoneNumber> list = new ArrayList<>();
                        list.add(parsedPhoneNumberItem);
                        DtPhoneNumbers value = new DtPhoneNumbers();
                        value.setPhoneNumbers(list);

                        GnValue val = new GnValue();
                        val.setDatatype(DataType.PHONENUMBERS);
                        val.setValue(value);
                        queryParameters.add(val);
                        if (!checkUniqueConstraint(viewName, table_id, queryParameters, action, fields, type, c, m)) {
                            return null;
                        }
                    }
                } else if (m.getValue().getValue() instanceof DtAssignment) {
                    DtAssignment d = (DtAssignment) m.getValue().getValue();
                    // Each assignment map is wrapped in a one-item DtAssignment, so every assigned
                    // entry is looked up separately.
                    for (HashMap s : d) {
                        ArrayList<Object> queryParameters = new ArrayList<>();
                        queryParameters.add(table_table.getId());
                        ArrayList<Object> l = new ArrayList<>();
                        l.add(s);
                        DtAssignment g = new DtAssignment();
                        g.add(s);
                        GnValue val = new GnValue();
                        val.setDatatype(DataType.ASSIGNMENT);
                        val.setValue(g);
                        queryParameters.add(val);

                        if (!checkUniqueConstraint(viewName, table_id, queryParameters, action, fields, type, c, m)) {
                            return null;
                        }
                    }
                } else {
                    // Any other type is checked with its whole GnValue as the second key element.
                    ArrayList<Object> queryParameters = new ArrayList<>();
                    queryParameters.add(table_table.getId());
                    queryParameters.add(m.getValue());

                    if (!checkUniqueConstraint(viewName, table_id, queryParameters, action, fields, type, c, m)) {
                        return null;
                    }
                }
            }

            // The switch uses the GnValue's own data type, not the column's. A value tagged with a
            // different type is stored by its tag.
            switch (m.getValue().getDatatype()) {
                case TEXT:
                    DtText text = m.getValue().getValue(DtText.class);
                    values.put(c.getField(), text.getText());
                    break;
                case NUMBER:
                    DtNumber num = m.getValue().getValue(DtNumber.class);
                    Object value = num.getNumber();
                    // Trimming truncates toward zero: 7.9 becomes 7 and -7.9 becomes -7. If a
                    // decimalPlaces setting is present, that int is formatted again and stored as
                    // 7.0.
                    if (num.isTrim()) {
                        value = (int) num.getNumber();
                    }
                    Logger.log(Logger.LogGroup.DATABASE, logTag, "prepareGnValuesForDb() DtNumber before formatting: Table: " + tableName + " Entry: " + m.getKey() + " value: " + value);
                    // decimalPlaces may be stored as a number or as text, and the rounded result
                    // is stored as a number. With 2 places the pattern is "#.##", so 3.14159
                    // becomes 3.14 and 3.10 becomes 3.1. With 0 places the pattern is "#", and the
                    // default half-even rounding turns 2.5 into 2 and 3.5 into 4.
                    if (c.getSettings().get("decimalPlaces") != null && NumberUtils.isNumeric(c.getSettings().get("decimalPlaces").toString())) {
                        int decimal = Integer.parseInt(c.getSettings().get("decimalPlaces").toString());
                        String format = "#";
                        if (decimal != 0) {
                            format = "#.";
                            for (int i = 0; i < decimal; i++) {
                                format += "#";
                            }
                        }
                        // US symbols keep "." as the decimal point, so Double.valueOf can parse
                        // the formatted text in every device locale. A comma locale would produce
                        // "3,14", which Double.valueOf rejects.
                        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
                        DecimalFormat df = new DecimalFormat(format, symbols);

                        value = Double.valueOf(df.format(value));
                    }
                    Logger.log(Logger.LogGroup.DATABASE, logTag, "prepareGnValuesForDb() DtNumber after formatting: Table: " + tableName + " Entry: " + m.getKey() + " value: " + value);
                    values.put(c.getField(), value);
                    break;
                case STATUS:
                    DtStatus status = m.getValue().getValue(DtStatus.class);
                    values.put(c.getField(), status.getStatus());
                    break;
                case DATETIME:
                    DtDateTime datetime = m.getValue().getValue(DtDateTime.class);
                    values.put(c.getField(), datetime.getDateTime());
                    break;
                case PHONENUMBERS:
                    DtPhoneNumbers phoneNumberList = m.getValue().getValue(DtPhoneNumbers.class);
                    values.put(c.getField(), phoneNumberList.getPhoneNumbers());
                    break;
                case POINTER:
                    // Pointers are stored as a map {"id": id}. The "_id" field stores the bare id
                    // string instead. A payload that is not a DtPointer leaves the field out of
                    // the values.
                    HashMap pointerdata = new HashMap();
                    if (m.getValue().getValue() instanceof DtPointer) {
                        DtPointer p = m.getValue().getValue(DtPointer.class);
                        pointerdata.put("id", p.getId());
                        if (m.getKey().equals("_id")) {
                            values.put(c.getField(), p.getId());
                        } else {
                            values.put(c.getField(), pointerdata);
                        }
                    }
                    break;
                case ASSIGNMENT:
                    // The DtAssignment object itself is stored, with no conversion.
                    DtAssignment assignment = m.getValue().getValue(DtAssignment.class);
                    values.put(c.getField(), assignment);
                    break;
                case DATE:
                    DtDate date = m.getValue().getValue(DtDate.class);
                    values.put(c.getField(), date.getDate());
                    break;
                case SIGNATURES:
                case PICTURES:
                case AUDIO:
                case VIDEO:
                    // prepareMediaEntries may return null, and then null is stored for the field.
                    values.put(c.getField(), prepareMediaEntries(table_table, fields, m));
                    break;
                // Files already uploaded (with a FileInfo) keep only their metadata: id,
                // timestamp, filename, size and uploader. Local addresses are read into memory and
                // get a file name and the current user's id. The "file" entry is null if the read
                // failed.
                case DOCUMENTS:
                    List deviceList = new ArrayList();
                    if (m.getValue().getDatatype() == DataType.DOCUMENTS) {
                        DtMedia dtMedia = ((DtMedia) m.getValue().getValue());
                        for (MediaAddress mediaAddress : dtMedia.getMediaAddress()) {
                            if (mediaAddress.getFileInfo() != null) {
                                FileInfo info = mediaAddress.getFileInfo();
                                Map<String, Object> mapped = new HashMap<String, Object>();

                                mapped.put("id", info.getId());
                                mapped.put("timestamp", info.getTimestamp());
                                mapped.put("filename", info.getFilename());
                                mapped.put("size", info.getSize());
                                mapped.put("uploadedBy", info.getUploadedBy());
                                deviceList.add(mapped);
                            } else if (mediaAddress.getMediaAddress() != null) {
                                Attachment attachment = readFileAttachment(mediaAddress.getMediaAddress(), 0, "documents");
                                Map<String, Object> mapped = new HashMap<String, Object>();
                                // Content URIs take their name from the content provider's display
                                // name, rebuilt as base name + "." + extension. Example:
                                // "report.pdf" stays "report.pdf", and "README" becomes "README.".
                                if (mediaAddress.getMediaAddress().startsWith("content:")) {
                                    Uri uri = Uri.parse(mediaAddress.getMediaAddress());
                                    String displayName = DatabaseFiles.getFileName(context, uri);
                                    String nameStr = FilenameUtils.getBaseName(displayName) + ".";
                                    String extension = FilenameUtils.getExtension(displayName);
                                    nameStr += extension;
                                    mapped.put("filename", nameStr);
                                } else {
                                    // Each document gets a new empty used-name set, so names
                                    // generated here are never numbered against each other.
                                    mapped.put("filename",
                                            generateFileName(
                                                    getTableDisplayName(table_table),
                                                    getColumnDisplayName(table_table, c.getField()),
                                                    getValueAsString(fields, c.getField()),
                                                    mediaAddress.getMediaAddress(),
                                                    StringResources.getInstance().getString("@string/$mediaFilenameDateTimeFormat"),
                                                    new HashSet()));
                                }
                                mapped.put("file", attachment);
                                mapped.put("uploadedBy", ((LayoutActivity) getContext()).getAgUser().getUserId());
                                deviceList.add(mapped);
                            }
                        }
                        values.put(c.getField(), deviceList);
                    }
                    break;
                case EMAIL:
                    DtEmail emailList = m.getValue().getValue(DtEmail.class);
                    values.put(c.getField(), emailList.getEmails());
                    break;
                case GPS:
                    // Coordinates are rounded to at most 8 fraction digits. Example: 48.1234567891
                    // becomes 48.12345679. The caller's DtGps is changed in place. Latitude and
                    // longitude stay below 1000 in magnitude, so the US format adds no grouping
                    // commas that parseDouble would reject.
                    NumberFormat numberFormat = null;
                    DtGps coordinates = null;
                    if (m.getValue().getValue() != null) {
                        numberFormat = NumberFormat.getInstance(Locale.US);
                        numberFormat.setMaximumFractionDigits(8);
                        coordinates = m.getValue().getValue(DtGps.class);
                        coordinates.setLatitude(Double.parseDouble(numberFormat.format(coordinates.getLatitude())));
                        coordinates.setLongitude(Double.parseDouble(numberFormat.format(coordinates.getLongitude())));
                    }
                    values.put(c.getField(), coordinates);
                    break;
                case TIME:
                    DtTime time = m.getValue().getValue(DtTime.class);
                    values.put(c.getField(), time.getTime());
                    break;
                case IBEACON:
                    DtIBeacon iBeacon = m.getValue().getValue(DtIBeacon.class);
                    values.put(c.getField(), iBeacon.getIBeacon());
                    break;
                case COUNTER:
                    DtCounter counter = m.getValue().getValue(DtCounter.class);
                    // Counters are stored as their long value.
                    values.put(c.getField(), counter.getLongNumber());
                    break;
                case ENUM:
                    DtEnum dtEnum = m.getValue().getValue(DtEnum.class);
                    // Only the selected key is stored. convertToRows and createGnValue look the
                    // display list up again from the column's "valuesList".
                    values.put(c.getField(), dtEnum.getCurrentKey());
                    break;
                case FREQUENCY:
                    DtFrequency dtFrequency = m.getValue().getValue(DtFrequency.class);
                    // A frequency is stored as the value of its frequency constant.
                    values.put(c.getField(), dtFrequency.getFrequency().getValue());
                    break;
                case BANKDETAILS:
                    DtBankDetails bankDetailsList = m.getValue().getValue(DtBankDetails.class);
                    values.put(c.getField(), bankDetailsList.getBankDetails());
                    break;
                case INTEGER:
                    DtInteger dtInteger = m.getValue().getValue(DtInteger.class);
                    values.put(c.getField(), dtInteger.getInteger());
                    break;
                case LONG:
                    DtLong dtLong = m.getValue().getValue(DtLong.class);
                    values.put(c.getField(), dtLong.getLongNumber());
                    break;
                default:
                    // Types with no case of their own store the raw payload. "_id" in this branch
                    // must hold a DtText.
                    if (m.getKey().equals("_id")) {
                        values.put("_id", m.getValue().getValue(DtText.class).getText());
                    } else {
                        values.put(c.getField(), m.getValue().getValue());
                    }
            }
        }

        Logger.log(Logger.LogGroup.DATABASE, logTag, "prepareGnValuesForDb(): Table: " + tableName + "Action: " + action + " Data: " + values);
        return values;
    }

    /**
     * Builds the stored list for one picture, signature, audio or video field. The field's XML
     * settings can set "gn:maxFileSize" (default 75) and "gn:fileNameColumn", the field whose
     * value goes into generated names. Returns null when there is nothing to store.
     */
    private List<Map<String, Object>> prepareMediaEntries(Table table_table, Map<String, GnValue> fields, Map.Entry<String, GnValue> m) {
        GnValue val = m.getValue();
        int maxFileSize = 75;
        String fileNameTemplate = null;
        if (val != null && val.getXmlSettings() != null) {
            maxFileSize = val.getXmlSettings().get("gn:maxFileSize") != null ? Integer.valueOf(val.getXmlSettings().get("gn:maxFileSize")) : 75;
            fileNameTemplate = val.getXmlSettings().get("gn:fileNameColumn");
        }
        List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
        DtMedia dtMedia = (DtMedia) val.getValue();
        // Null is returned for an empty address list, and for a list whose only element is null.
        // Example: [] and [null] both give null, while [a, null] is processed.
        if (dtMedia.getMediaAddress().size() != 0 && (dtMedia.getMediaAddress().size() != 1 || dtMedia.getMediaAddress().get(0) != null)) {
            Set<String> usedFileNames = new HashSet<String>();
            for (MediaAddress mediaAddress : dtMedia.getMediaAddress()) {
                String address;
                // PATH sources use their local path. Other sources use the known file's id if
                // there is one, otherwise their address.
                if (mediaAddress.getMediaSourceType() == MediaAddress.MediaSourceType.PATH) {
                    address = mediaAddress.getMediaAddress();
                } else {
                    if (mediaAddress.getFileInfo() != null) {
                        address = mediaAddress.getFileInfo().getId();
                    } else {
                        address = mediaAddress.getMediaAddress();
                    }
                }
                // A refused file is skipped here. checkUploadLimits has also set skipWrite, which
                // later cancels the whole write in createEntry or updateEntry.
                if (!checkUploadLimits(address, val.getDatatype().getValue())) {
                    continue;
                }
                // Reads the whole file into memory. An address that is a file id and not a
                // readable path fails to open, so it ends in the null branch below.
                Attachment attachment = readFileAttachment(address, maxFileSize, val.getDatatype().getValue());
                Map<String, Object> map = new HashMap<String, Object>();
                boolean ignoreEntry = false;
                if (attachment == null) {
                    // the file is not readable locally, so reuse the stored file info if the file is already known
                    try {
                        // The entry's identity decides the fallback for a file that can't be read.
                        // With no usable _id or $tableId, the file is checked through the file
                        // service by its FileInfo id. A DtPointer id copies the metadata
                        // unchecked. A DtAssignment id is checked with the assignment's id and the
                        // address. Any other identity copies the metadata when the source is PATH
                        // or a FileInfo exists, and otherwise wraps the address as a
                        // FileAttachment.
                        GnValue value = RowUtils.getValueByKey(fields, "_id");
                        if (value == null) {
                            value = RowUtils.getValueByKey(fields, "$tableId");
                        }
                        if (value == null || value.getValue() == null) {
                            if (mediaAddress.getFileInfo() != null) {
                                FileService fileService = createFileService(table_table.getAppId());
                                if (fileService.getFileById(mediaAddress.getFileInfo().getId(), mediaAddress.getFileInfo().getId()) == null) {
                                    continue;
                                } else {
                                    Map<String, Object> result = new HashMap<>();
                                    // Jackson's convertValue turns the FileInfo's properties into
                                    // a map, which is added as the stored file entry.
                                    result.putAll(ObrolioLauncherApplication.objectMapper.convertValue(mediaAddress.getFileInfo(), Map.class));
                                    files.add(result);
                                    ignoreEntry = true;
                                }
                            } else {
                                // With no file info there is no metadata to copy, so the file is
                                // skipped.
                                continue;
                            }
                        } else if (value.getValue() instanceof DtPointer) {
                            Map<String, Object> result = new HashMap<>();
                            result.putAll(ObrolioLauncherApplication.objectMapper.convertValue(mediaAddress.getFileInfo(), Map.class));
                            files.add(result);
                            ignoreEntry = true;
                        } else if (value.getValue() instanceof DtAssignment) {
                            FileService fileService = createFileService(table_table.getAppId());
                            DtAssignment assignment = (DtAssignment) value.getValue();
                            if (fileService.getFileById(assignment.getId(), address) == null) {
                                continue;
                            } else {
                                Map<String, Object> result = new HashMap<>();
                                result.putAll(ObrolioLauncherApplication.objectMapper.convertValue(mediaAddress.getFileInfo(), Map.class));
                                files.add(result);
                                ignoreEntry = true;
                            }
                        } else {
                            if (mediaAddress.getMediaSourceType() == MediaAddress.MediaSourceType.PATH) {
                                Map<String, Object> result = new HashMap<>();
                                result.putAll(ObrolioLauncherApplication.objectMapper.convertValue(mediaAddress.getFileInfo(), Map.class));
                                files.add(result);
                                ignoreEntry = true;
                            } else if (mediaAddress.getFileInfo() != null) {
                                Map<String, Object> result = new HashMap<>();
                                result.putAll(ObrolioLauncherApplication.objectMapper.convertValue(mediaAddress.getFileInfo(), Map.class));
                                files.add(result);
                                ignoreEntry = true;
                            } else {
                                attachment = new FileAttachment(new File(address));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (attachment != null) {
                        // Images (an address containing ".jpg" or ".png") get a generated name.
                        // Other files keep the last segment of their path.
                        if (address.toString().contains(".jpg") || address.toString().contains(".png")) {
                            String generatedFileName = generateFileName(getTableDisplayName(table_table),
                                    getColumnDisplayName(table_table, m.getKey()),
                                    getValueAsString(fields, fileNameTemplate),
                                    address,
                                    StringResources.getInstance().getString("@string/$mediaFilenameDateTimeFormat"),
                                    usedFileNames);

                            map.put("filename", generatedFileName);
                        } else {
                            String fileName = PathUtils.getFileName(address);
                            map.put("filename", fileName);
                        }
                    }
                } else {
                    String fileName;
                    // When the bytes were read, a renamed PATH file keeps the name after its last
                    // "/". Example: "/x/y/My photo.jpg" gives "My photo.jpg". Other PATH files get
                    // a generated name.
                    if (mediaAddress.getMediaSourceType() == MediaAddress.MediaSourceType.PATH) {
                        if (mediaAddress.isFileRenamed()) {
                            String renamedAddress = mediaAddress.getMediaAddress();
                            fileName = renamedAddress.substring(renamedAddress.lastIndexOf("/") + 1, renamedAddress.length());
                        } else {
                            fileName = generateFileName(getTableDisplayName(table_table),
                                    getColumnDisplayName(table_table, m.getKey()),
                                    getValueAsString(fields, fileNameTemplate),
                                    address,
                                    StringResources.getInstance().getString("@string/$mediaFilenameDateTimeFormat"),
                                    usedFileNames);
                        }
                    } else {
                        fileName = "";
                        try {
                            fileName = generateFileName(getTableDisplayName(table_table),
                                    getColumnDisplayName(table_table, m.getKey()),
                                    getValueAsString(fields, fileNameTemplate),
                                    address,
                                    StringResources.getInstance().getString("@string/$mediaFilenameDateTimeFormat"),
                                    usedFileNames);
                        } catch (Exception e) {
                            // an empty file name is kept
                        }
                    }
                    map.put("filename", fileName);
                }
                // An address that yielded no attachment adds nothing further for this file.
                if (attachment == null) {
                    continue;
                }
                try {
                    map.put("file", attachment);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The current user's id is recorded as uploader. Audio and video also record their
                // creation time and duration.
                map.put("uploadedBy", ((LayoutActivity) getContext()).getAgUser().getUserId());
                if (mediaAddress.getMediaType() == MediaType.AUDIO || mediaAddress.getMediaType() == MediaType.VIDEO) {
                    map.put("createdOn", mediaAddress.getTimeOfCreation());
                    map.put("duration", mediaAddress.getDuration());
                }
                if (!ignoreEntry) {
                    files.add(map);
                }


            }
            return files;
        }
        return null;
    }

    /**
     * "content:" URIs are opened through the ContentResolver and anything else as a file path. The
     * whole stream is read into a byte array. An IOException gives null, and other exceptions
     * propagate. The stream is closed quietly in finally, also when it never opened.
     */
    private Attachment readFileAttachment(String fileUrl, int maxFileSize, String mediaType) {
        InputStream inputStream = null;
        try {
            inputStream = fileUrl.startsWith("content:")
                    ? getContext().getContentResolver().openInputStream(Uri.parse(fileUrl))
                    : new FileInputStream(fileUrl);
            return new ByteArrayAttachment(IOUtils.toByteArray(inputStream));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Gets table Id for table with name *name*
     *
     * @param name
     * @return table Id
     */
    public String getTableId(String name) {
        // Same prefix parsing and lookup as queryDatabase. Null is returned both when no table
        // matches and when the lookup throws. queryTableRows puts that null into its query key.
        Table table = null;
        try {
            if (name.startsWith(ResourceKeys.DATABASE_PREFIX)) {
                String appId = name.split("/")[1].split("_")[0];
                String tableName = name.split("/")[1].split("_", 2)[1];
                table = createTableService(appId).getTableByCompanyAndAppIdAndName(((LayoutActivity) getContext()).getAgUser().getCompany(), appId, tableName);
            } else {
                table = createTableService(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()).getTableByCompanyAndAppIdAndName(((LayoutActivity) getContext()).getAgUser().getCompany(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), name);
            }
            if (table != null) {
                return table.getId();
            } else {
                Logger.log(Logger.LogGroup.DATABASE, logTag, "No table found with name : " + name);
                return null;
            }
        } catch (Exception e) {
            Logger.log(Logger.LogGroup.DATABASE, logTag, "Error during table retrieval: " + name);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same lookup as getTableId, but returns the Table itself, or null on a miss or error.
     */
    public Table getTable(String name) {
        Table table = null;
        try {
            if (name.startsWith(ResourceKeys.DATABASE_PREFIX)) {
                String appId = name.split("/")[1].split("_")[0];
                String tableName = name.split("/")[1].split("_", 2)[1];
                table = createTableService(appId).getTableByCompanyAndAppIdAndName(((LayoutActivity) getContext()).getAgUser().getCompany(), appId, tableName);
            } else {
                table = createTableService(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()).getTableByCompanyAndAppIdAndName(((LayoutActivity) getContext()).getAgUser().getCompany(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), name);
            }
            return table;
        } catch (Exception e) {
            Logger.log(Logger.LogGroup.DATABASE, logTag, "Error during table retrieval: " + name);
            e.printStackTrace();
        }
        return null;
    }

    public void loadVariables() {
        // Replaces any map created earlier by getVariables, so entries added to that map are lost.
        variables = VariablesLoader.loadVariables();
    }

    public Map<String, Variable> getVariables() {
        // The empty map is stored, so entries callers add persist until loadVariables replaces it.
        if (variables == null) {
            variables = new HashMap<>();
        }
        return variables;
    }

    /**
     * Registers all loaded query schemas with the database manager
     */
    public void syncQuerySchemas() {
        // Each loaded schema is registered under its own app id, or under the current app if it
        // has none. A null map registers nothing and skips the view log.
        Map<String, QuerySchema> queryMap = QueriesLoader.loadQueries();
        if (queryMap != null) {
            for (Map.Entry<String, QuerySchema> e : queryMap.entrySet()) {
                QuerySchema query = e.getValue();
                if (query.getAppId() != null) {
                    couchManager.registerQuery(query, query.getAppId());
                } else {
                    couchManager.registerQuery(query, ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
                }

            }
            couchManager.logAllViews();
        }
    }

    /**
     * Starting method for synchronization with remote database
     */
    public void startSync() {
        // initialize runs before start on the SyncManager built in getInstance(Context). Calling
        // this before that getInstance leaves syncManager null and throws NullPointerException.
        getSyncManager().initialize();
        getSyncManager().start();
    }

    public String localizeDecimal(String output) {
        if (output == null) {
            return output;
        }
        // Any locale other than "en" turns every "." into ",", and "en" turns every "," into ".".
        // Example: "1.5" becomes "1,5" in German, and "1,5" becomes "1.5" in English.
        if (!ObrolioLauncherApplication.getLocaleCode().equals("en")) {
            output = output.replace(".", ",");
        } else {
            output = output.replace(",", ".");
        }

        return output;
    }

    /**
     * Builds "<table> - <column> - <entry> - <timestamp><ext>". When no entry name is given, the
     * "<entry> - " part is empty. Table, column and entry parts longer than 60 characters are cut
     * to 57 plus "...". The template defaults to "yyyy-MM-dd HH-mm-ss". The chosen name is
     * recorded in usedFileNames.
     */
    private String generateFileName(String tableName, String columnName, String entryName, String url, String template, Set usedFileNames) {
        if (tableName.length() > 60) {
            tableName = tableName.substring(0, 60 - 3) + "...";
        }
        if (columnName.length() > 60) {
            columnName = columnName.substring(0, 60 - 3) + "...";
        }

        if (entryName == null) {
            entryName = "";
        } else {
            if (entryName.length() > 60) {
                entryName = entryName.substring(0, 60 - 3) + "...";
            }
            entryName = entryName + " - ";
        }

        if (template == null) {
            template = "yyyy-MM-dd HH-mm-ss";
        }

        String dateTimeString = DateUtils.formatDate(System.currentTimeMillis(), template, null, null);


        // The extension runs from the last "." to the end, dot included. A url with no "." gives
        // index -1 and substring throws StringIndexOutOfBoundsException.
        String extension = url.substring(url.lastIndexOf("."), url.length());
        // The source's directory, including its trailing "/". The bitmap copy below is written
        // there.
        String exifPath = url.substring(0, url.lastIndexOf("/") + 1);
        Bitmap bmp = null;
        FileInputStream bitmapStream = null;
        try {
            // A content URI or a file that is not a bitmap gives no bitmap, so no copy is saved.
            bitmapStream = new FileInputStream(url);
            bmp = BitmapFactory.decodeStream(bitmapStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(bitmapStream);
        }

        String fileName = tableName + " - " + columnName + " - " + entryName + dateTimeString + extension;
        // A name already used in this batch gets "-" plus the set size plus one. Example: with two
        // names recorded, the third gets "-3" before its extension.
        if (usedFileNames.contains(fileName)) {
            fileName = tableName + " - " + columnName + " - " + entryName + dateTimeString + "-" + (usedFileNames.size() + 1) + extension;
        }
        if (bmp != null) {
            // the bitmap copy is saved under a name with milliseconds
            String bitmapFileName = tableName + " - " + columnName + " - " + entryName
                    + DateUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH-mm-ss SSS", null, null) + extension;

            if (usedFileNames.contains(fileName)) {
                fileName = tableName + " - " + columnName + " - " + entryName + dateTimeString + "-" + (usedFileNames.size() + 1) + extension;
            }

            // Slashes from display names are replaced with spaces, so the copy's name can't create
            // subdirectories.
            DatabaseFiles.saveBitmap(exifPath + bitmapFileName.replace("/", " "), bmp);

        }
        usedFileNames.add(fileName);

        return fileName;
    }

    /**
     * With no source field, the first field found in map iteration order whose payload is text,
     * number, date, date-time or time is used. If none qualifies, the last payload seen matches no
     * branch, and "" is returned. A named but absent source also gives "".
     */
    private static String getValueAsString(Map<String, GnValue> fields, String source) {
        Object data = null;
        if (source == null) {
            for (String key : fields.keySet()) {
                data = fields.get(key).getValue();
                if ((data instanceof DtText) ||
                        (data instanceof DtNumber) ||
                        (data instanceof DtDate) ||
                        (data instanceof DtDateTime) ||
                        (data instanceof DtTime)) {
                    break;
                }
            }
        } else if (fields.get(source) != null) {
            data = fields.get(source).getValue();
        }

        String result = "";

        if (data != null) {
            if (data instanceof DtText) {
                result = ((DtText) data).getText();
            } else if (data instanceof DtNumber) {
                result = String.valueOf(((DtNumber) data).getNumber());
            } else if (data instanceof DtDate) {
                // Date, date-time and time values become the decimal text of their long value.
                result = Long.toString(((DtDate) data).getDate());
            } else if (data instanceof DtDateTime) {
                result = Long.toString(((DtDateTime) data).getDateTime());
            } else if (data instanceof DtTime) {
                result = Long.toString(((DtTime) data).getTime());
            }
        }

        return result;
    }

    /**
     * Falls back from the locale's name to the plain name, then to the table id, treating "" as
     * missing. A null table gives null.
     */
    private String getTableDisplayName(Table table_table) {
        String tableDisplayName = null;
        if (table_table != null) {
            tableDisplayName = table_table.getNameByLocale(ObrolioLauncherApplication.getLocaleCode());
            if (tableDisplayName == null || tableDisplayName.equals("")) {
                tableDisplayName = table_table.getName();
            }
            if (tableDisplayName == null || tableDisplayName.equals("")) {
                tableDisplayName = table_table.getId();
            }
        }
        return tableDisplayName;
    }

    private String getColumnDisplayName(Table table_table, String key) {
        String columnDisplayName = null;
        if (table_table != null) {
            // Looked up by field name. The fallbacks are the table's name and then its id, and
            // null is returned when the column is missing.
            Column c2 = table_table.getColumnByFieldName(key);
            if (c2 != null) {
                columnDisplayName = c2.getNameByLocale(ObrolioLauncherApplication.getLocaleCode());
                if (columnDisplayName == null || columnDisplayName.equals("")) {
                    columnDisplayName = table_table.getName();
                }
                if (columnDisplayName == null || columnDisplayName.equals("")) {
                    columnDisplayName = table_table.getId();
                }
            }
        }
        return columnDisplayName;
    }

    /**
     * The media type string comes from the field's DataType value. Documents, pictures, video and
     * audio each pass four checks in order: upload enabled, per-file maximum, free bytes for that
     * type, and free bytes for the account. The first failure shows a dialog, sets skipWrite and
     * returns false. Other types always pass.
     */
    private boolean checkUploadLimits(String fileName, String fileType) {
        UserLimitsAndroid limits = ((LayoutActivity) getContext()).getAgUser().getUserLimits();
        // File.length() returns 0 for a path that does not exist, such as a content URI or a file
        // id. Such addresses pass every size check.
        File file = new File(fileName);
        switch (fileType) {
            case "documents":
                if (!limits.isDocumentUploadEnabled()) {
                    DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$mediaSizeDocumentUploadDisabled"), false, true);
                    skipWrite = true;
                    return false;
                } else if (file.length() > limits.getMaxSizePerDocument()) {
                    DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$mediaSizeDocumentFileSizeLimit"), false, true);
                    skipWrite = true;
                    return false;
                } else if (file.length() > limits.getFreeBytesPerDocument()) {
                    DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$mediaSizeDocumentFreeSizeLimit"), false, true);
                    skipWrite = true;
                    return false;
                } else if (file.length() > limits.getAccountFreeBytes()) {
                    DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$mediaSizeDocumentFreeSizeLimit"), false, true);
                    skipWrite = true;
                    return false;
                }
                break;
            case "pictures":
                if (!limits.isPictureUploadEnabled()) {
                    DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$mediaSizePictureUploadDisabled"), false, true);
                    skipWrite = true;
                    return false;
                } else if (file.length() > limits.getMaxSizePerPicture()) {
                    DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$mediaSizePictureFileSizeLimit"), false, true);
                    skipWrite = true;
                    return false;
                } else if (file.length() > limits.getFreeBytesPerPicture()) {
                    DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$mediaSizePictureFreeSizeLimit"), false, true);
                    skipWrite = true;
                    return false;
                } else if (file.length() > limits.getAccountFreeBytes()) {
                    DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$mediaSizePictureFreeSizeLimit"), false, true);
                    skipWrite = true;
                    return false;
                }
                break;
            case "video":
                if (!limits.isVideoUploadEnabled()) {
                    DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$mediaSizeVideoUploadDisabled"), false, true);
                    skipWrite = true;
                    return false;
                } else if (file.length() > limits.getMaxSizePerVideo()) {
                    DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$mediaSizeVideoFileSizeLimit"), false, true);
                    skipWrite = true;
                    return false;
                } else if (file.length() > limits.getFreeBytesPerVideo()) {
                    DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$mediaSizeVideoFreeSizeLimit"), false, true);
                    skipWrite = true;
                    return false;
                } else if (file.length() > limits.getAccountFreeBytes()) {
                    DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$mediaSizeVideoFreeSizeLimit"), false, true);
                    skipWrite = true;
                    return false;
                }
                break;
            case "audio":
                if (!limits.isAudioUploadEnabled()) {
                    DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$mediaSizeAudioUploadDisabled"), false, true);
                    skipWrite = true;
                    return false;
                } else if (file.length() > limits.getMaxSizePerAudio()) {
                    DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$mediaSizeAudioFileSizeLimit"), false, true);
                    skipWrite = true;
                    return false;
                } else if (file.length() > limits.getFreeBytesPerAudio()) {
                    DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$mediaSizeAudioFreeSizeLimit"), false, true);
                    skipWrite = true;
                    return false;
                } else if (file.length() > limits.getAccountFreeBytes()) {
                    DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$mediaSizeAudioFreeSizeLimit"), false, true);
                    skipWrite = true;
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Converts a raw database value to a GnValue according to the column's data type
     *
     * @param column
     * @param value  Will be transformed to DataType corresponding to column DataType
     * @return
     */
    public static GnValue createGnValue(Column column, Object value) {
        // Converts one raw value by the column's data type. As in convertToRows, phone, e-mail
        // and media values are wrapped in DtPhoneNumbers, DtEmail and DtMedia. Types not listed
        // give null.
        GnValue gnValue = null;
        // A null column, or a data type id DataType does not know, gives null. Unlike
        // convertToRows, the result carries only its data type, with no column, table or row ids.
        if (column == null) {
            return null;
        }
        DataType dataType = DataType.getDataTypeByValue(column.getDataTypeDefinitionId());
        if (dataType == null) {
            return null;
        }
        switch (dataType) {
            case TEXT:
                gnValue = new GnValue(ValueConverter.convert(value, DtText.class));
                gnValue.setDatatype(DataType.TEXT);
                break;
            case NUMBER:
                gnValue = new GnValue(ValueConverter.convert(value, DtNumber.class));
                gnValue.setDatatype(DataType.NUMBER);
                break;
            case STATUS:
                gnValue = new GnValue(ValueConverter.convert(value, DtStatus.class));
                gnValue.setDatatype(DataType.STATUS);
                break;
            case DATETIME:
                gnValue = new GnValue(ValueConverter.convert(value, DtDateTime.class));
                gnValue.setDatatype(DataType.DATETIME);
                break;
            case PHONENUMBERS:
                List<PhoneNumber> phoneNumbers = ValueConverter.convertList(value, PhoneNumber.class);
                DtPhoneNumbers dtPhoneNumbers = new DtPhoneNumbers();
                // Missing phone and e-mail lists become empty lists, so the payload is never a
                // list that is null.
                dtPhoneNumbers.setPhoneNumbers(phoneNumbers != null ? phoneNumbers : new ArrayList<PhoneNumber>());
                gnValue = new GnValue(dtPhoneNumbers);
                gnValue.setDatatype(DataType.PHONENUMBERS);
                break;
            case POINTER:
                gnValue = new GnValue(ValueConverter.convert(value, DtPointer.class));
                gnValue.setDatatype(DataType.POINTER);
                break;
            case ASSIGNMENT:
                gnValue = new GnValue(ValueConverter.convert(value, DtAssignment.class));
                gnValue.setDatatype(DataType.ASSIGNMENT);
                break;
            case DATE:
                gnValue = new GnValue(ValueConverter.convert(value, DtDate.class));
                gnValue.setDatatype(DataType.DATE);
                break;
            case SIGNATURES:
                gnValue = new GnValue(toDtMedia(value));
                gnValue.setDatatype(DataType.SIGNATURES);
                break;
            case PICTURES:
                gnValue = new GnValue(toDtMedia(value));
                gnValue.setDatatype(DataType.PICTURES);
                break;
            case AUDIO:
                gnValue = new GnValue(toDtMedia(value));
                gnValue.setDatatype(DataType.AUDIO);
                break;
            case VIDEO:
                gnValue = new GnValue(toDtMedia(value));
                gnValue.setDatatype(DataType.VIDEO);
                break;
            case DOCUMENTS:
                gnValue = new GnValue(toDtMedia(value));
                gnValue.setDatatype(DataType.DOCUMENTS);
                break;
            case EMAIL:
                List<EmailAddress> emails = ValueConverter.convertList(value, EmailAddress.class);
                DtEmail dtEmail = new DtEmail();
                dtEmail.setEmails(emails != null ? emails : new ArrayList<EmailAddress>());
                gnValue = new GnValue(dtEmail);
                gnValue.setDatatype(DataType.EMAIL);
                break;
            case GPS:
                gnValue = new GnValue(ValueConverter.convert(value, DtGps.class));
                gnValue.setDatatype(DataType.GPS);
                break;
            case TIME:
                gnValue = new GnValue(ValueConverter.convert(value, DtTime.class));
                gnValue.setDatatype(DataType.TIME);
                break;
            case IBEACON:
                gnValue = new GnValue(ValueConverter.convert(value, DtIBeacon.class));
                gnValue.setDatatype(DataType.IBEACON);
                break;
            case COUNTER:
                gnValue = new GnValue(ValueConverter.convert(value, DtCounter.class));
                gnValue.setDatatype(DataType.COUNTER);
                break;
            case ENUM:
                gnValue = new GnValue(ValueConverter.convert(value, DtEnum.class));
                gnValue.setDatatype(DataType.ENUM);
                // The enum list is attached only when the column has a "valuesList" and the
                // conversion produced a DtEnum. Otherwise a null payload stays null.
                HashMap list = (HashMap) column.getSettings().get("valuesList");
                if (list != null && gnValue.getValue() != null) {
                    gnValue.getValue(DtEnum.class).setEnumList((HashMap) list.get(value));
                }
                break;
            default:
                break;
        }

        return gnValue;
    }

    /**
     * Wraps stored file infos as a DtMedia, one MediaAddress per file, as convertToRows does.
     */
    private static DtMedia toDtMedia(Object value) {
        // Each MediaAddress gets a null address. The (String) cast picks the String overload of
        // the constructor.
        List<FileInfo> fileInfos = ValueConverter.convertList(value, FileInfo.class);
        List<MediaAddress> mediaInfos = new ArrayList<>();
        if (fileInfos != null) {
            for (FileInfo fileInfo : fileInfos) {
                mediaInfos.add(new MediaAddress((String) null, fileInfo));
            }
        }
        DtMedia dtMedia = new DtMedia();
        dtMedia.setMediaAddress(mediaInfos);
        return dtMedia;
    }


    /**
     * An immediate delete sends a delete request, then purges both the "mirror_<id>" document and
     * the entry document from the local database of partName. If the request throws, nothing is
     * purged and false is returned. In deferred mode only the two-argument PendingOperation is
     * queued.
     */
    public boolean deleteEntry(String partName, String entryId, boolean ignoreDeffered) {
        try {
            Logger.log(Logger.LogGroup.ACTION, logTag, "Deleting entry id: " + entryId);
            if (ignoreDeffered || !isDeferredWrites()) {
                createRequestService(partName).deleteEntryById(entryId, ((LayoutActivity) getContext()).getAgUser());
                getCouchManager().openDatabase(partName).getDocument("mirror_" + entryId).purge();
                getCouchManager().openDatabase(partName).getDocument(entryId).purge();
            } else {
                if (writeQueue == null) {
                    writeQueue = new TransactionQueue();
                }
                writeQueue.enqueue(writeQueue.new PendingOperation(partName, entryId));
            }
            return true;
        } catch (Exception e) {
            Logger.log(Logger.LogGroup.ACTION, logTag, "Error during document deletion! (" + entryId + ")");
            e.printStackTrace();
            return false;
        }
    }

    public static void updateAnonymousRequestsUser(AgUserAndroid user) {
        // The no-argument getInstance is used, so getInstance(Context) must already have run. The
        // anonymous requests live in the "system" database.
        Database database = StorageHandler.getInstance().getCouchManager().openDatabase("system");
        if (database == null) {
            Logger.log(Logger.LogGroup.EXCEPTION, logTag, "updateCommandExecutionRequestsWithUserData(): Database instance is empty!!!");
            return;
        }
        getInstance().getCouchManager().ensureViewExists("system", Constants.DESIGN_DOC_GENERAL + "/anonymousCommandExecutionRequests");
        com.couchbase.lite.View byUserNameView = database.getView(Constants.DESIGN_DOC_GENERAL + "/anonymousCommandExecutionRequests");
        Query byUserNameQuery = byUserNameView.createQuery();
        byUserNameQuery.setMapOnly(true);
        // Map-only query keyed by "mainUser". Matching documents get the given user's userId,
        // userName and company. Their other properties are copied unchanged.
        byUserNameQuery.setKeys(ViewQueryExecutor.buildKeys("mainUser"));
        try {
            QueryEnumerator q = byUserNameQuery.run();
            // With no matches, no document is touched.
            if (q.getCount() != 0) {
                while (q.hasNext()) {
                    Document doc = database.getExistingDocument(q.next().getDocumentId());
                    Map<String, Object> properties = doc.getProperties();
                    Map<String, Object> updated = new HashMap<>();
                    for (String key : properties.keySet()) {
                        if (key.equals("userId")) {
                            updated.put(key, user.getUserId());
                        } else if (key.equals("userName")) {
                            updated.put(key, user.getUserName());
                        } else if (key.equals("company")) {
                            updated.put(key, user.getCompany());
                        } else {
                            updated.put(key, properties.get(key));
                        }
                    }
                    // The copied "_rev" is dropped before the properties go into a new revision.
                    if (updated.get("_rev") != null) {
                        updated.remove("_rev");
                    }
                    // Each document is rewritten through Document.update with the prepared
                    // properties. An exception from any document stops the loop, and it is only
                    // printed.
                    doc.update(new Document.DocumentUpdater() {
                        @Override
                        public boolean update(UnsavedRevision r) {
                            r.setUserProperties(updated);
                            return true;
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The name of the column in the app's configuration, else its field.
     */
    private static String columnTypeName(TableType type, Column c) {
        // Looks up the column's configured type in the table type to get its name for message
        // keys. Without a type or a match, the field name is used.
        BaseColumnType columnType = type == null ? null : TableTemplateRegistry.findColumnType(type, c.getField());
        return columnType != null ? columnType.getName() : c.getField();
    }

    /**
     * Returns false on a conflict, and true when there is no hit, or when queryDatabase returned
     * null for a missing table or missing rights. On CREATE any hit is a conflict. On UPDATE only
     * the first matching row's _id is compared with the entry's own id.
     */
    private boolean checkUniqueConstraint(String viewName, String table_id, ArrayList<Object> queryValues, EntryAction action, Map<String, GnValue> fields, TableType type, Column c, Map.Entry<String, GnValue> m) {
        DtRows rows = queryDatabase(viewName, table_id, queryValues, null, QueryType.REGULAR, 0, 0, null);
        // Plain values make element 1, the checked value, printable for "${value}". Example: a
        // checked number 42 appears as "\"42\"" in the message.
        ArrayList<Object> testList = (ArrayList<Object>) ViewQueryExecutor.toPlainValues(queryValues);
        if (rows != null && rows.getRows().size() > 0) {
            if (action == EntryAction.CREATE) {
                String substitute = StringResources.getInstance().getString("@string/$errorUniqueViolationSave")
                        .replace("${column}", StringResources.getInstance().getString(ResourceKeys.COLUMN_PREFIX + columnTypeName(type, c)))
                        .replace("${value}", "\"" + testList.get(1).toString() + "\"");
                Logger.log(Logger.LogGroup.DATABASE, logTag, substitute);
                try {
                    // The toast uses the stored context field directly, and is shown only while
                    // that context is an Activity that is not destroyed. Errors while showing it
                    // are printed, and the result is still false.
                    if (context != null && context instanceof Activity && !((Activity) context).isDestroyed()) {
                        AppToast.makeText(context, "@string/$errorUniqueViolationSave",
                                StringResources.getInstance().getString("@string/$errorUniqueViolationSave")
                                        .replace("${column}", StringResources.getInstance().getString(ResourceKeys.COLUMN_PREFIX + columnTypeName(type, c)))
                                        .replace("${value}", "\"" + testList.get(1).toString() + "\""),
                                1).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return false;
            } else {
                String id = null;
                // The own id is taken the same way as for group checks. An "_id" of another type
                // leaves it null, so every hit then counts as another entry.
                switch (fields.get("_id").getDatatype()) {
                    case TEXT:
                        id = fields.get("_id").getValue(DtText.class).getText();
                        break;
                    case POINTER:
                        id = fields.get("_id").getValue(DtPointer.class).getId();
                        break;
                    default:
                        break;
                }
                if (!((GnValue) ((Map) rows.getRows().get(0)).get("_id")).getValue(DtText.class).getText().equals(id)) {
                    String substitute = StringResources.getInstance().getString("@string/$errorUniqueViolationUpdate")
                            .replace("${column}", StringResources.getInstance().getString(ResourceKeys.COLUMN_PREFIX + columnTypeName(type, c)))
                            .replace("${value}", "\"" + testList.get(1).toString() + "\"");
                    Logger.log(Logger.LogGroup.DATABASE, logTag, substitute);
                    try {
                        if (context != null && context instanceof Activity && !((Activity) context).isDestroyed()) {
                            AppToast.makeText(context, "@string/$errorUniqueViolationUpdate",
                                    StringResources.getInstance().getString("@string/$errorUniqueViolationUpdate")
                                            .replace("${column}", StringResources.getInstance().getString(ResourceKeys.COLUMN_PREFIX + columnTypeName(type, c)))
                                            .replace("${value}", "\"" + testList.get(1).toString() + "\""),
                                    1).show();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return false;
                }
            }
        }
        return true;
    }
}

/*
 * Stores pending modification requests as documents in a Couchbase Lite database and keeps a
 * "mirror_" document per entry that shows how the entry will look once its pending requests apply.
 * saveModificationRequest first stamps each request with an ordering number through
 * assignProcessedRequest, which draws on a counter kept in Preferences under
 * "processedRequestValue". It then writes the request document and creates or merges the matching
 * mirror. syncProcessedRequestValue can seed that counter in the background from a server clock,
 * and generateProcessedRequestValue seeds it locally otherwise; both take the class lock before
 * writing it. The other methods read, overwrite or look up request documents, converting between
 * request objects and property maps with the shared object mapper.
 */
package com.obrolio.storage.couch;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.internal.RevisionInternal;
import com.enaikoon.ag.storage.api.entity.requests.CommandExecutionRequest;
import com.enaikoon.ag.storage.api.entity.requests.CreateEntryRequest;
import com.enaikoon.ag.storage.api.entity.requests.DeleteEntryRequest;
import com.enaikoon.ag.storage.api.entity.requests.ModificationRequest;
import com.enaikoon.ag.storage.api.entity.requests.ReportGeneratorRequest;
import com.enaikoon.ag.storage.api.entity.requests.UpdateEntryRequest;
import com.enaikoon.ag.storage.couch.dao.ModificationRequestDao;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.launchersupport.ServerEndpoints;
import com.obrolio.logging.Logger;
import com.obrolio.services.DeviceIds;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.converters.DatabaseManager;
import com.obrolio.utils.Constants;
import com.obrolio.utils.DateUtils;
import com.obrolio.utils.DeviceInfo;
import com.obrolio.utils.Preferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import java.net.HttpURLConnection;

public class CouchModificationStore implements ModificationRequestDao {


    /**
     * Log tag for every message here; the static background code reaches it through getTag.
     */
    private static final String TAG = "com.obrolio.storage.a.c.a.h";

    /**
     * Every operation reopens the database by this name through the manager at call time; no
     * Database reference is kept.
     */
    String databaseName;
    DatabaseManager databaseManager;

    static String getTag() {
        return TAG;
    }

    public CouchModificationStore(String databaseName, DatabaseManager couchManager) {
        this.databaseManager = couchManager;
        this.databaseName = databaseName;
    }

    /**
     * Saves the request as a new document and then updates the entry's mirror. Create requests get
     * a fresh mirror, update requests merge their content into it, and delete requests flag it.
     * Command and report requests are stored without touching any mirror.
     */
    @Override
    public void saveModificationRequest(final ModificationRequest request) {
        try {
            // Must run before the conversion below so that the stored properties carry the newly
            // assigned processedRequests value.
            assignProcessedRequest(request);
            // The new document already has its generated id, so the id can be logged and used to
            // build the entry id before anything is saved.
            Document doc = databaseManager.openDatabase(databaseName).createDocument();
            final Map<String, Object> properties = ObrolioLauncherApplication.objectMapper.convertValue(request, Map.class);

            Logger.log(Logger.LogGroup.INFO, TAG, "request type: " + request.getSubType());
            Logger.log(Logger.LogGroup.INFO, TAG, "request Id: " + doc.getId());

            if (request instanceof UpdateEntryRequest) {
                UpdateEntryRequest updateEntryRequest = (UpdateEntryRequest) request;
                Logger.log(Logger.LogGroup.INFO, TAG, "request docId: " + updateEntryRequest.getDocId());
                Logger.log(Logger.LogGroup.INFO, TAG, "request content: " + updateEntryRequest.getContent().toString());

                if (updateEntryRequest.getPreviousRequests() != null && updateEntryRequest.getPreviousRequests().size() > 0) {
                    Logger.log(Logger.LogGroup.INFO, TAG, "*******");
                    for (ModificationRequest previousRequest : updateEntryRequest.getPreviousRequests()) {
                        Logger.log(Logger.LogGroup.INFO, TAG, "previous request ID: " + previousRequest.getId() + " previous request processedRequests: " + previousRequest.getProcessedRequests() + " , (" + DateUtils.formatDate(previousRequest.getProcessedRequests(), "dd.MM.yyyy hh:mm:ss:SS", null, null) + ")");
                    }
                    Logger.log(Logger.LogGroup.INFO, TAG, "*******");
                }
            }
            if (request instanceof CreateEntryRequest) {
                CreateEntryRequest updateEntryRequest = (CreateEntryRequest) request;
                Logger.log(Logger.LogGroup.INFO, TAG, "request content: " + updateEntryRequest.getContent().toString());
            }
            Logger.log(Logger.LogGroup.INFO, TAG, "request processedRequests: " + request.getProcessedRequests() + " , (" + DateUtils.formatDate(request.getProcessedRequests(), "dd.MM.yyyy hh:mm:ss:SS", null, null) + ")");

            Logger.log(Logger.LogGroup.INFO, TAG, "-----------------------------------------------");

            // A create request names its future entry "e" plus the request document's id, so the
            // entry id is known without another lookup. The mirror below uses the same id.
            if (request instanceof CreateEntryRequest) {
                properties.put("docId", "e" + doc.getId());
            }
            // The document is saved only here. Afterwards its id and revision are copied back so
            // the caller's request object matches what was stored.
            doc.putProperties(properties);
            request.setId(doc.getId());
            request.setRevision(doc.getCurrentRevisionId());

            Logger.log(Logger.LogGroup.DATABASE, TAG, "REQUEST: " + doc.getProperties().toString());

            // keep a local "mirror_" copy of the entry that reflects the pending request
            if (request instanceof CreateEntryRequest) {
                // For a request document "abc" the entry is "eabc" and its mirror is
                // "mirror_eabc". The mirror starts as a plain copy of the request content plus its
                // _id.
                String databaseId = "e" + doc.getId();
                CreateEntryRequest createEntryRequest = (CreateEntryRequest) request;
                Map<String, Object> countDoc = new HashMap<>(createEntryRequest.getContent());
                countDoc.put("_id", "mirror_" + databaseId);
                // getDocument returns the document for that id, and putProperties saves a new
                // mirror at that id.
                Document d = databaseManager.openDatabase(databaseName).getDocument("mirror_" + databaseId);
                d.putProperties(countDoc);
                Logger.log(Logger.LogGroup.DATABASE, TAG, "1. MIRROR: " + countDoc.toString());
            } else if (request instanceof UpdateEntryRequest) {
                // The request content goes into countDoc with the mirror's _id, so the merged map
                // written below keeps the mirror id.
                final String localDocumentId = ((UpdateEntryRequest) request).getDocId();

                final Map<String, Object> countDoc = new HashMap<>(((UpdateEntryRequest) request).getContent());
                countDoc.put("_id", "mirror_" + localDocumentId);

                // getExistingDocument gives null when no mirror has been saved yet, which selects
                // the branch that builds one from the original entry.
                Document d = databaseManager.openDatabase(databaseName).getExistingDocument("mirror_" + localDocumentId);
                if (d != null) {

                    Map<String, Object> currentMirrorProperties = d.getProperties();
                    final HashMap<String, Object> newMirrorProperties = new HashMap<String, Object>();

                    // The current mirror fields are copied first and the request content second,
                    // so request fields win. A mirror {a:1, b:2} with content {b:3} becomes {a:1,
                    // b:3}.
                    for (String key : currentMirrorProperties.keySet())
                        if (currentMirrorProperties.containsKey(key))
                            newMirrorProperties.put(key, currentMirrorProperties.get(key));
                    for (String key : countDoc.keySet())
                        if (countDoc.containsKey(key))
                            newMirrorProperties.put(key, countDoc.get(key));

                    // The _rev copied from the stored mirror is dropped, so the map written holds
                    // no revision id of its own.
                    if (newMirrorProperties.get("_rev") != null)
                        newMirrorProperties.remove("_rev");

                    // The updater puts the merged map on a new revision of the mirror, and
                    // returning true saves it.
                    d.update(new Document.DocumentUpdater() {
                        @Override
                        public boolean update(UnsavedRevision newRevision) {
                            newRevision.setUserProperties(newMirrorProperties);
                            return true;
                        }
                    });
                    Logger.log(Logger.LogGroup.DATABASE, TAG, "2. MIRROR: " + newMirrorProperties.toString());
                } else {
                    // No mirror yet, so the base is the original entry. If that id holds a
                    // createEntry request, the entry fields are under its "content".
                    // An entry not stored locally gives a mirror built from the request alone.
                    RevisionInternal originalDoc = databaseManager.openDatabase(databaseName).getDocument(localDocumentId, null, true);
                    // When the original entry is not in this database, the base is an empty map
                    // and the mirror holds only the request content.
                    Map<String, Object> originalProperties = originalDoc != null ? originalDoc.getProperties() : new HashMap<String, Object>();
                    // This test can only pass when originalDoc was found, since the empty fallback
                    // map has no requestType.
                    if (originalProperties.get("requestType") != null && originalProperties.get("requestType").equals("createEntry"))
                        originalProperties = (Map<String, Object>) originalDoc.getProperties().get("content");
                    Map<String, Object> newMirrorProperties = new HashMap<String, Object>();

                    // Same merge order as above: the original entry's fields first, then the
                    // request content on top.
                    for (String key : originalProperties.keySet())
                        if (originalProperties.containsKey(key))
                            newMirrorProperties.put(key, originalProperties.get(key));
                    for (String key : countDoc.keySet())
                        if (countDoc.containsKey(key))
                            newMirrorProperties.put(key, countDoc.get(key));

                    if (newMirrorProperties.get("_rev") != null)
                        newMirrorProperties.remove("_rev");

                    // The mirror did not exist, so getDocument gives a fresh one and putProperties
                    // saves its first revision.
                    Document mirrorDocument = databaseManager.openDatabase(databaseName).getDocument("mirror_" + localDocumentId);
                    mirrorDocument.putProperties(newMirrorProperties);
                    Logger.log(Logger.LogGroup.DATABASE, TAG, "3. MIRROR: " + newMirrorProperties.toString());
                }
            } else if (request instanceof DeleteEntryRequest) {
                // A delete keeps the mirror and only marks it, so the entry's other fields stay
                // readable until the request is handled.
                String docId = ((DeleteEntryRequest) request).getDocId();

                Document d = databaseManager.openDatabase(databaseName).getExistingDocument("mirror_" + docId);
                if (d != null) {

                    Map<String, Object> currentMirrorProperties = d.getProperties();
                    final HashMap<String, Object> newMirrorProperties = new HashMap<String, Object>();

                    for (String key : currentMirrorProperties.keySet())
                        if (currentMirrorProperties.containsKey(key))
                            newMirrorProperties.put(key, currentMirrorProperties.get(key));

                    // "$localDelete" set to true is the marker that the entry is deleted locally
                    // while its request is pending.
                    newMirrorProperties.put("$localDelete", true);

                    if (newMirrorProperties.get("_rev") != null)
                        newMirrorProperties.remove("_rev");

                    // Same update pattern as for update requests: the flagged copy without _rev
                    // becomes the mirror's next revision.
                    d.update(new Document.DocumentUpdater() {
                        @Override
                        public boolean update(UnsavedRevision newRevision) {
                            newRevision.setUserProperties(newMirrorProperties);
                            return true;
                        }
                    });
                    Logger.log(Logger.LogGroup.DATABASE, TAG, "4. MIRROR: " + newMirrorProperties.toString());
                } else {
                    // Builds the mirror base the same way as for an update with no mirror: the
                    // stored entry, or a create request's "content", or an empty map.
                    RevisionInternal originalDoc = databaseManager.openDatabase(databaseName).getDocument(docId, null, true);
                    Map<String, Object> originalProperties = originalDoc != null ? originalDoc.getProperties() : new HashMap<String, Object>();
                    if (originalProperties.get("requestType") != null && originalProperties.get("requestType").equals("createEntry"))
                        originalProperties = (Map<String, Object>) originalDoc.getProperties().get("content");
                    Map<String, Object> newMirrorProperties = new HashMap<String, Object>();

                    for (String key : originalProperties.keySet())
                        if (originalProperties.containsKey(key))
                            newMirrorProperties.put(key, originalProperties.get(key));

                    // _id is set here because a delete request brings no content that could carry
                    // the mirror id.
                    newMirrorProperties.put("_id", "mirror_" + docId);
                    newMirrorProperties.put("$localDelete", true);

                    if (newMirrorProperties.get("_rev") != null)
                        newMirrorProperties.remove("_rev");

                    Document mirrorDocument = databaseManager.openDatabase(databaseName).getDocument("mirror_" + docId);
                    mirrorDocument.putProperties(newMirrorProperties);
                    Logger.log(Logger.LogGroup.DATABASE, TAG, "5. MIRROR: " + newMirrorProperties.toString());
                }
            } else if (request instanceof CommandExecutionRequest) {
                return;
            } else if (request instanceof ReportGeneratorRequest) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads the request document by id and converts its properties back into a request through the
     * shared object mapper.
     */
    @Override
    public ModificationRequest getModificationRequest(final String id) {
        Document doc = databaseManager.openDatabase(databaseName).getDocument(id);
        ModificationRequest request = ObrolioLauncherApplication.objectMapper
                .convertValue(doc.getProperties(), ModificationRequest.class);
        return request;
    }

    /**
     * Replaces all user properties of the stored request with the converted request, so any field
     * missing from the object is also missing from the new revision. The request's id must name an
     * existing stored request.
     */
    @Override
    public void updateModificationRequest(final ModificationRequest request) {
        Document doc = databaseManager.openDatabase(databaseName).getDocument(request.getId());
        final Map<String, Object> properties = ObrolioLauncherApplication.objectMapper.convertValue(request, Map.class);
        try {
            doc.update(new Document.DocumentUpdater() {
                @Override
                public boolean update(UnsavedRevision newRevision) {
                    newRevision.setUserProperties(properties);
                    return true;
                }
            });
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns every stored request whose view key matches originalDocId. Each row's value is a
     * request document id, which is loaded and converted. Query failures are only printed, so the
     * caller gets the requests read so far, or an empty list.
     */
    @Override
    public List<ModificationRequest> getModificationRequestsByOriginalDocId(final String originalDocId) {

        List<ModificationRequest> modificationRequests = new ArrayList<ModificationRequest>();

        // The view is registered through the shared storage handler before this database's view
        // object is fetched and queried.
        StorageHandler.getInstance().getCouchManager().ensureViewExists(databaseName, Constants.DESIGN_DOC_GENERAL
                + "/modificationRequestsByOriginalDocId");

        com.couchbase.lite.View modificationRequests_ByDocId = databaseManager.openDatabase(databaseName).getView(
                Constants.DESIGN_DOC_GENERAL + "/modificationRequestsByOriginalDocId");
        Query query = modificationRequests_ByDocId.createQuery();
        // Map-only skips any reduce step, so each matching view row comes back on its own.
        query.setMapOnly(true);
        query.setKeys(ViewQueryExecutor.buildKeys(originalDocId));

        try {
            QueryEnumerator requests = query.run();
            if (requests.getCount() != 0) {
                while (requests.hasNext()) {
                    QueryRow row = requests.next();
                    Document mDoc = databaseManager.openDatabase(databaseName).getDocument(row.getValue().toString());
                    if (mDoc != null) {
                        ModificationRequest modificationRequest = ObrolioLauncherApplication.objectMapper.convertValue(
                                mDoc.getProperties(), ModificationRequest.class);
                        if (modificationRequest != null) {
                            modificationRequests.add(modificationRequest);
                        }
                    }
                }
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return modificationRequests;
    }

    /**
     * Sets request.processedRequests. The shared counter comes first whenever it yields a positive
     * value. Otherwise only update requests get a fallback, and other request types keep whatever
     * value they already had.
     */
    private void assignProcessedRequest(ModificationRequest request) {
        long newProcessedRequest = generateProcessedRequestValue();
        if (newProcessedRequest > 0) {
            request.setProcessedRequests(newProcessedRequest);
        } else {
            if (request instanceof UpdateEntryRequest) {
                String docId = ((UpdateEntryRequest) request).getDocId();

                UpdateEntryRequest updateEntryRequest = (UpdateEntryRequest) request;
                // With previous requests present, the value is one above their highest. Previous
                // values 5 and 9 give 10.
                if (updateEntryRequest.getPreviousRequests() != null
                        && updateEntryRequest.getPreviousRequests().size() > 0)
                    request.setProcessedRequests(maxPreviousProcessedRequest(request) + 1);
                else {

                    // Otherwise the value comes from the stored entry's "$processedRequests" map,
                    // using this device's id as the key, plus one.
                    RevisionInternal returnDoc = databaseManager.openDatabase(databaseName).getDocument(docId, null, true);
                    if (returnDoc != null) {
                        if (returnDoc.getProperties() != null) {
                            Map<String, Object> processedRequests = (Map<String, Object>) returnDoc.getProperties().get("$processedRequests");
                            if (processedRequests != null) {
                                Object object = processedRequests.get(DeviceIds.getDeviceId());
                                // The stored number can come back as a Double or as a Long after
                                // the JSON round trip, so both types are handled. A stored 12.0
                                // gives 13.
                                if (object != null)
                                    if (object instanceof Double)
                                        request.setProcessedRequests(((Double) object).longValue() + 1);
                                    else
                                        request.setProcessedRequests(((Long) object).longValue() + 1);
                            }
                        }
                    }
                }
                // The time-based fallback applies when no earlier step set a non-zero value.
                if (request.getProcessedRequests() == 0) {
                    if (updateEntryRequest.getPreviousRequests() != null
                            && updateEntryRequest.getPreviousRequests().size() > 0) {
                        long currentDate = new Date().getTime();
                        long highestDate = 0;

                        // Only previous values later than the current time count. With the clock
                        // at 1000 and previous values 1500 and 1200, the result is 1501. With no
                        // later value, the current time is used.
                        for (ModificationRequest previousRequest : updateEntryRequest.getPreviousRequests()) {
                            if (previousRequest.getProcessedRequests() > currentDate && previousRequest.getProcessedRequests() > highestDate)
                                highestDate = previousRequest.getProcessedRequests();
                        }
                        if (highestDate == 0)
                            request.setProcessedRequests(currentDate);
                        else
                            request.setProcessedRequests(highestDate + 1);
                    } else
                        request.setProcessedRequests(new Date().getTime());
                }
            }
        }
    }

    /**
     * Expects an UpdateEntryRequest with a non-null list, which the caller checks. The result is 0
     * when every previous value is 0 or less.
     */
    private long maxPreviousProcessedRequest(ModificationRequest request) {
        long max_val = 0;
        for (ModificationRequest preReq : ((UpdateEntryRequest) request).getPreviousRequests()) {
            if (preReq.getProcessedRequests() > max_val)
                max_val = preReq.getProcessedRequests();
        }
        return max_val;
    }

    /**
     * Seeds the counter from the server in a new thread, and only while it is still unset. The
     * whole response body must parse as one long. Network or parse failures are only printed and
     * leave the counter at 0, and the connection is closed in the finally block.
     */
    public static void syncProcessedRequestValue() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    if (Preferences.getLong("processedRequestValue", 0L) == 0) {
                        StringBuilder stringBuilder;
                        URL url = new URL(ServerEndpoints.getSsoUrl("api/general/now"));
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestMethod("GET");
                        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        stringBuilder = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            stringBuilder.append(line);
                        }
                        reader.close();
                        try {
                            long now = Long.parseLong(stringBuilder.toString());
                            // The check is repeated under the class lock because the first check
                            // ran without it. A value that generateProcessedRequestValue seeded
                            // during the request is therefore not overwritten.
                            synchronized (CouchModificationStore.class) {
                                if (Preferences.getLong("processedRequestValue", 0L) == 0)
                                    Preferences.putLong("processedRequestValue", now);
                            }
                            Logger.log(Logger.LogGroup.INFO, getTag(), "processedRequestValue from api/general/now: " + now);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
            }
        }).start();
    }

    /**
     * When the counter is set, it is stored one higher and that new value is returned. A stored 41
     * becomes 42 and 42 is returned. When it is unset, 0 is returned and nothing is written. The
     * read and write are two separate steps, so callers hold the class lock.
     */
    private static long incrementProcessedRequestValue() {
        long processedRequestValue = 0;
        if (Preferences.getLong("processedRequestValue", 0L) != 0) {
            Preferences.putLong("processedRequestValue", Preferences.getLong("processedRequestValue", 0L) + 1);
            processedRequestValue = Preferences.getLong("processedRequestValue", 0L);
        }
        return processedRequestValue;
    }

    /**
     * Scans all non-deleted documents for the largest "timestamp" property, parsed from its string
     * form. It returns 0 when no document has one. A failure midway is printed and the largest
     * value found so far is returned.
     */
    private static long latestDocumentTimestamp(Database database) {
        Query allDocsQuery;
        long latest_timestamp = 0;
        try {
            allDocsQuery = database.createAllDocumentsQuery();
            allDocsQuery.setAllDocsMode(Query.AllDocsMode.ALL_DOCS);
            allDocsQuery.setIncludeDeleted(false);
            QueryEnumerator result = allDocsQuery.run();
            for (Iterator it = result; it.hasNext(); ) {
                QueryRow row = (QueryRow) it.next();
                Document document = row.getDocument();
                if (document != null && document.getProperties() != null && document.getProperties().get("timestamp") != null) {
                    long documentTimestamp = Long.parseLong(document.getProperties().get("timestamp").toString());
                    if (documentTimestamp > latest_timestamp) {
                        latest_timestamp = documentTimestamp;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return latest_timestamp;
    }

    /**
     * Returns the next processed-request value. When the counter is unset (0), it is seeded and
     * the seed itself is returned. With automatic time enabled the seed is the device clock plus
     * one; otherwise it is the newest stored "timestamp" plus one, so a newest timestamp of 1700
     * gives 1701, then 1702 on the next call. On this seeding path the result is at least 1.
     */
    private long generateProcessedRequestValue() {
        // The same class lock that syncProcessedRequestValue uses, so the counter is not read,
        // incremented or seeded by two callers at once.
        synchronized (CouchModificationStore.class) {
            long processedRequestValue = incrementProcessedRequestValue();
            if (processedRequestValue == 0) {
                // With automatic time enabled, the device clock is used for the seed. With it
                // disabled, the seed comes from the stored data instead.
                if (!DeviceInfo.isAutoTimeDisabled()) {
                    processedRequestValue = new Date().getTime() + 1;
                    Preferences.putLong("processedRequestValue", processedRequestValue);
                    Logger.log(Logger.LogGroup.INFO, TAG, "processedRequestValue from local time: " + processedRequestValue);
                } else {
                    processedRequestValue = latestDocumentTimestamp(databaseManager.openDatabase(databaseName)) + 1;
                    Preferences.putLong("processedRequestValue", processedRequestValue);
                    Logger.log(Logger.LogGroup.INFO, TAG, "processedRequestValue from local database: " + processedRequestValue);
                }
            }
            return processedRequestValue;
        }
    }
}

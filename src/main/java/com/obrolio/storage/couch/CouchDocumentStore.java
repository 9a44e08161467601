/*
 * Stores and reads entries as Couchbase Lite documents for one app, including mirror documents
 * kept under a "mirror_" prefix. Reads by plain id prefer the mirror and report it under the plain
 * id, while reads by a mirror_ id fall back to the plain document. getEntries searches the app's
 * sync databases and then "system", whereas getEntryById uses only the database it is given. Reads
 * pass through convertDoubles or convertListDoubles so whole-number doubles come back as longs,
 * and saveEntries creates or updates documents in the app's own database.
 */
package com.obrolio.storage.couch;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.internal.RevisionInternal;
import com.enaikoon.ag.storage.couch.base.DocumentStoreBase;
import com.enaikoon.ag.storage.couch.model.DatabaseType;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger;
import com.obrolio.logging.Logger.LogGroup;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.converters.DatabaseManager;
import com.obrolio.storage.converters.queries.EntryStore;
import com.obrolio.storage.delegates.ReplicationManager;
import com.obrolio.utils.Constants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Class CouchDocumentStore.
 */
public class CouchDocumentStore extends DocumentStoreBase implements EntryStore {

  /** The Constant LOG_TAG. */
  private static final String LOG_TAG = "com.obrolio.storage.a.c.a.d";

  /**
   * Opens databases by name: the app's own database for saves and getEntry, and the sync databases
   * plus "system" for getEntries.
   */
  private DatabaseManager database;
  /**
   * The application id.
   */
  private String appId;

  /**
   * Instantiates a new couch document store.
   * 
   * @param appId
   *          the application id
   * @param databaseManager
   *          the database manager
   */
  public CouchDocumentStore(String appId, DatabaseManager databaseManager) {
    // Ties the base class to the launcher database type.
    super(DatabaseType.LAUNCHER);
    this.database = databaseManager;
    this.appId = appId;
  }

  /**
   * Convert whole-number Double values to Long, also inside nested lists and maps.
   * 
   * @param data
   *          the data
   * @return the map
   */
  public static Map<String, Object> convertDoubles(Map<String, Object> data) {
    // The top-level map is copied into a HashMap, so key order is lost; nested maps are copied
    // recursively, but nested lists are changed in place and stay shared with the input.
    Map<String, Object> correctData = new HashMap<>();
    correctData.putAll(data);
    Object object = null;
    for (String key : correctData.keySet()) {
      object = correctData.get(key);
      if (object instanceof Double) {
        Double d = (Double) object;
        long longNumber = d.longValue();
        // Example: 12.0 becomes 12L, while 12.5 is kept as a Double.
        if (d == longNumber) {
          // Replacing the value of an existing key is not a structural change, so the key loop
          // continues without a ConcurrentModificationException.
          correctData.put(key, longNumber);
        }
      } else if (object instanceof List) {
        correctData.put(key, convertListDoubles((List<Object>) object));
      } else if (object instanceof Map<?, ?>) {
        correctData.put(key, convertDoubles((Map<String, Object>) object));
      }
    }

    return correctData;
  }

  /**
   * Convert List doubles.
   * 
   * @param oList
   *          the o list
   * @return the list
   */
  public static List convertListDoubles(List oList) {
    // Works in place and returns the same list, so the list must be modifiable; removing and
    // re-adding at index i keeps every element at its position. Example: [1.0, 1.5, {n: 2.0}]
    // becomes [1L, 1.5, {n: 2L}].
    for (int i = 0; i < oList.size(); i++) {
      Object item = oList.get(i);
      if (item instanceof Double) {
        Double d = (Double) item;
        long longNumber = d.longValue();
        if (d == longNumber) {
          oList.remove(i);
          oList.add(i, longNumber);
        }
      } else if (item instanceof Map<?, ?>) {
        oList.remove(i);
        oList.add(i, convertDoubles((Map<String, Object>) item));
      } else if (item instanceof List) {
        oList.remove(i);
        oList.add(i, convertListDoubles((List) item));
      }
    }
    return oList;
  }

  @Override
  protected List<String> saveEntries(List<Map<String, Object>> entries, boolean isNew) {
    // Only ids of documents whose save threw a CouchbaseLiteException are added, so successful
    // saves add nothing here.
    final List<String> result = new ArrayList<>();

    for (final Map<String, Object> entry : entries) {
      Document document = null;
      try {
        if (isNew) {
          // A new document with a generated id is created in the app's own database, and the entry
          // becomes its properties.
          document = database.openDatabase(appId).createDocument();
          Logger.log(LogGroup.DATABASE, LOG_TAG, "Creating entry: " + document.getId());
          document.putProperties(entry);
        }
        else {
          if (entry.get("_id") == null) {
            // This exception is not caught below, so it ends the loop; entries after it are not
            // processed, and earlier ones stay saved.
            throw new RuntimeException("Document that is being updated needs to have id");
          }
          if (entry.get("_rev") != null) {
            // The _rev is removed from the caller's own map before that map becomes the new
            // revision's properties.
            entry.remove("_rev");
          }
          Logger.log(LogGroup.DATABASE, LOG_TAG, "Updating entry: " + entry.get("_id"));
          document = database.openDatabase(appId).getDocument(entry.get("_id").toString());
          document.update(new Document.DocumentUpdater() {
            @Override
            public boolean update(UnsavedRevision newRevision) {
              newRevision.setUserProperties(entry);
              return true;
            }
          });
        }

      } catch (CouchbaseLiteException e) {
        // document is null if the database call failed before a document was obtained, and then
        // nothing is recorded for this entry.
        if (document != null && document.getId() != null) {
          result.add(document.getId());
        }
        e.printStackTrace();
        Logger.log(LogGroup.DATABASE, LOG_TAG, "Save/update entry failed: " + entry);
      }
    }

    return result;
  }

  /**
   * Gets the entry.
   * 
   * @param documentId
   *          the document id
   * @return the entry
   */
  @Override
  public Map<String, Object> getEntry(String documentId) {
    // Uses the app's own database only, through getEntryById.
    return getEntryById(database.openDatabase(appId), documentId);
  }

  @Override
  public List<Map<String, Object>> getEntries(Collection<String> documentIds) {
    List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();

    if (documentIds.isEmpty()) {
      // The empty result returned here is an immutable list, unlike the mutable list built below.
      return Collections.<Map<String, Object>> emptyList();
    }

    RevisionInternal revison = null;
    Map<String, Object> revisionMap = null;
    String documentId = null;

    for (String id : documentIds) {

      if (id == null) {
        continue;
      }
      // A mirror_ id is first looked up exactly as given, and only if that is absent is the plain
      // document tried: "mirror_42" finds "mirror_42", or else "42".
      if (id.startsWith("mirror_")) {
        revison = findRevision(id, false);
        if (revison != null) {
          revisionMap = new HashMap<>(revison.getProperties());
        } else {
          documentId = id.replace("mirror_", "");
          revison = findRevision(documentId, false);
          // An id found in no database is left out.
          if (revison == null) {
            continue;
          }
          revisionMap = new HashMap<>(revison.getProperties());
        }

      } else {
        // A plain id prefers its mirror: "42" first looks for "mirror_42" in every searched
        // database, and only then for "42".
        revison = findRevision(id, true);
        if (revison != null) {
          revisionMap = new HashMap<>(revison.getProperties());
          // the mirror is returned under the id without the "mirror_" prefix
          revisionMap.put("_id", id);
        } else {
          revison = findRevision(id, false);
          if (revison == null) {
            continue;
          }
          revisionMap = new HashMap<>(revison.getProperties());
        }
      }
      ret.add(revisionMap);
    }

    // Each map in the list is replaced by a converted copy with whole-number doubles as longs.
    return CouchDocumentStore.convertListDoubles(ret);

  }

  private RevisionInternal findRevision(String docId, boolean isMirror) {
    RevisionInternal ret = null;
    Database currentDb;

    // Databases are searched in the order given for this store's appId. The first hit wins,
    // "system" is the last resort, and the result is null if no database holds the document.
    for (String name : ReplicationManager.getSyncDatabaseNames(appId)) {
      if (ret != null) {
        break;
      }
      currentDb = database.openDatabase(name);

      // With isMirror the prefix is added here, so callers pass the plain id.
      if (isMirror) {
        ret = currentDb.getDocument("mirror_" + docId, null, true);
      } else {
        ret = currentDb.getDocument(docId, null, true);
      }

    }

    if (ret == null) {
      Database launcherDatabase = database.openDatabase("system");
      if (ret == null) {

        if (isMirror) {
          ret = launcherDatabase.getDocument("mirror_" + docId, null, true);
        } else {
          ret = launcherDatabase.getDocument(docId, null, true);
        }
      }
    }
    return ret;
  }

  @Override
  public Set<String> getReferrals(String id) {
    Set<String> referrals = new HashSet<>();

    String view = Constants.DESIGN_DOC_GENERAL + "/documentReferrals";
    List<Object> keys = new ArrayList<Object>();
    keys.add(id);
    Object responseRows = null;

    // This app's document service runs the documentReferrals view with id as the only key; a null
    // iterator yields an empty set.
    Iterator<QueryRow> i = StorageHandler.getInstance().createDocumentService(appId).runView(view, keys);
    while (i != null && i.hasNext()) {
      responseRows = i.next().getValue();
      // Each row value is stored as its string form, and the set collapses duplicates.
      referrals.add(responseRows.toString());
    }

    return referrals;
  }

  @Override
  public Map<String, Object> getEntryById(Database database, String documentId) {
    Map<String, Object> entryMap = null;
    RevisionInternal revison = null;

    // Unlike getEntries, only the given database is searched; a mirror_ id falls back to the id
    // without the prefix.
    if (documentId.startsWith("mirror_")) {
      revison = database.getDocument(documentId, null, true);
      if (revison != null) {
        entryMap = revison.getProperties();
      } else {
        documentId = documentId.replace("mirror_", "");
        revison = database.getDocument(documentId, null, true);
        if (revison != null) {
          entryMap = revison.getProperties();
        } else {
          Logger.log(LogGroup.DATABASE, LOG_TAG, "getEntryById(): Unable to find entry for " + documentId);
          return null;
        }
      }
    } else {
      // try to find mirror
      revison = database.getDocument("mirror_" + documentId, null, true);
      if (revison == null) {
        // try to find the entry itself
        revison = database.getDocument(documentId, null, true);
        if (revison == null) {
          Logger.log(LogGroup.DATABASE, LOG_TAG, "getEntryById(): Unable to find entry for " + documentId);
          return null;
        } else {
          entryMap = revison.getProperties();
        }
      } else {
        // The mirror's properties are copied before _id is set, so the plain id is reported while
        // the revision's own map is untouched.
        entryMap = new HashMap<>((revison.getProperties()));
        entryMap.put("_id", documentId);
      }
    }

    // Returns a converted copy; null was returned earlier when neither id exists.
    return CouchDocumentStore.convertDoubles(entryMap);
  }
}

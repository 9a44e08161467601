/*
 * Reads configuration sets from the "system" database and turns them into ConfigurationSet
 * objects. A set is found either by document id or through the configurationSetByAppId view keyed
 * by app id. Both paths copy the document properties, pass them through
 * CouchDocumentStore.convertDoubles and round-trip them as JSON through the shared objectMapper.
 * Read and parse failures are printed and end in null rather than an exception, and
 * getConfigurationSetId builds on the app-id lookup.
 */
package com.obrolio.storage.couch;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.internal.RevisionInternal;
import com.enaikoon.ag.storage.api.entity.ConfigurationSet;
import com.enaikoon.ag.storage.couch.base.ConfigurationSetStoreBase;
import com.enaikoon.ag.storage.couch.base.QueryExecutor;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.converters.DatabaseManager;
import com.obrolio.storage.converters.queries.ConfigurationSetSource;
import com.obrolio.utils.Constants;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Class ConfigurationSetStore.
 */

public class ConfigurationSetStore extends ConfigurationSetStoreBase implements ConfigurationSetSource {

  /**
   * Opens databases by name; only "system" is used here.
   */
  private DatabaseManager databaseManager;

  /**
   * Instantiates a new configuration set store.
   * 
   * @param databaseManager
   *          the database manager
   * @param queryExecutor
   *          the query executor
   */
  public ConfigurationSetStore(DatabaseManager databaseManager, QueryExecutor queryExecutor) {
    super(queryExecutor);
    this.databaseManager = databaseManager;
  }

  @Override
  public ConfigurationSet getConfigurationSet(String configurationSetId) {
    if (configurationSetId == null) {
      return null;
    }
    ConfigurationSet configurationSet = null;
    // The lookup is by exact id in "system" alone, with no mirror handling.
    Database launcherDatabase = databaseManager.openDatabase("system");
    RevisionInternal findRevision = launcherDatabase.getDocument(configurationSetId, null, true);
    if (findRevision == null) {
      return null;
    }
    Map<String, Object> data = new LinkedHashMap<String, Object>();
    data.putAll(findRevision.getProperties());
    try {
      // Whole-number doubles are made longs first, so they are written as 3 rather than 3.0 before
      // mapping to ConfigurationSet.
      String json = ObrolioLauncherApplication.objectMapper.writeValueAsString(CouchDocumentStore.convertDoubles(data));
      configurationSet = ObrolioLauncherApplication.objectMapper.readValue(json, ConfigurationSet.class);
    } catch (IOException e) {
      // On a mapping failure the stack trace is printed and null is returned.
      e.printStackTrace();
    }
    return configurationSet;
  }

  @Override
  public ConfigurationSet getConfigurationSetByAppId(String appId) {
    ConfigurationSet ret = null;
    try {
      // The view is ensured before getView so the query has a map function to run; both calls name
      // the same view path.
      StorageHandler.getInstance().getCouchManager().ensureViewExists("system", Constants.DESIGN_DOC_CONFIGURATION + "/configurationSetByAppId");
      Query q = databaseManager.openDatabase("system").getView(Constants.DESIGN_DOC_CONFIGURATION + "/configurationSetByAppId")
          .createQuery();
      // Map-only: rows come straight from the view index, with no reduce step.
      q.setMapOnly(true);
      q.setKeys(ViewQueryExecutor.buildKeys(appId));
      Iterator<QueryRow> iter = q.run();
      // Every matching row is read and each overwrites ret, so with several sets for one app the
      // last row wins; no rows gives null.
      while (iter.hasNext()) {
        QueryRow entry = iter.next();

        if (entry.getValue() instanceof String) {
          // the value is only the id of the configuration set
          ret = getConfigurationSet(entry.getDocumentId());
        } else {
          // the value holds the configuration set itself
          Map<String, Object> data = new LinkedHashMap<String, Object>();
          data.putAll((Map<String, Object>) entry.getValue());
          try {
            String json = ObrolioLauncherApplication.objectMapper.writeValueAsString(CouchDocumentStore.convertDoubles(data));
            ret = ObrolioLauncherApplication.objectMapper.readValue(json, ConfigurationSet.class);
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    } catch (CouchbaseLiteException e) {
      // A query failure is printed and whatever ret held by then is returned.
      e.printStackTrace();
    }
    return ret;
  }

  @Override
  public String getConfigurationSetId(String appId) {
    ConfigurationSet result = getConfigurationSetByAppId(appId);
    // Null when the app has no set or reading it failed.
    if (result == null) {
      return null;
    }
    return result.getId();
  }

}

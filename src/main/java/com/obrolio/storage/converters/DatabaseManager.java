package com.obrolio.storage.converters;

import android.content.Context;
import android.content.Intent;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Manager;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.View;
import com.couchbase.lite.android.AndroidContext;
import com.enaikoon.ag.storage.api.entity.Column;
import com.enaikoon.ag.storage.api.entity.Table;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.StartActivity;
import com.obrolio.entities.QuerySchema;
import com.obrolio.logging.Logger;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.delegates.ReplicationManager;
import com.obrolio.utils.Constants;
import com.obrolio.utils.Preferences;
import com.obrolio.widgets.GnLogin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Opens the Couchbase Lite databases of the launcher, the "system" database and one per app, and
 * attaches the views ViewManager defines. Each database keeps the definitions of its views, so a
 * view found without its map function is attached again before it is queried.
 */
public class DatabaseManager {

    private static final String logTag = "com.obrolio.storage.a.b";

    /**
     * Design document of the configured query views, "AgViews" in "AgViews/&lt;appId&gt;_&lt;view&gt;".
     */
    private static final String QUERY_DESIGN_DOC = Constants.QUALIFIED_VIEW_PREFIX.substring(0, Constants.QUALIFIED_VIEW_PREFIX.length() - 1);

    /**
     * Table definitions read from the databases, by "company|appId|name".
     */
    public static Map<String, Table> tables = new HashMap<>();

    /**
     * App id of each opened database, by database name.
     */
    private static final Map<String, String> appIds = new HashMap<>();

    private static DatabaseManager current;

    /**
     * Set once the replications of the running app were started.
     */
    public boolean started = false;

    private Manager manager;
    private final Map<String, ViewManager> viewManagers = new HashMap<>();
    private final Map<String, Runnable> viewDefinitions = new HashMap<>();

    public DatabaseManager() {
        current = this;
    }

    /**
     * Opens the "system" database and the databases the running app replicates, with their views.
     */
    public void open() {
        openDatabase("system");
        for (String appId : ReplicationManager.getSyncDatabaseNames(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())) {
            registerUniqueViews(appId, openDatabase(appId));
        }
    }

    /**
     * The database of the app (or "system"), created when missing; null when it cannot be opened.
     */
    public synchronized Database openDatabase(String name) {
        try {
            if (manager == null) {
                Context context = ObrolioLauncherApplication.getInstance().getApplicationContext();
                manager = new Manager(new AndroidContext(context), Manager.DEFAULT_OPTIONS);
            }
            String databaseName = databaseNameOf(name);
            Database database = manager.getDatabase(databaseName);
            appIds.put(databaseName, name);
            if (!viewManagers.containsKey(name)) {
                attachStandardViews(name, database);
            }
            return database;
        } catch (IOException | CouchbaseLiteException e) {
            Logger.log(Logger.LogGroup.EXCEPTION, logTag, "Cannot open database " + name + ": " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Couchbase Lite takes only lower-case names starting with a letter: "system" stays as it is,
     * other app ids are prefixed with "app_", each capital becomes '+' and its small letter, and
     * any other character its code in brackets ("$defaultApp" gives "app_(24)default+app").
     */
    static String databaseNameOf(String appId) {
        if (appId.matches("[a-z][a-z0-9_]*") && !appId.startsWith("app_")) {
            return appId;
        }
        StringBuilder name = new StringBuilder("app_");
        for (char c : appId.toCharArray()) {
            if (Character.isUpperCase(c)) {
                name.append('+').append(Character.toLowerCase(c));
            } else if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-') {
                name.append(c);
            } else {
                name.append('(').append(Integer.toHexString(c)).append(')');
            }
        }
        return name.toString();
    }

    private void attachStandardViews(String name, Database database) {
        ViewManager views = new ViewManager(database, QUERY_DESIGN_DOC);
        viewManagers.put(name, views);
        String general = Constants.DESIGN_DOC_GENERAL + "/";
        define(name, general + "by_company_and_app_id_and_name", views::createByCompanyAndAppIdAndNameView);
        define(name, general + "by_company_and_appId", views::createByCompanyAndAppIdView);
        define(name, general + "LauncherCommands", views::createLauncherCommandsView);
        define(name, general + "LauncherPreparedCommands", views::createLauncherPreparedCommandsView);
        define(name, general + "MirrorDocumentsByRealDocId", views::createMirrorDocumentsByRealDocIdView);
        define(name, general + "modificationRequestsByOriginalDocId", views::createModificationRequestsByOriginalDocIdView);
        define(name, general + "anonymousCommandExecutionRequests", views::createAnonymousCommandExecutionRequestsView);
        define(name, general + "documentsByTableId", views::createDocumentsByTableIdView);
        define(name, general + "documentReferrals", views::createDocumentReferralsView);
        define(name, general + "translationsByTableAndResourceId", views::createTranslationsByTableAndResourceIdView);
        String configuration = Constants.DESIGN_DOC_CONFIGURATION + "/";
        define(name, configuration + "latest_version", views::createLatestVersionView);
        define(name, configuration + "configurationSetByAppId", views::createConfigurationSetByAppIdView);
        define(name, configuration + "configurationSetByNameNoCompany", views::createConfigurationSetByNameNoCompanyView);
    }

    /**
     * Keeps the definition of a view of the database and attaches it now.
     */
    private void define(String name, String viewPath, Runnable definition) {
        viewDefinitions.put(name + "|" + viewPath, definition);
        definition.run();
    }

    /**
     * Attaches the view's map function again when the view has none, e.g. after the database was
     * opened anew.
     */
    public void ensureViewExists(String name, String viewPath) {
        Database database = openDatabase(name);
        View view = database.getExistingView(viewPath);
        if (view == null || view.getMap() == null) {
            if (!viewDefinitions.containsKey(name + "|" + viewPath) && viewPath.startsWith(Constants.DESIGN_DOC_UNIQUE + "/")) {
                // a table replicated since the database was opened
                registerUniqueViews(name, database);
            }
            Runnable definition = viewDefinitions.get(name + "|" + viewPath);
            if (definition != null) {
                definition.run();
            } else {
                Logger.log(Logger.LogGroup.DATABASE, logTag, "No definition for view " + viewPath + " in database " + name);
            }
        }
    }

    /**
     * Attaches the view of a configured query to the app's database as
     * "AgViews/&lt;appId&gt;_&lt;view&gt;", the name ViewQueryExecutor queries.
     */
    public void registerQuery(QuerySchema schema, String appId) {
        openDatabase(appId);
        ViewManager views = viewManagers.get(appId);
        String viewPath = QUERY_DESIGN_DOC + "/" + (schema.getAppId() != null ? schema.getAppId() : appId) + "_" + schema.getViewName();
        define(appId, viewPath, () -> views.createOrUpdateView(schema, appId));
    }

    /**
     * Attaches the unique views of the app's tables stored in the database: one per unique column
     * ("AgUnique/&lt;appId&gt;_&lt;table&gt;_&lt;field&gt;_unique") and one per unique-key group
     * ("..._&lt;key&gt;_unique"), the names StorageHandler checks before a write.
     */
    public void registerUniqueViews(String appId, Database database) {
        if (database == null) {
            return;
        }
        openDatabase(appId);
        ViewManager views = viewManagers.get(appId);
        for (Table table : readTables(database)) {
            if (!appId.equals(table.getAppId()) || table.getName() == null) {
                continue;
            }
            String prefix = Constants.DESIGN_DOC_UNIQUE + "/" + appId + "_" + table.getName() + "_";
            for (Column column : table.getColumns()) {
                if (column.isUnique()) {
                    String field = column.getField();
                    define(appId, prefix + field + "_unique", () -> views.createUniqueView(appId, table.getName(), field));
                }
            }
            for (Map.Entry<String, List<String>> key : collectUniqueKeys(table.getColumns()).entrySet()) {
                define(appId, prefix + key.getKey() + "_unique",
                        () -> views.createUniqueListView(appId, table.getName(), key.getValue(), key.getKey()));
            }
        }
    }

    /**
     * The table definitions stored in the database.
     */
    private List<Table> readTables(Database database) {
        List<Table> result = new ArrayList<>();
        try {
            QueryEnumerator rows = database.getView(Constants.DESIGN_DOC_GENERAL + "/by_company_and_app_id_and_name").createQuery().run();
            while (rows.hasNext()) {
                QueryRow row = rows.next();
                Document document = row.getDocument();
                if (document != null && document.getProperties() != null) {
                    result.add(ObrolioLauncherApplication.objectMapper.convertValue(document.getProperties(), Table.class));
                }
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The paths of the views defined for the database.
     */
    public List<String> getViewNames(Database database) {
        String prefix = appIdOf(database) + "|";
        List<String> names = new ArrayList<>();
        for (String key : viewDefinitions.keySet()) {
            if (key.startsWith(prefix)) {
                names.add(key.substring(prefix.length()));
            }
        }
        return names;
    }

    public void logAllViews() {
        for (Map.Entry<String, ViewManager> entry : viewManagers.entrySet()) {
            Logger.log(Logger.LogGroup.DATABASE, logTag, "Views of " + entry.getKey() + ": " + entry.getValue().getViewNames());
        }
    }

    /**
     * Drops the local databases after a long time without sync: the changes not yet pushed are
     * kept as a restoration for the next login, the replication state is reset, and the launcher
     * starts again, so the apps are deployed and replicated anew. Returns false, dropping nothing,
     * when the changes cannot be kept.
     */
    public boolean redeployAppsAndDropDatabase() {
        String runningAppId = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();
        Set<String> names = new HashSet<>(ReplicationManager.getSyncDatabaseNames(runningAppId));
        try {
            for (String name : names) {
                saveRestoration(name);
            }
        } catch (IllegalStateException e) {
            Logger.log(Logger.LogGroup.EXCEPTION, logTag, "Databases not dropped: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        ReplicatorManager.getInstance().stopAllAndClear();
        started = false;
        names.add("system");
        for (String name : names) {
            Database database = openDatabase(name);
            Preferences.remove(database.getName() + "_PULL_FIRST_SEQUENCE_END");
            Preferences.remove(database.getName() + "_LAST_COMPACTION");
            deleteDatabase(name);
        }
        if (GnLogin.loggedInUser != null) {
            Preferences.remove(ReplicationManager.buildPrefKey(GnLogin.loggedInUser.getUserId(), runningAppId));
        }
        Preferences.putLong("PREF_KEY_LAST_SYNC", System.currentTimeMillis());
        Logger.log(Logger.LogGroup.DATABASE, logTag, "Databases dropped, restarting: " + names);

        Context context = StorageHandler.getInstance().getContext();
        Intent restart = new Intent(context, StartActivity.class);
        restart.putExtra(Intent.EXTRA_TEXT, runningAppId);
        restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(restart);
        return true;
    }

    /**
     * The file holding the changes of the app kept for restoring: a JSON list of request
     * documents.
     */
    public static File restorationFile(String appId) {
        return new File(ObrolioLauncherApplication.getInstance().getFilesDir(), "restoration_" + databaseNameOf(appId) + ".json");
    }

    /**
     * Keeps the request documents of the app's database that were not pushed yet; all of them
     * when no push ran in this session.
     */
    private void saveRestoration(String appId) {
        Database database = openDatabase(appId);
        Replicator push = ReplicatorManager.getInstance().get("replicatorPushAll", database);
        Set<String> pending = push != null && push.getReplication() != null ? push.getReplication().getPendingDocumentIDs() : null;
        List<Map<String, Object>> requests = new ArrayList<>();
        try {
            QueryEnumerator rows = database.createAllDocumentsQuery().run();
            while (rows.hasNext()) {
                Document document = rows.next().getDocument();
                if (document == null || document.getProperty("requestType") == null
                        || (pending != null && !pending.contains(document.getId()))) {
                    continue;
                }
                Map<String, Object> properties = new HashMap<>(document.getProperties());
                properties.remove("_rev");
                properties.remove("_attachments");
                requests.add(properties);
            }
            if (!requests.isEmpty()) {
                ObrolioLauncherApplication.objectMapper.writeValue(restorationFile(appId), requests);
                Logger.log(Logger.LogGroup.DATABASE, logTag, requests.size() + " requests of " + appId + " kept for restoring");
            }
        } catch (CouchbaseLiteException | IOException e) {
            throw new IllegalStateException("Cannot keep the requests of " + appId, e);
        }
    }

    /**
     * Field names by unique-key name, for the columns that belong to unique-key groups, in column
     * order.
     */
    public static Map<String, List<String>> collectUniqueKeys(List<Column> columns) {
        Map<String, List<String>> uniqueKeys = new LinkedHashMap<>();
        for (Column column : columns) {
            if (column.getUniqueKeys() == null) {
                continue;
            }
            for (String key : column.getUniqueKeys()) {
                uniqueKeys.computeIfAbsent(key, k -> new ArrayList<>()).add(column.getField());
            }
        }
        return uniqueKeys;
    }

    /**
     * The app id the database was opened for.
     */
    public static String appIdOf(Database database) {
        String appId = appIds.get(database.getName());
        return appId != null ? appId : database.getName();
    }

    /**
     * The number of documents held by the "system" database and the databases the running app
     * replicates.
     */
    public static int getReplicatorDocumentsCount() {
        int count = current.openDatabase("system").getDocumentCount();
        for (String appId : ReplicationManager.getSyncDatabaseNames(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())) {
            count += current.openDatabase(appId).getDocumentCount();
        }
        return count;
    }

    /**
     * Deletes the app's database with its views and the cached table definitions.
     */
    public static void deleteDatabase(String appId) {
        if (appId == null || current == null) {
            return;
        }
        try {
            current.openDatabase(appId).delete();
            Logger.log(Logger.LogGroup.DATABASE, logTag, "Database deleted: " + appId);
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        current.viewManagers.remove(appId);
        current.viewDefinitions.keySet().removeIf(key -> key.startsWith(appId + "|"));
        tables.clear();
    }
}

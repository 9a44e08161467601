/*
 * Runs launcher commands for a life-cycle event. processEvent reads every row of the
 * LauncherCommands view of the "system" database and loads each row's current document. isDue
 * keeps the documents whose event matches, whose appId matches the running app, and, for
 * IMMEDIATELY, that have no done marker in Preferences. execute runs the commands one by one in
 * view order. After a known IMMEDIATELY command it writes that marker, which is the only state
 * shared between runs.
 */
package com.obrolio.utils;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.ZipConfigDeployer;

import java.util.Map;

/**
 * Runs the launcher commands of the "system" database (documents of table
 * "mainUser__system__LauncherCommands") bound to a life-cycle event. A command document has
 * "event" (IMMEDIATELY, APPSTART or LOGIN), "command", "parameters" and optionally "appId" (the
 * app it is meant for). Commands: deployApp and removeApp (parameter appId), setPreference
 * (key, value) and removePreference (key). IMMEDIATELY commands run once per device.
 */
public class CommandExecutor {

    private static final String TAG = "com.obrolio.utils.CommandExecutor";

    private static final String VIEW = Constants.DESIGN_DOC_GENERAL + "/LauncherCommands";

    public void processEvent(String eventName) {
        Database database = StorageHandler.getInstance().getCouchManager().openDatabase("system");
        // Without a "system" database nothing runs and nothing is logged.
        if (database == null) {
            return;
        }
        StorageHandler.getInstance().getCouchManager().ensureViewExists("system", VIEW);
        try {
            // The query has no keys, so every command row is returned and filtering happens in
            // isDue. Each row's document is re-read for its current properties.
            QueryEnumerator rows = database.getView(VIEW).createQuery().run();
            while (rows.hasNext()) {
                QueryRow row = rows.next();
                Document document = database.getExistingDocument(row.getDocumentId());
                if (document != null && isDue(document, eventName)) {
                    execute(document);
                }
            }
        } catch (CouchbaseLiteException e) {
            // Only the query run can fail here, and then no command runs for this event.
            Logger.logException(TAG, e);
        }
    }

    private boolean isDue(Document document, String eventName) {
        Object appId = document.getProperty("appId");
        String runningApp = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();
        // A command without "appId" applies to every app. An "appId" that is not equal to the
        // running app's id string never matches.
        return eventName.equals(document.getProperty("event"))
                && (appId == null || appId.equals(runningApp))
                && !(eventName.equals("IMMEDIATELY") && Preferences.contains(doneKey(document)));
    }

    @SuppressWarnings("unchecked")
    private void execute(Document document) {
        String command = String.valueOf(document.getProperty("command"));
        // A missing or non-map "parameters" becomes an empty map. Parameter lookups then turn into
        // the text "null" through String.valueOf.
        Map<String, Object> parameters = document.getProperty("parameters") instanceof Map
                ? (Map<String, Object>) document.getProperty("parameters") : new java.util.HashMap<String, Object>();
        Logger.log(Logger.LogGroup.ACTION, TAG, "Command " + command + " " + parameters);
        switch (command) {
            case "deployApp":
                ZipConfigDeployer.deployConfigurationSet(String.valueOf(parameters.get("appId")), false);
                break;
            case "removeApp":
                ZipConfigDeployer.deleteConfigurationSet(String.valueOf(parameters.get("appId")));
                // The configuration set is deleted before the app itself is removed.
                PackageUtils.removeApp(String.valueOf(parameters.get("appId")));
                break;
            case "setPreference":
                setPreference(String.valueOf(parameters.get("key")), parameters.get("value"));
                break;
            case "removePreference":
                Preferences.remove(String.valueOf(parameters.get("key")));
                break;
            default:
                Logger.log(Logger.LogGroup.ACTION, TAG, "Unknown command: " + command);
                // Returning here skips the done marker, so an unknown IMMEDIATELY command is
                // logged again at every IMMEDIATELY event.
                return;
        }
        if ("IMMEDIATELY".equals(document.getProperty("event"))) {
            // Only whether the key exists is checked later; the stored time is not read.
            Preferences.putLong(doneKey(document), System.currentTimeMillis());
        }
    }

    private void setPreference(String key, Object value) {
        // The type of the JSON value picks the preference type. Example: 5 as Integer is stored
        // with putInt, 5.0 as Double with putLong as 5, 2.5 as text "2.5". Null is stored as a
        // null string.
        if (value instanceof Boolean) {
            Preferences.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            Preferences.putInt(key, (Integer) value);
        } else if (value instanceof Number && ((Number) value).doubleValue() == ((Number) value).longValue()) {
            Preferences.putLong(key, ((Number) value).longValue());
        } else {
            Preferences.putString(key, value == null ? null : value.toString());
        }
    }

    private String doneKey(Document document) {
        // The marker belongs to the document id, so a command re-created under a new id runs once
        // more.
        return "command_done_" + document.getId();
    }
}

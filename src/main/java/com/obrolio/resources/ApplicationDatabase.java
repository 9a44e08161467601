package com.obrolio.resources;

import android.database.Cursor;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.logging.Logger;
import com.obrolio.storage.database.DatabaseManager;
import com.obrolio.storage.database.UserRepository;

/**
 * The launcher's local SQLite database (users, app names) at start: opens it, checks it can be
 * read, and records the display name of the app that runs.
 */
public class ApplicationDatabase {

    private static final String TAG = "com.obrolio.resources.ApplicationDatabase";

    private static ApplicationDatabase instance;

    public static synchronized ApplicationDatabase getInstance() {
        if (instance == null) {
            instance = new ApplicationDatabase();
        }
        return instance;
    }

    // Opens the database, creating or upgrading its tables.
    public void open() {
        DatabaseManager.getInstance().getDatabase();
    }

    // Reads the stored users and app names once; an unreadable database is reopened.
    public void load() {
        try (Cursor users = DatabaseManager.getInstance().getDatabase().rawQuery("SELECT count(*) FROM users", null);
             Cursor names = DatabaseManager.getInstance().getDatabase().rawQuery("SELECT count(*) FROM applicationNames", null)) {
            users.moveToFirst();
            names.moveToFirst();
            Logger.log(Logger.LogGroup.DATABASE, TAG, "Local database: " + users.getLong(0) + " users, " + names.getLong(0) + " app names");
        } catch (RuntimeException e) {
            Logger.logException(TAG, e);
            DatabaseManager.onDatabaseError();
        }
    }

    /**
     * Stores the name of app appId for the selected language (its "@string/appName") unless a
     * name is stored already, so dialogs can name the app.
     */
    public void storePackageName(String appId) {
        String language = ObrolioLauncherApplication.getLocaleCode();
        if (!UserRepository.applicationNameExists(appId, language)) {
            String name = StringResources.getInstance().getString(new ObrolioApp(appId), "@string/appName");
            if (!name.startsWith(ResourceKeys.STRING_PREFIX)) {
                UserRepository.insertApplicationName(appId, language, name);
            }
        }
    }
}

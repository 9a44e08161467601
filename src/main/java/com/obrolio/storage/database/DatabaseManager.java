/*
 * A lazily built singleton wraps an SQLiteOpenHelper. getInstance creates it from the application
 * context, and getDatabase opens the writable connection on first use and again whenever it is
 * found closed. close discards both the connection and the singleton, so the next getInstance
 * builds a fresh helper. Callers need no setup call first.
 */
package com.obrolio.storage.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger;

/**
 * Owns the local SQLite database "obrolio.db" (users, app names, user apps, queued e-mails,
 * network events) whose tables DatabaseSchema creates and upgrades.
 */
public class DatabaseManager {

    private static final String TAG = "com.obrolio.storage.b.g";
    private static final String DATABASE_NAME = "obrolio.db";
    /**
     * Raising this number makes the helper run onUpgrade on the next open with the stored and the
     * new version, for example 9 and 10.
     */
    private static final int DATABASE_VERSION = 10;

    private static DatabaseManager instance;
    private final SQLiteOpenHelper helper;
    private SQLiteDatabase database;

    private DatabaseManager(Context context) {
        // onCreate runs only when the database file has no schema yet; onUpgrade runs only when
        // the stored version is lower than the one passed here.
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                DatabaseSchema.createTables(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                DatabaseSchema.upgradeTables(db, oldVersion, newVersion);
            }
        };
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager(ObrolioLauncherApplication.getInstance().getApplicationContext());
        }
        return instance;
    }

    public synchronized SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            database = helper.getWritableDatabase();
        }
        return database;
    }

    /**
     * After a failed statement the connection is closed, so the next access opens it again.
     */
    public static void onDatabaseError() {
        Logger.log(Logger.LogGroup.DATABASE, TAG, "Local database error, the connection is reopened on next use.");
        close();
    }

    public static synchronized void close() {
        if (instance != null) {
            instance.helper.close();
            // Clearing the singleton as well means that after onDatabaseError every later caller
            // gets a new helper and connection.
            instance.database = null;
            instance = null;
        }
    }
}

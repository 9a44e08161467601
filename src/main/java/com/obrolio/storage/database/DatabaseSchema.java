/*
 * Builds the SQLite schema for a new database and brings older schemas up to date. createTables
 * makes users and applicationNames and then the three tables that the upgrade path also creates,
 * so a fresh install and an upgraded one end with the same five tables.
 */
package com.obrolio.storage.database;

import android.database.sqlite.SQLiteDatabase;

public class DatabaseSchema {


    public static void createTables(SQLiteDatabase db) {
        //create users table
        db.execSQL("create table users(userId INTEGER PRIMARY KEY,userName text not null,p text,n text,ssoUser text,agUser text);");

        //create applicationNames table
        db.execSQL("create table applicationNames(appId text NOT NULL,languageCode text NOT NULL,value text NOT NULL);");

        createVersion10Tables(db);
    }

    // user apps (apk or zip), queued e-mails and network events
    private static void createVersion10Tables(SQLiteDatabase db) {
        db.execSQL("create table userApps(userId text NOT NULL,appId text NOT NULL,isApk integer NOT NULL);");
        db.execSQL("create table emails(id INTEGER PRIMARY KEY AUTOINCREMENT,subject text,body text,recipients text,cc text,bcc text,attachments text,user text,created integer);");
        db.execSQL("create table networkEvents(id INTEGER PRIMARY KEY AUTOINCREMENT,eventType text NOT NULL,networkType text NOT NULL,timestamp integer NOT NULL,details text);");
    }


    public static void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases fall through: oldVersion 1 adds applicationNames and then runs on into the 2 to 9
        // group, so it also gets the version 10 tables, while 2 through 9 get only those three.
        switch(oldVersion) {
            case 1:
                //create applicationNames table
                db.execSQL("create table applicationNames(appId text NOT NULL,languageCode text NOT NULL,value text NOT NULL);");

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                createVersion10Tables(db);
                break;
            // Any oldVersion outside 1 to 9, such as 0 or 10 and above, throws instead of changing
            // the schema.
            default:
                throw new IllegalStateException("onUpgrade() with unknown oldVersion " + oldVersion);
        }
    }

}

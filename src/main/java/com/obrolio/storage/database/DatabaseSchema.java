package com.obrolio.storage.database;

import android.database.sqlite.SQLiteDatabase;

public class DatabaseSchema {


    public static void createTables(SQLiteDatabase db) {
        //create users table
        db.execSQL("create table users(userId INTEGER PRIMARY KEY,userName text not null,p text,n text,ssoUser text,agUser text);");

        //create applicationNames table
        db.execSQL("create table applicationNames(appId text NOT NULL,languageCode text NOT NULL,value text NOT NULL);");
    }


    public static void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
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
                break;
            default:
                throw new IllegalStateException("onUpgrade() with unknown oldVersion " + oldVersion);
        }
    }

}

/*
 * Checks DatabaseSchema on in-memory SQLite databases: createTables must create both users and
 * applicationNames, and upgradeTables from version 1 to 2 must leave a database that started with
 * only an old users table holding both.
 */
package com.obrolio.storage.database;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseSchemaTest {

    /**
     * Counts which of the two expected names exist as tables in sqlite_master, so it returns 0, 1
     * or 2; try-with-resources closes the cursor.
     */
    private static int tables(SQLiteDatabase db) {
        try (Cursor c = db.rawQuery("select count(*) from sqlite_master where type='table' and name in ('users','applicationNames')", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void createsTheUserTablesAndUpgradesAnOldDatabase() {
        // SQLiteDatabase.create(null) gives a fresh in-memory database, so each check starts
        // empty.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        DatabaseSchema.createTables(db);
        assertEquals(2, tables(db));

        SQLiteDatabase old = SQLiteDatabase.create(null);
        // Only the old users table exists before the upgrade, so a result of 2 means the upgrade
        // added applicationNames.
        old.execSQL("create table users(userId INTEGER PRIMARY KEY,userName text not null,p text,n text,ssoUser text,agUser text);");
        DatabaseSchema.upgradeTables(old, 1, 2);
        assertEquals(2, tables(old));
    }
}

/*
 * Rows move through three steps: add stores one event stamped with the current time, getAll reads
 * every stored row back as records for upload, and remove then deletes one row by its id. On any
 * exception each method closes the connection through onDatabaseError and returns -1, the rows
 * read so far, or nothing.
 */
package com.obrolio.storage.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.HashSet;

/**
 * Network changes of the device waiting in the local "networkEvents" table for upload.
 */
public class NetworkEventCache {

    public static long add(NetworkEventRecord.EventType eventType, NetworkEventRecord.NetworkType networkType, String details) {
        try {
            ContentValues values = new ContentValues();
            // Both enums are stored by name, so getAll can rebuild them with valueOf; a stored
            // name with no matching constant throws there, which ends the reading early.
            values.put("eventType", eventType.name());
            values.put("networkType", networkType.name());
            values.put("timestamp", System.currentTimeMillis());
            values.put("details", details);
            return DatabaseManager.getInstance().getDatabase().insert("networkEvents", null, values);
        } catch (Exception e) {
            e.printStackTrace();
            DatabaseManager.onDatabaseError();
        }
        return -1;
    }

    public static HashSet<NetworkEventRecord> getAll() {
        // A HashSet keeps one record per row id, since records compare by id alone, and gives them
        // back in no fixed order.
        HashSet<NetworkEventRecord> events = new HashSet<>();
        try {
            Cursor cursor = DatabaseManager.getInstance().getDatabase().rawQuery("SELECT * FROM networkEvents", null);
            while (cursor.moveToNext()) {
                events.add(new NetworkEventRecord(
                        cursor.getLong(cursor.getColumnIndex("id")),
                        NetworkEventRecord.EventType.valueOf(cursor.getString(cursor.getColumnIndex("eventType"))),
                        NetworkEventRecord.NetworkType.valueOf(cursor.getString(cursor.getColumnIndex("networkType"))),
                        cursor.getLong(cursor.getColumnIndex("timestamp")),
                        cursor.getString(cursor.getColumnIndex("details"))));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            DatabaseManager.onDatabaseError();
        }
        return events;
    }

    public static void remove(long id) {
        try {
            DatabaseManager.getInstance().getDatabase().delete("networkEvents", "id=?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            e.printStackTrace();
            DatabaseManager.onDatabaseError();
        }
    }
}

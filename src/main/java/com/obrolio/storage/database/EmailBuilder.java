package com.obrolio.storage.database;

import android.content.ContentValues;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger;

import java.util.LinkedHashMap;

/**
 * Queues an e-mail in the local "emails" table, from which EmailService sends it later.
 */
public class EmailBuilder {

    private static final String TAG = "com.obrolio.storage.b.e";

    /**
     * Attachments map a file name to its path and are stored as JSON. Returns the row id, or -1
     * when the e-mail could not be stored.
     */
    public static long saveEmail(String subject, String htmlBody, String to, String cc, String bcc,
                                 LinkedHashMap<String, String> attachments, String user) {
        try {
            ContentValues values = new ContentValues();
            values.put("subject", subject);
            values.put("body", htmlBody);
            values.put("recipients", to);
            values.put("cc", cc);
            values.put("bcc", bcc);
            values.put("attachments", ObrolioLauncherApplication.objectMapper.writeValueAsString(attachments));
            values.put("user", user);
            values.put("created", System.currentTimeMillis());
            long id = DatabaseManager.getInstance().getDatabase().insert("emails", null, values);
            Logger.log(Logger.LogGroup.DATABASE, TAG, "E-mail queued: " + subject + " (" + id + ")");
            return id;
        } catch (Exception e) {
            e.printStackTrace();
            DatabaseManager.onDatabaseError();
        }
        return -1;
    }
}

/*
 * Drains a local queue of outgoing e-mails on one background thread. onStartCommand starts
 * sendQueued unless a worker is still alive. sendQueued turns each row of the "emails" table into
 * a send intent through buildIntent and split, starts the mail app with it and deletes the row,
 * then stops the service. A row whose intent cannot be built or started stays queued and is tried
 * again on the next start.
 */
package com.obrolio.services;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.IBinder;
import android.text.Html;

import androidx.core.content.FileProvider;

import com.fasterxml.jackson.core.type.TypeReference;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger;
import com.obrolio.storage.database.DatabaseManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends the e-mails queued in the local "emails" table (EmailBuilder): each one, oldest first, is
 * handed to the device's mail app with its attachments and then removed from the queue.
 */
public class EmailService extends Service {

    private static final String TAG = "com.obrolio.services.EmailService";
    private static final String PROVIDER_AUTHORITY = "com.obrolio.roadSafetyChecklist.provider";

    private Thread worker;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start request that arrives while the worker is still draining adds no second thread,
        // so two workers do not hand over the same row; rows queued in the meantime wait for the
        // next start.
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(this::sendQueued, "EmailService");
            worker.start();
        }
        return START_NOT_STICKY;
    }

    private void sendQueued() {
        SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
        try (Cursor cursor = db.query("emails", new String[]{"id", "subject", "body", "recipients", "cc", "bcc", "attachments"},
                null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                try {
                    startActivity(buildIntent(cursor.getString(1), cursor.getString(2), cursor.getString(3),
                            cursor.getString(4), cursor.getString(5), cursor.getString(6)));
                    // The row is removed as soon as startActivity returns, so it leaves the queue
                    // once the mail app is opened, whether or not the user then sends it.
                    db.delete("emails", "id = ?", new String[]{String.valueOf(id)});
                    Logger.log(Logger.LogGroup.CONNECTION, TAG, "E-mail " + id + " handed to the mail app");
                } catch (Exception e) {
                    Logger.log(Logger.LogGroup.EXCEPTION, TAG, "E-mail " + id + " not sent: " + e.getMessage());
                }
            }
        }
        stopSelf();
    }

    private Intent buildIntent(String subject, String body, String recipients, String cc, String bcc, String attachmentsJson) throws IOException {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Html.fromHtml turns the stored HTML body into styled text; a null body becomes empty
        // text.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body == null ? "" : body));
        intent.putExtra(Intent.EXTRA_EMAIL, split(recipients));
        intent.putExtra(Intent.EXTRA_CC, split(cc));
        intent.putExtra(Intent.EXTRA_BCC, split(bcc));
        ArrayList<Uri> uris = new ArrayList<>();
        if (attachmentsJson != null) {
            // The attachments column is a JSON object whose values are file paths; only the values
            // are used, and a path with no file is skipped instead of failing the whole e-mail.
            Map<String, String> attachments = ObrolioLauncherApplication.objectMapper.readValue(attachmentsJson,
                    new TypeReference<LinkedHashMap<String, String>>() { });
            if (attachments != null) {
                for (String path : attachments.values()) {
                    File file = new File(path);
                    if (file.exists()) uris.add(FileProvider.getUriForFile(this, PROVIDER_AUTHORITY, file));
                }
            }
        }
        // The stream extra and the read grant are only added when at least one attachment file
        // exists.
        if (!uris.isEmpty()) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // Required because the activity is started from a service, which has no task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Splits a comma list and drops the spaces around each comma, e.g. "a , b" gives ["a", "b"];
     * null or blank input gives an empty array.
     */
    private static String[] split(String addresses) {
        if (addresses == null || addresses.trim().isEmpty()) return new String[0];
        return addresses.split("\\s*,\\s*");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

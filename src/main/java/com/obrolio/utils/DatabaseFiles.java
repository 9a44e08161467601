package com.obrolio.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.obrolio.files.AppFiles;
import com.obrolio.files.DatabaseInitializer;
import com.obrolio.logging.Logger;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for picked documents, captured bitmaps and the database export.
 */
public class DatabaseFiles {

    private static final String TAG = "com.obrolio.utils.DatabaseFiles";

    /**
     * A file path for a picked document: the path of a file: URI, or for a content: URI a copy
     * of its content in the cache folder under its display name. Null when it can't be read.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        File copy = new File(AppFiles.getCacheDirectory(), System.currentTimeMillis() + "_" + new File(String.valueOf(getFileName(context, uri))).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            FileUtils.copyInputStreamToFile(in, copy);
            return copy.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            Logger.logException(TAG, e);
            return null;
        }
    }

    // The display name a content provider gives for uri, else the last path segment.
    public static String getFileName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            Logger.logException(TAG, e);
        }
        return uri.getLastPathSegment();
    }

    /**
     * Writes bitmap to path (parent folders created): PNG for a ".png" path, JPEG otherwise.
     */
    public static void saveBitmap(String path, Bitmap bitmap) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        } catch (IOException e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * A text dump of every revision of the local databases, written to a new file in the temp
     * folder for export (the caller deletes it after copying).
     */
    public static File getDatabaseFile() {
        File dump = AppFiles.INSTANCE.getTempDirectory().resolveChild("database_" + System.currentTimeMillis() + ".txt");
        DatabaseInitializer.instance.writeFile(dump, DatabaseInitializer.exportAsText(AppFiles.getFilesDirectory(), 0));
        return dump;
    }
}

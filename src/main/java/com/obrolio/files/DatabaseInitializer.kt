package com.obrolio.files

import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import com.obrolio.logging.Logger
import com.obrolio.utils.Preferences
import org.apache.commons.io.FileUtils
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets

/**
 * Reads and writes the app's text files, prepares the folder layout, moves the files of the
 * legacy shared-storage folder into it, and exports the local databases.
 */
class DatabaseInitializer {

    // The file's text, or null when it is missing or unreadable
    fun readFile(file: File): String? {
        if (!file.isFile) {
            return null
        }
        return try {
            FileUtils.readFileToString(file, StandardCharsets.UTF_8)
        } catch (e: IOException) {
            Logger.logException(TAG, e)
            null
        }
    }

    // Replaces the file's content with text, creating parent folders
    fun writeFile(file: File, text: String) {
        try {
            FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8)
        } catch (e: IOException) {
            Logger.logException(TAG, e)
        }
    }

    companion object {
        private const val TAG = "com.obrolio.files.DatabaseInitializer"

        // Folder of the launcher's files before scoped storage
        private const val LEGACY_FOLDER = "obrolio"

        @JvmField
        val instance = DatabaseInitializer()

        /**
         * Creates the folder layout (root, apps, configuration sets, temp, logs, media) and logs
         * where it lies, so a developer can place configuration files there.
         */
        @JvmStatic
        fun initialize() {
            val folders = listOf(
                AppFiles.getRootDirectory(), AppFiles.getAppsDirectory(), AppFiles.getConfigSetsDirectory(),
                AppFiles.getTempDirectory(), AppFiles.getLogDirectory(), AppFiles.getMediaDirectory()
            )
            for (folder in folders) {
                Logger.log(Logger.LogGroup.INFO, TAG, "Folder " + folder.absolutePath + (if (folder.isDirectory) " ready" else " could not be created"))
            }
        }

        /**
         * Copies the files of the legacy shared-storage folder into the app's root folder
         * (existing files are kept) and records the migration as done.
         */
        @JvmStatic
        fun migrate() {
            @Suppress("DEPRECATION")
            val legacy = File(Environment.getExternalStorageDirectory(), LEGACY_FOLDER)
            if (legacy.isDirectory) {
                try {
                    val root = AppFiles.getRootDirectory()
                    legacy.walkTopDown().filter { it.isFile }.forEach {
                        val target = File(root, it.relativeTo(legacy).path)
                        if (!target.exists()) {
                            FileUtils.copyFile(it, target)
                        }
                    }
                    Logger.log(Logger.LogGroup.INFO, TAG, "Migrated " + legacy.absolutePath + " to " + root.absolutePath)
                } catch (e: Exception) {
                    Logger.logException(TAG, e)
                    return
                }
            }
            Preferences.putBoolean("isScopedStorageLegacyMigrated", true)
        }

        /**
         * The documents of the Couchbase Lite databases in filesDir ("<name>.cblite2/db.sqlite3")
         * as text: per database a header line, then one "docId revId json" line per revision;
         * mode 1 exports only the current, not deleted revisions, any other mode all of them.
         */
        @JvmStatic
        fun exportAsText(filesDir: File, mode: Int): String {
            val text = StringBuilder()
            val databases = filesDir.listFiles { file -> file.name.endsWith(".cblite2") } ?: arrayOf()
            for (folder in databases.sortedBy { it.name }) {
                val dbFile = File(folder, "db.sqlite3")
                if (!dbFile.isFile) {
                    continue
                }
                text.append("== ").append(folder.name.removeSuffix(".cblite2")).append(" ==\n")
                val db = SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READONLY)
                try {
                    val where = if (mode == 1) " WHERE revs.current = 1 AND revs.deleted = 0" else ""
                    db.rawQuery(
                        "SELECT docs.docid, revs.revid, revs.json FROM revs JOIN docs ON docs.doc_id = revs.doc_id$where ORDER BY docs.docid, revs.sequence",
                        null
                    ).use { cursor ->
                        while (cursor.moveToNext()) {
                            val json = if (cursor.isNull(2)) "" else String(cursor.getBlob(2), StandardCharsets.UTF_8)
                            text.append(cursor.getString(0)).append(' ').append(cursor.getString(1)).append(' ').append(json).append('\n')
                        }
                    }
                } finally {
                    db.close()
                }
            }
            return text.toString()
        }

        /**
         * The newest database file in databaseDir (journal, WAL and shared-memory files left
         * out), or null when there is none.
         */
        @JvmStatic
        fun getBackupFile(databaseDir: File): File? {
            return databaseDir.listFiles { file ->
                file.isFile && !file.name.endsWith("-journal") && !file.name.endsWith("-wal") && !file.name.endsWith("-shm")
            }?.maxByOrNull { it.lastModified() }
        }
    }
}

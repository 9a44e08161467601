package com.obrolio.files

import android.os.Environment
import androidx.documentfile.provider.DocumentFile
import com.obrolio.ObrolioLauncherApplication

object StorageFolders {

    /**
     * The app specific "Download" directory on the device's external storage.
     *
     * @return the downloads folder
     */
    fun getDownloadsFolder(): DocumentFile {
        val rootFolder = DocumentFile.fromFile(
            ObrolioLauncherApplication.getInstance().applicationContext
                .getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?: throw RuntimeException("no access to external storage")
        )
        return rootFolder
    }

    /**
     * The "roadSafetyChecklist" folder in the first persisted tree URI the app has access to.
     * If it does not exist a new one is created
     *
     * @return the roadSafetyChecklist folder
     */
    private fun getChecklistFolder(): DocumentFile {
        val rootFolder = DocumentFile.fromTreeUri(
            ObrolioLauncherApplication.getInstance().applicationContext, ObrolioLauncherApplication.getInstance().contentResolver.persistedUriPermissions.firstOrNull()?.uri
                ?: throw RuntimeException("no access to external storage")
        ) ?: throw RuntimeException("no access to external storage")
        return getOrCreateFolder(rootFolder, "roadSafetyChecklist")
    }

    /**
     * The "bin" folder inside the "roadSafetyChecklist" folder.
     * If it does not exist a new one is created
     *
     * @return the roadSafetyChecklist folder / bin folder
     */
    private fun getBinFolder(): DocumentFile {
        // Each call walks the whole chain again and creates roadSafetyChecklist and bin if they
        // are missing.
        return getOrCreateFolder(getChecklistFolder(), "bin")
    }

    /**
     * The "upload" folder inside the "bin" folder.
     * If it does not exist a new one is created
     *
     * @return the roadSafetyChecklist folder / bin folder / upload folder
     */
    fun getUploadFolder(): DocumentFile {
        return getOrCreateFolder(getBinFolder(), "upload")
    }

    private fun getOrCreateFolder(directory: DocumentFile, dirName: String): DocumentFile {
        val dirs = ArrayList<DocumentFile>()
        // Names must match exactly. If several children share the name, the first one listed is
        // returned.
        directory.listFiles().forEach {
            if (it.name == dirName) {
                dirs.add(it)
            }
        }

        if (dirs.isEmpty()) {
            // A folder is created only when no child matches. A null result from createDirectory
            // becomes a RuntimeException.
            val logsDir = directory.createDirectory(dirName)
                ?: throw RuntimeException("can not create directory $dirName")
            return logsDir
        }
        return dirs.first()
    }
}

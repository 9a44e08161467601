package com.obrolio.files

import com.obrolio.storage.errors.FolderException
import java.io.File

class AppDirectory : File {
    // Creates this directory if needed and returns the given child inside it
    fun getOrCreateDirectory(fileName: String): AppDirectory {
        if (!exists()) {
            // This creates the parent, not the child. The returned child is only a path and may
            // not exist.
            mkdirs()
        }
        // This also fails when mkdirs did not succeed or a regular file occupies the path.
        if (!isDirectory) {
            throw FolderException("$absolutePath, is not a directory");
        }
        return AppDirectory(path, fileName)
    }

    fun resolveChild(fileName: String): AppDirectory {
        return AppDirectory(path, fileName)
    }

    constructor(parent: String?, child: String) : super(parent, child) {}
    /**
     * With a null parent the path is used as given, like File(path).
     */
    constructor(path: String) : this(null, path) {
        File(path)
    }

    fun resolveFolder(folderName: String): AppDirectory {
        return AppDirectory(path, folderName)
    }

    fun createFolder(folderName: String): AppDirectory {
        val folder = AppDirectory(path, folderName)
        folder.mkdirs()
        return folder
    }

    // Creates this directory if needed and an empty file of the given name inside it
    fun createFile(fileName: String): File {
        mkdirs()
        val file = File(this, fileName)
        file.createNewFile()
        return file
    }

    fun listChildNames(): List<String> {
        val subFiles = listFiles()
        // listFiles gives null for a non-directory or on an I/O error, so the result is an empty
        // list.
        return subFiles?.map {
            it.name
        } ?: ArrayList()

    }
}

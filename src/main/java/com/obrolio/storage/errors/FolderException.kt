/*
 * Exception carrying only a message, thrown by AppDirectory when its path is not a directory.
 */
package com.obrolio.storage.errors

class FolderException(message: String) : Exception(message)

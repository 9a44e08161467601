package com.obrolio.files

import android.content.Context
import com.obrolio.ObrolioLauncherApplication
import com.obrolio.entities.ObrolioApp
import java.io.File

/**
 * The app's folder layout on the device:
 *
 *  <root>/                       launcher root: system logs, bug reports, permissions.xml and
 *                                custom widget layouts shared by all apps
 *  <root>/apps/<appId>/          one deployed app: its unzipped configuration set (layouts,
 *                                strings, drawables)
 *  <root>/apps/<appId>/settings/ the app's configuration files (common.xml, variables.xml,
 *                                configuration.xml, queries.xml)
 *  <root>/configurationSets/     downloaded configuration-set archives "<appId>.zip"
 *  <root>/temp/, logs/, media/   temporary files, log exports, captured photos and recordings
 *
 * The root is the app-specific external files folder (internal files folder when no external
 * storage is mounted). Files, databases and cache are the application's own folders.
 */
object AppFiles {

    private const val APPS = "apps"
    private const val SETTINGS = "settings"
    private const val CONFIGURATION_SETS = "configurationSets"

    private fun context(): Context = ObrolioLauncherApplication.getInstance().applicationContext

    private fun folder(parent: File, name: String): AppDirectory {
        val folder = AppDirectory(parent.path, name)
        folder.mkdirs()
        return folder
    }

    fun getRootDirectory(): AppDirectory {
        val base = context().getExternalFilesDir(null) ?: context().filesDir
        val root = AppDirectory(base.path)
        root.mkdirs()
        return root
    }

    fun getAppsDirectory(): AppDirectory = folder(getRootDirectory(), APPS)

    // A deployed app's folder; it exists only while the app is installed.
    fun getAppDirectory(app: ObrolioApp): AppDirectory = getAppsDirectory().resolveFolder(app.appId)

    fun getAppConfigDirectory(app: ObrolioApp): AppDirectory = getAppDirectory(app).resolveFolder(SETTINGS)

    // Folder of the app that runs now
    fun getAppDirectory(): AppDirectory = getAppDirectory(ObrolioLauncherApplication.getInstance().obrolioApp)

    fun getAppConfigDirectory(): AppDirectory = getAppConfigDirectory(ObrolioLauncherApplication.getInstance().obrolioApp)

    // Ids of the deployed apps
    fun getAppNames(): Iterable<String> = getAppsDirectory().listFiles()?.filter { it.isDirectory }?.map { it.name } ?: emptyList()

    // Names (without ".xml") of the layout files of the app that runs now
    fun getLayoutNames(): Iterable<String> =
        getAppDirectory().listFiles()?.filter { it.isFile && it.name.endsWith(".xml") }?.map { it.name.removeSuffix(".xml") } ?: emptyList()

    fun getConfigSetsDirectory(): AppDirectory = folder(getRootDirectory(), CONFIGURATION_SETS)

    fun getTempDirectory(): AppDirectory = folder(getRootDirectory(), "temp")

    fun getLogDirectory(): AppDirectory = folder(getRootDirectory(), "logs")

    fun getMediaDirectory(): AppDirectory = folder(getRootDirectory(), "media")

    @JvmStatic
    fun getFilesDirectory(): File = context().filesDir

    @JvmStatic
    fun getDatabaseDirectory(): File = context().getDatabasePath("obrolio.db").parentFile!!

    @JvmStatic
    fun getCacheDirectory(): File = context().cacheDir
}

/*
 * Finds, downloads and offers to install newer APKs for an app id, using the platform
 * DownloadManager and a server that returns a store configuration and per-app APK info. startCheck
 * drives one pass on an IO coroutine. First cleanupDownloads prunes stale references. Then
 * installLocalApk looks for an already downloaded newer file through findLocalApk, and only
 * otherwise asks the server and enqueues a download through downloadApk. Every download id is kept
 * in the "downloadIds" preference set, which cleanup, lookup, the progress check and the
 * completion receiver all read, and a file is recognised later only by its
 * "<apkName>_<versionCode>_.apk" name. The receiver from registerDownloadReceiver closes the loop
 * by calling installLocalApk once a tracked download succeeds, and the network calls here block,
 * so their callers must be off the main thread.
 */
package com.obrolio.utils

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.obrolio.BuildConfig
import com.obrolio.ObrolioLauncherApplication
import com.obrolio.entities.Apk
import com.obrolio.entities.Configuration
import com.obrolio.launchersupport.ServerEndpoints
import com.obrolio.logging.Logger
import com.obrolio.logging.Logger.LogGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Request
import java.io.File

/**
 * Holds process-wide state: the last registered DownloadCallback and the request for the store
 * configuration; the download ids themselves live in preferences, not here.
 */
object DownloadUpdateApkService {

    /**
     * Lets a screen react to two visible steps: onDownloadStart fires just before a download is
     * enqueued, and onInstallReady just before the installer is opened or a completed download is
     * handed on.
     */
    interface DownloadCallback {
        fun onDownloadStart()
        fun onInstallReady()
    }

    /**
     * Set only by registerDownloadReceiver and read by downloadApk and installLocalApk, so those
     * calls notify whichever callback was registered last, or nobody while it is null.
     */
    private var downloadCallback: DownloadCallback? = null

    private val TAG = DownloadUpdateApkService::class.java.name

    /**
     * Built once when the object is first used, so the URL is fixed at that moment; OkHttp
     * requests are immutable, so fetchConfiguration, checkAndStoreOtaRepo and getOtaApkUrl can all
     * reuse this one.
     */
    val configRequest = Request.Builder().addHeader("Accept", "application/json")
        .addHeader("Content-Type", "application/json")
        .url(ServerEndpoints.getServerConfigForPath("api/general/configuration/all").url)
        .get().build()

    /**
     * Runs one update pass for appId on a new IO coroutine and returns at once; no job handle is
     * kept, so the pass cannot be cancelled from here.
     */
    fun startCheck(activity: Activity, appId: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Logger.log(LogGroup.CONNECTION, TAG, "start for $appId")
                Logger.log(LogGroup.CONNECTION, TAG, "cleanup of old apks")
                // Cleanup runs first so that failed or outdated references are not offered by the
                // lookup that follows.
                cleanupDownloads(activity)
                val configuration: Configuration?
                val apkInfo: Apk?
                Logger.log(LogGroup.CONNECTION, TAG, "checking if local apk available for install")
                // With no apkInfo this call can only install an existing download and never starts
                // one; true means the installer was opened, and then the server is not asked at
                // all.
                if (!installLocalApk(activity, configuration = null, appId, apkInfo = null)) {
                    Logger.log(LogGroup.CONNECTION, TAG, "checking acme app store for new version")
                    // A missing or unreadable configuration ends the pass quietly.
                    configuration = fetchConfiguration() ?: return@launch

                    // The OTA path is checked before the store setting, so an app with the marker
                    // asset, or whose APK info names the OTA store, downloads even when the
                    // configuration's store value is "google".
                    if (isOtaEnabled(activity, appId)) {
                        Logger.log(LogGroup.CONNECTION, TAG, "store is acme by override")
                        apkInfo = fetchApkInfo(appId)

                        // installLocalApk compares the server and installed versions and enqueues
                        // a download only when the server's version is newer.
                        if (apkInfo != null) {
                            installLocalApk(activity, configuration, appId, apkInfo)
                        }
                        return@launch

                    }

                    // When the store value is "google", updates are left to that store and no APK
                    // info is fetched.
                    if (configuration.apkRepoAppStoreToUse == "google") { // google play mode , don't check for apk
                        return@launch
                    }

                    apkInfo = fetchApkInfo(appId)

                    installLocalApk(activity, configuration, appId, apkInfo)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * True when the asset marker exists or, for the base application id only, when the server's
     * APK info names the OTA store. That branch makes a blocking request, so callers must be off
     * the main thread.
     */
    fun isOtaEnabled(activity: Activity, appId: String): Boolean {
        val isBaseApp = (BuildConfig.APPLICATION_ID == "com.obrolio")

        if(isBaseApp) {
            val apkInfo = fetchApkInfo(appId)

            if (apkInfo?.appStoreToUse != null && apkInfo.appStoreToUse == "obrolio") return true
        }

        // Lists only the root of the assets folder, so the marker counts only there, and a null
        // listing counts as absent.
        return activity.assets.list("")?.contains("useOta.txt") ?:false
    }
    
    /**
     * Same marker check as isOtaEnabled without the network part, so it can run on any thread.
     */
    fun hasOtaAsset(activity: Activity): Boolean {
        return activity.assets.list("")?.contains("useOta.txt") ?: false
    }

    /**
     * The app id is path-encoded before it is appended after "api/apk/info/", so ids with reserved
     * characters still form one path segment.
     */
    private fun buildApkInfoRequest(appId: String): Request {
        return Request.Builder().addHeader("Accept", "application/json")
            .addHeader("Content-Type", "application/json")
            .url(ServerEndpoints.getServerConfigForPath("api/apk/info/").url + PackageUtils.encodePath(appId))
            .get().build()
    }

    /**
     * Keeps the stored download set small. Failed downloads and downloads whose file has vanished
     * lose their reference, and successful downloads that are not newer than the installed package
     * lose both reference and file. For example, with version 42 installed, a file named
     * "<id>_41_.apk" is deleted, while "<id>_43_.apk" is kept for installation.
     */
    private fun cleanupDownloads(activity: Activity) {
        val downloadIds = getDownloadIds()
        // Maps each id to remove onto the file to delete, or onto null when only the reference
        // goes; removal waits until after the loop so the stored set is not changed while it is
        // being walked.
        val failedDownloadIds = HashMap<String, String?>()

        if (downloadIds != null) {
            for (downloadId in downloadIds) {
                // Each id has its own try, so one bad id or failed query stops only its own check.
                try {
                    Logger.log(LogGroup.CONNECTION, TAG, "cleanup: checking download reference $downloadId")
                    val query = DownloadManager.Query()
                    query.setFilterById(downloadId.toLong())

                    val downloadManager =
                        activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    val cursor = downloadManager.query(query)
                    // Filtering by one id yields at most one row, so this loop runs at most once,
                    // and both break and continue leave it.
                    if (cursor != null && cursor.count > 0) {
                        cursor.moveToFirst()
                        do {
                            val status: Int =
                                cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))

                            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                                // Pending, running and paused downloads are left untouched.
                                if (status != DownloadManager.STATUS_FAILED) continue
                                cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_ID))

                                failedDownloadIds[downloadId] = null

                                Logger.log(LogGroup.CONNECTION, TAG,"cleanup: failed apk in download manager removing reference : $downloadId")
                                continue
                            }

                            val localUri =
                                cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))

                            val apkName = extractApkName(localUri)

                            val filePath = Uri.parse(localUri).path
                            val file = File(filePath)

                            // A successful record whose file was deleted outside DownloadManager
                            // loses only its reference, since there is no file to delete.
                            if (!file.exists()) {
                                Logger.log(LogGroup.CONNECTION, TAG,"cleanup: apk does not exist removing reference")

                                failedDownloadIds[downloadId] = null

                                break
                            }

                            // A download for a package that is not installed is kept, since
                            // findLocalApk offers it as a fresh install.
                            if (!PackageUtils.isPackageInstalled(activity, apkName)) {
                                break
                            }

                            val apkVersionInstalled = PackageUtils.getInstalledVersionCode(activity, apkName)

                            // -1 marks an unreadable installed version; the file is kept rather
                            // than compared.
                            if(apkVersionInstalled == -1L) {
                                Logger.log(LogGroup.EXCEPTION, TAG, "cleanup: can not obtain version code $apkName")

                                break
                            }

                            val apkVersionDownloaded = extractVersionCode(localUri)

                            // A file whose name yields no version is also kept, as nothing can be
                            // compared.
                            if (apkVersionDownloaded!= null && apkVersionDownloaded <= apkVersionInstalled) {
                                Logger.log(LogGroup.INFO, TAG, "cleanup: apk is older removing reference and apk: $downloadId, $localUri")

                                failedDownloadIds[downloadId] = localUri
                            }

                        } while (cursor.moveToNext())
                    }
                    cursor?.close()
                } catch (e: Exception) { // intentional ignore
                    e.printStackTrace()
                }
            }
        }
        // Deletes the file when one was recorded, then drops the id both from preferences and from
        // DownloadManager.
        for (downloadReferenceId in failedDownloadIds) {
            if (downloadReferenceId.value != null) {
                val localUri = downloadReferenceId.value
                val filePath = Uri.parse(localUri).path

                val file = File(filePath)

                file.delete()
            }

            val downloadManager =
                activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            removeDownloadId(downloadReferenceId.key)

            downloadManager.remove(downloadReferenceId.key.toLong())
        }

        Logger.log(LogGroup.CONNECTION, TAG, "cleanup: end")
    }

    /**
     * Blocking request that returns the parsed configuration on a 2xx response, and otherwise null
     * after logging the code; exceptions from the parser reach the caller.
     */
    private fun fetchConfiguration(): Configuration? {
        val serverConfigResponse =
            ObrolioLauncherApplication.getHttpClient().newCall(configRequest).execute()

        if (serverConfigResponse.isSuccessful) {
            Logger.log(LogGroup.CONNECTION, TAG, "store configuration retrieved: " + serverConfigResponse.code)

            // Reading the body with string() consumes and closes it, so only the failure branch
            // closes the response explicitly.
            val configuration = parseConfiguration(serverConfigResponse.body?.string())

            if (configuration == null)
                Logger.log(LogGroup.CONNECTION, TAG, "invalid configuration")

            return configuration
        } else {
            Logger.log(LogGroup.CONNECTION, TAG, "getRepositoryConfiguration failure: " + serverConfigResponse.code)
            serverConfigResponse.close()
        }

        return null
    }

    /**
     * Blocking request for the APK info of appId; it returns null on a non-2xx response, a missing
     * body or a maintenance page.
     */
    internal fun fetchApkInfo(appId: String): Apk? {
        val apkInfoResponse =
            ObrolioLauncherApplication.getHttpClient().newCall(buildApkInfoRequest(appId)).execute()

        if (apkInfoResponse.isSuccessful) {
            Logger.log(LogGroup.CONNECTION, TAG, "apk info retrieved: " + apkInfoResponse.code)

            val apkInfo = parseApkInfo(apkInfoResponse.body?.string())

            if (apkInfo == null)
                Logger.log(LogGroup.EXCEPTION, TAG, "invalid apkInfo")

            return apkInfo
        }
        apkInfoResponse.close()
        return null
    }

    /**
     * Stores in "isGoogleRepo" whether updates come from the store; when that turns the OTA
     * repository on, onOtaSelected runs on the main thread.
     */
    fun checkAndStoreOtaRepo(activity: Activity, onOtaSelected: Runnable) {
        // Read before the request so the finally block can tell whether this run switched the
        // preference from true to false; an absent value counts as true.
        val wasGoogleRepo = Preferences.getBoolean("isGoogleRepo", true)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val serverConfigResponse =
                    ObrolioLauncherApplication.getHttpClient().newCall(configRequest).execute()

                if (serverConfigResponse.isSuccessful) {
                    val configuration = parseConfiguration(serverConfigResponse.body?.string())

                    if (configuration == null) {
                        Logger.log(LogGroup.CONNECTION, TAG, "ota configuration is null")
                        return@launch
                    }

                    // The marker asset forces the OTA repository regardless of the configuration,
                    // and it asks for install and storage permissions at once.
                    if (hasOtaAsset(activity)) {
                        Preferences.putBoolean("isGoogleRepo", false)
                        checkPermissions(activity)
                        Logger.log(LogGroup.CONNECTION, TAG,"store is acme by override")
                        return@launch
                    }

                    // Only the exact value "google" keeps the store repository; null or any other
                    // value selects OTA.
                    if (configuration.apkRepoAppStoreToUse != null && configuration.apkRepoAppStoreToUse == "google") {
                        Preferences.putBoolean("isGoogleRepo", true)
                    } else {
                        Preferences.putBoolean("isGoogleRepo", false)
                        checkPermissions(activity)
                    }
                    Logger.log(LogGroup.CONNECTION, TAG,"active repository: " + configuration.apkRepoAppStoreToUse)
                } else {
                    // A failed response leaves the preference as it was, so the callback below
                    // cannot run.
                    Logger.log( TAG, "getRepositoryConfiguration failure, code: " + serverConfigResponse.code)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Runs after success, early returns and exceptions alike, and onOtaSelected fires
                // only on a true-to-false change. For example, a first run with no stored value
                // that ends with false triggers it, while a second run that also ends with false
                // does not.
                if (wasGoogleRepo && !Preferences.getBoolean("isGoogleRepo", true)) activity.runOnUiThread(onOtaSelected)
            }
        }
    }

    /**
     * Registers a receiver for download-complete broadcasts and returns it so the caller can later
     * pass it to unregisterDownloadReceiver; cb also replaces the shared callback used by later
     * downloads and installs.
     */
    fun registerDownloadReceiver(
        activity: Activity,
        cb: DownloadCallback?
    ): BroadcastReceiver {
        this.downloadCallback = cb
        val onComplete = object : BroadcastReceiver() {
            override fun onReceive(
                context: Context,
                intent: Intent
            ) {
                val action = intent.action
                if (action != null) {
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == action) {
                        val query = DownloadManager.Query()
                        //get the download reference id stored in shared preferences.

                        val downloadIds = getDownloadIds()

                        if (downloadIds != null) {
                            // A broadcast carries one download id, and the default -1 matches no
                            // stored id, so broadcasts without an id or for other downloads do
                            // nothing.
                            for (storedDownloadId in downloadIds) {
                                // check if the broadcast message is for our Enqueued download
                                val referenceId = intent.getLongExtra(
                                    DownloadManager.EXTRA_DOWNLOAD_ID, -1
                                )

                                if (storedDownloadId.toLong() != referenceId) continue

                                query.setFilterById(storedDownloadId.toLong())
                                val downloadManager =
                                    context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                                val cursor = downloadManager.query(query)
                                if (cursor != null && cursor.moveToFirst()) {
                                    val reason: Int =
                                        cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))
                                    val status: Int =
                                        cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                                    when (status) {
                                        DownloadManager.STATUS_SUCCESSFUL -> {

                                            Logger.log(LogGroup.CONNECTION, TAG, "download complete")
                                            val currentFilePath: String =
                                                cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))

                                            // The app id is read back from the file name that
                                            // downloadApk chose, which is why that name embeds the
                                            // app id.
                                            val apkName = extractApkName(currentFilePath)
                                            val uriVersion = extractVersionCode(currentFilePath)

                                            if (uriVersion == null) {
                                                Logger.log(LogGroup.CONNECTION, TAG,"can not get version from downloaded file. aborting")
                                                cursor.close()
                                                // Returns from onReceive itself after closing this
                                                // cursor, so the remaining stored ids are not
                                                // checked.
                                                return
                                            }

                                            cb?.onInstallReady()

                                            // With no configuration or APK info this call can only
                                            // open the installer for this file or another newer
                                            // local one; it never starts a further download.
                                            installLocalApk(
                                                activity,
                                                configuration = null,
                                                apkName,
                                                apkInfo = null
                                            )
                                        }

                                        DownloadManager.STATUS_FAILED -> {
                                            Logger.log(LogGroup.CONNECTION, TAG,"download failed : $reason")
                                        }
                                        else -> {
                                            Logger.log(LogGroup.CONNECTION, TAG,"download problem : $reason")
                                        }
                                    }
                                }
                                cursor?.close()
                            }
                        }
                    }
                }
            }
        }
        //register the receiver for download broadcast
        activity.registerReceiver(onComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        return onComplete
    }

    /**
     * Takes the receiver returned by registerDownloadReceiver for the same activity; unregistering
     * a receiver that is not registered throws IllegalArgumentException.
     */
    fun unregisterDownloadReceiver(activity: Activity, receiver: BroadcastReceiver) {
        activity.unregisterReceiver(receiver)
    }

    /**
     * Enqueues a download only when both the configuration and the APK info are present. The
     * server file comes from apkInfo.apkName, but the local file is named after apkName and the
     * server version code. For example, apkName "x.y" with version 42 gives "x.y_42_.apk" in the
     * public Downloads folder, and extractApkName and extractVersionCode read that name back.
     */
    private fun downloadApk(
        activity: Activity,
        serverConfig: Configuration?,
        apkName: String,
        apkInfo: Apk?
    ) {
        Logger.log(LogGroup.CONNECTION, TAG,"local apk for install not found. starting download")

        if (serverConfig == null) {
            Logger.log(LogGroup.CONNECTION, TAG,"no server data skipping download")
            return
        }

        if (apkInfo == null) {
            Logger.log(LogGroup.CONNECTION, TAG,"apk info not available skipping download")
            return
        }

        downloadCallback?.onDownloadStart()

        val url = serverConfig.apkRepoUrl + "apks/" + apkInfo.apkName + ".apk"

        val request = DownloadManager.Request(Uri.parse(url))
        request.setTitle("${apkName}_.apk")
        request.setMimeType("application/vnd.android.package-archive")

        request.setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS,
            "${apkName}_" + apkInfo.properties?.versionCode + "_.apk"
        )

        val downloadManager =
            activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        val downloadRef: Long = downloadManager.enqueue(request)

        Logger.log(LogGroup.CONNECTION, TAG,"downloading apk, reference: $downloadRef")

        // The id is stored so that the receiver, cleanup and lookups can find this download later.
        addDownloadId(downloadRef.toString())
    }

    /**
     * Returns true only when the package installer was started. A running download for apkName
     * returns false. With no newer local file, a download is enqueued when the server version is
     * above the installed one. A local file that is not above the installed version is skipped,
     * and otherwise the installer is opened. For example, version 40 installed, no local file and
     * server version 42 enqueue a download and return false.
     */
    private fun installLocalApk(
        activity: Activity,
        configuration: Configuration?,
        apkName: String,
        apkInfo: Apk?
    ): Boolean {
        if (isDownloadInProgress(activity, apkName)) {
            return false
        }

        var localApkData = findLocalApk(activity, apkName)

        if (localApkData == null) {
            val serverVersionCode = apkInfo?.properties?.versionCode

            if (serverVersionCode == null) {
                Logger.log(LogGroup.CONNECTION, TAG, "no local file found for installation $apkName")
                return false
            }

            val installedVersionCode = PackageUtils.getInstalledVersionCode(activity, apkName)

            // The download starts only when the server is strictly newer; equal versions are
            // skipped.
            if (installedVersionCode < serverVersionCode.toLong()) {
                downloadApk(activity, configuration, apkName, apkInfo)
            } else {
                Logger.log(
                    LogGroup.CONNECTION,
                    TAG,
                    "file on server for $apkName is older: installed $installedVersionCode server ${serverVersionCode.toLong()}. Skipping download"
                )
            }
            return false
        }

        // Rechecks against the installed version, so a local file that is not newer than the
        // installed package is never offered.
        if (PackageUtils.isPackageInstalled(
                activity,
                apkName
            ) && localApkData.second <= PackageUtils.getInstalledVersionCode(activity, apkName)
        ) {
            Logger.log(
                LogGroup.CONNECTION,
                TAG,
                """downloaded local apk version is smaller than installed: local ${localApkData.second} , installed 
                            |${PackageUtils.getInstalledVersionCode(activity, apkName)} .skipping installation""".trimMargin()
            )

            return false
        }

        downloadCallback?.onInstallReady()
        Logger.log(LogGroup.CONNECTION, TAG, "asking user to install apk: ${apkName} , version: ${localApkData.second}")

        // The path comes from the file URI that DownloadManager recorded for the download.
        val file = File(localApkData.first.path)
        if (file.exists()) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(
                getApkUri(activity.applicationContext, file),
                "application/vnd.android.package-archive"
            )
            // NEW_TASK is needed because the installer is started from the application context
            // rather than from the activity, and the read grant lets the installer open the
            // content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                activity.applicationContext.startActivity(intent)
                return true
            } catch (ex: ActivityNotFoundException) {
                ex.printStackTrace()
                Logger.log(LogGroup.EXCEPTION, TAG, "activity not found exception: " + ex.message)
            }
        } else {
            Logger.log(LogGroup.INFO, TAG, "file for install does not exist: " + file.path)
        }

        return false
    }

    /**
     * True when any tracked download whose file name yields apkName is neither successful nor
     * failed, that is, pending, running or paused.
     */
    private fun isDownloadInProgress(
        activity: Activity,
        apkName: String
    ): Boolean {
        var result = false
        val query = DownloadManager.Query()
        //get the download reference id stored in shared preferences.

        val downloadIds = getDownloadIds()

        if (downloadIds != null) {
            for (storedDownloadId in downloadIds) {
                query.setFilterById(storedDownloadId.toLong())
                val downloadManager =
                    activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val cursor = downloadManager.query(query)
                if (cursor != null && cursor.moveToFirst()) {
                    val status: Int =
                        cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))

                    val currentFileUrl: String =
                        cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))

                    val downloadedFileApkName = extractApkName(currentFileUrl)

                    // References for other apps are closed and skipped here, so they never affect
                    // the result.
                    if (apkName != downloadedFileApkName) {
                        cursor.close()
                        continue
                    }

                    // any matching reference in progress decides the result
                    result = result || (status != DownloadManager.STATUS_FAILED && status != DownloadManager.STATUS_SUCCESSFUL)

                    Logger.log(
                        LogGroup.INFO,
                        TAG,
                        "is download reference " + cursor + " in progress , status: " + result
                    )
                }
                cursor?.close()
            }
        }

        return result
    }

    /**
     * Scans successful tracked downloads named for apkName and returns the URI and version of the
     * best one. If the package is not installed, the first such file is returned at once.
     * Otherwise the highest version above the installed one wins; for example, with version 40
     * installed, files for 41 and 43 yield 43. Returns null when nothing qualifies.
     */
    private fun findLocalApk(
        activity: Activity,
        apkName: String
    ): Pair<Uri, Long>? {
        var bestCandidateVersion: Long = 0
        var bestCandidate: Uri? = null
        var versionCode: Long?

        val downloadIds = getDownloadIds()
        Logger.log(LogGroup.CONNECTION, TAG,"checking local files")

        if (downloadIds != null) {
            for (storedDownloadId in downloadIds) {
                val query = DownloadManager.Query()
                //get the download reference id stored in shared preferences.
                query.setFilterById(storedDownloadId.toLong())

                val downloadManager =
                    activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

                val cursor = downloadManager.query(query)

                // The finally block closes each cursor even when a continue inside the when skips
                // to the next id.
                try {
                if (cursor != null && cursor.moveToFirst()) {
                    val status: Int =
                        cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    when (status) {
                        DownloadManager.STATUS_SUCCESSFUL -> {

                            val uri: String =
                                cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))

                            versionCode = extractVersionCode(uri)

                            val currentFilePath: String =
                                cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))

                            val currentFileApkName = extractApkName(currentFilePath)

                            // Files whose names yield no version or name another app are ignored,
                            // and continue moves on to the next stored id.
                            if (versionCode == null) {
                                continue
                            }

                            if (currentFileApkName != apkName) {
                                Logger.log(LogGroup.CONNECTION, TAG,"check: found not requested apk reference $currentFileApkName, skipping")
                                continue
                            }

                            // fresh installation
                            if (!PackageUtils.isPackageInstalled(activity, apkName)) {
                                Logger.log(LogGroup.CONNECTION, TAG,"check: found for "+apkName+" apk version $versionCode , uri "+Uri.parse(uri)+" , new installation")
                                return Pair(Uri.parse(uri), versionCode)
                            }

                            val installedVersionCode =
                                PackageUtils.getInstalledVersionCode(activity, apkName)

                            if(installedVersionCode == -1L) {
                                Logger.log(LogGroup.EXCEPTION, TAG, "check: version code is invalid for $apkName")
                                continue
                            }

                            // bestCandidateVersion starts at 0, so only positive version codes can
                            // be chosen.
                            if (versionCode > bestCandidateVersion && versionCode > installedVersionCode) {
                                bestCandidateVersion = versionCode
                                bestCandidate = Uri.parse(uri)
                            }
                        }

                        DownloadManager.STATUS_FAILED -> {
                            Logger.log(LogGroup.CONNECTION, TAG,"check: failed file reference, skipping")
                        }
                        else -> {
                            Logger.log(LogGroup.CONNECTION, TAG,"check: invalid reference state")
                        }
                    }
                }
                } finally {
                    cursor?.close()
                }
            }
        }

        if (bestCandidate != null) {
            Logger.log(LogGroup.CONNECTION, TAG, "check: found for $apkName apk version $bestCandidateVersion , uri $bestCandidate")

            return Pair(bestCandidate, bestCandidateVersion)
        }

        return null
    }

    // "<apkName>_<versionCode>_.apk", also when the name holds "_" or DownloadManager renamed a
    // duplicate to "<apkName>_<versionCode>_-1.apk"
    private val APK_FILE_NAME = Regex("^(.*)_(\\d+)_(-\\d+)?\\.apk$")

    /**
     * Tries the pattern first: "app_name_42_.apk" gives 42, "app_42_-1.apk" gives 42, and greedy
     * matching makes "a_1_2_.apk" give 2. Without a match, it takes the text between the first and
     * second underscore, which must be all digits, or else returns null.
     */
    private fun extractVersionCode(uri: String): Long? {
        val fileName = uri.substringAfterLast(File.separator)
        APK_FILE_NAME.find(fileName)?.let { return it.groupValues[2].toLongOrNull() }
        return fileName.substringAfter("_", fileName).substringBefore("_").toLongOrNull()
    }

    /**
     * Uses the same pattern's first group, so "app_name_42_.apk" gives "app_name". Without a match
     * it falls back to everything before the first underscore, or to the whole file name when
     * there is none.
     */
    private fun extractApkName(uri: String): String {
        val fileName = uri.substringAfterLast(File.separator)
        APK_FILE_NAME.find(fileName)?.let { return it.groupValues[1] }
        return fileName.substringBefore("_")
    }

    /**
     * Returns false whenever a settings screen or permission dialog was launched. The user's
     * answer arrives later through the activity's result callbacks with request codes 1234 and 1,
     * so true means everything was already granted. Before API 26 the unknown-sources check is
     * skipped.
     */
    internal fun checkPermissions(activity: Activity): Boolean {
        var isAllowed = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!activity.packageManager.canRequestPackageInstalls()) {
                activity.startActivityForResult(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.packageName)
                    ),
                    1234
                )
                isAllowed = false
            }
        }
        // When read permission is missing, read and write are requested together.
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Permission is not granted
            // No explanation needed; request the permission
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ),
                1
            )

            isAllowed = false
        } else if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // only when the request above did not already ask for it
            // Permission is not granted
            // No explanation needed; request the permission
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                1
            )

            isAllowed = false
        }
        return isAllowed
    }

    /**
     * Makes the configuration and APK info requests back to back and builds the same URL that
     * downloadApk uses. The call blocks, and it returns null on any non-2xx response, missing body
     * or maintenance page.
     */
    fun getOtaApkUrl(appId: String): String? {
        val configResponse =
            ObrolioLauncherApplication.getHttpClient().newCall(configRequest).execute()
        if (configResponse.isSuccessful) {
            val configuration = parseConfiguration(configResponse.body?.string())

            if (configuration == null) {
                Logger.log(LogGroup.CONNECTION, TAG, "ota configuration is null")
                return null
            }
            val apkInfoResponse = ObrolioLauncherApplication.getHttpClient()
                .newCall(buildApkInfoRequest(appId)).execute()
            if (apkInfoResponse.isSuccessful) {
                val apkInfo = parseApkInfo(apkInfoResponse.body?.string())

                if (apkInfo == null) {
                    Logger.log(LogGroup.CONNECTION, TAG, "ota apkInfo is null")
                    return null
                }
                return configuration.apkRepoUrl + "apks/" + apkInfo.apkName + ".apk"
            }

            Logger.log(LogGroup.CONNECTION, TAG, "acme server error message: " + apkInfoResponse.message)
        } else {
            Logger.log(LogGroup.CONNECTION, TAG, "acme server error message: " + configResponse.message)
        }
        return null
    }

    /**
     * Starts a new set when none is stored yet, and a duplicate id collapses into the existing
     * entry.
     */
    fun addDownloadId(downloadId: String) {
        val downloadIds = Preferences.getStringSet("downloadIds", null)?: HashSet<String>()
        downloadIds.add(downloadId)
        Preferences.putStringSet("downloadIds", downloadIds)
    }

    /**
     * Expects the set to exist, as it does for any id obtained from getDownloadIds.
     */
    fun removeDownloadId(downloadId: String) {
        val downloadIds = Preferences.getStringSet("downloadIds", null)!!
        downloadIds.remove(downloadId)
        Preferences.putStringSet("downloadIds", downloadIds)
    }

    /**
     * Null means no download was ever recorded, and every caller treats that as no ids.
     */
    fun getDownloadIds(): Set<String>? {
        return Preferences.getStringSet("downloadIds", null)
    }

    /**
     * From API 24 a file URI handed to another app throws FileUriExposedException, so a
     * FileProvider content URI is built instead; its authority must match a provider declared in
     * the manifest, and both arguments must be non-null there.
     */
    fun getApkUri(context: Context?, fileToInstall: File?): Uri {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(
                context!!,
                "com.obrolio.roadSafetyChecklist.provider",
                fileToInstall!!
            )
        } else Uri.fromFile(fileToInstall)
    }

    /**
     * Parsing is skipped for a maintenance page, since that HTML would not map to Configuration;
     * exceptions from the mapper on other malformed text reach the caller.
     */
    private fun parseConfiguration(response: String?): Configuration? {
        if (response == null) {
            Logger.log(LogGroup.CONNECTION, TAG, "ota configuration response body is missing")
            return null
        }

        if (isMaintenanceResponse(response)) return null

        return ObrolioLauncherApplication.jsonMapper.readValue(response, Configuration::class.java)
    }

    /**
     * Uses the same maintenance gate as parseConfiguration, but maps the body to Apk.
     */
    private fun parseApkInfo(response: String?): Apk? {
        if (response == null) {
            Logger.log(LogGroup.CONNECTION, TAG, "ota apkInfo response body is missing")
            return null
        }

        if (isMaintenanceResponse(response)) return null

        return ObrolioLauncherApplication.jsonMapper.readValue(response, Apk::class.java)
    }

    /**
     * A body counts as the maintenance page only when both markers appear, so a payload that
     * mentions just one of them still parses.
     */
    private fun isMaintenanceResponse(response: String): Boolean {

        if (response.contains("stylesheet-gn.css") && response.contains("Maintenance")) {
            Logger.log(LogGroup.CONNECTION, TAG, "acme server is in maintenance mode")
            return true
        }
        return false
    }
}

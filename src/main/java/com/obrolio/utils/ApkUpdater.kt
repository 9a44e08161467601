/*
 * Fetches configuration and APK metadata from the server as JSON, and handles downloading and
 * installing APKs through the system DownloadManager. enqueueDownload stores each download id with
 * its app id in pendingDownloads and registers one completion receiver the first time it runs.
 * That receiver clears the entry and the app's state in GnAppManagerAdapter.hmAppState. On success
 * it also records the local file URI in downloadedApkUris and passes it to installApk, which
 * starts the installer on a new thread. The package-added receiver later deletes downloaded files
 * whose paths contain the installed package's name. Both collections are returned as-is by their
 * getters, so callers work on the live state.
 */
package com.obrolio.utils

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import com.obrolio.ObrolioLauncherApplication
import com.obrolio.entities.Apk
import com.obrolio.entities.Configuration
import com.obrolio.files.StorageFolders
import com.obrolio.launchersupport.ServerEndpoints
import com.obrolio.logging.Logger
import com.obrolio.logging.Logger.LogGroup
import com.obrolio.widgets.internal.GnAppManagerAdapter
import okhttp3.Request
import java.io.File

object ApkUpdater {

    private val TAG = ApkUpdater::class.java.name

    /**
     * Links each DownloadManager id to the app id it was enqueued for, so the completion broadcast
     * can find the app.
     */
    private val pendingDownloads = HashMap<Long, String>()
    /**
     * Local URIs of finished APK downloads, kept so each file can be deleted once its package is
     * installed.
     */
    private val downloadedApkUris = HashSet<Uri>()

    fun getPendingDownloads(): HashMap<Long, String> {
        return pendingDownloads
    }

    fun getDownloadedApkUris(): HashSet<Uri> {
        return downloadedApkUris
    }

    /**
     * execute() is synchronous, so the calling thread blocks until the answer arrives. The method
     * returns null for a failed status, for the maintenance page, or for any exception.
     */
    fun fetchConfiguration(): Configuration? {
        try {
            val request = Request.Builder()
                .addHeader("Accept", "application/json")
                .addHeader("Content-Type", "application/json")
                .url(ServerEndpoints.getServerConfigForPath("api/general/configuration/all").url)
                .get()
                .build()

            val response = ObrolioLauncherApplication.getHttpClient().newCall(request).execute()
            if (response.isSuccessful) {
                val resultString = response.body?.string()
                // a maintenance page is returned instead of JSON while the server is down
                if (resultString?.contains("stylesheet-gn.css") == true && resultString.contains("Maintenance")) {
                    Logger.log(LogGroup.CONNECTION, TAG, "acme server is in maintenance mode")
                } else {
                    return ObrolioLauncherApplication.jsonMapper.readValue(resultString, Configuration::class.java)
                }
            }
            // Reached only when nothing was returned, that is on a failed status or on the
            // maintenance page.
            response.close()
        } catch (e: Exception) {
            // an unreachable server or unreadable answer counts as no configuration
            e.printStackTrace()
        }
        return null
    }

    /**
     * Uses the same request and maintenance check as fetchConfiguration, but the path-encoded app
     * id is appended to the info endpoint and the body is read as an Apk.
     */
    fun fetchApkInfo(appId: String): Apk? {
        try {
            val request = Request.Builder()
                    .addHeader("Accept", "application/json")
                    .addHeader("Content-Type", "application/json")
                    .url(ServerEndpoints.getServerConfigForPath("api/apk/info/").url + PackageUtils.encodePath(appId))
                    .get()
                    .build()
            val response = ObrolioLauncherApplication.getHttpClient().newCall(request).execute()
            if (response.isSuccessful) {
                val resultString = response.body?.string()
                if (resultString?.contains("stylesheet-gn.css") == true && resultString.contains("Maintenance")) {
                    Logger.log(LogGroup.CONNECTION, TAG, "acme server is in maintenance mode")
                } else {
                    return ObrolioLauncherApplication.jsonMapper.readValue(resultString, Apk::class.java)
                }
            }
            response.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Tries the market: scheme first and falls back to the web page for the same id. If the
     * fallback also fails, the exception reaches the caller.
     */
    fun openInPlayStore(context: Context, appId: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PackageUtils.encodePath(appId))))
        } catch (e: android.content.ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + PackageUtils.encodePath(appId))))
        }
    }

    /**
     * Created and registered once, on the first enqueueDownload, and then shared by all later
     * downloads.
     */
    private var downloadCompleteReceiver: BroadcastReceiver? = null

    fun enqueueDownload(activity: Activity, uri: Uri, appId: String) {
        // the receiver that hands finished downloads to the installer, registered with the first one
        if (downloadCompleteReceiver == null) {
            downloadCompleteReceiver = createDownloadCompleteReceiver()
            // Registered on the application context, so the receiver is not tied to the lifetime
            // of the activity that started the download.
            activity.applicationContext.registerReceiver(downloadCompleteReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        }
        val request = DownloadManager.Request(uri)
        request.setTitle("$appId.apk")
        request.setMimeType("application/vnd.android.package-archive")
        // The file goes to the public Downloads folder as the app id plus .apk. The completion
        // handler reads the real path back from COLUMN_LOCAL_URI.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "$appId.apk")
        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // enqueue returns the id that the completion broadcast later carries in EXTRA_DOWNLOAD_ID.
        val reference = manager.enqueue(request)
        pendingDownloads[reference] = appId
        Logger.log(LogGroup.CONNECTION, TAG, "downloading apk: $reference")
    }

    fun createDownloadCompleteReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action != null && intent.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {

                    // Falls back to -1 when the extra is missing.
                    val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)

                    val query = DownloadManager.Query()
                    query.setFilterById(id)
                    val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    val cursor = manager.query(query)

                    // Only the first row is read, because the query filters on a single id.
                    if (cursor != null && cursor.moveToFirst()) {

                        // Read for every status, but used only in the failure and other-status
                        // logs.
                        val downloadError = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))

                        when (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {

                            DownloadManager.STATUS_FAILED -> {
                                GnAppManagerAdapter.hmAppState.remove(pendingDownloads[id])
                                pendingDownloads.remove(id)
                                Logger.log(LogGroup.CONNECTION, TAG, "download failed : $downloadError")
                            }

                            DownloadManager.STATUS_SUCCESSFUL -> {

                                Logger.log(LogGroup.CONNECTION, TAG, "download complete")

                                // Ids not present in pendingDownloads are ignored, including ones
                                // already cleared by an earlier broadcast.
                                if (pendingDownloads.containsKey(id)) {
                                    GnAppManagerAdapter.hmAppState.remove(pendingDownloads[id])
                                    pendingDownloads.remove(id)

                                    val uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))

                                    // The cursor is closed here because this early return skips
                                    // the close at the end.
                                    if (uriString == null) {
                                        Logger.log(LogGroup.CONNECTION, TAG, "can not get version from downloaded file. aborting")
                                        cursor.close()
                                        return
                                    }

                                    // Recorded before installing, so the package-added receiver
                                    // can find and delete the file after installation.
                                    downloadedApkUris.add(Uri.parse(uriString))

                                    val apkUri = Uri.parse(uriString)
                                    installApk(apkUri)
                                }

                            }

                            else -> {
                                // Any other status also clears the entry, so a later success
                                // broadcast for the same id would fail the containsKey check and
                                // be ignored.
                                GnAppManagerAdapter.hmAppState.remove(pendingDownloads[id])
                                pendingDownloads.remove(id)
                                Logger.log(LogGroup.CONNECTION, TAG, "download problem : $downloadError")
                            }
                        }
                    }
                    // Closes the cursor on every path except the early return, which closes it
                    // itself.
                    cursor?.close()
                }
            }
        }
    }

    fun createPackageAddedReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {

                if (intent.action != null && intent.action == Intent.ACTION_PACKAGE_ADDED) {

                    // The data URI has the form package:<name>, so the scheme-specific part is the
                    // package name. The !! throws if the broadcast carries no data.
                    val installedPackageInfo = intent.data!!
                    // For package:com.foo.bar this gives com.foo.bar, which the next step cuts to
                    // foo.bar. A name with no dot stays whole, because indexOf gives -1 and
                    // substring then starts at 0.
                    val ssp = installedPackageInfo.encodedSchemeSpecificPart

                    // package name without its first segment
                    val installedPackage = ssp.substring(ssp.indexOf(".") + 1, ssp.length)

                    // The loop walks a copy because it removes entries from downloadedApkUris,
                    // which would otherwise throw ConcurrentModificationException.
                    val currentUris = HashSet(downloadedApkUris)

                    for (uri in currentUris) {

                        val path = uri.path

                        // A substring test on the path, which matches because enqueueDownload
                        // names the file after the app id.
                        if (path != null && path.contains(installedPackage)) {
                            try {
                                // delete() signals failure by returning false rather than
                                // throwing, so the URI leaves the set either way.
                                File(path).delete()
                                downloadedApkUris.remove(uri)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on a file that exists on disk. The intent carries the URI returned by
     * DownloadUpdateApkService.getApkUri rather than the raw file path.
     */
    fun installApk(apkUri: Uri) {
        val file = File(apkUri.path)
        if (file.exists()) {
            val apkInstallIntent = Intent(Intent.ACTION_VIEW)
            apkInstallIntent.setDataAndType(DownloadUpdateApkService.getApkUri(ObrolioLauncherApplication.instance.applicationContext, file), "application/vnd.android.package-archive")
            // Required because the activity is started from the application context, not from an
            // activity.
            apkInstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Lets the installer read the file behind the URI.
            apkInstallIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // a missing installer is caught inside the runner's thread
            Thread(ApkInstallRunner(apkInstallIntent)).start()

        } else {
            // A missing file is only logged; nothing is retried.
            Logger.log(LogGroup.INFO, TAG, "File for install does not exist: " + file.path)
        }
    }

}

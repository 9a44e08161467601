/*
 * Shows a one-screen prompt that moves the user to a separately installed app, with texts from
 * StringResources and the app name looked up under the appId passed in the launching intent. The
 * "isAppStoreGoogle" extra picks one of two flows. The Google flow only launches the package built
 * from appId. The other flow downloads and installs an APK through DownloadUpdateApkService and
 * relabels the button as its callbacks arrive. A download receiver is registered at most once and
 * unregistered in onDestroy, and each resume closes the screen once the target app is installed.
 */
package com.obrolio.activities

import android.content.BroadcastReceiver
import android.os.Bundle
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import com.obrolio.R
import com.obrolio.entities.ObrolioApp
import com.obrolio.logging.Logger
import com.obrolio.resources.StringResources
import com.obrolio.storage.StorageHandler
import com.obrolio.utils.DownloadUpdateApkService
import com.obrolio.utils.PackageUtils
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import org.apache.commons.lang3.StringEscapeUtils

class MigrateToApkActivity : AppCompatActivity() {

    /**
     * Both views are looked up in onCreate after setContentView, so the prompt methods must only
     * run after that lookup.
     */
    private var messageView: MaterialTextView? = null
    private var actionButton: MaterialButton? = null

    /**
     * Stays null until the first download-flow click that passes the permission check, and is kept
     * so onDestroy can unregister it.
     */
    var receiver: BroadcastReceiver? = null
    var appId: String? = null
        private set
    /**
     * Defaults to true like the intent lookup below, so a missing extra selects the Google prompt.
     */
    private var isGoogleStore : Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportActionBar?.hide()
        setContentView(R.layout.migrate_to_apk)

        // StorageHandler is a shared singleton: it is created with this activity as its context on
        // first use and rebound to this activity otherwise.
        if (StorageHandler.instance == null) {
            StorageHandler.getInstance(this)
        } else {
            StorageHandler.instance.setContext(this)
        }

        // The dollar sign is escaped, so the key is the literal text $defaultApp; the window
        // background changes only when a drawable is found.
        StringResources.getInstance().getDrawable(ObrolioApp("\$defaultApp"), "@drawable/background")?.let {
            window.setBackgroundDrawable(it.drawable)
        }

        isGoogleStore = intent.getBooleanExtra("isAppStoreGoogle", true)
        // When the extra is missing, appId stays null and a download-flow click stops after the
        // permission check.
        intent.getStringExtra("appId")?.let { appId = it }
        messageView = findViewById(R.id.migrateToApkText)
        actionButton = findViewById(R.id.migrateToApkButton)

        if (isGoogleStore) showGooglePrompt()
        else showOtaPrompt()
    }

    private fun showGooglePrompt() {
        val template = StringResources.getInstance().getString("@string/\$migrateToApkTitleGoogle")
        val appName = StringResources.getInstance().getString(ObrolioApp(appId), "@string/appName")
        // The app name fills the template's format placeholder, then Java escapes in the resource
        // text are turned into real characters before the result is parsed as HTML.
        val messageString = StringEscapeUtils.unescapeJava(String.format(template, appName))

        messageView?.text = HtmlCompat.fromHtml(messageString, HtmlCompat.FROM_HTML_MODE_LEGACY)
        actionButton?.text = StringResources.getInstance().getString("@string/\$migrateToApkButtonProceed")

        actionButton?.setOnClickListener {
            // The package is a fixed prefix plus appId, so appId "notes" gives com.obrolio.notes.
            val packageName = "com.obrolio.$appId"
            PackageUtils.launchApp(this, packageName)
        }
    }

    private fun showOtaPrompt() {
        val template = StringResources.getInstance().getString("@string/\$migrateToApkTitleOta")
        val appName = StringResources.getInstance().getString(ObrolioApp(appId), "@string/appName")
        val messageString = StringEscapeUtils.unescapeJava(String.format(template, appName))

        messageView?.text = HtmlCompat.fromHtml(messageString, HtmlCompat.FROM_HTML_MODE_LEGACY)
        actionButton?.text = StringResources.getInstance().getString("@string/\$migrateToApkButtonStart")

        // The label changes are posted through runOnUiThread because the download events are not
        // assumed to arrive on the main thread.
        val callback = object : DownloadUpdateApkService.DownloadCallback {
            override fun onDownloadStart() {
                runOnUiThread {
                    (actionButton as MaterialButton).text =
                        StringResources.getInstance().getString("@string/\$migrateToApkButtonDownloading")
                }
            }

            override fun onInstallReady() {
                runOnUiThread {
                    (actionButton as MaterialButton).text =
                        StringResources.getInstance().getString("@string/\$migrateToApkButtonInstalling")
                }
            }
        }

        actionButton?.setOnClickListener {
            // While checkPermissions reports false, a click does nothing else.
            if (DownloadUpdateApkService.checkPermissions(this)) {
                // Only register if not already registered
                if (null == receiver) {
                    receiver = DownloadUpdateApkService.registerDownloadReceiver(this, callback)
                }

                appId?.let { appId ->
                    Logger.log(Logger.LogGroup.EXCEPTION, TAG, "Starting app download check for $appId")
                    (it as MaterialButton).text = StringResources.getInstance().getString("@string/\$migrateToApkButtonChecking")
                    DownloadUpdateApkService.startCheck(this, appId)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning after the target app was installed closes this
        // screen.
        if (PackageUtils.isAppInstalled(this, intent.getStringExtra("appId"))) {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        receiver?.let {
            DownloadUpdateApkService.unregisterDownloadReceiver(this, it)
        }
    }

    companion object {
        private val TAG = MigrateToApkActivity::class.java.name
    }
}

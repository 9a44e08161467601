/*
 * Hosts the settings screen by placing a PreferencesFragment in the settings container, and each
 * preference that names a fragment opens that fragment on top with a back stack entry. The dialog
 * and input-field properties are public vars that this class only reads. While a dialog shows,
 * startNfcListening builds a LocaleUpdater whose NfcEventHandler writes scanned tag ids into
 * whichever fields are set. NFC intents delivered to the activity are forwarded to the current
 * LocaleUpdater. onActivityResult writes exported data to the document the user picked, and the
 * request code selects what is written: a database file, a text export, a backup or the zipped
 * cache.
 */
package com.obrolio.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.obrolio.R
import com.obrolio.android.nfcservice.LocaleUpdater
import com.obrolio.android.nfcservice.NfcData
import com.obrolio.android.nfcservice.types.NfcAlertType
import com.obrolio.android.service.events.ServiceEvent
import com.obrolio.android.service.events.ServiceEventListener
import com.obrolio.android.service.listeners.ServiceEventSource
import com.obrolio.android.service.listeners.ServiceListener
import com.obrolio.files.AppFiles
import com.obrolio.files.DatabaseInitializer
import com.obrolio.logging.Logger
import com.obrolio.services.KioskService
import com.obrolio.services.NfcActions
import com.obrolio.utils.ArrayUtils
import com.obrolio.utils.DatabaseFiles
import org.apache.commons.io.IOUtils
import org.zeroturnaround.zip.ZipUtil
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.charset.Charset

class PreferencesActivity : AppCompatActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback, ServiceEventSource {
    var dialog: AlertDialog? = null
    var nfcManager: LocaleUpdater? = null
    var tagInput: EditText? = null
    var pinInput: EditText? = null
    var passwordInput: EditText? = null
    var confirmInput: EditText? = null
    /**
     * Holds the raw id of the last scanned tag, while the password field shows the formatted form;
     * it stays empty until a tag fills the tag, PIN and password fields.
     */
    var pendingTagId: String = ""
    /**
     * Assigned in onCreate, and reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var inputMethodManager: InputMethodManager


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        Logger.log(Logger.LogGroup.ACTIVITY, TAG, "onCreate()")

        // Hide the status bar, but only in kiosk mode
        if (KioskService.isKioskActive(this)) {
            // Passing the flag as both value and mask sets only the fullscreen bit and leaves the
            // other window flags unchanged.
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager

        // registeredIds lives in the companion object, so it is created once per process and
        // shared by every instance, including recreated ones.
        if (registeredIds == null) {
            registeredIds = HashSet()
        }

        // Show the preferences fragment
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.settings, PreferencesFragment())
            .commit()
        val colorDrawable = ColorDrawable(Color.parseColor("#222222"))
        val actionBar = supportActionBar
        // The !! requires the theme to supply an action bar and throws if it is absent.
        actionBar!!.setBackgroundDrawable(colorDrawable)
    }

    override fun onResume() {
        super.onResume()
        // NFC listening restarts only while a dialog is open. Each call stops the previous listener and builds a new one.
        if (dialog != null && dialog!!.isShowing) {
            // Restart Nfc listener
            startNfcListening()
        }
    }

    override fun onDestroy() {
        // The reader is stopped before the reference is dropped so that it does not keep running
        // after the activity is gone.
        nfcManager?.stopService()
        nfcManager = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleNewIntent(intent)
    }

    override fun handleNewIntent(newIntent: Intent) {
        // With no LocaleUpdater yet, the intent is dropped.
        nfcManager?.passNfcIntent(newIntent)
    }

    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        // Instantiate the new Fragment
        val args = pref.extras
        // pref.fragment holds a class name, which the factory instantiates with this activity's
        // class loader; the preference extras become the new fragment's arguments.
        val fragment = supportFragmentManager.fragmentFactory.instantiate(
            classLoader,
            pref.fragment
        )
        fragment.arguments = args
        // The calling fragment becomes the target, with request code 0.
        fragment.setTargetFragment(caller, 0)
        // Show the new Fragment
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.settings, fragment)
            .addToBackStack(null)
            .commit()
        // The activity title becomes the title of the opened preference.
        title = pref.title
        return true
    }

    fun startNfcListening() {
        // Any earlier listener is stopped first, so only one LocaleUpdater reads tags at a time.
        nfcManager?.stopService()
        nfcManager = LocaleUpdater(this).also {
            NfcActions.applyMessages(it)
            it.setReadingInterval(5)

            // All settings are applied before startService: enabled, no sound, vibration alert,
            // and the handler that fills the input fields.
            it.isEnabled = true
            it.setSoundEnabled(false)
            it.alertType = NfcAlertType.VIBRATE
            it.addEventListener(NfcEventHandler())
            it.startService()
        }
    }

    override fun onBackPressed() {
        // Back pops one nested preference screen at a time and leaves the activity only at the
        // root.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Writes exported data to the location chosen by the user
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Null data, as from a cancelled picker, ends the handling for every request code.
        if (data == null) return  // Handle null data gracefully
        val uri = data.dataString
        when (requestCode) {
            // Code 9 copies the file from DatabaseFiles into the chosen document and then deletes
            // the source; when an exception is thrown, the delete is skipped and the file stays.
            9 -> {
                Logger.log(TAG, "Log dump uri result")
                if (resultCode == Activity.RESULT_OK) {
                    if (uri != null) {
                        val fromFile = DatabaseFiles.getDatabaseFile()
                        val toUri = Uri.parse(uri)
                        try {
                            FileInputStream(fromFile).use { input ->
                                contentResolver.openOutputStream(toUri).use { out -> IOUtils.copy(input, out) }
                            }
                            fromFile.delete()
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
            // Codes 12, 13 and 14 run only for RESULT_OK with a uri; the streams are closed after writing.
            12 -> {
                // Export database content as text
                if (resultCode == Activity.RESULT_OK && uri != null) {
                    // The whole text export is built in memory before the output is opened, then
                    // written as UTF-8.
                    val content = DatabaseInitializer.exportAsText(AppFiles.getFilesDirectory(), 1)
                    val output_db = Uri.parse(uri)
                    try {
                        contentResolver.openOutputStream(output_db)?.use { IOUtils.write(content, it, Charset.forName("UTF-8")) }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
            13 -> {
                // Copy the database backup to the chosen file
                if (resultCode == Activity.RESULT_OK && uri != null) {
                    // When getBackupFile returns null, nothing is written and the user gets no
                    // message.
                    val dbUri = DatabaseInitializer.getBackupFile(AppFiles.getDatabaseDirectory())
                    if (dbUri != null) {
                        try {
                            FileInputStream(dbUri).use { input ->
                                contentResolver.openOutputStream(Uri.parse(uri))?.use { IOUtils.copy(input, it) }
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
            14 -> if (resultCode == Activity.RESULT_OK && uri != null) {
                try {
                    // The cache directory is zipped straight into the output stream, with no
                    // temporary file.
                    contentResolver.openOutputStream(Uri.parse(uri))?.use { ZipUtil.pack(AppFiles.getCacheDirectory(), it) }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun addServiceListener(listener: ServiceListener) {
    }

    // Fills the input fields with the id of a scanned NFC tag
    inner class NfcEventHandler : ServiceEventListener {
        /**
         * The cast expects every event to carry NfcData, and an empty tag id is ignored.
         */
        override fun onServiceResult(event: ServiceEvent) {
            val data = event.data as NfcData
            if (data.tagId != "") {
                // The tag, PIN and password group comes first: when all three are set,
                // confirmInput is not filled even if it is set as well.
                if (tagInput != null && pinInput != null && passwordInput != null) {
                    // Clear earlier input
                    tagInput!!.setText("")
                    pinInput!!.setText("")
                    tagInput!!.error = null
                    pinInput!!.error = null

                    // Set password input and tag id holder
                    passwordInput!!.setText(ArrayUtils.formatTagId(data.tagId))
                    pendingTagId = data.tagId
                } else if (confirmInput != null) {
                    confirmInput!!.setText("")
                    // Unlike the password field, the confirm field gets the raw, unformatted tag
                    // id.
                    confirmInput!!.setText(data.tagId)
                }
            }
        }
    }

    companion object {
        private val TAG: String = PreferencesActivity::class.java.name
        /**
         * Shared by all instances, and only initialised in onCreate within this class.
         */
        var registeredIds: HashSet<Int>? = null
        /**
         * Binding keys of the preferences changed in the settings (401 redraw, 402 restart, 403
         * mock location), applied and cleared by LayoutActivity when the settings close.
         */
        var changedPreferences: HashSet<Int>? = null
    }
}

/*
 * Runs the splash and startup sequence that picks which app to run, prepares its configuration and
 * storage, and then hands off to LayoutActivity or to a sign-up or APK-migration screen. onCreate
 * decides the app id, sets it on the application object and deploys configuration. Each onResume
 * checks permissions and then calls startObrolioApp. That method runs on the main coroutine scope
 * and is guarded by the startInProgress flag. It opens the database, may detour through a folder
 * picker whose result returns through onActivityResult, syncs, and after a 500 ms delay launches
 * the target and finishes. In launcher builds, a broadcast receiver registered on create and
 * resume and dropped on pause and destroy handles app-removal requests.
 */
package com.obrolio.activities

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obrolio.ObrolioLauncherApplication
import com.obrolio.R
import com.obrolio.entities.Apk
import com.obrolio.entities.ObrolioApp
import com.obrolio.files.AppFiles
import com.obrolio.files.DatabaseInitializer
import com.obrolio.resources.ApplicationDatabase
import com.obrolio.resources.StringResources
import com.obrolio.launchersupport.AppInitializer
import com.obrolio.logging.AppToast
import com.obrolio.logging.Logger
import com.obrolio.receivers.BroadcastedIntentEventListener
import com.obrolio.receivers.BroadcastsIntentHandler
import com.obrolio.receivers.IntentBroadcastReceiverGateway
import com.obrolio.services.EulaService
import com.obrolio.services.KioskService
import com.obrolio.services.ReplicationService
import com.obrolio.storage.ZipConfigDeployer
import com.obrolio.storage.StorageHandler
import com.obrolio.storage.converters.DatabaseManager
import com.obrolio.storage.database.ApkMigrationChecker
import com.obrolio.storage.database.DatabaseSync
import com.obrolio.storage.database.Flags
import com.obrolio.storage.delegates.ReplicationManager
import com.obrolio.widgets.GnLogin
import com.obrolio.utils.CrashReporter
import com.obrolio.utils.DialogHelper
import com.obrolio.utils.DownloadUpdateApkService
import com.obrolio.utils.PackageUtils
import com.obrolio.utils.PermissionUtils
import com.obrolio.utils.Preferences
import com.obrolio.utils.StartupUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as its own broadcast listener, so newBroadcastIntentArrived is called by the shared
 * BroadcastsIntentHandler while this activity is registered with it.
 */
class StartActivity : AppCompatActivity(), BroadcastedIntentEventListener {
    /**
     * Parent of both scopes below, so the single cancel in onDestroy stops main-thread and IO
     * coroutines together.
     */
    private val job = Job()
    private val defaultScope = CoroutineScope(Dispatchers.Main + job)
    /**
     * Used only as a context for withContext in getApkInfo, so network or disk work for APK info
     * runs off the main thread but still dies with the activity.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO + job)

    /**
     * Set once in onCreate and never null afterwards in either build flavour; later code still
     * null-checks it and falls back to the literal "$defaultApp".
     */
    private var currentAppId: String? = null
    /**
     * Re-entrancy guard for startObrolioApp, because onResume and the permission and folder
     * callbacks can each trigger a start.
     */
    private var startInProgress = false
    /**
     * Ensures the public-folder picker prompt is shown at most once per activity instance, even if
     * startup is re-entered.
     */
    private var folderAccessRequested = false
    private var broadcastGateway: IntentBroadcastReceiverGateway? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger.log(Logger.LogGroup.ACTIVITY, logTag, "onCreate()")

        // Clears any edit mode left by a previous session before this start.
        Flags.editMode = null
        val context: Context = this
        //full screen splash in kiosk mode

        if (KioskService.isKioskActive(context)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        setContentView(R.layout.act_main_splash)
        supportActionBar?.hide()
        // Defaults are registered before anything below reads Preferences.
        StartupUtils.registerDefaults()

        EulaService.clearDialog()

        // Closing the shared handler first and then adding this activity makes sure broadcasts
        // from an earlier instance are not delivered to a stale listener.
        if (PackageUtils.isLauncherBuild()) {
            BroadcastsIntentHandler.close()
            registerBroadcastReceiver()
            BroadcastsIntentHandler.getInstance()
                .addBroadcastedIntentEventListener(this)
        }

        // An "automation" extra marks the launch so that onResume and the permission callback skip
        // the automatic startObrolioApp; the flag is removed on a normal launch so it cannot
        // persist.
        val automationTitle = getIntent().getStringExtra("automation")
        if (automationTitle != null) {
            Preferences.putBoolean("atLaunch", true)
        } else {
            Preferences.remove("atLaunch")
        }

        // Runs after the receiver and atLaunch handling, so even a duplicate launch leaves them
        // updated before it finishes.
        if (isDuplicateLaunch()) {
            finish()
            return
        }
        // The standalone build always runs the fixed app id. If that app also exists as an
        // installed package, or removal was requested through the intent extra, it broadcasts a
        // request for the launcher to drop its own copy of it.
        if (!PackageUtils.isLauncherBuild()) {
            currentAppId = "roadSafetyChecklist"
            setRunningAppInstance(ObrolioApp("roadSafetyChecklist"))
            //remove the app from the launcher if it is installed as apk or if requested
            if (PackageUtils.isAppInstalled(context, "roadSafetyChecklist")
                || intent.getBooleanExtra("removeAppFromLauncher", false)
            ) {
                val removeIntent = Intent()
                removeIntent.setAction("com.obrolio.REMOVE_OBROLIO_APP_LAUNCHER")
                removeIntent.putExtra("removeAppFromLauncherAppIdKey", "roadSafetyChecklist")
                sendBroadcast(removeIntent)
                Logger.log(Logger.LogGroup.OTHER, logTag, "sending broadcast to uninstall app: " + "roadSafetyChecklist" + " from obrolio launcher")
            }
        }else{
            // The app id comes from EXTRA_TEXT first and then from "newRootPath". If neither is
            // given, the literal "$defaultApp" is used; the backslash only escapes Kotlin string
            // templating.
            var appId = intent.getStringExtra(Intent.EXTRA_TEXT)
            if (appId == null) {
                appId =intent.getStringExtra("newRootPath")
            }

            val defaultEmaAppId = "\$defaultApp"
            if (appId == null) {
                setRunningAppInstance(ObrolioApp(defaultEmaAppId))
                currentAppId =defaultEmaAppId
            } else {
            setRunningAppInstance(ObrolioApp(appId))
                currentAppId =appId
            }
        }
        // Configuration is deployed before storage is bound and before migration runs, and all
        // three happen before onResume can begin startup.
        prepareAppConfiguration(currentAppId!!)
        initStorage()
        migrateScopedStorage()


    }

    /**
     * Creates the StorageHandler singleton on first use. Otherwise it rebinds the existing one to
     * this activity, so it does not keep the context of an earlier, finished activity.
     */
    private fun initStorage() {
        if (StorageHandler.instance == null) {
            StorageHandler.getInstance(this)
        } else StorageHandler.instance.setContext(this)
    }

    private fun prepareAppConfiguration(appId: String) {
        // A local zip in the config sets directory takes priority over bundled assets. For
        // example, "foo" with "foo.zip" present deploys that file, while "roadSafetyChecklistX"
        // without a zip deploys from assets.
        var hasZipConfig: Boolean = ZipConfigDeployer.hasLocalZip(appId)
        if (hasZipConfig) {
            var apk = AppFiles.getConfigSetsDirectory().resolveChild("$appId.zip") as File
            ZipConfigDeployer.deployZipFile(apk, appId, false)
        } else if (appId.startsWith("roadSafetyChecklist")) {
            ZipConfigDeployer.deployFromAssets(appId)
        }

        //write configuration for the default app
        ZipConfigDeployer.deployFromAssets("\$defaultApp")
    }

    /**
     * The legacy storage migration runs only for installs that already have
     * PREF_KEY_VIRGIN_LAUNCHER and are not yet marked migrated. Installs without that key are just
     * marked as migrated, so the migration never runs for them later.
     */
    private fun migrateScopedStorage() {
        if (Preferences.contains("PREF_KEY_VIRGIN_LAUNCHER")) {
            if (!Preferences.getBoolean("isScopedStorageLegacyMigrated", false)) {
                DatabaseInitializer.migrate()
            }

        } else {
            Preferences.putBoolean("isScopedStorageLegacyMigrated", true)
        }
    }

    /**
     * Check if the same app is launched again, and if the same app is running then return true
     */
    private fun isDuplicateLaunch(): Boolean {
        val obrolioLauncherApplication = ObrolioLauncherApplication.getInstance()
        val runningApp = obrolioLauncherApplication.obrolioApp

        //Check if this activity is started although the launcher App is still running
        if (getIntent().getAction() == Intent.ACTION_MAIN
                        && runningApp != null && !PackageUtils.isLauncherBuild()
                        && ((LayoutActivity.instance?.screenStack?.size ?: 0) >= 1 ||
                        LayoutActivity.instance?.hasLoginView() == true)
                        && runningApp.appId == "roadSafetyChecklist"
        ) {
            return true
        } else if (!isTaskRoot() && (getIntent().getAction() != null && getIntent().getAction() == "com.obrolio.OBROLIO_LAUNCH_ACTION")) {
            if (runningApp != null && runningApp.appId == getIntent().getStringExtra(Intent.EXTRA_TEXT)) {
                return true
            }
        }
        return false
    }

    private fun startObrolioApp() {
        defaultScope.launch {
            //start the given app
            if (isStartInProgress(this@StartActivity)) {
                return@launch
            }
            //Hold an "appStart" state for duration of start process
            setStartInProgress(this@StartActivity, true)
            val _appId = this@StartActivity.getIntent().getStringExtra(Intent.EXTRA_TEXT)
            //apps ending with "$module" are not started
            if (_appId != null && _appId.endsWith("\$module")) {
                DialogHelper.createSingleButtonDialog(
                        this@StartActivity, StringResources.getInstance()
                        .getString("@string/\$msgBoxUpdateInstallerTitle"),
                        -1,
                        "",
                        StringResources.getInstance()
                        .getString("@string/\$msgBoxUpdateInstallerButton"),
                        { _, _ -> this@StartActivity.finish() }).show()
                return@launch
            }

            if (PackageUtils.isLauncherBuild()){
                //migrate apps from launcher to apk if app is available as apk
                if (this@StartActivity.migrateToApk(currentAppId)) {
                    this@StartActivity.finish()
                    return@launch
                }
            }



            // The database has to be opened and loaded before the data service, replication and
            // the initializer below use it.
            ApplicationDatabase.getInstance().open()
            ApplicationDatabase.getInstance().load()

            // Writes the default only when the key is missing, so an existing user choice is kept.
            if (!Preferences.contains("PREF_KEY_AUTOMATIC_CRASHES")) {
                Preferences.putBoolean("PREF_KEY_AUTOMATIC_CRASHES", false)
            }

            //prepare for automated crash logging
            Thread.setDefaultUncaughtExceptionHandler(CrashReporter())
            StorageHandler.getInstance(this@StartActivity)

            val localStorage = StorageHandler.getInstance()
            localStorage.getDataService().prepare()

            ReplicationService.start(this@StartActivity)

            //prepare shared public-folder access in dev mode
            val isDevelopMode = Preferences.getBoolean("PREF_KEY_DEVELOP_MODE", false)
            // In develop mode with no stored folder URI, the start flag is cleared first so that
            // the run triggered by onActivityResult is not blocked by the guard. Because nothing
            // sets the flag again before the check below, this pass stops once the prompt is
            // shown.
            if (isDevelopMode && Preferences.getString("sharedFolderAccess", null) == null) {
                setStartInProgress(this@StartActivity, false)

                if (isFolderAccessRequested(this@StartActivity)) {
                    return@launch
                }

                try {
                    DialogHelper.createSingleButtonDialog(
                        this@StartActivity,
                        StringResources.getInstance().getString("@string/\$msgBoxSelectPublicFolderSummary"),
                            -1,
                            StringResources.getInstance().getString("@string/\$msgBoxSelectPublicFolderTitle"),
                            StringResources.getInstance().getString("@string/\$msgBoxSelectPublicFolderButton"),
                            { _, _ ->
                                val intent = Intent("android.intent.action.OPEN_DOCUMENT_TREE")
                                // The grant flags, including the persistable one, let
                                // onActivityResult take a lasting read/write permission on the
                                // chosen tree. Request code 56789 is matched there.
                                intent.setFlags(
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                                )
                                this@StartActivity.startActivityForResult(intent, 56789)
                            }
                    ).show()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

                setFolderAccessRequested(this@StartActivity, true)
                if (!isStartInProgress(this@StartActivity)) {
                    return@launch
                }
            }

            //init app AppInitializer
            val initializer = AppInitializer(this@StartActivity)
            initializer.initialize()

            var dialog: ProgressDialog? = null
            // The presence of PREF_KEY_VIRGIN_LAUNCHER decides whether a progress dialog is shown
            // while the database syncs.
            val migrationIsRequired = Preferences.contains("PREF_KEY_VIRGIN_LAUNCHER")

            //show progress dialog on first launch
            if (migrationIsRequired) {
                try {
                    // If creating the dialog throws, dialog stays null. The later show() then
                    // fails on null and is caught, so startup goes on without a dialog.
                    dialog = DialogHelper.createProgressDialog(
                            this@StartActivity,
                            StringResources.getInstance().getString("@string/\$msgBoxDatabaseInitialization"),
                            0,
                            false,
                            0,
                            0
                    )
                } catch (ex: Exception) {
                }
                try {
                    dialog!!.show()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

            // A val copy lets the nested runnables below capture the dialog.
            val progressDialog = dialog
            
            // The worker thread only posts back to the main looper, so DatabaseSync.sync itself
            // runs on the main thread, after the current coroutine step has returned.
            Thread(Runnable {
                val handler = Handler(Looper.getMainLooper())
                handler.post(Runnable {
                    // Start synchronization
                    DatabaseSync.sync()

                    if (progressDialog != null) {
                        progressDialog.dismiss()
                    }

                    // launch LayoutActivity
                    Thread(Runnable {
                        val handler2 = Handler(this@StartActivity.getMainLooper())
                        handler2.postDelayed({
                            val isFlagSet = isFlagSet(this@StartActivity)

                            // A stored replication key for the logged-in user and the current app
                            // marks the first launch as done by setting the value to
                            // "virginSuccess".
                            if (isFlagSet) {
                                Preferences.putString("PREF_KEY_VIRGIN_LAUNCHER", "virginSuccess")
                            }

                            Preferences.putLong("repTimeStamp", System.currentTimeMillis())
                            if (currentAppId == null) {
                                // The start time and the started app id are saved under "aa", with
                                // "$default" when no id is set.
                                Preferences.putString("aa", "\$default")
                                Logger.log(logTag, "Started app: \$default")
                            } else {
                                Preferences.putString("aa", currentAppId)
                                Logger.log(logTag, "Started app: $currentAppId")
                            }

                            applyLocale(this@StartActivity)

                            val activityIntent = Intent(this@StartActivity, LayoutActivity::class.java)
                                    .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                            // Real app ids take this branch. Ids containing "$module:" or
                            // "$defaultApp" skip it and go to launchTarget, which also deploys
                            // their configuration from assets.
                            if (currentAppId != null && !currentAppId!!.contains("\$module:")
                                    && !currentAppId!!.contains("\$defaultApp")) {
                                setRunningApp(this@StartActivity, ObrolioApp(currentAppId!!))
                                val appDir = AppFiles.getAppsDirectory()
                                // When the app's folder is missing, a sign-up redirect is tried
                                // first. Otherwise a not-installed toast is shown, the dialog is
                                // dismissed if the activity still exists, and the activity
                                // finishes without launching LayoutActivity.
                                if (!appDir.resolveFolder(currentAppId!!).exists()) {
                                    setRunningApp(this@StartActivity, ObrolioApp(currentAppId!!))
                                    if (redirectToSignUpIfNeeded(this@StartActivity)) {
                                        return@postDelayed
                                    }
                                    try {
                                        if (!this@StartActivity.isDestroyed) {
                                            AppToast.makeText(this@StartActivity, "@string/\$gnObrolioLauncherAppIsNotInstalled",
                                                StringResources.getInstance().getString("@string/\$gnObrolioLauncherAppIsNotInstalled"), Toast.LENGTH_LONG)
                                                .show()
                                        }
                                    } catch (ex: Exception) {
                                        ex.printStackTrace()
                                    }

                                    if (progressDialog != null && progressDialog.isShowing) {
                                        try {
                                            if (!this@StartActivity.isDestroyed) {
                                                progressDialog.dismiss()
                                            }
                                        } catch (ex: Exception) {
                                            ex.printStackTrace()
                                        }
                                    }
                                    this@StartActivity.finish()
                                    return@postDelayed
                                }

                                // A "newRootPath" extra overrides the running app set just above.
                                if (this@StartActivity.getIntent().getStringExtra("newRootPath") != null) {
                                    setRunningApp(this@StartActivity, ObrolioApp(this@StartActivity.getIntent().getStringExtra("newRootPath")))
                                }
                                if (redirectToSignUpIfNeeded(this@StartActivity)) {
                                    return@postDelayed
                                }

                                // The intent uses SINGLE_TOP and NEW_TASK, so an existing
                                // LayoutActivity on top receives the intent again rather than a
                                // new copy being created.
                                this@StartActivity.startActivity(activityIntent)

                                if (progressDialog != null && progressDialog.isShowing) {
                                    try {
                                        if (!this@StartActivity.isDestroyed) {
                                            progressDialog.dismiss()
                                        }
                                    } catch (ex: Exception) {
                                        ex.printStackTrace()
                                    }
                                }
                                this@StartActivity.finish()
                                return@postDelayed
                            }
                            if (redirectToSignUpIfNeeded(this@StartActivity)) {
                                return@postDelayed
                            }

                            this@StartActivity.launchTarget(progressDialog, activityIntent)
                        },500)

                    }).start()
                })


            }).start()
        }
    }


    /**
     * Returns false when no user is logged in or no app id is set. Otherwise it checks whether the
     * preference key built from the user id and app id exists.
     */
    private fun isFlagSetInPrefs(): Boolean {
        val user = GnLogin.loggedInUser ?: return false
        return Preferences.contains(ReplicationManager.buildPrefKey(user.userId, currentAppId ?: return false))
    }

    /**
     * launch target activity
     */
    private fun launchTarget(
        dialog: ProgressDialog?,
        activityIntent: Intent
    ) {
        //write configuration for app
        ZipConfigDeployer.deployFromAssets(currentAppId)

        if (intent.getStringExtra("newRootPath") != null) {
            setRunningAppInstance(ObrolioApp(intent.getStringExtra("newRootPath")))
        }

        startActivity(activityIntent)

        if (dialog != null && dialog.isShowing) {
            try {
                if (!isDestroyed) {
                    dialog.dismiss()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        finish()
    }



    /**
     * Runs only when the locale preference is empty or "default". An empty value is filled from
     * the device language if it appears in locale_values, with Arabic stored as "eg", or else from
     * DEFAULT_LOCALE. For example, a device set to "fr" with "fr" listed stores "fr". A value of
     * "default" becomes "de". In both cases the result is applied to the application.
     */
    private fun updateLocalePreference() {
        if (Preferences.getString("PREF_KEY_LOCALE", "") == "") {
            val applocale = getResources().getConfiguration().locale
            var isFound = false
            for (locale in StringResources.getInstance().getStringArray("@array/locale_values")) {
                // The Arabic check sits inside the loop, so it only matches when locale_values has
                // at least one entry; with an empty array, DEFAULT_LOCALE is used.
                if (applocale.getLanguage() == "ar") {
                    isFound =true
                    Preferences.putString("PREF_KEY_LOCALE", "eg")
                    break
                }else if (applocale.getLanguage() == locale) {
                    isFound =true
                    Preferences.putString(
                        "PREF_KEY_LOCALE",
                        applocale.getLanguage()
                    )
                    break
                }
            }
            if (!isFound) {
                Preferences.putString("PREF_KEY_LOCALE", StringResources.DEFAULT_LOCALE.getCode())
            }
            ObrolioLauncherApplication.setLocale(
                Preferences.getString(
                    "PREF_KEY_LOCALE",
                    StringResources.DEFAULT_LOCALE.getCode()
                )
            )
        } else if (Preferences.getString("PREF_KEY_LOCALE", "") == "default") {
            Preferences.putString("PREF_KEY_LOCALE", "de")
            ObrolioLauncherApplication.setLocale(
                Preferences.getString(
                    "PREF_KEY_LOCALE",
                    StringResources.DEFAULT_LOCALE.getCode()
                )
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Request code 100 matches the onResume request. Startup continues only if PermissionUtils
        // reports success and this is not an automation launch.
        if (requestCode == 100) {
            if (PermissionUtils.onRequestPermissionsResult(
                    requestCode,
                    permissions,
                    grantResults
                )
            ) {
                val temp = Preferences.getBoolean("atLaunch", false)
                if (temp) return

                this.startObrolioApp()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 56789) {
            if (resultCode == RESULT_OK) {
                val isDevelopMode = Preferences.getBoolean("PREF_KEY_DEVELOP_MODE", false)
                if (isDevelopMode) {
                    // The picked tree URI is kept as a string. takePersistableUriPermission only
                    // takes the read and write bits, so the returned flags are masked down to
                    // those.
                    Preferences.putString("sharedFolderAccess", data?.data.toString())
                    this.getContentResolver().takePersistableUriPermission(
                        data?.data!!,
                        data.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    )
                }
                this.startObrolioApp()
            } else {
                // Cancelling the picker ends the activity, because develop-mode startup cannot
                // continue without a folder.
                this.finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the shared job stops pending coroutines, such as a suspended migrateToApk,
        // once the activity is gone.
        job.cancel()

        if (PackageUtils.isLauncherBuild()) {
            unregisterBroadcastReceiver()
        }
        Logger.log(Logger.LogGroup.ACTIVITY, logTag, "onDestroy()")
    }

    override fun onResume() {
        super.onResume()


        if (PackageUtils.isLauncherBuild()) {
            registerBroadcastReceiver()
        }
        Logger.log(Logger.LogGroup.ACTIVITY, logTag, "onResume()")

        // On API levels above 22, any permission not yet granted is requested. The list is built
        // at runtime, so older systems skip the write-storage entry from API 30 on.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            // WRITE_EXTERNAL_STORAGE has no effect from API 30 on and is never granted from API 33 on.
            val apps = listOfNotNull(
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) Manifest.permission.WRITE_EXTERNAL_STORAGE else null,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            ).toTypedArray()
            if (!PermissionUtils.filterDeniedPermissions(apps).isEmpty()) {
                // The request runs on a background thread after a 1.5 s pause. When it returns
                // true, startup is triggered from that thread, and the coroutine launch moves the
                // work back to the main dispatcher.
                Thread {
                    try {
                        Thread.sleep(1500)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }

                    if (PermissionUtils.requestPermissions(
                        100,
                        apps
                    )
                    ) {
                        val temp = Preferences.getBoolean("atLaunch", false)
                        if (temp) return@Thread

                        startObrolioApp()
                    }

                }.start()
                // Returns so the unconditional start below does not run while permissions are
                // still pending.
                return
            }
        }
        // With all permissions granted, each resume tries to start. Repeated calls on the same
        // instance are stopped by the startInProgress guard.
        val temp = Preferences.getBoolean("atLaunch", false)
        if (temp) return
        startObrolioApp()
    }


    override fun onPause() {
        super.onPause()

        // Runs in every build, while registration happens only in launcher builds. Unregistering
        // relies on the gateway being null-safe through the ?. call.
        unregisterBroadcastReceiver()
        Logger.log(Logger.LogGroup.ACTIVITY, logTag, "onPause()")
    }

    /**
     *  check if signUp is needed, close activity
     */
    private fun redirectToSignUp(): Boolean {
        // A present PREF_KEY_VIRGIN_LAUNCHER means no sign-up is needed. Otherwise this activity
        // finishes and opens SignUpActivity with the app id, or "$defaultApp" when none is set.
        if (Preferences.contains("PREF_KEY_VIRGIN_LAUNCHER")) {
            return false
        }
        finish()
        val signUpIntent = Intent(this, SignUpActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        if (currentAppId != null) {
            signUpIntent.putExtra("appId", currentAppId)
        } else {
            signUpIntent.putExtra("appId", "\$defaultApp")
        }
        this.startActivity(signUpIntent)
        return true
    }

    /**
     * In launcher builds the given app, null included, becomes the running app. In the standalone
     * build the argument is ignored and the fixed app id is always set.
     */
    private fun setRunningAppInstance(app: ObrolioApp?) {
        if (PackageUtils.isLauncherBuild()){
            val obrolioLauncherApplication = ObrolioLauncherApplication.getInstance()
            obrolioLauncherApplication.obrolioApp = app
        }else {
            val obrolioLauncherApplication = ObrolioLauncherApplication.getInstance()
            obrolioLauncherApplication.obrolioApp = ObrolioApp("roadSafetyChecklist")
        }
    }

    /**
     * Returns true when control has passed elsewhere, so the caller should finish. The default app
     * and apps that ApkMigrationChecker rejects stay in the launcher. An already-installed package
     * is started with removeAppFromLauncher set. Otherwise MigrateToApkActivity opens.
     */
    suspend fun migrateToApk(appId: String?): Boolean {
        val obrolioLauncherApplication = ObrolioLauncherApplication.getInstance()
        val obrolioApplication = obrolioLauncherApplication.obrolioApp!!

        if (obrolioApplication.appId.equals("\$defaultApp")) {
            return false
        }

        if (!ApkMigrationChecker.shouldMigrate(ObrolioLauncherApplication.getInstance().obrolioApp!!.appId)) {
            return false
        }

        if (PackageUtils.isAppInstalled(this, appId)) {
            val extras = Bundle()
            extras.putBoolean("removeAppFromLauncher", true)
            PackageUtils.startApp(this, appId, extras)
            return true
        }

        val apkInfo = this.getApkInfo()
        // The Google store path is used while "isGoogleRepo" is true, its default, unless the
        // fetched APK info names "obrolio" as its store. Missing info also counts as Google.
        if (Preferences.getBoolean("isGoogleRepo", true) && (apkInfo == null || apkInfo!!.appStoreToUse != "obrolio")) {
            val moveIntent = Intent(this, MigrateToApkActivity::class.java).setFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            moveIntent.putExtra("isAppStoreGoogle", true)

            if (currentAppId != null) {
                moveIntent.putExtra("appId", currentAppId)
            } else {
                moveIntent.putExtra("appId", "\$defaultApp")
            }
            this.startActivity(moveIntent)
        } else {
            val moveIntent = Intent(this, MigrateToApkActivity::class.java).setFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            moveIntent.putExtra("isAppStoreGoogle", false)

            if (currentAppId != null) {
                moveIntent.putExtra("appId", currentAppId)
            } else {
                moveIntent.putExtra("appId", "\$defaultApp")
            }
            this.startActivity(moveIntent)
        }
        return true
    }

    /**
     * fetch the apk info of the running app
     */
    suspend fun getApkInfo(): Apk? {
        // Uses the IO scope's context, which shares the activity job, so the fetch runs on the IO
        // dispatcher and is cancelled in onDestroy.
        return withContext(ioScope.coroutineContext) {
            val obrolioLauncherApplication = ObrolioLauncherApplication.getInstance()
            val obrolioApplication = obrolioLauncherApplication.obrolioApp!!

            DownloadUpdateApkService.fetchApkInfo(obrolioApplication.appId)
        }
    }

    /**
     * Only the remove action is handled, and only in launcher builds. It deletes the configuration
     * set, the app entry and the database for the app id in the extra. Null intents and other
     * actions are ignored.
     */
    override fun newBroadcastIntentArrived(intent: Intent?) {
        if (intent != null) {
            when (intent.action) {
                "com.obrolio.REMOVE_OBROLIO_APP_LAUNCHER" -> {
                    if (PackageUtils.isLauncherBuild()){
                        Logger.log(Logger.LogGroup.OTHER, logTag, "Received broadcast, deleting app: " + intent.getStringExtra("removeAppFromLauncherAppIdKey"))
                        ZipConfigDeployer.deleteConfigurationSet(intent.getStringExtra("removeAppFromLauncherAppIdKey"))
                        PackageUtils.removeApp(intent.getStringExtra("removeAppFromLauncherAppIdKey"))
                        DatabaseManager.deleteDatabase(intent.getStringExtra("removeAppFromLauncherAppIdKey"))
                    }

                    return
                }

                else -> {

                    return
                }
            }
        }
    }

    /**
     * The gateway is created lazily once and registered only when it is not already registered, so
     * calls from both onCreate and onResume do not register it twice.
     */
    private fun registerBroadcastReceiver() {
        if (broadcastGateway == null) {
            broadcastGateway = IntentBroadcastReceiverGateway()
        }
        if (!broadcastGateway!!.isReceiverRegistered()) {
            broadcastGateway!!.registerReciever(this)
        }
    }

    private fun unregisterBroadcastReceiver() {
        broadcastGateway?.unregisterReceiver()
    }

    /**
     * Forwards to private members of a given instance, so code inside lambdas and other classes
     * can read or change this activity's start state through one entry point.
     */
    companion object {
        private val logTag = StartActivity::class.java.getSimpleName()

        fun setRunningApp(startActivity: StartActivity, obrolioApp: ObrolioApp?) {
            startActivity.setRunningAppInstance(obrolioApp)
        }

        fun isStartInProgress(startActivity: StartActivity): Boolean {
            return startActivity.startInProgress
        }

        fun launchIntent(activity: StartActivity, dialog: ProgressDialog?, intent: Intent) {
            activity.launchTarget(dialog, intent)
        }

        fun setStartInProgress(startActivity: StartActivity, value: Boolean) {
            startActivity.startInProgress = value
        }

        fun getAppId(activity: StartActivity): String? {
            return activity.currentAppId
        }

        fun setFolderAccessRequested(activity: StartActivity, value: Boolean) {
            activity.folderAccessRequested = value
        }

        fun isFolderAccessRequested(activity: StartActivity): Boolean {
            return activity.folderAccessRequested
        }

        fun isFlagSet(activity: StartActivity): Boolean {
            return activity.isFlagSetInPrefs()
        }

        fun applyLocale(activity: StartActivity) {
            activity.updateLocalePreference()
        }

        fun redirectToSignUpIfNeeded(activity: StartActivity): Boolean {
            return activity.redirectToSignUp()
        }

        fun startObrolioAppFrom(activity: StartActivity) {
            activity.startObrolioApp()
        }
    }
}

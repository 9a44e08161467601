/*
 * Backs the app-manager list. Each row shows an app's localized name and a button whose label and
 * color depend on whether the app is installed or busy. A row click opens or launches the app, and
 * a button click starts an install or uninstall. Rows are inflated from an external layout through
 * the LayoutParser, and their views are found by the layout IDs stored for each inflated row, with
 * the app's resource IDs as fallback. Busy states live in the static hmAppState map, keyed by app
 * name: getView reads it to style rows, and clickInstallUninstall uses it to ignore repeat clicks.
 * Installs register the app with the server through generateServerTables, then fetch or hand off
 * an APK or sync a configuration set one at a time; uninstalls run in an AsyncTask that clears the
 * busy state and broadcasts an action.
 */
package com.obrolio.widgets.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.enaikoon.ag.storage.api.forms.AgAppAndroid;
import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.MigrateToApkActivity;
import com.obrolio.resources.StringResources;
import com.obrolio.entities.Apk;
import com.obrolio.entities.Configuration;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.files.AppFiles;
import com.obrolio.launchersupport.ServerEndpoints;
import com.obrolio.layout.LayoutParser;
import com.obrolio.logging.Logger;
import com.obrolio.services.DeviceIds;
import com.obrolio.services.ReplicationService;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.ZipConfigDeployer;
import com.obrolio.storage.database.ApkMigrationChecker;
import com.obrolio.storage.database.UserRepository;
import com.obrolio.utils.ApkUpdater;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.utils.ErrorCodes;
import com.obrolio.utils.DeviceInfo;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.DownloadUpdateApkService;
import com.obrolio.utils.NetworkUtils;
import com.obrolio.utils.PackageUtils;
import com.obrolio.utils.Preferences;
import com.obrolio.utils.ViewUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import java.net.HttpURLConnection;

public class GnAppManagerAdapter extends BaseAdapter {

    private static String FILTER = "ALL_APPS";

    public static final String ALL_APPS = "ALL_APPS";
    public static final String INSTALLED_APPS = "INSTALLED_APPS";

    public static final String TAG = GnAppManagerAdapter.class.getName();
    Context context;
    /**
     * Set by a configuration-set install thread before its sync and cleared in a finally block
     * after it, so syncs started from one adapter run one at a time; volatile lets waiting threads
     * see the cleared value.
     */
    public volatile boolean isReplicating = false;


    /**
     * Static, so busy states are shared by every adapter instance. An entry marks the app busy,
     * and clickInstallUninstall ignores clicks for any app that has one. Entries are removed when
     * an uninstall task finishes or when an APK install falls back to the Play Store or fails in
     * this class.
     */
    public static HashMap<String, AppState> hmAppState = new HashMap<>();
    private LayoutParser parser;
    /**
     * Holds one ID table per inflated row. Tables are appended in getView and never removed here;
     * getViewById searches all of them.
     */
    List<Hashtable<String, Integer>> allIds = new ArrayList<>();

    /**
     * Only busy states are recorded here; whether an app is installed is read from
     * AgAppAndroid.getIsInstalled instead.
     */
    public enum AppState {
        INSTALL_PROGRESS, UNINSTALL_PROGRESS
    }

    private ArrayList<AgAppAndroid> apps = new ArrayList<>();
    String installProgressMessage;
    String unInstallProgressMessage;
    String installMessage;
    String uninstallMessage;

    public GnAppManagerAdapter(Context context, LayoutParser parser, View installedApplicationsView, int progressApp){
        this.parser = parser;
        this.context = context;
        // The four row labels are resolved once per adapter, so getView does not look them up for
        // every row.
        installProgressMessage = StringResources.getInstance().getString("@string/$appManagerInstallProgress");
        unInstallProgressMessage = StringResources.getInstance().getString("@string/$appManagerUninstallProgress");
        installMessage = StringResources.getInstance().getString("@string/$appManagerInstall");
        uninstallMessage = StringResources.getInstance().getString("@string/$appManagerUninstall");
    }


    /**
     * Appends without notifying the list, so the new row appears only after sortApps or
     * notifyDataSetChanged runs.
     */
    public void addApp(AgAppAndroid app) {
        apps.add(app);
    }

    public void clearApps() {
        apps.clear();
        notifyDataSetChanged();
    }

    /**
     * Linear search by internal name; returns the first match, or null when no app has that name.
     */
    public AgAppAndroid getApp(String name) {
        for (AgAppAndroid app : apps) {
            if (app.getName().equals(name))
                return app;
        }
        return null;
    }

    /**
     * Returns the adapter's own list rather than a copy, so a caller's changes alter what the
     * adapter shows.
     */
    public ArrayList<AgAppAndroid> getAllApps() {
        return apps;
    }

    /**
     * Keeps only the apps that notRemovedApps contains, as decided by AgAppAndroid.equals. Like
     * addApp, it does not notify the list.
     */
    public void clearRemovedApps(List<AgAppAndroid> notRemovedApps) {
        Iterator<AgAppAndroid> iterator = this.apps.iterator();
        // The iterators remove method is the only safe way to remove objects during iteration over a list
        while (iterator.hasNext()) {
            if(!notRemovedApps.contains(iterator.next())) {
                iterator.remove();
            }
        }
    }

    // checks every element in active apps list, to check, if new apps list is identical.
    public boolean checkIfListIsIdentical(List<AgAppAndroid> newApps) {
        // quick check - if there is same number of elements in each list
        if(apps.size() != newApps.size()) {
            return false;
        }

        // Every app must have a name match in the new list, and matched apps are compared by
        // display name.
        for (AgAppAndroid a1 : apps) {
            // Matching runs one way only: each current app is looked up in newApps, not the
            // reverse. With equal sizes, current [A, A] against new [A, B] therefore counts as
            // identical.
            boolean found = false;
            for (AgAppAndroid a2 : newApps) {
                if (a1.getName().equals(a2.getName())) {
                    found = true;
                    // Display names are compared in the current locale only, so a name change in
                    // another language is not seen as a difference.
                    if (!a1.getDisplayNameByLocale(ObrolioLauncherApplication.getLocaleCode()).equals(a2.getDisplayNameByLocale(ObrolioLauncherApplication.getLocaleCode())))
                        return false;
                }
            }
            if (!found) {
                return false;
            }
        }

        return true;
    }

    public void sortApps() {
        // The German collator places letters with umlauts next to their base letters. Plain String
        // comparison would put a name starting with Ä after every name starting with Z.
        final Collator coll = Collator.getInstance(Locale.GERMAN);
        Collections.sort(this.apps, new Comparator<AgAppAndroid>() {
            @Override
            public int compare(AgAppAndroid app1, AgAppAndroid app2) {
                String name2 = app2.getDisplayNameByLocale(ObrolioLauncherApplication.getLocaleCode());
                String name1 = app1.getDisplayNameByLocale(ObrolioLauncherApplication.getLocaleCode());

                // Apps without a display name are placed after apps that have one.
                if (name1 != null && name2 != null) {
                    return coll.compare(name1, name2);
                } else if (name1 == null && name2 == null) {
                    return 0;
                } else {
                    // With exactly one null name, the app without a name compares greater: name1
                    // null returns 1, which moves app1 after app2.
                    return name1 == null ? 1 : -1;
                }
            }
        });
        // Redraws the rows in their new order.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int i) {
        // pos must lie between 0 and getCount() - 1; ArrayList throws outside that range.
        return apps.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports ID 0, so row IDs do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int pos, View view, final ViewGroup viewGroup) {
        // A null view means there is no row to recycle, so a new one is inflated from the external
        // layout. A recycled view already had its IDs registered when it was first inflated.
        if (view == null) {
            View insertableView = ViewUtils.inflateLayout(parser, "", "widget_appmanager_row.xml", viewGroup);
            if (insertableView != null) {
                // Replace the inflated layout params with list row params of the same size
                insertableView.setLayoutParams(new AbsListView.LayoutParams(insertableView.getLayoutParams().width, insertableView.getLayoutParams().height));

                // Stores the IDs the parser assigned during this inflation, so getViewById can
                // later resolve layout IDs inside this row.
                this.allIds.add(parser.getIds());
                view = insertableView;
            }
        }

        // Each view is looked up first by its layout ID in the external layout, then by the app's
        // own resource ID when the external lookup returns null.
        TextView tvAppName = (TextView) findExternalViewById(parser, view, "tvappManagerAppName");
        if (tvAppName == null) tvAppName = view.findViewById(R.id.tvappManagerAppName);

        TextView tvAppManagerInstalledApplication = (TextView) findExternalViewById(parser, view, "tvAppManagerInstalledApplicationText");
        if (tvAppManagerInstalledApplication == null) tvAppManagerInstalledApplication = view.findViewById(R.id.tvAppManagerInstalledApplicationText);

        ImageView ivInstallUninstall = (ImageView) findExternalViewById(parser, view, "ivAppManagerInstalledApplicationBackground");
        if (ivInstallUninstall == null) ivInstallUninstall = view.findViewById(R.id.ivAppManagerInstalledApplicationBackground);

        if (tvAppName != null) {

            tvAppName.setText(apps.get(pos).getDisplayNameByLocale(ObrolioLauncherApplication.getLocaleCode()));
        }

        if (tvAppManagerInstalledApplication != null) {


            // The busy state takes priority over the installed flag. A row being installed shows
            // the progress label even though getIsInstalled is still false.
            AppState agAppState = hmAppState.get(apps.get(pos).getName());

            if (agAppState != null && agAppState == AppState.INSTALL_PROGRESS) {
                tvAppManagerInstalledApplication.setText(installProgressMessage);

                // Busy rows get a fixed color and silent clicks. The click listener is still
                // attached, but clickInstallUninstall ignores the click because of the map entry.
                ivInstallUninstall.setBackgroundColor(Color.parseColor("#808080"));
                ivInstallUninstall.setSoundEffectsEnabled(false);
            }
            else if (agAppState != null && agAppState == AppState.UNINSTALL_PROGRESS) {
                tvAppManagerInstalledApplication.setText(unInstallProgressMessage);

                ivInstallUninstall.setBackgroundColor(Color.parseColor("#808080"));
                ivInstallUninstall.setSoundEffectsEnabled(false);}
            else if (!apps.get(pos).getIsInstalled()) {
                // The label names the action the button performs: the install text when the app is
                // not installed, the uninstall text otherwise.
                tvAppManagerInstalledApplication.setText(installMessage);


                ivInstallUninstall.setBackgroundColor(Color.parseColor("#46B4E7"));
                ivInstallUninstall.setSoundEffectsEnabled(true);

            }
            else {
                tvAppManagerInstalledApplication.setText(uninstallMessage);


                ivInstallUninstall.setBackgroundColor(Color.parseColor("#46B4E7"));
                ivInstallUninstall.setSoundEffectsEnabled(true);
            }
            // The listeners capture pos, so a recycled row gets new listeners on every getView
            // call. The row itself opens the app, while the button installs or uninstalls.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(apps.get(pos).isApk()) {

                        // An APK app that still has a configuration-set directory is sent to
                        // MigrateToApkActivity instead of being launched.
                        if (AppFiles.INSTANCE.getAppDirectory(new ObrolioApp(apps.get(pos).getName())).exists()) {

                            // APK info is a network read, so it is fetched on a worker thread, and
                            // the activity is started from that thread once the result is known.
                            Thread downloadWithProgressThread = new Thread(() -> {
                                Apk apkInfo = ApkUpdater.INSTANCE.fetchApkInfo(apps.get(pos).getName());
                                // The Google store is assumed unless the APK info names a store
                                // other than the in-house value. No info, or a null store, both
                                // give true.
                                boolean isGoogleStore = apkInfo == null || apkInfo.getAppStoreToUse() == null || !apkInfo.getAppStoreToUse().equals("obrolio");
                                Intent intent = new Intent(context, MigrateToApkActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("appId", apps.get(pos).getName());
                                intent.putExtra("isAppStoreGoogle", isGoogleStore);
                                context.startActivity(intent);
                            });
                            downloadWithProgressThread.start();

                        } else {
                            // Without a configuration-set directory, an installed APK is launched
                            // by its package name; an APK that is not installed does nothing on a
                            // row click.
                            if (apps.get(pos).getIsInstalled()) {
                                PackageUtils.launchApp(context, PackageUtils.packageNameFor(apps.get(pos).getName()));
                            }
                        }

                    } else {
                        // An installed configuration set opens by finishing this activity and
                        // restarting the launch task with newRootPath set to the file name without
                        // .zip, so sales.zip gives sales. A configuration set that is not
                        // installed does nothing.
                        if(apps.get(pos).getIsInstalled()) {
                            ((LayoutActivity) context).finish();
                            // The launch intent for this package supplies the component, and
                            // makeRestartActivityTask starts it as the root of a cleared task.
                            Intent mStartActivity = Intent.makeRestartActivityTask(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent());
                            mStartActivity.putExtra("newRootPath", apps.get(pos).getFilename().replace(".zip", ""));
                            context.startActivity(mStartActivity);
                        }
                    }
                }
            });
            ivInstallUninstall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The list may have shrunk since this listener was attached, so pos is checked
                    // against the current size. For example, pos 3 with 3 apps is ignored.
                    if (apps != null && apps.size() - 1 >= pos) {


                        AgAppAndroid agAppAndroid = apps.get(pos);
                        clickInstallUninstall(agAppAndroid);
                    }
                }
            });
        }

        return view;
    }

    /**
     * Chooses install or uninstall from getIsInstalled. Both paths mark the app busy and notify
     * the list before their background work starts, so the row shows progress at once.
     */
    public void clickInstallUninstall(AgAppAndroid agAppAndroid){
        // Every path here needs the network, so an offline device only gets an error dialog and no
        // state changes.
        if (!NetworkUtils.isNetworkConnected()) {
            DialogHelper.showErrorDialog(StringResources.getInstance().getString("@string/$msgBoxInstallApplicationInternetConnection"));
            return;
        }
        AppState appState = hmAppState.get(agAppAndroid.getName());
        // An existing entry means an install or uninstall is already running for this app, so the
        // click is ignored.
        if(appState != null) { return; }
        if (!agAppAndroid.getIsInstalled()) {
            // Server registration starts on its own thread for every app that is not installed,
            // before the APK and configuration-set branches. It therefore runs even when the Wi-Fi
            // or minimum-version checks below return early. The context must be a LayoutActivity
            // with an SSO user.
            Thread oldApps = new Thread(new Runnable() {
                @Override
                public void run() {

                    generateServerTables((LayoutActivity) context, ((LayoutActivity) context).getSsoUser().getTicket(), agAppAndroid);
                }
            });
            oldApps.start();
            if(agAppAndroid.isApk()){
                // The busy state is set before the network lookup so the row changes at once. The
                // branches below remove it only when no download is enqueued.
                hmAppState.put(agAppAndroid.getName(), AppState.INSTALL_PROGRESS);
                notifyDataSetChanged();
                Thread getApkNameThread = new Thread(() -> {

                    Apk apkInfo = ApkUpdater.INSTANCE.fetchApkInfo(agAppAndroid.getName());

                    // If the APK info names the in-house store, the download comes from the
                    // repository and is keyed by the app name. Otherwise the repository
                    // configuration decides: an in-house repository downloads, also keyed by the
                    // app name (as hmAppState), anything else opens the Play Store. With no APK info, the Play Store
                    // is used only when isGoogleRepo is true, which is its default.
                    if (apkInfo != null) {

                        // A null configuration sends even an in-house APK to the else branch,
                        // where it ends in the log-and-clear case.
                        Configuration apkRepo = ApkUpdater.INSTANCE.fetchConfiguration();

                        if ("obrolio".equals(apkInfo.getAppStoreToUse()) && apkRepo != null) {
                            // The repository URL is a plain prefix with no separator added. A base
                            // ending in a slash, such as .../repo/, with APK name demo gives
                            // .../repo/apks/demo.apk.
                            Uri uri = Uri.parse(apkRepo.getApkRepoUrl() + "apks/" + apkInfo.getApkName() + ".apk");

                            // After the download is enqueued, the row stays in INSTALL_PROGRESS;
                            // this method does not remove the entry on this path.
                            ApkUpdater.INSTANCE.enqueueDownload((Activity) context, uri, agAppAndroid.getName());
                        } else {
                            if (apkRepo != null) {
                                if ("obrolio".equals(apkRepo.getApkRepoAppStoreToUse())) {
                                    Uri uri = Uri.parse(apkRepo.getApkRepoUrl() + "apks/" + apkInfo.getApkName() + ".apk");
                                    ApkUpdater.INSTANCE.enqueueDownload((Activity) context, uri, agAppAndroid.getName());
                                } else {
                                    ApkUpdater.INSTANCE.openInPlayStore(context, agAppAndroid.getName());
                                    ((Activity)context).runOnUiThread(() -> {
                                        hmAppState.remove(agAppAndroid.getName());
                                        notifyDataSetChanged();
                                    });
                                }
                            } else {
                                Logger.log(Logger.LogGroup.CONNECTION, TAG, "Cannot reach configurationAll info!");
                                // the row leaves the installing state
                                ((Activity)context).runOnUiThread(() -> {
                                    hmAppState.remove(agAppAndroid.getName());
                                    notifyDataSetChanged();
                                });
                            }
                        }
                    } else {
                        if(Preferences.getBoolean("isGoogleRepo", true)) {
                            ApkUpdater.INSTANCE.openInPlayStore(context, agAppAndroid.getName());
                            ((Activity)context).runOnUiThread(() -> {
                                hmAppState.remove(agAppAndroid.getName());
                                notifyDataSetChanged();
                            });
                        } else {
                            Logger.log(Logger.LogGroup.CONNECTION, TAG, "Cannot download apk for " + agAppAndroid.getName() + "!");
                            ((Activity)context).runOnUiThread(() -> {
                                hmAppState.remove(agAppAndroid.getName());
                                notifyDataSetChanged();
                            });
                        }
                    }
                });
                getApkNameThread.start();



            } else {

                // The Wi-Fi-only preference applies to every configuration-set install, with or
                // without a minimum launcher version.
                if (Preferences.getBoolean("PREF_KEY_WIFI_ONLY", false) && !DeviceInfo.isWifiConnected() && NetworkUtils.isNetworkConnected()){
                    DialogHelper.showErrorDialog(StringResources.getInstance().getString("@string/$msgBoxWifiRequired"));
                    return;
                }

                if(agAppAndroid.getMinLauncherVersion() != null) {

                    if (Preferences.getBoolean("PREF_KEY_WIFI_ONLY", false) && !DeviceInfo.isWifiConnected() && NetworkUtils.isNetworkConnected()){
                        DialogHelper.showErrorDialog(StringResources.getInstance().getString("@string/$msgBoxWifiRequired"));
                        return;
                    } else {

                        // The minimum version is parsed as a decimal integer and compared with
                        // this launcher's version code. With a minimum of 120 and a running code
                        // of 115, the install stops here with an update dialog, and no busy state
                        // is set.
                        if ((Integer.parseInt(agAppAndroid.getMinLauncherVersion()) > DeviceInfo.appVersionCode())) {


                            DownloadUpdateApkService service = DownloadUpdateApkService.INSTANCE;

                            // This preference chooses how the launcher update is obtained: an OTA
                            // APK link when false, or the store listing when true, which is the
                            // default.
                            if (!Preferences.getBoolean("isGoogleRepo", true)) {

                                DialogHelper.showSingleChoiceDialogNoContext(
                                        StringResources.getInstance().getString("@string/$msgBoxMinimumLauncherVersionNotGoogle"),
                                        R.drawable.indicator_input_error,
                                        "",
                                        StringResources.getInstance().getString("@string/$msgBoxMinimumLauncherVersionOkNotGoogle"),
                                        (dialog, id) -> {
                                            dialog.cancel();
                                            Thread downloadLauncherApk = new Thread(() -> {


                                                // The OTA URL is looked up on a worker thread; the
                                                // view intent is then posted to the main looper,
                                                // because activities are started from there.
                                                String otaApkUrl = DownloadUpdateApkService.INSTANCE.getOtaApkUrl("roadSafetyChecklist");
                                                // Without an OTA URL there is nothing to open.
                                                if (otaApkUrl == null) return;
                                                Uri myUri = Uri.parse(otaApkUrl);

                                                Handler handler = new Handler(Looper.getMainLooper());
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                                        intent.setData(myUri);
                                                        context.startActivity(intent);

                                                        ((Activity) StorageHandler.getInstance().getContext()).finish();
                                                        // After the link opens, the activity held by
                                                        // StorageHandler is finished and the process exits,
                                                        // so nothing in the launcher runs after this.
                                                        System.exit(0);

                                                    }
                                                });
                                            });
                                            downloadLauncherApk.start();
                                        }
                                );
                            }
                            else {
                                DialogHelper.showSingleChoiceDialogNoContext(
                                        StringResources.getInstance().getString("@string/$msgBoxMinimumLauncherVersion"),
                                        R.drawable.indicator_input_error,
                                        "",
                                        StringResources.getInstance().getString("@string/$msgBoxMinimumLauncherVersionOk"),
                                        (dialog, id) -> {
                                            dialog.cancel();

                                            Intent launchIntent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("market://details?id=" + "com.obrolio"));
                                            // The store listing opens in its own task, started
                                            // from the context held by StorageHandler; the
                                            // launcher then finishes that activity and exits the
                                            // process.
                                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                            StorageHandler.getInstance().getContext().startActivity(launchIntent);
                                            ((Activity) StorageHandler.getInstance().getContext()).finish();
                                            System.exit(0);
                                        }
                                );
                            }
                            // Returns without marking the app busy, so the install is abandoned
                            // and can be retried once the launcher meets the minimum version.
                            return;
                        }

                    }
                }

                // Marked busy before the thread starts, so the row shows progress while the thread
                // waits for any running sync.
                hmAppState.put(agAppAndroid.getName(), AppState.INSTALL_PROGRESS);
                notifyDataSetChanged();


                Thread temp = new Thread(() -> {

                    // The check and the set of isReplicating both happen under the adapter's
                    // monitor, so two threads cannot both see false and both proceed. A waiting
                    // thread sleeps while holding the monitor, so other new installs queue on the
                    // lock behind it.
                    synchronized (GnAppManagerAdapter.this) {
                        while (isReplicating) {

                            try {
                                Logger.log(Logger.LogGroup.REPLICATION, TAG, "Replicating obrolio app in progress");
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }

                        isReplicating = true;
                    }

                    // Polls every 300 ms until the replication service exists, with no time limit.
                    while(ReplicationService.instance == null) {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        // Syncs the configuration set by app name. This thread does not remove the
                        // busy entry.
                        StorageHandler.getInstance().getSyncManager().sync(agAppAndroid.getName());
                    } finally {
                        // Cleared in finally so that a failing sync does not hold every later
                        // install in the waiting loop above.
                        isReplicating = false;
                    }
                });
                temp.start();

            }

        } else {
            // The uninstall task runs on a single-thread executor created for each call, so it
            // does not wait behind other AsyncTasks.
            hmAppState.put(agAppAndroid.getName(), AppState.UNINSTALL_PROGRESS);
            notifyDataSetChanged();
            new UninstallAsyncTask().executeOnExecutor(Executors.newSingleThreadExecutor(), agAppAndroid);
        }
    }

    /**
     * Finds a view by its layout ID by matching the "android:id" tags of the collected child views
     * against the IDs registered for the inflated rows.
     * @param layoutParser - parser associated with the view
     * @param v - view to search in
     * @param id - searched ID
     * @return - view
     */
    private View findExternalViewById(LayoutParser layoutParser, View v, String id) {
        ArrayList<View> allViews = new ArrayList<>();
        // collectViews fills and returns the list. v is cast to ViewGroup, so the row passed in
        // must be a container.
        allViews = ViewUtils.collectViews((ViewGroup) v, allViews);

        for (View view : allViews) {
            if (view.getTag() != null && ArrayUtils.hasTagKey("android:id", view.getTag())) {
                // A tag value of @+id/tvappManagerAppName becomes tvappManagerAppName, which is
                // then compared with the requested ID.
                String vId = ArrayUtils.getTagValue("android:id", view.getTag()).replace("@+id/", "");
                // The view is resolved through the ID tables before the name is compared, and a
                // result is returned only when the name matches and a view was found.
                View referredView = getViewById(vId, v);
                if (referredView != null && vId.equals(id))
                    return referredView;
            }
        }
        return null;
    }

    private View getViewById(String id, View viewGroup) {
        View childView = null;

        // The first table that holds the name and yields a view inside this row wins. Tables whose
        // ID is not present in this row give null, and the search moves on.
        for (Hashtable<String, Integer> ids : allIds) {
            if (ids.containsKey(id)) {
                childView = viewGroup.findViewById(ids.get(id));
                if (childView != null) break;
            }
        }

        return childView;
    }
    public static boolean checkIfAppInstalled (Context context, AgAppAndroid app) {
        // An app counts as installed when its APK package is present or its configuration-set
        // directory has entries.
        return checkIfAppApkInstalled(context, app) || checkIfAppZipInstalled(app);
    }


    public static boolean checkIfAppZipInstalled(AgAppAndroid app) {
        File appDir = AppFiles.INSTANCE.getAppDirectory(new ObrolioApp(app.getName()));
        if (appDir.exists() ) {
            try {
                // list() returns null when the path is not a directory or cannot be read, and an
                // empty directory counts as not installed.
                if (appDir.list() != null && appDir.list().length > 0) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static boolean checkIfAppApkInstalled (Context context, AgAppAndroid app) {
        // Only apps flagged as APKs are checked against the installed packages; any other app
        // returns false.
        if (app.isApk()) {

            if (PackageUtils.isPackageInstalled(context, PackageUtils.packageNameFor(app.getName())))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes an app the same way as UninstallAsyncTask, then onPostExecute calls
     * clickInstallUninstall again when no APK package remains. That call starts a fresh install if
     * the app now reads as not installed.
     */
    class UninstallObrolioAppZip extends AsyncTask<AgAppAndroid, Void, AgAppAndroid> {

        @Override
        protected AgAppAndroid doInBackground(AgAppAndroid... agAppAndroids) {
            // Files are removed only when the app directory exists. The stored filename decides
            // whether they are removed as plain app files or as a locally stored APK package.
            if (AppFiles.INSTANCE.getAppDirectory(new ObrolioApp(agAppAndroids[0].getName())).exists()) {

                if (!PackageUtils.isLocalApk(agAppAndroids[0].getFilename())) {
                    PackageUtils.removeAppFiles(agAppAndroids[0].getName());


                } else {
                    PackageUtils.removeApkPackage(agAppAndroids[0].getName());
                }

                // The configuration set is deleted inside the directory check, so for an app
                // without a directory this step does not run.
                ZipConfigDeployer.deleteConfigurationSet(agAppAndroids[0].getName());

            }

            // APK removal does not depend on the directory: an installed package is uninstalled
            // even when the app has no directory.
            if (agAppAndroids[0].isApk()) {
                if (PackageUtils.isPackageInstalled(context, PackageUtils.packageNameFor(agAppAndroids[0].getName()))) {

                    PackageUtils.uninstallPackage(context, PackageUtils.packageNameFor(agAppAndroids[0].getName()));

                }
            }
            return agAppAndroids[0];
        }

        @Override
        protected void onPostExecute(AgAppAndroid agAppAndroid) {
            // The installed flag is recomputed from disk and installed packages rather than set to
            // false, so an app with a package still present stays installed.
            agAppAndroid.setIsInstalled(checkIfAppInstalled(context, agAppAndroid));

            hmAppState.remove(agAppAndroid.getName());
            notifyDataSetChanged();

            // notify listeners that the app was uninstalled
            Intent uninstalledIntent = new Intent();
            // The action is broadcast with no extras, so receivers learn only that some app was
            // uninstalled.
            uninstalledIntent.setAction("com.obrolio.APPLICATION_UNINSTALLED");
            context.sendBroadcast(uninstalledIntent);
            if(!checkIfAppApkInstalled(context, agAppAndroid)) {
                // If the app now reads as not installed, this re-enters the install path. If files
                // still make it count as installed, the call starts another uninstall instead, and
                // offline it only shows the error dialog.
                clickInstallUninstall(agAppAndroid);
            }
        }
    }

    /**
     * Performs the same removal as UninstallObrolioAppZip, but does not reinstall afterwards.
     */
    class UninstallAsyncTask extends AsyncTask<AgAppAndroid, Void, AgAppAndroid> {

        protected AgAppAndroid doInBackground(AgAppAndroid... agAppAndroids) {
            // The task is executed with one app, and only element 0 is used.
            if(AppFiles.INSTANCE.getAppDirectory(new ObrolioApp(agAppAndroids[0].getName())).exists()) {

                if(!PackageUtils.isLocalApk(agAppAndroids[0].getFilename())) {
                    PackageUtils.removeAppFiles(agAppAndroids[0].getName());

                } else {
                    PackageUtils.removeApkPackage(agAppAndroids[0].getName());
                }

                ZipConfigDeployer.deleteConfigurationSet(agAppAndroids[0].getName());

            }
            if(agAppAndroids[0].isApk()) {

                if(PackageUtils.isPackageInstalled(context,PackageUtils.packageNameFor(agAppAndroids[0].getName()))) {
                    PackageUtils.uninstallPackage(context, PackageUtils.packageNameFor(agAppAndroids[0].getName()));

                }

            }
            return agAppAndroids[0];
        }

        @Override
        protected void onPostExecute(AgAppAndroid agAppAndroid) {
            if(agAppAndroid!=null){
                // Recomputed rather than set to false, so the app stays installed when a package
                // or files remain.
                agAppAndroid.setIsInstalled(GnAppManagerAdapter.checkIfAppInstalled(context, agAppAndroid));
                hmAppState.remove(agAppAndroid.getName());
            }
            notifyDataSetChanged();

            // notify listeners that the app was uninstalled
            Intent uninstalledIntent = new Intent();
            uninstalledIntent.setAction("com.obrolio.APPLICATION_UNINSTALLED");
            context.sendBroadcast(uninstalledIntent);
        }
    }

    /**
     * Builds a bare AgAppAndroid carrying only the app ID as its name, so the APK flag saved later
     * comes from that object's default isApk value.
     */
    public static boolean generateServerTables(Activity context, String userTicket, ObrolioApp obrolioApp) {
        AgAppAndroid agAppAndroid = new AgAppAndroid();
        agAppAndroid.setName(obrolioApp.getAppId());
        return generateServerTables(context, userTicket, agAppAndroid);
    }

    public static boolean generateServerTables(Activity context, String userTicket, AgAppAndroid agAppAndroid) {
        // The default app needs no server registration, so it counts as success without any
        // request.
        if(agAppAndroid.getName().equals("$defaultApp")) {
            return true;
        }
        boolean result = false;

        HttpURLConnection connection = null;

        URL url = null;
        try {
            // The query carries the launcher version code, the device serial number and the
            // Android API level. ServerEndpoints turns the path into the full URL for the
            // configured server.
            String serverUrl = ServerEndpoints.getServerConfigForPath("api/ag/user/install/" + agAppAndroid.getName() + "?launcherVersion=" + DeviceInfo.appVersionCode() +
                    "&deviceSerialNumber=" + DeviceIds.getSerialNumber() + "&androidApiVersion=" + Build.VERSION.SDK_INT).getUrl();
            url = new URL(serverUrl);

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/json");

            // The SSO ticket is sent as the raw Authorization value.
            connection.setRequestProperty("Authorization", userTicket);

            // Connect and read each time out after 20 seconds; a timeout throws, is caught below
            // and returns false.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);

            // startTime feeds the SPEED log lines, which print elapsed seconds as a decimal: 1534
            // ms logs 1.534.
            long startTime = System.currentTimeMillis();
            connection.connect();


            if (connection != null && connection.getResponseCode() == 200) {
                Logger.log(Logger.LogGroup.SPEED, TAG, "signup_generateServerTablesApiCall: " + url + " END: " + ((System.currentTimeMillis() - startTime) / 1000.0));

                StringBuilder response = new StringBuilder();
                BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                }
                Logger.log(Logger.LogGroup.SPEED, TAG, "signup_generateServerTablesReadOutput END: " + ((System.currentTimeMillis() - startTime) / 1000.0));
                // This changes the shared mapper, so unknown JSON fields are also ignored for
                // every later read through it.
                ObrolioLauncherApplication.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                AgUserAndroid agUser = null;
                try {
                    String jsonName = response.toString();

                    // An empty body leaves agUser null, so no user is stored, but the call still
                    // returns true.
                    if(!jsonName.equals("")) {
                        agUser = ObrolioLauncherApplication.objectMapper.readValue(jsonName, AgUserAndroid.class);
                        Logger.log(Logger.LogGroup.SPEED, TAG, "signup_generateServerTablesMappingUserToAgUserAndroid END: " + ((System.currentTimeMillis() - startTime) / 1000.0));
                        Logger.log(Logger.LogGroup.OTHER, TAG, "AGUSER : " + agUser.toString());
                        // The user is handed to the activity only when it has a non-empty ID and
                        // the context is a LayoutActivity.
                        if (agUser.getUserId() != null && !agUser.getUserId().equals("")) {
                            if (context instanceof LayoutActivity) {
                                ((LayoutActivity) context).setAgUser(agUser);
                            }
                        }
                    }
                }catch(Exception e){
                    // A parse failure is logged and not rethrown; agUser stays null, and the call
                    // still counts as success.
                    Logger.log(Logger.LogGroup.OTHER, TAG, "Cannot read user: " + e.getMessage());
                    e.printStackTrace();
                }

                Logger.log(Logger.LogGroup.OTHER, TAG, "Got: " + response.toString());

                // Storing needs an ID that is neither null nor the text null. An existing row is
                // updated and a missing one inserted, both with the raw response as the stored
                // data.
                if (agUser != null && agUser.getUserId() != null && !agUser.getUserId().equals("null")) {
                    if (UserRepository.getUserById(agUser.getUserId().toString()) == null) {
                        UserRepository.insertUser(agUser.getUserId().toString(), agUser.getUserName(), null, null, null, response.toString());
                        Logger.log(Logger.LogGroup.SPEED, TAG, "signup_generateServerTablesInsertingUserToSqlLiteDatabase END: " + ((System.currentTimeMillis() - startTime) / 1000.0));
                    } else {
                        UserRepository.updateUser(agUser.getUserId().toString(), agUser.getUserName(), null, null, null, response.toString());
                    }

                    // Records, for this user and app, whether the app is an APK, as 1 or 0.
                    ApkMigrationChecker.instance.saveApkFlag(agUser.getUserId(), agAppAndroid.getName(), agAppAndroid.isApk() ? 1:0);
                    Logger.log(Logger.LogGroup.SPEED, TAG, "signup_generateServerTablesInsertingUserAppSqlLiteDatabase END: " + ((System.currentTimeMillis() - startTime) / 1000.0));
                }
                // A 200 response returns true once the steps above complete, whatever the body
                // held.
                result = true;
            } else {

                // 403 is treated as a disabled user. The dialog that returns the user to login
                // must be shown on the main looper, so it is posted there.
                if (connection != null && connection.getResponseCode() == 403) {
                    Logger.log(Logger.LogGroup.CONNECTION, TAG, "1. generatingServerTables ERROR: " + connection.getURL().toString() + " | Error: " + connection.getResponseCode());
                    HttpURLConnection finalConnection = connection;
                    new Handler(context.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                DialogHelper.showErrorDialogAndBackToLogin(ErrorCodes.CODES.get("@string/$msgBoxDisabledUserException"), StringResources.getInstance().getString("@string/$msgBoxDisabledUserException") + " Err # " + finalConnection.getResponseCode(), StringResources.getInstance().getString("@string/$msgBoxCodeTitle"));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                // 404, 504 and 500 are only logged. Every non-200 code also gets the generic log
                // line below and returns false.
                if (connection != null && connection.getResponseCode() == 404) {
                    Logger.log(Logger.LogGroup.CONNECTION, TAG, "2. generatingServerTables ERROR: " + connection.getURL().toString() + " | Error: " + connection.getResponseCode());

                }

                if (connection != null && connection.getResponseCode() == 504) {

                    Logger.log(Logger.LogGroup.CONNECTION, TAG, "3. generatingServerTables ERROR: " + connection.getURL().toString() + " | Error: " + connection.getResponseCode());

                }

                if (connection != null && connection.getResponseCode() == 500) {

                    Logger.log(Logger.LogGroup.CONNECTION, TAG, "4. generatingServerTables ERROR: " + connection.getURL().toString() + " | Error: " + connection.getResponseCode());

                }



                Logger.log(Logger.LogGroup.CONNECTION, TAG, "Unexpected HTTP response code: " + connection.getResponseCode());

                result = false;
            }

            Logger.log(Logger.LogGroup.SPEED, TAG, "signup_generateServerTables END: " + ((System.currentTimeMillis() - startTime) / 1000.0));

        } catch (Exception e) {
            // Any exception, including timeouts and a malformed URL, ends here with a false
            // result.
            Logger.log(Logger.LogGroup.CONNECTION, TAG, "5. generatingServerTables ERROR: " + e.getMessage() + "\n" + (e.getCause() != null ? e.getCause().toString() : ""));
            result = false;
        } finally {
            // Disconnect runs after a success, an error code or an exception alike.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }
}

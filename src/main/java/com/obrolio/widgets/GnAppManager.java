/*
 * Shows the signed-in user's apps in a list and keeps that list current while the widget is
 * active. setupWidget fills the list from the user the activity already holds and starts a
 * repeating check on a main-thread handler. Each check fetches the user on the application
 * executor, then returns to the main thread to store the user in the activity, update the list and
 * schedule the next check. The checking flag, shared by the runnable and the start and stop
 * methods, ends the cycle: removeWidget clears it and backLoad starts it again.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.enaikoon.ag.storage.api.forms.AgAppAndroid;
import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.actions.ActionResolver;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.launchersupport.ServerEndpoints;
import com.obrolio.layout.LayoutParser;
import com.obrolio.logging.Logger;
import com.obrolio.services.AgUserService;
import com.obrolio.services.DeviceIds;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.utils.DeviceInfo;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.internal.GnAppManagerAdapter;

import java.util.List;
import java.util.Map;

/**
 * Lists the apps of the signed-in user (install, uninstall, start through GnAppManagerAdapter).
 * While its screen is shown the user is fetched again every gn:userCheckInterval milliseconds
 * (60 s by default) and the list follows the apps the server names.
 */
public class GnAppManager extends LinearLayout implements GnWidgetLifeCycle {

    private static final String TAG = GnAppManager.class.getName();

    private final LayoutActivity activity;
    private final ListView listView;
    private final GnAppManagerAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The delay between checks, in milliseconds; it is replaced by gn:userCheckInterval once the
     * tag is set.
     */
    private long checkInterval = 60000;
    private boolean checking = false;

    private final Runnable userCheck = new Runnable() {
        @Override
        public void run() {
            // A check that was already posted when checking was turned off does nothing.
            if (!checking) {
                return;
            }
            ObrolioLauncherApplication.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // This runs on the executor thread, so the network request does not block the
                    // UI.
                    final AgUserAndroid user = requestUser();
                    // Results are applied on the main looper because they touch the activity and
                    // the list adapter.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A null result (no ticket or a failed request) leaves the list as it
                            // is, but the next check is still scheduled.
                            if (user != null) {
                                activity.setAgUser(user);
                                showApps(user.getApplications());
                            }
                            if (checking) {
                                // Removing any pending check first leaves exactly one check
                                // queued, even if a start posted another one meanwhile.
                                handler.removeCallbacks(userCheck);
                                handler.postDelayed(userCheck, checkInterval);
                            }
                        }
                    });
                }
            });
        }
    };

    public GnAppManager(Context context, int orientation) {
        super(context);
        this.activity = (LayoutActivity) context;
        setOrientation(VERTICAL);
        listView = new ListView(context);
        addView(listView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        adapter = new GnAppManagerAdapter(context, new LayoutParser(activity), listView, 0);
        listView.setAdapter(adapter);
    }

    private AgUserAndroid requestUser() {
        // Without an SSO ticket no request is made, and the check simply reschedules.
        if (activity.getSsoUser() == null || activity.getSsoUser().getTicket() == null) {
            return null;
        }
        String uri = ServerEndpoints.getServerConfigForPath("api/ag/user?launcherVersion=" + DeviceInfo.appVersionCode()
                + "&deviceSerialNumber=" + DeviceIds.getSerialNumber()
                + "&androidApiVersion=" + Build.VERSION.SDK_INT).getUrl();
        return AgUserService.requestAgUser(uri, activity.getSsoUser().getTicket());
    }

    /**
     * Drops apps the user no longer has, adds new ones and sorts the list by display name.
     */
    private void showApps(List<AgAppAndroid> apps) {
        // An unchanged list is left alone, so a check that finds nothing new neither re-sorts nor
        // logs.
        if (apps == null || adapter.checkIfListIsIdentical(apps)) {
            return;
        }
        adapter.clearRemovedApps(apps);
        for (AgAppAndroid app : apps) {
            // Apps are matched by name, so apps already shown keep their existing list entries.
            if (adapter.getApp(app.getName()) == null) {
                adapter.addApp(app);
            }
        }
        adapter.sortApps();
        Logger.log(Logger.LogGroup.INFO, TAG, "App list updated: " + adapter.getCount() + " apps");
    }

    public void startContinuousUserChecks(View view) {
        // A second start while checking is ignored, so repeated setupWidget or backLoad calls do
        // not queue extra checks.
        if (checking) {
            return;
        }
        checking = true;
        // The first check comes one interval after the start, because setupWidget has just shown
        // the activity's current apps.
        handler.postDelayed(userCheck, checkInterval);
    }

    public void stopContinuousUserChecks() {
        checking = false;
        handler.removeCallbacks(userCheck);
    }

    @Override
    public void setupWidget() {
        if (activity.getAgUser() != null) {
            showApps(activity.getAgUser().getApplications());
        }
        startContinuousUserChecks(this);
    }

    @Override
    public void setGlobalEventHandlerReference(ActionResolver resolver) {
    }

    @Override
    public void onSetTagComplete(Object widget) {
        String interval = ArrayUtils.getTagValue("gn:userCheckInterval", getTag());
        if (interval != null) {
            // The value is a whole number of milliseconds, and surrounding blanks are allowed; for
            // example, " 30000 " gives 30 s.
            checkInterval = Long.parseLong(interval.trim());
        }
    }

    @Override
    public boolean invokeObrolioMethod(String appId, View view, String attrName, String attrValue, LayoutParser parser) {
        return false;
    }

    @Override
    public void onAllMethodsInvoked(View view) {
    }

    @Override
    public void removeWidget() {
        // Stops the checks so that no further fetches start after the widget is removed.
        stopContinuousUserChecks();
    }

    @Override
    public void backLoad() {
        startContinuousUserChecks(this);
    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }
}

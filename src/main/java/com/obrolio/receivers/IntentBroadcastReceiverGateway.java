/*
 * Bridges Android broadcasts into the app's listener fan-out: each received intent is logged and
 * passed to the BroadcastsIntentHandler singleton. An instance can be registered at runtime for
 * the actions in ACTIONS. It keeps the context it was registered with so it can unregister itself
 * later.
 */
package com.obrolio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.obrolio.logging.Logger;

/**
 * Receives the app's com.obrolio.* broadcasts and hands them to BroadcastsIntentHandler. Sent
 * with this class as component they reach the manifest receiver; sent by action they reach the
 * instance registered with registerReciever. It is exported because the app removal request
 * comes from the app's own APK build.
 */
public class IntentBroadcastReceiverGateway extends BroadcastReceiver {

    private static final String TAG = IntentBroadcastReceiverGateway.class.getName();

    /**
     * Every action here goes into the runtime filter; actions not listed are not delivered to a
     * runtime-registered instance.
     */
    static final String[] ACTIONS = {
            "com.obrolio.DB_UNAUTHORIZED",
            "com.obrolio.OBROLIO_DISABLED",
            "com.obrolio.ACCOUNT_DISABLED",
            "com.obrolio.LAUNCHER_DISABLED",
            "com.obrolio.KEY_NETWORK_ON",
            "com.obrolio.KEY_NETWORK_OFF",
            "com.obrolio.REMOVE_OBROLIO_APP_LAUNCHER",
            "com.obrolio.APPLICATION_UNINSTALLED",
            "com.obrolio.CONFIGURATION_REPLICATED",
            "com.obrolio.FIRST_RUN_PROGRESS_CHANGED",
            "com.obrolio.FIRST_RUN_REPLICATION_COMPLETE",
            "com.obrolio.DB_HOUSEKEEPING_START",
            "com.obrolio.DB_HOUSEKEEPING_STOP",
            "com.obrolio.DB_RESET_FINISHED",
            "com.obrolio.DB_REINDEXING_START",
            "com.obrolio.DB_REINDEXING_PROGRESS",
            "com.obrolio.DB_REINDEXING_IDLE"
    };

    /**
     * Non-null exactly while a runtime registration is in place; isReceiverRegistered and
     * unregisterReceiver rely on it.
     */
    private Context registeredContext = null;

    public IntentBroadcastReceiverGateway() {
    }

    public boolean isReceiverRegistered() {
        return registeredContext != null;
    }

    public void registerReciever(Context context) {
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        // From Android 13 a runtime receiver can declare whether other apps may send to it, and
        // RECEIVER_EXPORTED admits them, matching the exported manifest receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
        registeredContext = context;
    }

    public void unregisterReceiver() {
        if (registeredContext != null) {
            try {
                registeredContext.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                Logger.log(Logger.LogGroup.OTHER, TAG, "Receiver was not registered");
            }
            registeredContext = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log(Logger.LogGroup.OTHER, TAG, "onReceive(): " + intent.getAction());
        BroadcastsIntentHandler.getInstance().dispatch(intent);
    }
}

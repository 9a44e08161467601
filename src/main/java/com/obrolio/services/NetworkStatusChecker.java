/*
 * Turns connectivity changes into app broadcasts: start registers an
 * IntentBroadcastRecieverNetwork on the application context, which reports each change back
 * through processFinish, and stop unregisters it.
 */
package com.obrolio.services;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger;
import com.obrolio.receivers.IntentBroadcastReceiverGateway;
import com.obrolio.receivers.IntentBroadcastRecieverNetwork;
import com.obrolio.services.callbacks.ProcessFinishListener;

/**
 * Watches connectivity and announces each change as the broadcast com.obrolio.KEY_NETWORK_ON or
 * com.obrolio.KEY_NETWORK_OFF to the app's broadcast gateway.
 */
public class NetworkStatusChecker implements ProcessFinishListener {

    private static final String TAG = "com.obrolio.services.NetworkStatusChecker";

    private final Context context;
    private IntentBroadcastRecieverNetwork receiver = null;

    public NetworkStatusChecker() {
        this.context = ObrolioLauncherApplication.getInstance().getApplicationContext();
    }

    public void start() {
        // A second start call registers no second receiver; stop clears the field, so start may be
        // called again afterwards.
        if (receiver != null) return;
        receiver = new IntentBroadcastRecieverNetwork(this);
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        Logger.log(Logger.LogGroup.OTHER, TAG, "watching the network");
    }

    public void stop() {
        if (receiver == null) return;
        context.unregisterReceiver(receiver);
        receiver = null;
    }

    @Override
    public void processFinish(Bundle result) {
        // Any result without the KEY_NETWORK_ON key, an empty bundle included, is reported as
        // network off.
        String action = result.containsKey(IntentBroadcastRecieverNetwork.KEY_NETWORK_ON)
                ? "com.obrolio.KEY_NETWORK_ON" : "com.obrolio.KEY_NETWORK_OFF";
        // The intent names the gateway class explicitly, so only that receiver gets it.
        context.sendBroadcast(new Intent(context, IntentBroadcastReceiverGateway.class).setAction(action));
    }
}

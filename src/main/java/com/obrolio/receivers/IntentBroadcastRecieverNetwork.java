/*
 * Turns broadcasts into network state callbacks. On each broadcast that carries extras, it checks
 * connectivity and passes the listener a Bundle whose only key, KEY_NETWORK_ON or KEY_NETWORK_OFF,
 * gives the state.
 */
package com.obrolio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obrolio.logging.Logger;
import com.obrolio.services.callbacks.ProcessFinishListener;
import com.obrolio.utils.NetworkUtils;

/**
 * Internet broadcast reciever. Has state on network.
 */
public class IntentBroadcastRecieverNetwork extends BroadcastReceiver
{
    public static String KEY_NETWORK_ON = "KEY_NETWORK_ON";
    public static String KEY_NETWORK_OFF = "KEY_NETWORK_OFF";
    private static String TAG = IntentBroadcastRecieverNetwork.class.getName();

    private ProcessFinishListener implementingClass = null;

    public IntentBroadcastRecieverNetwork(ProcessFinishListener implementingClass)
    {
        this.implementingClass = implementingClass;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Bundle extras = intent.getExtras();
        // Broadcasts without extras are ignored and produce no callback.
        if (extras != null)
        {
            Bundle bundle = new Bundle();
            if (NetworkUtils.isNetworkConnected())
            {
                // The stored value is null, so listeners must test whether the key is present, not
                // read its value. The listener given to the constructor must not be null.
                bundle.putString(KEY_NETWORK_ON, null);
                implementingClass.processFinish(bundle);
                Logger.log(Logger.LogGroup.OTHER, TAG, "Network connected");
            }
            else
            {
                bundle = new Bundle();
                bundle.putString(KEY_NETWORK_OFF, null);
                implementingClass.processFinish(bundle);
                Logger.log(Logger.LogGroup.OTHER, TAG, "There's no network connectivity");
            }
        }
    }

}

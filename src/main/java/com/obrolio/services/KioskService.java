package com.obrolio.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.obrolio.activities.KioskActivity;
import com.obrolio.logging.Logger;
import com.obrolio.utils.Preferences;

/**
 * Kiosk mode: while this service runs, KioskActivity is enabled as the device's home screen, so
 * leaving the app leads back into it, and the app's screens run full screen. Stopping the service
 * disables that home screen again. The mode is switched with the preference PREF_KEY_KIOSK_MODE.
 */
public class KioskService extends Service {

    public static final String PREF_KEY_KIOSK_MODE = "PREF_KEY_KIOSK_MODE";
    private static final String TAG = "com.obrolio.services.KioskService";

    /**
     * Whether kiosk mode is switched on in the preferences.
     */
    public static boolean shouldStart(Context context) {
        return Preferences.getBoolean(PREF_KEY_KIOSK_MODE, false);
    }

    /**
     * Whether the kiosk home screen is in force.
     */
    public static boolean isKioskActive(Context context) {
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, KioskActivity.class))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setKioskHome(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        Logger.log(Logger.LogGroup.SERVICE, TAG, "kiosk mode on");
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        setKioskHome(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        Logger.log(Logger.LogGroup.SERVICE, TAG, "kiosk mode off");
        super.onDestroy();
    }

    private void setKioskHome(int state) {
        getPackageManager().setComponentEnabledSetting(new ComponentName(this, KioskActivity.class), state,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

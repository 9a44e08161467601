package com.obrolio.services;

import android.provider.Settings;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.launchersupport.AppInitializer;
import com.obrolio.utils.Preferences;

/**
 * Device identifiers sent with requests and replication.
 */
public class DeviceIds {

    /**
     * The serial number fixed by AppInitializer; "" until it has run.
     */
    public static String getSerialNumber() {
        return Preferences.getString(AppInitializer.PREF_KEY_DEVICE_SERIAL, "");
    }

    /**
     * The Android id of this device, which marks the requests it has processed; the serial number
     * where the system has no Android id.
     */
    public static String getDeviceId() {
        String androidId = Settings.Secure.getString(ObrolioLauncherApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId != null ? androidId : getSerialNumber();
    }
}

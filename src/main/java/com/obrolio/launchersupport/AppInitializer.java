package com.obrolio.launchersupport;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.obrolio.logging.Logger;
import com.obrolio.utils.Preferences;

import java.util.UUID;

/**
 * Registers this device with the app: fixes the device serial number that requests and
 * replication channels carry (pref PREF_KEY_DEVICE_SERIAL, read by DeviceIds). The hardware
 * serial needs READ_PHONE_STATE (and is withheld from apps since Android 10), then the Android id
 * serves, and without both an installation id made once.
 */
public class AppInitializer {

    public static final String PREF_KEY_DEVICE_SERIAL = "PREF_KEY_DEVICE_SERIAL";
    private static final String TAG = "com.obrolio.launchersupport.AppInitializer";

    private final Context context;

    public AppInitializer(Context context) {
        this.context = context;
    }

    public void initialize() {
        if (!Preferences.getString(PREF_KEY_DEVICE_SERIAL, "").isEmpty()) {
            return;
        }
        String serial = hardwareSerial();
        if (serial.isEmpty()) {
            serial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (serial == null || serial.isEmpty()) {
            serial = UUID.randomUUID().toString().replace("-", "");
        }
        Preferences.putString(PREF_KEY_DEVICE_SERIAL, serial);
        Logger.log(Logger.LogGroup.INFO, TAG, "device serial registered");
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    private String hardwareSerial() {
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            String serial = Build.getSerial();
            return Build.UNKNOWN.equals(serial) ? "" : serial;
        } catch (SecurityException e) {
            return "";
        }
    }
}

/*
 * Reads and writes app-wide settings through the default SharedPreferences of the application
 * instance, fetched again on every call, so all callers share one store. Each setter writes
 * through apply(), which updates the in-memory values at once and saves them to disk in the
 * background, so a getter called right after it in the same process already sees the new value.
 * getAllAsString reads through the context it is given and can mask the login credentials.
 */
package com.obrolio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obrolio.ObrolioLauncherApplication;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * App-wide settings: static access to the default SharedPreferences of the application (the same
 * store the settings screen and Logger use).
 */
public class Preferences {

    /**
     * Needs the application instance to exist, so no setting can be read or written before the
     * application has been created.
     */
    private static SharedPreferences store() {
        return PreferenceManager.getDefaultSharedPreferences(ObrolioLauncherApplication.getInstance());
    }

    public static String getString(String key, String def) {
        // def is returned only when the key is absent; a key stored with another type makes
        // SharedPreferences throw ClassCastException.
        return store().getString(key, def);
    }

    public static void putString(String key, String value) {
        store().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean def) {
        return store().getBoolean(key, def);
    }

    public static void putBoolean(String key, boolean value) {
        store().edit().putBoolean(key, value).apply();
    }

    public static long getLong(String key, long def) {
        return store().getLong(key, def);
    }

    public static void putLong(String key, long value) {
        store().edit().putLong(key, value).apply();
    }

    public static int getInt(String key, int def) {
        return store().getInt(key, def);
    }

    public static void putInt(String key, int value) {
        store().edit().putInt(key, value).apply();
    }

    public static Set<String> getStringSet(String key, Set<String> def) {
        // The set returned by SharedPreferences must not be modified; to change it, copy it and
        // store the copy with putStringSet.
        return store().getStringSet(key, def);
    }

    public static void putStringSet(String key, Set<String> value) {
        store().edit().putStringSet(key, value).apply();
    }

    public static boolean contains(String key) {
        return store().contains(key);
    }

    public static void remove(String key) {
        store().edit().remove(key).apply();
    }

    /**
     * All settings as "key=value" lines sorted by key, for logs and bug reports. Unless
     * includeCredentials is set, the stored login credentials are masked.
     */
    public static String getAllAsString(Context context, boolean includeCredentials) {
        // The TreeMap sorts the entries by key, so the output has the same order from run to run
        // whatever order getAll returns.
        Map<String, ?> all = new TreeMap<>(PreferenceManager.getDefaultSharedPreferences(context).getAll());
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            // Values have mixed types (String, Boolean, Long, sets); String.valueOf turns each
            // into text, and a null value into "null".
            String value = String.valueOf(entry.getValue());
            // Only keys with this prefix are masked; mask keeps the length, so "secret" becomes
            // "******".
            if (!includeCredentials && entry.getKey().startsWith("PREF_KEY_LOGIN_")) {
                value = StringEncoder.mask(value);
            }
            builder.append(entry.getKey()).append('=').append(value).append('\n');
        }
        return builder.toString();
    }
}

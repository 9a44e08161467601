/*
 * Answers static queries about the device and the running app: a density bucket from densityDpi
 * and scale factors against a named bucket, version name and code from PackageManager, Wi-Fi and
 * automatic-time state, dp-to-pixel conversion and a plain-text hardware summary.
 * ensureReplyToPref seeds a reply-to preference with the first Gmail account. Contexts come from
 * StorageHandler or ObrolioLauncherApplication.instance, so these must be set up before any method
 * here runs.
 */
package com.obrolio.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.WindowManager;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.storage.StorageHandler;

import java.util.regex.Pattern;

public class DeviceInfo {

    /**
     * Each constant carries the same qualifier text that getDensityName returns for it.
     */
    public enum Density {
        MDPI("mdpi"),
        HDPI("hdpi"),
        XHDPI("xhdpi"),
        XXHDPI("xxhdpi"),
        XXXHDPI("xxxhdpi");
        private String label;

        Density(final String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Maps the current bucket to its qualifier text; the final null is reached only for a bucket
     * outside the five cases.
     */
    public static String getDensityName() {
        switch (deviceDensityBucket()) {
            case MDPI:
                return "mdpi";
            case HDPI:
                return "hdpi";
            case XHDPI:
                return "xhdpi";
            case XXHDPI:
                return "xxhdpi";
            case XXXHDPI:
                return "xxxhdpi";
        }
        return null;
    }
    private static final String TAG;
    static {
        TAG = "com.obrolio.utils.j";
    }

    /**
     * Ranges are closed at the top, using the platform constants 160, 240, 320 and 480: 200 dpi is
     * above 160 and at most 240, so HDPI. Anything above 480, including over 640, falls to XXXHDPI
     * since no larger bucket exists.
     */
    public static Density deviceDensityBucket() {
        final int density = ObrolioLauncherApplication.instance.getApplicationContext().getResources().getDisplayMetrics().densityDpi;
        if (density <= DisplayMetrics.DENSITY_MEDIUM) {
            return Density.MDPI;
        } else if (density > DisplayMetrics.DENSITY_MEDIUM && density <= DisplayMetrics.DENSITY_HIGH) {
            return Density.HDPI;
        } else    if (density > DisplayMetrics.DENSITY_HIGH && density <= DisplayMetrics.DENSITY_XHIGH) {
            return Density.XHDPI;
        } else    if (density > DisplayMetrics.DENSITY_XHIGH && density <= DisplayMetrics.DENSITY_XXHIGH) {
            return Density.XXHDPI;
        } else    if (density > DisplayMetrics.DENSITY_XXHIGH && density <= 640) {
            return Density.XXXHDPI;
        } else {
            return Density.XXXHDPI;
        }
    }

    /**
     * Nominal dpi of each bucket name; an unknown name counts as hdpi, 240.
     */
    private static int dpiForName(final String density) {

        int dpi = 0;
        switch (density) {
            case "mdpi": {
                dpi = 160;
                break;
            }
            case "hdpi": {
                dpi = 240;
                break;
            }
            case "xhdpi": {
                dpi = 320;
                break;
            }
            case "xxhdpi": {
                dpi = 480;
                break;
            }
            case "xxxhdpi": {
                dpi = 640;
                break;
            }
            default: {
                dpi = 240;
                break;
            }
        }

        return dpi;
    }

    /**
     * Ratio of the device's dpi to the named bucket, e.g. 480 dpi against "xhdpi" gives 480 / 320
     * = 1.5; the float cast avoids integer division.
     */
    public static float densityScale(final String dpi) {
        return (float) StorageHandler.getInstance().getContext().getResources().getDisplayMetrics().densityDpi / dpiForName(dpi);
    }

    /**
     * Reads this app's own package info; null if the package cannot be found.
     */
    public static String appVersionName() {
        try {
            return
                    StorageHandler.getInstance().getContext().getPackageManager().getPackageInfo(StorageHandler.getInstance().getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same lookup through the application instance; 0 on failure.
     */
    public static int appVersionCode() {
        try {
            return ObrolioLauncherApplication.instance.getPackageManager().getPackageInfo(ObrolioLauncherApplication.instance.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Reports only the Wi-Fi network's connected state; other connection types are not considered.
     */
    public static boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) StorageHandler.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return mWifi.isConnected();
    }

    /**
     * Writes only when the key is absent; an empty string stored when no account matches still
     * counts as present, so accounts are not searched again.
     */
    public static void ensureReplyToPref() {
        if (!Preferences.contains("PREF_KEY_REPLY_TO")) {
            Preferences.putString("PREF_KEY_REPLY_TO", findGmailAccount());
        }
    }

    /**
     * Returns the first account whose name is a valid address on a Gmail domain, or an empty
     * string if none.
     */
    private static String findGmailAccount() {
        String possibleEmail = "";
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(StorageHandler.getInstance().getContext()).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches() && (account.name.contains("@gmail.com") || account.name.contains("@googlemail.com"))) {
                possibleEmail = account.name;
                break;
            }
        }
        return possibleEmail;
    }

    public static int cpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Adding 0.5 before truncating rounds to nearest: 3 dp at density 1.5 is 4.5, which becomes 5
     * instead of 4.
     */
    public static int dpToPx(int dp) {
        float scale = StorageHandler.getInstance().getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f); // rounding..
    }

    // true when the automatic network time setting is switched off
    public static boolean isAutoTimeDisabled() {
        try {
            // API 17 and above read Settings.Global, older levels Settings.System; a missing
            // setting or other error returns false.
            return PackageUtils.isAtLeastApi(17) ?
                    Settings.Global.getInt(StorageHandler.getInstance().getContext().getContentResolver(), Settings.Global.AUTO_TIME) == 0 :
                    Settings.System.getInt(StorageHandler.getInstance().getContext().getContentResolver(), Settings.System.AUTO_TIME) == 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Builds a newline-separated summary of Build fields, screen size, density and time zone; any
     * exception returns an empty string, not a partial one.
     */
    public static String deviceInfo(Context ctx) {
        String info = "";
        try {
            info += "***HARDWARE INFO***\n";
            info += "=GENERAL=\n";


            info += "id: " + Build.ID + "\n";
            info += "serial: " + Build.SERIAL + "\n";
            info += "Manufacture: " + Build.MANUFACTURER + "\n";
            info += "brand: " + Build.BRAND + "\n";
            info += "model: " + Build.MODEL + "\n";
            info += "type: " + Build.TYPE + "\n";
            info += "user: " + Build.USER + "\n";
            info += "BASE: " + 1 + "\n";
            info += "incremental: " + Build.VERSION.INCREMENTAL + "\n";
            info += "sdk:  " + Build.VERSION.SDK + "\n";
            info += "board:: " + Build.BOARD + "\n";
            info += "brand: " + Build.BRAND + "\n";
            info += "host: " + Build.HOST + "\n";
            info += "fingerprint: " + Build.FINGERPRINT + "\n";
            info += "version code: " + Build.VERSION.RELEASE + "\n";

            // Metrics come from ctx's default display through its WindowManager.
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

            int deviceminiScreenSize = metrics.widthPixels;
            int deviceScreenHeight = metrics.heightPixels;
            int deviceDensityDots = metrics.densityDpi;

            info += "resolution: " + deviceminiScreenSize + "x" + deviceScreenHeight + "\n";
            info += "density: " + deviceDensityDots + "\n";

            info += "timezone: " + DateUtils.currentTimeZoneId() + "\n";
        } catch (Exception e) {
            e.printStackTrace();
            return "";

        }

        return info;
    }
}

package com.obrolio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obrolio.logging.Logger;
import com.obrolio.utils.Preferences;

/**
 * Home screen in kiosk mode: sends the user back into the launcher, to the app that was running
 * (set by LayoutActivity, cleared when the user leaves the app with back) or else to the start.
 */
public class KioskActivity extends Activity {

    private static final String TAG = KioskActivity.class.getName();
    private static final String PREF_KEY_PENDING_PACKAGE = "kioskPendingPackage";

    /**
     * Remembers the app to return to; null forgets it.
     */
    public static void setPendingPackage(String packageName) {
        if (packageName == null) {
            Preferences.remove(PREF_KEY_PENDING_PACKAGE);
        } else {
            Preferences.putString(PREF_KEY_PENDING_PACKAGE, packageName);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        returnToLauncher();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        returnToLauncher();
    }

    private void returnToLauncher() {
        Intent launch = new Intent(this, StartActivity.class);
        String pendingPackage = Preferences.getString(PREF_KEY_PENDING_PACKAGE, null);
        if (pendingPackage != null) {
            launch.putExtra(Intent.EXTRA_TEXT, pendingPackage);
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Logger.log(Logger.LogGroup.ACTIVITY, TAG, "back to " + (pendingPackage == null ? "the launcher" : pendingPackage));
        startActivity(launch);
        finish();
    }
}

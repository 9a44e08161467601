package com.obrolio.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import com.obrolio.files.AppFiles;

import java.io.File;

/**
 * Screen settings of the running app, from its common.xml: "screenOrientation" (portrait,
 * landscape or sensor), "keepScreenOn" and "fullScreen" (true/false).
 */
public class ScreenSettings {

    public static void apply(Activity activity) {
        File common = AppFiles.INSTANCE.getAppConfigDirectory().resolveChild("common.xml");
        if (!common.isFile()) {
            return;
        }
        String orientation = XmlUtils.getStringResource(common, "screenOrientation").trim();
        if (orientation.equalsIgnoreCase("portrait")) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation.equalsIgnoreCase("landscape")) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation.equalsIgnoreCase("sensor")) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        setFlag(activity, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                XmlUtils.getStringResource(common, "keepScreenOn").trim());
        setFlag(activity, WindowManager.LayoutParams.FLAG_FULLSCREEN,
                XmlUtils.getStringResource(common, "fullScreen").trim());
    }

    // A setting that common.xml leaves out keeps the flag as it is (e.g. full screen in kiosk mode).
    private static void setFlag(Activity activity, int flag, String value) {
        if (value.isEmpty()) {
            return;
        }
        if (Boolean.parseBoolean(value)) {
            activity.getWindow().addFlags(flag);
        } else {
            activity.getWindow().clearFlags(flag);
        }
    }
}

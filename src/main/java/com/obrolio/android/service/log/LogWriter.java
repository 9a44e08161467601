package com.obrolio.android.service.log;

import android.content.Context;
import android.util.Log;

import com.obrolio.logging.Logger;

/**
 * Log sink of the input services: writes to the Android log and to the app log (group SERVICE).
 */
public class LogWriter {
    private final Context context;
    private boolean initialised = false;

    public LogWriter(Context context) {
        this.context = context;
    }

    public void init() {
        initialised = true;
        write(Log.DEBUG, LogWriter.class.getSimpleName(), "log writer ready for " + context.getPackageName());
    }

    public void write(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
        if (initialised) {
            Logger.log(Logger.LogGroup.SERVICE, tag, msg);
        }
    }
}

/*
 * Android foreground service that cannot be bound and keeps an ongoing notification shown while it
 * runs, plus a static helper that reports whether a given service class is running. Each start
 * runs onStartCommand, which builds the notification and calls startForeground. It returns
 * START_STICKY, so the system recreates the service after killing it. onDestroy takes the
 * notification down again.
 */
package com.obrolio.services.android;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.obrolio.R;
import com.obrolio.logging.Logger;

/**
 * Foreground service that keeps the app process alive while the app runs in the background. Its
 * notification uses the channel "ObrolioServiceChannel" created by ObrolioLauncherApplication.
 */
public class ObrolioService extends Service {

    private static final String TAG = "com.obrolio.services.android.ObrolioService";
    private static final String CHANNEL_ID = "ObrolioServiceChannel";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Whether a service of this app with the given class is running.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningServices is asked for up to Integer.MAX_VALUE entries, in effect no limit, and
        // each entry is matched on its fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.appName))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
        // From Android Q on, the foreground service type, here data sync, is passed explicitly;
        // earlier releases only have the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        Logger.log(Logger.LogGroup.SERVICE, TAG, "started in the foreground");
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification.
        stopForeground(true);
        Logger.log(Logger.LogGroup.SERVICE, TAG, "stopped");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service can only be started.
        return null;
    }
}

/*
 * Refreshes every stored login on a repeating alarm and redeploys configuration sets when a
 * replication broadcast arrives. executeUpdate registers this object with BroadcastsIntentHandler
 * and starts a worker thread. The static updateExecuting flag is taken through claimUpdate and
 * cleared in finally, so only one refresh runs at a time across instances. When Wi-Fi only is set
 * and Wi-Fi is down, the alarm switches to hourly and a preference remembers this; the next
 * completed refresh restores the daily cycle. Replication intents go to newBroadcastIntentArrived,
 * which deploys the named set.
 */
package com.obrolio.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.logging.Logger;
import com.obrolio.services.SsoUserMapper;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.ZipConfigDeployer;
import com.obrolio.utils.DeviceInfo;
import com.obrolio.utils.LoginDataUtils;
import com.obrolio.utils.Preferences;
import com.obrolio.widgets.internal.GnAppManagerAdapter;

import java.util.ArrayList;

/**
 * Broadcast reciever that refreshes stored logins and redeploys replicated configuration sets.
 */
public class UpdateAppAlarmReceiver extends BroadcastReceiver implements BroadcastedIntentEventListener
{
    private static final String TAG = UpdateAppAlarmReceiver.class.getName();

    /**
     * Shared by all instances; it is changed only under the class lock, through claimUpdate or the
     * synchronized block in finally.
     */
    private static boolean updateExecuting = false;

    public static AgUserAndroid agUserAndroid = null;

    StorageHandler storageHandler;

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            Logger.log(Logger.LogGroup.OTHER, TAG, "onReceive(): " + intent.getAction());
            // Any exception from starting the update is printed and swallowed, so onReceive always
            // returns normally.
            executeUpdate(context);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Set reoccuring alarm that triggers the update
     *
     * @param context
     * @param intervalMilis
     */
    public void SetAlarm(Context context, long intervalMilis)
    {
        // The first trigger is now, so it fires at once and then every interval.
        SetAlarm(context, System.currentTimeMillis(), intervalMilis);
    }

    public void SetAlarm(Context context, long firstTriggerMillis, long intervalMilis)
    {
        // Every alarm uses request code 0 and the same explicit intent, so all of them share one
        // PendingIntent. A new setRepeating call therefore replaces the earlier schedule, which is
        // how the hourly and daily cycles swap.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, UpdateAppAlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
        // RTC_WAKEUP wakes the device.
        am.setRepeating(AlarmManager.RTC_WAKEUP, firstTriggerMillis, intervalMilis, pi);
    }

    public void CancelAlarm(Context context)
    {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, UpdateAppAlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
        // The PendingIntent is built the same way as in SetAlarm, so cancel matches the scheduled
        // alarm.
        am.cancel(pi);
    }

    public void executeUpdate(final Context context)
    {
        // Registration happens on every call, even when claimUpdate later refuses the run.
        BroadcastsIntentHandler.getInstance().addBroadcastedIntentEventListener(this);

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // A run that finds another one in progress does nothing and leaves the alarm
                    // unchanged.
                    if (claimUpdate())
                    {
                        PowerManager.WakeLock wakeLock = null;

                        try
                        {
                            // Taken together, the test is true only when Wi-Fi only is set and
                            // Wi-Fi is not connected.
                            if (Preferences.getBoolean("PREF_KEY_WIFI_ONLY", false) && ((!Preferences.getBoolean("PREF_KEY_WIFI_ONLY", false) ||
                                        !DeviceInfo.isWifiConnected())))
                            {
                                // Try again in one hour; the next successful run sets the daily alarm again.
                                SetAlarm(context, System.currentTimeMillis() + 1*60*60*1000, 1*60*60*1000);
                                // This flag tells the next completed refresh to return the alarm
                                // to a daily interval.
                                Preferences.putBoolean("updateAlarmHourly", true);
                            }
                            else
                            {
                                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                                // The partial wake lock keeps the CPU running while logins are
                                // refreshed with the screen off, for ten minutes at most; it is released in finally.
                                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "obrolio:update");
                                wakeLock.acquire(10*60*1000L);

                                ArrayList<LoginData> loginDataArrayList = LoginDataUtils.getAll();
                                if (loginDataArrayList.size() > 0)
                                {
                                    for (LoginData loginData : loginDataArrayList)
                                    {
                                        // An empty NFC value selects the JSON login and any other
                                        // value selects the NFC login; either result is saved back
                                        // through LoginDataUtils. A null value would throw,
                                        // skipping the remaining logins through the catch below.
                                        if (loginData.getNfc().equals(""))
                                        {
                                            LoginDataUtils.saveLoginData(SsoUserMapper.loginJson(new SsoUser(), loginData));
                                        }
                                        else
                                        {
                                            LoginDataUtils.saveLoginData(SsoUserMapper.loginNfc(new SsoUser(), loginData));
                                        }
                                    }
                                }

                                if (Preferences.getBoolean("updateAlarmHourly", false))
                                {
                                    Preferences.remove("updateAlarmHourly");
                                    // The one-argument SetAlarm sets the first trigger to now, so
                                    // besides switching back to 24 hours the alarm also fires at
                                    // once.
                                    SetAlarm(context, 24*60*60*1000);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // An exception skips the rest of the refresh, but finally still clears
                            // the flag and the wake lock.
                            e.printStackTrace();
                        }
                        finally
                        {
                            // Clearing the flag under the class lock pairs with the synchronized
                            // claimUpdate, so the next alarm can run. The wake lock is released
                            // only if still held, because its ten-minute timeout may already have
                            // freed it.
                            synchronized (UpdateAppAlarmReceiver.class) { updateExecuting = false; }
                            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                        }
                    }
                }
            }).start();
    }

    private static synchronized boolean claimUpdate()
    {
        // The check and the set happen under one lock, so two threads cannot both claim the run.
        if (updateExecuting) return false;
        updateExecuting = true;
        return true;
    }

    @Override
    public void newBroadcastIntentArrived(Intent broadcastedIntent)
    {
        try
        {
            if(broadcastedIntent.getAction().equals("com.obrolio.CONFIGURATION_REPLICATED"))
            {
                // Both extras must be present. The update-app extra is only checked for presence;
                // its value is never read.
                if(broadcastedIntent.getStringExtra("INTENT_CONFIGURATION_REPLICATED_EXTRA_FILTER_NAME") != null &&
                        broadcastedIntent.getStringExtra("INTENT_CONFIGURATION_REPLICATED_EXTRA_UPDATE_APP") != null)
                {
                    String filterName = broadcastedIntent.getStringExtra("INTENT_CONFIGURATION_REPLICATED_EXTRA_FILTER_NAME");
                    if(filterName.startsWith("configurationSetReplicationFilter/configurationSet"))
                    {
                        // The offset 50 equals the length of the prefix tested above, so appId is
                        // the rest of the name. For example,
                        // "configurationSetReplicationFilter/configurationSetdemo" gives "demo".
                        String appId = filterName.substring(49 + 1);
                        Logger.log(Logger.LogGroup.OTHER, TAG, "Updating " + appId);
                        String appConfigId = StorageHandler.getInstance().createQueryService("system").resolveName(appId);

                        if (ObrolioLauncherApplication.getInstance().getObrolioApp() != null
                                && ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() != null
                                && ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals(appId))
                        {
                            // The second argument is true only when the replicated app id matches
                            // the app held by the application instance.
                            ZipConfigDeployer.deployConfigurationSet(appConfigId, true);
                        }
                        else
                        {
                            ZipConfigDeployer.deployConfigurationSet(appConfigId, false);
                        }
                        // an install that the app manager started is over
                        GnAppManagerAdapter.hmAppState.remove(appId);
                    }
                    else
                    {
                        Logger.log(Logger.LogGroup.OTHER, TAG, "No active currentAppId, abort update!");
                    }
                }

            }

        }
        catch (Exception e)
        {
            // Any failure, including an intent with no action, is printed and dropped.
            e.printStackTrace();
        }
    }
}

package com.obrolio.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.obrolio.entities.ObrolioApp;
import com.obrolio.files.AppFiles;
import com.obrolio.logging.Logger;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.ZipConfigDeployer;
import com.obrolio.utils.Preferences;

/**
 * This receiver starts the configured application at boot and schedules the update alarm.
 */
public class CommandReciever extends BroadcastReceiver{

    private static final String TAG = CommandReciever.class.getName();

    private static UpdateAppAlarmReceiver updateAppAlarmReceiver = null;
    /**
     * Static, because a manifest receiver gets a new instance for each broadcast. The flags must
     * survive between broadcasts within the process.
     */
    private static boolean mediaMounted = false;
    private static boolean bootCompleted = false;

    private static final String MEDIA_MOUNTED = "android.intent.action.MEDIA_MOUNTED";
    private static final String BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log(Logger.LogGroup.OTHER, TAG, "onReceive(): " + intent.getAction());

        // First catch boot event
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(BOOT_COMPLETED)){
                bootCompleted = true;
                Logger.log(Logger.LogGroup.OTHER, TAG, "onReceive(): BOOT_COMPLETED");

                // Blocks this onReceive call while polling, for up to about 15 seconds.
                if(isSDCardMounted()){
                    mediaMounted = true;
                    Logger.log(Logger.LogGroup.OTHER, TAG, "onReceive(): MEDIA_MOUNTED");
                }
            }
        }

        // Start boot app if one is configured
        startAppOnBoot(context);

        // mediaMounted is only set in the boot branch, so the alarm starts only after a boot where
        // storage mounted within the polling window. Resetting both flags stops later broadcasts
        // from starting it again.
        if (mediaMounted && bootCompleted) {
            Logger.log(Logger.LogGroup.OTHER, TAG, "onReceive(): MEDIA_MOUNTED|BOOT_COMPLETED");
            mediaMounted = false;
            bootCompleted = false;

            // Start update alarm
            startUpdateAlarm(context);
        }
    }

    /**
     * When boot is completed run app
     * @param context
     */
    private void startAppOnBoot(Context context){

        // Initialise the storage handler before reading preferences
        StorageHandler.getInstance(context);

        // "$none" marks that no boot app is configured, and it is compared without regard to case.
        String appId = Preferences.getString("PREF_KEY_BOOT_APP", "$none");
        if(appId.equalsIgnoreCase("$none")){
            return;
        }

        // This runs on every broadcast, not only at boot, so missing app files are deployed
        // whenever the receiver fires.
        if(!AppFiles.INSTANCE.getAppDirectory(new ObrolioApp(appId)).exists()){
            // Deploy the app's configuration set if its files are missing
            String appConfigId = StorageHandler.getInstance().createQueryService("system").resolveName(appId);
            ZipConfigDeployer.deployConfigurationSet(appConfigId, false);
        }

        // Launch the boot app after boot
        if(bootCompleted) {

            PackageManager packageManager = context.getPackageManager();
            Intent targetActivity = null;
            try {

                // The launcher itself is started; the boot app id only travels as an extra.
                targetActivity = packageManager.getLaunchIntentForPackage(context.getPackageName());
                if(targetActivity!=null){

                    targetActivity.addCategory(Intent.CATEGORY_LAUNCHER);
                    // The same preference value is sent both as EXTRA_TEXT and as "appName".
                    targetActivity.putExtra(Intent.EXTRA_TEXT, Preferences.getString("PREF_KEY_BOOT_APP", "$none"));
                    targetActivity.putExtra("appName", Preferences.getString("PREF_KEY_BOOT_APP", "$none"));

                    // Launch
                    targetActivity.putExtra("appProcessId", android.os.Process.myPid());
                    context.startActivity(targetActivity);

                }else{
                    // A missing launch intent is handled like an unknown package: the exception is
                    // printed and nothing is launched.
                    throw new PackageManager.NameNotFoundException();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks every second if SD is mounted for 15 sec
     * @return
     */
    private boolean isSDCardMounted() {

        // Up to 15 one-second waits, about 15 seconds. Returns true at once if storage is already
        // mounted, and false on timeout or interrupt.
        int count = 15;

        while(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                Thread.sleep(1000);
            }catch (InterruptedException e) {
                return false;
            }

            if (--count <=0)
                return false;

        }

        return true;
    }


    /**
     * Start update alarm
     * @param context
     */
    public static void startUpdateAlarm(Context context){
        // Also restarts when no receiver exists in this process, for example after the process has
        // restarted, even if the alarm is still set.
        if(!isAlarmStarted(context) || updateAppAlarmReceiver==null){
            updateAppAlarmReceiver = new UpdateAppAlarmReceiver();

            // Repeat daily and run the first update now
            updateAppAlarmReceiver.SetAlarm(context, 24*60*60*1000);
            updateAppAlarmReceiver.executeUpdate(context);
        }
    }

    /**
     * Is alarm started
     * @param context
     * @return
     */
    private static boolean isAlarmStarted(Context context) {
        boolean alarmUp = false;

        try {
            // FLAG_NO_CREATE returns null instead of creating, so this only tests whether the
            // alarm's PendingIntent exists. Any exception counts as not started.
            alarmUp = (PendingIntent.getBroadcast(context, 0,
                    new Intent(context, UpdateAppAlarmReceiver.class),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null);
        } catch (Exception e) {

        }

        return alarmUp;
    }
}

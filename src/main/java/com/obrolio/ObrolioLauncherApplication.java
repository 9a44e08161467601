/*
 * Runs process-wide startup: it configures two shared JSON mappers, loads logging settings and
 * starts the system log, asks for the kiosk service, records the start time, deletes an unknown
 * user record and applies the saved locale. Static fields hold state shared across the process:
 * the active flag, which is also written to preferences, the selected language, and a media
 * player, thread pool and HTTP client that their getters create on first use. setLocale and the
 * service helpers read the static instance references, so they need onCreate to have run first.
 */
package com.obrolio;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.StrictMode;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import com.enaikoon.inviu.json.InviuObjectMapper;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.module.kotlin.KotlinModule;
import com.obrolio.activities.LayoutActivity;
import android.content.res.Configuration;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.resources.StringResources;
import com.obrolio.logging.Logger;
import com.obrolio.logging.SystemLog;
import com.obrolio.services.EmailService;
import com.obrolio.services.KioskService;
import com.obrolio.services.android.ObrolioService;
import com.obrolio.storage.database.UserRepository;
import com.obrolio.utils.DeviceInfo;
import com.obrolio.utils.Preferences;

import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class ObrolioLauncherApplication extends Application {

    /**
     * onCreate sets it to tolerate empty beans when writing and unknown properties when reading,
     * so any use before onCreate gets Jackson's default behaviour.
     */
    public static ObjectMapper objectMapper = new ObjectMapper();
    /**
     * onCreate adds the Kotlin module to this mapper and makes it ignore unknown properties.
     */
    public static InviuObjectMapper jsonMapper = new InviuObjectMapper();

    /**
     * Stays zero until onCreate stores the wall-clock time, right after the kiosk service start
     * request.
     */
    public static long startTimeMillis = 0;

    /**
     * English until onCreate applies the saved locale through setLocale, which replaces it.
     */
    private static StringResources.Language language = StringResources.Language.ENGLISH;
    /**
     * When true, getLocaleCode reports the default locale code instead of the selected language.
     */
    private static boolean localeOverridden = false;

    /**
     * Starts false in every new process; activate and deactivate also write it under isAppActive,
     * but nothing here reads that preference back.
     */
    private static boolean appActive = false;
    private static MediaPlayer mediaPlayer = null;
    private static ThreadPoolExecutor executor;
    private static OkHttpClient httpClient;
    public static ObrolioLauncherApplication instance;

    /**
     * Holds the same object as instance; getInstance returns this one.
     */
    private static ObrolioLauncherApplication application;
    /**
     * Null until setObrolioApp is called; nothing in this class sets it.
     */
    private ObrolioApp obrolioApp = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both static references point to this object. startObrolioService, stopObrolioService and
        // startEmailService dereference instance, so they must not run before onCreate.
        application = this;
        ObrolioLauncherApplication.instance = this;

        jsonMapper.registerModule(new KotlinModule());
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // Log groups and the maximum log size are loaded before the first Logger.log call and
        // before SystemLog.start.
        Logger.loadGroups(this);
        SystemLog.loadMaxSize(this);
        Logger.log(Logger.LogGroup.OTHER, "ObrolioLauncherApplication", "System log CREATED!");
        SystemLog.start();
        Logger.log("ObrolioLauncherApplication", "onCreate() STARTED");
        Logger.log(Logger.LogGroup.INFO, "ObrolioLauncherApplication", Preferences.getAllAsString(this, false));
        Logger.log(Logger.LogGroup.INFO, "ObrolioLauncherApplication", DeviceInfo.deviceInfo(this));

        startKioskService();
        startTimeMillis = System.currentTimeMillis();
        // Runs on every process start, after logging is ready, so the deletion happens before any
        // activity runs.
        UserRepository.deleteUnknownUser();

        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // The policy is built with no detect or penalty options, so it reports no VM violations
        // and replaces any earlier VM policy.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        // This has to come last, because setLocale dereferences application, which is only
        // assigned at the top of onCreate. If PREF_KEY_LOCALE is unset, the default locale code is
        // used.
        setLocale(Preferences.getString("PREF_KEY_LOCALE", StringResources.LocaleManager.getDefaultLocaleCode()));
    }

    @Override
    public void onTerminate() {
        Logger.log(Logger.LogGroup.OTHER, "ObrolioLauncherApplication", "System log DESTROYED!");
        SystemLog.stop();
        super.onTerminate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so installing MultiDex here makes classes from
        // secondary dex files loadable before any startup code uses them.
        MultiDex.install(this);
    }

    public static boolean isActive() {
        return appActive;
    }

    public static void activate() {
        appActive = true;
        Preferences.putBoolean("isAppActive", true);
    }

    public static MediaPlayer getMediaPlayer() {
        // The player is created on the first call and then reused; nothing here releases or
        // replaces it.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        return mediaPlayer;
    }

    public static void deactivate() {
        appActive = false;
        Preferences.putBoolean("isAppActive", false);
    }

    /**
     * Starts the Kiosk service if it should run
     */
    public void startKioskService() {
        if (KioskService.shouldStart(this)) {
            // An exception from startService is only printed, so onCreate carries on without the
            // kiosk service.
            try {
                startService(new Intent(this, KioskService.class));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Stops the Kiosk service
     */
    public void stopKioskService() {
        stopService(new Intent(this, KioskService.class));
    }

    /**
     * @return Selected locale code
     */
    public static String getLocaleCode() {
        // With the override on, whatever setLocale stored is ignored and the default locale code
        // is returned instead.
        if (localeOverridden) {
            return StringResources.LocaleManager.getDefaultLocaleCode();
        } else {
            return language.getCode();
        }
    }

    public static ObrolioLauncherApplication getInstance() {
        return application;
    }

    /**
     * Sets the current locale according to the passed locale
     * @param localeCode The code of the locale to use
     */
    public static void setLocale(String localeCode) {
        // The Locale is built from language.getCode(), so the code actually applied is the one the
        // matched enum returns, not necessarily the argument passed in.
        language = StringResources.Language.fromCode(localeCode);

        Locale locale = new Locale(language.getCode());
        Locale.setDefault(locale);
        // Changes a copy of the current configuration. It sets both the JVM default locale and the
        // application's resources, so strings loaded afterwards use the new language.
        Configuration configuration = new Configuration(application.getResources().getConfiguration());
        configuration.setLocale(locale);
        application.getResources().updateConfiguration(configuration, application.getResources().getDisplayMetrics());
    }

    public static void setLocaleOverridden(boolean localeOverridden) {
        ObrolioLauncherApplication.localeOverridden = localeOverridden;
    }

    public static void createNotificationChannel(Context context) {
        // Notification channels only exist from API 26 (O) on; older versions need nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // noop
        } else {
            NotificationChannel serviceChannel = new NotificationChannel(
                    "ObrolioServiceChannel",
                    "ObrolioService channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            serviceChannel.setDescription("obrolio launcher - ObrolioService notification channel");
            // Clearing the sound keeps notifications on this channel silent even though the
            // importance is default.
            serviceChannel.setSound(null, null);

            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    public static void startObrolioService() {
        try {
            createNotificationChannel(instance.getApplicationContext());
            Intent serviceIntent = new Intent(instance.getApplicationContext(), ObrolioService.class);
            // ObrolioService calls startForeground, so it may be started as a foreground service
            // from API 26 on, where startService throws while the app is in the background.
            ContextCompat.startForegroundService(instance.getApplicationContext(), serviceIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void startEmailService(LayoutActivity context) {
        try {
            Intent serviceIntent = new Intent(context, EmailService.class);
            // The activity is only used to build the intent; the service is started through the
            // application context.
            instance.getApplicationContext().startService(serviceIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void stopObrolioService() {
        try {
            Intent serviceIntent = new Intent(instance.getApplicationContext(), ObrolioService.class);
            instance.getApplicationContext().stopService(serviceIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void shutdownExecutor() {
        if (executor != null) {
            // shutdownNow interrupts running tasks and drops queued ones. Clearing the field lets
            // the next getExecutor call build a new pool.
            executor.shutdownNow();
            executor = null;
        }
    }

    public static ThreadPoolExecutor getExecutor() {
        if (executor == null) {
            int cores = Runtime.getRuntime().availableProcessors();
            // Example: with 8 cores, min(7, 4) gives 4 core threads and the maximum is 17. With 2
            // cores, min(1, 4) is 1, raised to 2, and the maximum is 5.
            int core_threads = Math.max(2, Math.min(cores - 1, 4)); // 2-4 core threads
            int max_threads = (cores * 2) + 1; // max threads
            int keep_alive = 30; // keep alive time

            // The queue has no capacity limit, so tasks beyond the busy core threads wait in it.
            // ThreadPoolExecutor only adds threads past the core count when the queue refuses a
            // task.
            BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>(); // create a work queue

            executor = new ThreadPoolExecutor(
                    core_threads,   // core threads
                    max_threads,    // max threads
                    keep_alive,     // keep alive time
                    TimeUnit.SECONDS,   // time unit
                    queue           // work queue
            );
        }
        return executor;
    }

    public static OkHttpClient getHttpClient() {
        // These timeouts are applied only when the client is first built; later calls return the
        // same client unchanged.
        int connectionTimeout = 10; // seconds
        int readTimeout = 10; // seconds

        if (httpClient == null) {
            httpClient = new OkHttpClient().newBuilder()
                    .connectTimeout(connectionTimeout, TimeUnit.SECONDS)
                    .readTimeout(readTimeout, TimeUnit.SECONDS)
                    .build();
        }
        return httpClient;
    }

    /**
     * @return Obrolio app entity instance
     */
    public ObrolioApp getObrolioApp() {
        return obrolioApp;
    }

    /**
     * @param obrolioApp Sets the Obrolio app entity instance
     */
    public void setObrolioApp(ObrolioApp obrolioApp) {
        this.obrolioApp = obrolioApp;
    }
}

package com.obrolio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the server stand-in on this machine, and the app started as Android starts it.
 */
public final class TestSupport {

    private static String serverUrl;

    private TestSupport() {
    }

    /**
     * Starts the server stand-in (stubs/server) once on a free port of 127.0.0.1 and points the app's server
     * setting at it; returns its base URL.
     */
    public static synchronized String server() throws Exception {
        if (serverUrl == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            Process process = new ProcessBuilder("node", "server.js", String.valueOf(port))
                    .directory(new File("stubs/server")).redirectErrorStream(true)
                    .redirectOutput(new File("target/server-stand-in.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            String url = "http://127.0.0.1:" + port + "/";
            long end = System.currentTimeMillis() + 20000;
            while (true) {
                try {
                    if (request("GET", url + "api/ping", null) != null) break;
                } catch (IOException notYet) {
                    if (System.currentTimeMillis() > end || !process.isAlive()) throw notYet;
                    Thread.sleep(100);
                }
            }
            serverUrl = url;
        }
        System.setProperty("obrolio.server", serverUrl);
        return serverUrl;
    }

    /** One request to the server stand-in (e.g. its admin API); the answer's body, or null for an error status. */
    public static String request(String method, String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (connection.getResponseCode() >= 400) return null;
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper, while the app's background threads go on, until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return true;
    }

    /** The texts that the view and its descendants show. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** The person using the device allows every permission the app asks for. */
    public static void grantPermissions() throws PackageManager.NameNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        String[] permissions = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * Starts the app from its launcher intent and follows the activities it starts until one of the given type
     * is shown; null when the app stops before that.
     */
    public static <T extends Activity> T startApp(Class<T> until) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        return follow(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), until);
    }

    /** Starts the activity of the intent and follows the activities it starts until one of the given type shows. */
    public static <T extends Activity> T follow(Intent intent, Class<T> until) throws Exception {
        for (int step = 0; intent != null && intent.getComponent() != null && step < 10; step++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            if (until.isInstance(activity)) return until.cast(activity);
            Intent[] next = new Intent[1];
            waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 20000);
            intent = next[0];
        }
        return null;
    }
}

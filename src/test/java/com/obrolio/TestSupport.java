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

import com.obrolio.activities.LayoutActivity;
import com.obrolio.files.AppFiles;
import com.obrolio.layout.ViewCache;
import com.obrolio.utils.Preferences;

import org.apache.commons.io.FileUtils;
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

    /** The view of a parsed layout whose layout id (android:id "@+id/<id>", kept in its tag) is the given one. */
    public static <V extends View> V view(View root, String id) {
        if (root.getTag() != null && ("@+id/" + id).equals(com.obrolio.utils.ArrayUtils.getTagValue("android:id", root.getTag()))) {
            @SuppressWarnings("unchecked") V found = (V) root;
            return found;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = view(((ViewGroup) root).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of the dialog shown last (empty when none is showing). */
    public static List<String> dialogTexts() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? new ArrayList<>() : texts(dialog.getWindow().getDecorView());
    }

    /** The person using the device allows every permission the app asks for. */
    public static void grantPermissions() throws PackageManager.NameNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        String[] permissions = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /**
     * Starts the app from its launcher intent and follows the activities it starts until one of the given type
     * is shown; null when the app stops before that.
     */
    public static <T extends Activity> T startApp(Class<T> until) throws Exception {
        resetStorage();
        Context context = RuntimeEnvironment.getApplication();
        return follow(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), until);
    }

    /**
     * Starts an app of the tests (config set src/test/resources/apps/NAME, deployed to apps/NAME) as a user who has
     * finished the first run would; its LayoutActivity once the first screen shows.
     */
    public static LayoutActivity startTestApp(String name) throws Exception {
        deployTestApp(name);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        LayoutActivity activity = follow(launch.putExtra(Intent.EXTRA_TEXT, name), LayoutActivity.class);
        waitFor(() -> activity.viewPager != null && activity.viewPager.getCurrentView() != null, 5000);
        return activity;
    }

    /** Deploys an app of the tests as startTestApp does, without starting it. */
    public static void deployTestApp(String name) throws Exception {
        resetStorage();
        FileUtils.copyDirectory(new File("src/test/resources/apps/" + name), AppFiles.INSTANCE.getAppsDirectory().resolveFolder(name));
        server();
        Preferences.putString("PREF_KEY_VIRGIN_LAUNCHER", "virginSuccess");
        grantPermissions();
    }

    /** Starts the built-in app as for a user who finished sign-up; its LayoutActivity once the login screen shows. */
    public static LayoutActivity loginScreen() throws Exception {
        Preferences.putString("PREF_KEY_VIRGIN_LAUNCHER", "virginSuccess");
        grantPermissions();
        LayoutActivity activity = startApp(LayoutActivity.class);
        return activity != null && waitFor(() -> activity.loginWidget != null, 5000) ? activity : null;
    }

    /** Types user and password into the login widget of the built-in app and taps its login button. */
    public static void typeLogin(LayoutActivity activity, String user, String password) {
        activity.loginWidget.setUsernameText(user);
        activity.loginWidget.setPasswordText(password);
        view(activity.loginWidget, "bLogin").performClick();
    }

    /** Whether the built-in app's app manager shows (within a few seconds). */
    public static boolean onAppManager(LayoutActivity activity) throws InterruptedException {
        return waitFor(() -> Integer.valueOf(activity.getCurrentViewId()).equals(activity.screenIds.get("appManager")), 8000);
    }

    /** Logs in on the login screen of the built-in app; whether the app manager shows then. */
    public static boolean logIn(LayoutActivity activity, String user, String password) throws Exception {
        typeLogin(activity, user, password);
        return onAppManager(activity);
    }

    /** The built-in app started and logged in; its LayoutActivity showing the app manager, or null. */
    public static LayoutActivity logIn(String user, String password) throws Exception {
        LayoutActivity activity = loginScreen();
        return activity != null && logIn(activity, user, password) ? activity : null;
    }

    /**
     * Puts the configuration set of the test app src/test/resources/apps/APPID (app_version VERSION) on the sync
     * server's database of the company, in the app's channel, as the server hands it on to an install or update.
     */
    public static void putConfigurationSet(String company, String appId, String version) throws Exception {
        File zip = zipApp(appId, version);
        java.util.Map<String, Object> set = new java.util.HashMap<>();
        set.put("$type", "configurationSet");
        set.put("appId", appId);
        set.put("company", company);
        set.put("version", version);
        set.put("filename", appId + ".zip");
        set.put("channels", List.of("app_" + appId));
        set.put("_attachments", java.util.Map.of(appId + ".zip", java.util.Map.of("content_type", "application/zip",
                "data", java.util.Base64.getEncoder().encodeToString(java.nio.file.Files.readAllBytes(zip.toPath())))));
        String db = server() + "admin/sync/obrolio_" + company;
        request("PUT", db, null);
        String old = request("GET", db + "/configurationSet_" + appId, null);
        if (old != null) set.put("_rev", ObrolioLauncherApplication.objectMapper.readTree(old).get("_rev").asText());
        if (request("PUT", db + "/configurationSet_" + appId, ObrolioLauncherApplication.objectMapper.writeValueAsString(set)) == null) {
            throw new IOException("configuration set not stored");
        }
        zip.delete();
    }

    /** The view of a screen of the activity by its android:id name. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T view(LayoutActivity activity, String name) {
        Integer id = (Integer) ((java.util.Map<?, ?>) activity.screenIds).get(name);
        for (View root : ViewCache.getViews()) {
            View view = id == null || root == null ? null : root.findViewById(id);
            if (view != null) return (T) view;
        }
        return null;
    }

    /** A tap on the view; the layout's click actions, which run 50 ms later, have run on return. */
    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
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

    /**
     * Zips the test app src/test/resources/apps/NAME (its settings/common.xml saying app_version VERSION) into the
     * configuration-set folder as NAME.zip, where a downloaded configuration set waits to be installed.
     */
    public static File zipApp(String name, String version) throws IOException {
        java.nio.file.Path source = new File("src/test/resources/apps/" + name).toPath();
        File zip = AppFiles.INSTANCE.getConfigSetsDirectory().resolveChild(name + ".zip");
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            for (File file : FileUtils.listFiles(source.toFile(), null, true)) {
                String path = source.relativize(file.toPath()).toString().replace(File.separatorChar, '/');
                String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                if (path.equals("settings/common.xml")) text = text.replaceFirst("(\"app_version\">)[^<]*", "$1" + version);
                out.putNextEntry(new java.util.zip.ZipEntry(path));
                out.write(text.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }

    /** Forgets the storage of an earlier test (its databases lay in that test's files folder), as on a fresh device. */
    public static void resetStorage() {
        com.obrolio.storage.StorageHandler.instance = null;
        com.obrolio.storage.converters.DatabaseManager.tables.clear();
        // the GPS/NFC/QR services and result handlers of an earlier test's activity, never destroyed
        com.obrolio.services.ServiceRegistry services = com.obrolio.services.ServiceRegistry.getInstance();
        services.setConnections(null);
        services.getGpsHandlers().clear();
        services.getNfcHandlers().clear();
        services.getQrHandlers().clear();
        // the file provider keeps the folders of the first test that shared a file; each test has its own
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
            // the periodic update checks belong to an earlier test's activity
            java.lang.reflect.Field updates = LayoutActivity.class.getDeclaredField("updateSubscription");
            updates.setAccessible(true);
            if (updates.get(null) != null) ((io.reactivex.disposables.Disposable) updates.get(null)).dispose();
            updates.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Puts the tables of the test app's settings/configuration.xml into the app's database as the sync server hands
     * them on: "$type": "table" documents of the company, open to every role unless RIGHTS (role -> actions) says.
     */
    public static void putTables(String appId, String company, java.util.Map<String, List<com.enaikoon.ag.storage.api.entity.Action>> rights) throws Exception {
        com.couchbase.lite.Database database = com.obrolio.storage.StorageHandler.getInstance(RuntimeEnvironment.getApplication())
                .getCouchManager().openDatabase(appId);
        File configuration = new File("src/test/resources/apps/" + appId + "/settings/configuration.xml");
        for (com.enaikoon.ag.storage.couch.service.generation.configurationxml.TableTemplate template
                : new com.enaikoon.ag.storage.couch.service.generation.ConfigurationParserImpl().parseTableTemplates(configuration)) {
            com.enaikoon.ag.storage.api.entity.Table table = new com.enaikoon.ag.storage.api.entity.Table();
            table.setId(com.enaikoon.ag.storage.couch.helpers.CouchRegistry.getTableId(company, appId, template.getName()));
            table.setName(template.getName());
            table.setAppId(appId);
            table.setCompany(company);
            table.setColumns(template.getColumns());
            table.setRights(rights);
            @SuppressWarnings("unchecked") java.util.Map<String, Object> document =
                    ObrolioLauncherApplication.objectMapper.convertValue(table, java.util.Map.class);
            document.put("$type", "table");
            document.put("$company", company);
            database.getDocument(table.getId()).putProperties(document);
        }
    }
}

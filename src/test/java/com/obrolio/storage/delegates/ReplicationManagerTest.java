/*
 * Robolectric tests that run the contacts test app under a fresh company and app id against the
 * admin and sync endpoints of the test server, then check that replication carries entries,
 * writes, attachments, configuration sets and purges between that server and the device's
 * Couchbase Lite database. Setup registers the app and a user on the server, creates the company's
 * sync database, writes a table document per table template and the zipped configuration set,
 * copies the fixture to the device with a replaced start layout, and launches the app until its
 * save button exists. firstRun logs in, builds the server tables, syncs and starts the
 * replications, then waits for the first-run broadcast and for the continuous pull and the push to
 * go idle. After each test the replications are stopped and the static logged-in user is cleared.
 */
package com.obrolio.storage.delegates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import com.enaikoon.ag.storage.api.entity.Table;
import com.enaikoon.ag.storage.couch.helpers.CouchRegistry;
import com.enaikoon.ag.storage.couch.service.generation.ConfigurationParserImpl;
import com.enaikoon.ag.storage.couch.service.generation.configurationxml.TableTemplate;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.TestSupport;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.files.AppFiles;
import com.obrolio.services.SsoUserMapper;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.converters.ReplicatorManager;
import com.obrolio.utils.Preferences;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnLogin;
import com.obrolio.widgets.internal.GnAppManagerAdapter;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The replications of the running app against the sync part of the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReplicationManagerTest {

    /**
     * The start screen written over the fixture's start.xml: two fields, a save button writing
     * them to contacts, a find button querying contactsByName by the name field into the list, and
     * a fetch button putting the first row's photo attachments into files and their URLs into
     * urls.
     */
    static final String LAYOUT = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\" xmlns:gn=\"http://schemas.android.com/apk/res-auto\" android:id=\"@+id/start\" android:orientation=\"vertical\">\n"
            + "<GnEditText android:id=\"@+id/name\" />\n"
            + "<GnEditText android:id=\"@+id/email\" />\n"
            + "<Button android:id=\"@+id/save\" gn:act_setClick=\"[gn:act_data_write|contacts,name:@+id/name,email:@+id/email]\" />\n"
            + "<Button android:id=\"@+id/find\" gn:act_setClick=\"[gn:act_query|contactsByName,contacts,@+id/list,@+id/name]\" />\n"
            + "<GnListView android:id=\"@+id/list\" gn:data_columns=\"name,email\" />\n"
            + "<Button android:id=\"@+id/fetch\" gn:act_setClick=\"[gn:act_getAttachmentFromServer|@+id/list(0)(photo),@+id/files][gn:act_getAttachmentUrlFromServer|@+id/list(0)(photo),@+id/urls]\" />\n"
            + "<TextView android:id=\"@+id/files\" />\n"
            + "<TextView android:id=\"@+id/urls\" />\n"
            + "</LinearLayout>\n";

    private String server;
    private String company;
    private String syncDb;
    /** The contacts fixture runs under an app id (and so a local database) of its own in each test. */
    private String appId;
    private LayoutActivity activity;
    /**
     * Actions of received first-run broadcasts, added by the receiver registered in startApp and
     * read while firstRun waits.
     */
    private final List<String> broadcasts = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The contacts app of a company whose server holds its configuration set and table. */
    @Before
    public void startApp() throws Exception {
        server = TestSupport.server();
        // nanoTime makes the company unique per test, so server users and sync databases from
        // earlier tests are not reused.
        company = "co" + System.nanoTime();
        syncDb = "obrolio_" + company;
        appId = "ct" + System.nanoTime();
        TestSupport.request("PUT", server + "admin/apps/" + appId, "{}");
        TestSupport.request("PUT", server + "admin/users/" + company, "{\"password\":\"pw1\",\"company\":\"" + company
                + "\",\"apps\":[\"" + appId + "\"],\"gtcAccepted\":true,\"trialCustomer\":false}");
        // Creates the company's sync database; every document put below goes into it.
        TestSupport.request("PUT", server + "admin/sync/" + syncDb, null);
        File app = new File("src/test/resources/apps/contacts");
        // One table document per table template in the fixture's configuration.xml, with its id
        // from CouchRegistry for this company and app, placed in the app's apptables channel.
        for (TableTemplate template : new ConfigurationParserImpl().parseTableTemplates(new File(app, "settings/configuration.xml"))) {
            Table table = new Table();
            table.setId(CouchRegistry.getTableId(company, appId, template.getName()));
            table.setName(template.getName());
            table.setAppId(appId);
            table.setCompany(company);
            table.setColumns(template.getColumns());
            // objectMapper turns the Table bean into a plain map so the type, company and channels
            // fields can be added before it is serialised.
            @SuppressWarnings("unchecked") Map<String, Object> doc = ObrolioLauncherApplication.objectMapper.convertValue(table, Map.class);
            doc.put("$type", "table");
            doc.put("$company", company);
            doc.put("channels", List.of("apptables_" + company + "_" + appId));
            put(table.getId(), doc);
        }
        putConfigurationSet("contacts", appId);

        // The fixture is installed on the device under the new app id, and its start.xml is
        // replaced by LAYOUT.
        FileUtils.copyDirectory(app, AppFiles.INSTANCE.getAppsDirectory().resolveFolder(appId));
        FileUtils.writeStringToFile(AppFiles.INSTANCE.getAppsDirectory().resolveFolder(appId).resolveChild("start.xml"), LAYOUT, StandardCharsets.UTF_8);
        // The preference and permissions are set before the launch intent is followed.
        Preferences.putString("PREF_KEY_VIRGIN_LAUNCHER", "virginSuccess");
        TestSupport.grantPermissions();
        Context context = RuntimeEnvironment.getApplication();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("com.obrolio.FIRST_RUN_REPLICATION_COMPLETE"));
        // The launch intent carries the app id as EXTRA_TEXT; the layout may take time to appear,
        // so the save button is polled for up to 10 s.
        activity = TestSupport.follow(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .putExtra(Intent.EXTRA_TEXT, appId), LayoutActivity.class);
        assertNotNull(activity);
        assertTrue(TestSupport.waitFor(() -> view("save") != null, 10000));
    }

    /** What the login screen does for a first start of the app: log in, install it, then start the replications. */
    private void logIn() throws Exception {
        LoginData login = new LoginData(company, "pw1", "");
        activity.setLoginData(login);
        // The ticket from the SSO login is passed to generateServerTables, whose success is
        // asserted before any sync.
        SsoUser sso = SsoUserMapper.loginJson(new SsoUser(), login);
        activity.setSsoUser(sso);
        assertTrue(GnAppManagerAdapter.generateServerTables(activity, sso.getTicket(), ObrolioLauncherApplication.getInstance().getObrolioApp()));
        // Set for code that reads the static GnLogin.loggedInUser; stopReplications clears it
        // again.
        GnLogin.loggedInUser = activity.getAgUser();
        // The app is synced first, the test waits until the system query service holds its
        // configuration, and only then does startSync run.
        StorageHandler.getInstance().getSyncManager().sync(appId);
        assertTrue(TestSupport.waitFor(() -> StorageHandler.getInstance().createQueryService("system").getConfiguration(appId) != null, 10000));
        StorageHandler.getInstance().startSync();
    }

    /** The configuration set of a test app (fixture NAME) on the server, in the app's channel (and not on the device). */
    private void putConfigurationSet(String name, String appId) throws Exception {
        // The archive is built at version 1, attached base64-encoded under appId.zip with the zip
        // content type, and put in the app_<appId> channel; deleting the local archive afterwards
        // leaves the server as its only source.
        File zip = TestSupport.zipApp(name, "1");
        Map<String, Object> set = new HashMap<>();
        set.put("$type", "configurationSet");
        set.put("appId", appId);
        set.put("company", company);
        set.put("version", "1");
        set.put("filename", appId + ".zip");
        set.put("channels", List.of("app_" + appId));
        set.put("_attachments", Map.of(appId + ".zip", Map.of("content_type", "application/zip",
                "data", Base64.encodeToString(Files.readAllBytes(zip.toPath()), Base64.NO_WRAP))));
        put("configurationSet_" + appId, set);
        assertTrue(zip.delete());
    }

    /**
     * Writes the document into the company's sync database through the admin endpoint; a null
     * response fails the assertion.
     */
    private void put(String id, Map<String, Object> doc) throws Exception {
        assertNotNull(TestSupport.request("PUT", server + "admin/sync/" + syncDb + "/" + id,
                ObrolioLauncherApplication.objectMapper.writeValueAsString(doc)));
    }

    private View view(String id) {
        return find(activity.getWindow().getDecorView(), id);
    }

    /**
     * Depth-first search returning the first view whose tag is a Map with android:id equal to
     * "@+id/" plus the id, or null; views are matched by that tag entry, not by resource id.
     */
    private static View find(View view, String id) {
        if (view.getTag() instanceof Map && ("@+id/" + id).equals(((Map<?, ?>) view.getTag()).get("android:id"))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Types the name, presses find and waits a flat 300 ms, since the condition is never true,
     * before reading the list's texts.
     */
    private boolean listShows(String name, String text) throws Exception {
        ((GnEditText) view("name")).getEditText().setText(name);
        view("find").performClick();
        TestSupport.waitFor(() -> false, 300);
        return TestSupport.texts(view("list")).contains(text);
    }

    /** An entry of the contacts table on the server, in the table's data channel. */
    private void putEntry(String name) throws Exception {
        String tableId = CouchRegistry.getTableId(company, appId, "contacts");
        Map<String, Object> entry = new HashMap<>();
        entry.put("$tableId", tableId);
        entry.put("$appId", appId);
        entry.put("name", name);
        entry.put("email", name.toLowerCase() + "@example.org");
        // The entry sits in the table's appdata channel, with the lower-cased name as its document
        // id.
        entry.put("channels", List.of("appdata_" + tableId));
        put(name.toLowerCase(), entry);
    }

    private void firstRun() throws Exception {
        logIn();
        // Up to 20 s for the first-run replication to report completion.
        assertTrue(TestSupport.waitFor(() -> broadcasts.contains("com.obrolio.FIRST_RUN_REPLICATION_COMPLETE"), 20000));
        // then the continuous pulls of the app's database take over
        com.couchbase.lite.Database db = StorageHandler.getInstance().getCouchManager().openDatabase(appId);
        assertTrue(TestSupport.waitFor(() -> {
            // a replicator is registered before its replication is made, and may be made again
            com.obrolio.storage.converters.Replicator pull = ReplicatorManager.getInstance().get("replicatorPullAllDataContinuous", db);
            com.couchbase.lite.replicator.Replication replication = pull == null ? null : pull.getReplication();
            return replication != null && replication.getStatus() == com.couchbase.lite.replicator.Replication.ReplicationStatus.REPLICATION_IDLE;
        }, 10000));
        // The push counts as done when it is idle and has completed as many changes as it counted.
        com.couchbase.lite.replicator.Replication push = ReplicatorManager.getInstance().get("replicatorPushAll", db).getReplication();
        assertTrue(TestSupport.waitFor(() -> push.getStatus() == com.couchbase.lite.replicator.Replication.ReplicationStatus.REPLICATION_IDLE
                && push.getCompletedChangesCount() == push.getChangesCount(), 10000));
    }

    /** The storage outlives the test's app: stop its replications as the activity's end does. */
    @After
    public void stopReplications() {
        StorageHandler.getInstance().getSyncManager().onDestroy();
        GnLogin.loggedInUser = null;
    }

    @Test
    public void entryOnTheServerArrivesAfterTheFirstRunAndShowsInTheList() throws Exception {
        putEntry("Bob");
        firstRun();
        // isFirstRunDone is keyed by both user id and app id.
        assertTrue(StorageHandler.getInstance().getSyncManager().isFirstRunDone(GnLogin.loggedInUser.getUserId(), appId));
        assertTrue(listShows("Bob", "bob@example.org"));
    }

    @Test
    public void updateRequestsArePulledAfterTheFirstRun() throws Exception {
        firstRun();
        com.couchbase.lite.Database db = StorageHandler.getInstance().getCouchManager().openDatabase(appId);
        // The update-requests pull appears under its own replicator name for the app's database.
        assertTrue(TestSupport.waitFor(() -> ReplicatorManager.getInstance().get("replicatorPullUpdateRequestsContinuous", db) != null, 5000));
    }

    @Test
    public void entryWrittenInTheAppIsPushedWithoutItsLocalMirror() throws Exception {
        firstRun();
        ((GnEditText) view("name")).getEditText().setText("Alice");
        ((GnEditText) view("email")).getEditText().setText("alice@example.org");
        view("save").performClick();
        String[] docs = new String[1];
        // Polls the sync database's documents with their bodies until the new email appears; an
        // IOException is rethrown unchecked because the lambda cannot throw it.
        assertTrue(TestSupport.waitFor(() -> {
            try {
                docs[0] = TestSupport.request("GET", server + "admin/sync/" + syncDb + "/_all_docs?include_docs=true", null);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            return docs[0].contains("alice@example.org");
        }, 10000));
        // The write reaches the server as a request document, and no mirror_ document or field is
        // pushed.
        assertTrue(docs[0], docs[0].contains("\"$type\":\"request\""));
        assertFalse(docs[0], docs[0].contains("mirror_"));
    }

    @Test
    public void attachmentOfAnEntryIsFetchedFromTheServerAndItsUrlAnswersItsBytes() throws Exception {
        Map<String, Object> entry = new HashMap<>();
        entry.put("$tableId", CouchRegistry.getTableId(company, appId, "contacts"));
        entry.put("$appId", appId);
        entry.put("name", "Fay");
        // Two photo references: f1 has a file document with a five-byte text attachment on the
        // server, and f2 has none.
        entry.put("photo", List.of(Map.of("id", "f1", "filename", "note.txt"), Map.of("id", "f2", "filename", "gone.txt")));
        entry.put("channels", List.of("appdata_" + entry.get("$tableId")));
        put("fay", entry);
        put("f1", Map.of("$type", "file", "entryId", "fay", "contentType", "text/plain",
                "_attachments", Map.of("f1", Map.of("content_type", "text/plain", "data", Base64.encodeToString("hello".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)))));
        firstRun();
        assertTrue(listShows("Fay", "Fay"));

        view("fetch").performClick();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "attachments/f1_note.txt");
        assertTrue(TestSupport.waitFor(() -> ((android.widget.TextView) view("files")).getText().toString().contains(file.getPath()), 10000));
        assertEquals("hello", FileUtils.readFileToString(file, StandardCharsets.UTF_8));
        assertEquals(List.of("f1_note.txt"), List.of(file.getParentFile().list()));
        // urls holds one comma-separated URL per reference, built from the server's attachment
        // path with entry id and file id; f1's returns its bytes, and f2's returns no body.
        String[] urls = ((android.widget.TextView) view("urls")).getText().toString().split(",");
        assertEquals(server + "api/ag/attachment/fay/f1", urls[0]);
        assertEquals("hello", TestSupport.request("GET", urls[0], null));
        assertNull(TestSupport.request("GET", urls[1], null));
    }

    @Test
    public void configurationSetOfAnInstalledAppIsReplicatedAndDeployed() throws Exception {
        // The acts fixture's set is put under app id acts before login; after firstRun an explicit
        // sync for acts must unpack its start.xml into the apps directory.
        putConfigurationSet("acts", "acts");
        firstRun();
        StorageHandler.getInstance().getSyncManager().sync("acts");
        assertTrue(TestSupport.waitFor(() -> AppFiles.INSTANCE.getAppsDirectory().resolveFolder("acts").resolveChild("start.xml").exists(), 10000));
    }

    @Test
    public void purgeFiltersRemoveTheEntriesTheyMatchAfterADailyPush() throws Exception {
        // every term is consulted: a later OR term matches after a non-numeric comparison
        File configuration = AppFiles.INSTANCE.getAppsDirectory().resolveFolder(appId).resolveChild("settings/configuration.xml");
        // The purge filter is inserted before the closing configuration tag of the device copy,
        // for this app's contacts table; among the entries put below only the Dave term matches.
        FileUtils.writeStringToFile(configuration, FileUtils.readFileToString(configuration, StandardCharsets.UTF_8).replace("</configuration>",
                "<purgeFilters><purgeFilter><appId id=\"" + appId + "\"/><tables><table>contacts</table></tables>"
                        + "<condition>doc/name &gt; 5 OR doc/name == Zoe OR doc/name == Dave</condition></purgeFilter></purgeFilters></configuration>"), StandardCharsets.UTF_8);
        putEntry("Bob");
        putEntry("Dave");
        firstRun();
        assertTrue(listShows("Dave", "dave@example.org"));
        // Backdating the last compaction by 25 hours, 90,000,000 ms, makes the daily step due, so
        // the push after this save is followed by the purge of the matching document.
        Preferences.putLong(appId + "_LAST_COMPACTION", System.currentTimeMillis() - 25 * 3600 * 1000L);
        ((GnEditText) view("name")).getEditText().setText("Alice");
        view("save").performClick();
        assertTrue(TestSupport.waitFor(() -> StorageHandler.getInstance().getCouchManager().openDatabase(appId).getExistingDocument("dave") == null, 10000));
        // The purged entry no longer lists, while the one matched by no term still does.
        assertFalse(listShows("Dave", "dave@example.org"));
        assertTrue(listShows("Bob", "bob@example.org"));
    }

    @Test
    public void expiredSessionIsRenewedByLoggingInAgain() throws Exception {
        firstRun();
        // Deleting every session on the server ends the app's session; the new entry can only
        // arrive after a fresh login.
        TestSupport.request("DELETE", server + "admin/sessions", null);
        putEntry("Carol");
        // listShows throws checked exceptions, so they are wrapped for the lambda, and the whole
        // lookup is retried for up to 20 s.
        assertTrue(TestSupport.waitFor(() -> {
            try {
                return listShows("Carol", "carol@example.org");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 20000));
        // The renewed login must not be counted as a failed login on the server.
        assertTrue(TestSupport.request("GET", server + "admin/state", null).contains("\"failedLogins\":0"));
    }
}

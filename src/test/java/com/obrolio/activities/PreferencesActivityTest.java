/*
 * Robolectric tests of the settings screen. Each test opens it from a running test app by sending
 * the menu key, captures the activity-for-result request and builds PreferencesActivity from that
 * intent. The static fields app and request carry the running LayoutActivity and that request from
 * menuSettings to close, which hands a canceled result back to the app, so close works only after
 * menuSettings. Preferences are clicked through the PreferenceFragmentCompat in R.id.settings. An
 * export is completed by feeding a file URI in the cache directory back as the document-creation
 * result, and the kiosk test reads the service start and stop intents that the shadow recorded.
 */
package com.obrolio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.test.platform.app.InstrumentationRegistry;

import com.obrolio.R;
import com.obrolio.TestSupport;
import com.obrolio.services.KioskService;
import com.obrolio.utils.Preferences;
import com.obrolio.utils.StringEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The settings screen of a running app (test app "svc"), opened with the menu key. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    /**
     * Static so that the helpers share them; each test sets app before use, and menuSettings sets
     * request.
     */
    private static LayoutActivity app;
    private static ShadowActivity.IntentForResult request;

    private static PreferencesActivity openSettings() throws Exception {
        app = TestSupport.startTestApp("svc");
        return menuSettings();
    }

    private static PreferencesActivity menuSettings() {
        // Pressing the menu key makes the app start the settings for a result, and the app must
        // use request code 4.
        app.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        request = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(4, request.requestCode);
        // setup drives the new activity through create, start and resume, so its preference
        // fragment exists before it is looked up.
        return Robolectric.buildActivity(PreferencesActivity.class, request.intent).setup().get();
    }

    private static PreferenceFragmentCompat fragment(PreferencesActivity settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private static void close(PreferencesActivity settings) {
        settings.finish();
        // Finishing alone delivers no result to the app here, so the cancel is handed over by
        // hand; the first test shows the app reacting to it.
        shadowOf(app).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void aChangedSettingIsAppliedATagFillsTheTagFieldAndAnExportWritesItsFile() throws Exception {
        PreferencesActivity settings = openSettings();
        PreferenceFragmentCompat fragment = fragment(settings);

        // The click makes the preference wait for a tag, which then arrives as a new intent to the
        // settings activity.
        fragment.findPreference("nfcLoginTag").performClick();
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(settings,
                new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x04, (byte) 0xA1, 0x3C}));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog stores the tag id in encoded form, so it is decoded first: the
        // bytes 0x04, 0xA1, 0x3C must come back as "04A13C".
        TestSupport.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("04A13C", StringEncoder.decode(Preferences.getString("PREF_KEY_LOGIN_NFC", "")));

        fragment.findPreference("exportDatabaseText").performClick();
        ShadowActivity.IntentForResult export = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.intent.getAction());
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "export.txt");
        // Handing back a file URI in the cache directory makes the export write a real file that
        // the test can read.
        shadowOf(settings).receiveResult(export.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(file.exists());
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).isEmpty());

        // No connection service exists before and one exists after close, so the changed GPS mock
        // setting takes effect when the app receives the result.
        assertNull(app.connectionService);
        fragment.findPreference("PREF_KEY_GPS_MOCK").performClick();
        close(settings);
        assertNotNull(app.connectionService);
    }

    /** The text of the file that the export of the preference writes. */
    private static String export(PreferencesActivity settings, String key) throws Exception {
        fragment(settings).findPreference(key).performClick();
        ShadowActivity.IntentForResult export = shadowOf(settings).getNextStartedActivityForResult();
        // Each key gets its own file name, so the two exports in one test do not read each other's
        // output.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), key + ".txt");
        shadowOf(settings).receiveResult(export.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void bothDatabaseExportsHoldAnEntryJustWritten() throws Exception {
        app = TestSupport.startTestApp("contacts");
        app.getAgUser().setUserId("u1");
        app.getAgUser().setCompany("acme");
        TestSupport.putTables("contacts", "acme", java.util.Map.of());
        ((com.obrolio.widgets.GnEditText) TestSupport.view(app, "name")).getEditText().setText("Alice");
        // The entry is written through the app's own save button, so both exports must contain
        // what the app stored.
        TestSupport.click(TestSupport.view(app, "save"));
        PreferencesActivity settings = menuSettings();
        // The file text serves as the assertion message, so a failure shows what was written.
        for (String key : new String[]{"exportDatabase", "exportDatabaseText"}) {
            String text = export(settings, key);
            assertTrue(text, text.contains("\"name\":\"Alice\""));
        }
    }

    private static Intent service(boolean started) {
        Intent intent;
        // Recorded service intents of other classes are skipped until one for KioskService is
        // found; null is returned when none is left.
        do {
            intent = started ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                    : shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(KioskService.class.getName()));
        return intent;
    }

    @Test
    public void kioskModeGoesOnAndOffFromTheSettings() throws Exception {
        PreferencesActivity settings = openSettings();
        fragment(settings).findPreference(KioskService.PREF_KEY_KIOSK_MODE).performClick();
        Intent start = service(true);
        assertEquals(KioskService.class.getName(), start.getComponent().getClassName());
        // The shadow only records the start intent, so the service is built from it and run by
        // hand before kiosk mode shows as active.
        ServiceController<KioskService> kiosk = Robolectric.buildService(KioskService.class, start).create().startCommand(0, 1);
        assertTrue(KioskService.isKioskActive(app));

        fragment(settings).findPreference(KioskService.PREF_KEY_KIOSK_MODE).performClick();
        Intent stop = service(false);
        assertEquals(KioskService.class.getName(), stop.getComponent().getClassName());
        // The stop is likewise only recorded, and destroying the built service is what turns kiosk
        // mode off.
        kiosk.destroy();
        assertFalse(KioskService.isKioskActive(app));
    }
}

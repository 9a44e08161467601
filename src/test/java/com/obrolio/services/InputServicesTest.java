/*
 * Robolectric tests that start the "svc" test app, feed it a GPS fix, NFC tag intents, QR scan
 * results and input from the NFC and QR emulator widgets, then check the value placed in a target
 * field and the text a trigger writes into a status view. Two helpers read a GnEditText's text and
 * poll a GnTextView for an expected text, because a trigger may update its view after the feeding
 * call returns. Each test starts its own activity, and the NFC tests first make the shadowed NFC
 * feature and adapter available.
 */
package com.obrolio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;

import androidx.test.platform.app.InstrumentationRegistry;

import com.obrolio.TestSupport;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.utils.Preferences;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnNfcEmulator;
import com.obrolio.widgets.GnQrEmulator;
import com.obrolio.widgets.GnTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

/** The input services of the test app "svc": each reading reaches its widget and runs the widget's trigger. */
@RunWith(RobolectricTestRunner.class)
public class InputServicesTest {

    /**
     * Returns the current content of the inner EditText of the GnEditText with this layout id, as
     * a String so it compares directly with assertEquals.
     */
    private static String text(LayoutActivity activity, String id) {
        GnEditText field = TestSupport.view(activity, id);
        return field.getEditText().getText().toString();
    }

    /**
     * Polls until the GnTextView with this id shows exactly the given text, for at most 2000 ms,
     * and returns waitFor's boolean, so false means the trigger never wrote that text in time.
     */
    private static boolean fired(LayoutActivity activity, String id, String text) throws InterruptedException {
        GnTextView view = TestSupport.view(activity, id);
        return TestSupport.waitFor(() -> view.getText().toString().equals(text), 2000);
    }

    @Test
    public void aFedLocationReachesTheTargetWidgetAndRunsTheTrigger() throws Exception {
        LayoutActivity activity = TestSupport.startTestApp("svc");
        // The fix is simulated only after gpsStart is clicked, so the app's location request is
        // registered when simulateLocation delivers it to listeners.
        TestSupport.click(TestSupport.view(activity, "gpsStart"));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.5);
        location.setLongitude(13.25);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);

        assertEquals(true, fired(activity, "fired", "fired"));
        // The field shows latitude then longitude joined by a comma, so 52.5 and 13.25 become
        // "52.5,13.25".
        assertEquals("52.5,13.25", text(activity, "gpsField"));
    }

    @Test
    public void withMockLocationsOnTheAddressReachesTheAddressWidgetAndNoCoordinatesTheOthers() throws Exception {
        // Stored before startTestApp, so the preference is already set when the app starts.
        Preferences.putBoolean("PREF_KEY_GPS_MOCK", true);
        LayoutActivity activity = TestSupport.startTestApp("svc");
        TestSupport.click(TestSupport.view(activity, "gpsMock"));
        GnEditText address = TestSupport.view(activity, "gpsAddress");
        // The address arrives asynchronously; waiting for a non-empty field keeps the next
        // comparison from running before it is written.
        assertTrue(TestSupport.waitFor(() -> address.getEditText().length() > 0, 2000));
        // The expected text comes from the activity's connectionService, and gpsField must stay
        // empty because the mock path writes no coordinates.
        assertEquals(activity.connectionService.getAddress(), text(activity, "gpsAddress"));
        assertEquals("", text(activity, "gpsField"));
    }

    /**
     * Makes NFC look present and enabled: the package manager reports FEATURE_NFC, the shadow
     * reports hardware, and the default adapter is switched on. Each NFC test calls it before
     * startTestApp.
     */
    private static void enableNfc() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
    }

    @Test
    public void aTagAndTheNfcEmulatorReachTheirWidgetsAndRunTheirTriggers() throws Exception {
        enableNfc();
        LayoutActivity activity = TestSupport.startTestApp("svc");
        // Delivers a tag-discovered intent straight to onNewIntent with a three-byte id; the field
        // shows each byte as two uppercase hex digits, so 0x04, 0xA1 and 0x3C give "04A13C".
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity,
                new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x04, (byte) 0xA1, 0x3C}));
        assertEquals(true, fired(activity, "fired", "nfc"));
        assertEquals("04A13C", text(activity, "nfcField"));

        // toEmu switches to the emulator screen, which has its own status view emuFired and target
        // fields.
        TestSupport.click(TestSupport.view(activity, "toEmu"));
        GnNfcEmulator emulator = TestSupport.view(activity, "nfcEmulator");
        emulator.getEditText().setText("CAFE01");
        // Child 1 of the NFC emulator is clicked as its dispatch button, sending the typed text as
        // the tag id.
        emulator.getChildAt(1).performClick();
        assertEquals(true, fired(activity, "emuFired", "nfc"));
        assertEquals("CAFE01", text(activity, "emuNfc"));
    }

    @Test
    public void aSecondTagWithinTheIntervalShowsTheWaitMessageWithSpacedWords() throws Exception {
        enableNfc();
        LayoutActivity activity = TestSupport.startTestApp("svc");
        // nfcWait is clicked first; then two tags arrive back to back, so the second lands inside
        // the reading interval.
        TestSupport.click(TestSupport.view(activity, "nfcWait"));
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity,
                new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x01}));
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity,
                new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x02}));
        // The remaining time may read 30 or 29 depending on whether a second passed between the
        // two tags; the toast text is also the assertion message, so a failure shows what was
        // displayed.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("Please wait (30|29) seconds \\(reading interval: 30 seconds\\)\\."));
        // nfcField keeps the first tag's "01" because the second reading is refused.
        assertEquals("01", text(activity, "nfcField"));
    }

    @Test
    public void everyScanReachesTheSetOnQrWidgetAndRunsItsTrigger() throws Exception {
        LayoutActivity activity = TestSupport.startTestApp("svc");
        GnTextView fired = TestSupport.view(activity, "fired");
        // fired is cleared before each scan so the wait cannot pass on text left over from the
        // previous round.
        for (String code : new String[]{"QR-1", "QR-2"}) {
            fired.setText("");
            TestSupport.click(TestSupport.view(activity, "qrScan"));
            // The click starts the scanner for a result; the shadow hands back that intent so the
            // test can answer it with RESULT_OK and the code under resultDisplayValue.
            ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("resultDisplayValue", code));
            assertEquals(true, fired(activity, "fired", "qr"));
            assertEquals(code, text(activity, "qrOn"));
        }

        TestSupport.click(TestSupport.view(activity, "toEmu"));
        GnQrEmulator emulator = TestSupport.view(activity, "qrEmulator");
        emulator.getEditText().setText("QR-3");
        emulator.getBtnQrDispatch().performClick();
        // On the emulator screen the QR dispatch writes "fired" to emuFired and the code to
        // emuOnQr.
        assertEquals(true, fired(activity, "emuFired", "fired"));
        assertEquals("QR-3", text(activity, "emuOnQr"));
    }

    @Test
    public void aScanAndTheQrEmulatorReachTheirWidgetsAndRunTheirTriggers() throws Exception {
        LayoutActivity activity = TestSupport.startTestApp("svc");
        TestSupport.click(TestSupport.view(activity, "qrStart"));
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // The scanner activity is started with request code 1.
        assertEquals(1, scan.requestCode);
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("resultDisplayValue", "QR-42"));
        assertEquals(true, fired(activity, "fired", "fired"));
        assertEquals("QR-42", text(activity, "qrField"));

        TestSupport.click(TestSupport.view(activity, "toEmu"));
        GnQrEmulator emulator = TestSupport.view(activity, "qrEmulator");
        // The padded text must arrive in emuQr without its surrounding spaces, so the emulator
        // path trims the code before dispatching it.
        emulator.getEditText().setText(" QR-43 ");
        emulator.getBtnQrDispatch().performClick();
        assertEquals(true, fired(activity, "emuFired", "fired"));
        assertEquals("QR-43", text(activity, "emuQr"));
    }
}

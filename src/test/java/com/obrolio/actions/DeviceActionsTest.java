/*
 * Exercises the device, location, media and network actions of the "devices" test app under
 * Robolectric. Before each test, two named places are PUT to the test server's admin/settings. The
 * position, address and distance lookups later return exactly these names and coordinates. Each
 * test then feeds a shadow (WiFi scans, GPS fixes, BLE callbacks, global settings), clicks a
 * button, and reads widget texts, toasts, started intents or pinned shortcuts.
 */
package com.obrolio.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.TestSupport;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.android.wifilocationservice.WiFiBroadcastReceiver;
import com.obrolio.android.wifilocationservice.WifiLocationService;
import com.obrolio.widgets.GnEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The device, location, media and network actions of the test app "devices", each run by its button. */
@RunWith(RobolectricTestRunner.class)
public class DeviceActionsTest {

    private LayoutActivity<?> activity;

    @Before
    public void startApp() throws Exception {
        TestSupport.request("PUT", TestSupport.server() + "admin/settings", "{\"places\":["
                + "{\"display_name\":\"Alexanderplatz, Mitte, Berlin\",\"lat\":52.52194,\"lon\":13.41321},"
                + "{\"display_name\":\"Marienplatz, München\",\"lat\":48.13725,\"lon\":11.57542}]}");
        activity = TestSupport.startTestApp("devices");
        assertNotNull(activity);
        // Drains the intents launched by the app's start, so getNextStartedActivity in a test
        // returns only what that test's click started.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // what the start itself opened
        }
    }

    private void click(String id) {
        TestSupport.click(TestSupport.view(activity, id));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(String id) {
        View view = TestSupport.view(activity, id);
        // A GnEditText wraps an EditText, so its text is read from there; any other view is cast
        // to TextView.
        return (view instanceof GnEditText ? ((GnEditText) view).getEditText() : (TextView) view).getText().toString();
    }

    /**
     * Only BSSID and level are set; SSID stays unset unless the caller assigns it.
     */
    private static ScanResult network(String bssid, int level) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.level = level;
        return result;
    }

    @Test
    public void wifiScanFillsItsTargetWithTheScannedNetworks() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(network("00:11:22:33:44:55", -40), network("66:77:88:99:aa:bb", -70)));
        click("scan");
        assertTrue(TestSupport.waitFor(() -> !text("networks").isEmpty(), 3000));
        // Each network is written as "BSSID=level;", in the order the shadow returns them.
        assertEquals("00:11:22:33:44:55=-40;66:77:88:99:aa:bb=-70;", text("networks"));
        assertEquals("scanned", ShadowToast.getTextOfLatestToast());
    }

    private static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static void feed(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // simulateLocation hands the fix to the listeners requested on the shadowed
        // LocationManager.
        shadowOf(locations()).simulateLocation(location);
    }

    @Test
    public void locationPutsTheFedPositionAndItsAddressIntoWidgets() throws Exception {
        // locate is clicked before the fix is fed, so the action's listener is already registered
        // to receive it.
        click("locate");
        feed(52.5219, 13.4132);
        assertTrue(TestSupport.waitFor(() -> "located".equals(ShadowToast.getTextOfLatestToast()), 3000));
        // The fed fix lies next to the first server place, whose name comes back as the address.
        // The position keeps the fed digits as "lat,lon".
        assertEquals("Alexanderplatz, Mitte, Berlin", text("address"));
        assertEquals("52.5219,13.4132", text("position"));
    }

    @Test
    public void stoppedLocationLeavesTheGpsAndTakesNoFurtherFixes() throws Exception {
        click("locate");
        feed(52.5219, 13.4132);
        assertTrue(TestSupport.waitFor(() -> !text("position").isEmpty(), 3000));
        click("unlocate");
        // unlocate must drop every GPS request, so the second fix below reaches no listener.
        assertTrue(shadowOf(locations()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        feed(48.13725, 11.57542);
        // A condition that never holds simply waits 300 ms for any late update.
        TestSupport.waitFor(() -> false, 300);
        assertEquals("52.5219,13.4132", text("position"));
    }

    @Test
    public void positionsAndAddressesAreLookedUpAndTheDrivingDistanceCalculated() throws Exception {
        ((GnEditText) TestSupport.view(activity, "position")).getEditText().setText("52.52194,13.41321");
        // name looks up the place at the typed position. find resolves the "where" field to the
        // second server place and writes the driving distance, which is asserted to within 1.
        click("name");
        assertTrue(TestSupport.waitFor(() -> !text("place").isEmpty(), 3000));
        assertEquals("Alexanderplatz, Mitte, Berlin", text("place"));
        click("find");
        assertTrue(TestSupport.waitFor(() -> !text("distance").isEmpty(), 3000));
        assertEquals("48.13725,11.57542", text("spot"));
        assertEquals(504661, Double.parseDouble(text("distance")), 1);
        ((GnEditText) TestSupport.view(activity, "where")).getEditText().setText("Atlantis");
        // A name that neither server place matches makes find write "not found".
        click("find");
        assertTrue(TestSupport.waitFor(() -> text("distance").equals("not found"), 3000));
    }

    @Test
    public void chronometerStartsStopsAndResets() throws Exception {
        Chronometer chrono = TestSupport.view(activity, "chrono");
        click("chronoStart");
        idle(3000);
        // After 3 s of idling since start, the base lies three seconds back.
        assertEquals(3, (SystemClock.elapsedRealtime() - chrono.getBase()) / 1000);
        click("chronoStop");
        idle(5000);
        click("chronoStart");
        // After 5 s stopped, the restart shows 00:03, so the stopped time is not counted.
        assertEquals("00:03", chrono.getText().toString());
        click("chronoReset");
        assertEquals("00:00", chrono.getText().toString());
    }

    @Test
    public void bleFingerprintListsTheScannedDevices() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        click("bleScan");
        // Every scan callback that the click registered gets both devices: the one ending 66 at
        // -55 and the one ending 77 at -80.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            for (String address : List.of("00:11:22:33:44:66", "00:11:22:33:44:77")) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new android.bluetooth.le.ScanResult(
                        adapter.getRemoteDevice(address), null, address.endsWith("66") ? -55 : -80, 0));
            }
        }
        // Five idle seconds let the scan period end before the list is read.
        idle(5000);
        assertEquals("00:11:22:33:44:66=-55;00:11:22:33:44:77=-80;", text("beacons"));
    }

    /** Runs the main looper's tasks one at a time (continuous scanning never leaves it idle) until the condition holds. */
    private static boolean runUntil(BooleanSupplier condition) {
        // At most 100 tasks are run, so a condition that never holds fails the test instead of
        // hanging it.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        return condition.getAsBoolean();
    }

    private static boolean wifiServiceRegistered() {
        // The WiFi location service counts as running while a WiFiBroadcastReceiver is registered
        // with the application.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver instanceof WiFiBroadcastReceiver);
    }

    @Test
    public void fingerprintScanningWritesEachScanUntilStopped() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        ScanResult office = network("00:11:22:33:44:55", -40), hall = network("66:77:88:99:aa:bb", -70);
        office.SSID = "office";
        hall.SSID = "hall";
        shadowOf(wifi).setScanResults(List.of(office));
        // performClick is called directly so the looper is not idled; runUntil steps the looper
        // instead.
        TestSupport.view(activity, "fingerprintStart").performClick();
        // Each scanned network becomes one line, "SSID;BSSID;level".
        assertTrue(runUntil(() -> text("fingerprint").equals("office;00:11:22:33:44:55;-40\n")));
        assertTrue(wifiServiceRegistered());
        shadowOf(wifi).setScanResults(List.of(office, hall));
        // After the second scan, the text is that scan's two-line list rather than the first line
        // plus a repeat.
        assertTrue(runUntil(() -> text("fingerprint").equals("office;00:11:22:33:44:55;-40\nhall;66:77:88:99:aa:bb;-70\n")));
        assertEquals(2, WifiLocationService.parseScanResults(text("fingerprint")).size());
        shadowOf(wifi).setScanResults(List.of());
        click("fingerprintStop");
        assertFalse(wifiServiceRegistered());
    }

    private void type(String id, String text) {
        ((GnEditText) TestSupport.view(activity, id)).getEditText().setText(text);
    }

    /**
     * Adds one fence from the three fields; the second fence added is reported as row 1.
     */
    private void fence(String latitude, String longitude, String radius) {
        type("fenceLat", latitude);
        type("fenceLon", longitude);
        type("fenceRadius", radius);
        click("addFence");
    }

    @Test
    public void geofenceGivesTheRowOfTheFenceAroundThePosition() throws Exception {
        fence("48.13725", "11.57542", "300");
        fence("52.52", "13.405", "100");
        type("position", "52.52,13.4058");
        // The second fence has a 100 m radius. At latitude 52.52, one degree of longitude is about
        // 111320 × cos 52.52° ≈ 67800 m. So 13.4058 lies about 54 m from 13.405 and inside, giving
        // 1. 13.4075 lies about 170 m away and outside both fences, giving -1.
        click("inFence");
        assertEquals(1, Double.parseDouble(text("fence")), 0);
        type("position", "52.52,13.4075");
        click("inFence");
        assertEquals(-1, Double.parseDouble(text("fence")), 0);
    }

    @Test
    public void phoneSettingsTellThatAutomaticTimeIsOn() throws Exception {
        // With AUTO_TIME on in the global settings, the action writes "true".
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        click("phoneSettings");
        assertEquals("true", text("autoTime"));
    }

    @Test
    public void pinnedShortcutStartsTheAppItWasMadeIn() throws Exception {
        // Pins one shortcut labelled Devices whose intent carries the app id as EXTRA_TEXT.
        // Following that intent opens a LayoutActivity and makes devices the current app.
        click("shortcut");
        List<ShortcutInfo> pinned = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Devices", pinned.get(0).getShortLabel().toString());
        assertEquals("devices", pinned.get(0).getIntent().getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(TestSupport.follow(pinned.get(0).getIntent(), LayoutActivity.class));
        assertEquals("devices", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
    }

    @Test
    public void callAndMailStartTheirIntents() throws Exception {
        click("call");
        // call starts an ACTION_DIAL intent for a tel number. mail starts ACTION_SENDTO to a
        // mailto address, with subject Report and the same number as body text.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("+49301234567", call.getData().getSchemeSpecificPart());
        click("mail");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@example.org", mail.getData().toString());
        assertEquals("Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("+49301234567", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void attachmentOpensInAViewIntentThroughTheDeclaredFileProvider() throws Exception {
        click("open");
        // The file reaches the viewer as a content URI under the app's declared FileProvider
        // authority, not as a file path. Its path ends with the file's place under settings.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content", open.getData().getScheme());
        assertEquals("com.obrolio.roadSafetyChecklist.provider", open.getData().getAuthority());
        assertTrue(open.getData().getPath(), open.getData().getPath().endsWith("/settings/common.xml"));
    }
}

/*
 * Robolectric test that connectivity broadcasts reach the running test app "contacts" and are
 * recorded in NetworkEventCache. It places a Wi-Fi NetworkInfo in the shadow ConnectivityManager.
 * For each change it sets the active network first and then sends CONNECTIVITY_ACTION, polling the
 * cache for the matching event type.
 */
package com.obrolio.receivers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obrolio.TestSupport;
import com.obrolio.storage.database.NetworkEventCache;
import com.obrolio.storage.database.NetworkEventRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkBroadcastTest {

    private static boolean logged(NetworkEventRecord.EventType type) {
        // True once any cached record has the type; nothing here clears the cache, so earlier
        // records count too.
        return NetworkEventCache.getAll().stream().anyMatch(e -> e.getEventType() == type);
    }

    /** The system's connectivity broadcasts reach the running app, which records each change for the server. */
    @Test
    public void networkLostAndBackIsRecorded() throws Exception {
        TestSupport.startTestApp("contacts");
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected, available Wi-Fi network with subtype 0, used for both states below.
        NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);

        // No active network together with EXTRA_NO_CONNECTIVITY set to true stands for a lost
        // connection; the manager's state is set before the broadcast so that it already holds
        // when the broadcast arrives.
        shadowOf(cm).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertTrue(TestSupport.waitFor(() -> logged(NetworkEventRecord.EventType.DISCONNECTED), 2000));

        // Restoring Wi-Fi as the active network before the second broadcast makes it a
        // reconnection.
        shadowOf(cm).setActiveNetworkInfo(wifi);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        assertTrue(TestSupport.waitFor(() -> logged(NetworkEventRecord.EventType.CONNECTED), 2000));
    }
}

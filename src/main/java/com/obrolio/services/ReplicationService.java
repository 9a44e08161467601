package com.obrolio.services;

import android.content.Context;
import android.os.Handler;

import com.enaikoon.ag.storage.api.forms.ReplicationDetails;
import com.obrolio.logging.Logger;
import com.obrolio.services.callbacks.ReplicationDetailsListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the sync server's replication details (URL and login cookies) that come with the AG user.
 * Once started, it watches replicationDetails: each new set makes replicationReady non-null and
 * is announced to the registered listeners on the main thread. A login resets replicationReady to
 * null and waits for the next set.
 */
public class ReplicationService {

    private static final String TAG = "com.obrolio.services.ReplicationService";
    private static final long WATCH_INTERVAL_MS = 300;

    public static volatile ReplicationService instance = null;
    public static volatile ReplicationDetails replicationDetails = null;
    public static volatile Boolean replicationReady = null;

    private static final List<ReplicationDetailsListener> listeners = new CopyOnWriteArrayList<>();

    private final Handler mainHandler;
    private ReplicationDetails announcedDetails = null;

    /**
     * Result callback of the login and user tasks; the tag names the replicator or the request.
     */
    public interface ResultCallback {
        <T> void processFinish(T output);

        <T> void processFinish(T output, String returnTag);
    }

    private ReplicationService(Context context) {
        this.mainHandler = new Handler(context.getMainLooper());
    }

    public static synchronized void start(Context context) {
        if (instance != null) return;
        instance = new ReplicationService(context);
        Thread watcher = new Thread(instance::watch, "ReplicationService");
        watcher.setDaemon(true);
        watcher.start();
        Logger.log(Logger.LogGroup.REPLICATION, TAG, "started");
    }

    public static void registerListener(ReplicationDetailsListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public String getUrl() {
        return replicationDetails.getUrl();
    }

    public Map<String, String> getReplicationCookies() {
        return replicationDetails.getCookies();
    }

    private void watch() {
        while (true) {
            ReplicationDetails details = replicationDetails;
            if (details != null && replicationReady == null && details != announcedDetails) {
                announcedDetails = details;
                replicationReady = Boolean.TRUE;
                Logger.log(Logger.LogGroup.REPLICATION, TAG, "replication details ready");
                mainHandler.post(() -> {
                    for (ReplicationDetailsListener listener : listeners) {
                        listener.onReplicationDetailsRetrieved();
                    }
                });
            }
            try {
                Thread.sleep(WATCH_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}

package com.obrolio.storage.database.api;

/**
 * Entry point of the Couchbase replication for the UI. ReplicationManager does the work and
 * ForwardingStore hands each call on to it.
 */
public interface SyncManager {

    /**
     * Prepares a new replication run, so the start calls below are carried out again.
     */
    void initialize();

    /**
     * Starts the push and pull replications of the running app for the logged-in user.
     */
    void start();

    /**
     * Stops every replication when the activity is destroyed.
     */
    void onDestroy();

    /**
     * Replicates again after the network came back.
     */
    void sync();

    /**
     * Pulls the configuration set of the named app.
     */
    void sync(String appName);

    void startConfigurationPull(String appId);

    void startConfigurationUpdatePull(String appId);

    void startPushReplicators();

    void startPullReplicators();

    void startCommandsPull();

    void startExecuteAllCommandsPull();

    void startExecuteCompanyCommandsPull();

    void startExecuteDeviceCommandsPull();

    void startPreparedCommandsPush();

    void stopAllReplications();

    void stopDataReplicators();

    void stopSystemReplicators();

    boolean isFirstRunDone(String userId, String appId);
}

/*
 * Adapts ReplicationManager to the SyncManager interface by passing every call on to it with the
 * same arguments. Lifecycle calls, sync requests, the starts of configuration, command and data
 * pulls and pushes, and the stop calls all go straight through. isFirstRunDone returns the
 * manager's answer as is. Any order these calls need is kept by ReplicationManager and its
 * callers.
 */
package com.obrolio.storage.delegates;

import com.obrolio.storage.database.api.SyncManager;
import com.obrolio.storage.delegates.ReplicationManager;

/**
 * Obrolio implementation of {@link SyncManager} interface.
 * Class is just forwarding calls to {@link ReplicationManager} object.
 */
public class ForwardingStore implements SyncManager {

    /**
     * Every SyncManager call goes to this manager unchanged. This class adds no state,
     * checks or ordering of its own.
     */
    private final ReplicationManager replicationManager;

    /**
     * Instantiates a new forwarding store.
     * 
     * @param replicationManager
     *            the replication manager
     */
    public ForwardingStore(ReplicationManager replicationManager) {
        // The reference is stored without a null check, so a null manager fails only at the first
        // forwarded call.
        this.replicationManager = replicationManager;

    }

    @Override
    public void initialize() {
        replicationManager.initialize();
    }

    @Override
    public void start() {
        replicationManager.start();
    }

    @Override
    public void onDestroy() {
        replicationManager.onDestroy();
    }

    @Override
    public void sync() {
        // The no-argument sync and sync(appName) map one-to-one onto the manager's methods of the
        // same name.
        replicationManager.sync();
    }

    @Override
    public void sync(String appName) {
        replicationManager.sync(appName);
    }

    @Override
    public void startConfigurationPull(String configurationName) {
        replicationManager.startConfigurationPull(configurationName);
    }

    @Override
    public void startConfigurationUpdatePull(String configurationName) {
        replicationManager.startConfigurationUpdatePull(configurationName);
    }

    @Override
    public void startPushReplicators() {
        replicationManager.startPushReplicators();
    }

    @Override
    public void startPullReplicators() {
        replicationManager.startPullReplicators();
    }

    @Override
    public void startCommandsPull() {
        replicationManager.startCommandsPull();
    }

    @Override
    public void startExecuteAllCommandsPull() {
        replicationManager.startExecuteAllCommandsPull();
    }

    @Override
    public void startExecuteCompanyCommandsPull() {
        replicationManager.startExecuteCompanyCommandsPull();
    }

    @Override
    public void startExecuteDeviceCommandsPull() {
        replicationManager.startExecuteDeviceCommandsPull();
    }

    @Override
    public void stopAllReplications() {
        replicationManager.stopAllReplications();
    }

    @Override
    public void stopDataReplicators() {
        replicationManager.stopDataReplicators();
    }

    @Override
    public void stopSystemReplicators() {
        replicationManager.stopSystemReplicators();
    }

    @Override
    public boolean isFirstRunDone(String email, String password) {
        // The email and password reach the manager unchanged; nothing is kept or checked here.
        return replicationManager.isFirstRunDone(email, password);
    }

    @Override
  public void startPreparedCommandsPush() {
    replicationManager.startPreparedCommandsPush();
  }

}

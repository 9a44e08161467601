/*
 * Runs the Couchbase Lite push and pull replications for the logged-in user. start() and the
 * startXxx helpers build named Replicator objects, with channels from collectChannels, and hand
 * them to the ReplicatorManager singleton. That singleton reports back through onStopped,
 * onProgress, onChange and onRemoved. onStopped chains the one-time first-run pulls (tables, then
 * data, then reindexing and the first-run preference flag) into the continuous pulls, and sends
 * failed replicators to handleUnauthorizedOrRetry. A 401 leads to refreshSyncDetails, whose SSO
 * login result arrives in processFinish; that requests the AgUser, stores fresh replication
 * details and restarts unauthorized replicators. databaseManager.started keeps most start helpers
 * from running twice in one run.
 */
package com.obrolio.storage.delegates;

import android.content.Intent;

import com.couchbase.lite.Database;
import com.couchbase.lite.View;
import com.couchbase.lite.replicator.RemoteRequestResponseException;
import com.couchbase.lite.replicator.Replication;
import com.enaikoon.ag.storage.api.entity.Table;
import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.enaikoon.ag.storage.couch.remote.exception.HttpStatusException;
import com.enaikoon.ag.storage.couch.service.generation.configurationxml.ConfigurationType;
import com.enaikoon.inviu.ag.channels.ChannelGenerator;
import com.enaikoon.inviu.ag.channels.ChannelSet;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.files.AppFiles;
import com.obrolio.launchersupport.ServerEndpoints;
import com.obrolio.logging.Logger;
import com.obrolio.logging.TrafficLogger;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.receivers.IntentBroadcastReceiverGateway;
import com.obrolio.services.DeviceIds;
import com.obrolio.services.ReplicationService;
import com.obrolio.services.ServiceState;
import com.obrolio.services.http.SsoLoginTask;
import com.obrolio.services.http.SsoUserRequest;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.ReplicationFilterLoader;
import com.obrolio.storage.database.api.SyncManager;
import com.obrolio.storage.filters.ConfigurationEntry;
import com.obrolio.storage.converters.DatabaseManager;
import com.obrolio.storage.converters.Replicator;
import com.obrolio.storage.converters.ReplicatorManager;
import com.obrolio.storage.database.UserEntity;
import com.obrolio.storage.database.UserRepository;
import com.obrolio.utils.DeviceInfo;
import com.obrolio.utils.DocumentPurger;
import com.obrolio.utils.NetworkUtils;
import com.obrolio.utils.Preferences;
import com.obrolio.utils.XmlUtils;
import com.obrolio.widgets.GnLogin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance is both the result callback of the HTTP tasks it creates (they are given this) and
 * a state and change listener of ReplicatorManager, so network responses and replication events
 * all arrive on the same object and share its flags.
 */
public class ReplicationManager implements ReplicationService.ResultCallback, SyncManager, Replicator.ReplicationStateListener, Replicator.ReplicationChangeListener {

    private static final String LOG_TAG = "com.obrolio.storage.a.a.a.a";

    private HashSet<Replication> replications = new HashSet<>();

    /**
     * Counts pull change events that still have changes outstanding. It is static, so the
     * first-run and continuous data pulls of every database share it. Each data pull start resets
     * it to 0, and onPullChange resets it after each reindex.
     */
    private static long changeCounter;
    /**
     * True from the moment refreshSyncDetails dispatches a login until processFinish receives the
     * SsoUser. While true, further refreshSyncDetails calls return without sending another login.
     */
    private boolean authRequested = false;
    private boolean ssoUserFetched = false;

    /**
     * Supplies the opened databases and the per-run started flag, which this class both reads and
     * writes.
     */
    private DatabaseManager databaseManager;

    /**
     * Filled on a background thread with DatabaseManager.getReplicatorDocumentsCount() when a
     * first-run tables pull starts for a user and app without the first-run flag. While it is
     * nonzero, later first-run starts skip the count.
     */
    public static int syncDetailsPending;

    /**
     * Has an empty body. onChange calls it with null after each push change.
     */
    public void onChannelsCollected(List channels) {
    }

    /**
     * Dispatches on the runtime type of output: an SsoUser comes from the login sent by
     * refreshSyncDetails, and an AgUserAndroid comes from the SsoUserRequest sent below. Any other
     * type is ignored.
     */
    @Override
    public <T> void processFinish(T output) {
        // handle response from sso user request
        if (output instanceof SsoUser) {
            // Cleared before any check, so even a rejected login response lets a later
            // refreshSyncDetails try again.
            authRequested = false;
            SsoUser ssoUser = (SsoUser) output;
            String agUserJson = null;

            // Handling goes on only when the error field is set and is not "fail". With a null
            // error or "fail", no user record is touched and no AgUser request is sent.
            if (ssoUser.getError() == null || ssoUser.getError().equals("fail")) {
                return;
            }

            // check with app database/sync if user exists
            if (UserRepository.getUserById(ssoUser.getUserId().toString()) != null) {

                // write ssoUser to database
                try {
                    // If serialization throws, agUserJson stays null and the update below still
                    // runs with null in that slot.
                    agUserJson = ObrolioLauncherApplication.objectMapper.writeValueAsString(ssoUser);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }

                // The SsoUser JSON goes into the fifth argument of updateUser. The AgUser branch
                // below fills the sixth argument instead, so each response updates its own column.
                // Only an existing record is updated; no record is created here.
                UserRepository.updateUser(ssoUser.getUserId().toString(), ssoUser.getUserName(),
                        null, null, agUserJson, null);
                // After this, the AgUser is requested with the ticket from this response, and
                // ssoUserFetched is set once that request has been dispatched.
                Logger.log(Logger.LogGroup.CONNECTION, LOG_TAG, "SsoUser updated");
            }

            // request AgUser
            new SsoUserRequest(this, 1, ssoUser.getTicket())
                    .executeOnExecutor(ObrolioLauncherApplication.getExecutor(),
                            ServerEndpoints.getServerConfigForPath("api/ag/user" +
                                    "?launcherVersion=" + DeviceInfo.appVersionCode() +
                                    "&deviceSerialNumber=" + DeviceIds.getSerialNumber()).getUrl());

            // Set once the AgUser request is dispatched and cleared when its response arrives.
            // Like authRequested, it holds back refreshSyncDetails.
            ssoUserFetched = true;

        // handle response from agUser request
        } else if (output instanceof AgUserAndroid) {
            // Clears the hold set when the AgUser request was sent, so a later 401 can start a new
            // refresh.
            ssoUserFetched = false;
            AgUserAndroid agUser = (AgUserAndroid) output;
            String agUserJson = null;
            // A failed serialization leaves agUserJson null, and the update below still writes
            // with it.
            try {
                agUserJson = ObrolioLauncherApplication.objectMapper.writeValueAsString(agUser);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }

            // check with app database/sync if user exists
            if (UserRepository.getUserById(agUser.getUserId()) != null) {
                // if user exists, update it
                UserRepository.updateUser(agUser.getUserId(), agUser.getUserName(),
                        null, null, null, agUserJson);
                Logger.log(Logger.LogGroup.CONNECTION, LOG_TAG, "AgUser updated");
            }

            // The shared replication details are replaced whether or not the user record exists.
            // The assignment comes before restartUnauthorized, so the restart happens after the
            // details have been refreshed.
            ReplicationService.replicationDetails = agUser.getReplicationDetails();
            Logger.log(Logger.LogGroup.CONNECTION, LOG_TAG, "Replication details refreshed");

            // restart unauthorized replicators
            ReplicatorManager.getInstance().restartUnauthorized();
        }
    }

    /**
     * The variant with a replicator name does nothing here.
     */
    @Override
    public <T> void processFinish(T output, String replicatorName) {
    }

    /**
     * Registers this instance with the ReplicatorManager singleton at construction. Callbacks for
     * any replicator that singleton manages can therefore arrive as soon as the constructor
     * returns.
     */
    public ReplicationManager(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
        ReplicatorManager.getInstance().addStateListener(this);
        ReplicatorManager.getInstance().addChangeListener(this);
    }

    /**
     * Maps a replicator name to the list of sync channels it pulls, using the user's company and
     * id and the channelExtra value passed as appId. An unknown name, or a missing value that a
     * case needs, yields an empty list. null is returned only when an exception escapes the switch
     * or the logging. Example: "replicatorPullAllTablesContinuous" with company "c1" and appId
     * "a1" gives ["apptables_c1_a1"].
     */
    private List<String> collectChannels(String replicatorName, AgUserAndroid user, String appId) {
        List<String> channels;
        try {
            channels = new ArrayList<>();
            // Data channels are built after the switch because they need the configuration and the
            // table service, and have their own try block.
            boolean generateDataChannels = false;
            // add channels used by replicator
            switch (replicatorName) {
                // channels for tables replicator
                case "replicatorPullAllTablesFirstRun":
                case "replicatorPullAllTablesContinuous":
                    if (user != null && user.getCompany() != null && appId != null) {
                        channels.add("apptables_" + user.getCompany() + "_" + appId);
                    }
                    break;
                // System tables use the literal "system" as the app part of the channel, so only
                // the company is needed.
                case "replicatorPullAllSystemTablesContinuous":
                    if (user != null && user.getCompany() != null) {
                        channels.add("apptables_" + user.getCompany() + "_" + "system");
                    }
                    break;
                // The channel is the id of the company's SystemGeofences table. If the lookup
                // returns null, table.getId() throws, the outer catch returns null, and no
                // geofence replicator is created.
                case "replicatorPullAllSystemDataGeofencesContinuous":
                    if (user != null && user.getCompany() != null) {
                        Table table = StorageHandler.getInstance().createTableService(
                               "system").getTableByCompanyAndAppIdAndName(user.getCompany(), "system", "SystemGeofences");
                        channels.add("appdata_" + table.getId());
                    }
                    break;
                // channels for data replicator
                case "replicatorPullAllDataFirstRun":
                case "replicatorPullAllDataContinuous":
                    if (user != null) {
                        generateDataChannels = true;
                    }
                    break;
                // channels for configuration set replicator
                case "replicatorPullConfigurationSet":
                case "replicatorPullConfigurationSetUpdate":
                    if (appId != null) {
                        channels.add("app_" + appId);
                    } else {
                        Logger.log(Logger.LogGroup.REPLICATION, LOG_TAG, "Channels not created, appId not provided");
                    }
                    break;
                // channels for command replicators
                case "replicatorPullCommands":
                    // The general and all-company command channels are fixed and need neither a
                    // user nor an app.
                    channels.add("launcher_generalCommands");
                    break;
                case "replicatorPullExecuteCommandsAll":
                    channels.add("launcher_companyCommands_all");
                    break;
                case "replicatorPullExecuteCommandsCompany":
                    if (user != null) {
                        channels.add("launcher_companyCommands_" + user.getCompany());
                    }
                    break;
                // The device command channel and the update request channel are keyed only by the
                // device serial number, so they are collected even when no user is logged in.
                case "replicatorPullExecuteCommandsDevice":
                    channels.add("launcher_deviceCommands_" + DeviceIds.getSerialNumber());
                    break;
                case "replicatorPullUpdateRequestsContinuous":
                    channels.add("launcher_entry_update_requests_" + DeviceIds.getSerialNumber());
                    break;
                // The replicator name is matched exactly as written, including the capital E.
                // Callers use the same spelling.
                case "replicatorPullCommandREquests":
                    if (user != null) {
                        channels.add("launcher_command_requests_" + user.getCompany());
                    }
                    break;
                // The default translations pull uses five fixed channels and needs neither a user
                // nor an app id.
                case "replicatorPullDefaultAppTranslations":
                    channels.add("apptables_mainUser_resource");
                    channels.add("apptables_mainUser_system_resources");
                    channels.add("appdata_mainUser__system__ResourcesLanguages");
                    channels.add("appdata_mainUser__system__ResourcesFlavours");
                    channels.add("appdata_mainUser__system__ResourcesApplications");
                    break;
                // For both translation data pulls, channelExtra is a table id passed from
                // onStopped, not an app id. The channel is "appdata_" followed by that id.
                case "replicatorPullGenericAppTranslationsData":
                    channels.add("appdata_" + appId);
                    break;
                case "replicatorPullCurrentGenericAppTranslationsData":
                    channels.add("appdata_" + appId);
                    break;
                default:
                    break;
            }

            if (generateDataChannels) {
                // errors while generating data channels keep the channels collected so far
                try {
                    // Configuration, ChannelGenerator and the table service all use the appId
                    // argument, the app of the sync database.
                    ConfigurationType xmlConfiguration =
                            StorageHandler.getInstance().createQueryService("system")
                                    .getConfiguration(appId);

                    // The generated set depends on the user id, the company and the app's
                    // configuration. If the result or its list is null, nothing is added, so a
                    // data pull ends up with an empty list and is not started.
                    ChannelSet appChannels =
                            ChannelGenerator.generate(
                                    appId,
                                    user.getUserId(),
                                    user.getCompany(),
                                    xmlConfiguration,
                                    StorageHandler.getInstance().createTableService(appId)
                            );
                    if(appChannels != null && appChannels.getChannels() != null) {
                        Logger.log(Logger.LogGroup.REPLICATION, LOG_TAG, appId + ": Channels = " + appChannels.getChannels().size());
                        channels.addAll(appChannels.getChannels());
                    } else {
                        Logger.log(Logger.LogGroup.REPLICATION, LOG_TAG, "Channels not created, data missing");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Logging has its own try so that a failure while logging also returns null, the same as a
        // failure above.
        try {
            Logger.log(Logger.LogGroup.REPLICATION, LOG_TAG, "Replicator:  " + replicatorName + ", collected channels: " + channels);
            return channels;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void initialize() {
        // A new run: the start calls below replicate again.
        databaseManager.started = false;
    }

    /**
     * Starts the replications of the running app once per run. Nothing starts without a
     * logged-in user, whose company and rights the channels depend on. Until the first run of the
     * user and app is done, the tables and then the data are pulled once (onStopped chains them
     * and then starts the continuous pulls); afterwards the continuous pulls start directly.
     */
    @Override
    public void start() {
        // With no user, this returns without setting started, so a later call after login can
        // still run the whole start sequence.
        if (databaseManager.started || GnLogin.loggedInUser == null) {
            return;
        }
        // "$defaultApp" always takes the else branch, because that app never goes through a
        // first-run pull.
        String runningAppId = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();
        // Push replicators start first. startPushReplicators checks started itself, which is still
        // false at this point.
        startPushReplicators();
        // The first-run branch starts the system and command pulls one by one instead of calling
        // startPullReplicators. That method would also start the continuous table pulls, which
        // onStopped starts only after each database's first run completes.
        if (!runningAppId.equals("$defaultApp") && !isFirstRunDone(GnLogin.loggedInUser.getUserId(), runningAppId)) {
            startSystemTablesPull();
            startCompanyCommandsPull();
            startExecuteDeviceCommandsPull();
            startCommandRequestsPull();
            // Each sync database gets its own one-shot tables pull. When it stops, onStopped
            // continues that database with the data first-run pull.
            for (String appId : getSyncDatabaseNames(runningAppId)) {
                startFirstRunPull(databaseManager.openDatabase(appId), appId);
            }
        } else {
            // Once the first run is done, continuous tables, data and update-request pulls start
            // for every sync database. startUpdateRequestsPull passes its guard because started is
            // still false.
            startPullReplicators();
            for (String appId : getSyncDatabaseNames(runningAppId)) {
                Database db = databaseManager.openDatabase(appId);
                startDataPull(db, appId);
                startUpdateRequestsPull(db);
            }
        }
        // one pull of the translations; onStopped keeps them replicating
        startReplicator(databaseManager.openDatabase("system"), "replicatorPullDefaultAppTranslations", null, Replicator.DataKind.SYSTEM, false);
        // Set only at the end, so every guarded helper called above saw false and ran.
        databaseManager.started = true;
    }

    @Override
    public void onDestroy() {
        // Stops everything and then resets started, so the next start() runs the full sequence
        // again.
        stopAllReplications();
        databaseManager.started = false;
    }

    /**
     * Runs every registered replication again that stopped, e.g. while the network was away.
     */
    @Override
    public void sync() {
        // Iterates over a copy of the registered replicators, so starting one cannot disturb the
        // loop. Replicators whose replication was cleared after a 401 are skipped;
        // restartUnauthorized brings them back once new details arrive.
        for (Replicator replicator : new ArrayList<>(ReplicatorManager.getInstance().getReplicators().values())) {
            if (replicator.getReplication() != null && !replicator.getReplication().isRunning()) {
                ReplicatorManager.getInstance().start(replicator.getName(), replicator.getReplication().getLocalDatabase());
            }
        }
    }

    /**
     * Pulls the configuration set of an app being installed; onStopped then broadcasts that it
     * arrived, and UpdateAppAlarmReceiver deploys the set from the system database.
     */
    @Override
    public void sync(String appName) {
        // Uses the update variant of the configuration pull. When it stops, it broadcasts with the
        // update marker extra and no appId extra.
        startConfigurationUpdatePull(appName);
    }

    @Override
    public void startPushReplicators() {

        // start() calls this before it sets started. A later direct call during the same run does
        // nothing.
        if (!databaseManager.started) {
            // only call when not started already

            // start push replicator from system database
            registerPushFilters(databaseManager.openDatabase("system"));
            // A continuous push with no channels, limited by the local "$pushAll" filter
            // registered just above. That filter must exist on the database before the replication
            // uses its name.
            Replicator stateReplicator = new Replicator(
                    databaseManager.openDatabase("system"), "replicatorPushAll",
                    Replicator.ReplicationType.PUSH, Replicator.DataKind.SYSTEM,
                    true, null, "$pushAll", null
            );
            // The same name "replicatorPushAll" is registered for the system database and again
            // for every sync database. Each start call also passes the database it belongs to.
            ReplicatorManager.getInstance().register("replicatorPushAll", stateReplicator);
            ReplicatorManager.getInstance().start("replicatorPushAll", databaseManager.openDatabase("system"));

            // start push replicator from data database
            HashSet<String> appIds = getSyncDatabaseNames(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
            // If the running app is "$defaultApp" and no filter entries name an app, the set is
            // empty and only the system push runs.
            for (String appId : appIds) {

                // Opens the database through the couch manager instead of databaseManager, then
                // gives it the same push filters.
                com.couchbase.lite.Database db = StorageHandler.getInstance().getCouchManager().openDatabase(appId);
                registerPushFilters(db);

                Replicator replicator = new Replicator(
                        db, "replicatorPushAll",
                        Replicator.ReplicationType.PUSH, Replicator.DataKind.TABLEANDDATA,
                        true, null, "$pushAll", null
                );
                ReplicatorManager.getInstance().register("replicatorPushAll", replicator);
                ReplicatorManager.getInstance().start("replicatorPushAll", db);
            }
        }
    }

    @Override
    public void startPullReplicators() {
        // Starts the continuous system, command and table pulls. Data and update-request pulls are
        // not started here; start() starts them for each database.
        if (!databaseManager.started) {
            // only call when not started already

            // system database replicators
            startSystemTablesPull();
            startCompanyCommandsPull();
            startExecuteDeviceCommandsPull();
            startCommandRequestsPull();
            // tables data replicators from data databases
            HashSet<String> appIds = getSyncDatabaseNames(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
            for (String appId : appIds) {
                com.couchbase.lite.Database db = StorageHandler.getInstance().getCouchManager().openDatabase(appId);
                startTablesPull(db, appId);
            }
        }
    }

    /**
     * Builds the set of app databases to sync: the app ids of the replication filter entries for
     * the given app, plus the running app unless it is "$defaultApp". Entries with a null app id
     * are skipped, and duplicates collapse in the set. The added app is always the running one,
     * whatever the argument is. Example: entries "a1", "a1", "b2" with running app "c3" give {a1,
     * b2, c3}; with "$defaultApp" they give {a1, b2}.
     */
    public static HashSet<String> getSyncDatabaseNames(String appId) {

        ArrayList<ConfigurationEntry> filterEntries = ReplicationFilterLoader.getReplicationFilters(appId, true);
        HashSet<String> result = new HashSet<>();
        if (filterEntries != null) {
            for (ConfigurationEntry entry : filterEntries) {
                if(entry.getAppId() != null && !result.contains(entry.getAppId())) {
                    result.add(entry.getAppId());
                }
            }
        }
        // add current app unless it is the default app
        if (!ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals("$defaultApp")) {
            result.add(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
        }
        return result;
    }

    /**
     * A one-shot pull (continuous is false), so onStopped fires when it finishes and moves on to
     * the data first run.
     */
    public void startFirstRunPull(Database db, String appId) {
        startReplicator(db, "replicatorPullAllTablesFirstRun", appId, Replicator.DataKind.TABLE, false);
    }

    public void startSystemTablesPull() {
        startReplicator(
                databaseManager.openDatabase("system"), "replicatorPullAllSystemTablesContinuous",
                null, Replicator.DataKind.SYSTEM, true
        );
    }

    /**
     * Used from onStopped only after the SystemGeofences table is found, because collectChannels
     * needs that table's id.
     */
    public void startGeofencesPull() {
        startReplicator(
                databaseManager.openDatabase("system"), "replicatorPullAllSystemDataGeofencesContinuous",
                null, Replicator.DataKind.SYSTEM, true
        );
    }

    /**
     * channelExtra is the app id that collectChannels combines with the company into the table
     * channel.
     */
    public void startTablesPull(Database db, String channelExtra) {
        startReplicator(db, "replicatorPullAllTablesContinuous", channelExtra, Replicator.DataKind.TABLE, true);
    }

    /**
     * Resetting the shared counter means the next reindex during this pull happens after a full
     * batch of change events.
     */
    private void startDataFirstRunPull(Database db, String channelExtra) {
        changeCounter = 0;
        startReplicator(db, "replicatorPullAllDataFirstRun", channelExtra, Replicator.DataKind.DATA, false);
    }

    public void startDataPull(Database db, String channelExtra) {
        changeCounter = 0;
        startReplicator(db, "replicatorPullAllDataContinuous", channelExtra, Replicator.DataKind.DATA, true);
    }

    /**
     * This guarded helper and the three below it skip starting while started is true.
     */
    @Override
    public void startCommandsPull() {
        if (!databaseManager.started) {
            // only call when not started already
            startReplicator(
                    databaseManager.openDatabase("system"),
                    "replicatorPullCommands", null, Replicator.DataKind.SYSTEM, true
            );
        }
    }

    @Override
    public void startExecuteAllCommandsPull() {
        if (!databaseManager.started) {
            // only call when not started already
            startReplicator(
                    databaseManager.openDatabase("system"),
                    "replicatorPullExecuteCommandsAll", null, Replicator.DataKind.SYSTEM, true
            );
        }
    }

    @Override
    public void startExecuteCompanyCommandsPull() {
        if (!databaseManager.started) {
            // only call when not started already
            startReplicator(
                    databaseManager.openDatabase("system"),
                    "replicatorPullExecuteCommandsCompany", null, Replicator.DataKind.SYSTEM, true
            );
        }
    }

    @Override
    public void startExecuteDeviceCommandsPull() {
        if (!databaseManager.started) {
            // only call when not started already
            startReplicator(
                    databaseManager.openDatabase("system"),
                    "replicatorPullExecuteCommandsDevice", null, Replicator.DataKind.SYSTEM, true
            );
        }
    }

    /**
     * Starts the same replicator as startExecuteCompanyCommandsPull but without the started guard,
     * so it also runs after started has been set.
     */
    public void startCompanyCommandsPull() {
        startReplicator(
                databaseManager.openDatabase("system"),
                "replicatorPullExecuteCommandsCompany", null, Replicator.DataKind.SYSTEM, true
        );
    }

    /**
     * The update request channel is keyed by the device serial number, so no channelExtra is
     * passed.
     */
    public void startUpdateRequestsPull(Database db) {
        if (!databaseManager.started) {
            // only call when not started already
            startReplicator(
                    db, "replicatorPullUpdateRequestsContinuous", null, Replicator.DataKind.DATA, true
            );
        }
    }

    /**
     * The channel needs the logged-in user's company. With no user the list is empty, and nothing
     * is registered.
     */
    public void startCommandRequestsPull() {
        if (!databaseManager.started) {
            // only call when not started already
            startReplicator(
                    databaseManager.openDatabase("system"), "replicatorPullCommandREquests",
                    null, Replicator.DataKind.SYSTEM, true
            );
        }
    }

    @Override
    public void stopAllReplications() {
        // Clears the manager's registrations first. The loops below then stop every Replication
        // found on each sync database and on the system database, including ones the manager never
        // registered.
        ReplicatorManager.getInstance().clear();
        HashSet<String> appIds = getSyncDatabaseNames(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
        for (String str : appIds) {
            // A database that openDatabase returns as null is skipped. Each database is opened a
            // second time to list its replications.
            if (databaseManager.openDatabase(str) != null) {
                List<Replication> replications = databaseManager.openDatabase(str).getAllReplications();
                for (Replication replication : replications) {
                    replication.stop();
                }
            }
        }
        // stop system replicators
        if (databaseManager.openDatabase("system") != null) {
            List<Replication> replications = databaseManager.openDatabase("system").getAllReplications();
            for (Replication replication : replications) {
                replication.stop();
            }
        }
    }

    /**
     * The common path of every pull: compute the channels, build the Replicator, then register it
     * and start it under its name for the given database. channelExtra is kept on the replicator,
     * and onStopped reads it back through getFilterParams.
     */
    private void startReplicator(Database db, final String replicatorName, String channelExtra,
                                 Replicator.DataKind dataKind, boolean continuous) {

        // The count is taken only for the first-run tables pull and only while syncDetailsPending
        // is 0. It runs on its own thread, so it may finish after the replicator below has already
        // started.
        if (replicatorName.equals("replicatorPullAllTablesFirstRun") && syncDetailsPending == 0) {
            new Thread(new Runnable() {
                public void run() {
                    // A user and app that already have the first-run flag are not counted.
                    if (GnLogin.loggedInUser != null && !Preferences.contains(buildPrefKey(GnLogin.loggedInUser.getUserId(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()))) {
                        syncDetailsPending = DatabaseManager.getReplicatorDocumentsCount();
                    }
                }
            }).start();
        }

        // Channels are computed from whichever user is logged in at the moment of the call, not at
        // the moment the replication was planned.
        List<String> channels = collectChannels(replicatorName, GnLogin.loggedInUser, channelExtra);
        // A null result means an exception occurred; an empty list means required data was
        // missing, as with a configuration pull without an app id. In both cases no replicator is
        // registered or started.
        if (channels == null || channels.size() == 0) {
            Logger.log(Logger.LogGroup.REPLICATION, LOG_TAG, "Replicator: " + replicatorName + " channels are null. Not creating/starting pull replicator.");
            return;
        }
        Replicator replicator = new Replicator(
                db, replicatorName, Replicator.ReplicationType.PULL, dataKind, continuous, channels,
                null, channelExtra
        );
        // Registration comes before start, because start looks the replicator up by its name.
        ReplicatorManager.getInstance().register(replicatorName, replicator);
        ReplicatorManager.getInstance().start(replicatorName, db);
    }

    /**
     * Logs in again with the stored user name and the current password to get new sync details.
     * The login result comes back through processFinish, which triggers the AgUser request and
     * then restarts unauthorized replicators.
     */
    public void refreshSyncDetails() {

        if (GnLogin.loggedInUser == null) {
            return;
        }

        // skip while a login request or its ag user request is pending
        if (authRequested || ssoUserFetched) {
            return;
        }

        // The stored record supplies the user name and the NFC value for the login. Without a
        // record, nothing is sent and neither flag changes.
        UserEntity user = UserRepository.getUserById(GnLogin.loggedInUser.getUserId());
        if (user == null) {
            return;
        }

        // The user name is lowercased and trimmed before it is sent. The password is taken from
        // the login data held by LayoutActivity.instance.
        LoginData loginData = new LoginData(
                user.getUserName().toLowerCase().trim(),
                LayoutActivity.instance.getLoginData().getPassword(),
                user.getNfc()
        );

        SsoLoginTask loginRequest;
        // A non-empty NFC value selects an NFC login; otherwise a user name and password login is
        // used. Both pass this as the callback.
        if (user.getNfc() != null && !user.getNfc().equals("")) {
            loginRequest = new SsoLoginTask(SsoLoginTask.LoginType.NFC, this, 1, true, true);
        } else {
            loginRequest = new SsoLoginTask(SsoLoginTask.LoginType.USERPASS, this, 1, true, true);
        }

        Logger.log(Logger.LogGroup.CONNECTION, LOG_TAG,"Unauthorized replicator detected, retrieval of new sync details.");
        loginRequest.executeOnExecutor(ObrolioLauncherApplication.getExecutor(), loginData);

        // Set after dispatch; processFinish clears it when the SsoUser result arrives.
        authRequested = true;
    }

    /**
     * Counts only events that carry no transition and still have changes outstanding. On the
     * increment that takes the counter from 500 to 501, the counter resets to 0 and the views of
     * that local database are reindexed. That is one reindex per 501 counted events.
     */
    private void onPullChange(Replication.ChangeEvent event) {
        // only for replications with new data
        if (event.getTransition() == null && event.getCompletedChangeCount() != event.getChangeCount()) {
            changeCounter++;
            if (changeCounter > 500) {
                changeCounter = 0;
                reindexViews(event.getSource().getLocalDatabase());
            }
        }
    }

    /**
     * Called by ReplicatorManager when a replicator stops. The one-shot pulls continue their chain
     * here, and the other replicators only have their errors handled.
     */
    @Override
    public void onStopped(final Database db, final Replicator replicator) {

        final String replicatorName = replicator.getName();
        switch (replicatorName) {
            // filterParams is the app id given to startConfigurationPull. Example: "a1" sends
            // appId "a1" and the filter name
            // "configurationSetReplicationFilter/configurationSeta1".
            case "replicatorPullConfigurationSet":
                // after configuration set is replicated, broadcast to unzip the file
                Intent configSetReplicatedIntent = new Intent(StorageHandler.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
                configSetReplicatedIntent.setAction("com.obrolio.CONFIGURATION_REPLICATED");
                configSetReplicatedIntent.putExtra("appId", replicator.getFilterParams());
                configSetReplicatedIntent.putExtra("INTENT_CONFIGURATION_REPLICATED_EXTRA_FILTER_NAME", "configurationSetReplicationFilter/configurationSet" + replicator.getFilterParams());
                StorageHandler.getInstance().getContext().sendBroadcast(configSetReplicatedIntent);
                break;
            // The update variant sends the update marker extra with an empty value and no appId
            // extra. Its filter name is built the same way.
            case "replicatorPullConfigurationSetUpdate":
                // after configuration set is replicated, broadcast to unzip the file (for update)
                Intent configSetUpdateReplicatedIntent = new Intent(StorageHandler.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
                configSetUpdateReplicatedIntent.setAction("com.obrolio.CONFIGURATION_REPLICATED");
                configSetUpdateReplicatedIntent.putExtra("INTENT_CONFIGURATION_REPLICATED_EXTRA_UPDATE_APP", "");
                configSetUpdateReplicatedIntent.putExtra("INTENT_CONFIGURATION_REPLICATED_EXTRA_FILTER_NAME", "configurationSetReplicationFilter/configurationSet" + replicator.getFilterParams());
                StorageHandler.getInstance().getContext().sendBroadcast(configSetUpdateReplicatedIntent);
                break;
            case "replicatorPullAllTablesFirstRun":

                // on error stop here; an unauthorized replicator is restarted after the new sync
                // details, any other one once the network is back
                if (replicator.lastError != null && (GnLogin.loggedInUser == null || !isFirstRunDone(GnLogin.loggedInUser.getUserId(),
                    ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()))) {
                    handleUnauthorizedOrRetry(replicator, replicatorName, db);
                    break;
                }
                // continue with processing
                ReplicatorManager.getInstance().stop(replicatorName, db);
                Logger.log(Logger.LogGroup.REPLICATION, LOG_TAG, "REPLICATOR_PULL_ALL_TABLES_FIRST_RUN complete.");
                // register unique CouchBase views - all filters
                databaseManager.registerUniqueViews(replicator.getFilterParams(), db);
                // start replicator of data & documents
                startDataFirstRunPull(db, replicator.getFilterParams());
                // set last sync on success
                Preferences.putLong("PREF_KEY_LAST_SYNC", new Date().getTime());
                break;
            case "replicatorPullAllDataFirstRun":

                // on error stop here; an unauthorized replicator is restarted after the new sync
                // details, any other one once the network is back
                if (replicator.lastError != null && (GnLogin.loggedInUser == null || !isFirstRunDone(GnLogin.loggedInUser.getUserId(),
                    ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()))) {
                    handleUnauthorizedOrRetry(replicator, replicatorName, db);
                    break;
                }

                // save first sequence end to know when is last sequence reached
                saveFirstSequence(db, replicator.getReplication());
                // Work leaves the listener thread. It polls each second until no data first-run
                // replicator is running, marks reindexing, waits one more second, broadcasts the
                // start of reindexing, and then reindexes on a second thread. Every database whose
                // data first run stops starts its own waiting thread.
                new Thread(new Runnable() {
                    public void run() {
                        // wait while first run data pulls are in progress
                        while (!noFirstRunInProgress()) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        ServiceState.setReindexing(true);
                        // sleep and let all other replications (if any) reach idle state
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        broadcastReindexStart();
                        // do all views reindexing and first run flag
                        new Thread(new Runnable() {
                            public void run() {
                                // Reindexes every sync database and broadcasts idle before the
                                // first-run flag is set.
                                reindexAllDatabases();
                                // get data pull replicator
                                Replicator mainDataReplicator = null;
                                // Copies the registered replicators before searching, so
                                // concurrent registration does not disturb the loop.
                                ConcurrentHashMap<String, Replicator> replicators = new ConcurrentHashMap<>(ReplicatorManager.getInstance().getReplicators());
                                for (Replicator candidate : replicators.values()) {
                                    // Takes the first name match in the map's iteration order.
                                    // With several data first-run replicators, that order decides
                                    // which one counts as the main one.
                                    if (candidate.getName().endsWith("replicatorPullAllDataFirstRun")) {
                                        mainDataReplicator = candidate;
                                        break;
                                    }
                                }
                                // process flag only for main pull data replicator
                                if (replicator == mainDataReplicator) {
                                    // The flag key uses the running app id, not this replicator's
                                    // filterParams.
                                    setFirstRunFlag(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
                                    Logger.log(Logger.LogGroup.REPLICATION, LOG_TAG, "First run flag set for app: " + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
                                    // broadcast that the first run replication is complete
                                    Intent firstRunReplicationCompleteIntent = new Intent(StorageHandler.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
                                    firstRunReplicationCompleteIntent.setAction("com.obrolio.FIRST_RUN_REPLICATION_COMPLETE");
                                    StorageHandler.getInstance().getContext().sendBroadcast(firstRunReplicationCompleteIntent);
                                    Logger.log(Logger.LogGroup.REPLICATION, LOG_TAG, "Replicator: " + replicatorName + ", initial replication complete");

                                    // wait for the logged in user
                                    if (GnLogin.loggedInUser == null) {
                                        while (GnLogin.loggedInUser == null) {
                                            try {
                                                Thread.sleep(1000);
                                                Logger.log(Logger.LogGroup.CONNECTION, LOG_TAG, "Waiting to receive user that logged in.");
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    // start system geofence replication
                                    Table table = StorageHandler.getInstance().createTableService("system").getTableByCompanyAndAppIdAndName(GnLogin.loggedInUser.getCompany(), "system", "SystemGeofences");
                                    // The geofence pull starts only when the company has a
                                    // SystemGeofences table, since its channel is that table's id.
                                    if (table != null) {
                                        startGeofencesPull();
                                    }
                                }
                                // Replaces the one-shot pulls for this database with continuous
                                // ones. The update-request pull calls startReplicator directly,
                                // because the guard in startUpdateRequestsPull would skip it now
                                // that started is true.
                                ReplicatorManager.getInstance().stop(replicatorName, db); // stop pull replication first run
                                startTablesPull(db, replicator.getFilterParams()); // start pull replication regular (every run)
                                startDataPull(db, replicator.getFilterParams());
                                startReplicator(db, "replicatorPullUpdateRequestsContinuous", null, Replicator.DataKind.DATA, true); // start pull replication regular (every run) ...for updates
                            }
                        }).start();
                    }
                }).start();
  
                break;
            // The one-shot translations pull from start() ends here. If it succeeded, it is
            // restarted under the same name as a continuous pull, followed by the default app's
            // translation data and, for other apps, the current app's translation data.
            case "replicatorPullDefaultAppTranslations":
                if (replicator.lastError != null) {
                    handleUnauthorizedOrRetry(replicator, replicatorName, db);
                    break;
                }
                StorageHandler.getInstance().getDataService().refresh();
                Table tableDefaultAppVersion;

                //first start system pull
                startReplicator(
                        databaseManager.openDatabase("system"), "replicatorPullDefaultAppTranslations",
                                null, Replicator.DataKind.SYSTEM, true
                );

                //start default app translations data pull
                tableDefaultAppVersion = StorageHandler.getInstance().createTableService("system").getTableByCompanyAndAppIdAndName(
                        "mainUser", "system", "obrolio_$defaultApp"
                );

                // The id of the default app's table becomes channelExtra, so the channel is
                // "appdata_" plus that id.
                if (tableDefaultAppVersion != null) {
                    startReplicator(
                        databaseManager.openDatabase("system"), "replicatorPullGenericAppTranslationsData",
                        tableDefaultAppVersion.getId(), Replicator.DataKind.SYSTEM, true
                    );
                }

                //return if app is defaultApp
                if (ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals("$defaultApp")) {
                    // The default app has no separate app translations.
                    break;
                }

                //else replicate translations for app
                Table tableCurrentAppVersion = StorageHandler.getInstance().createTableService("system").getTableByCompanyAndAppIdAndName(
                        "mainUser",
                        "system",
                        XmlUtils.getStringResource(AppFiles.INSTANCE.getAppConfigDirectory().resolveChild("common.xml"), "appName")
                );

                // The current app's table is found by the appName string in common.xml in the app
                // config directory. It is pulled once into the running app's database, and its
                // stop is handled by the next case.
                if (tableCurrentAppVersion != null) {
                    startReplicator(
                        databaseManager.openDatabase(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()), "replicatorPullCurrentGenericAppTranslationsData",
                        tableCurrentAppVersion.getId(),
                        Replicator.DataKind.DATA, false
                    );
                }
                break;
            // Without checking lastError, the current app translations pull is restarted as a
            // continuous pull under the same name, using the table id looked up again here.
            case "replicatorPullCurrentGenericAppTranslationsData":
                Table tmpTableForPull = StorageHandler.getInstance().createTableService("system").getTableByCompanyAndAppIdAndName(
                        "mainUser",
                        "system",
                        XmlUtils.getStringResource(AppFiles.INSTANCE.getAppConfigDirectory().resolveChild("common.xml"), "appName")
                );

                startReplicator(
                        db,
                        "replicatorPullCurrentGenericAppTranslationsData",
                        tmpTableForPull.getId(),
                        Replicator.DataKind.DATA, true
                );
                break;
            // All other replicators, both continuous pulls and pushes, only have their errors
            // handled; a clean stop does nothing.
            default:
                if (replicator.lastError != null) {
                    handleUnauthorizedOrRetry(replicator, replicatorName, db);
                }
                break;
        }
    }

    @Override
    public void onRemoved(final String replicatorName) {
        // Each call ends in refreshSyncDetails. Its guards drop the call while a login or AgUser
        // request is still pending, so repeated removals send at most one request at a time.
        Logger.log(Logger.LogGroup.REPLICATION, LOG_TAG, "Unauthorized replicator: " + replicatorName);
        refreshSyncDetails();
    }

    @Override
    public void onProgress(String replicatorName, Replication.ChangeEvent event, int completed, int total) {
        // Only the two data pulls feed the reindex counter. Table, system and push progress is
        // ignored.
        if (replicatorName.equals("replicatorPullAllDataContinuous")) {
            onPullChange(event);
        } else if (replicatorName.equals("replicatorPullAllDataFirstRun")) {
            onPullChange(event);
        }
    }

    @Override
    public void onChange(Replication.ChangeEvent event, final String replicatorName) {
        // Only push changes trigger this upkeep. It runs at most once per 86400000 ms (24 hours)
        // for each local database name. Example: a database with no stored time reads 0, so it
        // qualifies on its first push change. The new time is stored before purging, so a purge
        // that throws is not retried until the next day.
        if (replicatorName.equals("replicatorPushAll")) {
            // run compaction once a day
            long compactTime = Preferences.getLong(event.getSource().getLocalDatabase().getName() + "_LAST_COMPACTION", (long) 0);
            if (compactTime < new Date().getTime() - 86400000L) {
                Preferences.putLong(event.getSource().getLocalDatabase().getName() + "_LAST_COMPACTION", new Date().getTime());
                DocumentPurger.purgeNonReplicatedTables(event.getSource().getLocalDatabase());
                // Compaction needs the user id, so without a logged-in user only the purge runs.
                if (GnLogin.loggedInUser != null) {
                    DocumentPurger.compactDatabase(event.getSource().getLocalDatabase(), GnLogin.loggedInUser.getUserId());
                }
            }
            onChannelsCollected(null);
            TrafficLogger.logTraffic("ALL DOCS PUSHED");
            // Marks the push as complete for this specific local database, since several databases
            // share the name.
            ReplicatorManager.getInstance().markComplete(replicatorName, event.getSource().getLocalDatabase());
        }
    }

    /**
     * Becoming active needs no handling here.
     */
    @Override
    public void onActive(String replicationName) {

    }

    @Override
    public void startConfigurationPull(String appId) {
        // A one-shot pull into the system database on channel "app_" plus appId. When it stops,
        // onStopped broadcasts that the set has arrived.
        startReplicator(databaseManager.openDatabase("system"), "replicatorPullConfigurationSet", appId, Replicator.DataKind.SYSTEM, false);
    }

    @Override
    public void startConfigurationUpdatePull(String appId) {
        startReplicator(databaseManager.openDatabase("system"), "replicatorPullConfigurationSetUpdate", appId, Replicator.DataKind.SYSTEM, false);
    }

    /**
     * Only the presence of the key matters; its stored value is never read.
     */
    @Override
    public boolean isFirstRunDone(String userId, String appId) {
        return Preferences.contains(buildPrefKey(userId, appId));
    }

    @Override
    public void startPreparedCommandsPush() {
        // start push replicator from system database
        registerPushFilters(databaseManager.openDatabase("system"));
        // Unlike the other push, this has no started guard. Each call registers filters and a new
        // replicator under "replicatorPushPreparedCommands" and starts it.
        ReplicatorManager.getInstance().register("replicatorPushPreparedCommands", new Replicator(
                databaseManager.openDatabase("system"), "replicatorPushPreparedCommands",
                Replicator.ReplicationType.PUSH, Replicator.DataKind.SYSTEM,
                true, null, "$pushCommands", null
        ));
        ReplicatorManager.getInstance().start("replicatorPushPreparedCommands", databaseManager.openDatabase("system"));
    }

    /**
     * The local filters the push replicators name: "$pushAll" sends every document but the local
     * mirrors of pending entries, "$pushCommands" the prepared launcher commands.
     */
    private static void registerPushFilters(Database db) {
        db.setFilter("$pushAll", (revision, params) -> !revision.getDocument().getId().startsWith("mirror_"));
        // A revision without a "$tableId" property is rejected, because equals on the constant
        // returns false for null.
        db.setFilter("$pushCommands", (revision, params) ->
                "mainUser__system__LauncherPreparedCommands".equals(revision.getProperty("$tableId")));
    }

    /**
     * Joins a fixed prefix, the user id and the app id with every "/" removed, and no separator.
     * Example: user "u7" and app "org/app" give "agUfRu7orgapp".
     */
    public static String buildPrefKey(String userId, String appId) {
        return "agUfR" + userId +  appId.replace("/", "");
    }

    /**
     * Writes "1" under the user and app key. Without a logged-in user, nothing is written and the
     * first run counts as not done.
     */
    private void setFirstRunFlag(String appId) {
        try {
            if (GnLogin.loggedInUser != null) {
                Preferences.putString(buildPrefKey(GnLogin.loggedInUser.getUserId(), appId), "1");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the DATA and TABLEANDDATA kinds, so the data-database push replicators go too. Pulls
     * of the TABLE kind stay.
     */
    @Override
    public void stopDataReplicators() {
        ReplicatorManager.getInstance().removeByKind(Replicator.DataKind.DATA);
        ReplicatorManager.getInstance().removeByKind(Replicator.DataKind.TABLEANDDATA);
        Logger.log(Logger.LogGroup.REPLICATION, LOG_TAG, "All data/tableAndData replicators stopped");
    }

    /**
     * The SYSTEM kind covers the system push, the command pulls, translations and configuration
     * pulls.
     */
    @Override
    public void stopSystemReplicators() {
        ReplicatorManager.getInstance().removeByKind(Replicator.DataKind.SYSTEM);
        Logger.log(Logger.LogGroup.REPLICATION, LOG_TAG, "All system replicators stopped");
    }

    private static void broadcastReindexStart() {
        // broadcast that reindexing started
        Intent reindexStartIntent = new Intent(StorageHandler.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
        reindexStartIntent.setAction("com.obrolio.DB_REINDEXING_START");
        StorageHandler.getInstance().getContext().sendBroadcast(reindexStartIntent);

    }

    /**
     * The extras are named currentDocument and totalDocuments but carry a view index and a view
     * count. broadcastReindexIdle sends -1 for both.
     */
    public static void broadcastReindexProgress(int currentReindexingViewIndex, int numberOfViewsForReindexing) {
        // broadcast reindexing progress
        Intent reindexProgressIntent = new Intent(StorageHandler.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
        reindexProgressIntent.setAction("com.obrolio.DB_REINDEXING_PROGRESS");
        reindexProgressIntent.putExtra("currentDocument", currentReindexingViewIndex);
        reindexProgressIntent.putExtra("totalDocuments", numberOfViewsForReindexing);
        StorageHandler.getInstance().getContext().sendBroadcast(reindexProgressIntent);
    }

    /**
     * Sends a progress of -1/-1, pauses 250 ms, then sends the idle action, so the two broadcasts
     * are sent in that order, 250 ms apart.
     */
    private static void broadcastReindexIdle() {
        broadcastReindexProgress(-1, -1);
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // broadcast that reindexing is idle
        Intent reindexProgressIntent = new Intent(StorageHandler.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
        reindexProgressIntent.setAction("com.obrolio.DB_REINDEXING_IDLE");
        StorageHandler.getInstance().getContext().sendBroadcast(reindexProgressIntent);
    }

    /**
     * Brings every view of one database up to date and logs how many views were indexed and the
     * time taken in seconds.
     */
    public static void reindexViews(com.couchbase.lite.Database localDb) {
        try {
            long startTime = System.currentTimeMillis();
            List<View> views = new ArrayList<>();
            // Only views with a map function are collected, and views that fail to load are
            // skipped. updateIndex() brings each view's design-document group up to date together.
            for (String viewName : StorageHandler.getInstance().getCouchManager().getViewNames(localDb)) {
                try {
                    View _view = localDb.getView(viewName);
                    if (_view.getMap() != null) {
                        views.add(_view);
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // With no views collected, only the count and time are logged.
            if (views.size() > 0) {
                for (View view : views) view.updateIndex();
            }
            Logger.log(Logger.LogGroup.DATABASE, LOG_TAG,
                        "REINDEXING views: " + views.size() + " | time: " + ((double)(System.currentTimeMillis() - startTime)) / 1000);
        } catch (NullPointerException nex) {
            Logger.log(Logger.LogGroup.EXCEPTION, LOG_TAG, "Database not existing yet, skipping reindexing.");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the pull checkpoint's last sequence under the database name, but only when nothing is
     * stored yet; a later first run keeps the earlier value. If no sequence exists for the
     * replication's remote checkpoint id, "0" is stored.
     */
    private void saveFirstSequence(Database db, Replication replication) {
        String lastSeenFirstSequence = Preferences.getString(db.getName() + "_PULL_FIRST_SEQUENCE_END", (String) null);
        if (lastSeenFirstSequence == null) {
            if (db.lastSequenceWithCheckpointId(replication.remoteCheckpointDocID()) != null) {
                Preferences.putString(db.getName() + "_PULL_FIRST_SEQUENCE_END", db.lastSequenceWithCheckpointId(replication.remoteCheckpointDocID()));
            } else {
                Preferences.putString(db.getName() + "_PULL_FIRST_SEQUENCE_END", "0");
            }
        }
    }

    /**
     * Waits on a thread of its own, not the replication listener's. Because && binds tighter than
     * ||, it waits while there is no network, or while PREF_KEY_WIFI_ONLY is set and Wi-Fi is
     * off; then the failed replicator is restarted.
     */
    private void scheduleStartAfterNetwork(final String replicatorName, final Database db) {
        // One thread per failed replicator. Several failures while offline each wait on their own
        // thread and then restart their own replicator.
        new Thread(() -> {
            // wait for network (wifi if required)
            while (!NetworkUtils.isNetworkConnected()
                    || Preferences.getBoolean("PREF_KEY_WIFI_ONLY", false) && !DeviceInfo.isWifiConnected()) {
                // sleep 1 second and check again
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            ReplicatorManager.getInstance().restart(replicatorName, db);
        }).start();
    }

    /**
     * Returns true when no data first-run replicator is running. An exception returns false, so
     * the waiting thread in onStopped keeps polling instead of starting reindexing early.
     */
    private boolean noFirstRunInProgress() {
        try {
            ConcurrentHashMap<String, Replicator> replicators = new ConcurrentHashMap<>(ReplicatorManager.getInstance().getReplicators());
            for (Replicator replicator : replicators.values()) {
                // A data first-run replicator counts as in progress while running; failed ones and
                // ones whose replication was cleared do not.
                if (replicator.getName().equals("replicatorPullAllDataFirstRun") && replicator.lastError == null
                    && replicator.getReplication() != null && replicator.getReplication().isRunning()) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // return false on error
            return false;
        }
        return true;
    }

    /**
     * Reindexes the sync databases one after another and broadcasts idle once, after all of them.
     * The system database is not included.
     */
    public static void reindexAllDatabases() {
        HashSet<String> appIds = getSyncDatabaseNames(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
        for (String appId : appIds) {
            reindexViews(StorageHandler.getInstance().getCouchManager().openDatabase(appId));
        }
        broadcastReindexIdle();
    }

    /**
     * Returns true only for HTTP 401, read from either exception type; any other error leaves the
     * code at -1. For every non-401 error, the replicator is restarted once the network is
     * available, and this returns false.
     */
    private boolean handleUnauthorizedOrRetry(Replicator replicator, String replicatorName, Database db) {
        // check if unauthorized exception and handle it
        int lastErrorCode = -1;
        // Both exception types are checked. If lastError is neither, the code stays -1 and this
        // ends in a network retry.
        if (replicator.lastError instanceof RemoteRequestResponseException) {
            lastErrorCode = ((RemoteRequestResponseException) replicator.lastError).getCode();
        }
        if (replicator.lastError instanceof HttpStatusException) {
            lastErrorCode = ((HttpStatusException) replicator.lastError).getStatusCode();
        }
        // Unauthorized check
        if (lastErrorCode == 401) {
            Logger.log(Logger.LogGroup.REPLICATION, LOG_TAG, "Unauthorized replicator detected " + replicatorName);
            // The replication is stopped and then cleared, so sync() skips this replicator until
            // restartUnauthorized, called from processFinish, brings it back.
            replicator.setAuthorized(false);
            replicator.getReplication().stop();
            replicator.setReplication(null);
            // refreshSyncDetails can return early (no user, a request pending, or no stored
            // record). This still returns true.
            refreshSyncDetails();
            return true;
        }
        // retry on other error
        scheduleStartAfterNetwork(replicatorName, db);
        return false;
    }
}

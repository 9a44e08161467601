/*
 * Wraps one Couchbase Lite push or pull replication to the URL from ReplicationService, together
 * with its name, data kind, channels, filter and an authorization flag. start builds a new
 * Replication and applies channels, cookies and the continuous flag, then attaches a listener;
 * syncing itself begins in ReplicatorManager.start. The listener turns replication events into
 * calls on the listener lists of the ReplicatorManager singleton and stores errors other than 401
 * in lastError. On a 401 it drops the Replication and marks the replicator unauthorized, so
 * ReplicatorManager.restartUnauthorized can rebuild it.
 */
package com.obrolio.storage.converters;

import com.couchbase.lite.Database;
import com.couchbase.lite.internal.RevisionInternal;
import com.couchbase.lite.replicator.RemoteRequestResponseException;
import com.couchbase.lite.replicator.Replication;
import com.couchbase.lite.replicator.ReplicationState;
import com.obrolio.logging.Logger;
import com.obrolio.services.ReplicationService;
import com.obrolio.utils.Preferences;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Replicator {

    /**
     * Null until start succeeds. It is set back to null after a 401, and every caller checks for
     * null before using it.
     */
    private Replication replication;
    public enum ReplicationType {
        PUSH,
        PULL
    }
    public enum DataKind {
        TABLE,
        DATA,
        SYSTEM,
        TABLEANDDATA
    }

    public static final String logTag = "com.obrolio.storage.a.d";
    Database database;
    private String name;
    private ReplicationType type;
    private boolean continuous;
    /**
     * Starts true, the listener sets it false on a 401, and restartUnauthorized sets it true
     * again.
     */
    private boolean authorized = true;
    private DataKind kind;
    private List<String> channels;
    /**
     * Written by the listener for errors other than 401. ReplicatorManager clears it before start,
     * before restart and in markComplete.
     */
    public Throwable lastError = null;
    private String filterName;
    private String filterParams;

    /**
     * Only stores the arguments. No Replication exists until start is called.
     */
    public Replicator(Database database, String name, ReplicationType replicationType, DataKind kind, boolean continuous, List<String> channels, String filterName, String filterParams) {
        this.database = database;
        this.name = name;
        this.type = replicationType;
        this.kind = kind;
        this.continuous = continuous;
        this.channels = channels;
        this.filterName = filterName;
        this.filterParams = filterParams;
    }

    public void start() {
        try {
            if (type == ReplicationType.PUSH){
                Logger.log(Logger.LogGroup.REPLICATION, "REPLICATIONTEST", name + " : " + null + " : false");
                this.replication = database.createPushReplication(new URL(ReplicationService.instance.getUrl()));
                // Only push replications get the filter name. A pull replication is scoped by its
                // channels instead.
                this.replication.setFilter(filterName);
            }
            else{
                // Every pull resumes from its own Couchbase Lite checkpoint; a pull that never ran
                // starts at the beginning and fetches only the revisions the database lacks. The
                // value saved under "<dbName>_PULL_FIRST_SEQUENCE_END" is only logged here.
                if (name.equals("replicatorPullAllTablesFirstRun")
                || name.equals("replicatorPullAllDataFirstRun")){
                    Logger.log(Logger.LogGroup.REPLICATION, "REPLICATIONTEST", name + " : " + null + " : false");
                    this.replication = database.createPullReplication(new URL(ReplicationService.instance.getUrl()));
                }
                else {
                    // Both pull branches create the same pull replication; they differ only in
                    // this log line.
                    Logger.log(Logger.LogGroup.REPLICATION, "REPLICATIONTEST", name + " : " + Preferences.getString(database.getName() + "_PULL_FIRST_SEQUENCE_END", (String) null) + " : true");
                    this.replication = database.createPullReplication(new URL(ReplicationService.instance.getUrl()));
                }
            }
            // Channels are set only when present. ReplicatorManager.start refuses to start a pull
            // replicator without them.
            if(channels != null) replication.setChannels(channels);
            // Cookies are applied before the Replication is started, so its first requests carry
            // them.
            applyCookies(replication);
            replication.setContinuous(continuous);

            // The Replication is new, so the listener is attached once and no event is handled twice.
            attachChangeListener();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<String> getChannels(){
        return channels;
    }
    public boolean isAuthorized(){
        return this.authorized;
    }

    public String getName() {
        return this.name;
    }

    public Replication getReplication() {
        return replication;
    }

    public void setReplication(Replication replication){
        this.replication = replication;
    }

    public DataKind getKind() {
        return kind;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public ReplicationType getType() {
        return type;
    }

    /**
     * Each Replication gets its own listener, so hadTransition and wasStopped describe one
     * Replication's event stream.
     */
    private void attachChangeListener() {
            getReplication().addChangeListener(new Replication.ChangeListener() {

                // Records whether the previous event carried a transition. It blocks a second
                // completion notification when two transition events arrive in a row.
                boolean hadTransition = false;
                // Set while the replication is stopped, so onStopped fires once per stop.
                boolean wasStopped = false;

                @Override
                public void changed(Replication.ChangeEvent event) {
                    logChange(event, name);
                    // start and restart reset lastError to null before starting again. A 401 is
                    // not kept as an error: the replicator is stopped (once) and waits for new sync details.
                    if (event.getError() != null && !isUnauthorizedError(event)) { lastError = event.getError();}
                    else if(isUnauthorizedError(event) && event.getSource() == getReplication()) {
                        setAuthorized(false);
                        // The Replication is stopped before the field is cleared. After that,
                        // start and stop in ReplicatorManager skip this replicator until
                        // restartUnauthorized rebuilds it.
                        getReplication().stop();
                        setReplication(null);
                        notifyRemoved();
                    } else {
                        // This runs on every qualifying event, so a continuous replication that
                        // stays busy reports onActive many times.
                        if ((getReplication() != null) && getReplication().isContinuous() && (event.getSource().getStatus() != Replication.ReplicationStatus.REPLICATION_IDLE)) {
                            notifyActive();
                        }
                        // Fires when a RUNNING to IDLE transition leaves no pending documents, and
                        // the previous event had no transition. Nothing is pending once every
                        // counted change is completed; getPendingDocumentIDs would wait here for
                        // the manager's work executor while holding the lock that a database
                        // change notification on that executor needs, and both would hang.
                        if(   (event.getTransition() != null)
                                && (event.getTransition().getSource() == ReplicationState.RUNNING)
                                && (event.getTransition().getDestination() == ReplicationState.IDLE)
                                && (event.getSource().getCompletedChangesCount() >= event.getSource().getChangesCount())
                                && !hadTransition) {
                            notifyTransition(event);
                        }
                        // Every status other than STOPPED is reported as progress, with the
                        // completed and total change counts. STOPPED is reported once, on the
                        // change into it.
                        boolean stopped = event.getSource().getStatus() == Replication.ReplicationStatus.REPLICATION_STOPPED;
                        if(stopped) {if (!wasStopped) notifyStopped();}
                        else {notifyProgress(event);}
                        wasStopped = stopped;
                        // Example: a RUNNING to IDLE event sets this true, so a second transition
                        // event right after it does not call notifyTransition again.
                        hadTransition = (event.getTransition() != null) ? true : false;
                    }
                }
            });
    }

    /**
     * Each cookie is deleted before it is set, with failures ignored, so re-applying replaces the
     * earlier value. Only cookie names are logged.
     */
    private void applyCookies(Replication replication) {
        for (Map.Entry<String, String> entry : ReplicationService.instance.getReplicationCookies().entrySet()) {
            try {
                replication.deleteCookie(entry.getKey());
            } catch (Exception e) { }
            replication.setCookie(entry.getKey(), entry.getValue(), null, null, true, true);
            Logger.log(Logger.LogGroup.REPLICATION, logTag, "Replicator: " + this.getName() + ", cookie:" + entry.getKey());
        }
    }

    public void notifyStopped() {
        // The three notify methods walk the manager's listener lists directly, not a copy.
        for(Replicator.ReplicationStateListener listener : ReplicatorManager.getInstance().stateListeners) listener.onStopped(database, this);
    }
    public void notifyActive() {
        for(Replicator.ReplicationStateListener listener : ReplicatorManager.getInstance().stateListeners) listener.onActive(getName());
    }
    public void notifyRemoved() {
        for(Replicator.ReplicationStateListener listener : ReplicatorManager.getInstance().stateListeners) listener.onRemoved(getName());
    }
    /**
     * Forwards the completed change count as progress and the total change count as maximum.
     * Example: 40 of 100 changes gives progress 40 and maximum 100.
     */
    public void notifyProgress(Replication.ChangeEvent event) {
        for(Replicator.ReplicationStateListener listener : ReplicatorManager.getInstance().stateListeners)
            listener.onProgress(getName(), event, event.getSource().getCompletedChangesCount(), event.getSource().getChangesCount());
    }
    public void notifyTransition(Replication.ChangeEvent event) {
        // The replicator name is passed as the reason argument of onChange.
        for(Replicator.ReplicationChangeListener listener : ReplicatorManager.getInstance().changeListeners) listener.onChange(event, getName());
    }

    /**
     * Checks two HTTP error types for status 401. changed calls this up to twice for the same
     * event, so one 401 can be logged twice.
     */
    public boolean isUnauthorizedError(Replication.ChangeEvent event) {
        if(event.getError() != null) {
            Throwable error = event.getError();
            if (error instanceof com.enaikoon.ag.storage.couch.remote.exception.HttpStatusException) {
                if (((com.enaikoon.ag.storage.couch.remote.exception.HttpStatusException)error).getStatusCode() == 401) {
                    Logger.log(Logger.LogGroup.REPLICATION, logTag,  "Unauthorized replicator: " + this.getName());
                    return true;
                }
            } else if(error instanceof RemoteRequestResponseException) {
                if(((RemoteRequestResponseException)error).getCode() == 401) {
                    Logger.log(Logger.LogGroup.REPLICATION, logTag, "Unauthorized replicator: " + this.getName());
                    return true;
                }
            }
        }
        return false;
    }

    public static interface ReplicationStateListener {
        public void onStopped(Database database, Replicator replicator);
        public void onActive(String name);
        public void onRemoved(String name);
        public void onProgress(String name, Replication.ChangeEvent event, int progress, int maximum);
    }

    public static interface ReplicationChangeListener {
        public void onChange(Replication.ChangeEvent event, String reason);
    }

    /**
     * Uses the same key scheme as ReplicatorManager. Example: database "main" and name "pull" give
     * "main_pull".
     */
    private String qualifiedName(String replicatorName, Database database) { return database.getName() + "_" + replicatorName; }

    /**
     * The summary is built inside a try, and its exceptions are only printed. The line labelled
     * CHANNELS prints the source's filter parameters.
     */
    private void logChange(Replication.ChangeEvent event, String reason) {
        try {
            ArrayList<String> docIDs = null;
            if(event.getSource().getDocIds() != null) {
                docIDs = new ArrayList<String>(event.getSource().getDocIds());
            }

            Logger.log(Logger.LogGroup.REPLICATION,
                       logTag,   "\nREPLICATOR: " + qualifiedName(reason, database)
                               + "\nDATABASE: " + event.getSource().getLocalDatabase().getName()
                               + "\nCHANNELS: " + event.getSource().getFilterParams()
                               + "\nCH.COUNT: " + event.getChangeCount()
                               + ", COMPL.CH.COUNT: " + event.getCompletedChangeCount()
                               + ", ERROR: " + event.getError()
                               + "\nSTATUS: " + event.getSource().getStatus()
                               + ", HEADERS: " + event.getSource().getHeaders()
                               + ", LAST ERROR: " + event.getSource().getLastError()
                               + ", DOC IDS: " + docIDs + "]"
                               + "\nTRANSITION: " + ((event.getTransition() != null) ? "(trigger: " + event.getTransition().getTrigger() + ", source: " + event.getTransition().getSource() + ", destination: " + event.getTransition().getDestination() + ")" : "null")
                               + "");
        } catch (Exception e) { e.printStackTrace(); }
        // This second part is outside the try. For each document id it loads the current revision
        // and logs its id, revision and properties, and it skips ids the database does not have.
        if(event.getSource().getDocIds() != null) {
            ArrayList<String> docIDs = null;
            docIDs = new ArrayList<String>(event.getSource().getDocIds());
            for(String ID : docIDs) {
                RevisionInternal doc = database.getDocument(ID, null, true);
                if(doc != null) {
                    String docID = doc.getDocID();
                    String docRev = doc.getRevID();
                    String docProps = String.valueOf(doc.getProperties());
                    Logger.log(Logger.LogGroup.REPLICATION, logTag, "DOC: _id=" + docID + ", _rev=" + docRev + "\n"
                            + "fields=" + docProps + ""
                            + "");}
            }
        }
    }

    public String getFilterParams() {
        return filterParams;
    }
}

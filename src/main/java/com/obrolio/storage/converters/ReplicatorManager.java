/*
 * Keeps a registry of Replicator objects for the whole process, keyed by "<database
 * name>_<replicator name>", plus the listener lists every Replicator notifies. register builds a
 * replicator's Replication and stores it, and start then begins syncing it. stop, restart, remove
 * and the kind-based methods act on the stored entries. restartUnauthorized rebuilds replicators
 * that a 401 left without a Replication. Nothing is locked, and every loop over the registry walks
 * a copy of its entries.
 */
package com.obrolio.storage.converters;

import android.os.Handler;
import android.os.Looper;

import com.couchbase.lite.Database;
import com.obrolio.logging.Logger;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReplicatorManager {

    /**
     * Created lazily by getInstance, with no synchronization.
     */
    private static ReplicatorManager instance = null;
    private HashMap<String, Replicator> replicators = new HashMap<String, Replicator>();
    private static final String logTag = "com.obrolio.storage.a.c";
    /**
     * Package-private so that Replicator's notify methods can read the lists directly.
     */
    List<Replicator.ReplicationStateListener> stateListeners = new ArrayList<>();
    List<Replicator.ReplicationChangeListener> changeListeners = new ArrayList<>();

    private ReplicatorManager(){};

    public static ReplicatorManager getInstance() {
        if(instance == null) {
            instance = new ReplicatorManager();
        }
        return instance;
    }

    /**
     * A null database gives a null key. HashMap accepts null keys, so the lookups below simply
     * miss, while register would store the replicator under null.
     */
    private String qualifiedName(String replicatorName, Database database) {
        if(database == null) {
            Logger.log(Logger.LogGroup.REPLICATION, logTag, "Trying to start replicator " + replicatorName + " but database is not ready yet. Aborting");
            return null;
        }
        return database.getName() + "_" + replicatorName;
    }

    /**
     * With an existing entry, changed channels cause the old Replication to be stopped and the
     * entry replaced. Unchanged channels on a continuous replication that is running keep the old
     * entry. In any other case the old entry is replaced without a stop call.
     */
    public void register(String replicatorName, Replicator replicator) {

        String name = qualifiedName(replicatorName, replicator.database);

        if(replicators.get(name) != null){
            if(needsRestart(replicators.get(name), replicator)) { if (replicators.get(name).getReplication() != null) replicators.get(name).getReplication().stop(); }
            else if((replicators.get(name).getReplication() != null) && (replicators.get(name).getReplication().isContinuous()) && (replicators.get(name).getReplication().isRunning())) {
                Logger.log(Logger.LogGroup.REPLICATION, logTag, "Replicator: " + name + " already registered, but running. Not inserting.");
                return;
            } Logger.log(Logger.LogGroup.REPLICATION, logTag, "Replicator: " + name + " already registered, overwriting.");
        }
        // replicator.start() only creates and configures the Replication. Nothing syncs until start is
        // called.
        replicator.start();
        replicators.put(name, replicator);
    }

    /**
     * stopByKind stops every replicator of that kind, so it runs once for each matching entry.
     * Each match is then removed from the real map while the loop walks a copy.
     */
    public void removeByKind(Replicator.DataKind kind) {
        Set<Map.Entry<String, Replicator>> tempSet = new HashSet<>(replicators.entrySet());
        for (final Iterator<Map.Entry<String, Replicator>> it = tempSet.iterator(); it.hasNext(); ) {
            Map.Entry<String, Replicator> entry = it.next();
            if(entry.getValue().getKind() == kind) {
                this.stopByKind(kind);
                replicators.remove(entry.getKey());
            }
        }
    }

    /**
     * Stops first, so no Replication is left running once the registry forgets its replicator.
     */
    public void stopAllAndClear() {
        stopAll(); replicators.clear();
        Logger.log(Logger.LogGroup.REPLICATION, logTag, "All replicators stopped and removed.");
    }

    /**
     * The checks run in order: not registered, no Replication, a pull with no channels on either
     * the Replicator or its Replication, and already running. Only a stopped and complete
     * replicator gets its lastError cleared and is started.
     */
    public void start(String replicatorName, Database database){
        String name = qualifiedName(replicatorName, database);
        Logger.log(Logger.LogGroup.REPLICATION, logTag, name + "  START");

        Replicator rep = replicators.get(name);

        if(rep == null) {
            Logger.log(Logger.LogGroup.REPLICATION, logTag, "Replicator: " + name + "  not found!"); return;
        } else if(rep.getReplication() == null) {
            Logger.log(Logger.LogGroup.REPLICATION, logTag, "Replicator: " + name + "  does not have Replication object!"); return;
        } else if((rep.getType() == Replicator.ReplicationType.PULL) && (rep.getChannels() == null || rep.getReplication().getChannels() == null)) {
            Logger.log(Logger.LogGroup.REPLICATION, logTag, "Replicator: " + name + "  is a pull replicator and can not have empty channels. Not started.");
            return;
        } else if (!rep.getReplication().isRunning()) {
            Logger.log(Logger.LogGroup.REPLICATION, logTag, "Replicator: " + name + " channels before run: " + rep.getReplication().getChannels());
            rep.lastError = null;
            rep.getReplication().start();
            Logger.log(Logger.LogGroup.REPLICATION, logTag, "Replicator: " + name + " started");
        } else{
            Logger.log(Logger.LogGroup.REPLICATION, logTag, "Replicator: " + name + " already running");
        }

    }

    /**
     * A push replicator that pushed all its changes no longer counts as failed.
     */
    public void markComplete(String replicatorName, Database database) {
        // There is no type check here. An unknown name or a null database does nothing.
        Replicator rep = replicators.get(qualifiedName(replicatorName, database));
        if (rep != null) {
            rep.lastError = null;
            Logger.log(Logger.LogGroup.REPLICATION, logTag, "Replicator: " + rep.getName() + " completed a cycle");
        }
    }

    public Replicator get(String replicatorName, Database database) {
        return replicators.get(qualifiedName(replicatorName, database));
    }

    public void stopAll(){
        for (Map.Entry<String, Replicator> pair: new HashSet<>(replicators.entrySet())) {
            if ((pair.getValue() != null) && (pair.getValue().getReplication() != null)) {
                pair.getValue().getReplication().stop();
            }
        }
    }

    public void stop(String replicatorName, Database database) {
        // Starts as the short name so the exception log still has something to print if qualifying
        // fails.
        String name = replicatorName;
        try {
            name = qualifiedName(replicatorName, database);
            Logger.log(Logger.LogGroup.REPLICATION, logTag, name + "  STOP");
            if(!replicators.containsKey(name)) { Logger.log(Logger.LogGroup.REPLICATION, logTag, "Replicator: " + name + " not stopped. Not found"); return; }
            for (Map.Entry<String, Replicator> pair: new HashMap<>(replicators).entrySet()) {
                if( (pair.getKey().equals(name)) && (pair.getValue().getReplication() != null)) {
                    pair.getValue().getReplication().stop();
                }
            }
        }
        catch (Exception e){
            Logger.log(Logger.LogGroup.REPLICATION, logTag, "Replicator: " + name + " not stopped. EXCEPTION!"); e.printStackTrace();
        }
    }

    /**
     * Stops the matching Replication at once and posts a start 5000 ms later on the main looper.
     * If a 401 has cleared the Replication in the meantime, the restart is skipped and logged.
     */
    public void restart(String replicatorName, Database database) {
        final String name = qualifiedName(replicatorName, database);
        Logger.log(Logger.LogGroup.REPLICATION, logTag, name + "  RESTART");
        if(!replicators.containsKey(name)) { Logger.log(Logger.LogGroup.REPLICATION, logTag, "Replicator: " + name + " not restarted. Not found"); return; }
        for (final Map.Entry<String, Replicator> pair: new HashSet<>(replicators.entrySet())) {
            if( (pair.getKey().equals(name)) && (pair.getValue().getReplication() != null)) {
                pair.getValue().getReplication().stop();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(pair.getValue().getReplication() != null) {
                            Logger.log(Logger.LogGroup.REPLICATION, logTag, "Replicator: " + name + " restarting.");
                            pair.getValue().lastError = null;
                            pair.getValue().getReplication().start();
                        }
                        else {
                            Logger.log(Logger.LogGroup.REPLICATION, logTag, "Replicator: " + name + " not found, not restarted.");
                        }
                    }
                }, 5000);
            }
        }
    }

    /**
     * Only stops the replicators; they stay in the registry and can be started again.
     */
    public void stopByKind(Replicator.DataKind kind) {
        for (Map.Entry<String, Replicator> pair: new HashSet<>(replicators.entrySet())) {
            if( (pair.getValue().getKind() == kind) && (pair.getValue().getReplication() != null) ) {
                pair.getValue().getReplication().stop();
            }
        }
    }

    /**
     * Replicators flagged unauthorized are marked authorized and get a fresh Replication with the
     * current cookies. They are then started by name through start, so only registered ones
     * actually run.
     */
    public void restartUnauthorized() {
        // Candidates are collected first, then each is marked authorized and given a fresh
        // Replication by Replicator.start, which re-reads the current cookies. start is looked up
        // through the replicator's own name and database.
        try {
            HashSet<Replicator> list = new HashSet<>();
            for (Map.Entry<String, Replicator> pair: new HashSet<>(replicators.entrySet())) {
                if(!pair.getValue().isAuthorized()) {
                    list.add(pair.getValue());
                }
            }
            for(Replicator unauthorized: list) {
                unauthorized.setAuthorized(true);
                unauthorized.start();
                Logger.log(Logger.LogGroup.REPLICATION, logTag, "Restarting unauthorized replicator:" + unauthorized.getName());
                this.start(unauthorized.getName(), unauthorized.database);
            }
        } catch (ConcurrentModificationException cme) {
            cme.printStackTrace();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.restartUnauthorized();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clear() {
        replicators.clear();
    }

    /**
     * Adding a listener that is already in the list does nothing, so each listener is called once
     * per event.
     */
    public void addStateListener(Replicator.ReplicationStateListener listener) {
        if(!stateListeners.contains(listener)) stateListeners.add(listener);
    }

    public void addChangeListener(Replicator.ReplicationChangeListener listener) {
        if(!changeListeners.contains(listener)) changeListeners.add(listener);
    }


    public void clearStateListeners(){ stateListeners.clear(); }

    public void clearChangeListeners(){ changeListeners.clear(); }

    /**
     * Compares whether channel lists exist, how long they are and which channels they hold. For
     * example, ["a"] against ["b"] returns true.
     */
    public boolean needsRestart(Replicator orig, Replicator neww) {
        // A null on only one side needs a restart, and two nulls do not. Order and repeated
        // channels are ignored: ["a","b","b"] against ["b","a","a"] has equal sizes and each side
        // contains the other, so it returns false.
        if(((orig == null) && (neww != null)) || ((orig != null) && (neww == null))) return true;
        if(orig==null && neww==null) return false;
        if((orig.getChannels() != null && neww.getChannels() == null ) || (orig.getChannels() == null && neww.getChannels() != null ))
            return true;
        else if(orig.getChannels() != null && neww.getChannels() != null) {
            if (orig.getChannels().size() != neww.getChannels().size()) return true;
            if (!orig.getChannels().containsAll(neww.getChannels()) || !neww.getChannels().containsAll(orig.getChannels())) return true;
        }
        return false;
    }

    public void remove(String replicatorName, Database database) {
        // An unknown name is only logged by stop. The remove and the log line below still run.
        stop(replicatorName, database);
        String fullName = qualifiedName(replicatorName, database);
        replicators.remove(fullName);
        Logger.log(Logger.LogGroup.REPLICATION, logTag,  "Replicator " + fullName + " stopped and removed.");
    }

    /**
     * Returns the live map, not a copy, so changes made by a caller change the registry.
     */
    public HashMap<String, Replicator> getReplicators() {
        return replicators;
    }
}

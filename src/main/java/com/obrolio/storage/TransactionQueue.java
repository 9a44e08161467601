/*
 * Collects insert, update and delete operations and runs them later, grouped by database. Each
 * group runs inside one Couchbase Lite transaction on the database that the couch manager opens.
 * enqueue fills an insertion-ordered set. commit finds the distinct database names, runs each
 * database's operations in enqueue order through StorageHandler, keeps a result per database and
 * then empties the set. The set is shared by enqueue, clear and commit without any locking.
 */
package com.obrolio.storage;

import com.couchbase.lite.TransactionalTask;
import com.enaikoon.ag.storage.api.entity.AgUser;
import com.enaikoon.ag.storage.api.entity.Table;
import com.obrolio.logging.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class TransactionQueue {
    private static final String logTag = "com.obrolio.storage.j";
    /**
     * Null until the first enqueue. A LinkedHashSet keeps enqueue order, which is the order commit
     * runs the operations for each database.
     */
    private Set<TransactionQueue.PendingOperation> pending;

    /**
     * PendingOperation does not override equals, so contains only finds the same object. Two
     * separate operations with identical fields are both queued.
     */
    void enqueue(TransactionQueue.PendingOperation op) {
        if (pending == null) {
            pending = new LinkedHashSet<TransactionQueue.PendingOperation>();
        }
        if (!pending.contains(op)) {
            pending.add(op);
        } else {
            Logger.log(Logger.LogGroup.DATABASE, logTag, "Row already added to pending transactions, skipping.");
        }
    }

    public void clear() {
        if (pending != null) {
            pending.clear();
        }
    }

    /**
     * Returns false when nothing was ever enqueued. After clear or a previous commit the set is
     * empty but not null: no database is touched, the wait ends at once because both sizes are 0,
     * and the result is true.
     */
    public boolean commit() {
        if (pending == null) {
            Logger.log(Logger.LogGroup.DATABASE, logTag, "No transactions in queue, aborting.");
            return false;
        }

        // A HashSet removes duplicates, so each database gets one transaction. The order in which
        // the databases are processed is not the enqueue order.
        Set<String> databaseNames = new HashSet<>();
        for (PendingOperation op : pending) {
            databaseNames.add(op.databaseName);
        }

        final Map<String, Boolean> transactionResults = new HashMap<>();
        final Map<String, Boolean> runResults = new HashMap<>();
        for (final String databaseName : databaseNames) {
            // The value stored per database is what runInTransaction returns, and that value is
            // the boolean the task below returns.
            transactionResults.put(databaseName, StorageHandler.getInstance().getCouchManager().openDatabase(databaseName).runInTransaction(new TransactionalTask() {
                @Override
                public boolean run() {
                    // Starts true, so a database whose operations all succeed reports true. Each
                    // name in databaseNames comes from at least one pending operation.
                    boolean result = true;
                    for (TransactionQueue.PendingOperation transactionOperation : pending) {
                        // Once an operation returns false, it is logged and the loop ends, so
                        // later operations for this database never run.
                        if (transactionOperation.databaseName.equals(databaseName)) {
                            if (transactionOperation.getType() == OperationType.WRITE) {
                                result = StorageHandler.getInstance().saveEntryInTable(transactionOperation.getDatabaseName(), transactionOperation.getTableName(), transactionOperation.getTable(), transactionOperation.getValues(), true);
                            } else if (transactionOperation.getType() == OperationType.UPDATE) {
                                result = StorageHandler.getInstance().updateEntryInTable(transactionOperation.getDatabaseName(), transactionOperation.getTableName(), transactionOperation.getTable(), transactionOperation.getValues(), true);
                            } else if (transactionOperation.getType() == OperationType.DELETE) {
                                result = StorageHandler.getInstance().deleteEntry(transactionOperation.getDatabaseName(), transactionOperation.key, true);
                            }
                            if (!result) {
                                Logger.log(Logger.LogGroup.DATABASE, logTag, "Transaction failed, transaction table name: " + transactionOperation.getTableName() + ", transaction entry: " + transactionOperation.getValues());
                                break;
                            }
                        }
                    }

                    // This database's own outcome is recorded before the earlier databases are
                    // checked. A later database can see it, but this transaction cannot be changed
                    // by databases that run after it.
                    runResults.put(databaseName, result);

                    // If a database that ran before reported false, this transaction returns false
                    // too, so Couchbase Lite aborts it even if its own operations succeeded.
                    for (String key : runResults.keySet()) {
                        if (!runResults.get(key)) {
                            result = false;
                            break;
                        }
                    }
                    return result;
                }
            }));
        }

        // Polls every 200 ms until each distinct database has a stored result. An interruption is
        // printed and the wait goes on.
        while (transactionResults.size() != databaseNames.size()) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The operations have run, so a later commit does not run them again.
        pending.clear();

        // A single database with a false result makes the whole commit return false. Example: db1
        // true and db2 false gives false.
        for (String key : transactionResults.keySet()) {
            if (!transactionResults.get(key)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Inner, non-static class, so instances are created through a TransactionQueue instance. Which
     * fields are set depends on the constructor: a write has no key, and a delete has only a
     * database name and a key.
     */
    public class PendingOperation {
        /**
         * Constructor for INSERT operation.
         */
        PendingOperation(String databaseName, String tableName, Table table, Map<String, Object> values, AgUser user) {
            // WRITE is the type commit sends to saveEntryInTable.
            type = OperationType.WRITE;
            this.databaseName = databaseName;
            this.tableName = tableName;
            this.table = table;
            this.values = values;
            this.user = user;
        }

        /**
         * Constructor for UPDATE operation.
         */
        PendingOperation(String databaseName, String tableName, String key, Table table, Map<String, Object> values, AgUser user) {
            this.type = OperationType.UPDATE;
            this.databaseName= databaseName;
            this.tableName = tableName;
            this.table = table;
            this.key = key;
            this.values = values;
            this.user = user;
        }

        /**
         * Constructor for DELETE operation.
         */
        PendingOperation(String databaseName, String key) {
            // tableName and values stay null here, so a failed delete logs null for both.
            this.databaseName = databaseName;
            this.type = OperationType.DELETE;
            this.key = key;
        }

        OperationType getType() {
            return type;
        }

        public Table getTable() {
            return table;
        }

        public Map<String, Object> getValues() {
            return values;
        }

        public String getTableName() {
            return tableName;
        }

        public String getDatabaseName() {
            return databaseName;
        }

        OperationType type;
        Table table;
        Map<String, Object> values;
        String tableName, key, databaseName;
        AgUser user;

    }

    /**
     * commit maps WRITE to saveEntryInTable, UPDATE to updateEntryInTable and DELETE to
     * deleteEntry. Each call passes true as its last argument.
     */
    enum OperationType {
        WRITE, UPDATE, DELETE
    }
}

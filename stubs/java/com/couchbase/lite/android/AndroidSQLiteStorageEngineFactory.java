// Stands in for Couchbase Lite 1.4.1's com.couchbase.lite.android.AndroidSQLiteStorageEngineFactory, whose engine runs on a native SQLite library built for Android devices: this one runs the same engine over sqlite-jdbc, with the JSON and REVID collations in Java.
package com.couchbase.lite.android;

import android.content.Context;

import com.couchbase.lite.internal.database.ContentValues;
import com.couchbase.lite.storage.Cursor;
import com.couchbase.lite.storage.SQLException;
import com.couchbase.lite.storage.SQLiteJsonCollator;
import com.couchbase.lite.storage.SQLiteStorageEngine;
import com.couchbase.lite.storage.SQLiteStorageEngineFactory;
import com.couchbase.lite.support.security.SymmetricKey;
import com.couchbase.lite.util.Log;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import org.sqlite.Collation;
import org.sqlite.SQLiteConfig;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class AndroidSQLiteStorageEngineFactory implements SQLiteStorageEngineFactory {

    /**
     * The context is dropped here, whereas the library's factory keeps it and passes it to the
     * engine it creates.
     */
    public AndroidSQLiteStorageEngineFactory(Context context) {
    }

    @Override
    public SQLiteStorageEngine createStorageEngine() {
        return new JdbcStorageEngine();
    }

    static class JdbcStorageEngine implements SQLiteStorageEngine {
        private static final String TAG = "Database";
        private static final String[] CONFLICT_VALUES = {"", " OR ROLLBACK", " OR ABORT", " OR FAIL", " OR IGNORE", " OR REPLACE"};

        // One connection, held by one thread at a time; a transaction keeps it from BEGIN to its end, as Android's primary connection.
        private final ReentrantLock lock = new ReentrantLock();
        private final Deque<Boolean> transactions = new ArrayDeque<>();
        private boolean childFailed;
        private Connection connection;

        private interface Call<T> {
            T run() throws java.sql.SQLException;
        }

        private <T> T run(Call<T> call) {
            lock.lock();
            try {
                return call.run();
            } catch (java.sql.SQLException e) {
                throw new SQLException(e.getErrorCode(), e);
            } finally {
                lock.unlock();
            }
        }

        private PreparedStatement prepare(String sql, Object[] args) throws java.sql.SQLException {
            PreparedStatement statement = connection.prepareStatement(sql);
            for (int i = 0; args != null && i < args.length; i++) {
                statement.setObject(i + 1, args[i]);
            }
            return statement;
        }

        @Override
        public boolean open(String path, SymmetricKey encryptionKey) throws SQLException {
            if (isOpen()) {
                return true;
            }
            if (encryptionKey != null) {
                throw new SQLException(SQLException.SQLITE_ENCRYPTION_NOTAVAILABLE, "Encryption not available");
            }
            return run(() -> {
                SQLiteConfig config = new SQLiteConfig();
                config.setJournalMode(SQLiteConfig.JournalMode.WAL);
                connection = config.createConnection("jdbc:sqlite:" + path);
                Collation.create(connection, "JSON", new JsonCollation(JsonCollation.ORDER, true));
                Collation.create(connection, "JSON_ASCII", new JsonCollation(JsonCollation.ORDER, false));
                Collation.create(connection, "JSON_RAW", new JsonCollation(JsonCollation.RAW_ORDER, false));
                Collation.create(connection, "REVID", new RevIdCollation());
                return true;
            });
        }

        @Override
        public int getVersion() {
            Cursor cursor = rawQuery("PRAGMA user_version", null);
            cursor.moveToNext();
            return cursor.getInt(0);
        }

        @Override
        public void setVersion(int version) {
            execSQL("PRAGMA user_version = " + version);
        }

        @Override
        public boolean isOpen() {
            return connection != null;
        }

        @Override
        public void beginTransaction() {
            lock.lock();
            try {
                if (transactions.isEmpty()) {
                    childFailed = false;
                    execSQL("BEGIN EXCLUSIVE");
                }
                transactions.push(false);
            } catch (RuntimeException e) {
                lock.unlock();
                throw e;
            }
        }

        @Override
        public void endTransaction() {
            try {
                childFailed |= !transactions.pop();
                if (transactions.isEmpty()) {
                    execSQL(childFailed ? "ROLLBACK" : "COMMIT");
                }
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void setTransactionSuccessful() {
            // The library's engine goes through an SQLite session that throws
            // IllegalStateException when the current transaction is already marked successful.
            // Here a second call passes, and a call outside any transaction fails with
            // NoSuchElementException from the empty deque.
            transactions.pop();
            transactions.push(true);
        }

        @Override
        public void execSQL(String sql) throws SQLException {
            execSQL(sql, null);
        }

        @Override
        public void execSQL(String sql, Object[] bindArgs) throws SQLException {
            run(() -> {
                try (PreparedStatement statement = prepare(sql, bindArgs)) {
                    return statement.execute();
                }
            });
        }

        @Override
        public Cursor rawQuery(String sql, String[] selectionArgs) {
            return run(() -> {
                List<Object[]> rows = new ArrayList<>();
                try (PreparedStatement statement = prepare(sql, selectionArgs)) {
                    if (statement.execute()) {
                        ResultSet result = statement.getResultSet();
                        int columns = result.getMetaData().getColumnCount();
                        while (result.next()) {
                            Object[] row = new Object[columns];
                            for (int i = 0; i < columns; i++) {
                                row[i] = result.getObject(i + 1);
                            }
                            rows.add(row);
                        }
                    }
                }
                return new RowsCursor(rows);
            });
        }

        @Override
        public long insert(String table, String nullColumnHack, ContentValues values) {
            try {
                return insertWithOnConflict(table, nullColumnHack, values, CONFLICT_NONE);
            } catch (SQLException e) {
                Log.e(TAG, "Error inserting " + values + " into " + table, e);
                return -1;
            }
        }

        @Override
        public long insertOrThrow(String table, String nullColumnHack, ContentValues values) throws SQLException {
            return insertWithOnConflict(table, nullColumnHack, values, CONFLICT_NONE);
        }

        @Override
        public long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm) {
            StringBuilder columns = new StringBuilder();
            StringBuilder marks = new StringBuilder();
            List<Object> args = new ArrayList<>();
            if (initialValues != null && initialValues.size() > 0) {
                for (Map.Entry<String, Object> value : initialValues.valueSet()) {
                    columns.append(columns.length() > 0 ? "," : "").append(value.getKey());
                    marks.append(marks.length() > 0 ? ",?" : "?");
                    args.add(value.getValue());
                }
            } else {
                columns.append(nullColumnHack);
                marks.append("NULL");
            }
            String sql = "INSERT" + CONFLICT_VALUES[conflictAlgorithm] + " INTO " + table + " (" + columns + ") VALUES (" + marks + ")";
            return run(() -> {
                try (PreparedStatement statement = prepare(sql, args.toArray())) {
                    if (statement.executeUpdate() == 0) {
                        return -1L;
                    }
                }
                Cursor cursor = rawQuery("SELECT last_insert_rowid()", null);
                cursor.moveToNext();
                return cursor.getLong(0);
            });
        }

        @Override
        public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
            StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
            List<Object> args = new ArrayList<>();
            for (Map.Entry<String, Object> value : values.valueSet()) {
                sql.append(args.isEmpty() ? "" : ",").append(value.getKey()).append("=?");
                args.add(value.getValue());
            }
            if (whereArgs != null) {
                args.addAll(Arrays.asList(whereArgs));
            }
            return changeRows(sql + where(whereClause), args.toArray());
        }

        @Override
        public int delete(String table, String whereClause, String[] whereArgs) {
            return changeRows("DELETE FROM " + table + where(whereClause), whereArgs);
        }

        private static String where(String whereClause) {
            return whereClause == null || whereClause.isEmpty() ? "" : " WHERE " + whereClause;
        }

        private int changeRows(String sql, Object[] args) {
            return run(() -> {
                try (PreparedStatement statement = prepare(sql, args)) {
                    return statement.executeUpdate();
                }
            });
        }

        @Override
        public void close() {
            run(() -> {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
                return null;
            });
        }

        @Override
        public boolean supportEncryption() {
            return false;
        }

        @Override
        public byte[] derivePBKDF2SHA256Key(String password, byte[] salt, int rounds) {
            try {
                PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, rounds, 256);
                return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            } catch (GeneralSecurityException e) {
                throw new SQLException(e);
            }
        }
    }

    static class RowsCursor implements Cursor {
        private final List<Object[]> rows;
        private int position = -1;

        RowsCursor(List<Object[]> rows) {
            this.rows = rows;
        }

        @Override
        public boolean moveToNext() {
            position = Math.min(position + 1, rows.size());
            return position < rows.size();
        }

        @Override
        public boolean isAfterLast() {
            return rows.isEmpty() || position >= rows.size();
        }

        @Override
        public String getString(int columnIndex) {
            Object value = rows.get(position)[columnIndex];
            return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value == null ? null : value.toString();
        }

        @Override
        public int getInt(int columnIndex) {
            return (int) getLong(columnIndex);
        }

        @Override
        public long getLong(int columnIndex) {
            Object value = rows.get(position)[columnIndex];
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            try {
                return new BigDecimal(String.valueOf(value).trim()).longValue();
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        @Override
        public byte[] getBlob(int columnIndex) {
            Object value = rows.get(position)[columnIndex];
            return value instanceof byte[] ? (byte[]) value : value == null ? null : value.toString().getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public void close() {
            rows.clear();
        }

        @Override
        public boolean isNull(int columnIndex) {
            return rows.get(position)[columnIndex] == null;
        }
    }

    // Couchbase Lite's view collation: null < false < true < numbers < strings < arrays < objects, an ended array or
    // object before any further element; RAW orders types as CouchDB's raw collation (numbers < false < null < true < objects < arrays < strings).
    static class JsonCollation extends Collation {
        static final List<JsonToken> ORDER = Arrays.asList(JsonToken.END_ARRAY, JsonToken.END_OBJECT, JsonToken.VALUE_NULL,
                JsonToken.VALUE_FALSE, JsonToken.VALUE_TRUE, JsonToken.VALUE_NUMBER_INT, JsonToken.VALUE_STRING,
                JsonToken.START_ARRAY, JsonToken.START_OBJECT);
        static final List<JsonToken> RAW_ORDER = Arrays.asList(JsonToken.END_ARRAY, JsonToken.END_OBJECT, JsonToken.VALUE_NUMBER_INT,
                JsonToken.VALUE_FALSE, JsonToken.VALUE_NULL, JsonToken.VALUE_TRUE, JsonToken.START_OBJECT,
                JsonToken.START_ARRAY, JsonToken.VALUE_STRING);
        private static final JsonFactory JSON = new JsonFactory();

        private final List<JsonToken> order;
        private final boolean unicode;

        JsonCollation(List<JsonToken> order, boolean unicode) {
            this.order = order;
            this.unicode = unicode;
        }

        @Override
        protected int xCompare(String json1, String json2) {
            try (JsonParser parser1 = JSON.createParser(json1); JsonParser parser2 = JSON.createParser(json2)) {
                while (true) {
                    JsonToken token1 = parser1.nextToken();
                    JsonToken token2 = parser2.nextToken();
                    if (token1 == null || token2 == null) {
                        return token1 == token2 ? 0 : token1 == null ? -1 : 1;
                    }
                    int type1 = order.indexOf(kind(token1));
                    int type2 = order.indexOf(kind(token2));
                    int diff = type1 != type2 ? Integer.compare(type1, type2)
                            : kind(token1) == JsonToken.VALUE_NUMBER_INT ? compareNumbers(parser1.getDoubleValue(), parser2.getDoubleValue())
                            : kind(token1) == JsonToken.VALUE_STRING ? compareStrings(parser1.getText(), parser2.getText()) : 0;
                    if (diff != 0) {
                        return diff;
                    }
                }
            } catch (IOException e) {
                return json1.compareTo(json2);
            }
        }

        private static JsonToken kind(JsonToken token) {
            return token == JsonToken.FIELD_NAME ? JsonToken.VALUE_STRING
                    : token == JsonToken.VALUE_NUMBER_FLOAT ? JsonToken.VALUE_NUMBER_INT : token;
        }

        private static int compareNumbers(double number1, double number2) {
            return number1 < number2 ? -1 : number1 > number2 ? 1 : 0;
        }

        private int compareStrings(String string1, String string2) {
            return unicode ? SQLiteJsonCollator.compareStringsUnicode(string1, string2)
                    : Arrays.compare(string1.codePoints().toArray(), string2.codePoints().toArray());
        }
    }

    // Revision ids "generation-digest": by generation as a number, then by digest; ids of another form compare as text.
    static class RevIdCollation extends Collation {
        @Override
        protected int xCompare(String revId1, String revId2) {
            int dash1 = revId1.indexOf('-');
            int dash2 = revId2.indexOf('-');
            try {
                int diff = Long.compare(Long.parseLong(revId1.substring(0, dash1)), Long.parseLong(revId2.substring(0, dash2)));
                return diff != 0 ? diff : revId1.substring(dash1 + 1).compareTo(revId2.substring(dash2 + 1));
            } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                return revId1.compareTo(revId2);
            }
        }
    }
}

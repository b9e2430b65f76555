/*
 * Concrete Room database for the accounts table. It supplies the open helper that creates, drops
 * and validates the schema at version 1, the invalidation tracker, table clearing, and a lazily
 * created AccountDao. When the file is opened, the RoomOpenHelper callback creates the tables on
 * first use and, on migration, compares the live table against the expected column map. Its onOpen
 * hook stores the open database in mDatabase before any registered callbacks run.
 */
package com.pelsavio.virdroid.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class AccountDatabase_Impl extends AccountDatabase {
    /**
     * volatile so that the unlocked first check in getAccountDao() sees a fully constructed
     * AccountDaoImpl published by another thread.
     */
    private volatile AccountDao daoInstance;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Builds the platform open helper from config, using its context and name and this
        // callback; Delegate(1) sets schema version 1.
        return config.sqliteOpenHelperFactory
                .create(SupportSQLiteOpenHelper.Configuration
                        .builder(config.context)
                        .name(config.name)
                        .callback(new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
                            // Drops the accounts table.
                            @Override
                            public void dropAllTables(SupportSQLiteDatabase db) {
                                db.execSQL("DROP TABLE IF EXISTS `accounts`");
                            }

                            // Creates the accounts table and records the schema identity hash.
                            @Override
                            public void createAllTables(SupportSQLiteDatabase db) {
                                // Column names, types and NOT NULL flags here must match the map
                                // in validateMigration(); otherwise opening throws IllegalStateException.
                                db.execSQL("CREATE TABLE IF NOT EXISTS `accounts` (`aid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `server` TEXT, `port` INTEGER NOT NULL, `username` TEXT, `password` TEXT, `trusted` INTEGER NOT NULL, `cert_chain_hash` TEXT, `client_render` INTEGER NOT NULL, `graphic_quality` INTEGER NOT NULL)");
                                // room_master_table holds a single row with id 42, and INSERT OR
                                // REPLACE keeps it a single row on repeated creation.
                                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                                // This hash literal is also passed to RoomOpenHelper below, so both must be
                                // kept equal when the schema changes.
                                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"d92f45afca948275c219003801f10caf\")");
                            }

                            @Override
                            public void onOpen(SupportSQLiteDatabase db) {
                                // mDatabase is set first, then internalInitInvalidationTracker(db) is called, then
                                // onOpen(db) on each mCallbacks entry in list order. A null mCallbacks is skipped.
                                AccountDatabase_Impl.this.mDatabase = db;
                                AccountDatabase_Impl.this.internalInitInvalidationTracker(db);
                                if (AccountDatabase_Impl.this.mCallbacks != null) {
                                    int size = AccountDatabase_Impl.this.mCallbacks.size();
                                    for (int i = 0; i < size; i++) {
                                        AccountDatabase_Impl.this.mCallbacks.get(i).onOpen(db);
                                    }
                                }
                            }

                            @Override
                            protected void onCreate(SupportSQLiteDatabase db) {
                                // Calls onCreate(db) on each mCallbacks entry in list order. Nothing happens
                                // when mCallbacks is null.
                                if (AccountDatabase_Impl.this.mCallbacks != null) {
                                    int size = AccountDatabase_Impl.this.mCallbacks.size();
                                    for (int i = 0; i < size; i++) {
                                        AccountDatabase_Impl.this.mCallbacks.get(i).onCreate(db);
                                    }
                                }
                            }

                            // Checks that the existing accounts table matches the expected schema.
                            @Override
                            protected void validateMigration(SupportSQLiteDatabase db) {
                                HashMap<String, TableInfo.Column> columns = new HashMap<String, TableInfo.Column>(9);
                                // TableInfo.Column takes the name, type, NOT NULL flag and
                                // primary-key position: aid has position 1, and every other column
                                // has 0.
                                columns.put("aid", new TableInfo.Column("aid", "INTEGER", true, 1));
                                columns.put("server", new TableInfo.Column("server", "TEXT", false, 0));
                                columns.put("port", new TableInfo.Column("port", "INTEGER", true, 0));
                                columns.put("username", new TableInfo.Column("username", "TEXT", false, 0));
                                columns.put("password", new TableInfo.Column("password", "TEXT", false, 0));
                                columns.put("trusted", new TableInfo.Column("trusted", "INTEGER", true, 0));
                                columns.put("cert_chain_hash", new TableInfo.Column("cert_chain_hash", "TEXT", false, 0));
                                columns.put("client_render", new TableInfo.Column("client_render", "INTEGER", true, 0));
                                columns.put("graphic_quality", new TableInfo.Column("graphic_quality", "INTEGER", true, 0));
                                // Both sets are empty because the expected schema declares no
                                // foreign keys and no indices.
                                HashSet<TableInfo.ForeignKey> foreignKeys = new HashSet<TableInfo.ForeignKey>(0);
                                HashSet<TableInfo.Index> indices = new HashSet<TableInfo.Index>(0);
                                TableInfo info = new TableInfo("accounts", columns, foreignKeys, indices);
                                // Reads the live table's shape from the opened database; any
                                // difference in a column's name, type, nullability or key position
                                // makes equals() fail.
                                TableInfo existing = TableInfo.read(db, "accounts");
                                if (!info.equals(existing)) {
                                    // The message carries both descriptions so that the differing
                                    // column can be found.
                                    throw new IllegalStateException("Migration didn't properly handle accounts(com.pelsavio.virdroid.db.ServerRecord).\n"
                                            + " Expected:\n" + info + "\n"
                                            + " Found:\n" + existing);
                                }
                            }
                        }, "d92f45afca948275c219003801f10caf", "472091e9c1eb745e461cfe885f5ba959"))
                        .build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Registers accounts as the only table whose changes are tracked.
        return new InvalidationTracker(this, "accounts");
    }

    @Override
    public void clearAllTables() {
        // Stops main-thread calls before any delete starts.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // Deletes all rows but keeps the table; the AUTOINCREMENT counter kept in
            // sqlite_sequence is not reset by this.
            _db.execSQL("DELETE FROM `accounts`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs after endTransaction() even when the delete failed. The FULL checkpoint moves
            // the write-ahead log into the main file, and its cursor is closed at once because
            // only the side effect matters.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite rejects VACUUM inside an open transaction, so it is skipped while an
            // enclosing transaction is still active.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public AccountDao getAccountDao() {
        // Double-checked locking: once the field is set, the fast path skips the lock, and the
        // re-check inside synchronized stops two threads from each building a DAO.
        if (daoInstance != null) {
            return daoInstance;
        } else {
            synchronized(this) {
                if(daoInstance == null) {
                    daoInstance = new AccountDaoImpl(this);
                }
                return daoInstance;
            }
        }
    }
}

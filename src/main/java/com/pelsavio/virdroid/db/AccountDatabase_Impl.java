package com.pelsavio.virdroid.db;

import android.arch.b.b.g;

import java.util.HashMap;
import java.util.HashSet;

public class AccountDatabase_Impl extends AccountDatabase {
    /**
     * Volatile so a thread reading it outside the lock sees a fully built DAO.
     */
    private volatile AccountDao daoInstance;

    @Override
    protected android.arch.b.a.c b(android.arch.b.b.a_2 config) {
        return config.a
                .a(android.arch.b.a.c.b
                        .a(config.b)
                        .a(config.c)
                        .a(new g(config, new g.a_2(1) {
                            // Drops the accounts table.
                            @Override
                            public void a(android.arch.b.a.b db) {
                                db.c("DROP TABLE IF EXISTS `accounts`");
                            }

                            // Creates the accounts table and records the schema identity hash.
                            @Override
                            public void b(android.arch.b.a.b db) {
                                // Column names, types and NOT NULL flags here must match the map
                                // in e(); otherwise opening throws IllegalStateException.
                                db.c("CREATE TABLE IF NOT EXISTS `accounts` (`aid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `server` TEXT, `port` INTEGER NOT NULL, `username` TEXT, `password` TEXT, `trusted` INTEGER NOT NULL, `cert_chain_hash` TEXT, `client_render` INTEGER NOT NULL, `graphic_quality` INTEGER NOT NULL)");
                                db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                                // This hash literal is also passed to g below, so both must be
                                // kept equal when the schema changes.
                                db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"d92f45afca948275c219003801f10caf\")");
                            }

                            @Override
                            public void c(android.arch.b.a.b db) {
                                // Field a is set first, then a(db) is called, then b(db) on each
                                // c_3 entry in list order. A null c_3 is skipped.
                                AccountDatabase_Impl.this.a = db;
                                AccountDatabase_Impl.this.a(db);
                                if (AccountDatabase_Impl.this.c_3 != null) {
                                    int size = AccountDatabase_Impl.this.c_3.size();
                                    for (int i = 0; i < size; i++) {
                                        AccountDatabase_Impl.this.c_3.get(i).b(db);
                                    }
                                }
                            }

                            @Override
                            protected void d(android.arch.b.a.b db) {
                                // Calls a(db) on each c_3 entry in list order. Nothing happens
                                // when c_3 is null.
                                if (AccountDatabase_Impl.this.c_3 != null) {
                                    int size = AccountDatabase_Impl.this.c_3.size();
                                    for (int i = 0; i < size; i++) {
                                        AccountDatabase_Impl.this.c_3.get(i).a(db);
                                    }
                                }
                            }

                            // Checks that the existing accounts table matches the expected schema.
                            @Override
                            protected void e(android.arch.b.a.b db) {
                                // Expected layout of accounts. The last argument is the
                                // primary-key position, so aid is 1 and every other column is 0.
                                // The nine entries match the nine CREATE TABLE columns.
                                HashMap<String, android.arch.b.b.b.a_2.a_3> columns = new HashMap<String, android.arch.b.b.b.a_2.a_3>(9);
                                columns.put("aid", new android.arch.b.b.b.a_2.a_3("aid", "INTEGER", true, 1));
                                columns.put("server", new android.arch.b.b.b.a_2.a_3("server", "TEXT", false, 0));
                                columns.put("port", new android.arch.b.b.b.a_2.a_3("port", "INTEGER", true, 0));
                                columns.put("username", new android.arch.b.b.b.a_2.a_3("username", "TEXT", false, 0));
                                columns.put("password", new android.arch.b.b.b.a_2.a_3("password", "TEXT", false, 0));
                                columns.put("trusted", new android.arch.b.b.b.a_2.a_3("trusted", "INTEGER", true, 0));
                                columns.put("cert_chain_hash", new android.arch.b.b.b.a_2.a_3("cert_chain_hash", "TEXT", false, 0));
                                columns.put("client_render", new android.arch.b.b.b.a_2.a_3("client_render", "INTEGER", true, 0));
                                columns.put("graphic_quality", new android.arch.b.b.b.a_2.a_3("graphic_quality", "INTEGER", true, 0));
                                // Both sets are empty because the table declares no foreign keys
                                // or indices. An index added to the schema would make the
                                // comparison below fail unless it is listed here too.
                                HashSet<android.arch.b.b.b.a_2.b> foreignKeys = new HashSet<android.arch.b.b.b.a_2.b>(0);
                                HashSet<android.arch.b.b.b.a_2.d> indices = new HashSet<android.arch.b.b.b.a_2.d>(0);
                                android.arch.b.b.b.a_2 info = new android.arch.b.b.b.a_2("accounts", columns, foreignKeys, indices);
                                android.arch.b.b.b.a_2 existing = android.arch.b.b.b.a_2.a(db, "accounts");
                                // Any difference throws, and the message carries both layouts.
                                if (!info.equals(existing)) {
                                    throw new IllegalStateException("Migration didn't properly handle accounts(com.pelsavio.virdroid.db.Account).\n"
                                            + " Expected:\n" + info + "\n"
                                            + " Found:\n" + existing);
                                }
                            }
                        }, "d92f45afca948275c219003801f10caf", "472091e9c1eb745e461cfe885f5ba959"))
                        .a());
    }

    @Override
    protected android.arch.b.b.c c() {
        return new android.arch.b.b.c(this, "accounts");
    }

    @Override
    public AccountDao getAccountDao() {
        // Double-checked: once the DAO exists, the fast path skips the lock. The second null check
        // inside stops two racing threads from creating two instances.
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

/*
 * Room database holding the accounts table, kept as one process-wide instance stored as Account.db
 * and built lazily under a lock from the application context; callers get their AccountDao from
 * it.
 */
package com.pelsavio.virdroid.db;

import android.content.Context;

public abstract class AccountDatabase extends android.arch.persistence.room.RoomDatabase {
    private static final Object lock = new Object();
    private static AccountDatabase instance;

    public abstract AccountDao getAccountDao();

    public static AccountDatabase getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = android.arch.persistence.room.Room.databaseBuilder(context.getApplicationContext(),
                                                AccountDatabase.class,
                                                "Account.db")
                           .build();
            }
            return instance;
        }
    }
}

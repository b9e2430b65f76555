package com.pelsavio.virdroid.db;

import android.content.Context;

public abstract class AccountDatabase extends android.arch.b.b.e {
    private static final Object lock = new Object();
    private static AccountDatabase instance;

    public abstract AccountDao getAccountDao();

    /**
     * Builds the database once under lock, from the application context, so every later caller
     * gets the same instance whatever Context it passes.
     */
    public static AccountDatabase getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = android.arch.b.b.d.a(context.getApplicationContext(),
                                                AccountDatabase.class,
                                                "Account.db")
                           .a();
            }
            return instance;
        }
    }
}

/*
 * Callback contracts for account reads: a loaded-or-empty list result and a found-or-not-found
 * single-record result.
 */
package com.pelsavio.virdroid.db;

import java.util.List;

public interface AccountCallbacks {
    public interface AccountListCallback {
        void onLoaded(List<ServerRecord> list);

        void onEmpty();
    }

    public interface SingleAccountCallback {
        void onFound(ServerRecord account);

        void onNotFound();
    }

}

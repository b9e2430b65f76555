/*
 * Runs AccountDao calls off the caller's thread and reports read results through the callback
 * interfaces it implements. Each method wraps its DAO call in a Runnable on the background
 * executor of an ExecutorPair. Reads then post a second Runnable to the main executor, which
 * chooses onFound or onNotFound, or onLoaded or onEmpty. Writes return at once and give no
 * completion signal.
 */
package com.pelsavio.virdroid.db;

import android.content.Context;

import com.pelsavio.virdroid.util.ExecutorPair;

import java.util.List;

public class AccountRepository implements AccountCallbacks {
    /**
     * Shared instance, created by the first getInstance() call and reused after that.
     */
    private static AccountRepository instance = null;
    private static ExecutorPair executors;
    private AccountDao accountDao;

    private AccountRepository(AccountDao dao) {
        accountDao = dao;
        executors = new ExecutorPair();
    }

    public static AccountRepository getInstance(Context context) {
        if(instance == null) {
            // The database singleton supplies the DAO; the context is used only to reach it.
            AccountDatabase accountDatabase = AccountDatabase.getInstance(context);
            instance =
            new AccountRepository(accountDatabase.getAccountDao());
        }
        return instance;
    }

    public void deleteAccount(int id) {
        Runnable deleteAccount = new Runnable() {
            @Override
            public void run() {
                accountDao.deleteAccount(id);
            }
        };
        // Returns at once; the delete runs later on the background executor, and its outcome is
        // not reported.
        executors.getBackgroundExecutor().execute(deleteAccount);
    }

    public void getAccountById(int id, SingleAccountCallback singleAccountCallback) {
        Runnable getAccount = new Runnable() {
            @Override
            public void run() {
                // Queried on the background executor; acc is final so the posted Runnable can
                // capture it.
                final ServerRecord acc = accountDao.getAccountById(id);
                executors.getMainExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Exactly one callback fires per call: onFound with the record, or
                        // onNotFound when no row had that aid.
                        if (acc != null) {
                            singleAccountCallback.onFound(acc);
                        } else {
                            singleAccountCallback.onNotFound();
                        }
                    }
                });
            }
        };
        executors.getBackgroundExecutor().execute(getAccount);
    }

    public void insertAccount(ServerRecord account) {
        Runnable insertAccount = new Runnable() {
            @Override
            public void run() {
                // An account with id 0 gets a new aid from the insert, while a nonzero id replaces
                // the row with that aid.
                accountDao.insertAccount(account);
            }
        };
        executors.getBackgroundExecutor().execute(insertAccount);
    }

    public void getAllAccounts(AccountListCallback accountListCallback) {
        Runnable getAllAccounts = new Runnable() {
            @Override
            public void run() {
                final List<ServerRecord> records = accountDao.getAllAccounts();
                executors.getMainExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        // getAllAccounts() returns an empty list, not null, for an empty table, so
                        // isEmpty() decides between onEmpty and onLoaded.
                        if (records.isEmpty()) {
                            accountListCallback.onEmpty();
                        } else {
                            accountListCallback.onLoaded(records);
                        }
                    }
                });
            }
        };
        executors.getBackgroundExecutor().execute(getAllAccounts);
    }

    public void updateGraphicQuality(String server, int port, int graphicQuality) {
        Runnable updateGraphicQuality = new Runnable() {
            @Override
            public void run() {
                accountDao.updateGraphicQuality(server, port, graphicQuality);
            }
        };
        executors.getBackgroundExecutor().execute(updateGraphicQuality);
    }

    public void getAccountByServerPort(String server, int port, SingleAccountCallback singleAccountCallback) {
        Runnable getAccount = new Runnable() {
            @Override
            public void run() {
                // A null server finds no row, so the callback then receives onNotFound.
                final ServerRecord acc = accountDao.getAccountByServerPort(server, port);
                executors.getMainExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (acc != null) {
                            singleAccountCallback.onFound(acc);
                        } else {
                            singleAccountCallback.onNotFound();
                        }
                    }
                });
            }
        };
        executors.getBackgroundExecutor().execute(getAccount);
    }

    public void updatePassword(String server, int port, String newPassword) {
        Runnable updatePassword = new Runnable() {
            @Override
            public void run() {
                accountDao.updatePassword(server, port, newPassword);
            }
        };
        executors.getBackgroundExecutor().execute(updatePassword);
    }

    public void updateTrusted(String certChainHash, boolean trusted) {
        Runnable updateTrusted = new Runnable() {
            @Override
            public void run() {
                // Updates every account whose cert_chain_hash equals the given hash; a null hash
                // updates none.
                accountDao.updateTrusted(certChainHash, trusted);
            }
        };
        executors.getBackgroundExecutor().execute(updateTrusted);
    }
}

/*
 * Implements AccountDao over a Room database by binding arguments into SQL against the accounts
 * table and mapping cursor rows to ServerRecord objects. Reads take a pooled RoomSQLiteQuery, run
 * it, and copy each row's nine columns into a ServerRecord. They close the cursor and release the
 * query in finally. Writes reuse one prepared statement per operation, defined in the constructor,
 * and run each execution in its own transaction that commits only when the statement returns
 * without throwing. Booleans are stored as 1 or 0, and any nonzero value reads back as true.
 */
package com.pelsavio.virdroid.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class AccountDaoImpl implements AccountDao {
    private final RoomDatabase __db;
    /**
     * Insert-or-replace adapter; it binds a ServerRecord's nine fields in the column order of its
     * INSERT text.
     */
    private final EntityInsertionAdapter __insertionAdapter;
    /**
     * One shared statement per write method; each method acquires it for a single call and
     * releases it in its own finally block.
     */
    private final SharedSQLiteStatement __deletionAdapter;
    private final SharedSQLiteStatement __updateTrustedAdapter;
    private final SharedSQLiteStatement __updatePasswordAdapter;
    private final SharedSQLiteStatement __updateGraphicQualityAdapter;

    /**
     * Only defines the SQL for each write; no statement is executed here.
     */
    public AccountDaoImpl(RoomDatabase database) {
        this.__db = database;
        this.__insertionAdapter = new EntityInsertionAdapter<ServerRecord>(database) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next
                // AUTOINCREMENT aid. Any other id, say 7, is kept, and OR REPLACE overwrites the
                // row with aid 7 or inserts it if absent.
                return "INSERT OR REPLACE INTO `accounts`(`aid`,`server`,`port`,`username`,`password`,`trusted`,`cert_chain_hash`,`client_render`,`graphic_quality`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, ServerRecord value) {
                // Parameter indexes are 1-based and follow the column list of the INSERT: 1 is
                // aid, 2 server, 3 port, and so on up to 9 for graphic_quality.
                statement.bindLong(1, value.id);
                // Null strings must be bound as SQL NULL explicitly; server, username, password
                // and cert_chain_hash are the nullable TEXT columns.
                if (value.getServer() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getServer());
                }
                statement.bindLong(3, value.getPort());
                if (value.getUsername() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getUsername());
                }
                if (value.getPassword() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getPassword());
                }
                final int _tmp;
                // trusted and client_render are NOT NULL INTEGER columns, so the booleans go in as
                // 1 or 0.
                _tmp = value.isTrusted() ? 1 : 0;
                statement.bindLong(6, _tmp);
                if (value.getCertChainHash() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getCertChainHash());
                }
                final int _tmp_1;
                _tmp_1 = value.isClientRender() ? 1 : 0;
                statement.bindLong(8, _tmp_1);
                statement.bindLong(9, value.getGraphicQuality());
            }
        };
        this.__deletionAdapter = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // aid is the primary key, so this removes at most one row; an unknown id deletes
                // nothing.
                return "DELETE FROM accounts WHERE aid = ?";
            }
        };
        this.__updateTrustedAdapter = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Matches by certificate-chain hash, so every account sharing that hash receives
                // the same trusted value.
                return "UPDATE accounts SET trusted = ? WHERE cert_chain_hash = ?";
            }
        };
        this.__updatePasswordAdapter = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Matches by server and port, and the table has no unique index on that pair, so
                // every row with the pair is updated.
                return "UPDATE accounts SET password = ? WHERE server = ? AND port = ?";
            }
        };
        this.__updateGraphicQualityAdapter = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE accounts SET graphic_quality = ? WHERE server = ? AND port = ?";
            }
        };
    }

    @Override
    public ServerRecord getAccountById(int id) {
        // The second argument is the bind-argument count; release() in finally returns the query
        // to Room's pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM accounts WHERE aid = ?", 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        final Cursor _cursor = this.__db.query(_statement);
        try {
            // Column positions are looked up by name once, before any row is read;
            // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("aid");
            final int _cursorIndexOfServer = _cursor.getColumnIndexOrThrow("server");
            final int _cursorIndexOfPort = _cursor.getColumnIndexOrThrow("port");
            final int _cursorIndexOfUsername = _cursor.getColumnIndexOrThrow("username");
            final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
            final int _cursorIndexOfTrusted = _cursor.getColumnIndexOrThrow("trusted");
            final int _cursorIndexOfCertChainHash = _cursor.getColumnIndexOrThrow("cert_chain_hash");
            final int _cursorIndexOfClientRender = _cursor.getColumnIndexOrThrow("client_render");
            final int _cursorIndexOfGraphicQuality = _cursor.getColumnIndexOrThrow("graphic_quality");
            final ServerRecord _result;
            // aid is the primary key, so at most one row matches; no row yields null rather than
            // an exception.
            if(_cursor.moveToFirst()) {
                final String _tmpServer;
                _tmpServer = _cursor.getString(_cursorIndexOfServer);
                final int _tmpPort;
                _tmpPort = _cursor.getInt(_cursorIndexOfPort);
                final String _tmpUsername;
                _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
                final String _tmpPassword;
                _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
                final boolean _tmpTrusted;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfTrusted);
                // Any nonzero stored value reads as true; only 0 reads as false.
                _tmpTrusted = _tmp != 0;
                final String _tmpCertChainHash;
                _tmpCertChainHash = _cursor.getString(_cursorIndexOfCertChainHash);
                final boolean _tmpClientRender;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfClientRender);
                _tmpClientRender = _tmp_1 != 0;
                final int _tmpGraphicQuality;
                _tmpGraphicQuality = _cursor.getInt(_cursorIndexOfGraphicQuality);
                _result = new ServerRecord(_tmpServer, _tmpPort, _tmpUsername, _tmpPassword, _tmpTrusted, _tmpCertChainHash, _tmpClientRender, _tmpGraphicQuality);
                // The id is not a constructor argument, so it is assigned afterward from the aid
                // column.
                _result.id = _cursor.getInt(_cursorIndexOfId);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Both cleanup steps run on every path, including when a column lookup or read throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public ServerRecord getAccountByServerPort(String server, int port) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM accounts WHERE server = ? AND port = ?", 2);
        int _argIndex = 1;
        // A null server binds NULL, and server = NULL is never true in SQL, so this lookup then
        // returns null.
        if (server == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, server);
        }
        _argIndex = 2;
        _statement.bindLong(_argIndex, port);
        final Cursor _cursor = this.__db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("aid");
            final int _cursorIndexOfServer = _cursor.getColumnIndexOrThrow("server");
            final int _cursorIndexOfPort = _cursor.getColumnIndexOrThrow("port");
            final int _cursorIndexOfUsername = _cursor.getColumnIndexOrThrow("username");
            final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
            final int _cursorIndexOfTrusted = _cursor.getColumnIndexOrThrow("trusted");
            final int _cursorIndexOfCertChainHash = _cursor.getColumnIndexOrThrow("cert_chain_hash");
            final int _cursorIndexOfClientRender = _cursor.getColumnIndexOrThrow("client_render");
            final int _cursorIndexOfGraphicQuality = _cursor.getColumnIndexOrThrow("graphic_quality");
            final ServerRecord _result;
            // Only the first matching row is mapped. If several rows share the server and port,
            // which one comes first is not fixed, because the query has no ORDER BY.
            if(_cursor.moveToFirst()) {
                final String _tmpServer;
                _tmpServer = _cursor.getString(_cursorIndexOfServer);
                final int _tmpPort;
                _tmpPort = _cursor.getInt(_cursorIndexOfPort);
                final String _tmpUsername;
                _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
                final String _tmpPassword;
                _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
                final boolean _tmpTrusted;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfTrusted);
                _tmpTrusted = _tmp != 0;
                final String _tmpCertChainHash;
                _tmpCertChainHash = _cursor.getString(_cursorIndexOfCertChainHash);
                final boolean _tmpClientRender;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfClientRender);
                _tmpClientRender = _tmp_1 != 0;
                final int _tmpGraphicQuality;
                _tmpGraphicQuality = _cursor.getInt(_cursorIndexOfGraphicQuality);
                _result = new ServerRecord(_tmpServer, _tmpPort, _tmpUsername, _tmpPassword, _tmpTrusted, _tmpCertChainHash, _tmpClientRender, _tmpGraphicQuality);
                _result.id = _cursor.getInt(_cursorIndexOfId);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<ServerRecord> getAllAccounts() {
        // The query takes no arguments, so it is acquired with a count of 0.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM accounts", 0);
        final Cursor _cursor = this.__db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("aid");
            final int _cursorIndexOfServer = _cursor.getColumnIndexOrThrow("server");
            final int _cursorIndexOfPort = _cursor.getColumnIndexOrThrow("port");
            final int _cursorIndexOfUsername = _cursor.getColumnIndexOrThrow("username");
            final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
            final int _cursorIndexOfTrusted = _cursor.getColumnIndexOrThrow("trusted");
            final int _cursorIndexOfCertChainHash = _cursor.getColumnIndexOrThrow("cert_chain_hash");
            final int _cursorIndexOfClientRender = _cursor.getColumnIndexOrThrow("client_render");
            final int _cursorIndexOfGraphicQuality = _cursor.getColumnIndexOrThrow("graphic_quality");
            // Sized from the row count. An empty table gives an empty list, never null, which
            // AccountRepository relies on when it calls isEmpty().
            final List<ServerRecord> _result = new ArrayList<ServerRecord>(_cursor.getCount());
            // The cursor starts before the first row, so moveToNext() visits every row, including
            // the first.
            while(_cursor.moveToNext()) {
                final ServerRecord _item;
                final String _tmpServer;
                _tmpServer = _cursor.getString(_cursorIndexOfServer);
                final int _tmpPort;
                _tmpPort = _cursor.getInt(_cursorIndexOfPort);
                final String _tmpUsername;
                _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
                final String _tmpPassword;
                _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
                final boolean _tmpTrusted;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfTrusted);
                _tmpTrusted = _tmp != 0;
                final String _tmpCertChainHash;
                _tmpCertChainHash = _cursor.getString(_cursorIndexOfCertChainHash);
                final boolean _tmpClientRender;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfClientRender);
                _tmpClientRender = _tmp_1 != 0;
                final int _tmpGraphicQuality;
                _tmpGraphicQuality = _cursor.getInt(_cursorIndexOfGraphicQuality);
                _item = new ServerRecord(_tmpServer, _tmpPort, _tmpUsername, _tmpPassword, _tmpTrusted, _tmpCertChainHash, _tmpClientRender, _tmpGraphicQuality);
                _item.id = _cursor.getInt(_cursorIndexOfId);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void insertAccount(ServerRecord account) {
        // endTransaction() sits in finally, so it runs even when the insert throws.
        // setTransactionSuccessful() is reached only after the insert returns normally.
        this.__db.beginTransaction();
        try {
            // Uses the nullif/OR REPLACE insert: a record with id 0 becomes a new row, and a
            // nonzero id replaces the row with that aid.
            this.__insertionAdapter.insert(account);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void updateGraphicQuality(String server, int port, int graphicQuality) {
        // The statement taken from acquire() is handed back through release(_stmt) in finally on
        // every path.
        final SupportSQLiteStatement _stmt = this.__updateGraphicQualityAdapter.acquire();
        this.__db.beginTransaction();
        try {
            int _argIndex = 1;
            // Binding order follows the UPDATE text: the new value first, then server and port for
            // the WHERE clause.
            _stmt.bindLong(_argIndex, graphicQuality);
            _argIndex = 2;
            // A null server matches no row, so the update then changes nothing but still commits.
            if (server == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, server);
            }
            _argIndex = 3;
            _stmt.bindLong(_argIndex, port);
            // The affected-row count is discarded, so zero matching rows is not reported to the
            // caller.
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            // endTransaction() rolls back unless setTransactionSuccessful() ran, so a throwing
            // bind or update leaves the table unchanged.
            this.__db.endTransaction();
            this.__updateGraphicQualityAdapter.release(_stmt);
        }
    }

    @Override
    public void updatePassword(String server, int port, String password) {
        final SupportSQLiteStatement _stmt = this.__updatePasswordAdapter.acquire();
        this.__db.beginTransaction();
        try {
            int _argIndex = 1;
            // A null password is bound as NULL, which clears the stored password for the matching
            // rows.
            if (password == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, password);
            }
            _argIndex = 2;
            if (server == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, server);
            }
            _argIndex = 3;
            _stmt.bindLong(_argIndex, port);
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__updatePasswordAdapter.release(_stmt);
        }
    }

    @Override
    public void updateTrusted(String certChainHash, boolean trusted) {
        final SupportSQLiteStatement _stmt = this.__updateTrustedAdapter.acquire();
        this.__db.beginTransaction();
        try {
            int _argIndex = 1;
            final int _tmp;
            // true is stored as 1 and false as 0, matching how the read methods decode the column.
            _tmp = trusted ? 1 : 0;
            _stmt.bindLong(_argIndex, _tmp);
            _argIndex = 2;
            // A null hash binds NULL, and cert_chain_hash = NULL matches no row, so nothing is
            // updated, not even rows whose hash is NULL.
            if (certChainHash == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, certChainHash);
            }
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__updateTrustedAdapter.release(_stmt);
        }
    }

    @Override
    public void deleteAccount(int id) {
        final SupportSQLiteStatement _stmt = this.__deletionAdapter.acquire();
        this.__db.beginTransaction();
        try {
            int _argIndex = 1;
            // Uses the same transaction pattern as the updates; deleting an absent id still
            // commits, with zero rows changed.
            _stmt.bindLong(_argIndex, id);
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__deletionAdapter.release(_stmt);
        }
    }
}

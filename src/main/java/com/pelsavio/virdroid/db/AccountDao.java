/*
 * Declares account-table access: lookup by id or by server and port, full listing, insert, delete
 * by id, and column updates matched by cert hash or by server and port.
 */
package com.pelsavio.virdroid.db;

import java.util.List;

public interface AccountDao {
    ServerRecord getAccountById(int id);

    ServerRecord getAccountByServerPort(String server, int port);

    List<ServerRecord> getAllAccounts();

    void insertAccount(ServerRecord account);

    void deleteAccount(int id);

    void updateTrusted(String certChainHash, boolean trusted);

    void updatePassword(String server, int port, String password);

    void updateGraphicQuality(String server, int port, int graphicQuality);
}

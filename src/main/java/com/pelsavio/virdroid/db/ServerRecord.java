/*
 * Holds one saved server account as a Room entity: address, port, credentials, certificate trust
 * state and two rendering settings, each kept in a column of the accounts table; fields without a
 * ColumnInfo name use the field name as the column name.
 */
package com.pelsavio.virdroid.db;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * A saved server account: one row of the table `accounts`. An id of 0 means "not stored yet";
 * inserting it lets AUTOINCREMENT assign the aid.
 */
@Entity(tableName = "accounts")
public class ServerRecord {
    /**
     * Public and also reachable through getId and setId; this is the only field the constructor
     * leaves alone.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "aid")
    public int id;

    private String server;

    private int port;

    private String username;

    private String password;

    private boolean trusted;

    @ColumnInfo(name = "cert_chain_hash")
    private String certChainHash;

    @ColumnInfo(name = "client_render")
    private boolean clientRender;

    @ColumnInfo(name = "graphic_quality")
    private int graphicQuality;

    /**
     * Each parameter name matches a field name, so Room can build rows through this constructor;
     * id is not passed, so it stays 0 until Room or setId fills it.
     */
    public ServerRecord(String server, int port, String username, String password, boolean trusted,
                        String certChainHash, boolean clientRender, int graphicQuality) {
        this.server = server;
        this.port = port;
        this.username = username;
        this.password = password;
        this.trusted = trusted;
        this.certChainHash = certChainHash;
        this.clientRender = clientRender;
        this.graphicQuality = graphicQuality;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getServer() {
        return server;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Password, trust and client rendering have setters; server, port, user name, certificate hash
     * and quality are fixed once the record is built.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isTrusted() {
        return trusted;
    }

    public void setTrusted(boolean trusted) {
        this.trusted = trusted;
    }

    public String getCertChainHash() {
        return certChainHash;
    }

    public boolean isClientRender() {
        return clientRender;
    }

    public void setClientRender(boolean clientRender) {
        this.clientRender = clientRender;
    }

    public int getGraphicQuality() {
        return graphicQuality;
    }
}

package com.hp.systinet.security.keystore.dao;

/**
 * A platform keystore as stored in the database: name, password, keystore bytes and time of the last change.
 */
public class DBKeyStore {

    private String name;
    private String password;
    private byte[] data;
    private long lastModified;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}

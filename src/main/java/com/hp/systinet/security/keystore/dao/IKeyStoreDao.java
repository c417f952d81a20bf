package com.hp.systinet.security.keystore.dao;

/**
 * Access to the platform keystores kept in the database.
 */
public interface IKeyStoreDao {

    /**
     * @return the keystore of that name, null when there is none
     */
    DBKeyStore get(String name);

    /**
     * Inserts the keystore or replaces the one of the same name.
     */
    void save(DBKeyStore keyStore);
}

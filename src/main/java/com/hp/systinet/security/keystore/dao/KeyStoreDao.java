/*
 * Maps platform keystore records to rows of PLATFORM_KEYSTORE through a JdbcTemplate. It keeps the
 * latest constructed DAO in a static field for callers that reach it through instance().
 */
package com.hp.systinet.security.keystore.dao;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * JDBC implementation of {@link IKeyStoreDao} on table PLATFORM_KEYSTORE; the Spring context creates the singleton.
 */
public class KeyStoreDao implements IKeyStoreDao {

    private static KeyStoreDao instance;

    private final JdbcTemplate jdbc;

    public KeyStoreDao(DataSource dataSource) {
        jdbc = new JdbcTemplate(dataSource);
        // Every construction overwrites the static field, so instance() hands out the most
        // recently built DAO.
        instance = this;
    }

    /**
     * @throws NullPointerException while no Spring context has created the DAO
     */
    public static KeyStoreDao instance() {
        if (instance == null) {
            throw new NullPointerException("KeyStoreDao not initialized");
        }
        return instance;
    }

    public DBKeyStore get(String name) {
        List<DBKeyStore> list = jdbc.query("SELECT NAME, PASSWORD, DATA, LAST_MODIFIED FROM PLATFORM_KEYSTORE WHERE NAME = ?",
                (rs, row) -> {
                    DBKeyStore ks = new DBKeyStore();
                    // Column indexes follow the SELECT order. A NULL DATA gives null bytes, which
                    // PlatformKeyStore loads as an empty store, and a NULL LAST_MODIFIED reads as
                    // 0.
                    ks.setName(rs.getString(1));
                    ks.setPassword(rs.getString(2));
                    ks.setData(rs.getBytes(3));
                    ks.setLastModified(rs.getLong(4));
                    return ks;
                }, name);
        return list.isEmpty() ? null : list.get(0);
    }

    public void save(DBKeyStore ks) {
        // The MERGE keyed on NAME updates the row of that name or inserts one, so saving twice
        // under one name leaves a single row.
        jdbc.update("MERGE INTO PLATFORM_KEYSTORE (NAME, PASSWORD, DATA, LAST_MODIFIED) KEY (NAME) VALUES (?, ?, ?, ?)",
                ks.getName(), ks.getPassword(), ks.getData(), ks.getLastModified());
    }
}

package com.hp.systinet.security.keystore;

import com.hp.systinet.security.keystore.dao.DBKeyStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * A platform keystore: loaded from its database record (of the default store type) and turned back into one.
 */
public class PlatformKeyStore extends DetachedJavaKeyStore {

    private final String name;

    /**
     * @param record null data gives an empty store
     */
    public PlatformKeyStore(DBKeyStore record)
            throws KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException {
        super(record.getData() == null ? null : new ByteArrayInputStream(record.getData()),
                record.getPassword().toCharArray(), KeyStore.getDefaultType());
        name = record.getName();
    }

    public String getName() {
        return name;
    }

    /**
     * @return the record to save: name, password, the store's bytes and now as the last change
     */
    public DBKeyStore toDBKeyStore()
            throws KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        toOutputStream(out);
        DBKeyStore record = new DBKeyStore();
        record.setName(name);
        record.setPassword(new String(getPassword()));
        record.setData(out.toByteArray());
        record.setLastModified(System.currentTimeMillis());
        return record;
    }
}

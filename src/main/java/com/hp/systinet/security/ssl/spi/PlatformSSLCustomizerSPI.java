/*
 * Builds a TLS context from two platform records: "keystore" for the key managers and "truststore"
 * for the trust managers. Both are read afresh from the DAO on each call, so a context created
 * after a save uses the saved stores.
 */
package com.hp.systinet.security.ssl.spi;

import com.hp.systinet.security.keystore.PlatformKeyStore;
import com.hp.systinet.security.keystore.dao.DBKeyStore;
import com.hp.systinet.security.keystore.dao.IKeyStoreDao;
import com.hp.systinet.security.ssl.SSLCustomizerSPI;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Key material from the platform keystore and trust from the platform truststore. A missing store
 * is empty, so without a platform truststore no server is trusted.
 */
public class PlatformSSLCustomizerSPI implements SSLCustomizerSPI {

    private final IKeyStoreDao keyStoreDao;

    public PlatformSSLCustomizerSPI(IKeyStoreDao keyStoreDao) {
        this.keyStoreDao = keyStoreDao;
    }

    public String getName() {
        return "platform";
    }

    public String getDescription() {
        return "Platform keystore and truststore";
    }

    public SSLContext createSSLContext() throws Exception {
        PlatformKeyStore keyStore = load("keystore");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The store password also serves as the password of each private key, so every key entry
        // must be protected by the store password.
        kmf.init(keyStore.getKeyStore(), keyStore.getPassword());

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load("truststore").getKeyStore());

        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom leaves the choice of random source to the provider.
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    private PlatformKeyStore load(String name) throws Exception {
        DBKeyStore record = keyStoreDao.get(name);
        if (record == null) {
            record = new DBKeyStore();
            record.setName(name);
            // PlatformKeyStore calls toCharArray on the password, so a placeholder record needs a
            // non-null one. Its null data then loads an empty store.
            record.setPassword("");
        }
        return new PlatformKeyStore(record);
    }
}

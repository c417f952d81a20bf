package com.hp.systinet.security.keystore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * A java.security.KeyStore held in memory together with its password. It has nowhere to save itself; subclasses
 * do. Aliases are reported as the store spells them (JKS and PKCS12 lower-case them) and looked up ignoring case.
 */
public class DetachedJavaKeyStore {

    private final KeyStore keyStore;
    private final char[] password;

    /**
     * @param in        the store's content, null for an empty store
     * @param storeType null for {@link KeyStore#getDefaultType()}
     */
    public DetachedJavaKeyStore(InputStream in, char[] password, String storeType)
            throws KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException {
        keyStore = KeyStore.getInstance(storeType == null ? KeyStore.getDefaultType() : storeType);
        keyStore.load(in, password);
        this.password = password;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public char[] getPassword() {
        return password;
    }

    /**
     * @return the entry of that alias (any case), null when absent
     */
    public KeyStoreEntry getKeyStoreEntry(String alias) {
        try {
            for (String a : Collections.list(keyStore.aliases())) {
                if (a.equalsIgnoreCase(alias)) {
                    return new KeyStoreEntry(a, keyStore.isCertificateEntry(a), (X509Certificate) keyStore.getCertificate(a));
                }
            }
            return null;
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    public List<KeyStoreEntry> getKeyEntries() {
        return getEntries(false);
    }

    public List<KeyStoreEntry> getTrustedCertificateEntries() {
        return getEntries(true);
    }

    private List<KeyStoreEntry> getEntries(boolean trusted) {
        List<KeyStoreEntry> list = new ArrayList<>();
        try {
            for (String a : Collections.list(keyStore.aliases())) {
                if (trusted ? keyStore.isCertificateEntry(a) : keyStore.isKeyEntry(a)) {
                    list.add(new KeyStoreEntry(a, trusted, (X509Certificate) keyStore.getCertificate(a)));
                }
            }
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    /**
     * Stores the certificate as a trusted certificate entry.
     *
     * @param alias null for one derived from the certificate's subject (its CN, else the whole subject), unique in
     *              the store
     * @return the alias used
     */
    public String setTrustedCertificate(String alias, X509Certificate cert) throws KeyStoreException, InvalidNameException {
        if (alias == null) {
            alias = cert.getSubjectX500Principal().getName();
            for (Rdn rdn : new LdapName(alias).getRdns()) {
                if (rdn.getType().equalsIgnoreCase("CN")) {
                    alias = rdn.getValue().toString();
                }
            }
            alias = uniqueAlias(alias.toLowerCase());
        }
        keyStore.setCertificateEntry(alias, cert);
        return getKeyStoreEntry(alias).getAlias();
    }

    /**
     * @return alias when the store lacks it, else alias with the first free suffix "_1", "_2", ...
     */
    public String uniqueAlias(String alias) throws KeyStoreException {
        String unique = alias;
        for (int i = 1; keyStore.containsAlias(unique); i++) {
            unique = alias + "_" + i;
        }
        return unique;
    }

    /**
     * A detached store has nowhere to save: always throws.
     */
    public void save() throws Exception {
        throw new UnsupportedOperationException("This keystore is held in memory only and cannot be saved");
    }

    /**
     * Writes the store protected by its password.
     */
    public void toOutputStream(OutputStream out)
            throws KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException {
        keyStore.store(out, password);
    }
}

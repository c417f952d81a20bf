package com.hp.systinet.security.keystore;

import java.security.cert.X509Certificate;

/**
 * One keystore entry: its alias, its kind and its certificate (for a key entry the first of its chain).
 */
public class KeyStoreEntry {

    private final String alias;
    private final boolean trustedCertificateEntry;
    private final X509Certificate certificate;

    public KeyStoreEntry(String alias, boolean trustedCertificateEntry, X509Certificate certificate) {
        this.alias = alias;
        this.trustedCertificateEntry = trustedCertificateEntry;
        this.certificate = certificate;
    }

    public String getAlias() {
        return alias;
    }

    public boolean isTrustedCertificateEntry() {
        return trustedCertificateEntry;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}

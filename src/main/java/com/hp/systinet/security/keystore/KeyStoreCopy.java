package com.hp.systinet.security.keystore;

import java.security.Key;
import java.security.KeyStoreException;
import java.util.List;

/**
 * Copies entries from one keystore to another. An entry whose certificate the target already holds in an entry of
 * the same kind is not copied; an alias the target already uses for another entry is replaced by a unique one.
 */
public class KeyStoreCopy {

    private final DetachedJavaKeyStore source;
    private final DetachedJavaKeyStore target;

    public KeyStoreCopy(DetachedJavaKeyStore source, DetachedJavaKeyStore target) {
        this.source = source;
        this.target = target;
    }

    public DetachedJavaKeyStore getSource() {
        return source;
    }

    public DetachedJavaKeyStore getTarget() {
        return target;
    }

    /**
     * @return the alias used in the target, null when nothing was copied
     */
    public String copyTrustedCertificate(String alias) throws KeyStoreException {
        KeyStoreEntry entry = source.getKeyStoreEntry(alias);
        String targetAlias = targetAlias(entry, target.getTrustedCertificateEntries());
        if (targetAlias != null) {
            target.getKeyStore().setCertificateEntry(targetAlias, entry.getCertificate());
        }
        return spelled(targetAlias);
    }

    /**
     * @param sourceKeyPassword null for the source store's password
     * @param targetKeyPassword null for the target store's password
     * @return the alias used in the target, null when nothing was copied
     */
    public String copyKeyEntry(String alias, char[] sourceKeyPassword, char[] targetKeyPassword) throws Exception {
        KeyStoreEntry entry = source.getKeyStoreEntry(alias);
        String targetAlias = targetAlias(entry, target.getKeyEntries());
        if (targetAlias != null) {
            Key key = source.getKeyStore().getKey(entry.getAlias(),
                    sourceKeyPassword == null ? source.getPassword() : sourceKeyPassword);
            target.getKeyStore().setKeyEntry(targetAlias, key,
                    targetKeyPassword == null ? target.getPassword() : targetKeyPassword,
                    source.getKeyStore().getCertificateChain(entry.getAlias()));
        }
        return spelled(targetAlias);
    }

    /**
     * @return null when one of sameKind holds the entry's certificate, else the entry's alias made unique in the
     * target
     */
    private String targetAlias(KeyStoreEntry entry, List<KeyStoreEntry> sameKind) throws KeyStoreException {
        for (KeyStoreEntry e : sameKind) {
            if (entry.getCertificate().equals(e.getCertificate())) {
                return null;
            }
        }
        return target.uniqueAlias(entry.getAlias());
    }

    /**
     * @return the alias as the target spells it (stores may lower-case aliases), null for null
     */
    private String spelled(String targetAlias) {
        return targetAlias == null ? null : target.getKeyStoreEntry(targetAlias).getAlias();
    }
}

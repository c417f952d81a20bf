/*
 * Keeps a keystore bound to one file. The superclass builds an empty store, the constructor
 * reloads it from the file when the file is required or present, and save writes it back to that
 * same file with the store password.
 */
package com.hp.systinet.security.keystore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * A keystore loaded from a file and saved back to it.
 */
public class JavaFileKeyStore extends DetachedJavaKeyStore {

    private final File file;

    /**
     * @param mustExist when false, a missing file gives an empty store
     */
    public JavaFileKeyStore(File file, char[] password, String storeType, boolean mustExist)
            throws KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException {
        super(null, password, storeType);
        this.file = file;
        // With mustExist true, a missing file makes FileInputStream throw FileNotFoundException.
        // With false, the empty store from the superclass stays.
        if (mustExist || file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                getKeyStore().load(in, password);
            }
        }
    }

    public File getFile() {
        return file;
    }

    @Override
    public void save() throws Exception {
        // Opening the stream creates or truncates the file, so the written store replaces all
        // earlier content.
        try (OutputStream out = new FileOutputStream(file)) {
            toOutputStream(out);
        }
    }
}

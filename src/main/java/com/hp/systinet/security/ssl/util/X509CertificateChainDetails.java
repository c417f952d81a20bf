package com.hp.systinet.security.ssl.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * A chain of X.509 certificates, read from a PEM or DER file or given, and written as PEM.
 */
public class X509CertificateChainDetails {

    private final X509Certificate[] chain;

    public X509CertificateChainDetails(X509Certificate[] chain) {
        this.chain = chain;
    }

    /** Reads one or more certificates, PEM or DER; a file that holds none is an error. */
    public X509CertificateChainDetails(File file) throws IOException, CertificateException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            chain = CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new X509Certificate[0]);
        }
        if (chain.length == 0) {
            throw new CertificateException("No certificate found in " + file);
        }
    }

    /** The first certificate of the chain. */
    public X509Certificate getCertificate() {
        return chain[0];
    }

    /** The chain as PEM blocks; with withSubjects, each block is preceded by a "subject=" line. */
    public String toPemEncoded(boolean withSubjects) {
        Base64.Encoder encoder = Base64.getMimeEncoder(64, new byte[]{'\n'});
        StringBuilder pem = new StringBuilder();
        for (X509Certificate certificate : chain) {
            if (withSubjects) {
                pem.append("subject=").append(certificate.getSubjectX500Principal()).append('\n');
            }
            try {
                pem.append("-----BEGIN CERTIFICATE-----\n")
                        .append(encoder.encodeToString(certificate.getEncoded()))
                        .append("\n-----END CERTIFICATE-----\n");
            } catch (CertificateEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return pem.toString();
    }
}

package com.hp.systinet.security.ssl.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Probes an SSL server with one connection: the server's certificate chain, whether and how it asks
 * for a client certificate, and the certificate issuers it names when it asks.
 */
public class SslServerInfo {

    private static final int CONNECT_TIMEOUT = 10000;
    // How long a server that asked for a client certificate may stay silent to count as going on without one.
    private static final int READ_TIMEOUT = 2000;

    private final InetAddress address;
    private final int port;
    private X509Certificate[] certificateChain = new X509Certificate[0];
    private TwoWaySslStatus twoWaySslStatus = TwoWaySslStatus.UNKNOWN;
    private Principal[] acceptedIssuers = new Principal[0];
    private boolean certificateRequested;

    /** Port 0 means 443. */
    public SslServerInfo(InetAddress address, int port) {
        this.address = address;
        this.port = port == 0 ? 443 : port;
    }

    /**
     * Connects, trusting any server certificate and offering no client certificate. A server that asked for
     * one is REQUIRED when it fails the handshake or ends the connection, REQUESTED when it waits for data.
     */
    public void detect() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(new KeyManager[]{new RequestRecorder()}, new TrustManager[]{new ChainRecorder()}, null);
        try (Socket plain = new Socket()) {
            plain.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
            SSLSocket socket = (SSLSocket) context.getSocketFactory()
                    .createSocket(plain, address.getHostAddress(), port, true);
            try {
                socket.startHandshake();
            } catch (IOException e) {
                if (!certificateRequested) {
                    throw e;
                }
                twoWaySslStatus = TwoWaySslStatus.REQUIRED;
                return;
            }
            if (!certificateRequested) {
                twoWaySslStatus = TwoWaySslStatus.NOT_REQUESTED;
                return;
            }
            socket.setSoTimeout(READ_TIMEOUT);
            try {
                twoWaySslStatus = socket.getInputStream().read() < 0
                        ? TwoWaySslStatus.REQUIRED : TwoWaySslStatus.REQUESTED;
            } catch (SocketTimeoutException e) {
                twoWaySslStatus = TwoWaySslStatus.REQUESTED;
            } catch (IOException e) {
                twoWaySslStatus = TwoWaySslStatus.REQUIRED;
            }
        }
    }

    public X509Certificate[] getCertificateChain() {
        return certificateChain;
    }

    public TwoWaySslStatus getTwoWaySslStatus() {
        return twoWaySslStatus;
    }

    public Principal[] getAcceptedIssuers() {
        return acceptedIssuers;
    }

    /** The subject's CN and the subjectAltName DNS names, comma-separated. */
    public static String getHostnames(X509Certificate certificate) {
        Set<String> names = new LinkedHashSet<>();
        try {
            for (Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    names.add(String.valueOf(rdn.getValue()));
                }
            }
            Collection<List<?>> alternativeNames = certificate.getSubjectAlternativeNames();
            if (alternativeNames != null) {
                for (List<?> name : alternativeNames) {
                    if (Integer.valueOf(2).equals(name.get(0))) { // dNSName
                        names.add((String) name.get(1));
                    }
                }
            }
        } catch (InvalidNameException | CertificateParsingException e) {
            throw new IllegalArgumentException(e);
        }
        return String.join(", ", names);
    }

    /** Trusts any server and records its chain; a handshake that fails later still leaves the chain. */
    private class ChainRecorder extends X509ExtendedTrustManager {
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
            certificateChain = chain;
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
            certificateChain = chain;
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
            certificateChain = chain;
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /** Offers no client certificate; records that one was requested and the issuers the request names. */
    private class RequestRecorder extends X509ExtendedKeyManager {
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            certificateRequested = true;
            if (issuers != null) {
                acceptedIssuers = issuers;
            }
            return null;
        }

        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return null;
        }

        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return null;
        }

        public X509Certificate[] getCertificateChain(String alias) {
            return null;
        }

        public PrivateKey getPrivateKey(String alias) {
            return null;
        }
    }
}

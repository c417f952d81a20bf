package com.hp.systinet.security.tool;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

/**
 * An HTTPS server in this JVM on 127.0.0.1 with a self-signed key made by keytool. For client authentication it trusts
 * only its own certificate. Every request is answered with 200 "ok".
 */
final class TestHttpsServer implements AutoCloseable {

    /**
     * NONE requests no client certificate, WANT requests one but goes on without it, and NEED
     * fails the handshake without one.
     */
    enum ClientAuth { NONE, WANT, NEED }

    /**
     * Serves as both store and key password, so it must match the -storepass passed to keytool
     * here and in certificatePem.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final Path dir;
    private final HttpsServer server;

    TestHttpsServer(Path dir, ClientAuth auth) throws Exception {
        this.dir = dir;
        Path file = dir.resolve("server.p12");
        // The keystore is generated only when absent, so servers started in one folder share a
        // key, and a PEM exported earlier stays valid.
        if (!Files.exists(file)) {
            ToolTestSupport.keytool("-genkeypair", "-keystore", file.toString(), "-storepass", "changeit",
                    "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "30");
        }
        KeyStore keys = KeyStore.getInstance(file.toFile(), PASSWORD);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        // Loading with nulls creates an empty in-memory store, into which only the server's own
        // certificate goes.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("server", keys.getCertificate("server"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        // Port 0 lets the system choose a free port, which port() reads back; backlog 0 leaves the
        // queue length to the system default.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                // setNeedClientAuth overrides an earlier setWantClientAuth, so want is set first
                // and need is set only for NEED.
                SSLParameters ssl = context.getDefaultSSLParameters();
                ssl.setWantClientAuth(auth == ClientAuth.WANT);
                if (auth == ClientAuth.NEED) {
                    ssl.setNeedClientAuth(true);
                }
                params.setSSLParameters(ssl);
            }
        });
        server.createContext("/", exchange -> {
            // The Content-Length is the body's byte count; closing the exchange ends the response.
            byte[] body = "ok".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    String url() {
        return "https://127.0.0.1:" + port() + "/";
    }

    /** The server's certificate as a PEM file. */
    Path certificatePem() throws Exception {
        // Exported again on each call, overwriting server.pem from the keystore at its fixed path.
        Path pem = dir.resolve("server.pem");
        ToolTestSupport.keytool("-exportcert", "-rfc", "-keystore", dir.resolve("server.p12").toString(),
                "-storepass", "changeit", "-alias", "server", "-file", pem.toString());
        return pem;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }
}

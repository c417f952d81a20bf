/*
 * Runs the server-info tool against a local TestHttpsServer and checks what it reports: host,
 * port, client-authentication status, certificate subject and the PEM itself. It also checks
 * saving the chain silently to a file, telling a requested client certificate from a required one,
 * and refusing a certificate index beyond the chain. Each test has its own temporary folder, in
 * which the server keeps its generated keystore. No database is set up here.
 */
package com.hp.systinet.security.tool;

import static com.hp.systinet.security.tool.ToolTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.systinet.security.ssl.util.TwoWaySslStatus;
import com.hp.systinet.security.ssl.util.X509CertificateChainDetails;
import com.hp.systinet.security.tool.TestHttpsServer.ClientAuth;
import com.hp.systinet.security.tool.ToolTestSupport.Result;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SslServerInfoToolTest {

    @TempDir
    Path dir;

    private static String line(String key, Object... args) {
        return new SecurityToolL10n(key, args).toString();
    }

    /**
     * Reads the server's certificate back from a fresh PEM export, giving the reference that the
     * tool's report or saved file is compared with.
     */
    private X509Certificate certificate(TestHttpsServer server) throws Exception {
        return new X509CertificateChainDetails(server.certificatePem().toFile()).getCertificate();
    }

    @Test
    void reportsServer() throws Exception {
        try (TestHttpsServer server = new TestHttpsServer(dir, ClientAuth.NONE)) {
            Result result = run(SslServerInfoTool::main, "--url", server.url());
            assertEquals(0, result.exit());
            assertTrue(result.out().contains(line("SSI_OUT_HOST_P1", InetAddress.getByName("127.0.0.1"))));
            // The port is passed as a String because MessageFormat groups numbers; in an English
            // locale 54321 would print as "54,321".
            assertTrue(result.out().contains(line("SSI_OUT_PORT_P1", String.valueOf(server.port()))));
            // With ClientAuth.NONE the server never asks for a client certificate, so the expected
            // status is NOT_REQUESTED.
            assertTrue(result.out().contains(line("SSI_OUT_CLIENT_AN_P1", TwoWaySslStatus.NOT_REQUESTED)));
            assertTrue(result.out().contains(line("SSI_OUT_CERTIFICATE_SUBJECT_P1", certificate(server).getSubjectDN())));
            // Carriage returns are dropped and the text trimmed, so the match does not depend on
            // the line separators keytool wrote.
            assertTrue(result.out().contains(Files.readString(server.certificatePem()).replace("\r", "").trim()));
        }
    }

    @Test
    void savesChain() throws Exception {
        Path file = dir.resolve("out.pem");
        try (TestHttpsServer server = new TestHttpsServer(dir, ClientAuth.NONE)) {
            // With --silent the run must exit 0 and print nothing at all, which Result equality
            // checks in one step.
            Result result = run(SslServerInfoTool::main, "--url", server.url(), "--certfile", file.toString(), "--silent");
            assertEquals(new Result(0, ""), result);
            assertEquals(certificate(server), new X509CertificateChainDetails(file.toFile()).getCertificate());
        }
    }

    @Test
    void detectsClientAuthentication() throws Exception {
        // WANT must be reported as REQUESTED and NEED as REQUIRED; because the server trusts only
        // its own certificate, that certificate's subject is the one issuer it names.
        for (ClientAuth auth : new ClientAuth[]{ClientAuth.WANT, ClientAuth.NEED}) {
            try (TestHttpsServer server = new TestHttpsServer(dir, auth)) {
                // Targets the server by --hostname and --port instead of --url; concatenating with
                // "" turns the port into a String argument.
                String out = run(SslServerInfoTool::main, "--hostname", "127.0.0.1", "--port", "" + server.port()).out();
                TwoWaySslStatus status = auth == ClientAuth.WANT ? TwoWaySslStatus.REQUESTED : TwoWaySslStatus.REQUIRED;
                assertTrue(out.contains(line("SSI_OUT_CLIENT_AN_P1", status)), out);
                assertTrue(out.contains(line("SSI_OUT_CLIENT_AN_ISSUER_P1",
                        certificate(server).getSubjectX500Principal())), out);
            }
        }
    }

    @Test
    void rejectsCertIndexPastTheChain() throws Exception {
        Path file = dir.resolve("out.pem");
        try (TestHttpsServer server = new TestHttpsServer(dir, ClientAuth.NONE)) {
            // The self-signed server sends a one-certificate chain, so index 1 is past its end;
            // the tool must exit 1 with only that error and create no file.
            Result result = run(SslServerInfoTool::main, "--url", server.url(), "--certfile", file.toString(),
                    "--certIndex", "1");
            assertEquals(new Result(1, line("SSI_ERR_SAVE_INVALID_CERTINDEX_P0") + System.lineSeparator()), result);
            assertFalse(Files.exists(file));
        }
    }
}

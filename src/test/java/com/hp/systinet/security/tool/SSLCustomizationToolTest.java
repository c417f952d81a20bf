/*
 * Exercises the SSL customization tool end to end: listing the customizations, switching the
 * effective one, rejecting an unknown name, reporting a failed change, and checking that choosing
 * the platform customization lets the server-info tool verify a server whose certificate was
 * imported into the truststore. Every test starts on a fresh temporary database. newProcess is
 * called between tool runs so each run reads what the previous one persisted, as a separate
 * process would. Expected lines are built from the same message keys and arguments the tools
 * format, not from literal text.
 */
package com.hp.systinet.security.tool;

import static com.hp.systinet.security.tool.ToolTestSupport.newDatabase;
import static com.hp.systinet.security.tool.ToolTestSupport.newProcess;
import static com.hp.systinet.security.tool.ToolTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.systinet.security.ssl.spi.SSLCustomizerSPIManager;
import com.hp.systinet.security.tool.TestHttpsServer.ClientAuth;
import com.hp.systinet.security.tool.ToolTestSupport.Result;

import java.nio.file.Path;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;

class SSLCustomizationToolTest {

    @TempDir
    Path dir;

    /**
     * Builds the expected text of a localized message from its key and arguments, so assertions
     * follow whatever the bundle holds.
     */
    private static String line(String key, Object... args) {
        return new SecurityToolL10n(key, args).toString();
    }

    /**
     * Runs before each test, so every test gets its own empty database folder and a freshly booted
     * Spring context.
     */
    @BeforeEach
    void database() throws Exception {
        newDatabase();
    }

    @Test
    void lists() throws Exception {
        Result result = run(SSLCustomizationTool::main, "--list");
        assertEquals(0, result.exit());
        // On a new database "default" must be the effective customization, and its line must open
        // the output.
        assertTrue(result.out().startsWith(line("SC_OUT_EFFECTIVE_P1", "default")), result.out());
        // Both known customizations, default and platform, must appear as list entries.
        assertTrue(result.out().contains(line("SC_OUT_LIST_ELEM_P2", "default", "")), result.out());
        assertTrue(result.out().contains(line("SC_OUT_LIST_ELEM_P2", "platform", "")), result.out());
    }

    @Test
    void changes() throws Exception {
        // Switching and then booting a new process makes the "-i" query below read the saved
        // choice from the database rather than in-memory state.
        assertEquals(0, run(SSLCustomizationTool::main, "-c", "platform").exit());
        newProcess();
        assertTrue(run(SSLCustomizationTool::main, "-i").out().startsWith(line("SC_OUT_EFFECTIVE_P1", "platform")));
        // An unknown name exits with 1 and prints exactly one error line that offers the valid
        // choices, here "default,platform".
        assertEquals(new Result(1, line("SC_ERR_UNKNOWN_CUSTOMIZATION_P2", "nosuch", "default,platform")
                + System.lineSeparator()), run(SSLCustomizationTool::main, "-c", "nosuch"));

        // Dropping the customization table through the context's DataSource makes the next change
        // fail in the database; the tool must then exit 1 with one change-failed line only.
        new JdbcTemplate(SpringSingletons.CTX.getBean(DataSource.class)).execute("DROP TABLE SSL_CUSTOMIZATION");
        Result failed = run(SSLCustomizationTool::main, "-c", "default");
        assertEquals(1, failed.exit());
        assertTrue(failed.out().startsWith(line("SC_ERR_CHANGE_FAILED_P2", "default", "")), failed.out());
        assertEquals(1, failed.out().lines().count(), failed.out());
    }

    @Test
    void testsConnectionUnderPlatformTrust() throws Exception {
        // The server-info tool saves the server's chain here, and keystoreEI then imports it into
        // the truststore.
        String pem = dir.resolve("s.pem").toString();
        try (TestHttpsServer server = new TestHttpsServer(dir, ClientAuth.NONE)) {
            // Before any trust is set up, the connection test must fail verification because the
            // server's self-signed certificate is not trusted yet.
            Result failed = run(SslServerInfoTool::main, "--url", server.url(), "--test");
            assertEquals(1, failed.exit());
            assertTrue(failed.out().contains(line("SSI_OUT_VERIFY_FAIL_P1", "")), failed.out());

            // Save the chain, import it with -add, then select platform; a new process after each
            // step lets the next tool see the persisted change.
            assertEquals(0, run(SslServerInfoTool::main, "--url", server.url(), "--certfile", pem).exit());
            newProcess();
            assertEquals(0, run(KeyStoreEITool::main, "-import", "truststore", "-certfile", pem, "-add").exit());
            newProcess();
            assertEquals(0, run(SSLCustomizationTool::main, "-c", "platform").exit());
            newProcess();
            Result passed = run(SslServerInfoTool::main, "--url", server.url(), "--test");
            assertEquals(0, passed.exit());
            // The verify output must name the active customization together with the description
            // its SPI reports, and the success line carries the status line of the server's 200
            // answer.
            assertTrue(passed.out().contains(line("SSI_OUT_VERIFY_INFO_SSL_CUSTOMIZATION_P2", "platform",
                    SSLCustomizerSPIManager.instance().getSpiByName("platform").getDescription())), passed.out());
            assertTrue(passed.out().contains(line("SSI_OUT_VERIFY_SUCCESS_P1", "HTTP/1.1 200 ")), passed.out());
        }
    }
}

/*
 * Checks the umbrella SslTool, which prints help, rejects an unknown tool name, and hands the
 * remaining arguments to the named tool. It also checks the shared command-line handling: option
 * values given after a space or after "=", getopt errors reaching the tool's error handler, and
 * -passphrase read from standard input. Several checks pass a URL scheme that the server-info tool
 * refuses, and its "not <scheme>" message shows which value reached the tool.
 */
package com.hp.systinet.security.tool;

import static com.hp.systinet.security.tool.ToolTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.systinet.security.tool.ToolTestSupport.Result;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class SslToolTest {

    @Test
    void umbrellaShowsHelpOrHandsOnToTheNamedTool() throws Exception {
        Result help = run(SslTool::main);
        assertEquals(0, help.exit());
        assertTrue(help.out().contains("keystoreEI"), help.out());

        Result unknown = run(SslTool::main, "nosuchtool");
        assertEquals(1, unknown.exit());
        assertTrue(unknown.out().contains("customize"), unknown.out());

        // Everything after the tool name is passed on; the help must list --certIndex and the
        // -passphrase entry.
        Result tool = run(SslTool::main, "SERVERINFO", "--help");
        assertTrue(tool.out().contains("--certIndex") && tool.out().contains("-passphrase"), tool.out());
    }

    @Test
    void optionValuesFollowAsNextArgumentOrAfterEquals() throws Exception {
        assertTrue(run(SslServerInfoTool::main, "--url", "http://x").out().contains("not http"));
        Result result = run(SslServerInfoTool::main, "-u=ftp://x");
        assertEquals(1, result.exit());
        assertTrue(result.out().contains("not ftp"), result.out());
    }

    @Test
    void getoptErrorsReachTheErrorHandler() throws Exception {
        // --url as the last argument has no value left to take, so the error handler gets
        // ERR_MISSING_VALUE at position 0.
        Result missing = run(SslServerInfoTool::main, "--url");
        assertEquals(1, missing.exit());
        assertTrue(missing.out().contains("missing value at argument 0"), missing.out());

        Result unknown = run(KeyStoreEITool::main, "-nosuchoption");
        assertEquals(1, unknown.exit());
        assertTrue(unknown.out().contains("unknown option"), unknown.out());
    }

    @Test
    void passphraseIsReadFromStandardInput() throws Exception {
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream("ldap://secret\n".getBytes()));
        try {
            assertTrue(run(SslServerInfoTool::main, "--url", "-passphrase").out().contains("not ldap"));
        } finally {
            System.setIn(in);
        }
    }
}

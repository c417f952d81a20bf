/*
 * Runs KeyStoreEITool end to end. keytool builds keystore files in a per-test temporary directory,
 * each test calls newDatabase before using the tool, and the tool's exit code and output are
 * checked. Stores are then compared alias by alias with certificates read back from files or from
 * the platform records.
 */
package com.hp.systinet.security.tool;

import static com.hp.systinet.security.tool.ToolTestSupport.keytool;
import static com.hp.systinet.security.tool.ToolTestSupport.newDatabase;
import static com.hp.systinet.security.tool.ToolTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.systinet.security.keystore.PlatformKeyStore;
import com.hp.systinet.security.tool.ToolTestSupport.Result;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyStoreEIToolTest {

    /**
     * JUnit supplies a new temporary directory for each test and removes it afterwards, so store
     * files never carry over between tests.
     */
    @TempDir
    Path dir;

    /** a.p12 with key pairs "one" and "two" and trusted certificate "trusted" (ca.pem). */
    private String keyStore() throws Exception {
        genKey("a.p12", "one");
        genKey("a.p12", "two");
        genKey("ca.p12", "ca");
        keytool("-exportcert", "-rfc", "-keystore", p("ca.p12"), "-storepass", "secret", "-alias", "ca", "-file", p("ca.pem"));
        // All stores use the password "secret". ca.pem carries the ca key pair's certificate in
        // PEM form and becomes the trusted certificate entry "trusted" in a.p12.
        keytool("-importcert", "-noprompt", "-keystore", p("a.p12"), "-storepass", "secret", "-alias", "trusted", "-file", p("ca.pem"));
        return p("a.p12");
    }

    private void genKey(String file, String alias) throws Exception {
        // The subject CN joins alias and file name, so alias "ca" in "ca.p12" gets CN=caca.p12,
        // which a later test expects as a derived alias.
        keytool("-genkeypair", "-keystore", p(file), "-storepass", "secret", "-keyalg", "EC", "-alias", alias, "-dname", "CN=" + alias + file);
    }

    private String p(String file) {
        return dir.resolve(file).toString();
    }

    /**
     * Certificate equality compares encodings, so two maps match only when both aliases and
     * certificates agree.
     */
    private static Map<String, Certificate> certificates(String file, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(file)) {
            ks.load(in, password.toCharArray());
        }
        Map<String, Certificate> map = new HashMap<>();
        for (String alias : Collections.list(ks.aliases())) {
            map.put(alias, ks.getCertificate(alias));
        }
        return map;
    }

    private static Result tool(String... args) throws Exception {
        return run(KeyStoreEITool::main, args);
    }

    @Test
    void exportWritesWhatImportStored() throws Exception {
        String a = keyStore();
        newDatabase();
        assertEquals(0, tool("-import", "keystore", "-keystore", a, "-storepass", "secret", "-add").exit());
        assertEquals(0, tool("-import", "truststore", "-keystore", a, "-storepass", "secret", "-overwrite").exit());
        assertEquals(0, tool("-export", "keystore", "-keystore", p("out.p12"), "-withpassword", p("out.pwd")).exit());
        assertEquals(0, tool("-export", "truststore", "-keystore", p("trust.p12"), "-storepass", "secret").exit());

        Properties pwd = new Properties();
        pwd.load(new FileInputStream(p("out.pwd")));
        // out.pwd holds the exported keystore's password under the property "password". The merged
        // exports must equal a.p12's map of one, two and trusted, so all three entries survive
        // import and export with alias and certificate unchanged.
        Map<String, Certificate> exported = certificates(p("out.p12"), pwd.getProperty("password"));
        exported.putAll(certificates(p("trust.p12"), "secret"));
        assertEquals(certificates(a, "secret"), exported);
    }

    @Test
    void certificateFileBecomesTrustedEntry() throws Exception {
        keyStore();
        newDatabase();
        // Without -alias, the entry is named after the certificate's CN, lower-cased, giving
        // caca.p12.
        Result result = tool("-import", "truststore", "-certfile", p("ca.pem"), "-add");
        assertEquals(0, result.exit(), result.out());
        assertTrue(result.out().contains("Imported trusted certificate caca.p12 as caca.p12."), result.out());
        PlatformKeyStore platform = new PlatformKeyStore(SpringSingletons.getKeyStoreDao().get("truststore"));
        assertEquals(certificates(p("ca.p12"), "secret").get("ca"), platform.getKeyStoreEntry("caca.p12").getCertificate());
    }

    @Test
    void equalCertificatesAreSkippedAndTakenAliasesRenamed() throws Exception {
        String a = keyStore();
        genKey("b.p12", "one");
        newDatabase();
        // Lookup ignores case, so -alias ONE finds "one", and the message reports the store's
        // spelling.
        assertTrue(tool("-import", "keystore", "-keystore", a, "-storepass", "secret", "-alias", "ONE", "-add").out()
                .contains("Imported key entry one as one."));
        // Two entries are counted, so only key entries take part. "one" is already stored with an
        // equal certificate and is skipped, while "two" is copied.
        assertTrue(tool("-import", "keystore", "-keystore", a, "-storepass", "secret", "-add").out()
                .contains("1 copied, 1 skipped, 0 renamed"));
        // b.p12's "one" holds a newly generated certificate, so it is copied, and its taken alias
        // becomes one_1.
        assertTrue(tool("-import", "keystore", "-keystore", p("b.p12"), "-storepass", "secret", "-add").out()
                .contains("Imported key entry one under the new alias one_1."));
    }

    @Test
    void passwordFileWithoutPasswordAndExistingExportFileFail() throws Exception {
        String a = keyStore();
        newDatabase();
        Files.writeString(dir.resolve("a.pwd"), "pass=secret\n");
        // The file: prefix reads the password from a properties file, and this one has only a pass
        // property.
        Result noPassword = tool("-import", "keystore", "-keystore", a, "-storepass", "file:" + p("a.pwd"), "-add");
        assertEquals(1, noPassword.exit());
        assertTrue(noPassword.out().contains("has no password property"), noPassword.out());
        // Exporting onto the existing a.p12 without -add or -overwrite must fail rather than
        // replace the file.
        Result existing = tool("-export", "keystore", "-keystore", a, "-storepass", "secret");
        assertEquals(1, existing.exit());
        assertTrue(existing.out().contains("exists; use -add or -overwrite"), existing.out());
    }
}

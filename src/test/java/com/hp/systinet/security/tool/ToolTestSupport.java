package com.hp.systinet.security.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the tools in this JVM as a user runs them: a tool's main, its exit code and what it printed, on a platform
 * database in a temporary folder.
 */
final class ToolTestSupport {

    record Result(int exit, String out) {
    }

    interface Main {
        void main(String[] args) throws Exception;
    }

    private ToolTestSupport() {
    }

    /** Points the platform database at a new temporary folder and starts a new "process" on it. */
    static Path newDatabase() throws Exception {
        Path dir = Files.createTempDirectory("security-db");
        System.setProperty("security.db.path", dir.resolve("platform").toString());
        newProcess();
        return dir;
    }

    /** Closes the Spring context and boots a new one, as a new process on the same database would. */
    static void newProcess() {
        if (SpringSingletons.CTX != null) {
            SpringSingletons.CTX.close();
            SpringSingletons.CTX = null;
        }
        SpringSingletons.bootSpring();
    }

    /** Runs a tool's main; the exit code is that of the last exit() call, the output what it printed. */
    static Result run(Main main, String... args) throws Exception {
        SpringSingletons.DO_SYSTEM_EXIT = false;
        SpringSingletons.LAST_EXIT_CODE = -1;
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            main.main(args);
        } finally {
            System.setOut(out);
        }
        String printed = buffer.toString(StandardCharsets.UTF_8);
        out.print(printed);
        return new Result(SpringSingletons.LAST_EXIT_CODE, printed);
    }

    /** Runs the JDK's keytool; a non-zero exit fails the test. */
    static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
    }
}

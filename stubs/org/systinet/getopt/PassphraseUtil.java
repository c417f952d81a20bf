package org.systinet.getopt;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Small replacement for the maker's passphrase utility, which no registry serves. Written from its callers: replaces
 * each "-passphrase" argument by a secret read at the console.
 */
public final class PassphraseUtil {

    private static final String TEXT = "reads the value of the option before it at the console, without echo";

    private PassphraseUtil() {
    }

    /**
     * Each argument equal to -passphrase or --passphrase is replaced by a secret read without echo from the console,
     * prompted with the option before it; with no console, by one line of standard input.
     */
    public static String[] processPassphrase(String[] args) throws IOException {
        String[] result = args.clone();
        Console console = System.console();
        BufferedReader in = null;
        for (int i = 0; i < result.length; i++) {
            if (!"-passphrase".equals(result[i]) && !"--passphrase".equals(result[i])) {
                continue;
            }
            String prompt = (i > 0 ? args[i - 1] : "passphrase") + ": ";
            if (console != null) {
                char[] secret = console.readPassword("%s", prompt);
                result[i] = secret == null ? "" : new String(secret);
            } else {
                if (in == null) {
                    in = new BufferedReader(new InputStreamReader(System.in));
                }
                String line = in.readLine();
                result[i] = line == null ? "" : line;
            }
        }
        return result;
    }

    /**
     * The help entry for -passphrase: the name at indent spaces, the text from column, wrapped before width.
     */
    public static String getPassphraseHelpString(boolean twoDashes, int indent, int column, int width) {
        StringBuilder out = new StringBuilder(" ".repeat(indent)).append(twoDashes ? "--passphrase" : "-passphrase");
        int lineStart = 0;
        for (String word : TEXT.split(" ")) {
            int lineLength = out.length() - lineStart;
            if (lineLength < column) {
                out.append(" ".repeat(column - lineLength));
            } else if (lineLength + 1 + word.length() >= width) {
                out.append('\n');
                lineStart = out.length();
                out.append(" ".repeat(column));
            } else {
                out.append(' ');
            }
            out.append(word);
        }
        return out.toString();
    }
}

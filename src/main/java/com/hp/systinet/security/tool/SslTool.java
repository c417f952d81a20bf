/*
 * Entry point that picks one of the SSL tools by its first argument, ignoring case, and passes the
 * remaining arguments on.
 */
package com.hp.systinet.security.tool;

/**
 * General SSL tool, serves as umbrella tool for others
 */
public class SslTool {
    public static void main(String[] args) throws Exception {
        new SslTool().run(args);
    }

    /**
     * Runs correct ssl tool
     *
     * @param args all arguments
     * @throws Exception in case of error
     */
    public void run(String[] args) throws Exception {
        // No arguments, --help or -h print the umbrella help and exit with 0. An unknown tool name
        // prints the same help and exits with 1.
        if (args.length == 0 || args[0].equals("--help") || args[0].equals("-h")) {
            System.out.println(new SecurityToolL10n("SSL_TOOL_HELP"));
            SpringSingletons.exit(0);
        } else {
            String toolName = args[0];
            if (toolName.equalsIgnoreCase("serverInfo")) {
                SslServerInfoTool.main(shift(args));
            } else if (toolName.equalsIgnoreCase("keystoreEI")) {
                KeyStoreEITool.main(shift(args));
            } else if (toolName.equalsIgnoreCase("customize")) {
                SSLCustomizationTool.main(shift(args));
            } else {
                System.out.println(new SecurityToolL10n("SSL_TOOL_HELP"));
                SpringSingletons.exit(1);
            }
        }
    }

    public String[] shift(String[] args) {
        // Drops the first argument, so serverInfo --url x becomes --url x. An empty array is
        // returned unchanged, though run never passes one.
        int newLength = args.length - 1;
        if (newLength == -1) {
            return args;
        }
        String[] retVal = new String[newLength];

        System.arraycopy(args, 1, retVal, 0, newLength);

        return retVal;
    }
}

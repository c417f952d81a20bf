/*
 * Command-line tool that lists the available SSL customizer SPIs and switches the effective one.
 * GetoptManager, set up in main, calls the option* handlers, and these only set fields. run then
 * checks verify and performs the listing, the change, or both, in that order. All work goes
 * through the SSLCustomizerSPIManager obtained from SpringSingletons, and a change is persisted
 * inside a Spring transaction. Every step shares the canContinue flag: a failing handler or step
 * clears it, and main turns it into exit status 0 or 1.
 */
package com.hp.systinet.security.tool;

import com.hp.systinet.security.ssl.SSLCustomizerSPI;
import com.hp.systinet.security.ssl.spi.SSLCustomizerSPIManager;

import java.util.List;

import org.hp.systinet.localization.L10n;
import org.systinet.getopt.PassphraseUtil;
import org.systinet.getopt.manager.GetoptManager;

/**
 * Command-line tool to list SSL customization SPIs and select the effective one.
 */
public class SSLCustomizationTool {

    /**
     * Set by --debug or -d, and only then does debug(Throwable) print stack traces.
     */
    protected boolean debug = false;
    /**
     * Lets main exit right after option parsing when help was shown, before run can report a
     * missing action.
     */
    protected boolean wasHelp = false;
    /**
     * Cleared by help, parse errors, failed verification and a failed or unknown change; main
     * exits with 1 when it is false after run.
     */
    protected boolean canContinue = true;

    protected boolean info = false;
    protected String changeSpi = null;

    //options
    public void optionDebug(String useless) {
        debug = true;
    }

    public void optionHelp(String unused) {
        info(new SecurityToolL10n("SC_OPTION_HELP"));
        System.out.println(PassphraseUtil.getPassphraseHelpString(false, 3, 27, 78));

        canContinue = false;
        wasHelp = true;
    }

    public void optionInfo(String useless) {
        info = true;
    }

    public void optionChange(String spiName) {
        changeSpi = spiName;
    }

    public boolean optionErrorHandler(int code, int index) {
        error(new SecurityToolL10n("ERR_GETOPT_P2", code, index));
        canContinue = false;
        return false;
    }


    public void debug(Throwable t) {
        if (debug) {
            t.printStackTrace();
        }
    }

    public void info(L10n s) {
        System.out.println(s);
    }

    public void error(L10n s) {
        System.out.println(s);
    }

    public void exit(int statusCode) {
        SpringSingletons.exit(statusCode);
    }

    public void run() {
        // When both --info and --change are given, the listing runs first, so it shows the SPI
        // that was effective before the change.
        if (canContinue && verify()) {
            if (info) {
                performInfo();
            }
            if (changeSpi != null) {
                performChange();
            }
        }
    }

    public boolean verify() {
        // At least one action is required. Options such as --debug alone produce the
        // SC_ERR_INFO_OR_CHANGE message and a non-zero exit.
        boolean retVal = info || changeSpi != null;
        if (!retVal) {
            info(new SecurityToolL10n("SC_ERR_INFO_OR_CHANGE"));
        }
        this.canContinue = retVal;
        return retVal;
    }

    public void performInfo() {
        SSLCustomizerSPIManager manager = SpringSingletons.getSSLCustomizerSPIManager();

        SSLCustomizerSPI effective = manager.getEffectiveSpi();
        info(new SecurityToolL10n("SC_OUT_EFFECTIVE_P1", effective.getName()));

        info(new SecurityToolL10n("SC_OUT_LIST_INTRO"));

        List<SSLCustomizerSPI> list = manager.getSPIs();

        for (SSLCustomizerSPI spi : list) {
            info(new SecurityToolL10n("SC_OUT_LIST_ELEM_P2", spi.getName(), spi.getDescription()));
        }
    }

    public void performChange() {
        SSLCustomizerSPIManager manager = SpringSingletons.getSSLCustomizerSPIManager();

        // The name is taken verbatim from --change. A null result means no SPI has that name, and
        // the error then lists the known names.
        SSLCustomizerSPI toUse = manager.getSpiByName(changeSpi);

        if (toUse == null) {
            //error and list
            List<SSLCustomizerSPI> spis = manager.getSPIs();

            StringBuilder builder = new StringBuilder();
            // Builds a comma-separated list with no trailing separator: SPIs named a, b and c give
            // "a,b,c", and no SPIs give an empty string.
            boolean separatorRequired = false;

            for (SSLCustomizerSPI spi : spis) {
                if (separatorRequired) {
                    builder.append(",");
                } else {
                    separatorRequired = true;
                }
                builder.append(spi.getName());
            }

            error(new SecurityToolL10n("SC_ERR_UNKNOWN_CUSTOMIZATION_P2", changeSpi, builder));
            this.canContinue = false;
        } else {
            // The commit is inside the try, so a failure while committing is also rolled back and
            // reported. The success message is printed only after a successful commit.
            SpringSingletons.startTransaction();
            try {
                manager.setEffectiveSpi(toUse);
                SpringSingletons.commitTransaction();
            } catch (Exception e) {
                debug(e);
                SpringSingletons.rollbackTransaction();
                error(new SecurityToolL10n("SC_ERR_CHANGE_FAILED_P2", toUse.getName(), e.getMessage()));
                canContinue = false;
                return;
            }
            info(new SecurityToolL10n("SC_OUT_SPI_CHANGED_P2", toUse.getName(), toUse.getDescription()));
        }
    }

    public static void main(String... args) throws Exception {
        SSLCustomizationTool tool = new SSLCustomizationTool();
        main(tool, args);
    }

    public static void main(SSLCustomizationTool tool, String... args) throws Exception {

        args = PassphraseUtil.processPassphrase(args);

        if (args.length == 0) {
            tool.optionHelp(null);
            // exit may return when system exit is disabled in SpringSingletons; the else branch is
            // skipped anyway.
            tool.exit(0);
        } else {
            GetoptManager getoptManager = new GetoptManager("SslServerInfo",
                    args,
                    tool,
                    "optionErrorHandler");

            // Options registered with 1 go to handlers that ignore their parameter, and those
            // registered with 2 go to handlers that store it as a value.
            getoptManager
                    .addOption("debug", 1, "optionDebug");

            getoptManager
                    .addOption('d', 1, "optionDebug");

            getoptManager
                    .addOption("info", 1, "optionInfo");

            getoptManager
                    .addOption("list", 1, "optionInfo");

            getoptManager
                    .addOption('i', 1, "optionInfo");

            getoptManager
                    .addOption("change", 2, "optionChange");

            getoptManager
                    .addOption('c', 2, "optionChange");

            getoptManager
                    .addOption("help", 1, "optionHelp");

            getoptManager.process();

            if (tool.wasHelp) {
                tool.exit(0);
            }

            try {
                tool.run();
                if (tool.canContinue) {
                    tool.exit(0);
                } else {
                    tool.exit(1);
                }
            } catch (Exception e) {
                // Unexpected exceptions from run print only their message, and the stack trace
                // appears only with --debug.
                System.out.println(e.getMessage());
                tool.debug(e);
                tool.exit(1);
            }
        }
    }
}

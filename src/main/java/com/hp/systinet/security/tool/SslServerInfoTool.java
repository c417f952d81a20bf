/*
 * Probes a server's SSL handshake and reports what it offers. GetoptManager, set up in main, calls
 * the option* handlers that fill the fields. validate then derives host and port, and perform runs
 * SslServerInfo.detect and stores the certificate chain, the client-authentication status and the
 * accepted issuers. processResults can write certificates to a PEM file before printResults shows
 * everything and may run an HTTP GET test. Every stage shares canContinue: a failure clears it,
 * later stages skip their work, and main exits with 1.
 */
package com.hp.systinet.security.tool;

import com.hp.systinet.security.ssl.SSLCustomizerSPI;
import com.hp.systinet.security.ssl.util.SslServerInfo;
import com.hp.systinet.security.ssl.util.TwoWaySslStatus;
import com.hp.systinet.security.ssl.util.X509CertificateChainDetails;

import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.security.Principal;
import java.security.cert.X509Certificate;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.hp.systinet.localization.L10n;
import org.systinet.getopt.PassphraseUtil;
import org.systinet.getopt.manager.GetoptManager;

/**
 * Command-line tool to obtain information about server's SSL setup.
 * <p/>
 * This implementation can establish a connection to HTTP over SSL (HTTPS) or LDAP
 * over SSL (LDAPS) server using "--url" parameter. If required, test the connection
 * with an HTTP GET request ("--test" parameter).
 * <p/>
 * Alternatively, only hostname and/or port number to target server/service can be
 * specified manually ("--hostname" and/or "--port" parameters).
 * <p/>
 * The following SSL setup information is presented to the user:
 * <ul>
 * <li>whether client authentication was requested by the server and how
 * <li>certificate issuers that are accepted by the server
 * <li>entire certification path received in the server's certificate, with information
 * about the server hostname(s) that are covered by the certificate
 * </ul>
 * If SSL connection was successfully established, the user can save server-supplied
 * certificate chain into a file ({@link #optionCertFile(String) "--certfile" parameter}).
 * All certificates are provided by default. User can also specify a single
 * certificate to be saved by providing its index to entire certification path
 * ({@link #optionCertIndex(String) "--certIndex" parameter}).
 */
@SuppressWarnings({"HardCodedStringLiteral", "ACC_PUBLIC_F_NAMING", "ACC_PUBLIC_M_NAMING"})
public class SslServerInfoTool {

    protected boolean debug = false;
    protected InetAddress serverAddress;
    protected String url;
    protected String hostName;
    // Stays 0 unless --port is given or validate derives it from --url.
    protected int port = 0;
    protected String certFile = null;
    // -2 (the default, or any value below -1) saves the whole chain, -1 saves the last certificate
    // of the chain, and 0 or more saves the certificate at that index.
    protected int certIndex = -2;
    // Hides info output and printResults, while error messages still print.
    protected boolean silent;
    protected boolean test;
    // Empty until perform replaces them with the detection results.
    protected X509Certificate[] chain = new X509Certificate[]{};
    protected Principal[] acceptedIssuers = new Principal[]{};
    protected TwoWaySslStatus status = TwoWaySslStatus.UNKNOWN;
    // Shared success flag. Handlers and stages clear it on failure, and main maps it to exit
    // status 0 or 1.
    protected boolean canContinue = true;

    //options
    public void optionDebug(String useless) {
        debug = true;
    }

    public void optionHelp(String unused) {
        info(new SecurityToolL10n("SSI_OPTION_HELP"));
        System.out.println(PassphraseUtil.getPassphraseHelpString(false, 3, 27, 78));

        canContinue = false;
    }

    public void optionUrl(String url) {
        // An empty value counts as not given, so validate falls back to help if neither a URL nor
        // a hostname remains.
        if (!"".equals(url)) {
            this.url = url;
        } else {
            this.url = null;
        }
    }

    public void optionHostname(String hostname) {
        if (!"".equals(hostname)) {
            this.hostName = hostname;
        } else {
            this.hostName = null;
        }
    }

    public boolean optionPort(String port) {
        try {
            // A non-numeric value reports an error and clears canContinue, which makes validate
            // stop before any connection is attempted.
            this.port = Integer.parseInt(port);
            return true;
        } catch (Exception e) {
            debug(e);
            error(new SecurityToolL10n("SSI_ERR_INVALID_PORT_P1", port));
            canContinue = false;
            return false;
        }
    }

    public void optionCertFile(String fileName) {
        this.certFile = fileName;
    }

    public boolean optionCertIndex(String certIndex) {
        try {
            // Parsed like the port. The range against the chain length is checked only after
            // detection, in processResults.
            this.certIndex = Integer.parseInt(certIndex);
            return true;
        } catch (Exception e) {
            debug(e);
            error(new SecurityToolL10n("SSI_ERR_INVALID_CERTINDEX_P1", certIndex));
            canContinue = false;
            return false;
        }
    }

    public void optionSilent(String useless) {
        this.silent = true;
    }

    public void optionTest(String useless) {
        this.test = true;
    }

    // Any option parse error is reported with its code and index, and it stops the tool at the
    // start of validate.
    public boolean optionErrorHandler(int code, int index) {
        error(new SecurityToolL10n("ERR_GETOPT_P2", code, index));
        canContinue = false;
        return false;
    }

    public void debug(Throwable t) {
        if (debug) {
            t.printStackTrace(System.out);
        }
    }

    public void info(L10n s) {
        // Every normal output line passes through here, so --silent hides all of them while error
        // keeps printing.
        if (!silent) {
            System.out.println(s);
        }
    }

    public void error(L10n s) {
        System.out.println(s);
    }

    public void run() throws Exception {
        // Overwrites canContinue, but validate first returns false if an option handler already
        // cleared it.
        canContinue = validate();

        if (canContinue) {
            perform();
        }
    }

    // post-options processing validation
    protected boolean validate() throws Exception {
        if (!canContinue) {
            return false;
        } else if (url == null && hostName == null) {
            optionHelp(null);
            return false;
        } else if (url != null) {
            // A URL takes precedence over --hostname and --port. Its host replaces hostName, and
            // its explicit port or the scheme default replaces port: an https URL without a port
            // gives 443, and an ldaps URL with port 1636 keeps 1636.
            URI uri = new URI(url);
            int port = uri.getPort();

            String protocol = uri.getScheme();

            if ("https".equalsIgnoreCase(protocol)) {
                if (port < 0) {
                    port = 443;
                }
            } else if ("ldaps".equalsIgnoreCase(protocol)) {
                if (port < 0) {
                    port = 636;
                }
            } else {
                // Any other scheme is rejected before the host is resolved.
                error(new SecurityToolL10n("SSI_ERR_HTTPS_REQUIRED_P1", protocol));
                return false;
            }

            this.port = port;
            hostName = uri.getHost();
        }

        // A resolution failure throws out of run, and main then prints the message and exits with
        // 1.
        serverAddress = InetAddress.getByName(hostName);
        return true;
    }

    protected void perform() throws Exception {
        SslServerInfo info = new SslServerInfo(serverAddress, port);

        // detect makes the connection, and the getters below read its results, so they must follow
        // it.
        info.detect();

        this.chain = info.getCertificateChain();
        this.status = info.getTwoWaySslStatus();
        this.acceptedIssuers = info.getAcceptedIssuers();
    }

    public void processResults() {
        if (canContinue) {
            if (certFile != null) {
                X509Certificate[] chain = getChain();
                if (chain.length == 0) {
                    error(new SecurityToolL10n("SSI_ERR_SAVE_NO_CERT_RECEIVED"));
                    canContinue = false;
                    return;
                }

                // The chain is non-empty here, so -1 never fails this check. Only an index at or
                // past the end does, e.g. 3 on a three-certificate chain, which is reported with
                // the chain length, or with a separate message when the chain holds one
                // certificate.
                if ((certIndex >= -1) && (certIndex >= chain.length)) {
                    if (chain.length == 1)
                        error(new SecurityToolL10n("SSI_ERR_SAVE_INVALID_CERTINDEX_P0"));
                    else
                        error(new SecurityToolL10n("SSI_ERR_SAVE_INVALID_CERTINDEX_P1", String.valueOf(chain.length)));
                    canContinue = false;
                    return;
                }
                FileWriter fw = null;
                try {
                    fw = new FileWriter(certFile);
                    X509CertificateChainDetails details;
                    // With a chain of length 3, -1 writes chain[2], 1 writes chain[1], and -2
                    // writes the whole chain.
                    if (certIndex == -1) {
                        details = new X509CertificateChainDetails(new X509Certificate[]{
                                chain[chain.length - 1]});
                    } else if (certIndex >= 0) {
                        details = new X509CertificateChainDetails(new X509Certificate[]{
                                chain[certIndex]});
                    } else { // save all certs
                        details = new X509CertificateChainDetails(chain);
                    }
                    fw.write(details.toPemEncoded(false));
                    fw.flush();
                    info(new SecurityToolL10n("SSI_MSG_SAVE_CERT_P1", certFile));
                } catch (IOException e) {
                    debug(e);
                    error(new SecurityToolL10n("SSI_ERR_SAVE_FAILED_P1", e.getMessage()));
                    canContinue = false;
                    return;
                } finally {
                    if (fw != null) {
                        // Close failures are ignored and do not change the exit status.
                        try {
                            fw.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }

            // printResults also runs the --test connection check, so silent mode skips that check
            // too.
            if (!silent) {
                printResults();
            }
        }
    }

    /**
     * Outputs results about the server's SSL setup to the user.
     */
    public void printResults() {
        info(new SecurityToolL10n("SSI_OUT_HOST_P1", serverAddress));
        info(new SecurityToolL10n("SSI_OUT_PORT_P1", String.valueOf(port)));

        info(new SecurityToolL10n("SSI_OUT_CLIENT_AN_P1", this.status));

        TwoWaySslStatus status = getStatus();
        // Accepted issuers are listed only for statuses other than UNKNOWN and NOT_REQUESTED.
        if (TwoWaySslStatus.UNKNOWN.equals(status) ||
                TwoWaySslStatus.NOT_REQUESTED.equals(status)) {
            // no issuers to print
        } else {
            info(new SecurityToolL10n("SSI_OUT_CLIENT_AN_ISSUERS"));
            Principal[] acceptedIssuers = getAcceptedIssuers();
            for (Principal acceptedIssuer : acceptedIssuers) {
                info(new SecurityToolL10n("SSI_OUT_CLIENT_AN_ISSUER_P1", acceptedIssuer));
            }
        }

        X509Certificate[] chain = getChain();
        if (chain.length > 0) {
            // The first chain entry is the certificate presented for the server. Its hostnames,
            // key algorithm and validity dates are printed.
            X509Certificate serverCert = chain[0];

            info(new SecurityToolL10n("SSI_OUT_SERVER_CERTIFICATE"));

            info(new SecurityToolL10n("SSI_OUT_CERTIFICATE_SUBJECT_P1", serverCert.getSubjectDN()));
            info(new SecurityToolL10n("SSI_OUT_CERTIFICATE_ISSUER_P1", serverCert.getIssuerDN()));

            info(new SecurityToolL10n("SSI_OUT_ISSUED_FOR_HOSTNAMES_P1", SslServerInfo.getHostnames(serverCert)));

            info(new SecurityToolL10n("SSI_OUT_CERTIFICATE_ALGORITHM_P1", serverCert.getPublicKey().getAlgorithm()));

            info(new SecurityToolL10n("SSI_OUT_CERTIFICATE_VALIDFROM_P1", serverCert.getNotBefore()));
            info(new SecurityToolL10n("SSI_OUT_CERTIFICATE_VALIDTO_P1", serverCert.getNotAfter()));

            info(new SecurityToolL10n("SSI_OUT_SERVER_CERTIFICATE_CHAIN"));
            // The indent grows by one space per certificate, so a three-certificate chain is
            // printed with one, two and three leading spaces.
            StringBuilder indent = new StringBuilder();
            for (X509Certificate x509Certificate : chain) {
                indent.append(' ');
                Principal subjectDN = x509Certificate.getSubjectDN();
                info(new SecurityToolL10n("SSI_OUT_SERVER_CERTIFICATE_CHAIN_ROOTS_P2", indent, subjectDN));
            }

            info(new SecurityToolL10n("SSI_OUT_SERVER_CERTIFICATE_CHAIN_PEM"));
            X509CertificateChainDetails details = new X509CertificateChainDetails(chain);
            String certsPem = details.toPemEncoded(false);
            info(new SecurityToolL10n("SSI_OUT_PEM_ENCODED_CERT_P1", certsPem));

        }

        verifyConnection();
    }

    public void verifyConnection() {
        if (url != null && test) {
            // Spring is booted only for the test. The report names the effective SSL customizer
            // before the request is sent.
            SpringSingletons.bootSpring();

            GetMethod httpget = null;
            try {
                info(new SecurityToolL10n("SSI_OUT_VERIFY_START_P1", url));

                //get SSLCustomizer
                SSLCustomizerSPI spi = SpringSingletons.getSSLCustomizerSPIManager().getEffectiveSpi();

                info(new SecurityToolL10n("SSI_OUT_VERIFY_INFO_SSL_CUSTOMIZATION_P2", spi.getName(), spi.getDescription()));

                HttpClient httpclient = new HttpClient();

                httpget = new GetMethod(url);

                // Any HTTP response counts as success and its status line is printed. Only an
                // exception clears canContinue.
                httpclient.executeMethod(httpget);

                info(new SecurityToolL10n("SSI_OUT_VERIFY_SUCCESS_P1", httpget.getStatusLine()));
            } catch (Exception e) {
                debug(e);
                error(new SecurityToolL10n("SSI_OUT_VERIFY_FAIL_P1", e));
                canContinue = false;
            } finally {
                // The connection is released even after a failure. Release errors are printed but
                // do not change the exit status.
                if (httpget != null) {
                    try {
                        httpget.releaseConnection();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public X509Certificate[] getChain() {
        return chain;
    }

    public TwoWaySslStatus getStatus() {
        return status;
    }

    public Principal[] getAcceptedIssuers() {
        return acceptedIssuers;
    }

    public void exit(int statusCode) {
        SpringSingletons.exit(statusCode);
    }

    public static void main(String... args) throws Exception {
        SslServerInfoTool tool = new SslServerInfoTool();
        main(tool, args);
    }

    public static void main(SslServerInfoTool tool, String... args) throws Exception {

        args = PassphraseUtil.processPassphrase(args);

        // No arguments prints help and exits with 0.
        if (args.length == 0) {
            tool.optionHelp(null);
            tool.exit(0);
        } else {
            GetoptManager getoptManager = new GetoptManager("SslServerInfo",
                    args,
                    tool,
                    "optionErrorHandler");

            // Options registered with 1 go to handlers that ignore their parameter, and those
            // registered with 2 pass the value to the handler.
            getoptManager
                    .addOption("debug", 1, "optionDebug");

            getoptManager
                    .addOption('d', 1, "optionDebug");

            getoptManager
                    .addOption("silent", 1, "optionSilent");

            getoptManager
                    .addOption('s', 1, "optionSilent");

            getoptManager
                    .addOption("test", 1, "optionTest");

            getoptManager
                    .addOption("url", 2, "optionUrl");

            getoptManager
                    .addOption('u', 2, "optionUrl");

            getoptManager
                    .addOption("hostname", 2, "optionHostname");

            getoptManager
                    .addOption('h', 2, "optionHostname");

            getoptManager
                    .addOption("port", 2, "optionPort");

            getoptManager
                    .addOption('p', 2, "optionPort");


            // Both --certfile and --certFile are accepted for the same handler.
            getoptManager
                    .addOption("certfile", 2, "optionCertFile");

            getoptManager
                    .addOption("certFile", 2, "optionCertFile");

            getoptManager
                    .addOption('f', 2, "optionCertFile");

            getoptManager
                    .addOption("certIndex", 2, "optionCertIndex");

            getoptManager
                    .addOption("help", 1, "optionHelp");

            // Handlers run during process, so every field is set before run is called.
            getoptManager.process();

            try {
                tool.run();
                // processResults runs even after run failed, but it then does nothing because
                // canContinue is false.
                tool.processResults();
                if (tool.canContinue) {
                    tool.exit(0);
                } else {
                    tool.exit(1);
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
                if (tool.debug) {
                    tool.debug(e);
                }
                tool.exit(1);
            }
        }
    }
}

package com.hp.systinet.security.ssl.spi;

import com.hp.systinet.security.ssl.SSLCustomizerSPI;

import javax.net.ssl.SSLContext;

/**
 * The JRE's own SSL settings: the javax.net.ssl.* system properties and the JRE's trusted certificates.
 */
public class DefaultSSLCustomizerSPI implements SSLCustomizerSPI {

    public static final String NAME = "default";

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return "The JRE's own SSL settings: javax.net.ssl.* system properties and trusted certificates";
    }

    /**
     * A new JRE default context, not SSLContext.getDefault(), which may already have been replaced.
     */
    public SSLContext createSSLContext() throws Exception {
        return SSLContext.getInstance("Default");
    }
}

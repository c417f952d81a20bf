package com.hp.systinet.security.ssl;

import javax.net.ssl.SSLContext;

/**
 * An SSL customization: a named source of the SSL context the JVM uses by default.
 */
public interface SSLCustomizerSPI {

    String getName();

    String getDescription();

    /**
     * Creates the SSL context that becomes the JVM's default when this customization is effective.
     */
    SSLContext createSSLContext() throws Exception;
}

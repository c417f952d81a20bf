package com.hp.systinet.security.ssl.spi;

import com.hp.systinet.security.ssl.SSLCustomizerSPI;

import java.util.List;

import javax.net.ssl.SSLContext;
import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Knows the SSL customization SPIs and which one is effective. The effective name is kept in the
 * platform database; when the Spring context starts, the effective SPI becomes the JVM's default
 * SSL context.
 */
public class SSLCustomizerSPIManager {

    private static SSLCustomizerSPIManager instance;

    private final JdbcTemplate jdbc;
    private final List<SSLCustomizerSPI> spis;

    public SSLCustomizerSPIManager(DataSource dataSource, List<SSLCustomizerSPI> spis) {
        this.jdbc = new JdbcTemplate(dataSource);
        this.spis = spis;
        instance = this;
    }

    /**
     * @throws NullPointerException while no Spring context has made the manager
     */
    public static SSLCustomizerSPIManager instance() {
        if (instance == null) {
            throw new NullPointerException("SSLCustomizerSPIManager not initialized");
        }
        return instance;
    }

    public List<SSLCustomizerSPI> getSPIs() {
        return spis;
    }

    public SSLCustomizerSPI getSpiByName(String name) {
        for (SSLCustomizerSPI spi : spis) {
            if (spi.getName().equals(name)) {
                return spi;
            }
        }
        return null;
    }

    /**
     * The SPI named in the database; the default SPI when none is stored or the name is unknown.
     */
    public SSLCustomizerSPI getEffectiveSpi() {
        List<String> names = jdbc.queryForList("SELECT SPI_NAME FROM SSL_CUSTOMIZATION WHERE ID = ?", String.class, 1);
        SSLCustomizerSPI spi = names.isEmpty() ? null : getSpiByName(names.get(0));
        return spi != null ? spi : getSpiByName(DefaultSSLCustomizerSPI.NAME);
    }

    public void setEffectiveSpi(SSLCustomizerSPI spi) {
        jdbc.update("MERGE INTO SSL_CUSTOMIZATION (ID, SPI_NAME) KEY (ID) VALUES (?, ?)", 1, spi.getName());
    }

    /**
     * Makes the effective SPI's context the JVM's default SSL context.
     */
    public void applyEffectiveSpi() throws Exception {
        SSLContext.setDefault(getEffectiveSpi().createSSLContext());
    }
}

/*
 * Localized message for the security tools: a key plus optional format arguments, resolved in the
 * requested locale against the resource bundle named after this package with the suffix
 * .securitytools.
 */
package com.hp.systinet.security.tool;

import java.util.Locale;
import java.util.ResourceBundle;

import org.hp.systinet.localization.L10n;

/**
 * Custom implementation of {@link L10n} bundle for Systinet Security tools.
 */
public class SecurityToolL10n extends L10n {

    static final long serialVersionUID = 3334245778876130769L;

    private static final String BUNDLE_NAME = SecurityToolL10n.class.getPackage().getName()
            + ".securitytools";

    public SecurityToolL10n(String key) {
        super(key);
    }

    public SecurityToolL10n(String key, Object... args) {
        super(key, args);
    }

    @Override
    protected ResourceBundle getBundle(Locale locale) {
        return ResourceBundle.getBundle(BUNDLE_NAME, locale);
    }
}

package org.hp.systinet.localization;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Small replacement for the maker's localization library, which no registry serves. Written from its callers: a message
 * key with optional arguments, printed through {@link #toString()} from the subclass's bundle.
 */
public abstract class L10n implements Serializable {

    private final String key;
    private final Object[] args;

    protected L10n(String key) {
        this.key = key;
        this.args = null;
    }

    protected L10n(String key, Object... args) {
        this.key = key;
        this.args = args;
    }

    protected abstract ResourceBundle getBundle(Locale locale);

    /**
     * The bundle's message for the key in the default locale, formatted with {@link MessageFormat} when arguments were
     * given. A key the bundle lacks prints as the key.
     */
    @Override
    public String toString() {
        String message;
        try {
            message = getBundle(Locale.getDefault()).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
        return args == null ? message : MessageFormat.format(message, args);
    }
}

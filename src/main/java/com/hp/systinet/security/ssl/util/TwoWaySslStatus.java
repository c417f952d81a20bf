package com.hp.systinet.security.ssl.util;

/**
 * Whether and how an SSL server asks for a client certificate. The printed form reads well in a sentence.
 */
public enum TwoWaySslStatus {
    /** Not detected. */
    UNKNOWN("unknown"),
    /** The server did not ask for a client certificate. */
    NOT_REQUESTED("not requested"),
    /** The server asked for a client certificate but went on without one. */
    REQUESTED("requested"),
    /** The server refused to go on without a client certificate. */
    REQUIRED("required");

    private final String text;

    TwoWaySslStatus(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}

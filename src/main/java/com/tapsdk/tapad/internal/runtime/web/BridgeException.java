/*
 * Checked exception for a refused page message; it carries a code next to the message so the
 * listener can report it.
 */
package com.tapsdk.tapad.internal.runtime.web;

/**
 * A page message that the bridge refuses; code is what the listener reports.
 */
public final class BridgeException extends Exception {

    public final String code;

    public BridgeException(String code, String message) {
        super(message);
        this.code = code;
    }
}

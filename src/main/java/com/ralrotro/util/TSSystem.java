/*
 * tsAssert is plain code, not the assert statement, so the check runs whether or not assertions
 * are enabled. A false condition only prints "assertion failed", followed by ": " and the message
 * when one is given.
 */
package com.ralrotro.util;

/**
 * System helpers. An assertion here reports a failed condition on the standard error stream and
 * returns: every caller tests the asserted condition again and carries on.
 */
public final class TSSystem {
    private TSSystem() {
    }

    public static void tsAssert(boolean condition) {
        tsAssert(condition, null);
    }

    public static void tsAssert(boolean condition, String message) {
        if (!condition) {
            System.err.println("assertion failed" + (message != null ? ": " + message : ""));
        }
    }
}

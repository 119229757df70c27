/*
 * Attaches a suppressed exception through reflection; a missing method or failed invocation is
 * silently dropped.
 */
package com.quaderia.tuneflow;

import java.lang.reflect.Method;

/** Calls Throwable.addSuppressed reflectively, ignoring any failure. */
final class ThrowableCompat {
    private ThrowableCompat() {}

    static void addSuppressed(Throwable target, Throwable suppressed) {
        try {
            Method addSuppressed = Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class);
            addSuppressed.invoke(target, suppressed);
        } catch (Exception ignored) {}
    }
}

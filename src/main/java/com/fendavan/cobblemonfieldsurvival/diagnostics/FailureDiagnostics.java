/*
 * Prints a stack trace for a failed operation at most once per minute per caller-chosen key, using
 * a shared concurrent map of last report times. clear forgets every key, so the next failure for
 * each key prints again.
 */
package com.fendavan.cobblemonfieldsurvival.diagnostics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Emits throttled stack traces while preserving graceful gameplay-facing fallbacks. */
public final class FailureDiagnostics {
    private static final long DEFAULT_INTERVAL_NANOS = 60_000_000_000L;
    private static final Map<String, Long> LAST_REPORT = new ConcurrentHashMap<>();

    private FailureDiagnostics() {
    }

    public static void warn(String key, String operation, Throwable error) {
        long now = System.nanoTime();
        // The first failure for a key records its time and prints immediately.
        Long previous = LAST_REPORT.putIfAbsent(key, now);
        if (previous != null) {
            if (now - previous < DEFAULT_INTERVAL_NANOS) {
                return;
            }
            // A compare-and-replace lets only one thread claim an expired window; the other
            // threads stay silent.
            if (!LAST_REPORT.replace(key, previous, now)) {
                return;
            }
        }

        System.err.println("[Cobblemon Field Survival] " + operation
                + " failed (further reports limited to once/minute).");
        error.printStackTrace(System.err);
    }

    public static void clear() {
        LAST_REPORT.clear();
    }
}

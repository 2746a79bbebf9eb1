/*
 * Keeps each positive drain rate with the last tick it stays valid, and reports the largest rate
 * that has not expired.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import java.util.HashMap;
import java.util.Map;

/** Tracks passive drain rates with expiry ticks; the highest unexpired rate applies. */
final class PassiveBillingWindow {
    private final Map<Double, Long> expiryByRate = new HashMap<>();

    void activate(long now, long durationTicks, double rate) {
        expire(now);
        if (!Double.isFinite(rate) || rate <= 0D) return;
        // Duration is at least 1 tick, and re-activating an existing rate keeps the later expiry.
        // Example: now 100 with duration 40 lasts through tick 140, because removal needs until <
        // now.
        expiryByRate.merge(rate, now + Math.max(1L, durationTicks), Math::max);
    }

    double rate(long now) {
        expire(now);
        return expiryByRate.keySet().stream().mapToDouble(Double::doubleValue).max().orElse(0D);
    }

    private void expire(long now) {
        expiryByRate.values().removeIf(until -> until < now);
    }
}

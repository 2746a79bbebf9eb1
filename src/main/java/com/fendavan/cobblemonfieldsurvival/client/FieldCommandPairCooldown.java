/*
 * Each candidate may fill the first role, the second, or both. An ordered pair of distinct ids,
 * one holding each role, is ready only when both members are, so its wait is the larger of their
 * remaining times, with negatives counted as zero. The smallest such wait over all pairs is
 * reported.
 */
package com.fendavan.cobblemonfieldsurvival.client;

import java.util.List;

/** Finds the shortest remaining cooldown over pairs of two distinct candidates filling both roles. */
final class FieldCommandPairCooldown {
    private FieldCommandPairCooldown() {}

    record Candidate<T>(T id, boolean firstRole, boolean secondRole, long remainingMillis) {}

    record Status(boolean participantsAvailable, long cooldownSeconds) {}

    static <T> Status resolve(List<Candidate<T>> candidates) {
        if (candidates == null || candidates.isEmpty()) return new Status(false, 0L);
        long shortestPair = Long.MAX_VALUE;
        for (Candidate<T> first : candidates) {
            if (!first.firstRole()) continue;
            for (Candidate<T> second : candidates) {
                if (!second.secondRole() || first.id().equals(second.id())) continue;
                shortestPair = Math.min(shortestPair, Math.max(
                        Math.max(0L, first.remainingMillis()), Math.max(0L, second.remainingMillis())));
            }
        }
        // Milliseconds round up to seconds: 1 ms and 1000 ms give 1, and 1001 ms gives 2. With no
        // valid pair, including a lone candidate holding both roles, participants are reported
        // unavailable.
        return shortestPair == Long.MAX_VALUE
                ? new Status(false, 0L)
                : new Status(true, (shortestPair + 999L) / 1000L);
    }
}

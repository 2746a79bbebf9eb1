/*
 * Immutable running-best accumulator: start from NONE, fold candidates through consider, then
 * clamp the winner with capped.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import java.util.UUID;

record ScoredPassiveProvider(UUID pokemonUuid, double value) {
    static final ScoredPassiveProvider NONE = new ScoredPassiveProvider(null, 0.0);

    ScoredPassiveProvider consider(UUID candidate, double effect) {
        // Only a strictly higher, finite effect with a non-null UUID replaces the current best, so
        // ties keep the earlier provider. NaN is always rejected.
        return candidate != null && Double.isFinite(effect) && effect > value
                ? new ScoredPassiveProvider(candidate, effect) : this;
    }

    ScoredPassiveProvider capped(double maximum) {
        // Clamps into [0, maximum]: a value of 1.4 capped at 1.0 becomes 1.0.
        return new ScoredPassiveProvider(pokemonUuid, Math.max(0.0, Math.min(value, maximum)));
    }
}

/*
 * Adds every channel's value into one total; a null map yields 0.0, while a null value inside it
 * fails on unboxing.
 */
package com.fendavan.cobblemonfieldsurvival.integration;

import java.util.Map;

/** Sums the climate contributions of all channels. */
public final class ClimateContributionRules {
    private ClimateContributionRules() {}

    public static double combined(Map<?, Double> channels) {
        if (channels == null) return 0.0;
        return channels.values().stream().mapToDouble(Double::doubleValue).sum();
    }
}

/*
 * Turns a proficiency value into a four-entry rarity distribution for fishing, foraging or mining,
 * and can sample a rarity index from 0 to 3 from it. Each table row is the distribution at the
 * matching POINTS entry. interpolate blends the two rows around the proficiency linearly, and roll
 * picks an index by walking the running sum.
 */
package com.fendavan.cobblemonfieldsurvival;

import java.util.concurrent.ThreadLocalRandom;

final class ProfessionLootCurve {
    /**
     * Proficiency knots. They must stay ascending and match each table's row count one to one.
     */
    private static final double[] POINTS = {0.0, 0.25, 0.5, 0.8, 1.0, 1.25, 1.5};

    /**
     * Every row in all three tables sums to 1.0, so any linear blend of two rows does too.
     */
    private static final double[][] FISHING = {
        {0.750, 0.200, 0.045, 0.005},
        {0.650, 0.250, 0.080, 0.020},
        {0.500, 0.300, 0.150, 0.050},
        {0.350, 0.320, 0.230, 0.100},
        {0.250, 0.300, 0.280, 0.170},
        {0.150, 0.250, 0.350, 0.250},
        {0.100, 0.200, 0.400, 0.300}
    };

    private static final double[][] FORAGING = {
        {0.800, 0.170, 0.028, 0.002},
        {0.700, 0.220, 0.070, 0.010},
        {0.550, 0.300, 0.120, 0.030},
        {0.400, 0.320, 0.210, 0.070},
        {0.300, 0.310, 0.270, 0.120},
        {0.220, 0.280, 0.330, 0.170},
        {0.150, 0.250, 0.380, 0.220}
    };

    private static final double[][] MINING = {
        {0.775, 0.200, 0.024, 0.001},
        {0.720, 0.220, 0.055, 0.005},
        {0.650, 0.250, 0.090, 0.010},
        {0.550, 0.280, 0.150, 0.020},
        {0.480, 0.300, 0.190, 0.030},
        {0.400, 0.310, 0.250, 0.040},
        {0.320, 0.330, 0.300, 0.050}
    };

    private ProfessionLootCurve() {
    }

    static double fishingBonusChance(final double proficiency) {
        // A quadratic ease from 0.04 at proficiency 0 or below to 0.25 at 1.5 or above. For
        // example, 0.75 gives t = 0.5 and 0.04 + 0.21 × 0.25 = 0.0925.
        final double t = clamp(proficiency / 1.5, 0.0, 1.0);
        return 0.04 + 0.21 * t * t;
    }

    static int fishingRarity(final double proficiency) {
        return roll(interpolate(FISHING, proficiency));
    }

    static int foragingRarity(final double proficiency) {
        return roll(interpolate(FORAGING, proficiency));
    }

    static int miningRarity(final double proficiency) {
        return roll(interpolate(MINING, proficiency));
    }

    /**
     * interpolate always builds a new array or returns a clone, so callers may change the result
     * without touching the tables.
     */
    static double[] fishingDistribution(final double proficiency) {
        return interpolate(FISHING, proficiency);
    }

    static double[] foragingDistribution(final double proficiency) {
        return interpolate(FORAGING, proficiency);
    }

    static double[] miningDistribution(final double proficiency) {
        return interpolate(MINING, proficiency);
    }

    /**
     * Picks the first index where the running sum passes a uniform value in [0, 1). The final
     * return covers a sum that falls just short of the value through rounding.
     */
    private static int roll(final double[] distribution) {
        final double value = ThreadLocalRandom.current().nextDouble();
        double cumulative = 0.0;
        for (int rarity = 0; rarity < distribution.length; rarity++) {
            cumulative += distribution[rarity];
            if (value < cumulative) {
                return rarity;
            }
        }
        return distribution.length - 1;
    }

    private static double[] interpolate(final double[][] values, final double proficiency) {
        // Non-finite input is treated as 0, then clamped to [0, 1.5].
        final double p = clamp(Double.isFinite(proficiency) ? proficiency : 0.0, POINTS[0], POINTS[POINTS.length - 1]);
        // Finds the first knot at or above p. For p = 0.65, the loop stops at upper = 3 (0.8), so
        // lower = 2 and t = (0.65 − 0.5) / 0.3 = 0.5. The fishing common chance is then 0.5 +
        // (0.35 − 0.5) × 0.5 = 0.425.
        int upper = 1;
        while (upper < POINTS.length && p > POINTS[upper]) {
            upper++;
        }
        if (upper >= POINTS.length) {
            return values[values.length - 1].clone();
        }
        final int lower = upper - 1;
        final double t = (p - POINTS[lower]) / (POINTS[upper] - POINTS[lower]);
        // Four slots to match the table columns.
        final double[] result = new double[4];
        for (int i = 0; i < result.length; i++) {
            result[i] = values[lower][i] + (values[upper][i] - values[lower][i]) * t;
        }
        return result;
    }

    private static double clamp(final double value, final double minimum, final double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}

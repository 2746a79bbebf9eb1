/*
 * Gives each Pokemon a fixed aptitude modifier derived from its UUID, scales values by 1 +
 * modifier, and labels the modifier with a tier.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import java.util.Locale;
import java.util.UUID;

public record FieldAptitude(double modifier) {
    public static FieldAptitude fromUuid(UUID uuid) {
        // Mixes both UUID halves with fixed constants, shifts and multiplies, so a given UUID
        // lands on the same fraction of the range each time while nearby UUIDs spread apart.
        long mixed = uuid.getMostSignificantBits()
                ^ Long.rotateLeft(uuid.getLeastSignificantBits(), 29)
                ^ 0x9E3779B97F4A7C15L;
        mixed ^= mixed >>> 30;
        mixed *= 0xBF58476D1CE4E5B9L;
        mixed ^= mixed >>> 27;
        mixed *= 0x94D049BB133111EBL;
        mixed ^= mixed >>> 31;

        FieldProgressionConfig config = FieldProgressionConfig.get();
        // Swapping keeps the range valid when the config's minimum exceeds its maximum.
        double min = Math.min(config.aptitudeMinimum, config.aptitudeMaximum);
        double max = Math.max(config.aptitudeMinimum, config.aptitudeMaximum);
        // Clearing the sign bit gives a fraction from 0 to 1; with a range of -0.15 to 0.15, a
        // fraction of 0.5 yields 0.
        long positive = mixed & Long.MAX_VALUE;
        double unit = positive / (double) Long.MAX_VALUE;
        return new FieldAptitude(min + (max - min) * unit);
    }

    public double apply(double base) {
        return base * (1.0 + modifier);
    }

    /**
     * Boundaries: exactly -10% is Poor, -7% is Below Average, exactly 5% is Talented, and 10% or
     * more is Gifted.
     */
    public String tier() {
        double percent = modifier * 100.0;
        if (percent <= -10.0) {
            return "Poor";
        }
        if (percent < -5.0) {
            return "Below Average";
        }
        if (percent < 5.0) {
            return "Average";
        }
        if (percent < 10.0) {
            return "Talented";
        }
        return "Gifted";
    }

    public String display() {
        // A modifier of 0.062 shows as Talented (+6.2%); Locale.ROOT keeps the decimal point
        // fixed.
        return String.format(Locale.ROOT, "%s (%+.1f%%)", tier(), modifier * 100.0);
    }
}

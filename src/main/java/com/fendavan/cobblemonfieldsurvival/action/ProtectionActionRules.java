package com.fendavan.cobblemonfieldsurvival.action;

import com.fendavan.cobblemonfieldsurvival.field.IndividualFieldSkillScaling;

/** Multiplier rules scaled by a Pokemon's Protection skill. */
public final class ProtectionActionRules {

    private ProtectionActionRules() {
    }

    /** Stamina cost multiplier, scaled between 1.0 and 0.8 by Protection skill. */
    public static double staminaMultiplier(double normalizedProtection) {
        return IndividualFieldSkillScaling.scale(normalizedProtection, 1.0, 0.8, 0.75);
    }

    /** The larger of the per-hit and per-second costs, scaled by the stamina multiplier. */
    public static double startingStamina(
            double basePerHit,
            double baseExhaustion,
            double normalizedProtection
    ) {
        double base = Math.max(0.0, basePerHit);
        double perSecond = Math.max(0.0, baseExhaustion);
        // Takes the larger cost, not the sum. For example, 4 per hit and 6 per second gives 6
        // times the multiplier. Negative inputs count as zero.
        return Math.max(base, perSecond) * staminaMultiplier(normalizedProtection);
    }

    /** Defensive radius multiplier, scaled between 1.0 and 1.25 by Protection skill. */
    public static double radiusMultiplier(double normalizedProtection) {
        return IndividualFieldSkillScaling.scale(normalizedProtection, 1.0, 1.25, 1.3);
    }

    /** Cadence uses the same multiplier as the radius. */
    public static double cadenceMultiplier(double normalizedProtection) {
        // Any change to the radius scaling changes cadence as well.
        return radiusMultiplier(normalizedProtection);
    }

}

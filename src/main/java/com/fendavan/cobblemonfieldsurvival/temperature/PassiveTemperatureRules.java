/*
 * Stateless helpers that turn raw inputs into numbers or yes/no answers: a passive resistance
 * scaled from a field bonus, whether warming or cooling a target is worth doing, and an output
 * multiplier that steps down as stamina runs low.
 */
package com.fendavan.cobblemonfieldsurvival.temperature;

/** Pure passive-resistance and manual-support rules. */
public final class PassiveTemperatureRules {
    private PassiveTemperatureRules() {
    }

    /**
     * Blends linearly from minimum to maximum by the bonus clamped to 0..1, e.g. bonus 0.5, min
     * 0.1, max 0.3 gives 0.2; a non-positive or non-finite bonus gives 0, and a maximum below the
     * minimum collapses to the minimum.
     */
    public static double resistance(double fieldBonus, double minimum, double maximum) {
        if (fieldBonus <= 0.0 || !Double.isFinite(fieldBonus)) {
            return 0.0;
        }
        double clampedMin = Math.max(0.0, minimum);
        double clampedMax = Math.max(clampedMin, maximum);
        return clampedMin + (clampedMax - clampedMin) * Math.max(0.0, Math.min(1.0, fieldBonus));
    }

    /**
     * Targets from 19.999 to 20.001 make neither warming nor cooling useful.
     */
    public static boolean warmingUseful(double targetTemperature) {
        return targetTemperature < 19.999;
    }

    public static boolean coolingUseful(double targetTemperature) {
        return targetTemperature > 20.001;
    }

    public static double tiredOutputMultiplier(boolean staminaEnabled, boolean scaleWhenTired,
                                               double stamina, double maximumStamina) {
        if (!staminaEnabled || !scaleWhenTired) {
            return 1.0;
        }
        // A non-positive maximum counts as full stamina; e.g. 3 of 10 gives ratio 0.3 and
        // multiplier 0.75.
        double ratio = maximumStamina <= 0.0 ? 1.0 : stamina / maximumStamina;
        if (ratio >= 0.5) return 1.0;
        if (ratio >= 0.2) return 0.75;
        return 0.4;
    }
}

/*
 * Pure math that turns a normalised skill into a processing speed multiplier and spreads a
 * fractional multiplier over game ticks.
 */
package com.fendavan.cobblemonfieldsurvival.processing;

public final class OrdinaryProcessingRules {
    private OrdinaryProcessingRules() {
    }

    /**
     * Skill is clamped to 0..1.25 (non-finite becomes 0). From 0 to 1 it interpolates base to
     * normalMax; above 1 it continues to shinyMax. With defaults 0.67/1.00/1.05: skill 0.5 gives
     * 0.835 and skill 1.25 gives 1.05.
     */
    public static double multiplier(double normalizedSkill, double base, double normalMax, double shinyMax) {
        double skill = Double.isFinite(normalizedSkill) ? Math.max(0, Math.min(1.25, normalizedSkill)) : 0;
        if (skill <= 1.); else return normalMax + (shinyMax - normalMax) * ((skill - 1.) / .25);
        return base + (normalMax - base) * skill;
    }

    // Lets a fraction of ticks through: true whenever the scaled tick count crosses an integer boundary.
    public static boolean permit(long gameTime, int phase, double multiplier) {
        // Example with multiplier 0.5: t=0 gives floor 0 vs 0 (blocked), t=1 gives 1 vs 0
        // (allowed), so every other tick passes. The phase, masked to 0..255, shifts which ticks
        // those are.
        if (multiplier >= 1.) return true;
        else if (multiplier <= 0 || !Double.isFinite(multiplier)) return false;
        else {
            long t = Math.max(0, gameTime) + (phase & 255);
            return (long) Math.floor((t + 1) * multiplier) > (long) Math.floor(t * multiplier);
        }
    }

}

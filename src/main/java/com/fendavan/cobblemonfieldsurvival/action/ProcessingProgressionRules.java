/*
 * Maps a normalized skill in 0..1 to speed and stamina multipliers centred on 1.0, where speed
 * rises by the same amount that stamina cost falls.
 */
package com.fendavan.cobblemonfieldsurvival.action;

/** Pokemon-scoped item-processing skill curves; a mid-range skill yields a multiplier of 1.0. */
public final class ProcessingProgressionRules {

    private ProcessingProgressionRules() {
    }

    public static double speed(double normalizedSkill, double maximumBenefit) {
        return 1.0 + signed(normalizedSkill) * boundedSwing(maximumBenefit);
    }

    public static double stamina(double normalizedSkill, double maximumBenefit) {
        return 1.0 - signed(normalizedSkill) * boundedSwing(maximumBenefit);
    }

    private static double signed(double normalizedSkill) {
        double safe = Double.isFinite(normalizedSkill)
                ? Math.max(0.0, Math.min(1.0, normalizedSkill))
                : 0.0;
        // Maps 0..1 onto -1..1; skill 0.75 with benefit 0.2 gives speed 1.1 and stamina 0.9.
        return safe * 2.0 - 1.0;
    }

    private static double boundedSwing(double maximumBenefit) {
        // The cap of 0.75 keeps both multipliers within 0.25..1.75.
        return Double.isFinite(maximumBenefit)
                ? Math.max(0.0, Math.min(0.75, maximumBenefit))
                : 0.15;
    }

}

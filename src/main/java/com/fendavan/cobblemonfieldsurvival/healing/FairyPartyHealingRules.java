package com.fendavan.cobblemonfieldsurvival.healing;

/** Pure formulas used by Fairy party healing. */
public final class FairyPartyHealingRules {
    private FairyPartyHealingRules() {
    }

    /** Maps the clamped skill (0..1.25) onto the healing fraction; above 1.0 it scales towards the shiny maximum. */
    public static double fraction(double normalizedPreservation, double minimum,
            double maximum, double shinyMaximum) {
        // Non-finite skill counts as zero. With defaults 0.20/0.60/0.65, skill 0.5 gives 0.40 and
        // skill 1.25 gives 0.65.
        double skill = Double.isFinite(normalizedPreservation)
                ? Math.max(0.0, Math.min(1.25, normalizedPreservation))
                : 0.0;
        if (skill <= 1.0) {
            return minimum + (maximum - minimum) * skill;
        }
        return maximum + (shinyMaximum - maximum) * ((skill - 1.0) / 0.25);
    }

    /** Restores at least one HP when the mon is injured, without exceeding max. */
    public static int healedHealth(int current, int maximum, double fraction) {
        // Fainted or full mons, and a maximum of zero or less, are returned unchanged, with
        // negative health raised to 0.
        if (maximum <= 0 || current <= 0 || current >= maximum) {
            return Math.max(0, current);
        }
        // Rounds up: max 20 at 0.2 heals 4, and max 3 at 0.1 still heals 1.
        int amount = Math.max(1, (int) Math.ceil(maximum * Math.max(0.0, fraction)));
        return Math.min(maximum, current + amount);
    }
}

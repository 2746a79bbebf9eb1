package com.fendavan.cobblemonfieldsurvival.action;

/** Converts a Pokémon's stat preservation into field-action recovery and cost values. */
public final class StaminaRecoveryScaling {
    private StaminaRecoveryScaling() {}

    public record Values(double recovery, double cost) {}

    /** Maps a 0.0-1.0 preservation ratio; values outside the range are clamped. Non-finite input counts as 0. */
    public static Values values(double preservation, double recoveryAtZero, double recoveryAtMax,
                                double costAtZero, double costAtMax) {
        double normalized = Double.isFinite(preservation) ? Math.max(0.0, Math.min(1.0, preservation)) : 0.0;
        // Recovery is rounded to a whole number and cost is not. For example, 2 to 7 at
        // preservation 0.5 gives 4.5, which rounds to 5.
        double recovery = Math.round(recoveryAtZero + (recoveryAtMax - recoveryAtZero) * normalized);
        double cost = costAtZero + (costAtMax - costAtZero) * normalized;
        return new Values(Math.max(0.0, recovery), Math.max(0.0, cost));
    }

    /** Splits a total across equal pulses so that the pulses add up to the total. */
    public static double pulse(double total, int pulse, int pulses) {
        // Pulse numbers start at 1. A total, pulse count or pulse number of zero or less gives no
        // amount.
        if (total <= 0.0 || pulses <= 0 || pulse <= 0) return 0.0;
        int completed = Math.min(pulse, pulses);
        // Each pulse is the difference between two running shares, so pulses 1..n add up to the
        // total. For example, total 10 over 3 pulses gives 3.333 each. A pulse past the count gets
        // the last pulse's share again.
        return (total * completed / pulses) - (total * (completed - 1) / pulses);
    }
}

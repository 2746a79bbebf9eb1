package com.fendavan.cobblemonfieldsurvival.action;

/** Stamina, temperature and duration tuning for the Icy Wind command. */
public final class IcyWindRules {

    public static final double STAMINA_COST = 15.0;
    public static final double TEMPERATURE_MODIFIER = -16.0;

    private IcyWindRules() {
    }

    /**
     * Maps action power 0.6 or less to 10 seconds and 3.35 or more to 30; 1.975 gives 20.
     */
    public static int durationSeconds(double actionPower) {
        double normalized = Math.max(0.0, Math.min(1.0, (actionPower - 0.6) / 2.75));
        return (int) Math.round(10.0 + normalized * 20.0);
    }
}

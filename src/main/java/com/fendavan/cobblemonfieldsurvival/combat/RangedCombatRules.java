/*
 * Chooses how often a ranged attack fires and whether it uses an authored projectile, from flags
 * and configured intervals alone.
 */
package com.fendavan.cobblemonfieldsurvival.combat;

/** Pure cadence and authored-special decisions for ranged combat. */
public final class RangedCombatRules {
    private static final int AUTHORED_SPECIAL_MINIMUM_INTERVAL = 60;

    private RangedCombatRules() {
    }

    public static int interval(boolean stream, int streamInterval, int projectileInterval, boolean authoredSpecial) {
        int configuredInterval = stream ? streamInterval : projectileInterval;
        int safeInterval = Math.max(1, configuredInterval);
        // Only projectile attacks with an authored special are held to at least 60, so interval 20
        // becomes 60 and 90 stays 90.
        if (!stream && authoredSpecial) {
            return Math.max(safeInterval, AUTHORED_SPECIAL_MINIMUM_INTERVAL);
        }
        return safeInterval;
    }

    /**
     * Stream attacks and the moves aerialace and rockthrow never use the authored projectile.
     */
    public static boolean usesAuthoredProjectile(String move, boolean stream, boolean authoredSpecial) {
        return !stream
                && authoredSpecial
                && !"aerialace".equals(move)
                && !"rockthrow".equals(move);
    }
}

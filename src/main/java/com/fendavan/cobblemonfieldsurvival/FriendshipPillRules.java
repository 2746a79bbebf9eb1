/*
 * Pills apply below 50 friendship and set it to 50; otherwise result only clamps to 0..255 (30→50,
 * 300→255).
 */
package com.fendavan.cobblemonfieldsurvival;

public final class FriendshipPillRules {
    private FriendshipPillRules() {
    }

    public static boolean canUse(int friendship) {
        return friendship < 50;
    }

    public static int result(int friendship) {
        return canUse(friendship) ? 50 : Math.max(0, Math.min(255, friendship));
    }
}

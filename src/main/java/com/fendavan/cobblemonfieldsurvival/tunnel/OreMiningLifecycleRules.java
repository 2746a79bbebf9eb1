/*
 * Small pure decisions for the ore-mining lifecycle: when low stamina forces a return, what a
 * finished scan leads to, and how the worker gets back to the owner.
 */
package com.fendavan.cobblemonfieldsurvival.tunnel;

public final class OreMiningLifecycleRules {

    public static final double RETURN_STAMINA_FRACTION = 0.10D;

    private OreMiningLifecycleRules() {
    }

    /**
     * True only when stamina is enabled, both values are finite, maximum is positive and current
     * is at most 10% of it; for example 20 of 200 returns, 21 does not.
     */
    public static boolean shouldReturnForStamina(boolean staminaEnabled, double current, double maximum) {
        return staminaEnabled
                && Double.isFinite(current)
                && Double.isFinite(maximum)
                && maximum > 0.0D
                && current <= maximum * RETURN_STAMINA_FRACTION;
    }

    public static ScanOutcome completedScan(boolean complete, boolean foundTarget) {
        if (!complete) {
            return ScanOutcome.CONTINUE_SCAN;
        }
        return foundTarget ? ScanOutcome.PREPARE_VEIN : ScanOutcome.RETURN_NO_ORE;
    }

    public static ReturnOutcome returnOutcome(boolean providerAvailable, boolean sameDimension, boolean ownerInRange) {
        return providerAvailable && sameDimension && ownerInRange
                ? ReturnOutcome.NAVIGATE_TO_OWNER
                : ReturnOutcome.EMERGENCY_DELIVERY;
    }

    public enum ScanOutcome {
        CONTINUE_SCAN,
        PREPARE_VEIN,
        RETURN_NO_ORE
    }

    public enum ReturnOutcome {
        NAVIGATE_TO_OWNER,
        EMERGENCY_DELIVERY
    }
}

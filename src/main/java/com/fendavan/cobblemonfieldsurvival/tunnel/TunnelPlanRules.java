/*
 * Resolves plan-dependent numbers and labels: when an excavation plan exists, its own steps decide
 * block and step counts; otherwise the legacy width, height and configured limit are used.
 */
package com.fendavan.cobblemonfieldsurvival.tunnel;

/** Server plans win over every selected-mode fallback. */
public final class TunnelPlanRules {
    private TunnelPlanRules() { }

    public static int blockCount(TunnelExcavationPlan plan, int step, int legacyWidth, int legacyHeight) {
        // A step index outside the plan also falls back: step 5 of a 3-step plan with a 2 by 2
        // legacy size gives 4.
        return plan != null && step >= 0 && step < plan.steps().size()
                ? plan.steps().get(step).blocks().size() : legacyWidth * legacyHeight;
    }

    public static int stepLimit(TunnelExcavationPlan plan, int configuredLegacyLimit) {
        // A plan's own length overrides any configured limit.
        return plan == null ? configuredLegacyLimit : plan.steps().size();
    }

    public static String modeName(TunnelMode mode) {
        return switch (mode) {
            case FORWARD -> "tunnel";
            case STRAIGHT_STAIRCASE -> "straight staircase";
            case ORE_MINING -> "ore vein";
        };
    }
}

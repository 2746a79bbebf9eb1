/*
 * Maps a requested mode and the availability of the two mods to the provider id to use; an
 * unavailable explicit choice yields NONE rather than trying the other mod.
 */
package com.fendavan.cobblemonfieldsurvival.integration;

public final class SurvivalProviderSelectionRules {
    private SurvivalProviderSelectionRules() {}

    public static String select(String requested, boolean lsoAvailable, boolean tanAvailable) {
        return switch (requested) {
            case "NONE" -> "NONE";
            case "LEGENDARY_SURVIVAL_OVERHAUL" -> lsoAvailable ? "LEGENDARY_SURVIVAL_OVERHAUL" : "NONE";
            case "TOUGH_AS_NAILS" -> tanAvailable ? "TOUGH_AS_NAILS" : "NONE";
            // AUTO and any unrecognized value prefer the lso id, then the tan id, then NONE; a
            // null requested throws NullPointerException.
            default -> lsoAvailable ? "LEGENDARY_SURVIVAL_OVERHAUL" : tanAvailable ? "TOUGH_AS_NAILS" : "NONE";
        };
    }
}

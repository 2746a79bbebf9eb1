/*
 * Classifies a resting spot by shelter and nearby heat, maps each status to a player-facing
 * message, and recognises lit campfires from a block id and its state text.
 */
package com.fendavan.cobblemonfieldsurvival.rest;

import java.util.Locale;

public final class RestEnvironmentRules {
    public enum Status { VALID, EXPOSED, NO_HEAT }

    private RestEnvironmentRules() {
    }

    public static Status status(boolean shelterRequired, boolean sheltered, boolean nearbyLitCampfire) {
        // Exposure is checked first, so an unsheltered spot that also lacks a fire reports
        // EXPOSED.
        if (shelterRequired && !sheltered) return Status.EXPOSED;
        return nearbyLitCampfire ? Status.VALID : Status.NO_HEAT;
    }

    public static String failureReason(Status status) {
        return switch (status) {
            // VALID still maps to a message so the switch covers every status.
            case VALID -> "the resting conditions are not valid.";
            case EXPOSED -> "this position is exposed to the sky; find a covered refuge.";
            case NO_HEAT -> "no lit campfire is nearby.";
        };
    }

    public static boolean isLitCampfire(String blockId, String stateDescription) {
        boolean campfire = "minecraft:campfire".equals(blockId) || "minecraft:soul_campfire".equals(blockId);
        // Matches case-insensitively on the state text; a null description counts as unlit.
        return campfire && stateDescription != null && stateDescription.toLowerCase(Locale.ROOT).contains("lit=true");
    }
}

/*
 * Supplies ordered lists of animation names for idle stance, ranged moves and melee moves, the
 * most specific name first. A caller flag saying the species has an authored special or physical
 * animation cuts the list to that one generic name. Several known move identifiers get hand-picked
 * chains, and other moves get generic category names.
 */
package com.fendavan.cobblemonfieldsurvival.combat;

import java.util.List;

/** Ordered animation name candidates for field combat. */
public final class FieldCombatAnimationRules {
    private FieldCombatAnimationRules() {
    }

    public static List<String> stanceCandidates() {
        return List.of("battle_idle", "idle");
    }

    public static List<String> rangedCandidates(String move, boolean authoredSpecial) {
        if (authoredSpecial) {
            return List.of("special");
        }
        // The move is matched exactly, so it must already be a lowercase identifier without spaces
        // or namespace, and a null move throws NullPointerException here.
        return switch (move) {
            case "watergun" -> List.of("watergun", "spray", "beam", "special");
            case "flamethrower" -> List.of("flamethrower", "fire", "spray", "special", "recoil");
            case "razorleaf" -> List.of("razorleaf", "grass", "special");
            case "icebeam" -> List.of("icebeam", "beam", "special");
            case "confusion" -> List.of("confusion", "psychic", "special");
            case "psybeam" -> List.of("psybeam", "beam", "special");
            // rockthrow tries bulldoze and physical-style names before special.
            case "rockthrow" -> List.of("bulldoze", "physical", "headbutt", "tackle", "special");
            // An unknown ranged move tries its own name first, then the three generic categories.
            default -> List.of(move, "special", "physical", "status");
        };
    }

    public static List<String> meleeCandidates(String move, boolean authoredPhysical) {
        if (authoredPhysical) {
            return List.of("physical");
        }
        return switch (move) {
            case "closecombat" -> List.of("closecombat", "physical", "tackle", "charge", "blunt");
            case "quickattack" -> List.of("quickattack", "physical", "tackle", "charge", "blunt");
            case "bulldoze" -> List.of("bulldoze", "physical", "headbutt", "tackle", "special");
            // An unknown melee move never tries its own name.
            default -> List.of("physical", "tackle", "charge", "blunt");
        };
    }
}

/*
 * Picks one melee move and at most one ranged move for a Pokemon from its species, its list of
 * type names and an authored physical or special flag, and maps level and action power onto damage
 * values. Each selector checks species overrides first and then type rules in a fixed order, so
 * the first matching rule wins. melee always returns a profile, falling back to Tackle, while
 * ranged can return null, meaning no ranged attack. All methods are static and keep no state.
 */
package com.fendavan.cobblemonfieldsurvival.combat;

import java.util.ArrayList;
import java.util.List;

/**
 * Combat move profiles by species and type, and the damage curve.
 */
public final class FieldCombatProfiles {
    public record Melee(String displayName, String moveName, String soundName) {
    }

    /**
     * As built in ranged below, stream is true only for Water Gun, Ice Beam, Flamethrower and Blue
     * Flamethrower, and only Aerial Ace and Flash Cannon carry empty particle names.
     */
    public record Ranged(String displayName, String moveName, boolean stream,
                         String actorParticle, String targetParticle, String soundName,
                         double travelSeconds) {
    }

    private FieldCombatProfiles() {
    }

    /**
     * types must not be null, since contains is called on it. Example: types [bug, flying] with
     * authoredPhysical true skip the bug rule and land on Quick Attack, while the same types with
     * authoredPhysical false get Tackle from the bug rule.
     */
    public static Melee melee(String species, List<String> types, boolean authoredPhysical) {
        if ("poliwrath".equals(species)) {
            return new Melee("Ice Punch", "icepunch", "impact.ice");
        }
        if (authoredPhysical && types.contains("fighting")) {
            return new Melee("Physical Attack", "physical", "impact.fighting");
        }
        if (types.contains("fighting")) {
            return new Melee("Close Combat", "closecombat", "move.closecombat.actor");
        }
        if (types.contains("bug") && !authoredPhysical) {
            return new Melee("Tackle", "tackle", "move.tackle.actor");
        }
        if (types.contains("flying")) {
            return new Melee("Quick Attack", "quickattack", "move.quickattack.actor");
        }
        if (types.contains("rock")) {
            return new Melee("Bulldoze", "bulldoze", "move.bulldoze.actor");
        }
        return new Melee("Tackle", "tackle", "move.tackle.actor");
    }

    /**
     * The species checks run before the fighting check, so a listed species keeps its move
     * whatever its types. Fighting types and Ceruledge get null, meaning no ranged move.
     */
    public static Ranged ranged(String species, List<String> types, boolean authoredSpecial) {
        if ("poliwrath".equals(species)) {
            return new Ranged("Water Gun", "watergun", true, "watergun_actor",
                    "watergun_target", "move.watergun.actor", 0.35);
        }
        if (List.of("beldum", "metang", "metagross", "wobbuffet", "bronzong").contains(species)) {
            return new Ranged("Psybeam", "psybeam", false, "psybeam_actorpilot",
                    "psybeam_target", "move.psybeam.actor", 0.20);
        }
        if (types.contains("fighting") || "ceruledge".equals(species)) {
            return null;
        }
        if (types.contains("bug") && !authoredSpecial) {
            return new Ranged("String Shot", "stringshot", false, "stringshot_actor",
                    "stringshot_target1", "move.stringshot.actor", 0.15);
        }
        // "normal" is tried last when the species has another type.
        List<String> preference = new ArrayList<>(types);
        // The copy lets normal be moved without changing the caller's list, which may be
        // immutable. remove drops only the first normal and returns false when none is present.
        // Example: [normal, fire] becomes [fire, normal] and yields Flamethrower, while a lone
        // [normal] still yields Rock Throw.
        if (preference.size() > 1 && preference.remove("normal")) {
            preference.add("normal");
        }
        // The first type in preference order that has a case wins. A type without a case gives
        // null and the loop moves on, and if no type matches the method returns null.
        for (String type : preference) {
            Ranged ability = switch (type) {
                case "fire" -> new Ranged("Flamethrower", "flamethrower", true,
                        "flamethrower_actor", "flamethrower_target", "move.flamethrower.actor", 0.20);
                case "water" -> new Ranged("Water Gun", "watergun", true,
                        "watergun_actor", "watergun_target", "move.watergun.actor", 0.35);
                case "grass" -> new Ranged("Razor Leaf", "razorleaf", false,
                        "razorleaf_actor", "razorleaf_target", "move.razorleaf.actor_1", 0.20);
                case "flying" -> new Ranged("Aerial Ace", "aerialace", false,
                        "", "", "move.aerialace.actor", 0.75);
                case "poison" -> new Ranged("Sludge Bomb", "sludgebomb", false,
                        "sludgebomb_actor", "sludgebomb_target", "move.sludgebomb.actor", 0.25);
                case "rock", "ground", "normal" -> new Ranged("Rock Throw", "rockthrow", false,
                        "rockthrow_actor", "rockthrow_target", "move.rockthrow.actor", 0.55);
                case "ice" -> new Ranged("Ice Beam", "icebeam", true,
                        "icebeam_actorpilot", "icebeam_target", "move.icebeam.actor", 0.25);
                case "electric" -> new Ranged("Thunder Shock", "thundershock", false,
                        "thundershock_actor", "thundershock_target", "move.thundershock.actor", 0.25);
                case "psychic" -> new Ranged("Psybeam", "psybeam", false,
                        "psybeam_actorpilot", "psybeam_target", "move.psybeam.actor", 0.20);
                case "bug" -> new Ranged("String Shot", "stringshot", false,
                        "stringshot_actor", "stringshot_target1", "move.stringshot.actor", 0.15);
                case "steel" -> new Ranged("Flash Cannon", "flashcannon", false,
                        "", "", "move.flashcannon.actor", 0.50);
                // Dragon reuses the flamethrower move name, so rules keyed on that name also apply
                // to it, such as the three-second fire in FieldCombatImpactRules and the 30-tick
                // startup.
                case "dragon" -> new Ranged("Blue Flamethrower", "flamethrower", true,
                        "flamethrower_actor", "flamethrower_target", "move.flamethrower.actor", 0.20);
                case "fairy" -> new Ranged("Sing", "sing", false,
                        "sing_actorwave", "sing_target", "move.sing.actor", 0.15);
                case "ghost", "dark" -> new Ranged("Shadow Ball", "shadowball", false,
                        "shadowball_actorlaunch", "shadowball_targetimpact",
                        "move.shadowball.actor", 0.30);
                default -> null;
            };
            if (ability != null) {
                return ability;
            }
        }
        return null;
    }

    /** Damage interpolated between level markers; level is clamped to 1..100. */
    public static double damageForLevel(int level) {
        level = Math.max(1, Math.min(100, level));
        int[] levels = new int[]{1, 5, 10, 20, 30, 40, 50, 60, 75, 100};
        double[] damage = new double[]{1.0, 1.5, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 10.0};
        // Finds the first marker at or above the level and interpolates from the previous marker.
        // Example: level 25 stops at marker 30, progress (25 - 20) / 10 = 0.5, damage 3.0 + 0.5 *
        // 1.0 = 3.5. Level 1 gives 1.0 and level 100 gives 10.0.
        for (int index = 1; index < levels.length; index++) {
            if (level <= levels[index]) {
                double progress = (double) (level - levels[index - 1])
                        / (levels[index] - levels[index - 1]);
                return damage[index - 1]
                        + progress * (damage[index] - damage[index - 1]);
            }
        }
        return 10.0;
    }

    /** 0 at 0.6 or below, 1.0 at 3.35 or above, linear between. */
    public static double normalizedPower(double actionPower) {
        double clamped = Math.max(0.5, actionPower);
        // Example: actionPower 1.975 gives (1.975 - 0.6) / 2.75 = 0.5.
        return Math.max(0.0, Math.min(1.0, (clamped - 0.6) / 2.75));
    }
}

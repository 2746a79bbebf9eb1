package com.fendavan.cobblemonfieldsurvival.combat;

import java.util.List;

/**
 * Pure side-effect rules for field move impacts.
 */
public final class FieldCombatImpactRules {
    private FieldCombatImpactRules() {
    }

    /** Fire duration in Minecraft ticks. Only Flamethrower sets targets ablaze. */
    public static int fireTicks(String move) {
        // 20 * 3 = 60 ticks, three seconds at 20 ticks per second. Any other move, including null,
        // gives 0.
        return "flamethrower".equals(move) ? 20 * 3 : 0;
    }

    /** Ranged ailment, by move name. */
    public static Effect rangedEffect(String move) {
        // A switch on a null String throws NullPointerException, so move must be non-null.
        // Unlisted moves return null, which callers must check for.
        return switch (move) {
            case "icebeam" -> new Effect("MOVEMENT_SLOWDOWN", 40, 0);
            case "sludgebomb" -> new Effect("POISON", 60, 0);
            // 2 * 10 = 20 ticks, half of Ice Beam's 40-tick slowdown.
            case "thundershock" -> new Effect("MOVEMENT_SLOWDOWN", 2 * 10, 0);
            default -> null;
        };
    }

    /** Ailment transferred by a physical melee hit. */
    public static Effect meleeEffect(String move) {
        // A null or non-Ice-Punch move returns null rather than throwing.
        return "icepunch".equals(move) ? new Effect("MOVEMENT_SLOWDOWN", 30, 0) : null;
    }

    /** Extra Cobblemon particle bursts for a melee impact. */
    public static List<String> meleeParticles(String move) {
        return "icepunch".equals(move)
                ? List.of("cobblemon:icepunch_target", "cobblemon:icepunch_targetburst",
                        "cobblemon:icepunch_targetfrost")
                : List.of();
    }

    /** Effect type name, duration in ticks, and amplifier. */
    public record Effect(String type, int durationTicks, int amplifier) {
    }
}

/*
 * Turns configured per-hit and per-second stamina costs into the amounts Attack and Protect need.
 * Guard costs are scaled through ProtectionActionRules by the protection value. Most results pass
 * through ActionCostRules.combat together with the combat and fighting-style multipliers.
 */
package com.fendavan.cobblemonfieldsurvival.combat;

import com.fendavan.cobblemonfieldsurvival.action.ActionCostRules;
import com.fendavan.cobblemonfieldsurvival.action.ProtectionActionRules;

/**
 * Starting and running stamina costs for Attack and Protect.
 */
public final class FieldCombatStaminaRules {
    private FieldCombatStaminaRules() {
    }

    /** Stamina required to start attacking or guarding. */
    public static double startingBase(boolean guard, double attackPerHit,
                                      double attackPerSecond, double guardPerHit,
                                      double guardPerSecond, double protection) {
        if (guard) {
            return ProtectionActionRules.startingStamina(guardPerHit, guardPerSecond, protection);
        }
        // Starting an attack needs the larger of the two costs, with negatives read as 0 and no
        // multipliers applied. Example: per-hit 2.0 and per-second 3.5 require 3.5.
        return Math.max(Math.max(0.0D, attackPerHit), Math.max(0.0D, attackPerSecond));
    }

    /** Continuous cost per second. */
    public static double continuousBase(boolean guard, double attackPerSecond,
                                        double guardPerSecond, double protection,
                                        double combatMultiplier,
                                        boolean fightingStyle, double fightingMultiplier) {
        if (guard) {
            // The guard drain is scaled only by protection; combatMultiplier and the
            // fighting-style settings are not applied to it.
            return Math.max(0.0D, guardPerSecond)
                    * ProtectionActionRules.staminaMultiplier(protection);
        }
        return ActionCostRules.combat(attackPerSecond, combatMultiplier,
                fightingStyle, fightingMultiplier);
    }

    /** Cost for one discrete hit. */
    public static double hitBase(boolean guard, double attackPerHit,
                                 double guardPerHit, double protection,
                                 double combatMultiplier,
                                 boolean fightingStyle, double fightingMultiplier) {
        double selected = guard
                ? Math.max(0.0D, guardPerHit)
                * ProtectionActionRules.staminaMultiplier(protection)
                : Math.max(0.0D, attackPerHit);
        // The fighting-style flag is passed only for attacks, so a guard hit is passed with
        // combatMultiplier but never with fighting style.
        return ActionCostRules.combat(selected, combatMultiplier,
                !guard && fightingStyle, fightingMultiplier);
    }

    /** Continuous ranged stream cost per second. */
    public static double rangedContinuous(double streamPerSecond,
                                          double combatMultiplier) {
        // Ranged costs pass fighting style off with a neutral 1.0 multiplier.
        return ActionCostRules.combat(streamPerSecond, combatMultiplier, false, 1.0D);
    }

    /** Cost of one projectile. */
    public static double projectile(double projectileCost,
                                    double combatMultiplier) {
        return ActionCostRules.combat(projectileCost, combatMultiplier, false, 1.0D);
    }
}

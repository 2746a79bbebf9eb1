/*
 * Unit tests for the pure rule classes behind the native combat and effect actions, each called
 * with plain numbers and flags and checked against fixed expected results. They cover guard target
 * choice and target retention, engagement phases, damage per level and style, stamina costs and
 * carry-over, buff and debuff effects by type, action name aliases and type requirements, and
 * cooldown scaling by power. The cooldown config is read through ActiveCooldownConfig.get(), which
 * writes its file, so a temporary config folder is prepared once before any test.
 */
package com.fendavan.cobblemonfieldsurvival;

import com.fendavan.cobblemonfieldsurvival.action.ActionCostRules;
import com.fendavan.cobblemonfieldsurvival.action.ActiveCooldownConfig;
import com.fendavan.cobblemonfieldsurvival.action.ActiveEffectPreview;
import com.fendavan.cobblemonfieldsurvival.action.CooldownScaling;
import com.fendavan.cobblemonfieldsurvival.action.ShiftBalanceRules;
import com.fendavan.cobblemonfieldsurvival.action.StandaloneActionCommandRules;
import com.fendavan.cobblemonfieldsurvival.action.StandaloneActionProgressionRules;
import com.fendavan.cobblemonfieldsurvival.action.StandaloneActionTypeRules;
import com.fendavan.cobblemonfieldsurvival.action.TimedStaminaRules;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatDamageRules;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatEngagementRules;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatPhaseRules;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatProfiles;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatStaminaRules;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatTargetingRules;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatTargetingRules.Candidate;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules /cbsnative action's combat and effect jobs rest on: targeting, damage and stamina, effects by type, cooldowns. */
class NativeCombatRulesTest {
    /**
     * Must run before any test calls ActiveCooldownConfig.get(), so the config file goes to the
     * host's temporary folder.
     */
    @BeforeAll
    static void configInTemporaryFolder() {
        FieldTestHost.configDir(); // the cooldown config file is written to the host's temporary config folder
    }

    /**
     * Builds a guard candidate from its name, squared distance and the validity, visibility,
     * hostility, owner-attacking and retaliation flags.
     */
    private static Candidate<String> candidate(String name, double distanceSquared, boolean valid, boolean visible,
            boolean hostile, boolean attackingOwner, boolean retaliator) {
        return new Candidate<>(name, distanceSquared, valid, visible, hostile, attackingOwner, retaliator);
    }

    @Test
    void guardPicksRetaliatorsFirstThenTheClosestThreatWithOwnerAttackersWeightedCloser() {
        // A retaliator at squared distance 60 wins over a hostile at 1, so retaliators come before
        // distance.
        assertEquals("retaliator", FieldCombatTargetingRules.selectGuard(List.of(
                candidate("hostile", 1, true, true, true, false, false),
                candidate("retaliator", 60, true, true, false, false, true)), 64));
        // An owner attacker at 36 beats a hostile at 16, which shows owner attackers are weighted
        // as closer than their real distance.
        assertEquals("attacker", FieldCombatTargetingRules.selectGuard(List.of(
                candidate("hostile", 16, true, true, true, false, false),
                candidate("attacker", 36, true, true, false, true, false)), 64));
        // Each candidate fails one rule: not hostile, not visible, not valid, or at 65, beyond the
        // limit of 64, so none is chosen.
        assertNull(FieldCombatTargetingRules.selectGuard(List.of(
                candidate("peaceful", 1, true, true, false, false, false),
                candidate("hidden", 1, true, false, true, false, false),
                candidate("invalid", 1, false, true, true, false, false),
                candidate("far", 65, true, true, true, false, false)), 64));
    }

    @Test
    void aTargetIsKeptOnlyWhileEveryConditionHolds() {
        // Only all four conditions true keeps the target; setting the second or fourth to false
        // drops it.
        assertTrue(FieldCombatTargetingRules.canRetain(true, true, true, true));
        assertFalse(FieldCombatTargetingRules.canRetain(true, false, true, true));
        assertFalse(FieldCombatTargetingRules.canRetain(true, true, true, false));
        // Values 9 and 10 with 3 straddle the reach boundary: 9 engages; 10 is released as
        // unreachable when the flag is true and chased when it is false.
        assertEquals(FieldCombatPhaseRules.Engagement.ENGAGE, FieldCombatPhaseRules.engagement(9, 3, true));
        assertEquals(FieldCombatPhaseRules.Engagement.RELEASE_UNREACHABLE, FieldCombatPhaseRules.engagement(10, 3, true));
        assertEquals(FieldCombatPhaseRules.Engagement.CHASE, FieldCombatPhaseRules.engagement(10, 3, false));
    }

    @Test
    void damageFollowsTheLevelCurveAndOnlyFightingStyleTakesItsMultiplier() {
        // These three points fix the level curve: level 15 gives 2.5, level 0 gives 1.0 and level
        // 150 gives 10.0.
        assertEquals(2.5, FieldCombatProfiles.damageForLevel(15), 1e-9);
        assertEquals(1.0, FieldCombatProfiles.damageForLevel(0), 1e-9);
        assertEquals(10.0, FieldCombatProfiles.damageForLevel(150), 1e-9);
        // At level 40 the base damage is 5.0; the fighting style flag applies the 1.2 multiplier
        // (5.0 × 1.2 = 6.0), and without it the multiplier is ignored.
        assertEquals(6.0, FieldCombatDamageRules.damage(40, true, 1.2, 1.0), 1e-9);
        assertEquals(5.0, FieldCombatDamageRules.damage(40, false, 1.2, 1.0), 1e-9);
        // streamIntervalScale(10) scales the 5.0 base down to 2.5, i.e. by 0.5.
        assertEquals(2.5, FieldCombatDamageRules.damage(40, false, 1.2, FieldCombatDamageRules.streamIntervalScale(10)), 1e-9);
        assertEquals("closecombat", FieldCombatProfiles.melee("machamp", List.of("fighting"), false).moveName());
        // Machamp gets a melee profile but no ranged one, while Charizard's fire type yields a
        // ranged Flamethrower.
        assertNull(FieldCombatProfiles.ranged("machamp", List.of("fighting"), false));
        assertEquals("flamethrower", FieldCombatProfiles.ranged("charizard", List.of("fire", "flying"), false).moveName());
    }

    @Test
    void combatStaminaStartsAtTheLargerCostAndFightingStyleDiscountsOnlyAttacks() {
        // The starting base is 2.0, the larger of the costs passed in.
        assertEquals(2.0, FieldCombatStaminaRules.startingBase(false, 2.0, 0.5, 1.5, 0.25, 0), 1e-9);
        // With the first flag false, the fighting discount applies: 2.0 × 0.8 = 1.6. With it true,
        // the result is the other cost 1.5, with no discount.
        assertEquals(1.6, FieldCombatStaminaRules.hitBase(false, 2.0, 1.5, 0, 1.0, true, 0.8), 1e-9);
        assertEquals(1.5, FieldCombatStaminaRules.hitBase(true, 2.0, 1.5, 0, 1.0, true, 0.8), 1e-9);
        // The continuous cost follows the same split: 0.5 × 0.8 = 0.4 when false, and the plain
        // 0.25 when true.
        assertEquals(0.4, FieldCombatStaminaRules.continuousBase(false, 0.5, 0.25, 0, 1.0, true, 0.8), 1e-9);
        assertEquals(0.25, FieldCombatStaminaRules.continuousBase(true, 0.5, 0.25, 0, 1.0, true, 0.8), 1e-9);
        // Per-tick charges below the minimum are carried over, then paid in one step.
        TimedStaminaRules.Step carried = TimedStaminaRules.accumulate(0, 0.5, 0.05, 0.05);
        // The first 0.05 step is carried as remainder instead of charged, and the second call, fed
        // that remainder, pays 0.05.
        assertEquals(0.0, carried.charge());
        TimedStaminaRules.Step paid = TimedStaminaRules.accumulate(carried.remainder(), 0.5, 0.05, 0.05);
        assertEquals(0.05, paid.charge(), 1e-9);
        // A value short of 10 only by floating-point rounding still counts as affordable, while
        // 9.9 does not.
        assertTrue(ActionCostRules.canAfford(9.999999999999998, 10.0));
        assertFalse(ActionCostRules.canAfford(9.9, 10.0));
        // The pool floor wins here: a third of 120 is 40, above the cost of 10.
        assertEquals(40.0, ActionCostRules.withPoolFloor(true, 10, 120, 1.0 / 3.0), 1e-9);
        // 40 / 2.5 gives 16 exactly, and 10 / 3 ≈ 3.33 is expected to come out as 4.
        assertEquals(16, FieldCombatEngagementRules.attackInterval(40, 2.5));
        assertEquals(4, FieldCombatEngagementRules.attackInterval(10, 3));
    }

    @Test
    void buffEffectFollowsThePrimaryType() {
        // Water maps to fire resistance, fighting to strength, and a missing type falls back to
        // health boost.
        assertEquals("FIRE_RESISTANCE", ActiveEffectPreview.buff("water", 1, 30, 120, 3, 10).effects().getFirst().field());
        assertEquals("DAMAGE_BOOST", ActiveEffectPreview.buff("fighting", 1, 30, 120, 3, 10).effects().getFirst().field());
        assertEquals("HEALTH_BOOST", ActiveEffectPreview.buff(null, 1, 30, 120, 3, 10).effects().getFirst().field());
        // Scaling profiles gain levels with power; fixed ones stay at level I.
        assertEquals(3, ActiveEffectPreview.buff("fighting", 5, 30, 120, 3, 10).effects().getFirst().amplifier());
        assertEquals(0, ActiveEffectPreview.buff("fire", 5, 30, 120, 3, 10).effects().getFirst().amplifier());
        // Ghost lasts 10-30 s, others at least 30-120 s, both cut to 75 %.
        assertEquals(150, ActiveEffectPreview.buff("ghost", 0, 30, 120, 3, 10).durationTicks());
        assertEquals(1800, ActiveEffectPreview.buff("grass", 5, 30, 120, 3, 10).durationTicks());
        // Cooldowns move the opposite way from duration: ghost at power 0 gets its maximum, grass
        // at power 5 its minimum.
        assertEquals(ActiveCooldownConfig.get().ghostBuff.maximumTicks(), ActiveEffectPreview.buff("ghost", 0, 30, 120, 3, 10).cooldownTicks());
        assertEquals(ActiveCooldownConfig.get().otherBuff.minimumTicks(), ActiveEffectPreview.buff("grass", 5, 30, 120, 3, 10).cooldownTicks());
    }

    @Test
    void debuffEffectsFollowTheTypeGroup() {
        assertEquals(List.of("BLINDNESS", "WEAKNESS"), fields(ActiveEffectPreview.debuff("dark", 1, 5)));
        assertEquals(List.of("POISON", "WEAKNESS"), fields(ActiveEffectPreview.debuff("grass", 1, 5)));
        assertEquals(List.of("MOVEMENT_SLOWDOWN", "WEAKNESS"), fields(ActiveEffectPreview.debuff("electric", 1, 5)));
        assertEquals(List.of("WEAKNESS", "MOVEMENT_SLOWDOWN"), fields(ActiveEffectPreview.debuff("fighting", 1, 5)));
        // Debuff duration grows with power, from 900 ticks at power 0 to 3600 at power 5.
        assertEquals(900, ActiveEffectPreview.debuff("dark", 0, 5).durationTicks());
        assertEquals(3600, ActiveEffectPreview.debuff("dark", 5, 5).durationTicks());
    }

    /**
     * Turns a preview into its ordered list of effect field names, so the debuff tests can also
     * check order.
     */
    private static List<String> fields(ActiveEffectPreview.Preview preview) {
        return preview.effects().stream().map(ActiveEffectPreview.Effect::field).toList();
    }

    @Test
    void actionNamesAliasesAndTypeRequirements() {
        // Aliases such as Guard and defend normalize case-insensitively to protect. The raw alias
        // guard is not itself a supported name, so callers must normalize first.
        assertEquals("protect", StandaloneActionCommandRules.normalize("Guard"));
        assertEquals("protect", StandaloneActionCommandRules.normalize("defend"));
        assertEquals("debuff enemy", StandaloneActionCommandRules.normalize("debuff"));
        assertEquals("water breathing", StandaloneActionCommandRules.normalize("water_breathing"));
        assertFalse(StandaloneActionCommandRules.supported("guard"));
        assertEquals("Water Breathing", StandaloneActionCommandRules.display("water breathing"));
        assertEquals("Debuff", StandaloneActionCommandRules.display("debuff enemy"));
        // Shift, nightmare, light, teleport and water breathing each need one type, while attack
        // needs none.
        assertEquals("ghost", StandaloneActionProgressionRules.requiredType("shift"));
        assertEquals("dark", StandaloneActionProgressionRules.requiredType("nightmare"));
        assertEquals("electric", StandaloneActionProgressionRules.requiredType("light"));
        assertEquals("psychic", StandaloneActionProgressionRules.requiredType("teleport"));
        assertEquals("water", StandaloneActionProgressionRules.requiredType("water breathing"));
        assertNull(StandaloneActionProgressionRules.requiredType("attack"));
        assertTrue(StandaloneActionProgressionRules.isImmediate("light"));
        assertFalse(StandaloneActionProgressionRules.isImmediate("nightmare"));
        // Psychic as a secondary type still qualifies for teleport, and the efficiency passed in
        // for that case (0.5) is the result.
        assertTrue(StandaloneActionTypeRules.typeEligible("teleport", List.of("fire", "psychic"), "psychic"));
        assertFalse(StandaloneActionTypeRules.typeEligible("teleport", List.of("fire", "flying"), "psychic"));
        assertEquals(0.5, StandaloneActionTypeRules.efficiency("teleport", List.of("fire", "psychic"), "psychic", 0.5, 1.0), 1e-9);
    }

    @Test
    void cooldownsShrinkFromMaximumToMinimumWithPower() {
        // Power moves the cooldown linearly from maximum to minimum: 0.5 gives 160 − 0.5 × 80 =
        // 120, power above 1 stays at the minimum, and NaN counts as power 0.
        assertEquals(160, CooldownScaling.ticks(160, 80, 0.0));
        assertEquals(120, CooldownScaling.ticks(160, 80, 0.5));
        assertEquals(80, CooldownScaling.ticks(160, 80, 2.0));
        assertEquals(160, CooldownScaling.ticks(160, 80, Double.NaN));
        // When the minimum exceeds the maximum, the result is capped at the maximum of 100.
        assertEquals(100, CooldownScaling.ticks(100, 200, 0.5), "a minimum above the maximum is capped");
        // A raw power of 3.35 normalizes to enough to give teleport its minimum cooldown, while
        // 1.975 normalizes to 0.5.
        assertEquals(ActiveCooldownConfig.get().teleport.minimumTicks(),
                ActiveCooldownConfig.get().teleport.scaled(FieldCombatProfiles.normalizedPower(3.35)));
        assertEquals(0.5, FieldCombatProfiles.normalizedPower(1.975), 1e-9);
        // Shift duration is 450 ticks at the third argument 1.0 and falls to 20 at 0.0.
        assertEquals(450, ShiftBalanceRules.durationTicks(600, 1.8, 1.0));
        assertEquals(20, ShiftBalanceRules.durationTicks(600, 1.8, 0.0));
    }
}

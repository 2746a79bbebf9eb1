/*
 * Carries out a resolved hit: damage through whichever reflective hurt method the target's class
 * exposes, horizontal knockback away from the attacker, and move-specific fire and status effects
 * taken from FieldCombatImpactRules. damage returns true only when a hurt call completed, and
 * every failure returns false rather than throwing. Fire and status effects apply only to living
 * entities.
 */
package com.fendavan.cobblemonfieldsurvival.combat;

import com.fendavan.cobblemonfieldsurvival.action.ActionReflection;

import java.lang.reflect.Method;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Applies resolved field combat damage, knockback and status effects. */
public final class FieldCombatImpactExecutor {
    private FieldCombatImpactExecutor() {
    }

    public static boolean damage(Object attacker, Object target, double damage) {
        // Damage of 0.01 or less, non-finite damage, and a dead or non-entity target all skip the
        // hit.
        if (!(attacker instanceof Entity attackerEntity)
                || !(target instanceof Entity targetEntity)
                || !targetEntity.isAlive()
                || !Double.isFinite(damage)
                || damage <= 0.01D) {
            return false;
        }
        try {
            Object damageSources = attackerEntity.damageSources();
            // The source is the attacker's mob-attack damage source, found by reflection.
            Method mobAttack = ActionReflection.compatibleOneArgMethod(
                    damageSources.getClass(),
                    "mobAttack",
                    attacker);
            Object source = mobAttack.invoke(damageSources, attacker);
            // Supports both the two-argument hurt and the level-aware hurtServer signatures.
            for (Method method : target.getClass().getMethods()) {
                if (!method.getName().equals("hurt") && !method.getName().equals("hurtServer")) {
                    continue;
                }
                Class<?>[] parameters = method.getParameterTypes();
                // The two-parameter form takes the source first and the three-parameter form takes
                // the level, then the source. The loop stops at the first match, so at most one
                // hurt call is made, and which form wins depends on the order getMethods returns.
                if (parameters.length == 2 && parameters[0].isAssignableFrom(source.getClass())) {
                    method.invoke(target, source, (float) damage);
                    return true;
                }
                if (parameters.length == 3 && parameters[1].isAssignableFrom(source.getClass())) {
                    method.invoke(target, targetEntity.level(), source, (float) damage);
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    public static void pushAway(Object target, Object attacker, double strength) {
        if (!(target instanceof Entity targetEntity)
                || !(attacker instanceof Entity attackerEntity)
                || !Double.isFinite(strength)
                || strength <= 0.0D) {
            return;
        }
        double dx = targetEntity.getX() - attackerEntity.getX();
        double dz = targetEntity.getZ() - attackerEntity.getZ();
        // The floor of 0.001 prevents division by zero when both stand on the same spot, which
        // then adds no horizontal push. For example, dx 3, dz 4 and strength 0.5 add (0.3, 0.03,
        // 0.4) to the target's velocity.
        double length = Math.max(0.001D, Math.sqrt(dx * dx + dz * dz));
        targetEntity.setDeltaMovement(
                targetEntity.getDeltaMovement().add(
                        dx / length * strength,
                        0.03D,
                        dz / length * strength));
    }

    public static void applyRangedEffects(String move, Object target) {
        if (!(target instanceof LivingEntity living)) {
            return;
        }
        int fireTicks = FieldCombatImpactRules.fireTicks(move);
        if (fireTicks > 0) {
            // Fire is set only for a positive tick count, and it replaces the remaining fire time
            // rather than adding to it.
            living.setRemainingFireTicks(fireTicks);
        }
        apply(living, FieldCombatImpactRules.rangedEffect(move));
    }

    public static void applyMeleeEffects(String move, Object target) {
        if (target instanceof LivingEntity living) {
            apply(living, FieldCombatImpactRules.meleeEffect(move));
        }
    }

    private static void apply(LivingEntity target, FieldCombatImpactRules.Effect effect) {
        // A null effect means the move has no status effect.
        if (effect == null) {
            return;
        }
        // Only these two type names are recognized, and any other name applies nothing.
        Holder<MobEffect> type = switch (effect.type()) {
            case "POISON" -> MobEffects.POISON;
            case "MOVEMENT_SLOWDOWN" -> MobEffects.MOVEMENT_SLOWDOWN;
            default -> null;
        };
        if (type != null) {
            // Duration and amplifier come straight from the rule.
            target.addEffect(
                    new MobEffectInstance(type, effect.durationTicks(), effect.amplifier()));
        }
    }
}

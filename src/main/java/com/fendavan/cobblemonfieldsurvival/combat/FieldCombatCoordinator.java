/*
 * Decides which entities a field Pokémon may attack and builds attack windows holding the absolute
 * game ticks of launch, impact, animation end and next allowed attack. The target checks call
 * possibly absent members through reflection and treat a failed call as a fixed answer rather than
 * an error. The autonomous rules reject other Pokémon, players unless PvP allows the owner to harm
 * them, non-mobs, tamed or owned mobs and allies, while a marked wild Pokémon bypasses those
 * rules. The window factories add offsets to the current tick and use 0 for a tick the attack does
 * not have.
 */
package com.fendavan.cobblemonfieldsurvival.combat;

import com.fendavan.cobblemonfieldsurvival.action.ActionReflection;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Shared targeting and timing rules for every autonomous field Pokémon. */
public final class FieldCombatCoordinator {
    private FieldCombatCoordinator() {
    }

    public static boolean validAutonomousTarget(Object owner, Object attacker, Object target) {
        // Rejects non-entities, dead entities, and the owner or the attacker itself.
        if (!(target instanceof Entity entity) || !entity.isAlive()
                || target == owner || target == attacker) {
            return false;
        }
        // Any class whose name contains PokemonEntity is refused here, wild or not. Only the
        // marked paths below admit wild Pokémon.
        if (target.getClass().getName().contains("PokemonEntity")) {
            return false;
        }
        // A player target needs a player owner, a server with PvP enabled, and the owner's own
        // harm check to pass.
        if (target instanceof ServerPlayer targetPlayer) {
            if (!(owner instanceof ServerPlayer ownerPlayer)
                    || !ownerPlayer.server.isPvpAllowed()
                    || !ownerPlayer.canHarmPlayer(targetPlayer)) {
                return false;
            }
        } else if (!(target instanceof Mob)) {
            return false;
        }
        // An entity without isTame, or whose call fails, goes on to the next checks.
        try {
            if (ActionReflection.invokeBoolean(target, "isTame")) {
                return false;
            }
        } catch (Throwable ignored) {
        }
        // Alliance is checked in two directions: target to owner and attacker to target.
        if (allied(target, owner) || allied(attacker, target)) {
            return false;
        }
        try {
            // A mob with an owner UUID is refused, and a mob with no getOwnerUUID method is
            // accepted.
            Object ownerId = ActionReflection.invokeNoArgs(target, "getOwnerUUID");
            return ownerId == null;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /** Explicitly marked wild Pokémon bypass the autonomous target rules. */
    public static boolean validAttackTarget(
            Object owner,
            Object attacker,
            Object target,
            boolean explicitlyMarked) {
        // A marked wild Pokémon still has to be alive, differ from the owner and the attacker, and
        // not be allied from the attacker's side, but the tame, ownership and owner-alliance
        // checks are skipped.
        if (explicitlyMarked && isWildPokemon(target)) {
            return target instanceof Entity entity
                    && entity.isAlive()
                    && target != owner
                    && target != attacker
                    && !allied(attacker, target);
        }
        return validAutonomousTarget(owner, attacker, target);
    }

    public static boolean validMarkedTarget(Object owner, Object target) {
        if (isWildPokemon(target)) {
            return target instanceof Entity entity && entity.isAlive();
        }
        // With a null attacker, only the owner-identity and target-to-owner alliance checks depend
        // on the owner.
        return validAutonomousTarget(owner, null, target);
    }

    public static boolean isWildPokemon(Object target) {
        if (target == null || !target.getClass().getName().contains("PokemonEntity")) {
            return false;
        }
        try {
            // getOwner is tried first. If it cannot be called, getOwnerUUID decides, and if
            // neither works the entity does not count as wild.
            return ActionReflection.invokeNoArgs(target, "getOwner") == null;
        } catch (Throwable ignoredOwner) {
            try {
                return ActionReflection.invokeNoArgs(target, "getOwnerUUID") == null;
            } catch (Throwable ignored) {
                return false;
            }
        }
    }

    public static boolean hasLineOfSight(Object attacker, Object target) {
        if (attacker == null || target == null) {
            return false;
        }
        try {
            // A missing method or a failed call counts as no line of sight.
            Method method = ActionReflection.compatibleOneArgMethod(
                    attacker.getClass(),
                    "hasLineOfSight",
                    target);
            return Boolean.TRUE.equals(method.invoke(attacker, target));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Marking alone is enough to acquire a target that cannot be seen.
     */
    public static boolean visibleForAcquisition(boolean explicitlyMarked, boolean hasLineOfSight) {
        return explicitlyMarked || hasLineOfSight;
    }

    public static boolean shouldResolveProjectileImpact(boolean targetValid,
            boolean hasLineOfSight) {
        return targetValid && hasLineOfSight;
    }

    public record AttackWindow(
            long launchTick,
            long impactTick,
            long animationEndTick,
            long nextAttackTick) {
    }

    public static long nextTargetSearch(long now, int configuredInterval) {
        // An interval below 1 becomes 1, so the next search is at least one tick ahead.
        return now + Math.max(1, configuredInterval);
    }

    public static AttackWindow closeCombat(long now) {
        // No launch tick, impact at 20 ticks, animation end at 60 and next attack at 70.
        return new AttackWindow(0L, now + 20L, now + 60L, now + 70L);
    }

    public static AttackWindow stream(long now, int launchDelay, int duration) {
        long launch = now + Math.max(0, launchDelay);
        // The end is at least 1 tick in and never before the launch. For example, now 100, delay
        // 12 and duration 8 give launch 112, end 112 and next attack 122, with impact left at 0.
        long end = now + Math.max(Math.max(1, duration), launchDelay);
        return new AttackWindow(launch, 0L, end, end + 10L);
    }

    public static AttackWindow authoredProjectile(
            long now,
            int launchTick,
            int travelTicks,
            int durationTicks) {
        long launch = now + Math.max(0, launchTick);
        long impact = launch + Math.max(0, travelTicks);
        // The end is measured from now, not from launch. For example, now 200, launch 8, travel 11
        // and duration 30 give launch 208, impact 219, end 230 and next attack 240.
        long end = now + Math.max(1, durationTicks);
        return new AttackWindow(launch, impact, end, end + 10L);
    }

    public static AttackWindow razorLeaf(long now, int launchTick, int durationTicks) {
        long impact = now + 40L;
        // The launch is clamped to 0..40 so it never follows the fixed impact. For example, now 0,
        // launch 55 and duration 20 give launch 40, impact 40, end 40 and next attack 50.
        long launch = now + Math.min(40, Math.max(0, launchTick));
        long end = now + Math.max(40, Math.max(1, durationTicks));
        return new AttackWindow(launch, impact, end, end + 10L);
    }

    public static AttackWindow psybeam(long now) {
        return new AttackWindow(now + 29L, now + 31L, now + 73L, now + 83L);
    }

    public static AttackWindow aerialAce(long now) {
        // No launch tick; impact and end coincide at 40 ticks, and the next attack follows at 60.
        return new AttackWindow(0L, now + 40L, now + 40L, now + 60L);
    }

    public static AttackWindow fallbackRockThrow(long now) {
        // Launches on the current tick, with impact 7 ticks later.
        return new AttackWindow(now, now + 7L, now + 60L, now + 70L);
    }

    /**
     * True only when first has a compatible isAlliedTo method that returns TRUE for second.
     */
    private static boolean allied(Object first, Object second) {
        if (first == null || second == null) {
            return false;
        }
        try {
            Method method = ActionReflection.compatibleOneArgMethod(
                    first.getClass(),
                    "isAlliedTo",
                    second);
            return Boolean.TRUE.equals(method.invoke(first, second));
        } catch (Throwable ignored) {
            return false;
        }
    }
}

package com.fendavan.cobblemonfieldsurvival;
import com.fendavan.cobblemonfieldsurvival.action.ActionNavigation;
import com.fendavan.cobblemonfieldsurvival.action.PingCommandState;
import com.fendavan.cobblemonfieldsurvival.action.PingEntityMark;
import com.fendavan.cobblemonfieldsurvival.action.TimedStaminaRules;
import com.fendavan.cobblemonfieldsurvival.combat.FieldAnimationCatalog;
import com.fendavan.cobblemonfieldsurvival.combat.FieldAnimationHooks;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatCastPlanner;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatCoordinator;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatStaminaRules;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatTargetingRules;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatTimingRules;
import com.fendavan.cobblemonfieldsurvival.combat.NightmareRules;
import com.fendavan.cobblemonfieldsurvival.combat.RangedCombatRules;
import com.fendavan.cobblemonfieldsurvival.field.FieldProgressionConfig;
import com.fendavan.cobblemonfieldsurvival.food.FoodConsumptionRules;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

public final class StandaloneActionEngine {
    private final PingCommandState<PingTarget, PingEntityMark> pingCommands = new PingCommandState<>();
    private final ActionNavigation navigation = new ActionNavigation();
    private long tickCounter;

    private record RangedCombatSkill(
            String displayName,
            String moveName,
            boolean stream,
            String actorParticle,
            String targetParticle,
            String soundName,
            double knockback) {
    }
    /**
     * Builds the food profile from the item's food component. The vanilla component is tried
     * first, then the Cobblemon one. If neither can be read, it classifies as non-food with zero
     * nutrition and saturation. If the item id can't be resolved, classification sees an empty id.
     */
    private FoodConsumptionRules.Profile foodInfo(Object stack) {
        String id = itemId(stack);
        String lower = id.toLowerCase(Locale.ROOT);
        Object food = null;
        int nutrition = 0;
        float saturation = 0F;
        try {
            Object foodType = Class.forName("net.minecraft.core.component.DataComponents")
                    .getField("FOOD").get(null);
            food = findCompatibleOneArgMethod(stack.getClass(), "get", foodType).invoke(stack, foodType);
            if (food != null) {
                nutrition = ((Number) invokeNoArgs(food, "nutrition")).intValue();
                saturation = ((Number) invokeNoArgs(food, "saturation")).floatValue();
            }
        } catch (Throwable ignored) {
        }
        // The Cobblemon component is only tried when no vanilla component was found. If a vanilla
        // component was found but reading its values threw, the fallback is skipped and zeros are
        // kept.
        if (food == null) {
            try {
                Object foodType = Class.forName("com.cobblemon.mod.common.CobblemonItemComponents")
                        .getField("FOOD").get(null);
                food = findCompatibleOneArgMethod(stack.getClass(), "get", foodType).invoke(stack, foodType);
                if (food != null) {
                    // The Cobblemon food component names its accessors getHunger/getSaturation
                    // rather than nutrition/saturation.
                    nutrition = ((Number) invokeNoArgs(food, "getHunger")).intValue();
                    saturation = ((Number) invokeNoArgs(food, "getSaturation")).floatValue();
                }
            } catch (Throwable ignored) {
            }
        }
        return FoodConsumptionRules.classify(lower, food != null, nutrition, saturation);
    }

    private String itemId(Object stack) {
        try {
            Object item = invokeNoArgs(stack, "getItem");
            Object registry = Class.forName("net.minecraft.core.registries.BuiltInRegistries")
                    .getField("ITEM").get(null);
            Object key = findCompatibleOneArgMethod(registry.getClass(), "getKey", item).invoke(registry, item);
            return String.valueOf(key);
        } catch (Throwable ignored) {
            return "";
        }
    }

    private void applyFoodBenefits(
            Object entity, Object pokemon, FoodConsumptionRules.Profile food, int friendshipGain) {
        try {
            // Max health is only read for tier 2. Other tiers pass 0 as the maximum to
            // healingAmount.
            float maximum = food.tier() == 2
                    ? ((Number) invokeNoArgs(entity, "getMaxHealth")).floatValue()
                    : 0F;
            float healing = FoodConsumptionRules.healingAmount(food, maximum);
            entity.getClass().getMethod("heal", float.class).invoke(entity, healing);
            if (food.tier() == 2) applyEffect(entity, "REGENERATION", 200, 1);
        } catch (Throwable ignored) {
        }
        // Friendship is granted even when healing or the effect failed, because it sits outside
        // the try.
        incrementFriendship(pokemon, friendshipGain);
    }

    private int currentFriendship(Object pokemon) {
        try {
            return ((Number) invokeNoArgs(pokemon, "getFriendship")).intValue();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private void incrementFriendship(Object pokemon, int amount) {
        try {
            pokemon.getClass().getMethod("incrementFriendship", int.class, boolean.class)
                    .invoke(pokemon, amount, false);
            return;
        } catch (Throwable ignored) {
        }
        // Fallback for versions without incrementFriendship: set the capped value directly.
        try {
            int current = currentFriendship(pokemon);
            // -1 is the "couldn't read" value from currentFriendship. Skipping here avoids writing
            // a made-up value.
            if (current < 0) return;
            pokemon.getClass().getMethod("setFriendship", int.class, boolean.class)
                    .invoke(pokemon, Math.min(255, current + amount), false);
        } catch (Throwable ignored) {
        }
    }


    private void playEatingSound(Object world, Object entity, Object stack) {
        try {
            Object item = invokeNoArgs(stack, "getItem");
            Object sound = invokeNoArgs(item, "getEatingSound");
            // Prefers the item's own eating sound. It falls back to the generic eat sound when the
            // item has none or no matching playSound overload exists.
            if (sound != null && playWorldSoundObject(world, entity, sound, 1F, 1F, "NEUTRAL")) {
                return;
            }
        } catch (Throwable ignored) {
        }
        playWorldSound(world, entity, "minecraft:entity.generic.eat", 1F, 1F, "NEUTRAL");
    }

    private void playWorldSound(Object world, Object entity, String soundId, float volume, float pitch, String sourceField) {
        try {
            Object registry = Class.forName("net.minecraft.core.registries.BuiltInRegistries")
                    .getField("SOUND_EVENT").get(null);
            Object id = resourceLocation(soundId);
            Object sound = findCompatibleOneArgMethod(registry.getClass(), "get", id).invoke(registry, id);
            if (playWorldSoundObject(world, entity, sound, volume, pitch, sourceField)) return;
        } catch (Throwable ignored) {
        }
        // Last resort when the registry lookup or the world-level overload fails.
        playSound(entity, soundId, volume, pitch);
    }

    private boolean playWorldSoundObject(Object world, Object entity, Object sound, float volume, float pitch, String sourceField) {
        try {
            Object source = Class.forName("net.minecraft.sounds.SoundSource")
                    .getField(sourceField).get(null);
            Object position = invokeNoArgs(entity, "blockPosition");
            // Picks the first six-argument playSound whose position, sound and source parameters
            // accept these objects. The player argument is null, so the sound isn't tied to one
            // excluded player.
            for (Method method : world.getClass().getMethods()) {
                if (!method.getName().equals("playSound") || method.getParameterCount() != 6) continue;
                Class<?>[] p = method.getParameterTypes();
                if (p[1].isAssignableFrom(position.getClass())
                        && p[2].isAssignableFrom(sound.getClass())
                        && p[3].isAssignableFrom(source.getClass())) {
                    method.invoke(world, null, position, sound, source, volume, pitch);
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        // False tells the caller to try its fallback. This also covers a null sound, which fails
        // on getClass inside the try.
        return false;
    }

    private void spawnNightmareParticles(Object world, Object entity, double radius) {
        try {
            // Twenty flames are spaced evenly on a ring of the given radius, 0.2 above the
            // entity's feet.
            for (int i = 0; i < 20; i++) {
                NightmareRules.Point offset = NightmareRules.ringOffset(i, 20, radius);
                spawnParticles(world, "SOUL_FIRE_FLAME", x(entity) + offset.x(), y(entity) + 0.2,
                        z(entity) + offset.z(), 1, 0, 0, 0, 0);
            }
            double smokeSpread = NightmareRules.smokeSpread(radius);
            spawnParticles(world, "LARGE_SMOKE", x(entity), y(entity) + 0.35, z(entity),
                    5, smokeSpread, .45, smokeSpread, 0.01);
            spawnParticles(world, "PORTAL", x(entity), y(entity) + 0.8, z(entity),
                    8, 0.45, 0.70, 0.45, 0.08);
        } catch (Throwable ignored) {
        }
    }

    private boolean isNightmareTarget(Object owner, Object source, Object candidate) {
        try {
            boolean candidatePresent = candidate != null;
            boolean ownerOrSource = candidate == owner || candidate == source;
            boolean alive = candidatePresent && !ownerOrSource && isAlive(candidate);
            boolean living = alive && Class.forName("net.minecraft.world.entity.LivingEntity")
                    .isInstance(candidate);
            // Null, the owner, the source, dead entities and non-LivingEntity candidates are all
            // rejected before any eligibility rules run.
            if (!candidatePresent || ownerOrSource || !alive || !living) return false;
            // Pokémon entities are recognised by class name. Only for them is the owner-UUID match
            // passed on, so the owner's own Pokémon can be told apart from wild ones.
            boolean pokemonEntity = candidate.getClass().getName().contains("PokemonEntity");
            if (pokemonEntity) {
                Object ownerUuid = invokeNoArgs(candidate, "getOwnerUUID");
                return NightmareRules.eligibleTarget(true, false, true, true, true,
                        ownerUuid != null && ownerUuid.equals(uuid(owner)), false, false);
            }
            boolean tame = false;
            try {
                // Entities without isTame count as not tame.
                tame = Boolean.TRUE.equals(invokeNoArgs(candidate, "isTame"));
            } catch (Throwable ignored) {
            }
            boolean mob = Class.forName("net.minecraft.world.entity.Mob").isInstance(candidate);
            return NightmareRules.eligibleTarget(true, false, true, true,
                    false, false, tame, mob);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void frightenAway(Object target, Object source, double distance, double speed) {
        try {
            NightmareRules.Point destination = NightmareRules.fleeDestination(
                    x(target), z(target), x(source), z(source), distance,
                    ThreadLocalRandom.current().nextDouble(Math.PI * 2));
            Object navigation = invokeNoArgs(target, "getNavigation");
            for (Method method : navigation.getClass().getMethods()) {
                if (!method.getName().equals("moveTo") || method.getParameterCount() != 4) continue;
                Class<?>[] p = method.getParameterTypes();
                if (p[0] == double.class && p[1] == double.class
                        && p[2] == double.class && p[3] == double.class) {
                    // Only the four-double moveTo(x, y, z, speed) overload is used, keeping the
                    // target's current y. If none exists, the target doesn't move.
                    method.invoke(navigation, destination.x(), y(target), destination.z(), speed);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private boolean validCombatTarget(Object entity) {
        // With no owner or combatant, only the target's own checks apply.
        return FieldCombatCoordinator.validAutonomousTarget(null, null, entity);
    }

    private boolean validCombatTarget(Object owner, Object combatant, Object target) {
        return FieldCombatCoordinator.validAutonomousTarget(owner, combatant, target);
    }

    private boolean validAttackTarget(
            Object owner, Object combatant, Object target, boolean explicitlyMarked) {
        return FieldCombatCoordinator.validAttackTarget(owner, combatant, target, explicitlyMarked);
    }

    private boolean isWildPokemon(Object target) {
        return FieldCombatCoordinator.isWildPokemon(target);
    }

    private boolean isCurrentMarkedTarget(Object owner, Object target) {
        if (owner == null || target == null) return false;
        try {
            PingEntityMark mark = pingCommands.mark(uuid(owner));
            // A mark counts only while it is active in the owner's current dimension at this tick
            // and names this exact entity.
            return mark != null
                    && mark.active(dimensionId(level(owner)), tickCounter)
                    && mark.entityUuid().equals(uuid(target));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private Object guardThreat(
            Object level,
            Object owner,
            Object combatant,
            double anchorX,
            double anchorY,
            double anchorZ,
            double radius) {
        List<FieldCombatTargetingRules.Candidate<Object>> candidates = new ArrayList<>();
        // The owner's recent attackers are added even if they are outside the scan radius. The
        // final radius-squared limit and the recent-attacker flag are left to selectGuard.
        for (String methodName : List.of("getLastHurtByMob", "getLastHurtByPlayer")) {
            try {
                Object threat = invokeNoArgs(owner, methodName);
                if (threat != null) {
                    candidates.add(new FieldCombatTargetingRules.Candidate<>(
                            threat,
                            distanceSquaredToPoint(threat, anchorX, anchorY, anchorZ),
                            validCombatTarget(owner, combatant, threat),
                            hasCombatLineOfSight(combatant, threat),
                            false,
                            false,
                            true));
                }
            } catch (Throwable ignored) {
            }
        }
        for (Object candidate : entitiesAroundPoint(
                level, anchorX, anchorY, anchorZ, radius, target -> validCombatTarget(owner, combatant, target))) {
            boolean attackingOwner = false;
            try {
                // Marks nearby mobs whose current target is the owner, so the guard can rank them.
                attackingOwner = invokeNoArgs(candidate, "getTarget") == owner;
            } catch (Throwable ignored) {
            }
            try {
                candidates.add(new FieldCombatTargetingRules.Candidate<>(
                        candidate,
                        distanceSquaredToPoint(candidate, anchorX, anchorY, anchorZ),
                        validCombatTarget(owner, combatant, candidate),
                        hasCombatLineOfSight(combatant, candidate),
                        validHostile(candidate),
                        attackingOwner,
                        false));
            } catch (Throwable ignored) {
            }
        }
        // Compared as squared distance, so radius 8 becomes 64.
        return FieldCombatTargetingRules.selectGuard(candidates, radius * radius);
    }

    private boolean spendContinuous(
            Object pokemon, StandaloneActionTasks.NativeTask task, double perSecond) throws Exception {
        // The fractional remainder carries between ticks, so small per-tick costs still add up to
        // whole charges.
        var step = TimedStaminaRules.accumulate(
                task.staminaRemainder,
                perSecond,
                0.05,
                0.05);
        task.staminaRemainder = step.remainder();
        // A tick with nothing to charge passes without touching stamina.
        return step.charge() <= 0
                || spend(pokemon, step.charge());
    }

    private boolean tickRangedCombat(
            Object player,
            Object entity,
            Object pokemon,
            Object target,
            StandaloneActionTasks.NativeTask task,
            RangedCombatSkill skill,
            double progress,
            FieldProgressionConfig settings)
            throws Exception {
        tickScheduledCombatSounds(entity, target, task);
        // A projectile is in flight. No new attack starts until its impact tick has been handled.
        if (task.rangedImpactTick > 0L) {
            // The launch visual fires once at the launch tick. It is shown only if the target is
            // still attackable and visible, but the launch tick is cleared either way.
            if (task.rangedLaunchTick > 0L && tickCounter >= task.rangedLaunchTick) {
                if (validAttackTarget(player, entity, target, isCurrentMarkedTarget(player, target))
                        && hasCombatLineOfSight(entity, target)) {
                    spawnRangedActorParticle(entity, pokemon, target, task, skill);
                }
                task.rangedLaunchTick = 0L;
            }
            if (tickCounter < task.rangedImpactTick) {
                combatStatus(player, entity, pokemon, task, skill.displayName + " -> " + name(target));
                return true;
            }
            task.rangedImpactTick = 0L;
            if (FieldCombatCoordinator.shouldResolveProjectileImpact(
                    validAttackTarget(player, entity, target, isCurrentMarkedTarget(player, target)),
                    hasCombatLineOfSight(entity, target))) {
                performRangedImpact(entity, pokemon, target, skill, settings);
            }
            // Drops a target that is no longer valid so the task stops chasing it.
            if (!validAttackTarget(player, entity, target, isCurrentMarkedTarget(player, target))) {
                task.targetUuid = null;
            }
            return true;
        }
        // Cooldown after a projectile or after a stream has ended.
        if (tickCounter < task.nextRangedAttackTick) {
            combatStatus(player, entity, pokemon, task, skill.displayName + " -> " + name(target));
            return true;
        }
        boolean authoredSpecial = hasPackagedSpecialAnimation(pokemon);
        int interval = RangedCombatRules.interval(
                skill.stream,
                settings.combatStreamDamageIntervalTicks,
                settings.combatProjectileIntervalTicks,
                authoredSpecial);
        // The first tick of a stream only plans the channel: startup, animation end and next
        // animation. No stamina or damage happens on this tick.
        if (skill.stream && !task.rangedChannelStarted) {
            playCombatRangedBodyAnimation(entity, pokemon, skill);
            task.combatSounds.schedule(skill.moveName, tickCounter);
            String species = bareSpeciesId(pokemon);
            // The startup comes from the authored "special" event tick. The move's default startup
            // is used otherwise, and when no event tick is present.
            int authoredLaunch = hasPackagedSpecialAnimation(pokemon)
                    ? FieldAnimationHooks.eventTicks(
                        species,
                        "special",
                        FieldCombatTimingRules.streamStartupTicks(skill.moveName))
                    : FieldCombatTimingRules.streamStartupTicks(skill.moveName);
            int channelDuration = hasPackagedSpecialAnimation(pokemon)
                    ? FieldAnimationHooks.durationTicks(species, "special", 60)
                    : FieldAnimationCatalog.durationTicks(species, "special", 60);
            var streamWindow = FieldCombatCastPlanner.stream(
                    tickCounter, authoredLaunch, channelDuration);
            task.rangedChannelStarted = true;
            task.rangedStartupUntil = streamWindow.launchTick();
            task.rangedChannelEndTick = streamWindow.animationEndTick();
            if (hasPackagedSpecialAnimation(pokemon) && task.combatSounds.hasActor()) {
                task.combatSounds.retimeActor(task.rangedStartupUntil);
            }
            task.nextCombatAnimationTick = streamWindow.nextAttackTick();
            // Backdates the last action by one interval so the first damage lands exactly when
            // startup ends. For example, with startup ending at 105 and an interval of 10,
            // lastActionTick is 95, and 105 − 95 = 10 fires.
            task.lastActionTick = task.rangedStartupUntil - interval;
            combatStatus(player, entity, pokemon, task, "Preparing " + skill.displayName);
            return true;
        }
        if (skill.stream && tickCounter < task.rangedStartupUntil) {
            combatStatus(player, entity, pokemon, task, "Preparing " + skill.displayName);
            return true;
        }
        // When the channel ends, all stream state is reset and a fixed 10-tick recovery is
        // imposed.
        if (skill.stream && tickCounter >= task.rangedChannelEndTick) {
            task.rangedChannelStarted = false;
            task.rangedStartupUntil = 0L;
            task.rangedChannelEndTick = 0L;
            task.nextRangedAttackTick = tickCounter + 10L;
            combatStatus(player, entity, pokemon, task, "Recovering from " + skill.displayName);
            return true;
        }
        if (skill.stream) {
            // Streams pay stamina on every active tick, including ticks between damage pulses.
            // That is why this comes before the interval check.
            if (!spendContinuous(
                    pokemon,
                    task,
                    FieldCombatStaminaRules.rangedContinuous(
                            settings.combatStreamStaminaPerSecond,
                            settings.combatStaminaMultiplier))) {
                send(player, name(entity) + " ran out of stamina while using " + skill.displayName + ".");
                return false;
            }
        } else {
            // Non-stream skills discard any leftover fraction so it can't carry into a later
            // stream.
            task.staminaRemainder = 0;
        }
        if (tickCounter - task.lastActionTick < interval) {
            combatStatus(player, entity, pokemon, task, skill.displayName + " -> " + name(target));
            return true;
        }
        double projectileCost = FieldCombatStaminaRules.projectile(
                settings.combatProjectileStaminaCost,
                settings.combatStaminaMultiplier);
        // The projectile cost is charged only once the interval has elapsed, and before the cast.
        // A failed charge ends the task, which is the only false return besides stream exhaustion.
        if (!skill.stream && !spend(pokemon, projectileCost)) {
            send(player,
                    name(entity) + " needs " + format(projectileCost)
                            + " stamina to use " + skill.displayName + ".");
            return false;
        }
        // The body animation is replayed only after the previous one has finished. That is the
        // authored duration when one exists, otherwise one interval.
        if (tickCounter >= task.nextCombatAnimationTick) {
            playCombatRangedBodyAnimation(entity, pokemon, skill);
            if ("aerialace".equals(skill.moveName) && !hasPackagedSpecialAnimation(pokemon)) {
                playCobblemonGenericMoveAnimation(entity, "aerialace");
            }
            task.combatSounds.schedule(skill.moveName, tickCounter);
            task.nextCombatAnimationTick = tickCounter + (hasPackagedSpecialAnimation(pokemon)
                    ? FieldAnimationHooks.durationTicks(bareSpeciesId(pokemon), "special", 60)
                    : interval);
        }
        // These values are only meaningful for authored specials. Zero is passed otherwise.
        int authoredLaunch = authoredSpecial
                ? FieldAnimationHooks.eventTicks(bareSpeciesId(pokemon), "special", 25)
                : 0;
        int authoredDuration = authoredSpecial
                ? FieldAnimationHooks.durationTicks(bareSpeciesId(pokemon), "special", 60)
                : 0;
        var cast = FieldCombatCastPlanner.projectile(
                skill.moveName,
                skill.stream,
                authoredSpecial,
                tickCounter,
                interval,
                authoredLaunch,
                authoredDuration);
        var projectile = cast.window();
        switch (cast.mode()) {
            case AUTHORED_PROJECTILE -> {
                task.rangedLaunchTick = projectile.launchTick();
                task.rangedImpactTick = projectile.impactTick();
                task.nextRangedAttackTick = projectile.nextAttackTick();
                if (task.combatSounds.hasActor()) {
                    task.combatSounds.retimeActor(task.rangedLaunchTick);
                }
                if ("razorleaf".equals(skill.moveName) && task.combatSounds.hasSecondActor()) {
                    // The second razor-leaf actor sound trails the launch by 2 ticks.
                    task.combatSounds.retimeSecondActor(task.rangedLaunchTick + 2L);
                }
                if (task.combatSounds.hasTarget()) {
                    task.combatSounds.retimeTarget(task.rangedImpactTick);
                }
            }
            case RAZOR_LEAF -> {
                task.rangedLaunchTick = projectile.launchTick();
                task.rangedImpactTick = projectile.impactTick();
                task.nextRangedAttackTick = projectile.nextAttackTick();
                task.combatSounds.retimeActor(task.rangedLaunchTick);
                task.combatSounds.clearSecondActor();
                task.combatSounds.retimeTarget(task.rangedImpactTick);
            }
            case PSYBEAM -> {
                task.rangedLaunchTick = projectile.launchTick();
                task.rangedImpactTick = projectile.impactTick();
                task.nextRangedAttackTick = projectile.nextAttackTick();
                task.combatSounds.retimeActor(task.rangedLaunchTick);
                task.combatSounds.retimeTarget(task.rangedImpactTick);
            }
            case AERIAL_ACE -> {
                // Aerial Ace and the fallback rock throw set no launch tick, so the pending branch
                // only resolves their impact. The fallback rock throw shows its launch visual
                // immediately instead.
                task.rangedImpactTick = projectile.impactTick();
                task.nextRangedAttackTick = projectile.nextAttackTick();
            }
            case AUTHORED_ROCK_THROW -> {
                task.rangedLaunchTick = projectile.launchTick();
                task.rangedImpactTick = projectile.impactTick();
                task.combatSounds.retimeVanilla(task.rangedLaunchTick, task.rangedImpactTick);
                if (isSpecies(pokemon, "golurk")) {
                    task.combatSounds.overrideActor(
                            "move.flamethrower.actor", task.rangedLaunchTick);
                }
                task.nextRangedAttackTick = projectile.nextAttackTick();
            }
            case FALLBACK_ROCK_THROW -> {
                spawnRangedActorParticle(entity, pokemon, target, task, skill);
                task.rangedImpactTick = projectile.impactTick();
                task.nextRangedAttackTick = projectile.nextAttackTick();
            }
            default -> {}
        }
        // Every planned mode defers damage to the pending-impact branch above. Only IMMEDIATE
        // applies the hit on this tick.
        if (cast.mode() != FieldCombatCastPlanner.Mode.IMMEDIATE) {
            task.lastActionTick = tickCounter;
            actionStatus(player, entity, pokemon, skill.displayName + " -> " + name(target));
            return true;
        }
        performRangedImpact(entity, pokemon, target, skill, settings);
        task.lastActionTick = tickCounter;
        actionStatus(player, entity, pokemon, skill.displayName + " -> " + name(target));
        if (!validAttackTarget(player, entity, target, isCurrentMarkedTarget(player, target))) {
            task.targetUuid = null;
        }
        return true;
    }

}

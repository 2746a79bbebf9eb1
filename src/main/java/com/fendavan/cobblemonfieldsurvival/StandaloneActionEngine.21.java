package com.fendavan.cobblemonfieldsurvival;
import com.fendavan.cobblemonfieldsurvival.combat.FieldAnimationHooks;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatAnimationRules;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatCoordinator;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatDamageRules;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatImpactExecutor;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatImpactRules;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatProfiles;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatSoundTimeline;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldProgressionConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.AABB;

/**
 * tickCounter is the clock that scheduled combat sounds are compared against.
 */
public final class StandaloneActionEngine {
    private long tickCounter;

    private record RangedCombatSkill(
            String displayName,
            String moveName,
            boolean stream,
            String actorParticle,
            String targetParticle,
            String soundName,
            double knockback
    ) {}

    private record MeleeCombatSkill(String displayName, String moveName, String soundName) {}

    private void spawnRangedActorParticle(Object actor, Object combatant, Object target,
            StandaloneActionTasks.NativeTask task, RangedCombatSkill skill) throws Exception {
        // A blank actor particle skips the launch effect entirely, including the target locator.
        if (skill.actorParticle.isBlank()) {
            return;
        }
        // With several packaged special-attack origins, optionally alternate between them per shot,
        // and always add a target-locked locator as well.
        FieldAnimationHooks.Hook hook = FieldAnimationHooks.get(
                bareSpeciesId(combatant), "special");
        if (hook != null && !hook.originBones().isEmpty()) {
            // floorMod keeps the index within the origin list even if the per-task counter wraps
            // negative. The post-increment advances it once per shot, so with two origins the
            // shots go 0, 1, 0, 1. Without alternation the first origin is always used.
            int index = hook.alternateOrigins()
                    ? Math.floorMod(task.rangedOriginIndex++, hook.originBones().size()) : 0;
            List<String> locators = new ArrayList<>();
            locators.add(hook.originBones().get(index));
            locators.add("target");
            // The chosen origin bone comes first, followed by "target", so the particle is locked
            // to the target as well.
            spawnCobblemonTargetedParticle(level(actor), "cobblemon:" + skill.actorParticle,
                    actor, target, locators, List.of("target"));
            return;
        }
        spawnCobblemonTargetedParticle(level(actor), "cobblemon:" + skill.actorParticle,
                actor, target, List.of("target"), List.of("target"));
    }

    private void performRangedImpact(Object actor, Object combatant, Object target,
            RangedCombatSkill skill, FieldProgressionConfig cfg) throws Exception {
        // Rock Throw only spawns its impact particle on the target. The projectile travel is
        // handled elsewhere, not by the actor stream particles.
        if ("rockthrow".equals(skill.moveName)) {
            if (!skill.targetParticle.isBlank()) {
                spawnCobblemonTargetedParticle(level(actor), "cobblemon:" + skill.targetParticle,
                        target, target, List.of("target"), List.of("target"));
            }
        } else {
            spawnRangedCombatParticles(actor, target, skill);
        }

        // Stream moves hit repeatedly, so each hit is scaled by the configured damage interval.
        // Single shots deal full damage.
        double damageScale = skill.stream
                ? FieldCombatDamageRules.streamIntervalScale(cfg.combatStreamDamageIntervalTicks)
                : 1.0D;

        applyCombatDamage(actor, combatant, target, damageScale);
        FieldCombatImpactExecutor.pushAway(target, actor, skill.knockback);
        FieldCombatImpactExecutor.applyRangedEffects(skill.moveName, target);
    }

    private void spawnRangedCombatParticles(Object actor, Object target, RangedCombatSkill skill)
            throws Exception {
        Object level = level(actor);

        // Only Ceruledge's Flamethrower uses the hand-built flame line. Other Flamethrowers use
        // the packaged particle.
        boolean directedBreath = "flamethrower".equals(skill.moveName)
                && isSpecies(invokeNoArgs(actor, "getPokemon"), "ceruledge");
        if (directedBreath) {
            spawnDirectedFlameStream(level, actor, target);
        } else if (("watergun".equals(skill.moveName) || "bubble".equals(skill.moveName))
                && !hasPackagedSpecialAnimation(invokeNoArgs(actor, "getPokemon"))) {
            spawnDirectedCombatStream(level, actor, target, "SPLASH", "BUBBLE");
        } else if (!skill.actorParticle.isBlank()) {
            Object pokemon = invokeNoArgs(actor, "getPokemon");
            // Spawn from every packaged origin bone plus the target locator.
            FieldAnimationHooks.Hook specialHook = FieldAnimationHooks.get(
                    bareSpeciesId(pokemon), "special");
            List<String> origins = new ArrayList<>();
            if (specialHook != null) {
                origins.addAll(specialHook.originBones());
            }
            // "target" is always the last locator. With no hook it is the only one.
            origins.add("target");
            spawnCobblemonTargetedParticle(level, "cobblemon:" + skill.actorParticle,
                    actor, target, origins, List.of("target"));
        }

        if (!skill.targetParticle.isBlank()) {
            spawnCobblemonTargetedParticle(level, "cobblemon:" + skill.targetParticle,
                    target, target, List.of("target"), List.of("target"));
        }

        if ("gust".equals(skill.moveName)) {
            spawnParticles(level, "GUST", x(target), y(target) + 0.8D, z(target),
                    4, 0.30D, 0.35D, 0.30D, 0.04D);
        }

        switch (skill.moveName) {
            case "flashcannon" ->
                    spawnParticles(level, "ELECTRIC_SPARK", x(target), y(target) + 0.8D, z(target),
                            10, 0.25D, 0.32D, 0.25D, 0.08D);
            case "sing" ->
                    spawnParticles(level, "NOTE", x(target), y(target) + 1.0D, z(target),
                            7, 0.42D, 0.50D, 0.42D, 0.04D);
            default -> {
            }
        }

        // This matches on the display name, so only that named variant gets the extra soul-fire
        // burst.
        if ("Blue Flamethrower".equals(skill.displayName)) {
            spawnParticles(level, "SOUL_FIRE_FLAME", x(target), y(target) + 0.8D, z(target),
                    12, 0.32D, 0.42D, 0.32D, 0.05D);
        }
    }


    private void spawnDirectedFlameStream(Object level, Object actor, Object target) throws Exception {
        double actorHeight = entityHeight(actor);
        double targetHeight = entityHeight(target);
        double sx = x(actor);
        // The stream leaves at 78% of the actor's height and aims at 55% of the target's. For a
        // 2.0-tall actor that is 1.56 above its feet.
        double sy = y(actor) + actorHeight * 0.78D;
        double sz = z(actor);
        double tx = x(target);
        double ty = y(target) + targetHeight * 0.55D;
        double tz = z(target);
        // Points run from t = 1/18 to t = 1. The first point sits one step past the actor and the
        // last lands exactly on the target. Every third point, 6 of 18, is a small flame.
        for (int i = 1; i <= 18; i++) {
            double t = i / 18.0D;
            spawnParticles(level, (i % 3 == 0) ? "SMALL_FLAME" : "FLAME",
                    sx + (tx - sx) * t, sy + (ty - sy) * t, sz + (tz - sz) * t,
                    2, 0.035D, 0.035D, 0.035D, 0.005D);
        }
    }

    private void spawnDirectedCombatStream(Object level, Object actor, Object target,
            String primaryParticle, String secondaryParticle) throws Exception {
        double sx = x(actor);
        double sy = y(actor) + entityHeight(actor) * 0.72D;
        double sz = z(actor);
        double tx = x(target);
        double ty = y(target) + entityHeight(target) * 0.55D;
        double tz = z(target);
        // There are 16 steps from just past the actor to the target. Every fourth step, 4 of 16,
        // uses the secondary particle.
        for (int i = 1; i <= 16; i++) {
            double t = i / 16.0D;
            spawnParticles(level, (i % 4 == 0) ? secondaryParticle : primaryParticle,
                    sx + (tx - sx) * t, sy + (ty - sy) * t, sz + (tz - sz) * t,
                    1, 0.025D, 0.025D, 0.025D, 0.01D);
        }
    }

    private double entityHeight(Object entity) {
        try {
            // Height is floored at 0.5 so tiny hitboxes still give a visible offset. If the lookup
            // fails, 1.5 is used.
            return Math.max(0.5D, ((Number) invokeNoArgs(entity, "getBbHeight")).doubleValue());
        } catch (Throwable ignored) {
            return 1.5D;
        }
    }

    private void playCombatRangedBodyAnimation(Object actor, Object combatant, RangedCombatSkill skill) {
        // Charmander and Charmeleon always play the charmander model's special animation for
        // Flamethrower, before any hook is consulted.
        if ("flamethrower".equals(skill.moveName)
                && (isSpecies(combatant, "charmander") || isSpecies(combatant, "charmeleon"))) {
            playRawBedrockAnimation(actor, "charmander", "special");
            return;
        }

        FieldAnimationHooks.Hook specialHook = FieldAnimationHooks.get(
                bareSpeciesId(combatant), "special");
        // A hook whose animation is literally "special" falls through to the generic candidate
        // list, which already covers the packaged special animation.
        if (specialHook != null && !"special".equals(specialHook.animation())) {
            String model = bareSpeciesId(combatant);
            String animation = specialHook.animation();
            // A hook animation may name another model as "model:animation".
            int separator = animation.indexOf(':');
            // The check is separator > 0 so that a leading colon is not read as an empty model
            // name. For example, "charizard:flare" plays animation "flare" from model "charizard".
            if (separator > 0) {
                model = animation.substring(0, separator);
                animation = animation.substring(separator + 1);
            }
            playRawBedrockAnimation(actor, model, animation);
            return;
        }

        playAnimation(actor, "field combat " + skill.moveName,
                FieldCombatAnimationRules.rangedCandidates(skill.moveName,
                        hasPackagedSpecialAnimation(combatant)));
    }

    private void playRawBedrockAnimation(Object entity, String model, String animation) {
        try {
            Class<?> packetClass = Class.forName(
                    "com.cobblemon.mod.common.net.messages.client.animation.PlayPosableAnimationPacket");
            int entityId = ((Number) invokeNoArgs(entity, "getId")).intValue();
            // Model and animation are spliced into the MoLang call as single-quoted strings. The
            // packet's animation set is left empty and the expression alone drives playback.
            String molang = "q.play_animation(q.bedrock_stateful('" + model + "', '"
                    + animation + "'));";
            Object packet = packetClass.getConstructor(int.class, Set.class, List.class)
                    .newInstance(entityId, Set.of(), List.of(molang));
            Object players = invokeNoArgs(level(entity), "players");
            // sendToPlayers is resolved against the runtime type of the players collection.
            Method send = findCompatibleOneArgMethod(packetClass, "sendToPlayers", players);
            send.invoke(packet, players);
        } catch (Throwable ignored) {
        }
    }

    private void tickScheduledCombatSounds(Object actor, Object target,
            StandaloneActionTasks.NativeTask task) {
        // drainDue yields the events due at or before the current tick counter. Both actor
        // channels sound on the actor entity.
        for (FieldCombatSoundTimeline.Event event : task.combatSounds.drainDue(tickCounter)) {
            switch (event.channel()) {
                case ACTOR, SECOND_ACTOR -> playCobblemonMolangSound(actor, event.sound());
                case TARGET -> playCobblemonMolangSound(target, event.sound());
                case VANILLA_LAUNCH -> playSound(actor, "minecraft:block.stone.break", 0.80F, 1.15F);
                case VANILLA_IMPACT -> playSound(target, "minecraft:block.stone.hit", 1.0F, 0.85F);
                default -> {
                }
            }
        }
    }

    private MeleeCombatSkill meleeCombatSkill(Object pokemon) {
        try {
            FieldCombatProfiles.Melee profile = FieldCombatProfiles.melee(
                    bareSpeciesId(pokemon), CobblemonFieldAccess.types(pokemon),
                    hasPackagedPhysicalAnimation(pokemon));
            return new MeleeCombatSkill(profile.displayName(), profile.moveName(),
                    profile.soundName());
        } catch (Throwable ignored) {
            // If the profile lookup fails, the skill falls back to plain Tackle.
            return new MeleeCombatSkill("Tackle", "tackle", "move.tackle.actor");
        }
    }

    private void applyMeleeImpactEffects(Object actor, Object target,
            MeleeCombatSkill skill) throws Exception {
        FieldCombatImpactRules.Effect effect = FieldCombatImpactRules.meleeEffect(skill.moveName);
        // A move with no impact effect gets neither particles nor status effects.
        if (effect == null) return;
        Object level = level(actor);
        for (String particle : FieldCombatImpactRules.meleeParticles(skill.moveName)) {
            spawnCobblemonTargetedParticle(level, particle, target, target,
                    List.of("target"), List.of("target"));
        }
        FieldCombatImpactExecutor.applyMeleeEffects(skill.moveName, target);
    }

    private boolean hasCombatLineOfSight(Object actor, Object target) {
        return FieldCombatCoordinator.hasLineOfSight(actor, target);
    }


    private RangedCombatSkill rangedCombatSkill(Object pokemon) {
        try {
            FieldCombatProfiles.Ranged profile = FieldCombatProfiles.ranged(
                    bareSpeciesId(pokemon), CobblemonFieldAccess.types(pokemon),
                    hasPackagedSpecialAnimation(pokemon));
            // This is null when no ranged profile exists or the lookup throws, and callers must
            // treat null as "no ranged skill".
            return profile == null ? null : new RangedCombatSkill(profile.displayName(),
                    profile.moveName(), profile.stream(), profile.actorParticle(),
                    profile.targetParticle(), profile.soundName(), profile.travelSeconds());
        } catch (Throwable ignored) {
            return null;
        }
    }

    private boolean isSpecies(Object pokemon, String speciesPath) {
        String id = CobblemonFieldAccess.speciesId(pokemon);
        int colon = id.indexOf(':');
        // Only the namespace before the first colon is stripped, so "cobblemon:pikachu" matches
        // "pikachu".
        if (colon >= 0) id = id.substring(colon + 1);
        return speciesPath.equals(id);
    }

    private boolean hasPackagedPhysicalAnimation(Object pokemon) {
        return FieldAnimationHooks.get(bareSpeciesId(pokemon), "physical") != null;
    }

    private boolean hasPackagedSpecialAnimation(Object pokemon) {
        return FieldAnimationHooks.get(bareSpeciesId(pokemon), "special") != null;
    }

    private boolean isFightingType(Object pokemon) {
        try {
            return CobblemonFieldAccess.types(pokemon).contains("fighting");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private String bareSpeciesId(Object pokemon) {
        String id = CobblemonFieldAccess.speciesId(pokemon);
        int colon = id.indexOf(':');
        return colon >= 0 ? id.substring(colon + 1) : id;
    }

    private void applyCombatDamage(Object owner, Object combatant, Object target,
            double intervalScale) {
        // These defaults apply if the lookups throw. Both lookups share one try block, so a
        // failure reading the level also leaves fightingType false even when types would have
        // worked.
        int level = 1;
        boolean fightingType = false;
        try {
            level = CobblemonFieldAccess.level(combatant);
            fightingType = CobblemonFieldAccess.types(combatant).contains("fighting");
        } catch (Throwable ignored) {
        }

        FieldCombatImpactExecutor.damage(owner, target, FieldCombatDamageRules.damage(
                level, fightingType,
                FieldProgressionConfig.get().combatFightingDamageMultiplier, intervalScale));
    }

    private void spawnCloseCombatHit(Object actor, Object target, int tick) throws Exception {
        Object level = level(actor);

        // Tick 0 and tick 1 each have their own particle, and every later tick uses the impact
        // particle. Only tick 2 adds sparks.
        String actorParticle = tick == 0
                ? "closecombat_target"
                : tick == 1 ? "closecombat_target2" : "closecombat_targetimpact";

        spawnCobblemonTargetedParticle(
                level,
                "cobblemon:" + actorParticle,
                target,
                target,
                java.util.List.of("target"),
                java.util.List.of("target")
        );

        if (tick == 2) {
            spawnCobblemonTargetedParticle(
                    level,
                    "cobblemon:closecombat_targetsparks",
                    target,
                    target,
                    java.util.List.of("target"),
                    java.util.List.of("target")
            );
        }

        playCobblemonMolangSound(target, "move.closecombat.target");
    }

    private boolean validHostile(Object entity) {
        // A hostile target must pass the general combat-target check and also be a vanilla
        // Monster.
        return validCombatTarget(entity)
                && entity instanceof Monster;
    }

    private boolean isItemEntity(Object entity) {
        return entity instanceof ItemEntity;
    }

    private List<Object> entities(Object level, Object actor, double radius, Predicate<Object> accepted) {
        // On a server level the box is the actor's bounding box grown by the radius. The sphere
        // test then uses distance from the actor's position, and the actor itself is excluded. A
        // negative radius is clamped to zero.
        if (level instanceof ServerLevel serverLevel && actor instanceof Entity entityActor) {
            double queryRadius = Math.max(0.0D, radius);
            AABB box = entityActor.getBoundingBox().inflate(queryRadius);
            double radiusSq = queryRadius * queryRadius;
            return new ArrayList<>(serverLevel.getEntities(entityActor, box,
                    candidate -> entityActor.distanceToSqr(candidate) <= radiusSq
                            && accepted.test(candidate)));
        }

        // This reflective fallback covers levels or actors that are not the vanilla types. Any
        // failure returns whatever was collected so far, which may be an empty list.
        List<Object> result = new ArrayList<>();

        try {
            Object raw = invokeNoArgs(level, "getAllEntities");

            if (raw instanceof Iterable<?> entities) {
                double radiusSq = radius * radius;

                for (Object e : entities) {
                    if (e == actor) continue;

                    if (distanceSquared(actor, e) <= radiusSq && accepted.test(e)) {
                        result.add(e);
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        return result;
    }

    private List<Object> entitiesAroundPoint(
            Object level,
            double x,
            double y,
            double z,
            double radius,
            Predicate<Object> accepted
    ) {
        double queryRadius = Math.max(0.0D, radius);
        double radiusSq = queryRadius * queryRadius;

        if (level instanceof ServerLevel serverLevel) {
            AABB box = new AABB(x - queryRadius, y - queryRadius, z - queryRadius,
                    x + queryRadius, y + queryRadius, z + queryRadius);
            // A null excluded entity means nothing at the point is skipped. Distance is measured
            // from each candidate's position to the point, not to its box.
            return new ArrayList<>(serverLevel.getEntities((Entity) null, box,
                    candidate -> candidate.distanceToSqr(x, y, z) <= radiusSq
                            && accepted.test(candidate)));
        }

        List<Object> result = new ArrayList<>();

        try {
            Object raw = invokeNoArgs(level, "getAllEntities");

            if (raw instanceof Iterable<?> entities) {
                for (Object e : entities) {
                    if (distanceSquaredToPoint(e, x, y, z) <= radiusSq && accepted.test(e)) {
                        result.add(e);
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        return result;
    }

    private Object nearestEntity(Object level, Object actor, double radius, Predicate<Object> accepted) {
        Object best = null;
        // The search starts at radius squared and only accepts a strictly smaller distance. An
        // entity exactly on the radius is therefore never returned, even though entities()
        // includes it. On a tie the earlier entity wins.
        double bestDistance = radius * radius;

        for (Object e : entities(level, actor, radius, accepted)) {
            try {
                double d = distanceSquared(actor, e);

                if (d < bestDistance) {
                    bestDistance = d;
                    best = e;
                }
            } catch (Throwable ignored) {
            }
        }

        return best;
    }

    private void applyEffect(Object target, String mobEffectsField, int duration, int amplifier) {
        try {
            Object effect = Class.forName("net.minecraft.world.effect.MobEffects")
                    .getField(mobEffectsField)
                    .get(null);

            Class<?> mobEffectInstance =
                    Class.forName("net.minecraft.world.effect.MobEffectInstance");

            Object instance = null;

            // This takes the first public constructor whose first three parameters are (effect,
            // int, int), in whatever order reflection lists them. Any extra parameter that is a
            // non-boolean primitive makes newInstance throw, and the effect is then not applied at
            // all.
            for (Constructor<?> c : mobEffectInstance.getConstructors()) {
                Class<?>[] params = c.getParameterTypes();

                if (params.length < 3) continue;
                if (!params[0].isAssignableFrom(effect.getClass())) continue;
                if (params[1] != int.class) continue;
                if (params[2] != int.class) continue;

                Object[] typedArgs = new Object[params.length];
                typedArgs[0] = effect;
                typedArgs[1] = duration;
                typedArgs[2] = amplifier;

                // First extra boolean is false, any later ones true.
                for (int i = 3; i < params.length; i++) {
                    if (params[i] == boolean.class) {
                        typedArgs[i] = i != 3;
                    } else {
                        typedArgs[i] = null;
                    }
                }

                instance = c.newInstance(typedArgs);
                break;
            }

            if (instance != null) {
                findCompatibleOneArgMethod(target.getClass(), "addEffect", instance).invoke(target, instance);
            }
        } catch (Throwable ignored) {
        }
    }

    private void removeCleanseableDebuffs(Object target) {
        // Each effect is removed on its own. A field missing from MobEffects only skips that
        // entry.
        for (String field : List.of(
                "POISON",
                "WITHER",
                "HUNGER",
                "CONFUSION",
                "BLINDNESS",
                "DARKNESS",
                "WEAKNESS",
                "MOVEMENT_SLOWDOWN",
                "DIG_SLOWDOWN",
                "BAD_OMEN"
        )) {
            try {
                Object effect = Class.forName("net.minecraft.world.effect.MobEffects")
                        .getField(field)
                        .get(null);

                findCompatibleOneArgMethod(target.getClass(), "removeEffect", effect).invoke(target, effect);
            } catch (Throwable ignored) {
            }
        }
    }

    private void playActionStart(Object entity, String action) {
        // Each alias list is tried in order, with "special" as the usual last resort. Unknown
        // actions play nothing.
        switch (action) {
            case "attack" ->
                    playAnimation(entity, "attack", List.of(
                            "tackle",
                            "physical",
                            "special"
                    ));

            case "protect" ->
                    playAnimation(entity, "protect", List.of(
                            "protect",
                            "status",
                            "special"
                    ));

            case "eat" ->
                    playAnimation(entity, "eat", List.of(
                            "eat",
                            "bite",
                            "special"
                    ));

            case "cook" ->
                    playAnimation(entity, "cook", List.of(
                            "ember",
                            "special"
                    ));

            case "fill water" ->
                    playAnimation(entity, "fill water", List.of(
                            "watergun",
                            "status",
                            "special"
                    ));

            case "grow" ->
                    playAnimation(entity, "grow", List.of(
                            "growth",
                            "status",
                            "special"
                    ));

            case "repair" ->
                    playAnimation(entity, "repair", List.of(
                            "metalclaw",
                            "physical",
                            "special"
                    ));

            case "fish" ->
                    playAnimation(entity, "fish", List.of(
                            "status",
                            "special"
                    ));

            case "scout" ->
                    playAnimation(entity, "scout", List.of(
                            "fly",
                            "special"
                    ));

            case "nightmare" ->
                    playAnimation(entity, "nightmare", List.of(
                            "nightmare",
                            "special"
                    ));

            case "light" ->
                    playAnimation(entity, "light", List.of(
                            "flash",
                            "status",
                            "special"
                    ));

            default -> {
            }
        }
    }

    void playAnimation(Object entity, String actionName, List<String> aliases) {
        try {
            // Null or empty aliases return before any reflection work.
            if (aliases == null || aliases.isEmpty()) {
                return;
            }

            Class<?> packetClass = Class.forName(
                    "com.cobblemon.mod.common.net.messages.client.animation.PlayPosableAnimationPacket"
            );

            Object id = invokeNoArgs(entity, "getId");

            // LinkedHashSet keeps the alias priority order and drops duplicates.
            Set<String> animations = new LinkedHashSet<>(aliases);

            Constructor<?> ctor = packetClass.getConstructor(
                    int.class,
                    Set.class,
                    List.class
            );

            Object packet = ctor.newInstance(
                    ((Number) id).intValue(),
                    animations,
                    List.of()
            );

            Object players = invokeNoArgs(level(entity), "players");

            Method send = findCompatibleOneArgMethod(
                    packetClass,
                    "sendToPlayers",
                    players
            );

            send.invoke(packet, players);
        } catch (Throwable ignored) {
        }
    }

    void playSound(Object entity, String soundId, float volume, float pitch) {
        try {
            Object soundRegistry = Class.forName("net.minecraft.core.registries.BuiltInRegistries")
                    .getField("SOUND_EVENT")
                    .get(null);

            Object id = resourceLocation(soundId);

            Object sound = findCompatibleOneArgMethod(
                    soundRegistry.getClass(),
                    "get",
                    id
            ).invoke(soundRegistry, id);

            // The first playSound overload with at least three parameters and a compatible first
            // parameter is used. Extra arguments are passed as null. A missing sound makes
            // getClass throw, and that is swallowed.
            for (Method m : entity.getClass().getMethods()) {
                if (!m.getName().equals("playSound")) continue;

                int count = m.getParameterCount();

                if (count < 3) continue;

                Class<?>[] params = m.getParameterTypes();

                if (!params[0].isAssignableFrom(sound.getClass())) continue;

                Object[] args = new Object[count];
                args[0] = sound;
                args[1] = volume;
                args[2] = pitch;

                for (int i = 3; i < args.length; i++) {
                    args[i] = null;
                }

                m.invoke(entity, args);
                return;
            }
        } catch (Throwable ignored) {
        }
    }

}

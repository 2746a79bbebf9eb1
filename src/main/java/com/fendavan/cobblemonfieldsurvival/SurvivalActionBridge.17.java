package com.fendavan.cobblemonfieldsurvival;

import com.fendavan.cobblemonfieldsurvival.action.ActionNavigation;
import com.fendavan.cobblemonfieldsurvival.diagnostics.FailureReportTracker;
import com.fendavan.cobblemonfieldsurvival.feedback.VisualThrottleService;
import com.fendavan.cobblemonfieldsurvival.temperature.SupportAuraRules;
import com.fendavan.cobblemonfieldsurvival.temperature.SupportVisualService;
import com.fendavan.cobblemonfieldsurvival.temperature.TemperatureSupportService;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Drives Minecraft and Cobblemon effects through reflection. Visual and sound failures are caught
 * and at most logged, so gameplay mechanics keep running.
 */
public final class SurvivalActionBridge {
    /**
     * Names are offered in this order as one set in the animation packet.
     */
    private static final List<String> WATER_GUN_ANIMATION_FALLBACKS = List.of("watergun", "spray", "beam", "special");
    private static final List<String> ROCK_MINING_ANIMATION_FALLBACKS = List.of("bulldoze", "physical", "headbutt", "tackle", "special");

    private final TemperatureSupportService temperatureSupport = new TemperatureSupportService();
    private final SupportVisualService supportVisuals = new SupportVisualService();
    private final VisualThrottleService visualThrottles = new VisualThrottleService();
    /**
     * Volatile because the config may be replaced from another thread. Each use reads the current
     * instance.
     */
    private volatile BridgeConfig config;

    private long tickCounter;

    private final ActionNavigation navigation = new ActionNavigation();

    private final FailureReportTracker failureReports = new FailureReportTracker();

    private void spawnWindParticlesAroundEntity(Object entity, boolean strong) {
        try {
            double x = invokeDouble(entity, "getX");
            // Particles centre at 45% of the entity height, roughly mid-body.
            double y = invokeDouble(entity, "getY") + entityHeight(entity) * 0.45D;
            double z = invokeDouble(entity, "getZ");

            int count = strong ? 12 : 5;
            double spread = strong ? 0.75D : 0.45D;

            // GUST is tried first, then SMALL_GUST, then CLOUD. Each later type is only reached if
            // the earlier spawn throws.
            try {
                spawnParticles(entity, "GUST", x, y, z, count, spread, spread * 0.8D, spread, strong ? 0.12D : 0.05D);
            } catch (Throwable ignored) {
                try {
                    spawnParticles(entity, "SMALL_GUST", x, y, z, count, spread, spread * 0.8D, spread, strong ? 0.10D : 0.04D);
                } catch (Throwable ignoredAgain) {
                    spawnParticles(entity, "CLOUD", x, y, z, count, spread, spread * 0.8D, spread, strong ? 0.08D : 0.03D);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private void spawnRazorLeafBattleEffectSafely(Object pokemonEntity, Object player) {
        if (!config.enableParticles()) {
            return;
        }

        try {
            spawnCobblemonTargetedParticle(
                    pokemonEntity,
                    player,
                    "cobblemon:sleeppowder",
                    List.of("target"),
                    List.of("root")
            );
            spawnCobblemonTargetedParticle(
                    pokemonEntity,
                    player,
                    "cobblemon:sleeppowder_cloud",
                    List.of("target"),
                    List.of("root")
            );
            spawnCobblemonTargetedParticle(
                    pokemonEntity,
                    player,
                    "cobblemon:sleeppowder_land",
                    List.of("target"),
                    List.of("root")
            );
        } catch (Throwable error) {
            // Fall back to a vanilla leaf puff if the native effect cannot be sent.
            try {
                double x = invokeDouble(player, "getX");
                double y = invokeDouble(player, "getY") + 1.0D;
                double z = invokeDouble(player, "getZ");
                spawnParticles(player, "HAPPY_VILLAGER", x, y, z, 18, 0.70D, 0.90D, 0.70D, 0.02D);
                spawnParticles(player, "COMPOSTER", x, y + 0.20D, z, 12, 0.60D, 0.70D, 0.60D, 0.03D);
            } catch (Throwable ignored) {
            }
        }
    }

    private void spawnEmberBattleEffectSafely(Object pokemonEntity, Object player) {
        if (!config.enableParticles()) {
            return;
        }

        try {
            Class<?> resourceClass = Class.forName("net.minecraft.resources.ResourceLocation");
            Object effectId = resourceClass
                    .getMethod("fromNamespaceAndPath", String.class, String.class)
                    .invoke(null, "cobblemon", "ember");
            Class<?> packetClass = Class.forName("com.cobblemon.mod.common.net.messages.client.effect.SpawnSnowstormEntityParticlePacket");
            int sourceId = ((Number) invokeNoArgs(pokemonEntity, "getId")).intValue();
            int targetId = ((Number) invokeNoArgs(player, "getId")).intValue();
            Object packet = packetClass
                    .getConstructor(resourceClass, int.class, List.class, Integer.class, List.class)
                    .newInstance(effectId, sourceId, List.of(), targetId, List.of());
            Object level = invokeNoArgs(pokemonEntity, "level");
            Object players = invokeNoArgs(level, "players");
            // The packet goes to every player in the Pokemon's level.
            packetClass.getMethod("sendToPlayers", Iterable.class).invoke(packet, players);
        } catch (Throwable ignored) {
            // The native Cobblemon ember effect has precedence; vanilla flame particles are the fallback.
            try {
                // The water spray stream is reused with FLAME particles as the vanilla substitute.
                spawnWaterSprayStream(pokemonEntity, player, "FLAME");
            } catch (Throwable ignoredAgain) {
            }
        }
    }

    private void cancelWaterSprayVisuals(UUID pokemonUuid) {
        supportVisuals.cancel(pokemonUuid);
    }

    private void startWaterGunVisualsSafely(
            Object pokemonEntity,
            UUID pokemonUuid,
            Object player,
            UUID playerUuid
    ) {
        try {
            // Turn immediately; the visual lease starts after 30 ticks and lasts 40 more.
            facePokemonTowardPlayer(pokemonEntity, player);
            long startedAt = tickCounter;
            // Example: with tickCounter at 100 the particles may start at 130 and the visual ends
            // at 170.
            long endsAt = startedAt + 30L + 40L;
            supportVisuals.start(
                    pokemonUuid,
                    playerUuid,
                    endsAt,
                    startedAt + 30L
            );
            playWaterGunModelAnimation(pokemonEntity);
            // Marking the ANIMATION channel here makes unforced warm and dry animations wait a
            // full interval, so they cannot replace the Water Gun pose straight away.
            visualThrottles.mark(
                    VisualThrottleService.Channel.ANIMATION,
                    pokemonUuid,
                    tickCounter
            );
        } catch (Throwable error) {
            // Only the first failure reported by the tracker for this channel is printed, so
            // repeated failures do not flood the log.
            if (failureReports.first(FailureReportTracker.Channel.ANIMATION)) {
                System.err.println("[Cobblemon Field Survival] Water Gun model animation failed; mechanics will continue.");
                error.printStackTrace();
            }
        }
    }

    private void playWaterGunModelAnimation(Object pokemonEntity) throws Exception {
        playMoveModelAnimation(pokemonEntity, WATER_GUN_ANIMATION_FALLBACKS);
    }

    private void playMoveModelAnimation(Object pokemonEntity, List<String> fallbacks) throws Exception {
        if (!config.enableAnimation()) {
            return;
        }

        sendPosableAnimationPacket(pokemonEntity, fallbacks, List.of());
    }

    private void sendPosableAnimationPacket(
            Object pokemonEntity,
            List<String> animationFallbacks,
            List<String> molangExpressions
    ) throws Exception {
        Class<?> packetClass = Class.forName(
                "com.cobblemon.mod.common.net.messages.client.animation.PlayPosableAnimationPacket"
        );
        int entityId = ((Number) invokeNoArgs(pokemonEntity, "getId")).intValue();
        // The set keeps the fallback order and drops repeated names.
        Set<String> animationNames = new LinkedHashSet<>(animationFallbacks);
        Object packet = packetClass
                .getConstructor(int.class, Set.class, List.class)
                .newInstance(entityId, animationNames, molangExpressions);
        Object level = invokeNoArgs(pokemonEntity, "level");
        Object players = invokeNoArgs(level, "players");
        packetClass.getMethod("sendToPlayers", Iterable.class).invoke(packet, players);
    }

    private void spawnCobblemonTargetedParticle(
            Object source,
            Object target,
            String effectId,
            List<String> sourceLocators,
            List<String> targetLocators
    ) throws Exception {
        Class<?> packetClass = Class.forName(
                "com.cobblemon.mod.common.net.messages.client.effect.SpawnSnowstormEntityParticlePacket"
        );
        // The constructor is looked up with the runtime class of the parsed id, so it must match
        // the packet's declared parameter type exactly.
        Object id = resourceLocation(effectId);
        int sourceId = ((Number) invokeNoArgs(source, "getId")).intValue();
        int targetId = ((Number) invokeNoArgs(target, "getId")).intValue();
        Object packet = packetClass
                .getConstructor(
                        id.getClass(),
                        int.class,
                        List.class,
                        Integer.class,
                        List.class
                )
                .newInstance(id, sourceId, sourceLocators, targetId, targetLocators);
        Object players = invokeNoArgs(invokeNoArgs(source, "level"), "players");
        packetClass.getMethod("sendToPlayers", Iterable.class).invoke(packet, players);
    }

    /**
     * Expects a "namespace:path" id such as "cobblemon:watergun_spray".
     */
    private Object resourceLocation(String id) throws Exception {
        Class<?> type = Class.forName("net.minecraft.resources.ResourceLocation");
        return type.getMethod("parse", String.class).invoke(null, id);
    }

    private void playCobblemonMoveSoundSafely(Object pokemonEntity, String soundName) {
        if (!config.enableSound()) {
            return;
        }
        try {
            sendPosableAnimationPacket(
                    pokemonEntity,
                    List.of(),
                    List.of("q.sound('" + soundName + "');")
            );
        } catch (Throwable error) {
            if (failureReports.first(FailureReportTracker.Channel.SOUND)) {
                System.err.println("[Cobblemon Field Survival] A native Cobblemon move sound could not be played.");
                error.printStackTrace();
            }
        }
    }

    private void playBulldozeMiningAnimationAndSoundSafely(Object pokemonEntity) {
        try {
            // With animation disabled no animation names are sent, and line 250 skips the packet
            // when the sound is off too.
            List<String> animations = config.enableAnimation()
                    ? ROCK_MINING_ANIMATION_FALLBACKS
                    : List.of();
            List<String> expressions = new ArrayList<>();
            if (config.enableAnimation()) {
                // Play Bulldoze's native Bedrock stateful animation.
                expressions.add("q.play_animation(q.bedrock_stateful('bulldoze', 'actor'));");
            }
            if (config.enableSound()) {
                expressions.add("q.sound('move.bulldoze.actor');");
            }
            if (!animations.isEmpty() || !expressions.isEmpty()) {
                sendPosableAnimationPacket(pokemonEntity, animations, expressions);
            }
        } catch (Throwable error) {
            if (failureReports.first(FailureReportTracker.Channel.ANIMATION)) {
                System.err.println("[Cobblemon Field Survival] Bulldoze mining animation/sound failed; tunnelling continues.");
                error.printStackTrace();
            }
        }
    }

    private void maintainWaterSprayFacingSafely(Object server) {
        List<SupportVisualService.Visual> activeVisuals =
                supportVisuals.activeSnapshot(tickCounter);
        if (activeVisuals.isEmpty()) {
            return;
        }

        // One try wraps the whole loop, so an exception from any visual skips the remaining
        // visuals for this tick.
        try {
            for (SupportVisualService.Visual visual : activeVisuals) {
                UUID pokemonUuid = visual.pokemonUuid();
                Object pokemonEntity = findEntityByUuid(server, pokemonUuid);
                Object player = findEntityByUuid(server, visual.targetUuid());
                // A visual whose Pokemon or target has gone, or whose two entities are in
                // different levels, is cancelled rather than kept waiting.
                if (pokemonEntity == null
                        || player == null
                        || !sameLevel(pokemonEntity, player)) {
                    supportVisuals.cancel(pokemonUuid);
                    continue;
                }

                // Keep the Pokemon facing its target and refresh the spray particles and sound when due.
                facePokemonTowardPlayer(pokemonEntity, player);
                // Facing is refreshed every call, but particles and sound only when the visual
                // reports them due and particles are enabled. With particles off, the sound is
                // never played here either.
                if (config.enableParticles() && visual.particlesDue(tickCounter)) {
                    spawnCobblemonTargetedParticle(
                            pokemonEntity,
                            player,
                            "cobblemon:watergun_spray",
                            List.of("special", "target"),
                            List.of("target")
                    );
                    spawnCobblemonTargetedParticle(
                            pokemonEntity,
                            player,
                            "cobblemon:watergun_actor",
                            List.of("special", "target"),
                            List.of("target")
                    );
                    playCobblemonMoveSoundSafely(
                            pokemonEntity,
                            "move.watergun.actor"
                    );
                }
            }
        } catch (Throwable error) {
            if (failureReports.first(FailureReportTracker.Channel.ANIMATION)) {
                System.err.println("[Cobblemon Field Survival] Could not maintain Water Gun facing; mechanics will continue.");
                error.printStackTrace();
            }
        }
    }

    private void facePokemonTowardBlock(Object pokemonEntity, Object blockPos) throws Exception {
        // Aim at the horizontal centre of the block (+0.5) and slightly below its mid-height
        // (+0.45).
        double targetX = ((Number) invokeNoArgs(blockPos, "getX")).doubleValue() + 0.5D;
        double targetY = ((Number) invokeNoArgs(blockPos, "getY")).doubleValue() + 0.45D;
        double targetZ = ((Number) invokeNoArgs(blockPos, "getZ")).doubleValue() + 0.5D;

        double dx = targetX - invokeDouble(pokemonEntity, "getX");
        double dz = targetZ - invokeDouble(pokemonEntity, "getZ");
        // The eye is taken at 55% of the Pokemon's height for block targets and at 70% for players
        // (line 361).
        double pokemonEyeY = invokeDouble(pokemonEntity, "getY") + entityHeight(pokemonEntity) * 0.55D;
        double dy = targetY - pokemonEyeY;
        double horizontal = Math.sqrt(dx * dx + dz * dz);

        // Minecraft yaw is 0 when facing +Z, while atan2(dz, dx) is 0 along +X, so 90 degrees are
        // subtracted. Example: a target due +Z (dx=0, dz=1) gives 90 - 90 = 0, and a target due +X
        // gives 0 - 90 = -90.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
        // Pitch is negated because a positive pitch looks down, so a block above the eye (dy > 0)
        // gives a negative pitch. The 0.001 floor keeps the divisor positive, so a block straight
        // above or below gives a pitch just short of ±90.
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.max(0.001D, horizontal)));

        invokeFloatSetter(pokemonEntity, "setYRot", yaw);
        invokeFloatSetter(pokemonEntity, "setXRot", pitch);
        invokeFloatSetterIfPresent(pokemonEntity, "setYHeadRot", yaw);
        invokeFloatSetterIfPresent(pokemonEntity, "setYBodyRot", yaw);

        // Also steer the look control when it exposes a coordinate-based setLookAt.
        try {
            Object lookControl = invokeNoArgs(pokemonEntity, "getLookControl");
            // Only the public setLookAt(double, double, double, float, float) overload is used.
            // The 180 limits let it turn fully in one step, and the return stops a second matching
            // overload from being invoked.
            for (Method method : lookControl.getClass().getMethods()) {
                if (!method.getName().equals("setLookAt") || method.getParameterCount() != 5) {
                    continue;
                }
                Class<?>[] parameters = method.getParameterTypes();
                if (parameters[0] == double.class
                        && parameters[1] == double.class
                        && parameters[2] == double.class
                        && parameters[3] == float.class
                        && parameters[4] == float.class) {
                    method.invoke(lookControl, targetX, targetY, targetZ, 180.0f, 180.0f);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private void facePokemonTowardPlayer(Object pokemonEntity, Object player) throws Exception {
        // Stop the Pokemon's ordinary movement before applying the visual yaw/pitch.
        try {
            Object navigation = invokeNoArgs(pokemonEntity, "getNavigation");
            invokeNoArgs(navigation, "stop");
        } catch (Throwable ignored) {
        }

        double dx = invokeDouble(player, "getX") - invokeDouble(pokemonEntity, "getX");
        double dz = invokeDouble(player, "getZ") - invokeDouble(pokemonEntity, "getZ");
        double pokemonEyeY = invokeDouble(pokemonEntity, "getY") + entityHeight(pokemonEntity) * 0.70D;
        // The player target point is 75% of the player's height, near head level.
        double playerEyeY = invokeDouble(player, "getY") + entityHeight(player) * 0.75D;
        double dy = playerEyeY - pokemonEyeY;
        double horizontal = Math.sqrt(dx * dx + dz * dz);

        // Same convention as the block variant: yaw 0 faces +Z, and a player above the Pokemon's
        // eye gives a negative pitch.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.max(0.001D, horizontal)));

        invokeFloatSetter(pokemonEntity, "setYRot", yaw);
        invokeFloatSetter(pokemonEntity, "setXRot", pitch);
        invokeFloatSetterIfPresent(pokemonEntity, "setYHeadRot", yaw);
        invokeFloatSetterIfPresent(pokemonEntity, "setYBodyRot", yaw);

        try {
            Object lookControl = invokeNoArgs(pokemonEntity, "getLookControl");
            for (Method method : lookControl.getClass().getMethods()) {
                if (!method.getName().equals("setLookAt") || method.getParameterCount() != 3) {
                    continue;
                }
                Class<?>[] parameters = method.getParameterTypes();
                // The first parameter must accept this player's runtime class, so an overload that
                // takes some unrelated type is skipped.
                if (parameters[0].isAssignableFrom(player.getClass())
                        && parameters[1] == float.class
                        && parameters[2] == float.class) {
                    method.invoke(lookControl, player, 180.0f, 180.0f);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Needs a public method with an exact float parameter. It throws if none exists, and callers
     * that tolerate absence use invokeFloatSetterIfPresent.
     */
    private void invokeFloatSetter(Object target, String methodName, float value) throws Exception {
        target.getClass().getMethod(methodName, float.class).invoke(target, value);
    }

    private void invokeFloatSetterIfPresent(Object target, String methodName, float value) {
        try {
            invokeFloatSetter(target, methodName, value);
        } catch (Throwable ignored) {
        }
    }

    private void playWarmAnimationSafely(Object pokemonEntity, UUID pokemonUuid, boolean force) {
        // Warm and dry animations differ only in name and fallback list. Both share the ANIMATION
        // throttle per Pokemon.
        playNamedAnimationSafely(
                pokemonEntity,
                pokemonUuid,
                "cobblemonfieldsurvival_warm",
                config.animationFallbacks(),
                force
        );
    }

    private void playDryAnimationSafely(Object pokemonEntity, UUID pokemonUuid, boolean force) {
        playNamedAnimationSafely(
                pokemonEntity,
                pokemonUuid,
                "cobblemonfieldsurvival_dry",
                config.dryAnimationFallbacks(),
                force
        );
    }

    private void playNamedAnimationSafely(
            Object pokemonEntity,
            UUID pokemonUuid,
            String animationName,
            List<String> fallbacks,
            boolean force
    ) {
        try {
            // The volatile config is read once, so both checks below use the same settings even if
            // the config is replaced mid-call.
            BridgeConfig activeConfig = config;
            if (!activeConfig.enableAnimation()) {
                return;
            }
            // Forced calls bypass the interval check but still mark the channel, which restarts
            // the interval.
            if (!force && !visualThrottles.due(
                    VisualThrottleService.Channel.ANIMATION,
                    pokemonUuid,
                    tickCounter,
                    activeConfig.animationIntervalTicks()
            )) {
                return;
            }

            Method playAnimation = pokemonEntity.getClass().getMethod("playAnimation", String.class, List.class);
            playAnimation.invoke(pokemonEntity, animationName, fallbacks);
            visualThrottles.mark(VisualThrottleService.Channel.ANIMATION, pokemonUuid, tickCounter);
        } catch (Throwable error) {
            if (failureReports.first(FailureReportTracker.Channel.ANIMATION)) {
                System.err.println("[Cobblemon Field Survival] Pokemon animation failed; mechanics will continue.");
                error.printStackTrace();
            }
        }
    }

    private void startWarmVisualsSafely(Object server, UUID playerUuid, UUID pokemonUuid) {
        try {
            Object player = findPlayerByUuid(server, playerUuid);
            Object pokemonEntity = findEntityByUuid(server, pokemonUuid);
            if (player == null || pokemonEntity == null) {
                return;
            }

            // Forced, so the start animation plays even if an aura animation ran moments ago.
            playWarmAnimationSafely(pokemonEntity, pokemonUuid, true);
            if (config.enableParticles()) {
                spawnWarmStartBurst(pokemonEntity, player);
            }
            if (config.enableSound()) {
                playCampfireSound(pokemonEntity, 0.45f, 0.95f);
                // Marking SOUND at start means any interval-based sound for this Pokemon counts
                // from this campfire sound.
                visualThrottles.mark(VisualThrottleService.Channel.SOUND, pokemonUuid, tickCounter);
            }
        } catch (Throwable error) {
            if (failureReports.first(FailureReportTracker.Channel.PARTICLE)) {
                System.err.println("[Cobblemon Field Survival] Warmth start visuals failed; effect will continue.");
                error.printStackTrace();
            }
        }
    }

    private void startDryVisualsSafely(Object server, UUID playerUuid, UUID pokemonUuid) {
        try {
            Object player = findPlayerByUuid(server, playerUuid);
            Object pokemonEntity = findEntityByUuid(server, pokemonUuid);
            if (player == null || pokemonEntity == null) {
                return;
            }

            playDryAnimationSafely(pokemonEntity, pokemonUuid, true);
            if (config.enableParticles()) {
                spawnDryStartBurst(pokemonEntity, player);
            }
        } catch (Throwable error) {
            if (failureReports.first(FailureReportTracker.Channel.PARTICLE)) {
                System.err.println("[Cobblemon Field Survival] Drying start visuals failed; effect will continue.");
                error.printStackTrace();
            }
        }
    }

    private void renderWarmAurasSafely(Object server) {
        Map<UUID, UUID> activeWarm = temperatureSupport.activeWarmSnapshot();
        if (activeWarm.isEmpty()) {
            return;
        }

        try {
            BridgeConfig activeConfig = config;
            for (Map.Entry<UUID, UUID> entry : activeWarm.entrySet()) {
                Object player = findPlayerByUuid(server, entry.getKey());
                Object pokemonEntity = findEntityByUuid(server, entry.getValue());
                // Skipped pairs are not marked, so they stay due and render as soon as both are
                // present in one level.
                if (player == null || pokemonEntity == null || !sameLevel(player, pokemonEntity)) {
                    continue;
                }

                UUID pokemonUuid = entry.getValue();
                if (!visualThrottles.due(
                        VisualThrottleService.Channel.PARTICLE,
                        pokemonUuid,
                        tickCounter,
                        activeConfig.particleIntervalTicks()
                )) {
                    continue;
                }

                double spread = activeConfig.particleSpread();
                spawnSupportAura(
                        pokemonEntity,
                        SupportAuraRules.warmPokemon(spread, activeConfig.pokemonParticleCount())
                );
                // Player particles need both the flag and a positive count. A count of 0 disables
                // them even when the flag is on.
                if (activeConfig.showPlayerParticles() && activeConfig.playerParticleCount() > 0) {
                    spawnSupportAura(
                            player,
                            SupportAuraRules.warmPlayer(
                                    spread,
                                    activeConfig.playerParticleCount()
                            )
                    );
                }
                // The mark is per Pokemon, so the player aura shares the Pokemon's interval.
                visualThrottles.mark(
                        VisualThrottleService.Channel.PARTICLE,
                        pokemonUuid,
                        tickCounter
                );
            }
        } catch (Throwable error) {
            if (failureReports.first(FailureReportTracker.Channel.PARTICLE)) {
                System.err.println("[Cobblemon Field Survival] Warmth aura particles failed; warmth will continue.");
                error.printStackTrace();
            }
        }
    }

}

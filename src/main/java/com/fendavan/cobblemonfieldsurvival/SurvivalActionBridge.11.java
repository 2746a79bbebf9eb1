package com.fendavan.cobblemonfieldsurvival;
import com.fendavan.cobblemonfieldsurvival.action.TelekinesisBillingRules;
import com.fendavan.cobblemonfieldsurvival.action.TelekinesisSessionService;
import com.fendavan.cobblemonfieldsurvival.diagnostics.FailureReportTracker;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldRole;
import com.fendavan.cobblemonfieldsurvival.field.FieldSkillScaling;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.healing.FairyPartyHealingConfig;
import com.fendavan.cobblemonfieldsurvival.healing.FairyPartyHealingRules;
import com.fendavan.cobblemonfieldsurvival.mobility.FlyingMobilityService;
import com.fendavan.cobblemonfieldsurvival.mobility.FlyingRescueRules;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Game objects are reached only through reflection by member name. The config references are
 * volatile so a replaced config object is visible to the tick thread.
 */
public final class SurvivalActionBridge {

    private volatile BridgeConfig config;
    private volatile ActionTuningConfig tuning;
    private volatile ProgressionConfig progression;

    /**
     * Drives every cadence check, such as every 4, 5, 10 or 20 ticks, and the timed decisions in
     * the mobility service.
     */
    private long tickCounter;

    private final FailureReportTracker failureReports = new FailureReportTracker();

    /**
     * Returns how many party members had their health raised, or 0 when healing is disabled.
     * Members whose healed value is not above their current health are left alone. An exception
     * ends the loop, and the count so far is returned.
     */
    private int healConsciousParty(Object player, Object healer) {
        FairyPartyHealingConfig cfg = FairyPartyHealingConfig.get();
        if (!cfg.enabled()) return 0;
        int changed = 0;
        try {
            double skill = FieldSkillScaling.individual(healer, FieldRole.PRESERVATION, tickCounter);
            double fraction = FairyPartyHealingRules.fraction(skill, cfg.minimumFraction(), cfg.maximumFraction(), cfg.shinyMaximumFraction());
            for (Object member : playerParty(player)) {
                int current = CobblemonFieldAccess.currentHealth(member);
                int maximum = CobblemonFieldAccess.maxHealth(member);
                int next = FairyPartyHealingRules.healedHealth(current, maximum, fraction);
                if (next <= current) continue;
                invokeCompatibleOneArg(member, "setCurrentHealth", next);
                changed++;
            }
        } catch (Throwable e) {
            System.err.println("[Cobblemon Field Survival] Could not apply Fairy party healing: " + e);
        }
        return changed;
    }

    private final FlyingMobilityService flyingMobility = new FlyingMobilityService();
    private final TelekinesisSessionService telekinesisSessions = new TelekinesisSessionService();

    private static final List<String> FLYING_MOVE_ANIMATION_FALLBACKS = List.of(
            "gust", "airslash", "wingattack", "fly", "ranged", "special"
    );

    /**
     * The processing pass begins before the empty check, so it runs every tick even with no
     * sessions.
     */
    private void processTelekinesisTasksSafely(Object server) {
        telekinesisSessions.beginProcessingPass();
        if (telekinesisSessions.isEmpty()) {
            return;
        }

        try {
            for (Map.Entry<UUID, UUID> entry : telekinesisSessions.snapshot().entrySet()) {
                UUID playerUuid = entry.getKey();
                UUID pokemonUuid = entry.getValue();
                Object player = findPlayerByUuid(server, playerUuid);

                // A player who is no longer found is stopped without a message, since there is no
                // one to send it to.
                if (player == null) {
                    stopTelekinesisSession(playerUuid);
                    continue;
                }

                Object pokemonEntity = findOwnedPartyPokemonEntity(player, pokemonUuid);
                // Squared distance is compared to the squared range, which avoids a square root. A
                // range of 16 blocks allows up to 256.
                if (pokemonEntity == null
                        || !sameLevel(player, pokemonEntity)
                        || distanceSquared(player, pokemonEntity) > (config.commandSearchRangeBlocks() * config.commandSearchRangeBlocks())) {
                    stopTelekinesisSession(playerUuid);
                    safeSendMessage(player, "Telekinesis stopped because the Psychic Pokemon is no longer available.");
                    continue;
                }

                Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
                if (pokemon == null || invokeBoolean(pokemon, "isFainted") || !isPsychicType(pokemon) || isPokemonResting(playerUuid, pokemonUuid)) {
                    stopTelekinesisSession(playerUuid);
                    safeSendMessage(player, "Telekinesis stopped because the Psychic Pokemon cannot continue.");
                    continue;
                }

                if (!TelekinesisBillingRules.sessionCanContinue(PokemonStaminaAccess.exhausted(pokemon))) {
                    stopTelekinesisSession(playerUuid);
                    safeSendMessage(player, "Telekinesis stopped because the Psychic Pokemon is exhausted.");
                    continue;
                }

                telekinesisSessions.markActivePokemonData(pokemonDataUuid(pokemon));

                pullDroppedItemsTowardPlayer(player, pokemon, playerUuid);

                double stamina = getSurvivalStamina(pokemon);

                // Particles appear every 10 ticks and the stamina line every 20, once a second at
                // the normal 20 ticks per second.
                if (config.enableParticles() && tickCounter % 10 == 0) {
                    double px = invokeDouble(player, "getX");
                    double py = invokeDouble(player, "getY") + (entityHeight(player) * 0.55D);
                    double pz = invokeDouble(player, "getZ");

                    spawnParticles(player, "ENCHANT", px, py, pz, 3, 0.45D, 0.45D, 0.45D, 0.01D);
                }

                if (tickCounter % 20 == 0) {
                    safeSendActionBar(player, staminaLine(pokemonEntity, "Telekinesis", stamina));
                }
            }
        } catch (Throwable e) {
            // One exception ends the pass for every remaining session this tick. Only the first
            // integration failure is printed.
            if (failureReports.first(FailureReportTracker.Channel.INTEGRATION)) {
                System.err.println("[Cobblemon Field Survival] Telekinesis loop failed.");
                e.printStackTrace();
            }
        }
    }

    /**
     * The search box is the player's bounding box grown by telekinesisRadius on every side.
     */
    private void pullDroppedItemsTowardPlayer(Object player, Object pokemon, UUID playerUuid) throws Exception {
        Object level = invokeNoArgs(player, "level");
        Object playerBox = invokeNoArgs(player, "getBoundingBox");
        Object searchBox = playerBox.getClass()
                .getMethod("inflate", double.class)
                .invoke(playerBox, progression.telekinesisRadius());

        // Items are pulled only while the session passed every check above, and each newly
        // affected item is billed to the Psychic Pokemon's stamina.
        Class<?> itemEntityClass = Class.forName("net.minecraft.world.entity.item.ItemEntity");

        // Use the first getEntitiesOfClass overload that accepts (Class, box) and returns an iterable.
        Iterable<?> items = List.of();
        // A two-argument invoke on an overload with more parameters throws, and that is swallowed,
        // so the loop moves on to the next overload. If none returns an Iterable, items stays
        // empty and nothing is pulled this tick.
        for (Method method : level.getClass().getMethods()) {
            if (method.getName().equals("getEntitiesOfClass")
                    && method.getParameterCount() >= 2
                    && method.getParameterTypes()[0] == Class.class) {
                try {
                    Object result = method.invoke(level, itemEntityClass, searchBox);
                    if (result instanceof Iterable<?> iterable) {
                        items = iterable;
                        break;
                    }
                } catch (Throwable ignored) {
                }
            }
        }

        double targetX = invokeDouble(player, "getX");
        double targetY = invokeDouble(player, "getY") + (entityHeight(player) * 0.45D);
        double targetZ = invokeDouble(player, "getZ");

        for (Object item : items) {
            if (item == null || Boolean.TRUE.equals(invokeNoArgs(item, "isRemoved"))) {
                continue;
            }

            UUID itemUuid = (UUID) invokeNoArgs(item, "getUUID");
            // Stamina is read again for each item because charging an earlier item in this loop
            // lowers it.
            double stamina = getSurvivalStamina(pokemon);
            TelekinesisBillingRules.Decision billing = telekinesisSessions.bill(
                    playerUuid,
                    itemUuid,
                    stamina,
                    config.staminaEnabled() ? progression.telekinesisStaminaPerItem() : 0D
            );
            if (!billing.affect()) {
                continue;
            }

            if (billing.charge() > 0D) {
                setSurvivalStamina(pokemon, Math.max(0.0D, stamina - billing.charge()));
            }

            double dx = targetX - invokeDouble(item, "getX");
            double dy = targetY - invokeDouble(item, "getY");
            double dz = targetZ - invokeDouble(item, "getZ");
            double length = Math.sqrt((dx * dx) + (dy * dy) + (dz * dz));

            // This runs after billing, so an item already within 0.15 blocks may be charged but
            // not moved. It also keeps the division below from using a near-zero length.
            if (length < 0.15D) {
                continue;
            }

            Object velocity = invokeNoArgs(item, "getDeltaMovement");
            // The pull is added to the item's current velocity along the unit direction to the
            // player, so repeated ticks accelerate the item.
            double vx = vectorComponent(velocity, "x") + ((dx / length) * progression.telekinesisPullStrength());
            double vy = vectorComponent(velocity, "y") + ((dy / length) * progression.telekinesisPullStrength());
            double vz = vectorComponent(velocity, "z") + ((dz / length) * progression.telekinesisPullStrength());

            double speed = Math.sqrt((vx * vx) + (vy * vy) + (vz * vz));
            double max = progression.telekinesisMaximumItemSpeed();

            // Rescale to the speed cap while keeping direction. Example: velocity (0.3, 0, 0.4)
            // has speed 0.5, and with a cap of 0.25 it becomes (0.15, 0, 0.2). The speed > 0 test
            // keeps the division defined.
            if (speed > max && speed > 0.0D) {
                vx = (vx / speed) * max;
                vy = (vy / speed) * max;
                vz = (vz / speed) * max;
            }

            setEntityVelocity(item, vx, vy, vz);
        }
    }

    private void stopTelekinesisSession(UUID playerUuid) {
        telekinesisSessions.stop(playerUuid);
    }

    /**
     * Safe-descent timers are processed first, then the active Catch Me sessions.
     */
    private void processFlyingRescueTasksSafely(Object server) {
        try {
            for (Map.Entry<UUID, Long> entry : flyingMobility.safeDescentSnapshot().entrySet()) {
                UUID playerUuid = entry.getKey();
                Object player = findPlayerByUuid(server, playerUuid);
                // Any decision other than ACTIVE ends the descent. Only the ACTIVE path goes on to
                // use player.
                if (flyingMobility.safeDescentDecision(playerUuid, tickCounter, player != null)
                        != FlyingMobilityService.TimedDecision.ACTIVE) {
                    flyingMobility.stopSafeDescent(playerUuid);
                    continue;
                }

                double verticalSpeed = getEntityVerticalVelocity(player);
                // Only a falling player is slowed and has fall distance cleared. Upward motion is
                // left alone.
                if (verticalSpeed < 0D) {
                    applyHalfGravityDescent(player, verticalSpeed);
                    resetFallDistanceSafely(player);
                }

                FlyingMobilityService.TimedDecision particles =
                        flyingMobility.particleDecision(playerUuid, tickCounter);
                if (particles == FlyingMobilityService.TimedDecision.ACTIVE) {
                    if (config.enableParticles() && tickCounter % 5L == 0L) {
                        spawnWindParticlesAroundEntity(player, false);
                    }
                } else if (particles == FlyingMobilityService.TimedDecision.EXPIRED) {
                    flyingMobility.stopParticles(playerUuid);
                }
            }

            for (Map.Entry<UUID, UUID> entry : flyingMobility.catchSnapshot().entrySet()) {
                UUID playerUuid = entry.getKey();
                UUID pokemonUuid = entry.getValue();
                Object player = findPlayerByUuid(server, playerUuid);

                // With the player gone there is no entity lookup, so only service state is
                // cleared.
                if (player == null) {
                    flyingMobility.stopCatch(playerUuid);
                    clearCatchRescueState(playerUuid, null);
                    continue;
                }

                Object pokemonEntity = findOwnedPartyPokemonEntity(player, pokemonUuid);
                if (pokemonEntity == null || !sameLevel(player, pokemonEntity)) {
                    flyingMobility.stopCatch(playerUuid);
                    clearCatchRescueState(playerUuid, pokemonEntity);
                    safeSendMessage(player, "Catch Me stopped because the Flying Pokemon is no longer summoned nearby.");
                    continue;
                }

                Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
                if (pokemon == null || invokeBoolean(pokemon, "isFainted") || !isFlyingType(pokemon) || isPokemonResting(playerUuid, pokemonUuid)) {
                    flyingMobility.stopCatch(playerUuid);
                    clearCatchRescueState(playerUuid, pokemonEntity);
                    safeSendMessage(player, "Catch Me stopped because the Flying Pokemon cannot continue.");
                    continue;
                }

                boolean holding = flyingMobility.isHolding(playerUuid);
                boolean onGround = isOnGroundSafely(player);
                double targetVerticalSpeed = getEntityVerticalVelocity(player);
                double targetFallDistance = getFallDistanceSafely(player);
                double stamina = getSurvivalStamina(pokemon);
                double exploration = FieldSkillScaling.individual(pokemon, FieldRole.EXPLORATION, tickCounter);
                // The cost multiplier falls as exploration skill rises and is floored at 0.75.
                // Exploration 0 gives 1.10, 0.5 gives 0.95, and 7/6 or more gives 0.75. The
                // per-second cost is divided by 20 to get a per-tick cost.
                double explorationCostMultiplier = Math.max(0.75D, 1.10D - (0.30D * exploration));
                double costPerTick = effectiveStaminaCost(pokemon, tuning.catchStaminaPerSecond() * explorationCostMultiplier) / 20.0D;
                // The 1.0E-9 tolerance lets stamina that equals the cost, apart from
                // floating-point error, still count as enough to hold.
                boolean hasHoldingStamina = !config.staminaEnabled()
                        || stamina + 1.0E-9D >= costPerTick;
                FlyingMobilityService.CatchDecision decision = flyingMobility.evaluateCatch(playerUuid, true, true,
                        onGround, targetVerticalSpeed, targetFallDistance, tuning.catchMinFallDistance(),
                        hasHoldingStamina);
                if (decision == FlyingMobilityService.CatchDecision.WAIT) {
                    continue;
                }
                if (decision == FlyingMobilityService.CatchDecision.RELEASE) {
                    clearCatchRescueState(playerUuid, pokemonEntity);
                    continue;
                }

                // Rushing and holding both begin in the same tick. If any step of the rescue
                // throws, all catch state is cleared and this player is skipped.
                if (decision == FlyingMobilityService.CatchDecision.START_RESCUE) {
                    flyingMobility.beginRushing(playerUuid, tickCounter);
                    try {
                        setPokemonFlyingSafely(pokemonEntity, true);
                        stopNavigationSafely(pokemonEntity);
                        positionPokemonOnPlayerHead(pokemonEntity, player);
                        playMoveModelAnimation(pokemonEntity, FLYING_MOVE_ANIMATION_FALLBACKS);
                        flyingMobility.beginHolding(playerUuid, tickCounter);
                        holding = true;

                        // A downward speed is halved once at the moment of the catch. The
                        // held-tick branch below then keeps applying the half-gravity descent.
                        if (targetVerticalSpeed < 0.0D) {
                            targetVerticalSpeed *= 0.5D;
                            setEntityVerticalVelocity(player, targetVerticalSpeed);
                        }
                        flyingMobility.showParticlesUntil(playerUuid, tickCounter + tuning.flyingParticleTicks());
                        spawnFlyingWindBurstSafely(pokemonEntity, player, false);
                        safeSendMessage(player, pokemonName(pokemonEntity) + " caught you!");
                        FieldMastery.award(pokemon, FieldMastery.Type.SCOUTING, 1.0D);
                        grantTutorial(player, "action_catch");
                    } catch (Throwable e) {
                        clearCatchRescueState(playerUuid, pokemonEntity);
                        safeSendMessage(player, pokemonName(pokemonEntity) + " could not reach the rescue perch in time.");
                        continue;
                    }
                }

                // Both the local flag, which START_RESCUE may have set this tick, and the service
                // state must report holding. Otherwise there is nothing to maintain or charge.
                if (!holding || !flyingMobility.isHolding(playerUuid)) {
                    continue;
                }

                positionPokemonOnPlayerHead(pokemonEntity, player);
                stopNavigationSafely(pokemonEntity);

                // Exhaustion is handled only while holding, after the Pokemon has been re-perched
                // for this tick.
                if (decision == FlyingMobilityService.CatchDecision.CANCEL_EXHAUSTED) {
                    flyingMobility.stopCatch(playerUuid);
                    clearCatchRescueState(playerUuid, pokemonEntity);
                    safeSendMessage(player, pokemonName(pokemonEntity) + " is exhausted and can no longer hold you.");
                    safeSendActionBar(player, staminaLine(pokemonEntity, "Exhausted", stamina));
                    continue;
                }

                if (targetVerticalSpeed < 0.0D) {
                    applyHalfGravityDescent(player, targetVerticalSpeed);
                }
                // Fall distance is reset on every held tick, even when rising, so fall distance
                // gathered before the catch does not carry over.
                resetFallDistanceSafely(player);

                // Stamina is charged only for ticks that actually held the player, and it never
                // goes below 0.
                if (config.staminaEnabled()) {
                    stamina = Math.max(0.0D, stamina - costPerTick);
                    setSurvivalStamina(pokemon, stamina);
                }

                FlyingMobilityService.TimedDecision particles =
                        flyingMobility.particleDecision(playerUuid, tickCounter);
                if (particles == FlyingMobilityService.TimedDecision.ACTIVE) {
                    if (config.enableParticles() && tickCounter % 4L == 0L) {
                        spawnWindParticlesAroundEntity(player, false);
                    }
                } else if (particles == FlyingMobilityService.TimedDecision.EXPIRED) {
                    flyingMobility.stopParticles(playerUuid);
                }

                if (tickCounter % 10L == 0L) {
                    safeSendActionBar(player, staminaLine(pokemonEntity, "Holding your fall", stamina));
                }
            }
        } catch (Throwable e) {
            if (failureReports.first(FailureReportTracker.Channel.INTEGRATION)) {
                System.err.println("[Cobblemon Field Survival] Flying rescue loop failed.");
                e.printStackTrace();
            }
        }
    }

    /**
     * Service state is cleared first, so it is gone even if the entity calls below fail. A null
     * entity clears only service state.
     */
    private void clearCatchRescueState(UUID playerUuid, Object pokemonEntity) {
        flyingMobility.stopCatch(playerUuid);
        flyingMobility.stopParticles(playerUuid);

        if (pokemonEntity != null) {
            stopNavigationSafely(pokemonEntity);

            try {
                setPokemonFlyingSafely(pokemonEntity, false);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Either setter may be absent, and both run when both exist. Exceptions other than a missing
     * method reach the caller.
     */
    private void setPokemonFlyingSafely(Object pokemonEntity, boolean flying) throws Exception {
        try {
            pokemonEntity.getClass().getMethod("setPokemonFlying", boolean.class).invoke(pokemonEntity, flying);
        } catch (NoSuchMethodException ignored) {
        }

        try {
            pokemonEntity.getClass().getMethod("setFlying", boolean.class).invoke(pokemonEntity, flying);
        } catch (NoSuchMethodException ignored) {
        }
    }

    /**
     * The perch is based on the top of the player's bounding box, falling back to Y plus height,
     * and the horizontal look direction. Velocity is zeroed so the Pokemon stays put between the
     * per-tick repositions.
     */
    private void positionPokemonOnPlayerHead(Object pokemonEntity, Object player) throws Exception {
        Object look = invokeNoArgs(player, "getLookAngle");
        double playerTopY = boundingBoxCoordinate(player, "maxY", invokeDouble(player, "getY") + entityHeight(player));
        FlyingRescueRules.Point target = FlyingRescueRules.perchTarget(
                invokeDouble(player, "getX"), playerTopY, invokeDouble(player, "getZ"),
                vectorComponent(look, "x"), vectorComponent(look, "z"),
                progression.catchHeadForwardOffset(), progression.catchHeadHeightOffset());
        double pokemonY = invokeDouble(pokemonEntity, "getY");
        double pokemonBaseY = boundingBoxCoordinate(pokemonEntity, "minY", pokemonY);
        FlyingRescueRules.Point position =
                FlyingRescueRules.anchoredPerchPosition(target, pokemonY, pokemonBaseY);

        setPokemonFlyingSafely(pokemonEntity, true);
        setEntityPosition(pokemonEntity, position.x(), position.y(), position.z());
        setEntityVelocity(pokemonEntity, 0.0D, 0.0D, 0.0D);
        facePokemonTowardPlayer(pokemonEntity, player);
    }

    /**
     * On any failure, including a missing box, field or method, the given fallback is returned.
     */
    private double boundingBoxCoordinate(Object entity, String name, double fallback) {
        try {
            Object box = invokeNoArgs(entity, "getBoundingBox");
            // The coordinate may be exposed as a public field or as an accessor method.
            try {
                Field field = box.getClass().getField(name);
                return ((Number) field.get(box)).doubleValue();
            } catch (NoSuchFieldException ignored) {
                Method method = box.getClass().getMethod(name);
                return ((Number) method.invoke(box)).doubleValue();
            }
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * setPos is tried first and teleportTo only when setPos does not exist. The two flags are set
     * after the move on either path.
     */
    private void setEntityPosition(Object entity, double x, double y, double z) throws Exception {
        try {
            entity.getClass().getMethod("setPos", double.class, double.class, double.class)
                    .invoke(entity, x, y, z);
        } catch (NoSuchMethodException missingSetPos) {
            entity.getClass().getMethod("teleportTo", double.class, double.class, double.class)
                    .invoke(entity, x, y, z);
        }
        setBooleanFieldIfPresent(entity, "hurtMarked", true);
        setBooleanFieldIfPresent(entity, "hasImpulse", true);
    }

}

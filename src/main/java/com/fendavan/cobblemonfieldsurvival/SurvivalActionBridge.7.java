package com.fendavan.cobblemonfieldsurvival;
import com.fendavan.cobblemonfieldsurvival.advancement.TutorialAdvancements;
import com.fendavan.cobblemonfieldsurvival.field.CareFriendshipService;
import com.fendavan.cobblemonfieldsurvival.field.FieldHungerAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldHungerRules;
import com.fendavan.cobblemonfieldsurvival.field.FieldProgressionConfig;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.field.RestedTracker;
import com.fendavan.cobblemonfieldsurvival.field.StaminaTransitionRules;
import com.fendavan.cobblemonfieldsurvival.field.TemperTrustManager;
import com.fendavan.cobblemonfieldsurvival.rest.PokemonRestService;
import com.fendavan.cobblemonfieldsurvival.temperature.TemperatureSupportService;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelCapabilityService;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public final class SurvivalActionBridge {
    private final TemperatureSupportService temperatureSupport = new TemperatureSupportService();
    private final PokemonRestService restService = new PokemonRestService();

    private volatile BridgeConfig config;
    private volatile ProgressionConfig progression;

    private long tickCounter;

    @FunctionalInterface
    private interface PokemonRequirement {
        boolean test(Object pokemon) throws Exception;
    }

    private SurvivalActionTasks.DryResult tryDry(
            Object owner,
            Object pokemonEntity,
            Set<UUID> temperatureThisPass,
            Map<UUID, UUID> dryPairsThisPass,
            Set<UUID> activePokemonDataUuids,
            double elapsedSeconds
    ) throws Exception {
        // Cheap identity checks run first, so a wrong entity, a fainted or unowned Pokemon, a
        // resting one, or a player already warmed by another source gives INVALID before BLOCKED
        // or OUT_OF_RANGE is considered.
        if (!isCobblemonPokemonEntity(pokemonEntity) || !sameLevel(owner, pokemonEntity)) {
            return SurvivalActionTasks.DryResult.INVALID;
        }

        Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
        // The volatile config is read once, so a reload during this call cannot mix values from
        // two configs.
        BridgeConfig activeConfig = config;

        if (pokemon == null || invokeBoolean(pokemon, "isFainted")) {
            return SurvivalActionTasks.DryResult.INVALID;
        }

        if (activeConfig.requireFireType() && !isFireType(pokemon)) {
            return SurvivalActionTasks.DryResult.INVALID;
        }

        Object ownerUuid = invokeNoArgs(pokemon, "getOwnerUUID");
        UUID playerUuid = (UUID) invokeNoArgs(owner, "getUUID");
        if (!playerUuid.equals(ownerUuid)) {
            return SurvivalActionTasks.DryResult.INVALID;
        }

        UUID pokemonEntityUuid = (UUID) invokeNoArgs(pokemonEntity, "getUUID");
        if (isPokemonResting(playerUuid, pokemonEntityUuid) || temperatureSupport.hasWarm(playerUuid)) {
            return SurvivalActionTasks.DryResult.INVALID;
        }

        if (dryingBlockedReason(owner) != null) {
            return SurvivalActionTasks.DryResult.BLOCKED;
        }

        double effectRange = activeConfig.effectRangeBlocks();
        // Compares squared distances to avoid a square root; a range of 6 blocks allows up to 36.
        if (distanceSquared(owner, pokemonEntity) > effectRange * effectRange) {
            return SurvivalActionTasks.DryResult.OUT_OF_RANGE;
        }

        UUID pokemonDataUuid = pokemonDataUuid(pokemon);
        double stamina = getSurvivalStamina(pokemon);
        if (activeConfig.staminaEnabled()) {
            // Stamina is drained before the exhaustion check and clamped at zero. For example, a
            // cost of 2 per second over 0.05 seconds removes 0.1.
            stamina = Math.max(0.0, stamina
                    - effectiveStaminaCost(pokemon, activeConfig.activeDryStaminaPerSecond()) * elapsedSeconds);
            setSurvivalStamina(pokemon, stamina);
        }
        // The Pokemon is marked active even when it ends up exhausted, so idle recovery does not
        // refill it in the same pass.
        activePokemonDataUuids.add(pokemonDataUuid);

        // A tiny remainder counts as empty, so floating-point residue cannot keep an almost
        // drained Pokemon drying.
        if (activeConfig.staminaEnabled() && stamina <= 0.0001) {
            return SurvivalActionTasks.DryResult.EXHAUSTED;
        }

        // Warmth is scaled by remaining stamina, so a tired Pokemon warms the owner less.
        double warmth = activeConfig.dryWarmthAmount() * warmthStaminaMultiplier(pokemon, stamina);
        applyTemperatureModifier(owner, warmth);
        applyDryingSafely(owner, activeConfig.activeDryPerSecond(), elapsedSeconds);
        clearVanillaFreezing(owner);

        temperatureThisPass.add(playerUuid);
        dryPairsThisPass.put(playerUuid, pokemonEntityUuid);

        if (activeConfig.repeatAnimation()) {
            playNamedAnimationSafely(
                    pokemonEntity,
                    pokemonEntityUuid,
                    "cobblemonfieldsurvival_dry",
                    activeConfig.dryAnimationFallbacks(),
                    false
            );
        }

        if (activeConfig.showActionBar()) {
            String line = "Drying -" + formatNumber(activeConfig.activeDryPerSecond()) + " wetness/s";
            safeSendActionBar(owner, staminaLine(pokemonEntity, line, stamina));
        }

        return SurvivalActionTasks.DryResult.ACTIVE;
    }

    private void processRestTasks(Object server, Set<UUID> activePokemonDataUuids, double elapsedSeconds) throws Exception {
        // Works on a snapshot because entries are removed while iterating.
        for (Map.Entry<UUID, Set<UUID>> playerEntry : restService.ownerSnapshot()) {
            UUID playerUuid = playerEntry.getKey();
            Object player = findPlayerByUuid(server, playerUuid);

            // An owner who is no longer online loses all of their resting entries at once.
            if (player == null) {
                restService.removeOwner(playerUuid);
                continue;
            }

            // The set is copied because removeRestingPokemon changes the underlying set during
            // this loop.
            for (UUID pokemonUuid : new HashSet<>(playerEntry.getValue())) {
                Object pokemonEntity = findOwnedPartyPokemonEntity(player, pokemonUuid);

                if (pokemonEntity == null) {
                    removeRestingPokemon(playerUuid, pokemonUuid);
                    continue;
                }

                Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
                boolean fainted = pokemon == null || invokeBoolean(pokemon, "isFainted");
                boolean validConditions = !fainted && hasValidRestConditions(pokemonEntity);

                // A fainted or missing Pokemon is treated as having no stamina. It uses a
                // multiplier of 1.0, so the hunger lookup never runs on a null Pokemon.
                double stamina = fainted ? 0.0 : getSurvivalStamina(pokemon);
                double maximumStamina = fainted ? 0.0 : maximumStamina(pokemon);

                PokemonRestService.TickResult rest = restService.tickRest(
                        pokemon != null,
                        fainted,
                        validConditions,
                        stamina,
                        maximumStamina,
                        config.restRecoveryPerSecond(),
                        fainted ? 1.0 : hungerRecoveryMultiplier(pokemon),
                        elapsedSeconds,
                        pokemonUuid,
                        tickCounter,
                        FieldProgressionConfig.get().restedSleepRequiredTicks
                );

                if (rest.transition() == PokemonRestService.Transition.STOP_INVALID) {
                    // The sleep state is cleared before the entry is removed, so the entity is not
                    // left asleep with no task maintaining it.
                    exitCobblemonSleepStateSafely(pokemonEntity);
                    removeRestingPokemon(playerUuid, pokemonUuid);

                    // A faint already explains the stop, so only other failures are reported to
                    // the player.
                    if (!fainted) {
                        safeSendMessage(player, pokemonName(pokemonEntity) + " stopped resting: " + restFailureReason(pokemonEntity));
                    }
                    continue;
                }

                maintainCobblemonSleepStateSafely(pokemonEntity);

                UUID dataUuid = pokemonDataUuid(pokemon);
                // Marked active so idle recovery does not also add stamina during this pass.
                activePokemonDataUuids.add(dataUuid);

                stamina = rest.stamina();
                setSurvivalStamina(pokemon, stamina);

                // Throttled to every 20th tick, so the action bar is not resent on every pass.
                if (config.showActionBar() && tickCounter % 20L == 0L) {
                    safeSendActionBar(player, staminaLine(pokemonEntity, "Sleeping", stamina));
                }

                if (rest.transition() == PokemonRestService.Transition.WAKE_RESTED) {
                    PokemonStaminaAccess.clearExhausted(pokemon);
                    restService.endAutomaticSleep(pokemonUuid);
                    // If applying the Rested status fails, the failure is only logged, and the
                    // wake-up below still runs.
                    try {
                        Object level = invokeNoArgs(pokemonEntity, "level");
                        long gameTime = ((Number) invokeNoArgs(level, "getGameTime")).longValue();
                        RestedTracker.apply(pokemon, gameTime);
                    } catch (Throwable restedError) {
                        System.err.println("[Cobblemon Field Survival] Could not apply Rested status: " + restedError);
                    }
                    exitCobblemonSleepStateSafely(pokemonEntity);
                    removeRestingPokemon(playerUuid, pokemonUuid);
                    safeSendMessage(player, pokemonName(pokemonEntity) + " is fully rested and woke up.");
                    safeSendActionBar(player, staminaLine(pokemonEntity, "Fully rested", stamina));
                }
            }
        }
    }

    private void recoverIdlePartyPokemon(Object server, Set<UUID> activePokemonDataUuids, double elapsedSeconds) throws Exception {
        if (!config.staminaEnabled()) {
            return;
        }

        for (Object player : onlinePlayers(server)) {
            for (Object pokemon : playerParty(player)) {
                if (pokemon == null) {
                    continue;
                }

                UUID dataUuid = pokemonDataUuid(pokemon);
                double stamina = getSurvivalStamina(pokemon);

                // The low-stamina advancement is checked before active Pokemon are skipped, so a
                // Pokemon drained by an action still triggers it.
                if (stamina < 15.0 && player instanceof ServerPlayer serverPlayer) {
                    TutorialAdvancements.grant(serverPlayer, TutorialAdvancements.LOW_STAMINA);
                }

                if (activePokemonDataUuids.contains(dataUuid)) {
                    continue;
                }

                double maximumStamina = maximumStamina(pokemon);
                if (stamina >= maximumStamina) {
                    continue;
                }

                Object entity = invokeNoArgs(pokemon, "getEntity");
                UUID playerUuid = (UUID) invokeNoArgs(player, "getUUID");
                UUID entityUuid = entity == null ? null : (UUID) invokeNoArgs(entity, "getUUID");

                // An exhausted Pokemon gets no passive regeneration. It is marked active so later
                // steps skip it, and it only recovers through resting.
                if (PokemonStaminaAccess.exhausted(pokemon)) {
                    activePokemonDataUuids.add(dataUuid);

                    // The pending penalty is consumed here, so each exhaustion applies the
                    // friendship loss and sends the message only once.
                    PokemonStaminaAccess.PendingExhaustionPenalty penalty =
                            PokemonStaminaAccess.consumePendingExhaustionPenalty(pokemon);
                    if (penalty.pending()) {
                        boolean actionCaused = penalty.actionCaused();
                        FieldProgressionConfig progressionConfig = FieldProgressionConfig.get();
                        // This value is used only in the message. CareFriendshipService applies
                        // the actual loss, so both must use the same rules.
                        int friendshipLoss = StaminaTransitionRules.friendshipLoss(
                                true,
                                actionCaused,
                                progressionConfig.friendshipLossZeroStamina,
                                progressionConfig.friendshipLossActionExhaustion
                        );
                        CareFriendshipService.applyZeroStaminaLoss(pokemon, actionCaused);
                        safeSendMessage(player, pokemonDisplayName(pokemon)
                                + " exhausted itself, lost " + friendshipLoss + " friendship, and collapsed asleep.");
                    }

                    // A recalled exhausted Pokemon has no entity, so it is not put to sleep and
                    // stays unrecovered until it is sent out.
                    if (entity != null) {
                        StandaloneActionEngine.INSTANCE.stopForAutomaticRest(entity);
                        // beginAutomaticSleep is true only the first time, so entering sleep and
                        // the advancement happen once. Later passes only keep the sleep state.
                        if (restService.beginAutomaticSleep(entityUuid)) {
                            enterCobblemonSleepStateSafely(entity);
                            if (player instanceof ServerPlayer serverPlayer) {
                                TutorialAdvancements.grant(serverPlayer, TutorialAdvancements.FIRST_EXHAUSTION);
                            }
                        } else {
                            maintainCobblemonSleepStateSafely(entity);
                        }
                        if (restService.shouldBeginAutomaticRest(true, true, stamina, maximumStamina,
                                FieldProgressionConfig.get().automaticRestThreshold, hasValidRestConditions(entity),
                                playerUuid, entityUuid)) {
                            addRestingPokemon(playerUuid, entityUuid);
                            safeSendMessage(player, pokemonName(entity) + " found shelter by the heat source and began recovering.");
                        }
                    }
                    continue;
                }

                // The entity may be null for a recalled Pokemon. In that case, rest conditions are
                // not evaluated, and shouldBeginAutomaticRest receives false.
                if (restService.shouldBeginAutomaticRest(entity != null, false, stamina, maximumStamina,
                        FieldProgressionConfig.get().automaticRestThreshold, entity != null && hasValidRestConditions(entity),
                        playerUuid, entityUuid)) {
                    StandaloneActionEngine.INSTANCE.stopForAutomaticRest(entity);
                    addRestingPokemon(playerUuid, entityUuid);
                    if (restService.beginAutomaticSleep(entityUuid)) {
                        enterCobblemonSleepStateSafely(entity);
                    }
                    activePokemonDataUuids.add(dataUuid);
                    safeSendMessage(player, pokemonName(entity) + " was low on stamina and curled up beside the heat source.");
                    continue;
                }

                // Recalled and summoned Pokemon recover at different configured rates. For
                // example, a rate of 1.5 with a hunger multiplier of 0.5 over 0.05 seconds adds
                // 0.0375, capped at the maximum.
                double rate = entity == null ? config.recalledRecoveryPerSecond() : config.summonedRecoveryPerSecond();
                setSurvivalStamina(pokemon, Math.min(maximumStamina, stamina
                        + rate * hungerRecoveryMultiplier(pokemon) * elapsedSeconds));
            }
        }
    }

    /**
     * Returns the stamina regeneration multiplier from the current hunger and the configured
     * hungry threshold.
     */
    private static double hungerRecoveryMultiplier(Object pokemon) {
        FieldProgressionConfig cfg = FieldProgressionConfig.get();
        return FieldHungerRules.staminaRegenerationMultiplier(
                FieldHungerAccess.current(pokemon), cfg.hungryThreshold, cfg.hungryStaminaRegenerationMultiplier);
    }

    /**
     * Falls back to a generic name if the display name cannot be read, so the exhaustion message
     * is still sent.
     */
    private String pokemonDisplayName(Object pokemon) {
        try {
            return String.valueOf(invokeNoArgs(pokemon, "getDisplayName"));
        } catch (Throwable ignored) {
            return "Your Pokemon";
        }
    }

    /**
     * A missing Pokemon fails validation before the trust manager is called.
     */
    private boolean validateFieldTrust(ServerPlayer player, Object pokemonEntity) throws Exception {
        Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
        return pokemon != null && TemperTrustManager.validate(player, pokemonEntity, pokemon, tickCounter);
    }

    private Object resolveRequestedWaterPokemonEntity(ServerPlayer player, String requestedEntityUuid) throws Exception {
        return resolveRequestedQualifiedPokemonEntity(
                player,
                requestedEntityUuid,
                pokemon -> !config.requireWaterType() || isWaterType(pokemon)
        );
    }

    private Object resolveRequestedGrassPokemonEntity(ServerPlayer player, String requestedEntityUuid) throws Exception {
        return resolveRequestedQualifiedPokemonEntity(player, requestedEntityUuid, this::isForageType);
    }

    private Object resolveRequestedFlyingPokemonEntity(ServerPlayer player, String requestedEntityUuid) throws Exception {
        return resolveRequestedQualifiedPokemonEntity(player, requestedEntityUuid, this::isFlyingType);
    }

    private Object resolveRequestedPsychicPokemonEntity(ServerPlayer player, String requestedEntityUuid) throws Exception {
        // An explicit id never falls back to automatic search. A malformed id, or a Pokemon out of
        // range or unqualified, gives null.
        if (requestedEntityUuid != null && !requestedEntityUuid.isBlank()) {
            try {
                UUID uuid = UUID.fromString(requestedEntityUuid.trim());
                Object exact = findOwnedPartyPokemonEntity(player, uuid);
                if (exact == null || !sameLevel(player, exact)
                        || distanceSquared(player, exact) > config.commandSearchRangeBlocks() * config.commandSearchRangeBlocks()) {
                    return null;
                }
                Object pokemon = invokeNoArgs(exact, "getPokemon");
                return pokemon != null && !invokeBoolean(pokemon, "isFainted") && isPsychicType(pokemon) ? exact : null;
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        // Automatic choice picks the highest action power, not the nearest. The start of -1 lets
        // any non-negative power win, and ties keep the earlier party slot.
        Object best = null;
        double bestPower = -1.0;
        double maxRange = config.commandSearchRangeBlocks() * config.commandSearchRangeBlocks();
        for (Object pokemon : playerParty(player)) {
            if (pokemon == null || invokeBoolean(pokemon, "isFainted") || !isPsychicType(pokemon)) continue;
            Object entity = invokeNoArgs(pokemon, "getEntity");
            if (entity == null || !sameLevel(player, entity) || distanceSquared(player, entity) > maxRange) continue;
            double power = pokemonProgression(pokemon).actionPower();
            if (power > bestPower) {
                bestPower = power;
                best = entity;
            }
        }
        return best;
    }

    private Object resolveRequestedRockPokemonEntityForTunnel(ServerPlayer player, String requestedEntityUuid, int width, int height) throws Exception {
        // "auto" (any case) is handled like a blank id and triggers the automatic search.
        if (requestedEntityUuid != null && !requestedEntityUuid.isBlank() && !requestedEntityUuid.equalsIgnoreCase("auto")) {
            try {
                UUID uuid = UUID.fromString(requestedEntityUuid.trim());
                Object exact = findOwnedPartyPokemonEntity(player, uuid);
                if (exact == null || !isEligibleQualifiedPokemonEntity(player, exact, this::isTunnelType)) {
                    return null;
                }
                Object pokemon = invokeNoArgs(exact, "getPokemon");
                // The requested Pokemon must also support the requested tunnel size, or null is
                // returned instead of another candidate.
                return pokemon != null && tunnelCapability(pokemon).supports(width, height) ? exact : null;
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        Object best = null;
        double bestPower = -1.0;
        double maxRangeSquared = config.commandSearchRangeBlocks() * config.commandSearchRangeBlocks();
        for (Object pokemon : playerParty(player)) {
            if (pokemon == null || invokeBoolean(pokemon, "isFainted") || !isTunnelType(pokemon)) continue;
            Object entity = invokeNoArgs(pokemon, "getEntity");
            if (entity == null || !sameLevel(player, entity) || distanceSquared(player, entity) > maxRangeSquared) continue;
            SurvivalActionTasks.TunnelCapability capability = tunnelCapability(pokemon);
            // Pokemon that cannot dig the requested width and height are skipped before power is
            // compared.
            if (!capability.supports(width, height)) continue;
            double power = pokemonProgression(pokemon).actionPower();
            if (power > bestPower) {
                bestPower = power;
                best = entity;
            }
        }
        return best;
    }

    /**
     * Combines shared tunnel eligibility with a tool profile derived from action power and the
     * current progression config.
     */
    private SurvivalActionTasks.TunnelCapability tunnelCapability(Object pokemon) throws Exception {
        double power = pokemonProgression(pokemon).actionPower();
        DestructiveJobService.TunnelToolProfile profile = DestructiveJobService.tunnelToolProfile(power, progression);
        TunnelCapabilityService.Capability shared = TunnelCapabilityService.evaluate(pokemon);
        return new SurvivalActionTasks.TunnelCapability(
                shared,
                profile.toolItemId(),
                profile.toolDisplayName()
        );
    }

    private boolean isTunnelType(Object pokemon) throws Exception {
        return TunnelCapabilityService.evaluate(pokemon).eligible();
    }

    private Object resolveRequestedFairyPokemonEntity(ServerPlayer player, String requestedEntityUuid) throws Exception {
        return resolveRequestedQualifiedPokemonEntity(player, requestedEntityUuid, this::isFairyType);
    }

    /**
     * A blank id means automatic nearest search. A malformed id gives null rather than an
     * automatic pick.
     */
    private Object resolveRequestedQualifiedPokemonEntity(
            ServerPlayer player,
            String requestedEntityUuid,
            PokemonRequirement requirement
    ) throws Exception {
        if (requestedEntityUuid == null || requestedEntityUuid.isBlank()) {
            return findNearestOwnedQualifiedPokemon(
                    player,
                    config.commandSearchRangeBlocks() * config.commandSearchRangeBlocks(),
                    requirement
            );
        }

        try {
            UUID uuid = UUID.fromString(requestedEntityUuid.trim());
            Object exact = findOwnedPartyPokemonEntity(player, uuid);
            return exact != null && isEligibleQualifiedPokemonEntity(player, exact, requirement)
                    ? exact
                    : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private Object findNearestOwnedQualifiedPokemon(
            Object player,
            double maxRangeSquared,
            PokemonRequirement requirement
    ) throws Exception {
        Object nearest = null;
        // Starts at the squared range limit, so only Pokemon within range are accepted, including
        // one exactly on the boundary.
        double nearestDistance = maxRangeSquared;

        for (Object pokemon : playerParty(player)) {
            if (pokemon == null || invokeBoolean(pokemon, "isFainted") || !requirement.test(pokemon)) {
                continue;
            }

            Object pokemonEntity = invokeNoArgs(pokemon, "getEntity");
            if (pokemonEntity == null || !sameLevel(player, pokemonEntity)) {
                continue;
            }

            double distance = distanceSquared(player, pokemonEntity);
            // With <=, a later party member at the same distance replaces an earlier one.
            if (distance <= nearestDistance) {
                nearest = pokemonEntity;
                nearestDistance = distance;
            }
        }

        return nearest;
    }

    private boolean isEligibleQualifiedPokemonEntity(
            Object player,
            Object pokemonEntity,
            PokemonRequirement requirement
    ) throws Exception {
        // An explicitly requested entity gets the same level, range, faint and requirement checks
        // as automatic search, plus an ownership check.
        if (!isCobblemonPokemonEntity(pokemonEntity) || !sameLevel(player, pokemonEntity)) {
            return false;
        }

        if (distanceSquared(player, pokemonEntity) > config.commandSearchRangeBlocks() * config.commandSearchRangeBlocks()) {
            return false;
        }

        Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
        if (pokemon == null || invokeBoolean(pokemon, "isFainted") || !requirement.test(pokemon)) {
            return false;
        }

        // Ownership is checked last, comparing the player's UUID with the Pokemon's owner UUID.
        return invokeNoArgs(player, "getUUID").equals(invokeNoArgs(pokemon, "getOwnerUUID"));
    }

}

package com.fendavan.cobblemonfieldsurvival;

import com.fendavan.cobblemonfieldsurvival.action.FieldTaskRegistry;
import com.fendavan.cobblemonfieldsurvival.action.PendingCastService;
import com.fendavan.cobblemonfieldsurvival.action.TelekinesisSessionService;
import com.fendavan.cobblemonfieldsurvival.forage.ForageJobService;
import com.fendavan.cobblemonfieldsurvival.mobility.FlyingMobilityService;
import com.fendavan.cobblemonfieldsurvival.rest.PokemonRestService;
import com.fendavan.cobblemonfieldsurvival.temperature.SupportVisualService;
import com.fendavan.cobblemonfieldsurvival.temperature.TemperatureSupportService;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelJobService;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelMode;
import com.fendavan.cobblemonfieldsurvival.worker.WorkerChunkTicketService;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class SurvivalActionBridge {
    private final TemperatureSupportService temperatureSupport = new TemperatureSupportService();
    private final PokemonRestService restService = new PokemonRestService();

    private final FieldTaskRegistry<Object> fieldTasks = new FieldTaskRegistry<>();
    private final PendingCastService<SurvivalActionTasks.PendingWaterSpray> pendingWaterSprays = new PendingCastService<>();
    private final PendingCastService<SurvivalActionTasks.PendingWarmCast> pendingWarmCasts = new PendingCastService<>();
    private final PendingCastService<SurvivalActionTasks.PendingShadeCast> pendingShadeCasts = new PendingCastService<>();

    private final ForageJobService<SurvivalActionTasks.ForageTask> forageJobs = new ForageJobService<>(task -> task.pokemonUuid);
    private final TunnelJobService<SurvivalActionTasks.TunnelTask> tunnelJobs = new TunnelJobService<>(
            task -> task.ownerUuid,
            task -> task.pokemonUuid
    );

    private final FlyingMobilityService flyingMobility = new FlyingMobilityService();
    private final PendingCastService<SurvivalActionTasks.PendingUpdraft> pendingUpdrafts = new PendingCastService<>();
    private final PendingCastService<SurvivalActionTasks.PendingMendCast> pendingMendCasts = new PendingCastService<>();
    private final SupportVisualService supportVisuals = new SupportVisualService();
    private final TelekinesisSessionService telekinesisSessions = new TelekinesisSessionService();

    private int wakeCommand(CommandSourceStack source, String requestedEntityUuid) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            UUID playerUuid = (UUID) invokeNoArgs(player, "getUUID");

            // Copies the resting set so the loop below still sees every Pokemon after removeOwner
            // clears the owner's entries in the rest service.
            Set<UUID> resting = new HashSet<>(restingPokemonSnapshot(playerUuid));
            if (requestedEntityUuid != null && !requestedEntityUuid.isBlank()) {
                UUID target;
                try {
                    target = UUID.fromString(requestedEntityUuid.trim());
                } catch (IllegalArgumentException invalid) {
                    safeSendMessage(player, "That Pokemon target is no longer valid.");
                    return 0;
                }
                // A target that parses but is not in the resting set is rejected without changing
                // any state.
                if (!resting.contains(target)) {
                    safeSendMessage(player, "That Pokemon is not currently sleeping.");
                    return 0;
                }
                // The entry is dropped before the entity lookup, so a Pokemon that is not sent out
                // still leaves the resting list; only a present entity has its sleep state
                // cleared.
                removeRestingPokemon(playerUuid, target);
                Object pokemonEntity = findOwnedPartyPokemonEntity(player, target);
                if (pokemonEntity != null) {
                    exitCobblemonSleepStateSafely(pokemonEntity);
                }
                safeSendMessage(player, pokemonEntity == null
                        ? "The selected Pokemon was removed from the resting list."
                        : pokemonName(pokemonEntity) + " woke up.");
                grantTutorial(player, "action_wake");
                return 1;
            }

            // Clears every resting entry for this player in one call; the loop below only handles
            // the entities, iterating the copy taken earlier.
            restService.removeOwner(playerUuid);

            int woke = 0;
            for (UUID pokemonUuid : resting) {
                Object pokemonEntity = findOwnedPartyPokemonEntity(player, pokemonUuid);
                if (pokemonEntity != null) {
                    exitCobblemonSleepStateSafely(pokemonEntity);
                }
                // Counts every former resting entry, including ones whose entity was not found, so
                // the message reports list entries cleared rather than entities woken.
                woke++;
            }

            safeSendMessage(player, woke == 0 ? "No Pokemon is currently resting." : "Woke " + woke + " resting Pokemon.");
            if (woke > 0) {
                grantTutorial(player, "action_wake");
            }
            // Returns 1 even when nothing was resting; 0 is reserved for a bad target or an
            // exception.
            return 1;
        } catch (Throwable error) {
            safeSendFailure(source, "Could not end Pokemon rest. Check latest.log.");
            error.printStackTrace();
            return 0;
        }
    }

    private int stopFieldTasksCommand(CommandSourceStack source, String requestedEntityUuid) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            UUID playerUuid = (UUID) invokeNoArgs(player, "getUUID");
            // A malformed UUID throws IllegalArgumentException here and ends in the generic
            // failure message below, not a target-specific one.
            UUID target = parseOptionalUuid(requestedEntityUuid);
            // Forage jobs are looked up by player UUID, so there is at most one per player here,
            // matched against the optional target afterwards.
            SurvivalActionTasks.ForageTask forage = forageJobs.get(playerUuid);
            boolean stopped = false;

            if (forage != null && (target == null || target.equals(forage.pokemonUuid))) {
                forageJobs.remove(playerUuid);
                Object entity = findOwnedPartyPokemonEntity(player, forage.pokemonUuid);
                if (entity != null) {
                    stopNavigationSafely(entity);
                }
                stopped = true;
            }

            // Iterates snapshot() because the else branch removes jobs from tunnelJobs during the
            // loop.
            for (SurvivalActionTasks.TunnelTask tunnel : tunnelJobs.snapshot()) {
                if (playerUuid.equals(tunnel.ownerUuid) && (target == null || target.equals(tunnel.pokemonUuid))) {
                    Object entity = findOwnedPartyPokemonEntity(player, tunnel.pokemonUuid);
                    if (entity != null) {
                        stopNavigationSafely(entity);
                    }
                    // An ore-mining tunnel whose Pokemon is present stays registered and is
                    // switched to its return trip. Any other mode, or a missing entity, is removed
                    // at once with its loot handed over and its chunk ticket released.
                    if (tunnel.mode == TunnelMode.ORE_MINING && entity != null) {
                        tunnel.returning = true;
                        tunnel.returnReason = "was called back by its trainer";
                    } else {
                        tunnelJobs.remove(tunnel.pokemonUuid);
                        emergencyDeliverOreLoot(player, tunnel);
                        WorkerChunkTicketService.release(tunnel.pokemonUuid);
                    }
                    stopped = true;
                }
            }

            UUID telekinesisPokemon = telekinesisSessions.pokemon(playerUuid);
            if (telekinesisPokemon != null && (target == null || target.equals(telekinesisPokemon))) {
                stopTelekinesisSession(playerUuid);
                stopped = true;
            }

            safeSendMessage(player, stopped
                    ? "Pokemon field task stopped."
                    : "No matching Pokemon field task was active.");
            return 1;
        } catch (Throwable error) {
            safeSendFailure(source, "Could not stop Pokemon field tasks. Check latest.log.");
            System.err.println("[Cobblemon Field Survival] /cbs fieldstop failed:");
            error.printStackTrace();
            return 0;
        }
    }

    private int stopMobilityCommand(CommandSourceStack source, String requestedEntityUuid) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            UUID playerUuid = (UUID) invokeNoArgs(player, "getUUID");
            UUID target = parseOptionalUuid(requestedEntityUuid);
            UUID catchPokemon = flyingMobility.catchPokemon(playerUuid);
            SurvivalActionTasks.PendingUpdraft pending = pendingUpdrafts.get(playerUuid);
            boolean stopped = false;

            if (catchPokemon != null && (target == null || target.equals(catchPokemon))) {
                flyingMobility.stopCatch(playerUuid);
                Object catchEntity = findOwnedPartyPokemonEntity(player, catchPokemon);
                clearCatchRescueState(playerUuid, catchEntity);
                stopped = true;
            }

            // Cancelling a pending updraft also cancels its support visual so no effect lingers
            // for a cast that will not fire.
            if (pending != null && (target == null || target.equals(pending.pokemonUuid()))) {
                pendingUpdrafts.remove(playerUuid);
                supportVisuals.cancel(pending.pokemonUuid());
                stopped = true;
            }

            // Safe descent is tracked per player, not per Pokemon, so it is only stopped when no
            // specific Pokemon was requested.
            if (target == null) {
                stopped |= flyingMobility.stopSafeDescent(playerUuid);
            }

            safeSendMessage(player, stopped
                    ? "Flying Pokemon mobility assistance stopped."
                    : "No matching Flying Pokemon mobility action was active.");
            return 1;
        } catch (Throwable error) {
            safeSendFailure(source, "Could not stop Flying Pokemon mobility actions. Check latest.log.");
            System.err.println("[Cobblemon Field Survival] /cbs mobilitystop failed:");
            error.printStackTrace();
            return 0;
        }
    }

    private int stopAllCommand(CommandSourceStack source, String requestedEntityUuid) {
        // Only a non-blank argument selects one Pokemon; null or blank falls through to stopping
        // everything for the player.
        if (requestedEntityUuid != null && !requestedEntityUuid.isBlank()) {
            try {
                ServerPlayer player = source.getPlayerOrException();
                UUID playerUuid = (UUID) invokeNoArgs(player, "getUUID");
                UUID target = UUID.fromString(requestedEntityUuid.trim());
                boolean stopped = stopTasksForPokemon(player, playerUuid, target);
                // The entity is looked up after its tasks are cancelled and is used only to name
                // the Pokemon in the reply.
                Object entity = findOwnedPartyPokemonEntity(player, target);
                safeSendMessage(player, stopped
                        ? (entity == null
                        ? "Selected Pokemon tasks stopped."
                        : pokemonName(entity) + " stopped its tasks.")
                        : "That Pokemon had no active task to stop.");
                return 1;
            } catch (IllegalArgumentException invalid) {
                safeSendFailure(source, "That Pokemon target is no longer valid.");
                return 0;
            } catch (Throwable error) {
                safeSendFailure(source, "Could not stop the selected Pokemon's tasks. Check latest.log.");
                error.printStackTrace();
                return 0;
            }
        }

        return stopAllCommandAll(source);
    }

    private boolean stopTasksForPokemon(Object player, UUID playerUuid, UUID target) throws Exception {
        boolean stopped = fieldTasks.cancelPokemon(player, playerUuid, target);
        // Visual timers are cleared even when no registered task matched, so stale visuals for
        // this Pokemon are always reset.
        clearVisualTimers(target);
        return stopped;
    }

    /**
     * Gathers every Pokemon tied to temperature support for the owner, both active providers and
     * pending casts. One Pokemon filling several roles appears once because the result is a set.
     */
    private Set<UUID> temperatureTaskPokemon(Object player, UUID owner) {
        Set<UUID> result = new HashSet<>();
        addIfPresent(result, temperatureSupport.warmProvider(owner));
        addIfPresent(result, temperatureSupport.dryProvider(owner));
        addIfPresent(result, temperatureSupport.waterProvider(owner));
        addIfPresent(result, temperatureSupport.shadeProvider(owner));
        addCastPokemon(result, pendingWarmCasts.get(owner));
        addCastPokemon(result, pendingShadeCasts.get(owner));
        addCastPokemon(result, pendingWaterSprays.get(owner));
        return result;
    }

    private Set<UUID> restTaskPokemon(Object player, UUID owner) {
        return restService.resting(owner);
    }

    private Set<UUID> workTaskPokemon(Object player, UUID owner) {
        Set<UUID> result = new HashSet<>();
        result.addAll(forageJobs.pokemonForOwner(owner));
        result.addAll(tunnelJobs.pokemonForOwner(owner));
        return result;
    }

    private Set<UUID> mobilityTaskPokemon(Object player, UUID owner) {
        Set<UUID> result = new HashSet<>();
        addIfPresent(result, flyingMobility.catchPokemon(owner));
        addCastPokemon(result, pendingUpdrafts.get(owner));
        addCastPokemon(result, pendingMendCasts.get(owner));
        return result;
    }

    private Set<UUID> telekinesisTaskPokemon(Object player, UUID owner) {
        return telekinesisSessions.pokemonForPlayer(owner);
    }

    private static void addIfPresent(Set<UUID> target, UUID value) {
        if (value != null) {
            target.add(value);
        }
    }

    private static void addCastPokemon(Set<UUID> target, PendingCastService.TimedCast cast) {
        if (cast != null) {
            target.add(cast.pokemonUuid());
        }
    }

    /**
     * Every provider and pending-cast check runs, so a Pokemon that fills several temperature
     * roles has all of them stopped in one call.
     */
    private boolean cancelTemperatureTasks(Object player, UUID playerUuid, UUID target) throws Exception {
        boolean stopped = false;

        if (target.equals(temperatureSupport.warmProvider(playerUuid))) {
            temperatureSupport.stopWarm(playerUuid);
            // Drops the player's whole pending warm cast, not just one for the target, because the
            // target is the active warm provider.
            pendingWarmCasts.remove(playerUuid);
            temperatureSupport.clearActiveWarm(playerUuid);
            // Resets the player's temperature modifier to 0 whenever a provider stops; repeated
            // calls in this method all set the same value.
            applyTemperatureModifier(player, 0.0D);
            stopped = true;
        }
        if (target.equals(temperatureSupport.dryProvider(playerUuid))) {
            temperatureSupport.stopDry(playerUuid);
            temperatureSupport.clearActiveDry(playerUuid);
            // Drying also keeps a leftover remainder per player, which is cleared here so a later
            // dry does not resume from it.
            temperatureSupport.clearDryingRemainder(playerUuid);
            applyTemperatureModifier(player, 0.0D);
            stopped = true;
        }
        if (pendingWarmCasts.removeForPokemon(playerUuid, target) != null) {
            stopped = true;
        }
        if (pendingShadeCasts.removeForPokemon(playerUuid, target) != null) {
            stopped = true;
        }
        // Pending water sprays are checked with belongsTo and cancelled through
        // cancelPendingWaterSpray instead of removeForPokemon like the other casts.
        if (pendingWaterSprays.belongsTo(playerUuid, target)) {
            cancelPendingWaterSpray(playerUuid);
            stopped = true;
        }

        if (target.equals(temperatureSupport.waterProvider(playerUuid))) {
            temperatureSupport.stopWater(playerUuid);
            applyTemperatureModifier(player, 0.0D);
            stopped = true;
        }
        if (target.equals(temperatureSupport.shadeProvider(playerUuid))) {
            temperatureSupport.stopShade(playerUuid);
            applyTemperatureModifier(player, 0.0D);
            stopped = true;
        }

        return stopped;
    }

    private boolean cancelRestTask(Object player, UUID playerUuid, UUID target) throws Exception {
        boolean stopped = false;
        // The sleep state is only cleared when the rest service actually held this Pokemon for the
        // player.
        if (restService.remove(playerUuid, target)) {
            Object entity = findOwnedPartyPokemonEntity(player, target);
            if (entity != null) {
                exitCobblemonSleepStateSafely(entity);
            }
            stopped = true;
        }
        return stopped;
    }

    private boolean cancelWorkTasks(Object player, UUID playerUuid, UUID target) throws Exception {
        boolean stopped = false;
        SurvivalActionTasks.ForageTask forage = forageJobs.removeOwned(playerUuid, target);
        if (forage != null) {
            Object entity = findOwnedPartyPokemonEntity(player, target);
            if (entity != null) {
                stopNavigationSafely(entity);
            }
            stopped = true;
        }

        // Unlike fieldstop, this path removes a tunnel job immediately in every mode, with no
        // return trip.
        SurvivalActionTasks.TunnelTask tunnel = tunnelJobs.removeOwned(playerUuid, target);
        if (tunnel != null) {
            // Loot is delivered before the chunk ticket is released and before navigation is
            // stopped.
            emergencyDeliverOreLoot(player, tunnel);
            WorkerChunkTicketService.release(target);
            Object entity = findOwnedPartyPokemonEntity(player, target);
            if (entity != null) {
                stopNavigationSafely(entity);
            }
            stopped = true;
        }

        return stopped;
    }

    private boolean cancelMobilityTasks(Object player, UUID playerUuid, UUID target) throws Exception {
        boolean stopped = false;
        if (target.equals(flyingMobility.catchPokemon(playerUuid))) {
            flyingMobility.stopCatch(playerUuid);
            Object catchEntity = findOwnedPartyPokemonEntity(player, target);
            clearCatchRescueState(playerUuid, catchEntity);
            stopped = true;
        }
        if (pendingUpdrafts.removeForPokemon(playerUuid, target) != null) {
            stopped = true;
        }
        if (pendingMendCasts.removeForPokemon(playerUuid, target) != null) {
            stopped = true;
        }
        return stopped;
    }

    private boolean cancelTelekinesisTask(Object player, UUID playerUuid, UUID target) {
        if (telekinesisSessions.belongsTo(playerUuid, target)) {
            stopTelekinesisSession(playerUuid);
            return true;
        }
        return false;
    }

    private int stopAllCommandAll(CommandSourceStack source) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            UUID playerUuid = (UUID) invokeNoArgs(player, "getUUID");
            return stopRegisteredTasksForOwner(player, playerUuid);
        } catch (Throwable error) {
            safeSendFailure(source, "Could not stop Pokemon survival tasks. Check latest.log.");
            System.err.println("[Cobblemon Field Survival] /cbs stop failed:");
            error.printStackTrace();
            return 0;
        }
    }

    private int stopRegisteredTasksForOwner(Object player, UUID playerUuid) throws Exception {
        boolean stopped = cancelRegisteredTasksForOwner(player, playerUuid);
        safeSendMessage(player, stopped ? "All Pokemon survival tasks stopped." : "No Pokemon survival task was active.");
        return 1;
    }

    private boolean cancelRegisteredTasksForOwner(Object player, UUID playerUuid) throws Exception {
        // The owner's Pokemon are read before cancelOwner runs, since the registry lists none of
        // them afterwards and their visual timers could not be found.
        Set<UUID> pokemon = fieldTasks.pokemonForOwner(player, playerUuid);
        boolean stopped = fieldTasks.cancelOwner(player, playerUuid);
        for (UUID pokemonUuid : pokemon) {
            clearVisualTimers(pokemonUuid);
        }
        // Flying mobility and temperature support are also cleared per player, so player-wide
        // state not tied to one Pokemon is reset as well.
        stopped |= flyingMobility.clearPlayer(playerUuid);
        stopped |= temperatureSupport.clearPlayer(playerUuid);
        // The temperature modifier is reset even when nothing was active.
        applyTemperatureModifier(player, 0.0D);
        return stopped;
    }

    /**
     * Null or blank means no target. Any other text must be a valid UUID, or UUID.fromString
     * throws IllegalArgumentException.
     */
    private UUID parseOptionalUuid(String value) {
        return value == null || value.isBlank() ? null : UUID.fromString(value.trim());
    }

    private int staminaCommand(CommandSourceStack source, String requestedEntityUuid) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            // With no usable requested Pokemon, the code falls back to the first task Pokemon
            // found, in this order: warm, dry, resting, water, shade, forage, tunnel, catch,
            // updraft, mend.
            Object pokemonEntity = resolveRequestedPokemonEntity(player, requestedEntityUuid, false);
            if (pokemonEntity == null) {
                UUID playerUuid = (UUID) invokeNoArgs(player, "getUUID");
                UUID taskEntityUuid = temperatureSupport.warmProvider(playerUuid);
                if (taskEntityUuid == null) {
                    taskEntityUuid = temperatureSupport.dryProvider(playerUuid);
                }
                if (taskEntityUuid == null) {
                    Set<UUID> resting = restService.resting(playerUuid);
                    if (resting != null && !resting.isEmpty()) {
                        // Resting Pokemon come back as a set, so which one is picked when several
                        // rest is not fixed.
                        taskEntityUuid = resting.iterator().next();
                    }
                }
                if (taskEntityUuid == null) {
                    taskEntityUuid = temperatureSupport.waterProvider(playerUuid);
                }
                if (taskEntityUuid == null) {
                    taskEntityUuid = temperatureSupport.shadeProvider(playerUuid);
                }
                if (taskEntityUuid == null) {
                    SurvivalActionTasks.ForageTask forageTask = forageJobs.get(playerUuid);
                    taskEntityUuid = forageTask == null ? null : forageTask.pokemonUuid;
                }
                if (taskEntityUuid == null) {
                    SurvivalActionTasks.TunnelTask tunnelTask = firstTunnelTask(playerUuid);
                    taskEntityUuid = tunnelTask == null ? null : tunnelTask.pokemonUuid;
                }
                if (taskEntityUuid == null) {
                    taskEntityUuid = flyingMobility.catchPokemon(playerUuid);
                }
                if (taskEntityUuid == null) {
                    SurvivalActionTasks.PendingUpdraft pending = pendingUpdrafts.get(playerUuid);
                    taskEntityUuid = pending == null ? null : pending.pokemonUuid();
                }
                if (taskEntityUuid == null) {
                    SurvivalActionTasks.PendingMendCast pending = pendingMendCasts.get(playerUuid);
                    taskEntityUuid = pending == null ? null : pending.pokemonUuid();
                }
                if (taskEntityUuid != null) {
                    // A task Pokemon that is not currently sent out leaves pokemonEntity null,
                    // which leads to the send-out message below.
                    pokemonEntity = findOwnedPartyPokemonEntity(player, taskEntityUuid);
                }
            }
            if (pokemonEntity == null) {
                safeSendMessage(player, "Send out a Pokemon to view its survival stamina.");
                return 0;
            }
            Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
            double stamina = getSurvivalStamina(pokemon);
            SurvivalActionTasks.PokemonProgression profile = pokemonProgression(pokemon);
            String text = staminaLine(pokemonEntity, "Stamina", stamina);
            safeSendActionBar(player, text);
            // Enum names are lowercased with Locale.ROOT so the output does not depend on the
            // server locale, and underscores become spaces. For example, a constant named
            // SOME_TIER prints as "some tier".
            safeSendMessage(player, text + " \u2022 Power " + formatNumber(profile.actionPower())
                    + "x \u2022 Cost " + formatNumber(profile.costMultiplier())
                    + "x \u2022 " + profile.evolutionStage().name().toLowerCase(Locale.ROOT).replace('_', ' ')
                    + " \u2022 " + profile.rarityTier().name().toLowerCase(Locale.ROOT).replace('_', ' '));
            return 1;
        } catch (Throwable error) {
            safeSendFailure(source, "Could not read Pokemon stamina. Check latest.log.");
            error.printStackTrace();
            return 0;
        }
    }
}

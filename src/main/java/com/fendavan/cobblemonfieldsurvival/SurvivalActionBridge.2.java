package com.fendavan.cobblemonfieldsurvival;
import com.fendavan.cobblemonfieldsurvival.action.ActionCooldownManager;
import com.fendavan.cobblemonfieldsurvival.action.ActiveCooldownConfig;
import com.fendavan.cobblemonfieldsurvival.action.PendingCastService;
import com.fendavan.cobblemonfieldsurvival.action.ProcessingProgressionRules;
import com.fendavan.cobblemonfieldsurvival.diagnostics.FailureReportTracker;
import com.fendavan.cobblemonfieldsurvival.field.FieldRole;
import com.fendavan.cobblemonfieldsurvival.field.FieldSkillScaling;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.forage.ForageJobService;
import com.fendavan.cobblemonfieldsurvival.network.ActionCooldownPayload;
import com.fendavan.cobblemonfieldsurvival.rest.PokemonRestService;
import com.fendavan.cobblemonfieldsurvival.temperature.TemperatureSupportService;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class SurvivalActionBridge {
    private final TemperatureSupportService temperatureSupport = new TemperatureSupportService();
    private final PokemonRestService restService = new PokemonRestService();
    private final ActionCooldownManager cooldowns = new ActionCooldownManager();
    private final PendingCastService<SurvivalActionTasks.PendingWaterSpray> pendingWaterSprays = new PendingCastService<>();
    private final PendingCastService<SurvivalActionTasks.PendingWarmCast> pendingWarmCasts = new PendingCastService<>();
    private final PendingCastService<SurvivalActionTasks.PendingShadeCast> pendingShadeCasts = new PendingCastService<>();
    private final ForageJobService<SurvivalActionTasks.ForageTask> forageJobs =
            new ForageJobService<>(task -> task.pokemonUuid);
    private volatile BridgeConfig config;
    /**
     * Every wind-up deadline and cooldown check in this class is measured against tickCounter
     * rather than the level's game time.
     */
    private long tickCounter;
    private final FailureReportTracker failureReports = new FailureReportTracker();

    /**
     * Keeps exhausted or sleeping party Pokemon anchored at their locked position and
     * releases the position locks of every other Pokemon.
     */
    private void enforceSleepingImmobilitySafely(Object server) {
        // This collects the entity UUIDs found locked during this pass. It is the keep-list handed
        // to retainPositionLocks.
        Set<UUID> currentlyLocked = new HashSet<>();
        try {
            for (Object player : onlinePlayers(server)) {
                UUID playerUuid = (UUID) invokeNoArgs(player, "getUUID");
                for (Object pokemon : playerParty(player)) {
                    if (pokemon == null) {
                        continue;
                    }
                    Object entity = invokeNoArgs(pokemon, "getEntity");
                    if (entity == null) {
                        continue;
                    }
                    UUID entityUuid = (UUID) invokeNoArgs(entity, "getUUID");
                    boolean locked = PokemonStaminaAccess.exhausted(pokemon)
                            || isPokemonResting(playerUuid, entityUuid);
                    if (!locked) {
                        continue;
                    }

                    currentlyLocked.add(entityUuid);
                    // Navigation is stopped before pinning so that pathfinding does not keep
                    // pushing the Pokemon away from its anchor.
                    stopNavigationSafely(entity);
                    // The supplier reads the entity's current position. If any read fails it
                    // yields Vec3.ZERO, which the check below treats as "no usable anchor".
                    Vec3 anchor = restService.lockPosition(entityUuid, () -> {
                        try {
                            return new Vec3(
                                    ((Number) invokeNoArgs(entity, "getX")).doubleValue(),
                                    ((Number) invokeNoArgs(entity, "getY")).doubleValue(),
                                    ((Number) invokeNoArgs(entity, "getZ")).doubleValue()
                            );
                        } catch (Throwable error) {
                            return Vec3.ZERO;
                        }
                    });
                    // The comparison is by reference. It matches only the Vec3.ZERO instance that
                    // the supplier returns when reading the position fails, so a genuine position
                    // at the origin built with new Vec3 is still enforced.
                    if (anchor == Vec3.ZERO) {
                        continue;
                    }
                    // Velocity is cleared first so leftover momentum cannot carry the entity off
                    // the anchor after it is repositioned.
                    entity.getClass().getMethod("setDeltaMovement", Vec3.class)
                            .invoke(entity, Vec3.ZERO);
                    double dx = ((Number) invokeNoArgs(entity, "getX")).doubleValue() - anchor.x;
                    double dy = ((Number) invokeNoArgs(entity, "getY")).doubleValue() - anchor.y;
                    double dz = ((Number) invokeNoArgs(entity, "getZ")).doubleValue() - anchor.z;
                    // A squared distance of 1.0e-6 is a drift of 0.001 blocks. Smaller offsets are
                    // left alone so setPos is not called for rounding noise.
                    if (dx * dx + dy * dy + dz * dz > 1.0e-6) {
                        entity.getClass().getMethod("setPos", double.class, double.class, double.class)
                                .invoke(entity, anchor.x, anchor.y, anchor.z);
                    }
                    // setPokemonWalking is optional. If it is missing or fails, this Pokemon stays
                    // pinned and the loop continues with the rest of the party.
                    try {
                        entity.getClass().getMethod("setPokemonWalking", boolean.class)
                                .invoke(entity, false);
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable error) {
            // Only the first failure on the INTEGRATION channel is printed, so repeated failures
            // do not flood the log.
            if (failureReports.first(FailureReportTracker.Channel.INTEGRATION)) {
                System.err.println("[Cobblemon Field Survival] Could not enforce sleeping immobility: " + error);
            }
        }
        // This runs after the try block, so it also runs when the scan threw. Locks for Pokemon
        // not added to currentlyLocked during this pass are released, per the contract above.
        restService.retainPositionLocks(currentlyLocked);
    }

    /**
     * Returns 1 when the warm cast is queued and 0 on any rejection. Errors are reported to the
     * source, and the stack trace goes to stderr.
     */
    private int startWarmCommand(CommandSourceStack source, String requestedEntityUuid) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            // The volatile config is read once so that every check and message in this command
            // uses the same settings.
            BridgeConfig activeConfig = config;
            Object pokemonEntity = resolveRequestedPokemonEntity(player, requestedEntityUuid, true);
            if (pokemonEntity == null) {
                safeSendMessage(player, "No eligible conscious owned Fire-type Pokemon is sent out within "
                        + formatNumber(activeConfig.commandSearchRangeBlocks()) + " blocks.");
                return 0;
            }
            if (!validateFieldTrust(player, pokemonEntity)) {
                return 0;
            }

            UUID playerUuid = (UUID) invokeNoArgs(player, "getUUID");
            UUID pokemonEntityUuid = (UUID) invokeNoArgs(pokemonEntity, "getUUID");
            // The warmth goes to the marked support target only when it is in the same level as
            // the Pokemon. Otherwise it falls back to the player.
            Object warmTarget = StandaloneActionEngine.INSTANCE.markedSupportTarget(player);
            if (warmTarget == null || !sameLevel(pokemonEntity, warmTarget)) {
                warmTarget = player;
            }
            UUID warmTargetUuid = (UUID) invokeNoArgs(warmTarget, "getUUID");
            if (isForagingWithPokemon(playerUuid, pokemonEntityUuid)
                    || isTunnelingWithPokemon(playerUuid, pokemonEntityUuid)) {
                safeSendMessage(player, pokemonName(pokemonEntity)
                        + " is currently performing a field task. Stop that task first.");
                return 0;
            }
            // Shade is cancelled before the sleeping check, so a request rejected for a resting
            // Pokemon still ends shade. A request rejected by the field-task check above leaves
            // shade running.
            cancelShadeCooling(playerUuid, player);
            if (isPokemonResting(playerUuid, pokemonEntityUuid)) {
                safeSendMessage(player, pokemonName(pokemonEntity)
                        + " is sleeping. Wake it before asking it to produce active heat.");
                return 0;
            }

            Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
            double stamina = getSurvivalStamina(pokemon);
            // The stamina gate applies only when stamina is enabled. Warming does not deduct
            // stamina at this point.
            if (activeConfig.staminaEnabled() && stamina < activeConfig.minimumRestartStamina()) {
                safeSendMessage(player, pokemonName(pokemonEntity)
                        + " needs at least " + formatNumber(activeConfig.minimumRestartStamina())
                        + " stamina before warming again. Current: " + formatNumber(stamina) + ".");
                safeSendActionBar(player, staminaLine(pokemonEntity, "Too tired", stamina));
                return 0;
            }

            // Water cooling and any active drying are ended before the warm cast is queued, so
            // they do not overlap with the warmth.
            cancelWaterCooling(playerUuid, player);
            UUID stoppedDryPokemon = temperatureSupport.stopDry(playerUuid);
            if (stoppedDryPokemon != null) {
                clearVisualTimers(stoppedDryPokemon);
                temperatureSupport.clearActiveDry(playerUuid);
            }
            // The warmth takes effect 30 ticks after the Ember wind-up starts.
            pendingWarmCasts.put(playerUuid, new SurvivalActionTasks.PendingWarmCast(
                    pokemonEntityUuid,
                    warmTargetUuid,
                    tickCounter + 30L
            ));
            startEmberVisualsSafely(pokemonEntity, pokemonEntityUuid, warmTarget, warmTargetUuid);
            safeSendMessage(player, pokemonName(pokemonEntity)
                    + " is preparing Ember for " + entityDisplayName(warmTarget) + ".");
            safeSendActionBar(player, staminaLine(pokemonEntity, "Ember wind-up", stamina));
            return 1;
        } catch (Throwable error) {
            safeSendFailure(source, "Could not start Pokemon warmth. The error was written to latest.log.");
            System.err.println("[Cobblemon Field Survival] /cbs warm failed:");
            error.printStackTrace();
            return 0;
        }
    }

    private int startDryCommand(CommandSourceStack source, String requestedEntityUuid) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            BridgeConfig activeConfig = config;
            Object pokemonEntity = resolveRequestedPokemonEntity(player, requestedEntityUuid, true);
            if (pokemonEntity == null) {
                safeSendMessage(player, "No eligible conscious owned Fire-type Pokemon is sent out within "
                        + formatNumber(activeConfig.commandSearchRangeBlocks()) + " blocks.");
                return 0;
            }
            if (!validateFieldTrust(player, pokemonEntity)) {
                return 0;
            }

            UUID playerUuid = (UUID) invokeNoArgs(player, "getUUID");
            UUID pokemonEntityUuid = (UUID) invokeNoArgs(pokemonEntity, "getUUID");
            if (isForagingWithPokemon(playerUuid, pokemonEntityUuid)
                    || isTunnelingWithPokemon(playerUuid, pokemonEntityUuid)) {
                safeSendMessage(player, pokemonName(pokemonEntity)
                        + " is currently performing a field task. Stop that task first.");
                return 0;
            }
            cancelShadeCooling(playerUuid, player);
            if (isPokemonResting(playerUuid, pokemonEntityUuid)) {
                safeSendMessage(player, pokemonName(pokemonEntity)
                        + " is sleeping. Wake it before asking it to dry you.");
                return 0;
            }
            // A null reason means drying is allowed here. Any non-null text is shown to the player
            // as the reason.
            String blockedReason = dryingBlockedReason(player);
            if (blockedReason != null) {
                safeSendMessage(player, "Dry Me cannot start: " + blockedReason);
                return 0;
            }

            Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
            double stamina = getSurvivalStamina(pokemon);
            if (activeConfig.staminaEnabled() && stamina < activeConfig.minimumRestartStamina()) {
                safeSendMessage(player, pokemonName(pokemonEntity)
                        + " needs at least " + formatNumber(activeConfig.minimumRestartStamina())
                        + " stamina before drying you. Current: " + formatNumber(stamina) + ".");
                safeSendActionBar(player, staminaLine(pokemonEntity, "Too tired", stamina));
                return 0;
            }

            cancelWaterCooling(playerUuid, player);
            // Both warm and dry are stopped before startDry, so drying never runs alongside
            // warming. A previous dry from another Pokemon is also replaced.
            UUID stoppedWarmPokemon = temperatureSupport.stopWarm(playerUuid);
            UUID stoppedDryPokemon = temperatureSupport.stopDry(playerUuid);
            if (stoppedDryPokemon != null) {
                clearVisualTimers(stoppedDryPokemon);
                temperatureSupport.clearActiveDry(playerUuid);
            }
            if (stoppedWarmPokemon != null) {
                clearVisualTimers(stoppedWarmPokemon);
                temperatureSupport.clearActiveWarm(playerUuid);
            }
            temperatureSupport.startDry(playerUuid, pokemonEntityUuid);
            grantTutorial(player, "action_dry");
            safeSendMessage(player, pokemonName(pokemonEntity)
                    + " is actively drying you. Stamina: " + formatNumber(stamina)
                    + "/" + formatNumber(activeConfig.maxStamina()) + ".");
            safeSendActionBar(player, staminaLine(pokemonEntity, "Drying", stamina));
            return 1;
        } catch (Throwable error) {
            safeSendFailure(source, "Could not start Pokemon drying. The error was written to latest.log.");
            System.err.println("[Cobblemon Field Survival] /cbs dry failed:");
            error.printStackTrace();
            return 0;
        }
    }

    private int startWaterSprayCommand(CommandSourceStack source, String requestedEntityUuid) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            BridgeConfig activeConfig = config;
            Object pokemonEntity = resolveRequestedWaterPokemonEntity(player, requestedEntityUuid);
            if (pokemonEntity == null) {
                safeSendMessage(player, "No eligible conscious owned Water-type Pokemon is sent out within "
                        + formatNumber(activeConfig.commandSearchRangeBlocks()) + " blocks.");
                return 0;
            }
            if (!validateFieldTrust(player, pokemonEntity)) {
                return 0;
            }

            UUID playerUuid = (UUID) invokeNoArgs(player, "getUUID");
            UUID pokemonEntityUuid = (UUID) invokeNoArgs(pokemonEntity, "getUUID");
            Object sprayTarget = StandaloneActionEngine.INSTANCE.markedSupportTarget(player);
            if (sprayTarget == null || !sameLevel(pokemonEntity, sprayTarget)) {
                sprayTarget = player;
            }
            UUID sprayTargetUuid = (UUID) invokeNoArgs(sprayTarget, "getUUID");
            if (isForagingWithPokemon(playerUuid, pokemonEntityUuid)
                    || isTunnelingWithPokemon(playerUuid, pokemonEntityUuid)) {
                safeSendMessage(player, pokemonName(pokemonEntity)
                        + " is currently performing a field task. Stop that task first.");
                return 0;
            }
            cancelShadeCooling(playerUuid, player);
            if (isPokemonResting(playerUuid, pokemonEntityUuid)) {
                safeSendMessage(player, pokemonName(pokemonEntity)
                        + " is sleeping. Wake it before asking it to spray you.");
                return 0;
            }

            // The cooldown key is built from the player's UUID only, so switching to another
            // Water-type Pokemon does not skip the cooldown.
            ActionCooldownManager.Key sprayKey = ActionCooldownManager.player("water_spray", playerUuid);
            if (!cooldowns.ready(sprayKey, tickCounter)) {
                // Remaining ticks are shown as seconds at 20 ticks per second, so 50 ticks reads
                // as 2.5 seconds.
                double remaining = cooldowns.remainingTicks(sprayKey, tickCounter) / 20.0D;
                safeSendMessage(player, "Water Spray is ready again in " + formatNumber(remaining) + " seconds.");
                return 0;
            }

            Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
            double stamina = getSurvivalStamina(pokemon);
            double waterWork = FieldSkillScaling.individual(
                    pokemon, FieldRole.WATER_WORK, player.serverLevel().getGameTime());
            // The cost is the Pokemon's effective base cost multiplied by a factor derived from
            // its individual water-work skill. The 0.15 is passed through to
            // ProcessingProgressionRules.stamina.
            double cost = effectiveStaminaCost(pokemon, activeConfig.waterSprayStaminaCost())
                    * ProcessingProgressionRules.stamina(waterWork, 0.15D);
            // The 1.0E-9 tolerance lets stamina that equals the cost up to floating-point error
            // pass, for example 4.999999999999 against a cost of 5.0.
            if (activeConfig.staminaEnabled() && stamina + 1.0E-9D < cost) {
                safeSendMessage(player, pokemonName(pokemonEntity)
                        + " needs " + formatNumber(cost)
                        + " stamina to use Water Spray. Current: " + formatNumber(stamina) + ".");
                safeSendActionBar(player, staminaLine(pokemonEntity, "Too tired", stamina));
                return 0;
            }

            UUID stoppedWarmPokemon = temperatureSupport.stopWarm(playerUuid);
            UUID stoppedDryPokemon = temperatureSupport.stopDry(playerUuid);
            if (stoppedWarmPokemon != null) {
                clearVisualTimers(stoppedWarmPokemon);
                temperatureSupport.clearActiveWarm(playerUuid);
            }
            if (stoppedDryPokemon != null) {
                clearVisualTimers(stoppedDryPokemon);
                temperatureSupport.clearActiveDry(playerUuid);
                // The leftover drying remainder is discarded only on this path and in shade, not
                // when warming starts.
                temperatureSupport.clearDryingRemainder(playerUuid);
            }
            // Stamina is paid when the command is accepted, before the spray lands, and is clamped
            // so it never goes below zero. It is only charged when stamina is enabled.
            if (activeConfig.staminaEnabled()) {
                stamina = Math.max(0.0D, stamina - cost);
                setSurvivalStamina(pokemon, stamina);
            }

            // Seconds become ticks at 20 per second, with a floor of one tick. For example, 3.5 s
            // gives 70 ticks, and 0.02 s rounds to 0 and is raised to 1.
            long durationTicks = Math.max(1L, Math.round(activeConfig.waterSprayDurationSeconds() * 20.0D));
            // The cooldown length scales with the same water-work skill value used for the stamina
            // cost.
            long cooldownTicks = ActiveCooldownConfig.get().waterSpray.scaled(waterWork);
            // The spray takes effect 30 ticks after the Water Gun wind-up starts.
            pendingWaterSprays.put(playerUuid, new SurvivalActionTasks.PendingWaterSpray(
                    pokemonEntityUuid,
                    sprayTargetUuid,
                    tickCounter + 30L,
                    durationTicks,
                    activeConfig.waterSprayWetness(),
                    activeConfig.waterSprayCoolingAmount()
            ));
            // The cooldown starts at the beginning of the wind-up, not when the spray lands, so a
            // 30-tick wind-up counts toward it.
            cooldowns.commit(sprayKey, tickCounter, cooldownTicks);
            // The client receives the cooldown in seconds so it can display it. This is sent even
            // though the spray has not landed yet.
            PacketDistributor.sendToPlayer(player, new ActionCooldownPayload("water_spray", playerUuid.toString(),
                    ActionCooldownManager.secondsFromTicks(cooldownTicks)));
            startWaterGunVisualsSafely(pokemonEntity, pokemonEntityUuid, sprayTarget, sprayTargetUuid);
            safeSendMessage(player, pokemonName(pokemonEntity)
                    + " is preparing Water Spray for " + entityDisplayName(sprayTarget)
                    + ". The spray lands in 1.5 seconds.");
            safeSendActionBar(player, staminaLine(pokemonEntity, "Water Gun wind-up", stamina));
            return 1;
        } catch (Throwable error) {
            safeSendFailure(source, "Could not use Pokemon Water Spray. Check latest.log.");
            System.err.println("[Cobblemon Field Survival] /cbs spray failed:");
            error.printStackTrace();
            return 0;
        }
    }

    private int startShadeCommand(CommandSourceStack source, String requestedEntityUuid) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            Object pokemonEntity = resolveRequestedGrassPokemonEntity(player, requestedEntityUuid);
            if (pokemonEntity == null) {
                safeSendMessage(player, "No eligible conscious owned Grass- or Normal-type Pokemon is sent out within "
                        + formatNumber(config.commandSearchRangeBlocks()) + " blocks.");
                return 0;
            }
            if (!validateFieldTrust(player, pokemonEntity)) {
                return 0;
            }

            UUID playerUuid = (UUID) invokeNoArgs(player, "getUUID");
            UUID pokemonUuid = (UUID) invokeNoArgs(pokemonEntity, "getUUID");
            if (isPokemonResting(playerUuid, pokemonUuid)) {
                safeSendMessage(player, pokemonName(pokemonEntity)
                        + " is sleeping. Wake it before asking for shade.");
                return 0;
            }
            // The forage job is looked up by player, so it blocks shade only when its pokemonUuid
            // matches this Pokemon. The tunnel task is checked the same way.
            SurvivalActionTasks.ForageTask forageTask = forageJobs.get(playerUuid);
            SurvivalActionTasks.TunnelTask tunnelTask = tunnelTask(playerUuid, pokemonUuid);
            if ((forageTask != null && pokemonUuid.equals(forageTask.pokemonUuid))
                    || (tunnelTask != null && pokemonUuid.equals(tunnelTask.pokemonUuid))) {
                safeSendMessage(player, pokemonName(pokemonEntity)
                        + " is already performing a field task. Stop it first.");
                return 0;
            }

            Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
            double stamina = getSurvivalStamina(pokemon);
            if (config.staminaEnabled() && stamina < config.minimumRestartStamina()) {
                safeSendMessage(player, pokemonName(pokemonEntity)
                        + " needs at least " + formatNumber(config.minimumRestartStamina())
                        + " stamina before providing shade. Current: " + formatNumber(stamina) + ".");
                safeSendActionBar(player, staminaLine(pokemonEntity, "Too tired", stamina));
                return 0;
            }

            // Clear every active and pending temperature effect while the Pokemon prepares its canopy.
            UUID stoppedWarmPokemon = temperatureSupport.stopWarm(playerUuid);
            UUID stoppedDryPokemon = temperatureSupport.stopDry(playerUuid);
            // The pending warm and pending spray are dropped as well, so neither lands after the
            // shade takes over.
            pendingWarmCasts.remove(playerUuid);
            cancelPendingWaterSpray(playerUuid);
            temperatureSupport.stopWater(playerUuid);
            temperatureSupport.stopShade(playerUuid);
            if (stoppedWarmPokemon != null) {
                clearVisualTimers(stoppedWarmPokemon);
            }
            if (stoppedDryPokemon != null) {
                clearVisualTimers(stoppedDryPokemon);
                temperatureSupport.clearActiveDry(playerUuid);
            }
            // The temperature modifier is reset to 0 before the modified flag is cleared, so no
            // leftover warming or cooling stays applied during the wind-up.
            applyTemperatureModifier(player, 0.0D);
            temperatureSupport.clearTemperatureModified(playerUuid);
            temperatureSupport.clearActiveWarm(playerUuid);
            temperatureSupport.clearDryingRemainder(playerUuid);

            // The shade takes effect after a 30-tick wind-up; the Razor Leaf visuals start now.
            pendingShadeCasts.put(playerUuid, new SurvivalActionTasks.PendingShadeCast(
                    pokemonUuid,
                    tickCounter + 30L
            ));
            startRazorLeafVisualsSafely(pokemonEntity, pokemonUuid, player, playerUuid);
            safeSendMessage(player, pokemonName(pokemonEntity)
                    + " is preparing a leafy canopy. Shade begins in 1.5 seconds.");
            safeSendActionBar(player, staminaLine(pokemonEntity, "Shade wind-up", stamina));
            return 1;
        } catch (Throwable error) {
            safeSendFailure(source, "Could not start Shade Me. Check latest.log.");
            System.err.println("[Cobblemon Field Survival] /cbs shade failed:");
            error.printStackTrace();
            return 0;
        }
    }

}

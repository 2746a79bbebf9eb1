package com.fendavan.cobblemonfieldsurvival;
import com.fendavan.cobblemonfieldsurvival.forage.ForageJobService;
import com.fendavan.cobblemonfieldsurvival.integration.SurvivalNeeds;
import com.fendavan.cobblemonfieldsurvival.mobility.FlyingMobilityService;
import com.fendavan.cobblemonfieldsurvival.temperature.TemperatureSupportService;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelJobService;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelMode;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelPlanRules;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelStaircaseConfig;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelStaircasePlanner;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelWeightRules;
import com.fendavan.cobblemonfieldsurvival.worker.WorkerChunkTicketService;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Runs the survival actions started from commands. It checks ownership, resting state, conflicting
 * tasks and stamina, then registers a job or applies an effect.
 */
public final class SurvivalActionBridge {
    private final TemperatureSupportService temperatureSupport = new TemperatureSupportService();
    private final ForageJobService<SurvivalActionTasks.ForageTask> forageJobs =
            new ForageJobService<>(task -> task.pokemonUuid);
    private final TunnelJobService<SurvivalActionTasks.TunnelTask> tunnelJobs =
            new TunnelJobService<>(task -> task.ownerUuid, task -> task.pokemonUuid);
    private final TunnelStaircaseConfig tunnelStaircases = TunnelStaircaseConfig.load();
    private final FlyingMobilityService flyingMobility = new FlyingMobilityService();
    /**
     * Volatile so that a replaced config object becomes visible to every thread that reads it.
     */
    private volatile BridgeConfig config;
    private volatile ActionTuningConfig tuning;
    /**
     * Tick time base used for absolute expiry ticks such as the Icy Wind window.
     */
    private long tickCounter;

    /**
     * Icy Wind spends a base cost of 15 stamina, lowers the player's temperature by 16, and grants
     * fire resistance for a duration scaled by action power. Returns 1 on success and 0 otherwise.
     */
    private int startIcyWindCommand(CommandSourceStack source, String requestedEntityUuid) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            Object pokemonEntity = resolveRequestedTypePokemonEntity(player, requestedEntityUuid, "ice");
            if (pokemonEntity == null) {
                safeSendMessage(player, "No eligible conscious owned Ice-type Pokemon is sent out nearby.");
                return 0;
            }
            // Trust is validated before the resting and stamina checks, so an untrusted Pokemon is
            // rejected first.
            if (!validateFieldTrust(player, pokemonEntity)) return 0;

            UUID playerUuid = player.getUUID();
            UUID pokemonUuid = (UUID) invokeNoArgs(pokemonEntity, "getUUID");
            if (isPokemonResting(playerUuid, pokemonUuid)) {
                safeSendMessage(player, pokemonName(pokemonEntity) + " is sleeping.");
                return 0;
            }

            Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
            double stamina = getSurvivalStamina(pokemon);
            double cost = effectiveStaminaCost(pokemon, 15.0D);
            // The 1e-9 tolerance lets stamina that equals the cost up to floating-point rounding
            // still pass. For example, 14.9999999999 against a cost of 15.0 is accepted.
            if (config.staminaEnabled() && stamina + 1.0E-9D < cost) {
                safeSendMessage(player, pokemonName(pokemonEntity) + " needs " + formatNumber(cost) + " stamina to use Icy Wind.");
                return 0;
            }
            if (config.staminaEnabled()) {
                // Clamped so that stamina never goes negative.
                setSurvivalStamina(pokemon, Math.max(0.0D, stamina - cost));
            }

            int seconds = com.fendavan.cobblemonfieldsurvival.action.IcyWindRules
                    .durationSeconds(pokemonProgression(pokemon).actionPower());
            applyTemperatureModifier(player, -16.0D);
            // The expiry is an absolute tick on tickCounter at 20 ticks per second, so 30 seconds
            // expires 600 ticks from now.
            temperatureSupport.activateIcyWind(playerUuid, tickCounter + seconds * 20L);
            player.clearFire();
            // The duration is given in ticks (seconds * 20), with amplifier 0, not ambient, and
            // particles visible.
            player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, seconds * 20, 0, false, true));

            facePokemonTowardPlayer(pokemonEntity, player);
            sendPosableAnimationPacket(pokemonEntity,
                    java.util.List.of("icywind", "spray", "special"),
                    java.util.List.of("q.sound('move.icywind.actor');"));
            spawnCobblemonTargetedParticle(pokemonEntity, player, "cobblemon:icywind_actorpilot",
                    java.util.List.of("special", "target"), java.util.List.of("target"));
            spawnCobblemonTargetedParticle(pokemonEntity, player, "cobblemon:icywind_targetfrost",
                    java.util.List.of("special", "target"), java.util.List.of("middle"));
            spawnCobblemonTargetedParticle(pokemonEntity, player, "cobblemon:icywind_target",
                    java.util.List.of("special", "target"), java.util.List.of("middle"));

            // The wording depends on whether SurvivalNeeds is available, even though the
            // temperature change and the fire resistance are both applied either way.
            safeSendMessage(player, pokemonName(pokemonEntity)
                    + (SurvivalNeeds.available()
                    ? " used Icy Wind: temperature -16 and heat protection for "
                    : " used Icy Wind: extinguished fire and granted Fire Resistance for ")
                    + seconds + " seconds.");
            safeSendActionBar(player, staminaLine(pokemonEntity, "Icy Wind", Math.max(0.0D, stamina - cost)));
            grantTutorial(player, "action_icy_wind");
            return 1;
        } catch (Throwable error) {
            safeSendFailure(source, "Could not use Icy Wind. Check latest.log.");
            error.printStackTrace();
            return 0;
        }
    }

    /**
     * Starts a repeating forage job for a Grass-type Pokemon. Stamina is checked here but not
     * deducted.
     */
    private int startForageCommand(CommandSourceStack source, String requestedEntityUuid) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            Object pokemonEntity = resolveRequestedGrassPokemonEntity(player, requestedEntityUuid);
            if (pokemonEntity == null) {
                safeSendMessage(player, "No eligible conscious owned Grass-type Pokemon is sent out within "
                        + formatNumber(config.commandSearchRangeBlocks()) + " blocks.");
                return 0;
            }
            if (!validateFieldTrust(player, pokemonEntity)) return 0;

            UUID playerUuid = (UUID) invokeNoArgs(player, "getUUID");
            UUID pokemonUuid = (UUID) invokeNoArgs(pokemonEntity, "getUUID");
            if (isPokemonResting(playerUuid, pokemonUuid)) {
                safeSendMessage(player, pokemonName(pokemonEntity) + " is sleeping. Wake it before asking it to forage.");
                return 0;
            }
            // A Pokemon already acting as a warm, dry, water or shade provider, or already
            // tunnelling for this player, cannot also forage.
            if (pokemonUuid.equals(temperatureSupport.warmProvider(playerUuid))
                    || pokemonUuid.equals(temperatureSupport.dryProvider(playerUuid))
                    || pokemonUuid.equals(temperatureSupport.waterProvider(playerUuid))
                    || pokemonUuid.equals(temperatureSupport.shadeProvider(playerUuid))
                    || isTunnelingWithPokemon(playerUuid, pokemonUuid)) {
                safeSendMessage(player, pokemonName(pokemonEntity) + " is already performing another survival task.");
                return 0;
            }

            Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
            double stamina = getSurvivalStamina(pokemon);
            // The forage cost is the stamina-adjusted base cost scaled by the Pokemon's foraging
            // mastery multiplier.
            double forageCost = effectiveStaminaCost(pokemon, tuning.forageStaminaCost())
                    * com.fendavan.cobblemonfieldsurvival.FieldMastery.staminaMultiplier(
                    pokemon, com.fendavan.cobblemonfieldsurvival.FieldMastery.Type.FORAGING);
            if (config.staminaEnabled() && stamina + 1.0E-9D < forageCost) {
                safeSendMessage(player, pokemonName(pokemonEntity) + " needs at least " + formatNumber(forageCost)
                        + " stamina to forage. Current: " + formatNumber(stamina) + ".");
                safeSendActionBar(player, staminaLine(pokemonEntity, "Too tired", stamina));
                return 0;
            }

            // Forage jobs are keyed by player, so each player has at most one forager. Registering
            // returns the task it displaced.
            SurvivalActionTasks.ForageTask previous = forageJobs.register(playerUuid,
                    new SurvivalActionTasks.ForageTask(pokemonUuid,
                            com.fendavan.cobblemonfieldsurvival.forage.ForageJobService.Phase.SEARCH_SPOT));
            // Navigation is stopped only when the displaced task belonged to a different Pokemon.
            // Re-registering the same Pokemon leaves it moving.
            if (previous != null && !previous.pokemonUuid.equals(pokemonUuid)) {
                Object previousPokemon = findOwnedPartyPokemonEntity(player, previous.pokemonUuid);
                if (previousPokemon != null) stopNavigationSafely(previousPokemon);
            }

            safeSendMessage(player, pokemonName(pokemonEntity)
                    + " started foraging. It will search vegetation, gather one loot-table roll, return it to you, and repeat until stopped or exhausted.");
            safeSendActionBar(player, staminaLine(pokemonEntity, "Searching for forage", stamina));
            return 1;
        } catch (Throwable error) {
            safeSendFailure(source, "Could not start Forage. Check latest.log.");
            System.err.println("[Cobblemon Field Survival] /cbs forage failed:");
            error.printStackTrace();
            return 0;
        }
    }

    /**
     * Parses an encoded wall target and starts a forward or straight-staircase tunnel. The size
     * must be a preset that the Pokemon's weight can support.
     */
    private int startTunnelCommand(CommandSourceStack source, String encodedTarget) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            // Encoded as x_y_z_face_pokemon, optionally followed by _width_height and then the mode.
            String[] parts = encodedTarget == null ? new String[0] : encodedTarget.split("_");
            // Accepts exactly 5 parts (default size and mode), exactly 7 (explicit size, FORWARD
            // mode), or 8 or more (size plus a mode). A 6-part target is rejected because a width
            // without a height cannot be read.
            if (parts.length != 5 && parts.length != 7 && parts.length < 8) {
                safeSendMessage(player, "Invalid tunnel target. Choose Tunnel again and left-click a horizontal wall face.");
                return 0;
            }
            int tunnelWidth = parts.length >= 7 ? Integer.parseInt(parts[5]) : 1;
            int tunnelHeight = parts.length >= 7 ? Integer.parseInt(parts[6]) : 2;
            // Everything after the height is joined back with underscores, because a mode name
            // such as STRAIGHT_STAIRCASE itself contains underscores and was split apart above.
            String tunnelModeToken = parts.length >= 8 ? String.join("_",
                    Arrays.copyOfRange(parts, 7, parts.length)) : "FORWARD";
            TunnelMode tunnelMode;
            tunnelMode = TunnelMode.parse(tunnelModeToken);
            if (!TunnelWeightRules.isPreset(tunnelWidth, tunnelHeight)) {
                safeSendMessage(player, "Supported tunnel sizes are 1x2, 2x2, 3x2, 3x3, 4x4, 5x5, and 6x6 (width x height).");
                return 0;
            }

            int x;
            int y;
            int z;
            try {
                x = Integer.parseInt(parts[0]);
                y = Integer.parseInt(parts[1]);
                z = Integer.parseInt(parts[2]);
            } catch (NumberFormatException invalidCoordinates) {
                safeSendMessage(player, "Invalid tunnel coordinates.");
                return 0;
            }

            String face = parts[3].trim().toLowerCase(java.util.Locale.ROOT);
            // Any face starting with "up" is caught here with its own message. "down" and any
            // unknown token fall through to the default branch of the switch.
            if (face.startsWith("up")) {
                safeSendMessage(player, "Forward and Straight Staircase tunnels must start from a side wall.");
                return 0;
            }
            // The tunnel runs into the block, away from the clicked face.
            int directionX;
            int directionZ;
            switch (face) {
                case "north" -> {
                    directionX = 0;
                    directionZ = 1;
                }
                case "south" -> {
                    directionX = 0;
                    directionZ = -1;
                }
                case "west" -> {
                    directionX = 1;
                    directionZ = 0;
                }
                case "east" -> {
                    directionX = -1;
                    directionZ = 0;
                }
                default -> {
                    safeSendMessage(player, "Tunnel only accepts the side of a block, not its top or bottom.");
                    return 0;
                }
            }

            Object pokemonEntity = resolveRequestedRockPokemonEntityForTunnel(player, parts[4],
                    tunnelWidth, tunnelHeight);
            if (pokemonEntity == null) {
                safeSendMessage(player, "No conscious summoned mining-capable Pokemon in range can mine a "
                        + tunnelWidth + "x" + tunnelHeight + " tunnel.");
                return 0;
            }
            if (!validateFieldTrust(player, pokemonEntity)) return 0;

            UUID playerUuid = (UUID) invokeNoArgs(player, "getUUID");
            UUID pokemonUuid = (UUID) invokeNoArgs(pokemonEntity, "getUUID");
            if (isPokemonResting(playerUuid, pokemonUuid)) {
                safeSendMessage(player, pokemonName(pokemonEntity) + " is sleeping. Wake it before tunnelling.");
                return 0;
            }
            if (isPokemonBusyWithSurvivalTask(playerUuid, pokemonUuid, false)) {
                safeSendMessage(player, pokemonName(pokemonEntity) + " is already performing another survival task. Stop it first.");
                return 0;
            }

            Object startPos = createBlockPos(x, y, z);
            // Squared distances are compared to avoid a square root. A range of 8 blocks allows a
            // squared distance of up to 64.
            if (distanceSquaredToBlock(player, startPos)
                    > tuning.tunnelMaxPlayerRange() * tuning.tunnelMaxPlayerRange()) {
                safeSendMessage(player, "That tunnel face is too far away. Select a block within "
                        + formatNumber(tuning.tunnelMaxPlayerRange()) + " blocks.");
                return 0;
            }

            Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
            SurvivalActionTasks.TunnelCapability tunnelCapability = tunnelCapability(pokemon);
            if (!tunnelCapability.supports(tunnelWidth, tunnelHeight)) {
                safeSendMessage(player, pokemonName(pokemonEntity)
                        + " cannot fit that tunnel size at its current weight.");
                return 0;
            }

            double stamina = getSurvivalStamina(pokemon);
            double startingTunnelCost = effectiveStaminaCost(pokemon, tuning.tunnelMinimumStaminaCost());
            if (config.staminaEnabled() && stamina + 1.0E-9D < startingTunnelCost) {
                safeSendMessage(player, pokemonName(pokemonEntity)
                        + " is too exhausted to begin tunnelling.");
                safeSendActionBar(player, staminaLine(pokemonEntity, "Too tired", stamina));
                return 0;
            }

            // The last four direction arguments are the forward vector and its sideways vector
            // (-directionZ, directionX). For a north face, forward (0, 1) gives sideways (-1, 0).
            // Jobs are keyed by Pokemon, so this replaces any earlier tunnel by the same Pokemon.
            SurvivalActionTasks.TunnelTask previous = tunnelJobs.register(pokemonUuid,
                    new SurvivalActionTasks.TunnelTask(playerUuid, pokemonUuid, startPos,
                            directionX, directionZ, -directionZ, directionX,
                            tunnelWidth, tunnelHeight, tunnelCapability.toolItemId(),
                            tunnelCapability.blocksPerCycle(), tunnelMode,
                            tunnelMode == TunnelMode.STRAIGHT_STAIRCASE
                                    ? TunnelStaircasePlanner.straight(
                                    tunnelStaircases.straightSteps(), tunnelWidth, tunnelHeight)
                                    : null));
            if (previous != null) {
                Object previousEntity = findOwnedPartyPokemonEntity(player, previous.pokemonUuid);
                if (previousEntity != null) stopNavigationSafely(previousEntity);
            }

            safeSendMessage(player, pokemonName(pokemonEntity) + " started "
                    + (tunnelMode == TunnelMode.FORWARD
                    ? "a " + tunnelWidth + "x" + tunnelHeight + " forward tunnel"
                    : "a descending " + tunnelWidth + "x" + tunnelHeight + " straight staircase")
                    + " using a simulated " + tunnelCapability.toolDisplayName()
                    + ". The selected block is the lower corner of the first slice."
                    + " It will stop at protected/unsafe blocks, after "
                    + TunnelPlanRules.stepLimit(null, tuning.tunnelMaxLength())
                    + " sections, or when stamina runs out.");
            safeSendActionBar(player, staminaLine(pokemonEntity, "Moving to tunnel face", stamina));
            return 1;
        } catch (Throwable error) {
            safeSendFailure(source, "Could not start Pokemon tunnelling. Check latest.log.");
            System.err.println("[Cobblemon Field Survival] /cbs tunnel failed:");
            error.printStackTrace();
            return 0;
        }
    }

    /**
     * Starts ore mining from the Pokemon's current position. It reuses the tunnel job registry, so
     * it conflicts with tunnelling for the same Pokemon.
     */
    private int startOreMiningCommand(CommandSourceStack source, String requestedPokemon) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            // Eligibility is checked against the smallest preset size, 1x2, because ore mining has
            // no player-chosen tunnel size.
            Object pokemonEntity = resolveRequestedRockPokemonEntityForTunnel(player, requestedPokemon, 1, 2);
            if (pokemonEntity == null) {
                safeSendMessage(player, "No conscious summoned mining-capable Pokemon can search for ore.");
                return 0;
            }
            if (!validateFieldTrust(player, pokemonEntity)) return 0;

            UUID playerUuid = player.getUUID();
            UUID pokemonUuid = (UUID) invokeNoArgs(pokemonEntity, "getUUID");
            if (isPokemonResting(playerUuid, pokemonUuid)) {
                safeSendMessage(player, pokemonName(pokemonEntity) + " is sleeping. Wake it before mining.");
                return 0;
            }
            if (isPokemonBusyWithSurvivalTask(playerUuid, pokemonUuid, false)) {
                safeSendMessage(player, pokemonName(pokemonEntity) + " is already performing another survival task. Stop it first.");
                return 0;
            }

            Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
            SurvivalActionTasks.TunnelCapability capability = tunnelCapability(pokemon);
            double stamina = getSurvivalStamina(pokemon);
            double minimumCost = effectiveStaminaCost(pokemon, tuning.tunnelMinimumStaminaCost());
            if (config.staminaEnabled() && stamina + 1.0E-9D < minimumCost) {
                safeSendMessage(player, pokemonName(pokemonEntity) + " is too exhausted to begin Ore Mining.");
                return 0;
            }

            // immutable() ensures the task keeps a position that cannot change afterwards, even if
            // the returned instance is a mutable position.
            BlockPos start = ((BlockPos) invokeNoArgs(pokemonEntity, "blockPosition")).immutable();
            // Ore mining starts at the Pokemon's own position with a fixed +X forward vector, a +Z
            // sideways vector, a 1x1 slice and no staircase plan.
            SurvivalActionTasks.TunnelTask task = new SurvivalActionTasks.TunnelTask(
                    playerUuid, pokemonUuid, start, 1, 0, 0, 1, 1, 1, capability.toolItemId(),
                    capability.blocksPerCycle(), TunnelMode.ORE_MINING, null, null);
            // Access width and impact radius are not constructor arguments. They are set after
            // construction from the Pokemon's weight, and the width also depends on its species.
            task.oreAccessWidth = TunnelWeightRules.oreAccessWidth(
                    capability.shared().weightKg(), capability.shared().species());
            task.oreImpactRadius = TunnelWeightRules.oreImpactRadius(
                    capability.shared().weightKg());
            SurvivalActionTasks.TunnelTask previous = tunnelJobs.register(pokemonUuid, task);
            // The displaced ore task gives its carried loot to the player and releases its chunk
            // ticket before the new task takes over.
            if (previous != null) {
                emergencyDeliverOreLoot(player, previous);
                WorkerChunkTicketService.release(previous.pokemonUuid);
            }
            safeSendMessage(player, pokemonName(pokemonEntity)
                    + " started Ore Mining. It will search for exposed veins, carry the loot, and return at 10% stamina or when stopped.");
            safeSendActionBar(player, staminaLine(pokemonEntity, "Searching for exposed ore", stamina));
            return 1;
        } catch (Throwable error) {
            safeSendFailure(source, "Could not start Pokemon Ore Mining. Check latest.log.");
            System.err.println("[Cobblemon Field Survival] /cbs oremine failed:");
            error.printStackTrace();
            return 0;
        }
    }

    /**
     * Assigns a Flying-type Pokemon as the player's fall-rescue catcher, replacing any earlier
     * catcher.
     */
    private int startCatchCommand(CommandSourceStack source, String requestedEntityUuid) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            Object pokemonEntity = resolveRequestedFlyingPokemonEntity(player, requestedEntityUuid);
            if (pokemonEntity == null) {
                safeSendMessage(player, "No eligible conscious owned Flying-type Pokemon is sent out within "
                        + formatNumber(config.commandSearchRangeBlocks()) + " blocks.");
                return 0;
            }
            if (!validateFieldTrust(player, pokemonEntity)) return 0;

            UUID playerUuid = (UUID) invokeNoArgs(player, "getUUID");
            UUID pokemonUuid = (UUID) invokeNoArgs(pokemonEntity, "getUUID");
            if (isPokemonResting(playerUuid, pokemonUuid)) {
                safeSendMessage(player, pokemonName(pokemonEntity) + " is sleeping. Wake it before asking for fall rescue.");
                return 0;
            }
            if (isPokemonBusyWithSurvivalTask(playerUuid, pokemonUuid, false)) {
                safeSendMessage(player, pokemonName(pokemonEntity)
                        + " is already performing another survival task. Stop that task first.");
                return 0;
            }

            Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
            double stamina = getSurvivalStamina(pokemon);
            // Catch Me uses the restart threshold with no rounding tolerance and spends no stamina
            // when it is assigned.
            if (config.staminaEnabled() && stamina < config.minimumRestartStamina()) {
                safeSendMessage(player, pokemonName(pokemonEntity) + " needs at least "
                        + formatNumber(config.minimumRestartStamina())
                        + " stamina before standing by for rescue. Current: "
                        + formatNumber(stamina) + ".");
                safeSendActionBar(player, staminaLine(pokemonEntity, "Too tired", stamina));
                return 0;
            }

            // assignCatch returns the player's previous catcher. Its visual timers are cleared
            // only when that is a different Pokemon.
            UUID previous = flyingMobility.assignCatch(playerUuid, pokemonUuid);
            if (previous != null && !previous.equals(pokemonUuid)) clearVisualTimers(previous);
            safeSendMessage(player, pokemonName(pokemonEntity)
                    + " is ready to catch you. It will slow dangerous falls while summoned and nearby.");
            safeSendActionBar(player, staminaLine(pokemonEntity, "Catch Me ready", stamina));
            return 1;
        } catch (Throwable error) {
            safeSendFailure(source, "Could not enable Catch Me. Check latest.log.");
            System.err.println("[Cobblemon Field Survival] /cbs catch failed:");
            error.printStackTrace();
            return 0;
        }
    }

}

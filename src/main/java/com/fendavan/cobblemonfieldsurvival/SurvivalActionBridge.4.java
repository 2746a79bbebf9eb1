package com.fendavan.cobblemonfieldsurvival;

import com.cobblemon.mod.common.battles.BattleRegistry;
import com.fendavan.cobblemonfieldsurvival.action.ActionCooldownManager;
import com.fendavan.cobblemonfieldsurvival.action.ActiveCooldownConfig;
import com.fendavan.cobblemonfieldsurvival.action.PendingCastService;
import com.fendavan.cobblemonfieldsurvival.action.TelekinesisSessionService;
import com.fendavan.cobblemonfieldsurvival.field.FieldRole;
import com.fendavan.cobblemonfieldsurvival.field.FieldSkillScaling;
import com.fendavan.cobblemonfieldsurvival.forage.ForageJobService;
import com.fendavan.cobblemonfieldsurvival.healing.FairyPartyHealingConfig;
import com.fendavan.cobblemonfieldsurvival.healing.HealingPlanRules;
import com.fendavan.cobblemonfieldsurvival.integration.PlayerHealthProviders;
import com.fendavan.cobblemonfieldsurvival.mobility.FlyingMobilityService;
import com.fendavan.cobblemonfieldsurvival.network.ActionCooldownPayload;
import com.fendavan.cobblemonfieldsurvival.temperature.TemperatureSupportService;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelJobService;
import com.fendavan.cobblemonfieldsurvival.worker.WorkerChunkTicketService;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Handles the survival action commands and keeps their per-player state: cooldowns, pending
 * wind-up casts, forage and tunnel jobs, temperature support, flying catches and telekinesis
 * sessions. Each command returns 1 on success and 0 on any refusal or error.
 */
public final class SurvivalActionBridge {
    private final TemperatureSupportService temperatureSupport = new TemperatureSupportService();
    private final ActionCooldownManager cooldowns = new ActionCooldownManager();
    private final PendingCastService<SurvivalActionTasks.PendingWaterSpray> pendingWaterSprays =
            new PendingCastService<>();
    private final PendingCastService<SurvivalActionTasks.PendingWarmCast> pendingWarmCasts =
            new PendingCastService<>();
    private final PendingCastService<SurvivalActionTasks.PendingShadeCast> pendingShadeCasts =
            new PendingCastService<>();
    private final ForageJobService<SurvivalActionTasks.ForageTask> forageJobs =
            new ForageJobService<>(task -> task.pokemonUuid);
    private final TunnelJobService<SurvivalActionTasks.TunnelTask> tunnelJobs =
            new TunnelJobService<>(task -> task.ownerUuid, task -> task.pokemonUuid);
    private final FlyingMobilityService flyingMobility = new FlyingMobilityService();
    private final PendingCastService<SurvivalActionTasks.PendingUpdraft> pendingUpdrafts =
            new PendingCastService<>();
    private final PendingCastService<SurvivalActionTasks.PendingMendCast> pendingMendCasts =
            new PendingCastService<>();
    private final TelekinesisSessionService telekinesisSessions = new TelekinesisSessionService();
    /**
     * These configs are replaced as whole objects and read each time they are used, so a reload
     * applies to the next read without locking.
     */
    private volatile BridgeConfig config;
    private volatile ActionTuningConfig tuning;
    private volatile ProgressionConfig progression;
    /**
     * The clock for cooldowns and wind-up deadlines in this class. It is separate from the level's
     * game time.
     */
    private long tickCounter;

    private int startUpdraftCommand(CommandSourceStack source, String requestedEntityUuid) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            Object pokemonEntity = resolveRequestedFlyingPokemonEntity(
                    player, requestedEntityUuid);
            if (pokemonEntity == null) {
                safeSendMessage(player, "No eligible conscious owned Flying-type"
                        + " Pokemon is sent out within "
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
                        + " is sleeping. Wake it before using Updraft.");
                return 0;
            }
            if (isPokemonBusyWithSurvivalTask(playerUuid, pokemonUuid, true)) {
                safeSendMessage(player, pokemonName(pokemonEntity) + " is already performing"
                        + " another survival task. Stop that task first.");
                return 0;
            }
            ActionCooldownManager.Key updraftKey =
                    ActionCooldownManager.player("updraft", playerUuid);
            if (!cooldowns.ready(updraftKey, tickCounter)) {
                // Remaining ticks are shown as seconds at 20 ticks per second, so 30 ticks reads
                // as 1.5.
                safeSendMessage(player, "Updraft is ready again in "
                        + formatNumber(cooldowns.remainingTicks(updraftKey, tickCounter) / 20.0)
                        + " seconds.");
                return 0;
            }
            Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
            double stamina = getSurvivalStamina(pokemon);
            double updraftCost = effectiveStaminaCost(pokemon, tuning.updraftStaminaCost());
            // The 1.0E-9 slack lets stamina that equals the cost after floating-point arithmetic
            // still pass. For example, 0.29999999999999998 against a cost of 0.3 is accepted
            // instead of reporting the Pokemon as too tired.
            if (config.staminaEnabled() && stamina + 1.0E-9 < updraftCost) {
                safeSendMessage(player, pokemonName(pokemonEntity)
                        + " needs " + formatNumber(updraftCost)
                        + " stamina to create an Updraft. Current: "
                        + formatNumber(stamina) + '.');
                safeSendActionBar(player, staminaLine(
                        pokemonEntity, "Too tired", stamina));
                return 0;
            }
            // Updraft takes its stamina up front, clamped at 0. Mend Wounds and Pokemon Heal only
            // check stamina here and deduct nothing.
            if (config.staminaEnabled()) {
                stamina = Math.max(0.0, stamina - updraftCost);
                setSurvivalStamina(pokemon, stamina);
            }
            // Fires once tickCounter reaches the current tick plus the configured wind-up ticks.
            pendingUpdrafts.put(playerUuid, new SurvivalActionTasks.PendingUpdraft(
                    pokemonUuid, tickCounter + tuning.updraftWindupTicks()));
            // The cooldown scales with this Pokemon's exploration skill at the current game time.
            // The cooldown key and pending deadline, however, use tickCounter.
            int updraftCooldownTicks = ActiveCooldownConfig.get().updraft.scaled(
                    FieldSkillScaling.individual(
                            pokemon, FieldRole.EXPLORATION, player.serverLevel().getGameTime()));
            // The cooldown is committed when the wind-up starts, not when the gust fires. If the
            // pending updraft is dropped later, for example by resting the Pokemon, the cooldown
            // and the stamina already spent stay used.
            cooldowns.commit(updraftKey, tickCounter, updraftCooldownTicks);
            // (ticks + 19) / 20 rounds the cooldown up to whole seconds for the client. 20 ticks
            // gives 1, 21 ticks gives 2, and 0 gives 0.
            PacketDistributor.sendToPlayer(
                    player,
                    new ActionCooldownPayload("updraft", playerUuid.toString(),
                    (updraftCooldownTicks + 19) / 20));
            startFlyingMoveVisualsSafely(
                    pokemonEntity, pokemonUuid, player, playerUuid, tuning.updraftWindupTicks());
            safeSendMessage(player, pokemonName(pokemonEntity)
                    + " is preparing Updraft. The gust lifts you in 1 second.");
            safeSendActionBar(player, staminaLine(
                    pokemonEntity, "Updraft wind-up", stamina));
            return 1;
        } catch (Throwable error) {
            // The failure goes to the command source rather than the player, because the player
            // lookup itself may be what threw.
            safeSendFailure(source, "Could not use Updraft. Check latest.log.");
            System.err.println("[Cobblemon Field Survival] /cbs updraft failed:");
            error.printStackTrace();
            return 0;
        }
    }

    private int startMendCommand(
            CommandSourceStack source, String requestedEntityUuid) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            Object pokemonEntity = resolveRequestedFairyPokemonEntity(
                    player, requestedEntityUuid);
            if (pokemonEntity == null) {
                safeSendMessage(player, "No eligible conscious owned Fairy-type"
                        + " Pokemon is sent out within "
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
                        + " is sleeping. Wake it before asking it to mend wounds.");
                return 0;
            }
            if (isPokemonBusyWithSurvivalTask(playerUuid, pokemonUuid, false)) {
                safeSendMessage(player, pokemonName(pokemonEntity) + " is already performing"
                        + " another survival task. Stop that task first.");
                return 0;
            }
            ActionCooldownManager.Key mendKey =
                    ActionCooldownManager.player("mend_wounds", playerUuid);
            if (!cooldowns.ready(mendKey, tickCounter)) {
                safeSendMessage(player, "Mend Wounds is ready again in "
                        + formatNumber(cooldowns.remainingTicks(mendKey, tickCounter) / 20.0)
                        + " seconds.");
                return 0;
            }
            Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
            List<HealingPlanRules.Target<Object>> plan = healingPlan(player, pokemon);
            if (plan.isEmpty()) {
                // With a localized health system active, an empty plan means no untreated injuries
                // remain. Otherwise it means the player is simply not hurt.
                safeSendMessage(player,
                        ModList.get().isLoaded("legendarysurvivaloverhaul")
                                || PlayerHealthProviders.current().localized()
                        ? "You have no untreated localized injuries for "
                                + pokemonName(pokemonEntity) + " to mend."
                        : "You do not currently need healing.");
                return 0;
            }
            double stamina = getSurvivalStamina(pokemon);
            // Mend passes 0.15 to the pool-floor step, while Pokemon Heal passes one third. The
            // two heals therefore have different minimum costs from the same helper.
            double mendCost = poolFloorStaminaCost(pokemon,
                    effectiveStaminaCost(pokemon, tuning.mendStaminaCost()), 0.15D);
            if (config.staminaEnabled() && stamina + 1.0E-9 < mendCost) {
                safeSendMessage(player, pokemonName(pokemonEntity)
                        + " needs " + formatNumber(mendCost)
                        + " stamina to Mend Wounds. Current: "
                        + formatNumber(stamina) + '.');
                safeSendActionBar(player, staminaLine(
                        pokemonEntity, "Too tired", stamina));
                return 0;
            }
            // Mend Wounds and Pokemon Heal share this per-player pending slot and the same wind-up
            // length. The final flag tells them apart: false here, true for Pokemon Heal.
            pendingMendCasts.put(playerUuid, new SurvivalActionTasks.PendingMendCast(
                    pokemonUuid, tickCounter + tuning.mendWindupTicks(), false));
            startFairyHealVisualsSafely(pokemonEntity, pokemonUuid, player, playerUuid);
            safeSendMessage(player, pokemonName(pokemonEntity)
                    + " is preparing Mend Wounds. Healing"
                    + " begins in 1.5 seconds.");
            safeSendActionBar(player, staminaLine(pokemonEntity, "Mending wind-up", stamina));
            return 1;
        } catch (Throwable error) {
            safeSendFailure(source, "Could not use Mend Wounds. Check latest.log.");
            System.err.println("[Cobblemon Field Survival] /cbs mend failed:");
            error.printStackTrace();
            return 0;
        }
    }

    private int startPokemonHealCommand(CommandSourceStack source, String requestedEntityUuid) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            // Combat is checked before any Pokemon is looked up, so a player in battle gets this
            // message even with no Fairy-type nearby.
            if (BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
                safeSendMessage(player, "Pokemon Heal cannot be used during combat.");
                return 0;
            }
            Object pokemonEntity = resolveRequestedFairyPokemonEntity(player, requestedEntityUuid);
            if (pokemonEntity == null) {
                safeSendMessage(player, "No eligible conscious owned Fairy-type Pokemon is summoned nearby.");
                return 0;
            }
            if (!validateFieldTrust(player, pokemonEntity)) {
                return 0;
            }
            UUID playerUuid = player.getUUID();
            UUID pokemonUuid = (UUID) invokeNoArgs(pokemonEntity, "getUUID");
            if (isPokemonResting(playerUuid, pokemonUuid) || isPokemonBusyWithSurvivalTask(playerUuid, pokemonUuid, false)) {
                safeSendMessage(player, pokemonName(pokemonEntity) + " cannot heal the party while busy or sleeping.");
                return 0;
            }
            ActionCooldownManager.Key key = ActionCooldownManager.player("pokemon_heal", playerUuid);
            if (!cooldowns.ready(key, tickCounter)) {
                safeSendMessage(player, "Pokemon Heal is ready again in "
                        + formatNumber(cooldowns.remainingTicks(key, tickCounter) / 20.0) + " seconds.");
                return 0;
            }
            // The party check comes after the cooldown check, so a cooling-down heal reports the
            // wait time first.
            if (!partyNeedsHealing(player)) {
                safeSendMessage(player, "No conscious party Pokemon currently needs healing.");
                return 0;
            }
            Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
            double stamina = getSurvivalStamina(pokemon);
            double cost = poolFloorStaminaCost(pokemon,
                    effectiveStaminaCost(pokemon, FairyPartyHealingConfig.get().staminaCost()), 1.0D / 3.0D);
            if (config.staminaEnabled() && stamina + 1.0E-9 < cost) {
                safeSendMessage(player, pokemonName(pokemonEntity) + " needs " + formatNumber(cost)
                        + " stamina to use Pokemon Heal. Current: " + formatNumber(stamina) + '.');
                return 0;
            }
            // Unlike Updraft, no cooldown is committed here; the pokemon_heal key is only checked
            // above.
            pendingMendCasts.put(playerUuid,
                    new SurvivalActionTasks.PendingMendCast(
                            pokemonUuid, tickCounter + tuning.mendWindupTicks(), true));
            startFairyHealVisualsSafely(pokemonEntity, pokemonUuid, player, playerUuid);
            safeSendMessage(player, pokemonName(pokemonEntity) + " is preparing Pokemon Heal.");
            safeSendActionBar(player, staminaLine(pokemonEntity, "Pokemon Heal wind-up", stamina));
            return 1;
        } catch (Throwable error) {
            safeSendFailure(source, "Could not use Pokemon Heal. Check latest.log.");
            error.printStackTrace();
            return 0;
        }
    }

    private int startTelekinesisCommand(CommandSourceStack source, String requestedEntityUuid) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            UUID playerUuid = (UUID) invokeNoArgs(player, "getUUID");
            Object pokemonEntity = resolveRequestedPsychicPokemonEntity(player, requestedEntityUuid);
            if (pokemonEntity == null) {
                safeSendMessage(player, "No eligible conscious owned Psychic-type Pokemon is summoned nearby.");
                return 0;
            }
            UUID pokemonUuid = (UUID) invokeNoArgs(pokemonEntity, "getUUID");
            // Running the command on the Pokemon that already holds the session toggles it off.
            // This check comes before the trust and busy checks, so stopping a session never
            // depends on them.
            UUID active = telekinesisSessions.pokemon(playerUuid);
            if (pokemonUuid.equals(active)) {
                stopTelekinesisSession(playerUuid);
                stopNavigationSafely(pokemonEntity);
                safeSendMessage(player, pokemonName(pokemonEntity) + " stopped its telekinesis aura.");
                return 1;
            }
            if (!validateFieldTrust(player, pokemonEntity)) {
                return 0;
            }
            if (isPokemonBusyWithSurvivalTask(playerUuid, pokemonUuid, false)) {
                safeSendMessage(player, pokemonName(pokemonEntity) + " is already performing another survival task.");
                return 0;
            }
            Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
            double stamina = getSurvivalStamina(pokemon);
            // Starting only requires enough stamina for one item at the per-item rate. Nothing is
            // deducted and no cooldown is set at start.
            double startingCost = progression.telekinesisStaminaPerItem();
            if (config.staminaEnabled() && stamina + 1.0E-9 < startingCost) {
                safeSendMessage(player, pokemonName(pokemonEntity)
                        + " is too tired to start Telekinesis.");
                return 0;
            }
            // The session starts before the visuals. Visual errors are swallowed so a failed
            // animation cannot send the outer failure message for a session that is already
            // running.
            telekinesisSessions.start(playerUuid, pokemonUuid);
            grantTutorial(player, "action_telekinesis");
            try {
                facePokemonTowardPlayer(pokemonEntity, player);
                playMoveModelAnimation(pokemonEntity, List.of(
                        "psychic", "confusion", "extrasensory", "special"));
            } catch (Throwable ignored) {}
            safeSendMessage(player, pokemonName(pokemonEntity)
                    + " activated Telekinesis. Dropped items within "
                    + formatNumber(progression.telekinesisRadius())
                    + " blocks will be pulled toward you.");
            safeSendActionBar(player, staminaLine(pokemonEntity, "Telekinesis", stamina));
            return 1;
        } catch (Throwable error) {
            safeSendFailure(source, "Could not start Telekinesis. Check latest.log.");
            System.err.println("[Cobblemon Field Survival] /cbs telekinesis failed:");
            error.printStackTrace();
            return 0;
        }
    }

    private int startRestCommand(CommandSourceStack source, String requestedEntityUuid) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            UUID playerUuid = (UUID) invokeNoArgs(player, "getUUID");
            Object pokemonEntity = resolveRequestedRestPokemonEntity(
                    player, playerUuid, requestedEntityUuid);
            if (pokemonEntity == null) {
                safeSendMessage(player, "No conscious non-resting owned Pokemon is sent out within "
                        + formatNumber(config.commandSearchRangeBlocks()) + " blocks.");
                return 0;
            }
            if (!validateFieldTrust(player, pokemonEntity)) {
                return 0;
            }
            // Rest conditions are checked before the already-sleeping check, so a failed condition
            // reports its own reason first.
            if (!hasValidRestConditions(pokemonEntity)) {
                safeSendMessage(player, restFailureReason(pokemonEntity));
                return 0;
            }
            UUID pokemonEntityUuid = (UUID) invokeNoArgs(pokemonEntity, "getUUID");
            if (isPokemonResting(playerUuid, pokemonEntityUuid)) {
                safeSendMessage(player, pokemonName(pokemonEntity) + " is already sleeping.");
                return 0;
            }

            // Records whether any warm, dry, water or shade support from this Pokemon was stopped.
            // The player's temperature modifier is reset once, after all stops, rather than per
            // task.
            boolean removedPlayerTemperatureTask = false;
            if (pokemonEntityUuid.equals(temperatureSupport.warmProvider(playerUuid))) {
                temperatureSupport.stopWarm(playerUuid);
                pendingWarmCasts.remove(playerUuid);
                temperatureSupport.clearActiveWarm(playerUuid);
                clearVisualTimers(pokemonEntityUuid);
                removedPlayerTemperatureTask = true;
            }
            if (pokemonEntityUuid.equals(temperatureSupport.dryProvider(playerUuid))) {
                temperatureSupport.stopDry(playerUuid);
                temperatureSupport.clearActiveDry(playerUuid);
                clearVisualTimers(pokemonEntityUuid);
                removedPlayerTemperatureTask = true;
            }
            // A pending water spray is cancelled through its own method rather than removed
            // directly, and only when this Pokemon owns it.
            SurvivalActionTasks.PendingWaterSpray pendingSpray = pendingWaterSprays.get(playerUuid);
            if (pendingSpray != null && pokemonEntityUuid.equals(pendingSpray.pokemonUuid())) {
                cancelPendingWaterSpray(playerUuid);
            }
            if (pokemonEntityUuid.equals(temperatureSupport.waterProvider(playerUuid))) {
                temperatureSupport.stopWater(playerUuid);
                removedPlayerTemperatureTask = true;
            }
            SurvivalActionTasks.PendingShadeCast pendingShade = pendingShadeCasts.get(playerUuid);
            if (pendingShade != null && pokemonEntityUuid.equals(pendingShade.pokemonUuid())) {
                pendingShadeCasts.remove(playerUuid);
            }
            if (pokemonEntityUuid.equals(temperatureSupport.shadeProvider(playerUuid))) {
                temperatureSupport.stopShade(playerUuid);
                removedPlayerTemperatureTask = true;
            }

            SurvivalActionTasks.ForageTask forage = forageJobs.get(playerUuid);
            if (forage != null && pokemonEntityUuid.equals(forage.pokemonUuid)) {
                forageJobs.remove(playerUuid);
                stopNavigationSafely(pokemonEntity);
            }
            // Tunnel jobs are keyed by Pokemon UUID, unlike forage jobs, which are keyed by
            // player. The job is removed first, then gathered ore is handed over so it is not
            // lost, then the worker's chunk ticket is released.
            SurvivalActionTasks.TunnelTask tunnel = tunnelTask(playerUuid, pokemonEntityUuid);
            if (tunnel != null) {
                tunnelJobs.remove(pokemonEntityUuid);
                emergencyDeliverOreLoot(player, tunnel);
                WorkerChunkTicketService.release(pokemonEntityUuid);
                stopNavigationSafely(pokemonEntity);
            }
            if (pokemonEntityUuid.equals(flyingMobility.catchPokemon(playerUuid))) {
                flyingMobility.stopCatch(playerUuid);
            }
            SurvivalActionTasks.PendingUpdraft updraft = pendingUpdrafts.get(playerUuid);
            if (updraft != null && pokemonEntityUuid.equals(updraft.pokemonUuid())) {
                pendingUpdrafts.remove(playerUuid);
            }
            SurvivalActionTasks.PendingMendCast mend = pendingMendCasts.get(playerUuid);
            if (mend != null && pokemonEntityUuid.equals(mend.pokemonUuid())) {
                pendingMendCasts.remove(playerUuid);
            }
            if (telekinesisSessions.belongsTo(playerUuid, pokemonEntityUuid)) {
                stopTelekinesisSession(playerUuid);
            }
            // Runs only when a temperature task was actually removed. Resting a Pokemon that gave
            // no temperature support leaves the modifier untouched.
            if (removedPlayerTemperatureTask) {
                applyTemperatureModifier(player, 0.0D);
                temperatureSupport.clearTemperatureModified(playerUuid);
                temperatureSupport.clearDryingRemainder(playerUuid);
            }

            // The Pokemon is marked resting before the sleep attempt, so it counts as resting even
            // when only the fallback animation plays.
            addRestingPokemon(playerUuid, pokemonEntityUuid);
            // Cobblemon's own sleep state is preferred. The named rest animation, with the
            // configured fallbacks, is used only when that state cannot be entered.
            if (!enterCobblemonSleepStateSafely(pokemonEntity)) {
                playNamedAnimationSafely(pokemonEntity, pokemonEntityUuid,
                        "cobblemonfieldsurvival_rest", config.restAnimationFallbacks(), true);
            }
            Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
            double stamina = getSurvivalStamina(pokemon);
            // This count already includes the Pokemon just added above.
            int restingCount = restingPokemonSnapshot(playerUuid).size();
            safeSendMessage(player, pokemonName(pokemonEntity)
                    + " is sleeping beside the heat source. "
                    + restingCount + " Pokemon currently resting.");
            safeSendActionBar(player, staminaLine(pokemonEntity, "Sleeping", stamina));
            grantTutorial(player, "action_rest");
            return 1;
        } catch (Throwable error) {
            safeSendFailure(source, "Could not start camp rest. Check latest.log.");
            System.err.println("[Cobblemon Field Survival] /cbs rest failed:");
            error.printStackTrace();
            return 0;
        }
    }
}

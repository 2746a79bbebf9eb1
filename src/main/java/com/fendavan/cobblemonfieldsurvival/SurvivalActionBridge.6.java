package com.fendavan.cobblemonfieldsurvival;
import com.fendavan.cobblemonfieldsurvival.action.PendingCastService;
import com.fendavan.cobblemonfieldsurvival.action.TelekinesisSessionService;
import com.fendavan.cobblemonfieldsurvival.autofeeder.AutoFeederConfig;
import com.fendavan.cobblemonfieldsurvival.autofeeder.PokemonAutoFeederService;
import com.fendavan.cobblemonfieldsurvival.field.FieldConfigSyncService;
import com.fendavan.cobblemonfieldsurvival.field.FieldContribution;
import com.fendavan.cobblemonfieldsurvival.field.FieldEfficiencyCache;
import com.fendavan.cobblemonfieldsurvival.field.FieldProgressionConfig;
import com.fendavan.cobblemonfieldsurvival.field.FieldTeamResult;
import com.fendavan.cobblemonfieldsurvival.field.PassiveStaminaDrain;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.forage.ForageJobService;
import com.fendavan.cobblemonfieldsurvival.integration.SurvivalNeeds;
import com.fendavan.cobblemonfieldsurvival.mobility.FlyingMobilityService;
import com.fendavan.cobblemonfieldsurvival.rest.PokemonRestService;
import com.fendavan.cobblemonfieldsurvival.temperature.PassiveTemperatureRules;
import com.fendavan.cobblemonfieldsurvival.temperature.TemperatureSupportService;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelJobService;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class SurvivalActionBridge
{
    private final TemperatureSupportService temperatureSupport = new TemperatureSupportService();
    private final PokemonRestService restService = new PokemonRestService();
    private final ForageJobService<SurvivalActionTasks.ForageTask> forageJobs = new ForageJobService<>(task -> task.pokemonUuid);
    private final TunnelJobService<SurvivalActionTasks.TunnelTask> tunnelJobs = new TunnelJobService<>(task -> task.ownerUuid, task -> task.pokemonUuid);
    private final FlyingMobilityService flyingMobility = new FlyingMobilityService();
    private final PendingCastService<SurvivalActionTasks.PendingUpdraft> pendingUpdrafts = new PendingCastService<>();
    private final PendingCastService<SurvivalActionTasks.PendingMendCast> pendingMendCasts = new PendingCastService<>();
    private final TelekinesisSessionService telekinesisSessions = new TelekinesisSessionService();
    /**
     * Each config is replaced as a whole reference on reload. Readers copy it into a local
     * variable so one pass or message sees a single consistent instance.
     */
    private volatile BridgeConfig config;
    private volatile ActionTuningConfig tuning;
    private volatile ProgressionConfig progression;
    private long tickCounter;

    private int reloadConfigCommand(CommandSourceStack source)
    {
        try
        {
            BridgeConfig reloaded = BridgeConfig.load();
            ActionTuningConfig reloadedTuning = ActionTuningConfig.load();
            ProgressionConfig reloadedProgression = ProgressionConfig.load();

            // All three files are loaded before any field is assigned, so if one load throws, the
            // previous configs stay in place. The subsystem reloads below run only after the
            // assignment.
            this.config = reloaded;
            this.tuning = reloadedTuning;
            this.progression = reloadedProgression;
            StandaloneActionEngine.INSTANCE.reloadConfigs();
            FieldProgressionConfig.reload();
            ProgressionConfig.reload();
            AutoFeederConfig.reload();
            PokemonAutoFeederService.clearTransientState();
            PokemonStaminaAccess.reloadConfig();
            WoodcuttingConfig.reloadClientView();
            FieldMastery.reload();
            FieldEfficiencyCache.clear();
            FieldConfigSyncService.sendAll(source.getServer());

            // The reload has already been applied at this point. A source without a player throws
            // here and goes to the failure branch anyway.
            ServerPlayer player = source.getPlayerOrException();
            safeSendMessage(
                player,
                "Cobblemon Field Survival config reloaded: warmth="
                    + formatNumber(reloaded.warmthAmount())
                    + ", max stamina="
                    + formatNumber(reloaded.maxStamina())
                    + ", range="
                    + formatNumber(reloaded.effectRangeBlocks())
                    + " blocks."
            );
            return 1;
        }
        catch (Throwable error)
        {
            // Any error, including a failed config parse, is reported to the source and logged.
            // The command then returns 0.
            safeSendFailure(source, "Could not reload Cobblemon Field Survival config. Check latest.log.");
            System.err.println("[Cobblemon Field Survival] /cbs reload failed:");
            error.printStackTrace();
            return 0;
        }
    }

    private int statusCommand(CommandSourceStack source)
    {
        try
        {
            ServerPlayer player = source.getPlayerOrException();
            // A local copy keeps the message consistent if a reload swaps the config mid-command.
            BridgeConfig activeConfig = this.config;
            UUID playerUuid = (UUID) invokeNoArgs(player, "getUUID");

            // The first matching state wins, so warming outranks drying, resting and the rest.
            // Catch state is split into holding, rushing and ready.
            String mode = this.temperatureSupport.hasWarm(playerUuid)
                ? "warming"
                : this.temperatureSupport.hasDry(playerUuid) ? "drying"
                    : this.restService.hasResting(playerUuid) ? "resting"
                : this.temperatureSupport.hasShade(playerUuid) ? "shading"
                : this.forageJobs.hasOwner(playerUuid) ? "foraging"
                : hasTunnelTask(playerUuid) ? "tunnelling"
                : this.flyingMobility.hasCatch(playerUuid)
                    ? this.flyingMobility.isHolding(playerUuid)
                        ? "catch-holding"
                        : this.flyingMobility.isRushing(playerUuid)
                            ? "catch-rushing"
                            : "catch-ready"
                : this.pendingUpdrafts.containsPlayer(playerUuid) ? "updraft"
                : this.pendingMendCasts.containsPlayer(playerUuid) ? "mending"
                : this.temperatureSupport.hasWater(playerUuid)
                ? "cooling"
                : "idle";
            safeSendMessage(
                player,
                "Cobblemon Field Survival v0.19.1-beta | task="
                    + mode
                    + " | warmth="
                    + formatNumber(activeConfig.warmthAmount())
                    + " | max stamina="
                    + formatNumber(activeConfig.maxStamina())
                    + " | range="
                    + formatNumber(activeConfig.effectRangeBlocks())
                    + " | config="
                    + activeConfig.path()
            );
            return 1;
        }
        catch (Throwable error)
        {
            safeSendFailure(source, "Could not read Cobblemon Field Survival status. Check latest.log.");
            System.err.println("[Cobblemon Field Survival] /cbs status failed:");
            error.printStackTrace();
            return 0;
        }
    }

    private void process(Object minecraftServer) throws Exception
    {
        // Passive resistance from party contributions is applied before the active provider loops.
        processPassiveTemperatureAssistance((net.minecraft.server.MinecraftServer) minecraftServer);

        // This collects every player who got temperature support from any provider this pass.
        // finishPass uses it to find players who lost support.
        Set<UUID> warmedThisPass = new HashSet<>();
        Map<UUID, UUID> warmPairsThisPass = new HashMap<>();
        Map<UUID, UUID> dryPairsThisPass = new HashMap<>();

        // Track every Pokémon data UUID that is actively performing survival work.
        Set<UUID> activePokemonDataUuids = new HashSet<>();
        // This converts the processing interval to seconds at 20 ticks per second, so 40 ticks
        // gives 2.0. Every per-second stamina cost below is multiplied by this value.
        double elapsedSeconds = this.config.processIntervalTicks() / 20.0D;

        for (Map.Entry<UUID, UUID> entry : this.temperatureSupport.warmSnapshot().entrySet())
        {
            Object player = findPlayerByUuid(minecraftServer, entry.getKey());
            if (player == null)
            {
                this.temperatureSupport.stopWarm(entry.getKey());
                continue;
            }

            Object pokemonEntity = findOwnedPartyPokemonEntity(player, entry.getValue());
            if (pokemonEntity == null)
            {
                this.temperatureSupport.stopWarm(entry.getKey());
                continue;
            }

            if (isPokemonResting(entry.getKey(), entry.getValue()))
            {
                this.temperatureSupport.stopWarm(entry.getKey());
                applyTemperatureModifier(player, 0.0D);
                continue;
            }

            // Only EXHAUSTED ends the session here. INVALID and OUT_OF_RANGE keep the entry but
            // leave the player out of warmedThisPass for this pass.
            SurvivalActionTasks.WarmResult result = tryWarm(player, pokemonEntity, warmedThisPass, warmPairsThisPass, activePokemonDataUuids, elapsedSeconds);
            if (result == SurvivalActionTasks.WarmResult.EXHAUSTED)
            {
                this.temperatureSupport.stopWarm(entry.getKey());
                applyTemperatureModifier(player, 0.0D);
                safeSendMessage(player, pokemonName(pokemonEntity) + " is exhausted and can no longer keep you warm.");
                safeSendActionBar(player, staminaLine(pokemonEntity, "Exhausted", 0.0D));
            }
        }

        // The drying loop shares warmedThisPass with warming, so an active dryer also counts as
        // coverage.
        for (Map.Entry<UUID, UUID> entry : this.temperatureSupport.drySnapshot().entrySet())
        {
            Object player = findPlayerByUuid(minecraftServer, entry.getKey());
            if (player == null)
            {
                this.temperatureSupport.stopDry(entry.getKey());
                // Every way of ending a drying session also clears the drying remainder. A later
                // session then starts without leftover drying.
                this.temperatureSupport.clearDryingRemainder(entry.getKey());
                continue;
            }

            Object pokemonEntity = findOwnedPartyPokemonEntity(player, entry.getValue());
            if (pokemonEntity == null)
            {
                this.temperatureSupport.stopDry(entry.getKey());
                this.temperatureSupport.clearDryingRemainder(entry.getKey());
                continue;
            }

            if (isPokemonResting(entry.getKey(), entry.getValue()))
            {
                this.temperatureSupport.stopDry(entry.getKey());
                this.temperatureSupport.clearDryingRemainder(entry.getKey());
                applyTemperatureModifier(player, 0.0D);
                continue;
            }

            SurvivalActionTasks.DryResult result = tryDry(player, pokemonEntity, warmedThisPass, dryPairsThisPass, activePokemonDataUuids, elapsedSeconds);
            if (result == SurvivalActionTasks.DryResult.EXHAUSTED)
            {
                this.temperatureSupport.stopDry(entry.getKey());
                this.temperatureSupport.clearDryingRemainder(entry.getKey());
                applyTemperatureModifier(player, 0.0D);
                safeSendMessage(player, pokemonName(pokemonEntity) + " is exhausted and can no longer dry you.");
                safeSendActionBar(player, staminaLine(pokemonEntity, "Exhausted", 0.0D));
                continue;
            }
            // BLOCKED stops drying and resets the modifier. The player is told the reason from
            // dryingBlockedReason.
            if (result == SurvivalActionTasks.DryResult.BLOCKED)
            {
                this.temperatureSupport.stopDry(entry.getKey());
                this.temperatureSupport.clearDryingRemainder(entry.getKey());
                applyTemperatureModifier(player, 0.0D);
                safeSendMessage(player, pokemonName(pokemonEntity) + " stopped drying you: " + dryingBlockedReason(player));
            }
        }

        // Water spray cooling applies while its provider state stays active.
        for (Map.Entry<UUID, Long> entry : this.temperatureSupport.waterSnapshot().entrySet())
        {
            UUID playerUuid = entry.getKey();
            Object player = findPlayerByUuid(minecraftServer, playerUuid);
            // The water state depends on the current tick counter and on whether the player is
            // online. Any state other than ACTIVE ends the spray.
            TemperatureSupportService.ProviderState state = this.temperatureSupport.waterState(playerUuid, this.tickCounter, player != null);
            if (state != TemperatureSupportService.ProviderState.ACTIVE)
            {
                this.temperatureSupport.stopWater(playerUuid);
                if (player != null)
                {
                    applyTemperatureModifier(player, 0.0D);
                }
                continue;
            }

            applyTemperatureModifier(player, this.config.waterSprayCoolingAmount());
            warmedThisPass.add(playerUuid);
        }

        for (Map.Entry<UUID, Long> entry : this.temperatureSupport.shadeSnapshot().entrySet())
        {
            UUID playerUuid = entry.getKey();
            Object player = findPlayerByUuid(minecraftServer, playerUuid);
            UUID pokemonUuid = this.temperatureSupport.shadeProvider(playerUuid);
            // Short-circuiting skips the entity lookup when the player is offline or no shade
            // provider is recorded.
            Object pokemonEntity = player == null || pokemonUuid == null ? null : findOwnedPartyPokemonEntity(player, pokemonUuid);
            if (player == null || pokemonEntity == null || !sameLevel(player, pokemonEntity))
            {
                this.temperatureSupport.stopShade(playerUuid);
                if (player != null)
                {
                    applyTemperatureModifier(player, 0.0D);
                }
                continue;
            }

            Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
            // Distance is compared squared to avoid a square root, so a range of 8 blocks allows
            // up to 64.
            if (pokemon == null || invokeBoolean(pokemon, "isFainted") || !isGrassType(pokemon)
                || distanceSquared(player, pokemonEntity) > this.config.effectRangeBlocks() * this.config.effectRangeBlocks())
            {
                this.temperatureSupport.stopShade(playerUuid);
                applyTemperatureModifier(player, 0.0D);
                safeSendMessage(player, pokemonName(pokemonEntity) + " stopped shading you because it is no longer able to stay close.");
                continue;
            }

            double stamina = getSurvivalStamina(pokemon);
            if (this.config.staminaEnabled())
            {
                // Drain is the effective cost per second times the elapsed time, clamped at zero.
                // For example, a cost of 0.5 over 2.0 seconds removes 1.0.
                stamina = Math.max(0.0D, stamina - (effectiveStaminaCost(pokemon, this.tuning.shadeStaminaPerSecond()) * elapsedSeconds));
                setSurvivalStamina(pokemon, stamina);
                // A small epsilon treats leftover floating-point stamina as empty.
                if (stamina <= 0.0001D)
                {
                    this.temperatureSupport.stopShade(playerUuid);
                    applyTemperatureModifier(player, 0.0D);
                    safeSendMessage(player, pokemonName(pokemonEntity) + " is exhausted and can no longer provide shade.");
                    safeSendActionBar(player, staminaLine(pokemonEntity, "Exhausted", 0.0D));
                    continue;
                }
            }

            applyTemperatureModifier(player, this.tuning.shadeCoolingAmount());
            applyVanillaHeatProtection(player);
            warmedThisPass.add(playerUuid);
            activePokemonDataUuids.add(pokemonDataUuid(pokemon));
            safeSendActionBar(player, staminaLine(pokemonEntity, "Shading", stamina));
        }

        // Foraging, tunnelling and rushing catches only mark their Pokémon active here. Errors are
        // swallowed per task, so one bad entity does not skip the rest.
        for (SurvivalActionTasks.ForageTask forageTask : this.forageJobs.snapshot())
        {
            try
            {
                Object pokemonEntity = findEntityByUuid(minecraftServer, forageTask.pokemonUuid);
                if (pokemonEntity != null && isCobblemonPokemonEntity(pokemonEntity))
                {
                    Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
                    if (pokemon != null) activePokemonDataUuids.add(pokemonDataUuid(pokemon));
                }
            }
            catch (Throwable ignored)
            {
            }
        }
        for (SurvivalActionTasks.TunnelTask tunnelTask : this.tunnelJobs.snapshot())
        {
            try
            {
                Object pokemonEntity = findEntityByUuid(minecraftServer, tunnelTask.pokemonUuid);
                if (pokemonEntity != null && isCobblemonPokemonEntity(pokemonEntity))
                {
                    Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
                    if (pokemon != null) activePokemonDataUuids.add(pokemonDataUuid(pokemon));
                }
            }
            catch (Throwable ignored)
            {
            }
        }
        // Pokémon carrying a rushing catch also count as active.
        for (UUID playerUuid : this.flyingMobility.rushingPlayers())
        {
            try
            {
                UUID flightPokemonUuid = this.flyingMobility.catchPokemon(playerUuid);
                Object pokemonEntity = flightPokemonUuid == null ? null : findEntityByUuid(minecraftServer, flightPokemonUuid);
                if (pokemonEntity != null && isCobblemonPokemonEntity(pokemonEntity))
                {
                    Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
                    if (pokemon != null) activePokemonDataUuids.add(pokemonDataUuid(pokemon));
                }
            }
            catch (Throwable ignored)
            {
            }
        }

        // Pokémon held in telekinesis sessions count as active too.
        this.telekinesisSessions.addActivePokemonDataTo(activePokemonDataUuids);
        // Rest and idle recovery both receive activePokemonDataUuids. Every source of active work
        // above must therefore be collected before this call.
        processRestTasks(minecraftServer, activePokemonDataUuids, elapsedSeconds);
        recoverIdlePartyPokemon(minecraftServer, activePokemonDataUuids, elapsedSeconds);

        // Visuals restart only when this pass's provider differs from the recorded active
        // provider. That comparison is made before finishPass runs.
        for (Map.Entry<UUID, UUID> entry : warmPairsThisPass.entrySet())
        {
            UUID previousPokemon = this.temperatureSupport.activeWarmProvider(entry.getKey());
            if (!entry.getValue().equals(previousPokemon))
            {
                startWarmVisualsSafely(minecraftServer, entry.getKey(), entry.getValue());
            }
        }
        for (Map.Entry<UUID, UUID> entry : dryPairsThisPass.entrySet())
        {
            UUID previousPokemon = this.temperatureSupport.activeDryProvider(entry.getKey());
            if (!entry.getValue().equals(previousPokemon))
            {
                startDryVisualsSafely(minecraftServer, entry.getKey(), entry.getValue());
            }
        }
        // Players left without support after this pass get their temperature modifier reset.
        for (UUID playerUuid : this.temperatureSupport.finishPass(
            warmedThisPass, warmPairsThisPass, dryPairsThisPass
        ))
        {
            Object player = findPlayerByUuid(minecraftServer, playerUuid);
            if (player != null)
            {
                applyTemperatureModifier(player, 0.0D);
            }
        }
    }

    /**
     * Applies passive temperature resistance from the strongest warming and cooling
     * party contributions, and drains their stamina while that help is useful.
     */
    private void processPassiveTemperatureAssistance(net.minecraft.server.MinecraftServer server)
    {
        FieldProgressionConfig config = FieldProgressionConfig.get();
        for (net.minecraft.server.level.ServerPlayer player : server.getPlayerList().getPlayers())
        {
            try
            {
                // Resistance is cleared first, so a player whose party no longer contributes does
                // not keep last pass's values.
                SurvivalNeeds.clearPokemonTemperatureResistance(player);

                double baseline = SurvivalNeeds.targetTemperature(player);
                FieldContribution heat = strongest(FieldEfficiencyCache.get(
                    player, com.fendavan.cobblemonfieldsurvival.field.FieldRole.WARMTH));
                FieldContribution cold = strongest(FieldEfficiencyCache.get(
                    player, com.fendavan.cobblemonfieldsurvival.field.FieldRole.COOLING));
                double warmthResistance = heat == null ? 0.0D
                    : PassiveTemperatureRules.resistance(heat.finalBonus(), config.passiveTemperatureMinimumResistance,
                        config.passiveTemperatureMaximumResistance);
                double coolingResistance = cold == null ? 0.0D
                    : PassiveTemperatureRules.resistance(cold.finalBonus(), config.passiveTemperatureMinimumResistance,
                        config.passiveTemperatureMaximumResistance);
                SurvivalNeeds.setPokemonTemperatureResistance(player, warmthResistance, coolingResistance);

                // The drain lease lasts one tick longer than the processing interval and never
                // less than 21 ticks, so it stays active until the next pass renews it. For
                // example, an interval of 40 gives 41, and an interval of 5 gives 21.
                long ticks = Math.max(21L, this.config.processIntervalTicks() + 1L);
                if (heat != null && PassiveTemperatureRules.warmingUseful(baseline))
                {
                    PassiveStaminaDrain.activatePokemon(player, heat.pokemonUuid(), ticks,
                        config.passiveStaminaDrainPerSecond);
                }
                if (cold != null && PassiveTemperatureRules.coolingUseful(baseline))
                {
                    PassiveStaminaDrain.activatePokemon(player, cold.pokemonUuid(), ticks,
                        config.passiveStaminaDrainPerSecond);
                }
            }
            catch (Throwable error)
            {
                System.err.println("[Cobblemon Field Survival] Passive temperature assistance failed for "
                    + player.getScoreboardName() + ": " + error.getClass().getSimpleName()
                    + ": " + error.getMessage());
            }
        }
    }

    /**
     * This picks the contribution with the highest finalBonus, or null when the team result has
     * none.
     */
    private static FieldContribution strongest(FieldTeamResult result)
    {
        FieldContribution best = null;
        for (FieldContribution contribution : result.contributions())
        {
            // Strict greater-than keeps the first of several equal bonuses. An empty result
            // returns null, and callers treat null as zero resistance.
            if (best == null || contribution.finalBonus() > best.finalBonus()) best = contribution;
        }
        return best;
    }

    /**
     * Checks run in a fixed order. The result is INVALID for a non-Cobblemon entity, a different
     * level, a missing or fainted Pokémon, a missing Fire type when required, a different owner, a
     * resting Pokémon or active drying. It is OUT_OF_RANGE beyond the effect range, EXHAUSTED when
     * stamina runs out, and ACTIVE otherwise.
     */
    private SurvivalActionTasks.WarmResult tryWarm(Object owner, Object pokemonEntity, Set<UUID> warmedThisPass, Map<UUID, UUID> warmPairsThisPass, Set<UUID> activePokemonDataUuids, double elapsedSeconds) throws Exception
    {
        if (!isCobblemonPokemonEntity(pokemonEntity))
        {
            return SurvivalActionTasks.WarmResult.INVALID;
        }
        if (!sameLevel(owner, pokemonEntity))
        {
            return SurvivalActionTasks.WarmResult.INVALID;
        }

        Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
        BridgeConfig activeConfig = this.config;
        if (pokemon == null || invokeBoolean(pokemon, "isFainted"))
        {
            return SurvivalActionTasks.WarmResult.INVALID;
        }
        if (activeConfig.requireFireType() && !isFireType(pokemon))
        {
            return SurvivalActionTasks.WarmResult.INVALID;
        }

        Object ownerUuid = invokeNoArgs(pokemon, "getOwnerUUID");
        Object actualPlayerUuid = invokeNoArgs(owner, "getUUID");
        // The player UUID is the receiver of equals, so a null owner UUID compares unequal and
        // yields INVALID.
        if (!actualPlayerUuid.equals(ownerUuid))
        {
            return SurvivalActionTasks.WarmResult.INVALID;
        }
        UUID playerUuid = (UUID) actualPlayerUuid;
        UUID pokemonEntityUuid = (UUID) invokeNoArgs(pokemonEntity, "getUUID");
        // Warming and drying are exclusive. A player whose drying is active gets INVALID, and so
        // does a resting Pokémon.
        if (isPokemonResting(playerUuid, pokemonEntityUuid) || this.temperatureSupport.hasDry(playerUuid))
        {
            return SurvivalActionTasks.WarmResult.INVALID;
        }

        double effectRange = activeConfig.effectRangeBlocks();
        if (distanceSquared(owner, pokemonEntity) > effectRange * effectRange)
        {
            return SurvivalActionTasks.WarmResult.OUT_OF_RANGE;
        }

        UUID pokemonDataUuid = pokemonDataUuid(pokemon);
        double stamina = getSurvivalStamina(pokemon);
        if (activeConfig.staminaEnabled())
        {
            stamina = Math.max(0.0D, stamina - (effectiveStaminaCost(pokemon, activeConfig.warmthDrainPerSecond()) * elapsedSeconds));
            setSurvivalStamina(pokemon, stamina);
        }

        // The Pokémon is marked active before the exhaustion check, so an exhausted worker still
        // counts as busy for rest and recovery in this pass.
        activePokemonDataUuids.add(pokemonDataUuid);
        if (activeConfig.staminaEnabled() && stamina <= 0.0001D)
        {
            return SurvivalActionTasks.WarmResult.EXHAUSTED;
        }

        // The configured warmth is scaled by a multiplier that depends on remaining stamina, and
        // the action bar shows that scaled value.
        double warmth = activeConfig.warmthAmount() * warmthStaminaMultiplier(pokemon, stamina);
        applyTemperatureModifier(owner, warmth);
        applyVanillaWarmth(owner);
        // A warming Pokémon also dries the player passively when drying is not blocked.
        if (activeConfig.passiveDryingEnabled() && dryingBlockedReason(owner) == null)
        {
            applyDryingSafely(owner, activeConfig.warmthPassiveDryPerSecond(), elapsedSeconds);
        }
        warmedThisPass.add(playerUuid);
        // This pair records the provider so the visuals step can detect a change of warming
        // Pokémon.
        warmPairsThisPass.put(playerUuid, pokemonEntityUuid);

        if (activeConfig.repeatAnimation())
        {
            playWarmAnimationSafely(pokemonEntity, pokemonEntityUuid, false);
        }

        if (activeConfig.showActionBar())
        {
            safeSendActionBar(owner, staminaLine(pokemonEntity, "Warming +" + formatNumber(warmth), stamina));
        }

        return SurvivalActionTasks.WarmResult.ACTIVE;
    }
}

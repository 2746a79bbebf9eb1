package com.fendavan.cobblemonfieldsurvival;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.fendavan.cobblemonfieldsurvival.action.ActionCooldownManager;
import com.fendavan.cobblemonfieldsurvival.action.ActionCostRules;
import com.fendavan.cobblemonfieldsurvival.action.ActionEligibilityRules;
import com.fendavan.cobblemonfieldsurvival.action.ActionGeometry;
import com.fendavan.cobblemonfieldsurvival.action.ActionNavigation;
import com.fendavan.cobblemonfieldsurvival.action.ActionReflection;
import com.fendavan.cobblemonfieldsurvival.action.ActiveCooldownConfig;
import com.fendavan.cobblemonfieldsurvival.action.CollectionJobService;
import com.fendavan.cobblemonfieldsurvival.action.FairyHealingVisuals;
import com.fendavan.cobblemonfieldsurvival.action.FieldCapability;
import com.fendavan.cobblemonfieldsurvival.action.FieldTaskRegistry;
import com.fendavan.cobblemonfieldsurvival.action.MiningTypeRules;
import com.fendavan.cobblemonfieldsurvival.action.PendingCastService;
import com.fendavan.cobblemonfieldsurvival.action.PokemonCapabilityResolver;
import com.fendavan.cobblemonfieldsurvival.action.ProcessingProgressionRules;
import com.fendavan.cobblemonfieldsurvival.action.ServerParticleDispatcher;
import com.fendavan.cobblemonfieldsurvival.action.SurvivalProgressionRules;
import com.fendavan.cobblemonfieldsurvival.action.TelekinesisBillingRules;
import com.fendavan.cobblemonfieldsurvival.action.TelekinesisSessionService;
import com.fendavan.cobblemonfieldsurvival.advancement.TutorialAdvancements;
import com.fendavan.cobblemonfieldsurvival.autofeeder.AutoFeederConfig;
import com.fendavan.cobblemonfieldsurvival.autofeeder.PokemonAutoFeederService;
import com.fendavan.cobblemonfieldsurvival.diagnostics.FailureDiagnostics;
import com.fendavan.cobblemonfieldsurvival.diagnostics.FailureReportTracker;
import com.fendavan.cobblemonfieldsurvival.feedback.ActionFeedbackService;
import com.fendavan.cobblemonfieldsurvival.feedback.StaminaStatusText;
import com.fendavan.cobblemonfieldsurvival.feedback.VisualThrottleService;
import com.fendavan.cobblemonfieldsurvival.field.CareFriendshipService;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldConfigSyncService;
import com.fendavan.cobblemonfieldsurvival.field.FieldContribution;
import com.fendavan.cobblemonfieldsurvival.field.FieldEfficiencyCache;
import com.fendavan.cobblemonfieldsurvival.field.FieldHungerAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldHungerRules;
import com.fendavan.cobblemonfieldsurvival.field.FieldPersonality;
import com.fendavan.cobblemonfieldsurvival.field.FieldProgressionConfig;
import com.fendavan.cobblemonfieldsurvival.field.FieldRole;
import com.fendavan.cobblemonfieldsurvival.field.FieldSkillScaling;
import com.fendavan.cobblemonfieldsurvival.field.FieldTeamResult;
import com.fendavan.cobblemonfieldsurvival.field.PassiveStaminaDrain;
import com.fendavan.cobblemonfieldsurvival.field.PerformanceMonitor;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.field.ProfessionEngine;
import com.fendavan.cobblemonfieldsurvival.field.RestedTracker;
import com.fendavan.cobblemonfieldsurvival.field.SpeciesRarity;
import com.fendavan.cobblemonfieldsurvival.field.StaminaTransitionRules;
import com.fendavan.cobblemonfieldsurvival.field.TemperTrustManager;
import com.fendavan.cobblemonfieldsurvival.food.PokemonFoodRegistry;
import com.fendavan.cobblemonfieldsurvival.forage.ForageJobService;
import com.fendavan.cobblemonfieldsurvival.forage.ForageTargetRules;
import com.fendavan.cobblemonfieldsurvival.healing.FairyPartyHealingConfig;
import com.fendavan.cobblemonfieldsurvival.healing.FairyPartyHealingRules;
import com.fendavan.cobblemonfieldsurvival.healing.HealingPlanRules;
import com.fendavan.cobblemonfieldsurvival.integration.PlayerHealthProvider;
import com.fendavan.cobblemonfieldsurvival.integration.PlayerHealthProviders;
import com.fendavan.cobblemonfieldsurvival.integration.SurvivalNeeds;
import com.fendavan.cobblemonfieldsurvival.mobility.FlyingMobilityService;
import com.fendavan.cobblemonfieldsurvival.mobility.FlyingRescueRules;
import com.fendavan.cobblemonfieldsurvival.mobility.UpdraftRules;
import com.fendavan.cobblemonfieldsurvival.network.ActionCooldownPayload;
import com.fendavan.cobblemonfieldsurvival.rest.PokemonRestService;
import com.fendavan.cobblemonfieldsurvival.rest.RestEnvironmentRules;
import com.fendavan.cobblemonfieldsurvival.temperature.PassiveTemperatureRules;
import com.fendavan.cobblemonfieldsurvival.temperature.SupportAuraRules;
import com.fendavan.cobblemonfieldsurvival.temperature.SupportVisualService;
import com.fendavan.cobblemonfieldsurvival.temperature.TemperatureSupportService;
import com.fendavan.cobblemonfieldsurvival.tunnel.OreExcavationPlanner;
import com.fendavan.cobblemonfieldsurvival.tunnel.OreMiningLifecycleRules;
import com.fendavan.cobblemonfieldsurvival.tunnel.OrePassagePlanner;
import com.fendavan.cobblemonfieldsurvival.tunnel.OreRoutePhase;
import com.fendavan.cobblemonfieldsurvival.tunnel.OreRouteRules;
import com.fendavan.cobblemonfieldsurvival.tunnel.OreStandSelector;
import com.fendavan.cobblemonfieldsurvival.tunnel.OreTargetScan;
import com.fendavan.cobblemonfieldsurvival.tunnel.OreVeinRules;
import com.fendavan.cobblemonfieldsurvival.tunnel.OreVeinSearch;
import com.fendavan.cobblemonfieldsurvival.tunnel.PokemonSpatialProfile;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelCapabilityService;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelCycleRules;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelExcavationPlan;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelJobService;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelMode;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelPlanRules;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelSafetyRules;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelStaircaseConfig;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelStaircasePlanner;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelWeightRules;
import com.fendavan.cobblemonfieldsurvival.worker.WorkerChunkTicketService;
import com.fendavan.cobblemonfieldsurvival.worker.WorkerConfig;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Holds the field-action services, per-cast queues and loaded configs, registers the /cbs commands
 * and drives all of them from the server tick. Static helpers reach the live bridge through
 * currentInstance.
 */
public final class SurvivalActionBridge {
    /**
     * The most recently constructed bridge. It is assigned in the constructor and never cleared,
     * so static helpers see null only before the first bridge exists.
     */
    private static SurvivalActionBridge currentInstance;

    /**
     * A fixed UUID, so the modifier it names is the same on every run.
     */
    private static final UUID POKEMON_WARMTH_MODIFIER = UUID.fromString("872f922d-18e9-46d3-80f2-a3d6b55b6f19");
    /**
     * List.of gives immutable lists, so these fallbacks cannot be changed at runtime.
     */
    private static final List<String> WATER_GUN_ANIMATION_FALLBACKS = List.of("watergun", "spray", "beam", "special");
	/**
	 * Animation names are handed over in this order, so list the preferred animation first.
	 */
	private static final List<String> EMBER_ANIMATION_FALLBACKS = List.of("ember", "fire", "ranged", "special");
    private static final List<String> RAZOR_LEAF_ANIMATION_FALLBACKS = List.of("sleeppowder", "powder", "status", "cry");
    private static final List<String> FLYING_MOVE_ANIMATION_FALLBACKS = List.of("gust", "airslash", "wingattack", "fly",
            "ranged", "special");
    private static final List<String> FAIRY_HEAL_ANIMATION_FALLBACKS = List.of("healpulse", "lifedew", "wish",
            "aromatherapy", "fairywind", "special");
    /**
     * Durations are in server ticks. At the normal 20 ticks per second, 30 ticks is 1.5 s.
     */
    private static final long EMBER_WINDUP_TICKS = 30L;
    private static final long WATER_SPRAY_WINDUP_TICKS = 30L;
    /**
     * 40 ticks is about 2 s of stream after the 1.5 s windup.
     */
    private static final long WATER_SPRAY_STREAM_TICKS = 40L;
    private static final long SHADE_WINDUP_TICKS = 30L;
    private static final List<String> ROCK_MINING_ANIMATION_FALLBACKS = List.of("bulldoze", "physical", "headbutt",
            "tackle", "special");

    private final TemperatureSupportService temperatureSupport = new TemperatureSupportService();
    private final PokemonRestService restService = new PokemonRestService();
    private final ActionCooldownManager cooldowns = new ActionCooldownManager();
    private final FieldTaskRegistry<Object> fieldTasks = new FieldTaskRegistry<>();
    private final PendingCastService<SurvivalActionTasks.PendingWaterSpray> pendingWaterSprays = new PendingCastService<>();
    private final PendingCastService<SurvivalActionTasks.PendingWarmCast> pendingWarmCasts = new PendingCastService<>();
    private final PendingCastService<SurvivalActionTasks.PendingShadeCast> pendingShadeCasts = new PendingCastService<>();
    private final ForageJobService<SurvivalActionTasks.ForageTask> forageJobs = new ForageJobService<>(task -> task.pokemonUuid);
    private final TunnelJobService<SurvivalActionTasks.TunnelTask> tunnelJobs = new TunnelJobService<>(task -> task.ownerUuid, task -> task.pokemonUuid);
    private final TunnelStaircaseConfig tunnelStaircases = TunnelStaircaseConfig.load();
    private final WorkerConfig workerConfig = WorkerConfig.load();
    private final FlyingMobilityService flyingMobility = new FlyingMobilityService();
    private final PendingCastService<SurvivalActionTasks.PendingUpdraft> pendingUpdrafts = new PendingCastService<>();
    private final PendingCastService<SurvivalActionTasks.PendingMendCast> pendingMendCasts = new PendingCastService<>();
    private final SupportVisualService supportVisuals = new SupportVisualService();
    private final VisualThrottleService visualThrottles = new VisualThrottleService();
    private final TelekinesisSessionService telekinesisSessions = new TelekinesisSessionService();
    /**
     * Volatile so that, after a reload swaps in a new object, other threads see the new reference.
     */
    private volatile BridgeConfig config;
    private volatile ActionTuningConfig tuning;
    private volatile ProgressionConfig progression;
    /**
     * Only incremented in onServerTick and used as the base for the interval modulo checks.
     */
    private long tickCounter;

    private final ActionNavigation navigation = new ActionNavigation();
    private final boolean enhancedLargePokemonNavigation;
    private final FailureReportTracker failureReports = new FailureReportTracker();

    public SurvivalActionBridge() {
        // Published before the configs load and the tasks are registered, so the static helpers
        // can see a bridge that is still being built.
        currentInstance = this;
        config = BridgeConfig.load();
        tuning = ActionTuningConfig.load();
        progression = ProgressionConfig.load();
        // Checked once here, so a mod list change only takes effect with a new bridge.
        enhancedLargePokemonNavigation =
                ModList.get().isLoaded("cobblemon_big_navigation_patch");
        // Each category gets a lookup for its Pokémon and a cancel hook, which the registry uses
        // for owner-wide cancellation.
        fieldTasks.register("temperature", this::temperatureTaskPokemon, this::cancelTemperatureTasks);
        fieldTasks.register("rest", this::restTaskPokemon, this::cancelRestTask);
        fieldTasks.register("work", this::workTaskPokemon, this::cancelWorkTasks);
        fieldTasks.register("mobility", this::mobilityTaskPokemon, this::cancelMobilityTasks);
        fieldTasks.register("telekinesis", this::telekinesisTaskPokemon, this::cancelTelekinesisTask);
        ForagingLootTable.ensureDefaultFile();
        TunnelDiscoveryLootTable.ensureDefaultFile();
    }

    /**
     * Does nothing when no bridge has been constructed.
     */
    static void clearAllCooldowns() {
        SurvivalActionBridge bridge = currentInstance;
        if (bridge == null) return;
        bridge.cooldowns.clear();
    }

    public static boolean isRestingBattleLocked(java.util.UUID entityUuid) {
        return PokemonRestService.battleLocked(entityUuid);
    }

    /**
     * Takes the Pokémon data UUID, not the entity UUID. Returns false for null or when there is no
     * bridge.
     */
    public static boolean isFieldActionActive(java.util.UUID pokemonDataUuid) {
        SurvivalActionBridge bridge = currentInstance;
        return bridge != null && pokemonDataUuid != null
                && bridge.telekinesisSessions.isActivePokemonData(pokemonDataUuid);
    }

    /**
     * Takes the entity UUID. It checks tunnel jobs by key, then scans a snapshot of forage jobs,
     * then defers to the standalone engine's follow lock. The engine is still consulted when no
     * bridge exists.
     */
    public static boolean isMovementLockedFieldJob(java.util.UUID pokemonEntityUuid) {
        if (pokemonEntityUuid == null) return false;
        SurvivalActionBridge bridge = currentInstance;
        // Tunnel jobs can be looked up directly by Pokémon UUID, but forage jobs need a linear
        // scan of the snapshot.
        if (bridge != null && (bridge.tunnelJobs.get(pokemonEntityUuid) != null
                || bridge.forageJobs.snapshot().stream().anyMatch(task -> pokemonEntityUuid.equals(task.pokemonUuid)))) {
            return true;
        }
        return StandaloneActionEngine.INSTANCE.isOwnerFollowLocked(pokemonEntityUuid);
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("cbs");

        // Most subcommands take an optional single-word "pokemon" argument. With no argument, the
        // start method receives null.
        var warm = Commands.literal("warm")
                .executes(context -> startWarmCommand(context.getSource(), null));
        warm.then(Commands.argument("pokemon", StringArgumentType.word())
                .executes(context -> startWarmCommand(context.getSource(), StringArgumentType.getString(context, "pokemon"))));

        var dry = Commands.literal("dry")
                .executes(context -> startDryCommand(context.getSource(), null));
        dry.then(Commands.argument("pokemon", StringArgumentType.word())
                .executes(context -> startDryCommand(context.getSource(), StringArgumentType.getString(context, "pokemon"))));

        var spray = Commands.literal("spray")
                .executes(context -> startWaterSprayCommand(context.getSource(), null));
        spray.then(Commands.argument("pokemon", StringArgumentType.word())
                .executes(context -> startWaterSprayCommand(context.getSource(), StringArgumentType.getString(context, "pokemon"))));

        var icyWind = Commands.literal("icywind")
                .executes(context -> startIcyWindCommand(context.getSource(), null));
        icyWind.then(Commands.argument("pokemon", StringArgumentType.word())
                .executes(context -> startIcyWindCommand(context.getSource(), StringArgumentType.getString(context, "pokemon"))));

        var shade = Commands.literal("shade")
                .executes(context -> startShadeCommand(context.getSource(), null));
        shade.then(Commands.argument("pokemon", StringArgumentType.word())
                .executes(context -> startShadeCommand(context.getSource(), StringArgumentType.getString(context, "pokemon"))));

        var forage = Commands.literal("forage")
                .executes(context -> startForageCommand(context.getSource(), null));
        forage.then(Commands.argument("pokemon", StringArgumentType.word())
                .executes(context -> startForageCommand(context.getSource(), StringArgumentType.getString(context, "pokemon"))));

        // tunnel and oremine have no bare form, so the "target" word is required.
        var tunnel = Commands.literal("tunnel")
                .then(Commands.argument("target", StringArgumentType.word())
                        .executes(context -> startTunnelCommand(context.getSource(), StringArgumentType.getString(context, "target"))));

        var oreMine = Commands.literal("oremine")
                .then(Commands.argument("target", StringArgumentType.word())
                        .executes(context -> startOreMiningCommand(context.getSource(), StringArgumentType.getString(context, "target"))));

        var catchMe = Commands.literal("catch")
                .executes(context -> startCatchCommand(context.getSource(), null));
        catchMe.then(Commands.argument("pokemon", StringArgumentType.word())
                .executes(context -> startCatchCommand(context.getSource(), StringArgumentType.getString(context, "pokemon"))));

        var updraft = Commands.literal("updraft")
                .executes(context -> startUpdraftCommand(context.getSource(), null));
        updraft.then(Commands.argument("pokemon", StringArgumentType.word())
                .executes(context -> startUpdraftCommand(context.getSource(), StringArgumentType.getString(context, "pokemon"))));

        var mend = Commands.literal("mend")
                .executes(context -> startMendCommand(context.getSource(), null));
        mend.then(Commands.argument("pokemon", StringArgumentType.word())
                .executes(context -> startMendCommand(context.getSource(), StringArgumentType.getString(context, "pokemon"))));

        var pokemonHeal = Commands.literal("pokemonheal")
                .executes(context -> startPokemonHealCommand(context.getSource(), null));
        pokemonHeal.then(Commands.argument("pokemon", StringArgumentType.word())
                .executes(context -> startPokemonHealCommand(context.getSource(), StringArgumentType.getString(context, "pokemon"))));

        var telekinesis = Commands.literal("telekinesis")
                .executes(context -> startTelekinesisCommand(context.getSource(), null));
        telekinesis.then(Commands.argument("pokemon", StringArgumentType.word())
                .executes(context -> startTelekinesisCommand(context.getSource(), StringArgumentType.getString(context, "pokemon"))));

        var rest = Commands.literal("rest")
                .executes(context -> startRestCommand(context.getSource(), null));
        rest.then(Commands.argument("pokemon", StringArgumentType.word())
                .executes(context -> startRestCommand(context.getSource(), StringArgumentType.getString(context, "pokemon"))));

        var stamina = Commands.literal("stamina")
                .executes(context -> staminaCommand(context.getSource(), null));
        stamina.then(Commands.argument("pokemon", StringArgumentType.word())
                .executes(context -> staminaCommand(context.getSource(), StringArgumentType.getString(context, "pokemon"))));

        var wake = Commands.literal("wake")
                .executes(context -> wakeCommand(context.getSource(), null));
        wake.then(Commands.argument("pokemon", StringArgumentType.word())
                .executes(context -> wakeCommand(context.getSource(), StringArgumentType.getString(context, "pokemon"))));

        var mobilityStop = Commands.literal("mobilitystop")
                .executes(context -> stopMobilityCommand(context.getSource(), null));
        mobilityStop.then(Commands.argument("pokemon", StringArgumentType.word())
                .executes(context -> stopMobilityCommand(context.getSource(), StringArgumentType.getString(context, "pokemon"))));

        var fieldStop = Commands.literal("fieldstop")
                .executes(context -> stopFieldTasksCommand(context.getSource(), null));
        fieldStop.then(Commands.argument("pokemon", StringArgumentType.word())
                .executes(context -> stopFieldTasksCommand(context.getSource(), StringArgumentType.getString(context, "pokemon"))));

        var stop = Commands.literal("stop")
                .executes(context -> stopAllCommand(context.getSource(), null));
        stop.then(Commands.argument("pokemon", StringArgumentType.word())
                .executes(context -> stopAllCommand(context.getSource(), StringArgumentType.getString(context, "pokemon"))));

        root.then(warm);
        root.then(dry);
        root.then(spray);
        root.then(icyWind);
        root.then(shade);
        root.then(forage);
        root.then(tunnel);
        root.then(oreMine);
        root.then(catchMe);
        root.then(updraft);
        root.then(mend);
        root.then(pokemonHeal);
        root.then(telekinesis);
        root.then(rest);
        root.then(stamina);
        root.then(wake);
        root.then(mobilityStop);
        root.then(fieldStop);
        root.then(stop);
        root.then(Commands.literal("reload")
                .requires(source -> source.hasPermission(2))
                .executes(context -> reloadConfigCommand(context.getSource())));
        root.then(Commands.literal("status")
                .executes(context -> statusCommand(context.getSource())));

        event.getDispatcher().register(root);
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        tickCounter++;
        long perfStarted = PerformanceMonitor.start();
        // Read the volatile config once, so a reload mid-tick cannot mix two configs within one
        // pass.
        BridgeConfig activeConfig = config;
        // These per-tick steps run on every tick, regardless of processIntervalTicks.
        enforceSleepingImmobilitySafely(event.getServer());
        processPendingWaterSpraysSafely(event.getServer());
        processIcyWindProtectionSafely(event.getServer());
        processPendingWarmCastsSafely(event.getServer());
        processPendingShadeCastsSafely(event.getServer());
        processPendingUpdraftsSafely(event.getServer());
        processPendingMendCastsSafely(event.getServer());
        processFlyingRescueTasksSafely(event.getServer());
        processTunnelTasksSafely(event.getServer());
        processForageTasksSafely(event.getServer());
        processTelekinesisTasksSafely(event.getServer());
        maintainWaterSprayFacingSafely(event.getServer());
        // processIntervalTicks must be non-zero, because a long modulo by zero throws
        // ArithmeticException.
        if (tickCounter % activeConfig.processIntervalTicks() == 0L) {
            // A failure here is caught so the rest of the tick still runs. Output is printed only
            // when failureReports.first reports it for the integration channel.
            try {
                process(event.getServer());
            } catch (Throwable error) {
                if (failureReports.first(FailureReportTracker.Channel.INTEGRATION)) {
                    System.err.println("[Cobblemon Field Survival] Integration tick failed; tasks were disabled for this pass.");
                    error.printStackTrace();
                }
            }
        }
        // The enable flag is tested first, so the interval is not evaluated while particles are
        // off. The same applies to sound below.
        if (activeConfig.enableParticles() && tickCounter % activeConfig.particleIntervalTicks() == 0L) {
            renderWarmAurasSafely(event.getServer());
            renderDryAurasSafely(event.getServer());
            renderShadeAurasSafely(event.getServer());
        }
        if (activeConfig.enableSound() && tickCounter % activeConfig.soundIntervalTicks() == 0L) {
            playWarmSoundsSafely(event.getServer());
        }
        // Measures the whole handler, including the skipped and failed passes.
        PerformanceMonitor.warnIfSlow("survival-action-bridge", perfStarted);
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Per-player resistance is removed while players are still in the list, before the global
        // SurvivalNeeds state is cleared.
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            SurvivalNeeds.clearPokemonTemperatureResistance(player);
        }
        SurvivalNeeds.clearAll();
        // Drops all transient bridge state so nothing carries over to the next server start.
        // Loaded configs are kept.
        temperatureSupport.clear();
        restService.clear();
        cooldowns.clear();
        pendingWaterSprays.clear();
        pendingWarmCasts.clear();
        pendingShadeCasts.clear();
        forageJobs.clear();
        tunnelJobs.clear();
        flyingMobility.clear();
        pendingUpdrafts.clear();
        pendingMendCasts.clear();
        supportVisuals.clear();
        visualThrottles.clear();
        telekinesisSessions.clear();
        navigation.clear();
        PokemonAutoFeederService.clearTransientState();
        PassiveStaminaDrain.clearTransientState();
        PokemonStaminaAccess.clearTransientState();
        FieldPersonality.clearTransientState();
        TemperTrustManager.clearTransientState();
        PokemonFoodRegistry.clearTransientState();
    }

    /**
     * Logout and dimension change both clear needs and also cancel the owner's registered tasks.
     */
    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SurvivalNeeds.clearPlayer(event.getEntity());
        cancelOwnerLifecycleTasks(event.getEntity());
    }

    @SubscribeEvent
    public void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        SurvivalNeeds.clearPlayer(event.getEntity());
        cancelOwnerLifecycleTasks(event.getEntity());
    }

    /**
     * Respawn only clears needs. Running tasks are left in place.
     */
    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        SurvivalNeeds.clearPlayer(event.getEntity());
    }

    /**
     * The player is taken as Object and its UUID is read reflectively through getUUID, then cast
     * to UUID. Any failure, including a bad cast, is caught so that the lifecycle event itself
     * still completes.
     */
    private void cancelOwnerLifecycleTasks(Object player) {
        try {
            UUID playerUuid = (UUID) invokeNoArgs(player, "getUUID");
            cancelRegisteredTasksForOwner(player, playerUuid);
        } catch (Throwable error) {
            if (failureReports.first(FailureReportTracker.Channel.INTEGRATION)) {
                System.err.println("[Cobblemon Field Survival] Could not cleanly cancel tasks during a player lifecycle change.");
                error.printStackTrace();
            }
        }
    }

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
                    tickCounter + EMBER_WINDUP_TICKS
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
                    + "/" + formatNumber(maximumStamina(pokemon)) + ".");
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
                    tickCounter + WATER_SPRAY_WINDUP_TICKS,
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
                    tickCounter + SHADE_WINDUP_TICKS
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
            if (pokemon == null || invokeBoolean(pokemon, "isFainted") || !isForageType(pokemon)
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
                if (stamina <= StaminaTransitionRules.ZERO_EPSILON)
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
        if (activeConfig.staminaEnabled() && stamina <= StaminaTransitionRules.ZERO_EPSILON)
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
        if (activeConfig.staminaEnabled() && stamina <= StaminaTransitionRules.ZERO_EPSILON) {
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

    /**
     * Resolves the Pokemon to rest. An explicit UUID never falls back to the nearest search: a
     * malformed, unowned, ineligible or already resting target yields null.
     */
    private Object resolveRequestedRestPokemonEntity(ServerPlayer player, UUID playerUuid, String requestedEntityUuid) throws Exception {
        if (requestedEntityUuid != null && !requestedEntityUuid.isBlank()) {
            try {
                UUID parsedUuid = UUID.fromString(requestedEntityUuid.trim());
                Object pokemonEntity = findOwnedPartyPokemonEntity(player, parsedUuid);
                if (pokemonEntity == null) {
                    return null;
                }

                // A Pokemon that is already resting is refused here, even though it passes the
                // general eligibility check.
                return isEligiblePokemonEntity(player, pokemonEntity, false)
                        && !isPokemonResting(playerUuid, parsedUuid)
                        ? pokemonEntity
                        : null;
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }

        Object nearest = null;
        // The squared range is the starting bound, so only entities within range can win, and sqrt
        // is avoided. For example, 16 blocks gives a bound of 256.
        double nearestDistance = config.commandSearchRangeBlocks()
                * config.commandSearchRangeBlocks();

        for (Object pokemon : playerParty(player)) {
            if (pokemon == null || invokeBoolean(pokemon, "isFainted")) {
                continue;
            }

            Object entity = invokeNoArgs(pokemon, "getEntity");
            if (entity == null || !sameLevel(player, entity)) {
                continue;
            }

            UUID entityUuid = (UUID) invokeNoArgs(entity, "getUUID");
            if (isPokemonResting(playerUuid, entityUuid)) {
                continue;
            }

            double distance = distanceSquared(player, entity);
            // With <= on equal distances, the later party member replaces the earlier one.
            if (distance <= nearestDistance) {
                nearest = entity;
                nearestDistance = distance;
            }
        }

        return nearest;
    }

    private Object resolveRequestedPokemonEntity(ServerPlayer player, String requestedEntityUuid, boolean requireFireType) throws Exception {
        if (requestedEntityUuid != null && !requestedEntityUuid.isBlank()) {
            try {
                UUID parsedUuid = UUID.fromString(requestedEntityUuid.trim());
                Object pokemonEntity = findOwnedPartyPokemonEntity(player, parsedUuid);
                if (pokemonEntity == null || !isEligiblePokemonEntity(player, pokemonEntity, requireFireType)) {
                    return null;
                }

                return pokemonEntity;
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }

        return findNearestOwnedPokemon(
                player,
                config.commandSearchRangeBlocks() * config.commandSearchRangeBlocks(),
                requireFireType
        );
    }

    /**
     * Unlike the other resolvers, a supplied UUID does not short-circuit. It only narrows the same
     * loop, so the type, fainted, dimension and range filters still apply to it.
     */
    private Object resolveRequestedTypePokemonEntity(
            ServerPlayer player,
            String requestedEntityUuid,
            String requiredType
    ) throws Exception {
        UUID parsedUuid = null;
        if (requestedEntityUuid != null && !requestedEntityUuid.isBlank()) {
            try {
                parsedUuid = UUID.fromString(requestedEntityUuid.trim());
            } catch (IllegalArgumentException ignored) {
                // A malformed UUID returns null rather than searching for the nearest Pokemon.
                return null;
            }
        }

        Object nearest = null;
        double nearestDistance = config.commandSearchRangeBlocks()
                * config.commandSearchRangeBlocks();

        for (Object pokemon : playerParty(player)) {
            if (pokemon == null
                    || invokeBoolean(pokemon, "isFainted")
                    || !hasPokemonType(pokemon, requiredType)) {
                continue;
            }

            Object entity = invokeNoArgs(pokemon, "getEntity");
            if (entity == null || !sameLevel(player, entity)) {
                continue;
            }

            UUID entityUuid = (UUID) invokeNoArgs(entity, "getUUID");
            if (parsedUuid != null && !parsedUuid.equals(entityUuid)) {
                continue;
            }

            double distance = distanceSquared(player, entity);
            if (distance <= nearestDistance) {
                nearest = entity;
                nearestDistance = distance;
            }
        }

        return nearest;
    }

    private Object findNearestOwnedPokemon(Object player, double maxRangeSquared, boolean requireFireType) throws Exception {
        Object nearest = null;
        double nearestDistance = maxRangeSquared;

        for (Object pokemon : playerParty(player)) {
            if (pokemon == null || invokeBoolean(pokemon, "isFainted")) {
                continue;
            }

            // The fire filter applies only when the caller asks for it and the config also
            // requires it. Either one being false admits any type.
            if (requireFireType && config.requireFireType() && !isFireType(pokemon)) {
                continue;
            }

            Object pokemonEntity = invokeNoArgs(pokemon, "getEntity");
            if (pokemonEntity == null || !sameLevel(player, pokemonEntity)) {
                continue;
            }

            double distance = distanceSquared(player, pokemonEntity);
            if (distance <= nearestDistance) {
                nearest = pokemonEntity;
                nearestDistance = distance;
            }
        }

        return nearest;
    }

    /**
     * Each flag depends on the one before it. A non-PokemonEntity is never the same dimension, and
     * a different dimension is never in range. The checks are combined by ActionEligibilityRules,
     * not here.
     */
    private boolean isEligiblePokemonEntity(Object player, Object pokemonEntity, boolean requireFireType) throws Exception {
        boolean pokemonEntityType = isCobblemonPokemonEntity(pokemonEntity);
        boolean sameDimension = pokemonEntityType && sameLevel(player, pokemonEntity);
        boolean inRange = sameDimension
                && distanceSquared(player, pokemonEntity)
                <= config.commandSearchRangeBlocks() * config.commandSearchRangeBlocks();
        Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
        boolean owned = pokemon != null
                && invokeNoArgs(player, "getUUID").equals(invokeNoArgs(pokemon, "getOwnerUUID"));
        boolean correctType = pokemon != null
                && (!requireFireType || !config.requireFireType() || isFireType(pokemon));
        UUID playerUuid = (UUID) invokeNoArgs(player, "getUUID");
        UUID pokemonUuid = (UUID) invokeNoArgs(pokemonEntity, "getUUID");
        return ActionEligibilityRules.eligible(new ActionEligibilityRules.Inputs(
                owned,
                pokemonEntityType && pokemon != null,
                sameDimension,
                inRange,
                correctType,
                pokemon != null && invokeBoolean(pokemon, "isFainted"),
                pokemon != null && PokemonStaminaAccess.exhausted(pokemon),
                isPokemonResting(playerUuid, pokemonUuid),
                true,
                pokemon == null ? 0.0D : getSurvivalStamina(pokemon),
                0.0D,
                true
        ));
    }

    /**
     * Party membership is the ownership test here. Only Pokemon currently sent out, with an
     * entity, can match.
     */
    private Object findOwnedPartyPokemonEntity(Object player, UUID pokemonEntityUuid) throws Exception {
        for (Object pokemon : playerParty(player)) {
            if (pokemon == null) {
                continue;
            }

            Object pokemonEntity = invokeNoArgs(pokemon, "getEntity");
            if (pokemonEntity == null) {
                continue;
            }

            Object entityUuid = invokeNoArgs(pokemonEntity, "getUUID");
            if (pokemonEntityUuid.equals(entityUuid)) {
                return pokemonEntity;
            }
        }

        return null;
    }

    /**
     * Cobblemon is reached through reflection on every call. If the party is not Iterable, it is
     * treated as empty, so callers find nothing instead of failing.
     */
    private Iterable<?> playerParty(Object player) throws Exception {
        Class<?> cobblemonClass = Class.forName("com.cobblemon.mod.common.Cobblemon");
        Field instanceField = cobblemonClass.getField("INSTANCE");
        Object cobblemon = instanceField.get(null);
        Object storage = invokeNoArgs(cobblemon, "getStorage");
        // The overload is chosen to fit the player's runtime class, so it works for any player
        // object the storage accepts.
        Method getParty = findCompatibleOneArgMethod(storage.getClass(), "getParty", player);
        Object party = getParty.invoke(storage, player);

        return party instanceof Iterable<?> iterable ? iterable : java.util.List.of();
    }

    private Iterable<?> onlinePlayers(Object server) throws Exception {
        Object playerList = invokeNoArgs(server, "getPlayerList");
        Object players = invokeNoArgs(playerList, "getPlayers");
        return players instanceof Iterable<?> iterable ? iterable : java.util.List.of();
    }

    /**
     * Searches every loaded level and returns the first match. Null means no level holds the UUID.
     */
    private Object findEntityByUuid(Object server, UUID entityUuid) throws Exception {
        Object levels = invokeNoArgs(server, "getAllLevels");
        if (!(levels instanceof Iterable<?> levelIterable)) {
            return null;
        }

        for (Object level : levelIterable) {
            Method getEntity = level.getClass().getMethod("getEntity", UUID.class);
            Object entity = getEntity.invoke(level, entityUuid);
            if (entity != null) {
                return entity;
            }
        }

        return null;
    }

    private Object findPlayerByUuid(Object server, UUID playerUuid) throws Exception {
        Object playerList = invokeNoArgs(server, "getPlayerList");
        return playerList.getClass().getMethod("getPlayer", UUID.class).invoke(playerList, playerUuid);
    }

    private boolean isCobblemonPokemonEntity(Object entity) throws Exception {
        Class<?> pokemonEntityClass = Class.forName("com.cobblemon.mod.common.entity.pokemon.PokemonEntity");
        return pokemonEntityClass.isInstance(entity);
    }

    private boolean isFireType(Object pokemon) throws Exception {
        return hasPokemonType(pokemon, "fire");
    }

    private boolean isWaterType(Object pokemon) throws Exception {
        return hasPokemonType(pokemon, "water");
    }

    private boolean isGrassType(Object pokemon) throws Exception {
        return hasPokemonType(pokemon, "grass");
    }

    /**
     * Foraging is decided by capability, not by type name, so it can differ from the elemental
     * type checks.
     */
    private boolean isForageType(Object pokemon) throws Exception {
        return PokemonCapabilityResolver.has(pokemon, FieldCapability.FORAGE);
    }

    private boolean isFlyingType(Object pokemon) throws Exception {
        return hasPokemonType(pokemon, "flying");
    }

    private boolean isFairyType(Object pokemon) throws Exception {
        return hasPokemonType(pokemon, "fairy");
    }

    private boolean isPsychicType(Object pokemon) throws Exception {
        return hasPokemonType(pokemon, "psychic");
    }

    /**
     * Type names are compared case-insensitively. A non-iterable result, or no match, counts as
     * false.
     */
    private boolean hasPokemonType(Object pokemon, String expectedTypeName) throws Exception {
        Object typesObject = invokeNoArgs(pokemon, "getTypes");
        if (!(typesObject instanceof Iterable<?> typeIterable)) {
            return false;
        }

        for (Object type : typeIterable) {
            Object name = invokeNoArgs(type, "getName");
            if (name != null && expectedTypeName.equalsIgnoreCase(name.toString())) {
                return true;
            }
        }

        return false;
    }

    /**
     * This is the Pokemon data UUID (getUuid), not the entity UUID (getUUID). The two come from
     * different objects and are not interchangeable.
     */
    private UUID pokemonDataUuid(Object pokemon) throws Exception {
        return (UUID) invokeNoArgs(pokemon, "getUuid");
    }

    private SurvivalActionTasks.PokemonProgression pokemonProgression(Object pokemon) throws Exception {
        // The volatile field is read once into a local so a config reload mid-call cannot mix old
        // and new multipliers within one profile.
        ProgressionConfig settings = progression;
        if (!settings.enabled()) {
            // With progression off, every multiplier is neutral (1.0) and the tier is reported as
            // BASE/COMMON.
            return new SurvivalActionTasks.PokemonProgression(
                    1.0D,
                    1.0D,
                    1.0D,
                    SurvivalActionTasks.EvolutionStage.BASE,
                    SurvivalActionTasks.RarityTier.COMMON
            );
        }

        SurvivalActionTasks.EvolutionStage evolutionStage = evolutionStage(pokemon);
        // These switch expressions must stay exhaustive. Adding an enum constant will not compile
        // until it gets a multiplier here.
        double evolutionMultiplier = switch (evolutionStage) {
            case BASE -> settings.evolutionBaseMultiplier();
            case MIDDLE -> settings.evolutionMiddleMultiplier();
            case FINAL -> settings.evolutionFinalMultiplier();
            case SINGLE -> settings.evolutionSingleMultiplier();
        };
        SurvivalActionTasks.RarityTier rarityTier = rarityTier(pokemon);
        double rarityMultiplier = switch (rarityTier) {
            case COMMON -> settings.commonMultiplier();
            case UNCOMMON -> settings.uncommonMultiplier();
            case RARE -> settings.rareMultiplier();
            case ULTRA_RARE -> settings.ultraRareMultiplier();
            case LEGENDARY -> settings.legendaryMultiplier();
        };
        boolean shiny = false;
        // If the shiny lookup fails, the Pokemon is treated as not shiny instead of aborting the
        // progression calculation.
        try {
            shiny = CobblemonFieldAccess.shiny(pokemon);
        } catch (Throwable ignored) {
        }
        SurvivalProgressionRules.Profile profile = SurvivalProgressionRules.profile(
                true,
                ((Number) invokeNoArgs(pokemon, "getLevel")).intValue(),
                evolutionMultiplier,
                rarityMultiplier,
                shiny,
                SurvivalProgressionRules.Curves.from(settings)
        );
        return new SurvivalActionTasks.PokemonProgression(
                profile.actionPower(),
                profile.staminaMultiplier(),
                profile.costMultiplier(),
                evolutionStage,
                rarityTier
        );
    }

    /**
     * Stage comes from both links. Pre-evolution plus evolutions gives MIDDLE, only pre-evolution
     * gives FINAL, only evolutions gives BASE, and neither gives SINGLE. An empty or non-iterable
     * evolutions value counts as no evolution.
     */
    private SurvivalActionTasks.EvolutionStage evolutionStage(Object pokemon) throws Exception {
        Object preEvolution = invokeNoArgs(pokemon, "getPreEvolution");
        Object evolutionsObject = invokeNoArgs(pokemon, "getEvolutions");
        boolean hasEvolution = evolutionsObject instanceof Iterable<?> evolutions
                && evolutions.iterator().hasNext();

        if (preEvolution != null && hasEvolution) {
            return SurvivalActionTasks.EvolutionStage.MIDDLE;
        }
        if (preEvolution != null) {
            return SurvivalActionTasks.EvolutionStage.FINAL;
        }
        return hasEvolution ? SurvivalActionTasks.EvolutionStage.BASE : SurvivalActionTasks.EvolutionStage.SINGLE;
    }

    /**
     * Maps the rarity enum one-to-one onto the task enum. A new SpeciesRarity tier needs a case
     * here.
     */
    private SurvivalActionTasks.RarityTier rarityTier(Object pokemon) throws Exception {
        return switch (SpeciesRarity.tier(pokemon)) {
            case LEGENDARY -> SurvivalActionTasks.RarityTier.LEGENDARY;
            case ULTRA_RARE -> SurvivalActionTasks.RarityTier.ULTRA_RARE;
            case RARE -> SurvivalActionTasks.RarityTier.RARE;
            case UNCOMMON -> SurvivalActionTasks.RarityTier.UNCOMMON;
            case COMMON -> SurvivalActionTasks.RarityTier.COMMON;
        };
    }

    private double maximumStamina(Object pokemon) throws Exception {
        return PokemonStaminaAccess.maximum(pokemon);
    }

    /**
     * The progression profile is recomputed on each call. Nothing is cached between actions.
     */
    private double effectiveStaminaCost(Object pokemon, double baseCost) throws Exception {
        return ActionCostRules.cost(
                config.staminaEnabled(),
                baseCost,
                pokemonProgression(pokemon).costMultiplier()
        );
    }

    private double poolFloorStaminaCost(Object pokemon, double effectiveCost, double shareOfMaximum) throws Exception {
        return ActionCostRules.withPoolFloor(
                config.staminaEnabled(),
                effectiveCost,
                maximumStamina(pokemon),
                shareOfMaximum
        );
    }

    private int progressionBonusRolls(Object pokemon, int maximumBonusRolls) throws Exception {
        return CollectionJobService.bonusRolls(
                pokemonProgression(pokemon).actionPower(),
                maximumBonusRolls,
                1.0D
        );
    }

    private double forageWorkSpeed(Object pokemon) throws Exception {
        return CollectionJobService.forageWorkSpeed(
                pokemonProgression(pokemon).actionPower(),
                FieldMastery.effectiveness(pokemon, FieldMastery.Type.FORAGING)
        );
    }

    private double forageMoveMultiplier(Object pokemon) throws Exception {
        return CollectionJobService.forageMoveMultiplier(forageWorkSpeed(pokemon));
    }

    private double getSurvivalStamina(Object pokemon) throws Exception {
        // With stamina disabled, the Pokemon reports full stamina, so stamina checks never block
        // an action.
        if (!config.staminaEnabled()) {
            return maximumStamina(pokemon);
        }

        return PokemonStaminaAccess.current(pokemon);
    }

    private void setSurvivalStamina(Object pokemon, double value) throws Exception {
        PokemonStaminaAccess.setFromAction(pokemon, value);
    }

    private double warmthStaminaMultiplier(Object pokemon, double stamina) throws Exception {
        // The tiredness scaling applies only when stamina and scaleWarmthWhenTired are both
        // enabled. Otherwise output is unchanged.
        if (!config.staminaEnabled() || !config.scaleWarmthWhenTired()) {
            return 1.0D;
        }

        return PassiveTemperatureRules.tiredOutputMultiplier(true, true, stamina, maximumStamina(pokemon));
    }

    /**
     * Returns false when the species cannot sleep or any step fails. The caller then uses the
     * animation fallback named in the log message.
     */
    private boolean enterCobblemonSleepStateSafely(Object pokemonEntity) {
        try {
            Object behaviour = invokeNoArgs(pokemonEntity, "getBehaviour");
            Object resting = invokeNoArgs(behaviour, "getResting");
            if (!invokeBoolean(resting, "getCanSleep")) {
                return false;
            }

            Object brain = invokeNoArgs(pokemonEntity, "getBrain");
            Class<?> memories = Class.forName("com.cobblemon.mod.common.CobblemonMemories");
            Object drowsyMemory = memories.getField("POKEMON_DROWSY").get(null);
            Object sleepingMemory = memories.getField("POKEMON_SLEEPING").get(null);

            // Drowsy is set before sleeping, matching the order the two memories are checked again
            // in maintainCobblemonSleepStateSafely.
            setBrainMemory(brain, drowsyMemory, Boolean.TRUE);
            setBrainMemory(brain, sleepingMemory, Boolean.TRUE);

            // Clearing the walk target is best effort. A failure here must not stop the remaining
            // sleep steps.
            try {
                Class<?> vanillaMemories = Class.forName("net.minecraft.world.entity.ai.memory.MemoryModuleType");
                Object walkTarget = vanillaMemories.getField("WALK_TARGET").get(null);
                eraseBrainMemory(brain, walkTarget);
            } catch (Throwable ignored) {
            }

            // This local shadows the navigation field. It is the entity's own path navigation,
            // stopped so the Pokemon does not keep walking while asleep.
            Object navigation = invokeNoArgs(pokemonEntity, "getNavigation");
            invokeNoArgs(navigation, "stop");

            try {
                pokemonEntity.getClass().getMethod("setPokemonWalking", boolean.class).invoke(pokemonEntity, false);
            } catch (Throwable ignored) {
            }

            Class<?> activities = Class.forName("com.cobblemon.mod.common.CobblemonActivities");
            Object sleepingActivity = activities.getField("POKEMON_SLEEPING_ACTIVITY").get(null);
            Method setActivity = brain.getClass().getMethod("setActiveActivityToFirstValid", java.util.List.class);
            // The activity is switched only after the memories are set, so the sleeping activity
            // starts with its memories already present.
            setActivity.invoke(brain, java.util.List.of(sleepingActivity));

            // Pose is refreshed last, after memories and activity, so it reflects the sleep state.
            updatePoseTypeSafely(pokemonEntity);
            return true;
        } catch (Throwable error) {
            // Failures are written to stderr only when the tracker reports the first one on this
            // channel, to avoid repeated logging.
            if (failureReports.first(FailureReportTracker.Channel.SLEEP_STATE)) {
                System.err.println("[Cobblemon Field Survival] Could not enter Cobblemon sleep state; using animation fallback.");
                error.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Called repeatedly while resting. Memories are written only when the sleeping memory has been
     * lost, but navigation is stopped every time. All failures are ignored silently.
     */
    private void maintainCobblemonSleepStateSafely(Object pokemonEntity) {
        try {
            Object brain = invokeNoArgs(pokemonEntity, "getBrain");
            Class<?> memories = Class.forName("com.cobblemon.mod.common.CobblemonMemories");
            Object sleepingMemory = memories.getField("POKEMON_SLEEPING").get(null);
            if (!brainHasMemoryValue(brain, sleepingMemory)) {
                Object drowsyMemory = memories.getField("POKEMON_DROWSY").get(null);
                setBrainMemory(brain, drowsyMemory, Boolean.TRUE);
                setBrainMemory(brain, sleepingMemory, Boolean.TRUE);
            }

            stopNavigationSafely(pokemonEntity);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Any reflection failure returns false. In the maintain path, that leads to setting the
     * memories again, which is harmless.
     */
    private boolean brainHasMemoryValue(Object brain, Object memoryType) {
        try {
            // A public hasMemoryValue is preferred when its parameter accepts this memory type's
            // runtime class.
            for (Method method : brain.getClass().getMethods()) {
                if (method.getName().equals("hasMemoryValue")
                        && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isAssignableFrom(memoryType.getClass())) {
                    return Boolean.TRUE.equals(method.invoke(brain, memoryType));
                }
            }

            // Fall back to checking whether the memory's Optional holds a value.
            Object optional = findCompatibleOneArgMethod(brain.getClass(), "getMemory", memoryType).invoke(brain, memoryType);
            return optional != null && Boolean.TRUE.equals(invokeNoArgs(optional, "isPresent"));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Erases both sleep memories and restores the default activity before refreshing pose. It
     * shares the SLEEP_STATE report channel with entering sleep.
     */
    private void exitCobblemonSleepStateSafely(Object pokemonEntity) {
        try {
            Object brain = invokeNoArgs(pokemonEntity, "getBrain");
            Class<?> memories = Class.forName("com.cobblemon.mod.common.CobblemonMemories");
            eraseBrainMemory(brain, memories.getField("POKEMON_SLEEPING").get(null));
            eraseBrainMemory(brain, memories.getField("POKEMON_DROWSY").get(null));
            invokeNoArgs(brain, "useDefaultActivity");
            updatePoseTypeSafely(pokemonEntity);
        } catch (Throwable error) {
            if (failureReports.first(FailureReportTracker.Channel.SLEEP_STATE)) {
                System.err.println("[Cobblemon Field Survival] Could not clear Cobblemon sleep state.");
                error.printStackTrace();
            }
        }
    }

    /**
     * The first setMemory in getMethods() order whose parameters accept the arguments is used. A
     * null value matches any second parameter type. If nothing matches, NoSuchMethodException is
     * thrown.
     */
    private void setBrainMemory(Object brain, Object memoryType, Object value) throws Exception {
        // Scan for a two-argument setMemory whose parameter types accept the given memory type and value.
        for (Method method : brain.getClass().getMethods()) {
            if (method.getName().equals("setMemory") && method.getParameterCount() == 2) {
                Class<?>[] types = method.getParameterTypes();
                if (types[0].isAssignableFrom(memoryType.getClass())
                        && (value == null || types[1].isAssignableFrom(value.getClass()) || types[1] == Object.class)) {
                    method.invoke(brain, memoryType, value);
                    return;
                }
            }
        }
        throw new NoSuchMethodException("Brain.setMemory(MemoryModuleType,Object)");
    }

    private void eraseBrainMemory(Object brain, Object memoryType) throws Exception {
        Method erase = findCompatibleOneArgMethod(brain.getClass(), "eraseMemory", memoryType);
        erase.invoke(brain, memoryType);
    }

    /**
     * Any Throwable is swallowed, so a missing delegate or pose method leaves the pose unchanged.
     */
    private void updatePoseTypeSafely(Object pokemonEntity) {
        try {
            Object delegate = invokeNoArgs(pokemonEntity, "getDelegate");
            invokeNoArgs(delegate, "updatePoseType");
        } catch (Throwable ignored) {
        }
    }

    private boolean hasValidRestConditions(Object pokemonEntity) throws Exception {
        return restEnvironmentStatus(pokemonEntity) == RestEnvironmentRules.Status.VALID;
    }

    private String restFailureReason(Object pokemonEntity) {
        try {
            return RestEnvironmentRules.failureReason(restEnvironmentStatus(pokemonEntity));
        } catch (Throwable error) {
            // Any error in shelter or campfire checks becomes this fixed message instead of
            // propagating.
            return "the refuge could not be validated; check latest.log.";
        }
    }

    /**
     * An exposed Pokémon returns before the campfire scan runs. When shelter is not required, the
     * shelter argument is passed as true.
     */
    private RestEnvironmentRules.Status restEnvironmentStatus(Object pokemonEntity) throws Exception {
        boolean shelterRequired = config.requireShelterForRest();
        boolean sheltered = !shelterRequired || isSheltered(pokemonEntity);
        if (!sheltered) {
            return RestEnvironmentRules.Status.EXPOSED;
        }
        return RestEnvironmentRules.status(
                shelterRequired, true, hasNearbyLitCampfire(pokemonEntity));
    }

    private boolean isSheltered(Object entity) throws Exception {
        Object level = invokeNoArgs(entity, "level");
        // Sky visibility is tested one block above the feet. A result that is not Boolean.TRUE
        // counts as sheltered.
        Object blockPos = blockPosContaining(invokeDouble(entity, "getX"), invokeDouble(entity, "getY") + 1.0, invokeDouble(entity, "getZ"));
        Method canSeeSky = level.getClass().getMethod("canSeeSky", blockPos.getClass());
        return !Boolean.TRUE.equals(canSeeSky.invoke(level, blockPos));
    }

    private boolean hasNearbyLitCampfire(Object entity) throws Exception {
        try {
            Object level = invokeNoArgs(entity, "level");
            double radius = config.restHeatScanRadius();
            int blockRadius = (int) Math.ceil(radius);
            Object center = blockPosContaining(invokeDouble(entity, "getX"), invokeDouble(entity, "getY"), invokeDouble(entity, "getZ"));
            Method offset = center.getClass().getMethod("offset", int.class, int.class, int.class);
            Method getBlockState = level.getClass().getMethod("getBlockState", center.getClass());
            for (int x = -blockRadius; x <= blockRadius; x++) {
                for (int y = -blockRadius; y <= blockRadius; y++) {
                    for (int z = -blockRadius; z <= blockRadius; z++) {
                        // The scan walks a cube of side 2*ceil(radius)+1 and keeps only cells
                        // inside the sphere. For example, a radius of 2.5 gives blockRadius 3, so
                        // 343 cells are visited and those with x²+y²+z² ≤ 6.25 are tested.
                        if (x * x + y * y + z * z > radius * radius) {
                            continue;
                        }
                        Object pos = offset.invoke(center, x, y, z);
                        Object state = getBlockState.invoke(level, pos);
                        // When shelter is required, the campfire must itself be under cover,
                        // judged from the block above it; an open-air fire does not count.
                        if (isLitCampfireState(state) && (!config.requireShelterForRest() || isShelteredAt(level, pos))) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Throwable error) {
            // Only the first failure on this channel is logged. The error is still rethrown, so
            // restFailureReason turns it into a message and hasValidRestConditions propagates it.
            if (failureReports.first(FailureReportTracker.Channel.HEAT_SOURCE)) {
                System.err.println("[Cobblemon Field Survival] Campfire scanning failed.");
                error.printStackTrace();
            }
            throw error;
        }
    }

    private boolean isLitCampfireState(Object blockState) throws Exception {
        Object block = invokeNoArgs(blockState, "getBlock");
        Class<?> builtInRegistries = Class.forName("net.minecraft.core.registries.BuiltInRegistries");
        Object blockRegistry = builtInRegistries.getField("BLOCK").get(null);
        Method getKey = findCompatibleOneArgMethod(blockRegistry.getClass(), "getKey", block);
        Object blockId = getKey.invoke(blockRegistry, block);
        String id = String.valueOf(blockId);
        // The state's string form is passed along with the registry id, so state properties can be
        // checked as well as the block.
        return RestEnvironmentRules.isLitCampfire(
                id, String.valueOf(blockState));
    }

    private boolean isShelteredAt(Object level, Object blockPos) throws Exception {
        Method offset = blockPos.getClass().getMethod("offset", int.class, int.class, int.class);
        Object above = offset.invoke(blockPos, 0, 1, 0);
        Method canSeeSky = level.getClass().getMethod("canSeeSky", blockPos.getClass());
        return !Boolean.TRUE.equals(canSeeSky.invoke(level, above));
    }

    private Object blockPosContaining(double x, double y, double z) throws Exception {
        Class<?> blockPos = Class.forName("net.minecraft.core.BlockPos");
        return blockPos.getMethod("containing", double.class, double.class, double.class).invoke(null, x, y, z);
    }

    private boolean sameLevel(Object first, Object second) throws Exception {
        return ActionNavigation.sameLevel(first, second);
    }

    private double distanceSquared(Object first, Object second) throws Exception {
        return ActionGeometry.distanceSquared(first, second);
    }

    /**
     * Returns null when drying may proceed. The water check runs before the precipitation check,
     * so its reason wins when both apply.
     */
    private String dryingBlockedReason(Object player) {
        try {
            if (config.blockDryingWhileInWater() && isPlayerInWater(player)) {
                return "you are in or submerged in water.";
            }
            if (config.blockDryingInPrecipitation() && isDirectlyExposedToPrecipitation(player)) {
                return "you are directly exposed to rain or snow.";
            }
            return null;
        } catch (Throwable error) {
            if (failureReports.first(FailureReportTracker.Channel.ENVIRONMENT_CHECK)) {
                System.err.println("[Cobblemon Field Survival] Could not fully check water/precipitation state.");
                error.printStackTrace();
            }
            // An environment check that throws leaves drying allowed rather than blocked.
            return null;
        }
    }

    /**
     * Only a missing method is skipped; an exception thrown by an existing method propagates.
     */
    private boolean isPlayerInWater(Object player) throws Exception {
        // Any of these checks reporting true counts; missing methods are skipped.
        for (String methodName : new String[]{"isUnderWater", "isInWaterOrBubble", "isInWater"}) {
            try {
                Method method = player.getClass().getMethod(methodName);
                Object result = method.invoke(player);
                if (Boolean.TRUE.equals(result)) {
                    return true;
                }
            } catch (NoSuchMethodException ignored) {
            }
        }
        return false;
    }

    private boolean isDirectlyExposedToPrecipitation(Object player) throws Exception {
        Object level = invokeNoArgs(player, "level");
        Object blockPos = invokeNoArgs(player, "blockPosition");
        try {
            Method rainingAt = findCompatibleOneArgMethod(level.getClass(), "isRainingAt", blockPos);
            return Boolean.TRUE.equals(rainingAt.invoke(level, blockPos));
        } catch (NoSuchMethodException ignored) {
            try {
                // Without isRainingAt, exposure means "wet from rain or bubbles but not in water".
                // With neither method, the player is treated as unexposed.
                return invokeBoolean(player, "isInWaterRainOrBubble") && !isPlayerInWater(player);
            } catch (NoSuchMethodException fallbackMissing) {
                return false;
            }
        }
    }

    private void applyWetnessSafely(Object player, int wetnessAmount) {
        if (!SurvivalNeeds.wetnessAvailable()) {
            return;
        }
        // Non-positive amounts are ignored, so this method only ever adds wetness.
        if (wetnessAmount <= 0) {
            return;
        }
        try {
            Class<?> utilClass = Class.forName("sfiomn.legendarysurvivaloverhaul.api.wetness.WetnessUtil");
            Method target = null;
            for (Method method : utilClass.getMethods()) {
                // The first two-argument addWetness whose second parameter is int or Integer is
                // taken. The first parameter type is not checked.
                if (method.getName().equals("addWetness") && method.getParameterCount() == 2 && (method.getParameterTypes()[1] == int.class || method.getParameterTypes()[1] == Integer.class)) {
                    target = method;
                    break;
                }
            }
            if (target == null) {
                throw new NoSuchMethodException("WetnessUtil.addWetness(Player,int)");
            }
            target.invoke(null, player, wetnessAmount);
        } catch (Throwable error) {
            // Wetness increases and reductions share one channel, so only the first failure of
            // either kind is logged.
            if (failureReports.first(FailureReportTracker.Channel.WETNESS)) {
                System.err.println("[Cobblemon Field Survival] LSO wetness increase failed; cooling will continue.");
                error.printStackTrace();
            }
        }
    }

    private void applyDryingSafely(Object player, double wetnessPerSecond, double elapsedSeconds) {
        if (!SurvivalNeeds.wetnessAvailable()) {
            return;
        }
        if (wetnessPerSecond <= 0.0 || elapsedSeconds <= 0.0) {
            return;
        }
        try {
            UUID playerUuid = (UUID) invokeNoArgs(player, "getUUID");
            // Drying is passed as a fractional amount, for example 0.4 per second over 1.5 seconds
            // gives 0.6. Only the integer returned is applied, so a result of zero changes nothing
            // this call.
            int wholeWetness = temperatureSupport.accumulateDrying(playerUuid, wetnessPerSecond * elapsedSeconds);
            if (wholeWetness <= 0) {
                return;
            }
            Class<?> utilClass = Class.forName("sfiomn.legendarysurvivaloverhaul.api.wetness.WetnessUtil");
            Method target = null;
            for (Method method : utilClass.getMethods()) {
                if (method.getName().equals("addWetness") && method.getParameterCount() == 2 && (method.getParameterTypes()[1] == int.class || method.getParameterTypes()[1] == Integer.class)) {
                    target = method;
                    break;
                }
            }
            if (target == null) {
                throw new NoSuchMethodException("WetnessUtil.addWetness(Player,int)");
            }
            // A negative amount passed to addWetness lowers wetness.
            target.invoke(null, player, -wholeWetness);
        } catch (Throwable error) {
            if (failureReports.first(FailureReportTracker.Channel.WETNESS)) {
                System.err.println("[Cobblemon Field Survival] LSO wetness reduction failed; temperature tasks will continue.");
                error.printStackTrace();
            }
        }
    }

    /**
     * A pending spray is cancelled even when no cooling is active. The temperature modifier is
     * reset to 0.0 only if water cooling was running.
     */
    private void cancelWaterCooling(UUID playerUuid, Object player) throws Exception {
        cancelPendingWaterSpray(playerUuid);
        if (temperatureSupport.hasWater(playerUuid)) {
            temperatureSupport.stopWater(playerUuid);
            applyTemperatureModifier(player, 0.0);
        }
    }

    private void cancelPendingWaterSpray(UUID playerUuid) {
        SurvivalActionTasks.PendingWaterSpray pending = pendingWaterSprays.remove(playerUuid);
        if (pending == null) {
            return;
        }
        supportVisuals.cancel(pending.pokemonUuid());
    }

    /**
     * Same order as water cooling: drop the pending cast and its visual first, then reset the
     * modifier only if shade was active.
     */
    private void cancelShadeCooling(UUID playerUuid, Object player) throws Exception {
        SurvivalActionTasks.PendingShadeCast pending = pendingShadeCasts.remove(playerUuid);
        if (pending != null) {
            supportVisuals.cancel(pending.pokemonUuid());
        }
        if (temperatureSupport.hasShade(playerUuid)) {
            temperatureSupport.stopShade(playerUuid);
            applyTemperatureModifier(player, 0.0);
        }
    }

    private boolean isPokemonResting(UUID playerUuid, UUID pokemonUuid) {
        // Null UUIDs are treated as not resting instead of reaching the rest service.
        if (playerUuid == null || pokemonUuid == null) {
            return false;
        }
        return restService.isResting(playerUuid, pokemonUuid);
    }

    private void addRestingPokemon(UUID playerUuid, UUID pokemonUuid) {
        restService.add(playerUuid, pokemonUuid, tickCounter);
    }

    private boolean removeRestingPokemon(UUID playerUuid, UUID pokemonUuid) {
        return restService.remove(playerUuid, pokemonUuid);
    }

    private Set<UUID> restingPokemonSnapshot(UUID playerUuid) {
        return restService.resting(playerUuid);
    }

    private boolean isForagingWithPokemon(UUID playerUuid, UUID pokemonUuid) {
        return forageJobs.belongsTo(playerUuid, pokemonUuid);
    }

    private boolean isTunnelingWithPokemon(UUID playerUuid, UUID pokemonUuid) {
        return tunnelTask(playerUuid, pokemonUuid) != null;
    }

    private SurvivalActionTasks.TunnelTask tunnelTask(UUID playerUuid, UUID pokemonUuid) {
        return tunnelJobs.owned(playerUuid, pokemonUuid);
    }

    private SurvivalActionTasks.TunnelTask firstTunnelTask(UUID playerUuid) {
        return tunnelJobs.firstForOwner(playerUuid);
    }

    private boolean hasTunnelTask(UUID playerUuid) {
        return tunnelJobs.hasOwner(playerUuid);
    }

    /**
     * pokemonUuid must be non-null, since equals is called on it. allowCatchReady exempts only the
     * Pokémon held for the flying catch; every other task still counts as busy.
     */
    private boolean isPokemonBusyWithSurvivalTask(UUID playerUuid, UUID pokemonUuid, boolean allowCatchReady) {
        if (pokemonUuid.equals(temperatureSupport.warmProvider(playerUuid))
                || pokemonUuid.equals(temperatureSupport.dryProvider(playerUuid))
                || isPokemonResting(playerUuid, pokemonUuid)
                || pokemonUuid.equals(temperatureSupport.waterProvider(playerUuid))
                || pokemonUuid.equals(temperatureSupport.shadeProvider(playerUuid))) {
            return true;
        }
        // Only one forage task exists per player, looked up by player UUID.
        SurvivalActionTasks.ForageTask forage = forageJobs.get(playerUuid);
        if (forage != null && pokemonUuid.equals(forage.pokemonUuid)) {
            return true;
        }
        SurvivalActionTasks.TunnelTask tunnel = tunnelTask(playerUuid, pokemonUuid);
        if (tunnel != null) {
            return true;
        }
        if (pendingWarmCasts.belongsTo(playerUuid, pokemonUuid)
                || pendingWaterSprays.belongsTo(playerUuid, pokemonUuid)
                || pendingShadeCasts.belongsTo(playerUuid, pokemonUuid)
                || pendingUpdrafts.belongsTo(playerUuid, pokemonUuid)
                || pendingMendCasts.belongsTo(playerUuid, pokemonUuid)) {
            return true;
        }
        if (telekinesisSessions.belongsTo(playerUuid, pokemonUuid)) {
            return true;
        }
        return !allowCatchReady && pokemonUuid.equals(flyingMobility.catchPokemon(playerUuid));
    }

    private List<HealingPlanRules.Target<Object>> buildAutomaticHealingPlan(Object player, Object pokemon) throws Exception {
        Class<?> bodyPartClass = Class.forName("sfiomn.legendarysurvivaloverhaul.api.bodydamage.BodyPartEnum");
        Class<?> utilClass = Class.forName("sfiomn.legendarysurvivaloverhaul.api.bodydamage.BodyDamageUtil");
        Object[] bodyParts = (Object[]) bodyPartClass.getMethod("values").invoke(null);
        Method getRatio = ActionReflection.methodByNameAndCount(utilClass, "getHealthRatio", 2);
        Method getMax = ActionReflection.methodByNameAndCount(utilClass, "getMaxHealth", 2);
        Method getRemaining = ActionReflection.methodByNameAndCount(utilClass, "getTotalRemainingHealing", 2);
        List<SurvivalActionTasks.InjuryCandidate> injuries = new ArrayList<>();
        for (Object bodyPart : bodyParts) {
            double ratio = ((Number) getRatio.invoke(null, player, bodyPart)).doubleValue();
            double maxHealth = ((Number) getMax.invoke(null, player, bodyPart)).doubleValue();
            double alreadyScheduled = ((Number) getRemaining.invoke(null, player, bodyPart)).doubleValue();
            // Untreated loss is the missing health minus healing already scheduled, floored at
            // zero. For example, max 20 and ratio 0.25 give 15 missing; with 4 scheduled, 11
            // remains.
            double untreatedMissing = Math.max(0.0, maxHealth * Math.max(0.0, 1.0 - ratio) - alreadyScheduled);
            // The 0.01 margin drops parts whose remaining loss is only floating-point residue.
            if (untreatedMissing > 0.01) {
                String enumName = String.valueOf(bodyPart);
                injuries.add(new SurvivalActionTasks.InjuryCandidate(bodyPart, ratio, untreatedMissing, HealingPlanRules.friendlyPartName(enumName)));
            }
        }
        // The most injured parts come first, and the list is handed to allocation in that order.
        // List.sort is stable, so tied ratios keep the enum order.
        injuries.sort((left, right) -> Double.compare(left.healthRatio(), right.healthRatio()));
        double capacity = calculateMendHealingCapacity(pokemon);
        List<HealingPlanRules.Candidate<Object>> candidates = new ArrayList<>();
        for (SurvivalActionTasks.InjuryCandidate injury : injuries) {
            candidates.add(new HealingPlanRules.Candidate<>(injury.bodyPart(), injury.untreatedMissing(), injury.displayName()));
        }
        return HealingPlanRules.allocate(candidates, capacity);
    }

    /**
     * Precedence order: the body-part plan when legendarysurvivaloverhaul is loaded, then a
     * localized health provider, then plain health. Full health yields an empty list.
     */
    private List<HealingPlanRules.Target<Object>> healingPlan(Object player, Object pokemon) throws Exception {
        if (ModList.get().isLoaded("legendarysurvivaloverhaul")) {
            return buildAutomaticHealingPlan(player, pokemon);
        }
        if (PlayerHealthProviders.current().localized() && player instanceof Player actualPlayer) {
            double capacity = calculateMendHealingCapacity(pokemon);
            List<HealingPlanRules.Candidate<Object>> candidates = new ArrayList<>();
            for (PlayerHealthProvider.Injury injury : PlayerHealthProviders.current().injuries(actualPlayer)) {
                candidates.add(new HealingPlanRules.Candidate<>(injury.part(), injury.missingHealth(), injury.displayName()));
            }
            return HealingPlanRules.allocate(candidates, capacity);
        }
        // The 0.01F margin avoids a plan for rounding-level loss. This target has a null part,
        // carries the whole missing health, and does not go through allocation.
        if (player instanceof LivingEntity living && living.getHealth() < living.getMaxHealth() - 0.01F) {
            return List.of(new HealingPlanRules.Target<>(null, living.getMaxHealth() - living.getHealth(), "wounds"));
        }
        return List.of();
    }

    private void applyVanillaWarmth(Object player) {
        if (player instanceof LivingEntity living) {
            // Clear the frozen state and add a short visible fire-resistance effect.
            living.setTicksFrozen(0);
            // Duration is 60 ticks, which is 3 seconds at 20 ticks per second. Amplifier is 0,
            // ambient is false, and particles are visible.
            living.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 60, 0, false, true));
        }
    }

    private void applyVanillaHeatProtection(Object player) {
        // This protection is applied only when the survival-needs integration is unavailable.
        if (SurvivalNeeds.available()) {
            return;
        }
        if (player instanceof LivingEntity living) {
            living.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 60, 0, false, true));
        }
    }

    private void clearVanillaFreezing(Object player) {
        if (player instanceof LivingEntity living) {
            living.setTicksFrozen(0);
        }
    }

    /**
     * Capacity is base healing scaled by action power. For example, a base of 4 with power 1.5
     * gives 6.
     */
    private double calculateMendHealingCapacity(Object pokemon) throws Exception {
        return tuning.mendBaseHealing() * pokemonProgression(pokemon).actionPower();
    }

    /**
     * Only reached when legendarysurvivaloverhaul is loaded. The method is found by name and a
     * parameter count of 4 and invoked statically. Each plan target is applied with the same
     * mendHealDurationTicks duration.
     */
    private void applyAutomaticHealingPlan(Object player, List<HealingPlanRules.Target<Object>> plan) throws Exception {
        Class<?> utilClass = Class.forName("sfiomn.legendarysurvivaloverhaul.api.bodydamage.BodyDamageUtil");
        Method applyHealing = ActionReflection.methodByNameAndCount(utilClass, "applyHealingTimeBodyPart", 4);
        for (HealingPlanRules.Target<Object> target : plan) {
            applyHealing.invoke(null, player, target.part(), target.amount(), tuning.mendHealDurationTicks());
        }
    }

    /**
     * Non-Player targets are ignored without error, so callers can pass any entity.
     */
    private void applyTemperatureModifier(Object player, double amount) throws Exception {
        if (player instanceof Player actualPlayer) {
            SurvivalNeeds.setTemperatureModifier(actualPlayer, amount);
        }
    }

    /**
     * The try surrounds the whole loop, so one failing cast ends the rest of this tick's batch.
     * Only the first failure reported on the shared INTEGRATION channel is printed.
     */
    private void processPendingWaterSpraysSafely(Object server) {
        if (pendingWaterSprays.isEmpty()) return;
        try {
            for (var due : pendingWaterSprays.takeDue(tickCounter)) {
                UUID playerUuid = due.playerUuid();
                SurvivalActionTasks.PendingWaterSpray pending = due.cast();
                Object player = findPlayerByUuid(server, playerUuid);
                // If the owner is offline, the spray visuals are cancelled but no message can be
                // sent.
                if (player == null) {
                    cancelWaterSprayVisuals(pending.pokemonUuid());
                    continue;
                }
                Object target = findEntityByUuid(server, pending.targetUuid());
                Object pokemonEntity = findOwnedPartyPokemonEntity(player, pending.pokemonUuid());
                // The Pokemon and the target must be in the same level when the spray lands, not
                // just when it was cast.
                if (pokemonEntity == null || target == null || !sameLevel(pokemonEntity, target)) {
                    cancelWaterSprayVisuals(pending.pokemonUuid());
                    safeSendMessage(player, "Water Spray was interrupted before it reached you.");
                    continue;
                }
                // Wetness, cooling and the timed water effect apply only to server players.
                // clearFire below runs on any target entity.
                if (target instanceof net.minecraft.server.level.ServerPlayer targetPlayer) {
                    applyWetnessSafely(targetPlayer, pending.wetness());
                    applyTemperatureModifier(targetPlayer, pending.coolingAmount());
                    // The effect's end tick is absolute. For example, with tickCounter at 1000 and
                    // durationTicks at 100, it ends at 1100.
                    temperatureSupport.activateWater(targetPlayer.getUUID(), pending.pokemonUuid(), tickCounter + pending.durationTicks());
                }
                invokeNoArgs(target, "clearFire");
                if (config.enableParticles()) {
                    spawnCobblemonTargetedParticle(pokemonEntity, target, "cobblemon:watergun_target", java.util.List.of("target"), java.util.List.of("target"));
                    spawnCobblemonTargetedParticle(pokemonEntity, target, "cobblemon:watergun_targetfoam", java.util.List.of("target"), java.util.List.of("target"));
                }
                playCobblemonMoveSoundSafely(pokemonEntity, "move.watergun.target");
                if (player instanceof ServerPlayer serverPlayer) {
                    TutorialAdvancements.grant(serverPlayer, TutorialAdvancements.WATER_SPRAY);
                }
                Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
                double stamina = getSurvivalStamina(pokemon);
                // The detailed text is shown only when survival needs are available. durationTicks
                // / 20.0 gives seconds, so 100 ticks prints as 5 seconds.
                safeSendMessage(player, SurvivalNeeds.available()
                        ? pokemonName(pokemonEntity) + " sprayed " + entityDisplayName(target)
                        + ": +" + pending.wetness() + " wetness and " + formatNumber(pending.coolingAmount())
                        + " temperature for " + formatNumber(pending.durationTicks() / 20.0)
                        + " seconds."
                        : pokemonName(pokemonEntity) + " sprayed and extinguished " + entityDisplayName(target) + " with Water Gun.");
                safeSendActionBar(player, staminaLine(pokemonEntity, "Water Spray", stamina));
            }
        } catch (Throwable error) {
            if (failureReports.first(com.fendavan.cobblemonfieldsurvival.diagnostics.FailureReportTracker.Channel.INTEGRATION)) {
                System.err.println("[Cobblemon Field Survival] Delayed Water Spray failed; mechanics were cancelled for this cast.");
                error.printStackTrace();
            }
        }
    }

    private void processIcyWindProtectionSafely(Object server) {
        if (!temperatureSupport.hasIcyWind()) return;
        // Each expired player has their own try, so a failure for one player does not block the
        // reset for the others. Offline players are skipped and their modifier is not reset here.
        for (UUID playerUuid : temperatureSupport.takeExpiredIcyWind(tickCounter)) {
            try {
                Object player = findPlayerByUuid(server, playerUuid);
                if (player != null) applyTemperatureModifier(player, 0.0);
            } catch (Throwable ignored) {}
        }
    }

    private void processPendingWarmCastsSafely(Object server) {
        if (pendingWarmCasts.isEmpty()) return;
        try {
            for (var due : pendingWarmCasts.takeDue(tickCounter)) {
                UUID playerUuid = due.playerUuid();
                SurvivalActionTasks.PendingWarmCast pending = due.cast();
                Object player = findPlayerByUuid(server, playerUuid);
                if (player == null) continue;
                Object target = findEntityByUuid(server, pending.targetUuid());
                Object pokemonEntity = findOwnedPartyPokemonEntity(player, pending.pokemonUuid());
                if (pokemonEntity == null || target == null || !sameLevel(pokemonEntity, target)) {
                    safeSendMessage(player, "Ember was interrupted before the warmth reached you.");
                    continue;
                }
                // Warming yourself starts an ongoing warm effect. Any other target gets a one-time
                // modifier (server players only) plus vanilla warmth.
                if (target == player) {
                    temperatureSupport.startWarm(playerUuid, pending.pokemonUuid());
                } else {
                    if (target instanceof ServerPlayer) applyTemperatureModifier(target, config.warmthAmount());
                    applyVanillaWarmth(target);
                }
                spawnEmberBattleEffectSafely(pokemonEntity, target);
                playCobblemonMoveSoundSafely(pokemonEntity, "move.ember.actor");
                Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
                double stamina = getSurvivalStamina(pokemon);
                safeSendMessage(player, pokemonName(pokemonEntity) + " used Ember on " + entityDisplayName(target) + (target == player ? " and is keeping them warm." : "."));
                safeSendActionBar(player, staminaLine(pokemonEntity, "Warming", stamina));
                grantTutorial(player, "action_warm");
            }
        } catch (Throwable error) {
            if (failureReports.first(com.fendavan.cobblemonfieldsurvival.diagnostics.FailureReportTracker.Channel.INTEGRATION)) {
                System.err.println("[Cobblemon Field Survival] Delayed Ember warmth failed.");
                error.printStackTrace();
            }
        }
    }

    private void processPendingShadeCastsSafely(Object server) {
        if (pendingShadeCasts.isEmpty()) return;
        try {
            for (var due : pendingShadeCasts.takeDue(tickCounter)) {
                UUID playerUuid = due.playerUuid();
                SurvivalActionTasks.PendingShadeCast pending = due.cast();
                Object player = findPlayerByUuid(server, playerUuid);
                if (player == null) continue;
                Object pokemonEntity = findOwnedPartyPokemonEntity(player, pending.pokemonUuid());
                if (pokemonEntity == null || !sameLevel(pokemonEntity, player)) {
                    safeSendMessage(player, "Shade Me was interrupted before the canopy formed.");
                    continue;
                }
                Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
                // Type and fainted state are checked again at delivery, because the Pokemon may
                // have fainted or changed since the cast was queued.
                if (pokemon == null || invokeBoolean(pokemon, "isFainted") || !isForageType(pokemon)) {
                    safeSendMessage(player, "Shade Me was interrupted.");
                    continue;
                }
                // Long.MAX_VALUE means the shade has no time limit. It lasts until it is stopped
                // or stamina runs out, as the message says.
                temperatureSupport.activateShade(playerUuid, pending.pokemonUuid(), Long.MAX_VALUE);
                applyTemperatureModifier(player, tuning.shadeCoolingAmount());
                applyVanillaHeatProtection(player);
                spawnRazorLeafBattleEffectSafely(pokemonEntity, player);
                playCobblemonMoveSoundSafely(pokemonEntity, "move.sleeppowder.actor");
                double stamina = getSurvivalStamina(pokemon);
                safeSendMessage(player, pokemonName(pokemonEntity) + " formed a cooling leafy canopy without making you wet. It will continue until stopped or exhausted.");
                safeSendActionBar(player, staminaLine(pokemonEntity, "Shaded", stamina));
                grantTutorial(player, "action_shade");
            }
        } catch (Throwable error) {
            if (failureReports.first(com.fendavan.cobblemonfieldsurvival.diagnostics.FailureReportTracker.Channel.INTEGRATION)) {
                System.err.println("[Cobblemon Field Survival] Delayed Shade Me cast failed.");
                error.printStackTrace();
            }
        }
    }

    private void processPendingUpdraftsSafely(Object server) {
        if (pendingUpdrafts.isEmpty()) return;
        try {
            for (var due : pendingUpdrafts.takeDue(tickCounter)) {
                UUID playerUuid = due.playerUuid();
                SurvivalActionTasks.PendingUpdraft pending = due.cast();
                Object player = findPlayerByUuid(server, playerUuid);
                if (player == null) continue;
                Object pokemonEntity = findOwnedPartyPokemonEntity(player, pending.pokemonUuid());
                // Range is compared in squared distance, so no square root is needed. A 16-block
                // range allows a distanceSquared of up to 256.
                if (pokemonEntity == null || !sameLevel(player, pokemonEntity) || distanceSquared(player, pokemonEntity) > config.commandSearchRangeBlocks() * config.commandSearchRangeBlocks()) {
                    safeSendMessage(player, "Updraft was interrupted before the gust formed.");
                    continue;
                }
                Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
                if (pokemon == null || invokeBoolean(pokemon, "isFainted") || !isFlyingType(pokemon)) {
                    safeSendMessage(player, "Updraft was interrupted.");
                    continue;
                }
                UpdraftRules.Power updraftPower = calculateUpdraftPower(pokemon);
                launchPlayerAwayFromPokemon(player, pokemonEntity, updraftPower);
                // Fall distance is cleared right after the launch, so height gained before the
                // gust does not count toward fall damage.
                resetFallDistanceSafely(player);
                flyingMobility.startSafeDescent(playerUuid, tickCounter + tuning.updraftSafeDescentTicks());
                flyingMobility.showParticlesUntil(playerUuid, tickCounter + tuning.flyingParticleTicks());
                spawnFlyingWindBurstSafely(pokemonEntity, player, true);
                playCobblemonMoveSoundSafely(pokemonEntity, "move.gust.actor");
                double stamina = getSurvivalStamina(pokemon);
                safeSendMessage(player, pokemonName(pokemonEntity) + " launched you into the air. Your fall is slowed for 6 seconds.");
                safeSendActionBar(player, staminaLine(pokemonEntity, "Updraft", stamina));
                FieldMastery.award(pokemon, FieldMastery.Type.SCOUTING, 1.0);
                grantTutorial(player, "action_updraft");
            }
        } catch (Throwable error) {
            if (failureReports.first(com.fendavan.cobblemonfieldsurvival.diagnostics.FailureReportTracker.Channel.INTEGRATION)) {
                System.err.println("[Cobblemon Field Survival] Delayed Updraft cast failed.");
                error.printStackTrace();
            }
        }
    }

    private void processPendingMendCastsSafely(Object server) {
        if (pendingMendCasts.isEmpty()) return;
        try {
            for (var due : pendingMendCasts.takeDue(tickCounter)) {
                UUID playerUuid = due.playerUuid();
                SurvivalActionTasks.PendingMendCast pending = due.cast();
                Object player = findPlayerByUuid(server, playerUuid);
                if (player == null) continue;
                Object pokemonEntity = findOwnedPartyPokemonEntity(player, pending.pokemonUuid());
                if (pokemonEntity == null || !sameLevel(player, pokemonEntity) || distanceSquared(player, pokemonEntity) > config.commandSearchRangeBlocks() * config.commandSearchRangeBlocks()) {
                    safeSendMessage(player, "Mend Wounds was interrupted before the healing reached you.");
                    continue;
                }
                Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
                if (pokemon == null || invokeBoolean(pokemon, "isFainted") || !isFairyType(pokemon)) {
                    safeSendMessage(player, "Mend Wounds was interrupted.");
                    continue;
                }
                boolean partyHeal = pending.partyHealing();
                // Assumes the player is a ServerPlayer. Only party healing is cancelled by an
                // active battle; self healing still continues.
                if (partyHeal && BattleRegistry.getBattleByParticipatingPlayer((ServerPlayer) player) != null) {
                    safeSendMessage(player, "Pokemon Heal was cancelled because combat started.");
                    continue;
                }
                // Party healing uses an empty plan and checks partyNeedsHealing instead, so the
                // two "nothing to heal" checks differ.
                java.util.List<HealingPlanRules.Target<Object>> plan = partyHeal ? java.util.List.of() : healingPlan(player, pokemon);
                if (partyHeal ? !partyNeedsHealing(player) : plan.isEmpty()) {
                    safeSendMessage(player, partyHeal ? "Your conscious party Pokemon no longer need healing." : "You no longer need healing.");
                    continue;
                }
                double stamina = getSurvivalStamina(pokemon);
                // The floor fraction passed is 1/3 of the pool for party healing and 0.15 for self
                // healing.
                double mendCost = poolFloorStaminaCost(pokemon,
                        effectiveStaminaCost(pokemon, partyHeal ? FairyPartyHealingConfig.get().staminaCost() : tuning.mendStaminaCost()),
                        partyHeal ? 1.0 / 3.0 : 0.15);
                // The 1e-9 tolerance lets stamina that equals the cost, apart from floating-point
                // rounding, still pay for the heal.
                if (config.staminaEnabled() && stamina + 1.0e-9 < mendCost) {
                    safeSendMessage(player, pokemonName(pokemonEntity) + " became too tired to complete Mend Wounds.");
                    safeSendActionBar(player, staminaLine(pokemonEntity, "Too tired", stamina));
                    continue;
                }
                int healedMembers = 0;
                int grantedRegenerationSeconds = 0;
                if (partyHeal) {
                    healedMembers = healConsciousParty(player, pokemon);
                } else {
                    // There are three paths. With legendarysurvivaloverhaul, healing is timed and
                    // applied by reflection. With only a localized health provider, each part is
                    // healed at once. Otherwise no part healing happens and only Regeneration is
                    // given.
                    if (ModList.get().isLoaded("legendarysurvivaloverhaul")) {
                        applyAutomaticHealingPlan(player, plan);
                    } else if (PlayerHealthProviders.current().localized() && player instanceof net.minecraft.world.entity.player.Player actualPlayer) {
                        for (HealingPlanRules.Target<Object> target : plan) {
                            PlayerHealthProviders.current().heal(actualPlayer, target.part(), target.amount());
                        }
                    }
                    // Regeneration lasts longer as the Pokemon's action power grows.
                    double progression = Math.max(0.0, Math.min(1.0, (pokemonProgression(pokemon).actionPower() - 0.6) / 2.75));
                    int regenerationSeconds = (int) Math.round(6.0 + 12.0 * progression);
                    ((ServerPlayer) player).addEffect(new MobEffectInstance(MobEffects.REGENERATION, regenerationSeconds * 20, 0, false, true));
                    grantedRegenerationSeconds = regenerationSeconds;
                }
                // Stamina is charged only after the healing has been applied, and it is clamped at
                // zero.
                if (config.staminaEnabled()) {
                    stamina = Math.max(0.0, stamina - mendCost);
                    setSurvivalStamina(pokemon, stamina);
                }
                // Skill scaling uses the level's game time, while the cooldown below uses
                // tickCounter.
                long mendTick = ((ServerPlayer) player).serverLevel().getGameTime();
                double mendWisdom = FieldSkillScaling.individual(
                        pokemon,
                        FieldRole.PRESERVATION,
                        mendTick
                );
                var mendCooldown = partyHeal
                        ? ActiveCooldownConfig.get().pokemonHeal
                        : ActiveCooldownConfig.get().mendWounds;
                int cooldownTicks = mendCooldown.scaled(mendWisdom);
                // The cooldown key and the payload's action id must be the same string, or the
                // client would show a different timer from the one enforced.
                cooldowns.commit(
                        ActionCooldownManager.player(
                                partyHeal
                                        ? "pokemon_heal"
                                        : "mend_wounds",
                                playerUuid
                        ),
                        tickCounter,
                        cooldownTicks
                );
                // Seconds are rounded up, so the client never shows zero while ticks remain. 41
                // ticks sends 3, 40 sends 2, and 0 sends 0.
                PacketDistributor.sendToPlayer(
                        (ServerPlayer) player,
                        new ActionCooldownPayload(
                                partyHeal
                                        ? "pokemon_heal"
                                        : "mend_wounds",
                                playerUuid.toString(),
                                (cooldownTicks + 19) / 20
                        )
                );
                spawnFairyHealingEffectSafely(pokemonEntity, player);
                playLocalizedHealingSoundSafely(player);
                grantTutorial(player, "action_mend");

                // For party healing the plan is empty, so healed stays 0 and partNames stays
                // empty. They are only used in the self-healing message.
                double healed = 0.0;
                java.util.List<String> partNames = new java.util.ArrayList<>();
                for (HealingPlanRules.Target<Object> target : plan) {
                    healed += target.amount();
                    partNames.add(target.displayName());
                }
                if (partyHeal) {
                    safeSendMessage(player, pokemonName(pokemonEntity)
                            + " restored health to " + healedMembers
                            + " conscious party Pokemon.");
                    safeSendActionBar(player, staminaLine(pokemonEntity, "Healing party", stamina));
                } else {
                    // The message must follow the same three paths as the healing above. Without
                    // either system, only Regeneration is reported. With a localized provider,
                    // healing is immediate. With legendarysurvivaloverhaul, it runs over time.
                    safeSendMessage(player, !ModList.get().isLoaded("legendarysurvivaloverhaul") && !PlayerHealthProviders.current().localized()
                            ? pokemonName(pokemonEntity) + " granted Regeneration for " + grantedRegenerationSeconds + " seconds."
                            : pokemonName(pokemonEntity) + " began mending " + String.join(", ", partNames) + " for "
                            + formatNumber(healed) + " localized health"
                            + ((!ModList.get().isLoaded("legendarysurvivaloverhaul") && PlayerHealthProviders.current().localized())
                            ? " and granted Regeneration for " + grantedRegenerationSeconds + " seconds."
                            : " over 30 seconds and granted Regeneration for " + grantedRegenerationSeconds + " seconds."));
                    safeSendActionBar(player, staminaLine(pokemonEntity, "Mending wounds", stamina));
                }
            }
        } catch (Throwable error) {
            if (failureReports.first(com.fendavan.cobblemonfieldsurvival.diagnostics.FailureReportTracker.Channel.INTEGRATION)) {
                System.err.println("[Cobblemon Field Survival] Delayed Fairy healing failed.");
                error.printStackTrace();
            }
        }
    }

    /**
     * Returns false when party healing is disabled or when inspecting the party fails. A lookup
     * error therefore reads as "no healing needed".
     */
    private boolean partyNeedsHealing(Object player) {
        FairyPartyHealingConfig cfg = FairyPartyHealingConfig.get();
        if (!cfg.enabled()) return false;
        try {
            for (Object member : playerParty(player)) {
                int current = CobblemonFieldAccess.currentHealth(member);
                int maximum = CobblemonFieldAccess.maxHealth(member);
                // Fainted members (health 0) and members at full health do not count; only
                // conscious, injured members do.
                if (current > 0 && current < maximum) return true;
            }
        } catch (Throwable error) {
            System.err.println("[Cobblemon Field Survival] Could not inspect party healing targets: " + error);
        }
        return false;
    }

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
                member.getClass().getMethod("setCurrentHealth", int.class).invoke(member, next);
                changed++;
            }
        } catch (Throwable e) {
            System.err.println("[Cobblemon Field Survival] Could not apply Fairy party healing: " + e);
        }
        return changed;
    }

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
                // Landing ends only this rescue: the same Pokemon goes back to READY for the next
                // dangerous fall.
                if (decision == FlyingMobilityService.CatchDecision.RELEASE) {
                    clearCatchRescueState(playerUuid, pokemonEntity);
                    flyingMobility.assignCatch(playerUuid, pokemonUuid);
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

    private void processTunnelTasksSafely(Object server) {
        if (tunnelJobs.isEmpty()) {
            return;
        }
        long performanceStarted = PerformanceMonitor.start();
        try {
            // Iterates the snapshot rather than the live jobs because the loop removes jobs as it
            // goes.
            for (SurvivalActionTasks.TunnelTask task : tunnelJobs.snapshot()) {
                UUID pokemonUuid = task.pokemonUuid;
                UUID playerUuid = task.ownerUuid;
                Object player = findPlayerByUuid(server, playerUuid);
                // With the owner offline, the job is dropped and its ticket released, but no loot
                // is delivered and no message is sent.
                if (player == null) { tunnelJobs.remove(pokemonUuid); WorkerChunkTicketService.release(pokemonUuid); continue; }
                Object pokemonEntity = findOwnedPartyPokemonEntity(player, task.pokemonUuid);
                // Carried ore loot is handed to the owner before the job is discarded.
                if (pokemonEntity == null || !sameLevel(player, pokemonEntity)) {
                    tunnelJobs.remove(task.pokemonUuid);
                    emergencyDeliverOreLoot(player, task);
                    WorkerChunkTicketService.release(task.pokemonUuid);
                    safeSendMessage(player, "Tunnelling stopped because the Pokemon is no longer sent out nearby.");
                    continue;
                }

                Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
                // The null check must come first because the later checks call into the pokemon.
                if (pokemon == null || invokeBoolean(pokemon, "isFainted") || PokemonStaminaAccess.exhausted(pokemon) || !isTunnelType(pokemon)) {
                    stopTunnelTask(playerUuid, player, pokemonEntity, "Tunnelling stopped because the Pokemon can no longer continue.");
                    continue;
                }

                Object workerLevel = invokeNoArgs(pokemonEntity, "level");
                // The chunk ticket is acquired every tick for the chunk the worker is in now. If
                // the limit refuses it, the job stops.
                if (workerLevel instanceof ServerLevel serverLevel) {
                    Object workerPos = invokeNoArgs(pokemonEntity, "blockPosition");
                    if (workerPos instanceof BlockPos blockPos
                        && !WorkerChunkTicketService.acquire(serverLevel, playerUuid, pokemonUuid, new ChunkPos(blockPos))) {
                        stopTunnelTask(
                            playerUuid,
                            player,
                            pokemonEntity,
                            "Tunnelling stopped because the persistent-worker chunk limit was reached."
                        );
                        continue;
                    }
                }

                // Once returning is set, it takes precedence over every later check, so the job
                // never goes back to mining. It ends only when the loot is delivered in
                // processOreReturn.
                if (
                    task.mode == TunnelMode.ORE_MINING && task.returning) {
                    processOreReturn(playerUuid, player, pokemonEntity, pokemon, task);
                    continue;
                }

                // The stamina return applies only to ore mining; other modes keep tunnelling.
                if (
                    task.mode == TunnelMode.ORE_MINING && OreMiningLifecycleRules.shouldReturnForStamina(
                        config.staminaEnabled(),
                        getSurvivalStamina(pokemon),
                        maximumStamina(pokemon)
                    )) {
                    task.returning = true;
                    task.returnReason = "reached 10% stamina";
                    processOreReturn(playerUuid, player, pokemonEntity, pokemon, task);
                    continue;
                }

                // An ore job with no plan, or with every step of its plan done, scans for the next
                // vein first. The scan can span many ticks. Until it yields a plan, the rest of
                // this tick is skipped for the job.
                if (task.mode == TunnelMode.ORE_MINING && (task.plan == null || task.sliceIndex >= task.plan.steps().size())
                    && !prepareNextOreVein(player, pokemonEntity, task)) {
                    continue;
                }

                // For ore mining this check runs after a new plan resets sliceIndex to 0.
                if (task.sliceIndex >= TunnelPlanRules.stepLimit(task.plan, tuning.tunnelMaxLength())) {
                    stopTunnelTask(
                        playerUuid,
                        player,
                        pokemonEntity,
                        pokemonName(pokemonEntity) + " completed the planned "
                            + TunnelPlanRules.stepLimit(task.plan, tuning.tunnelMaxLength()) + "-section "
                            + TunnelPlanRules.modeName(task.mode) + "."
                    );
                    continue;
                }

                switch (task.state) {
                    case MOVE_TO_FACE -> processTunnelMovement(player, pokemonEntity, pokemon, task);
                    case PREPARE_BLOCK -> processTunnelBlockPreparation(playerUuid, player, pokemonEntity, pokemon, task);
                    case STRIKE_BLOCK -> processTunnelStrike(playerUuid, player, pokemonEntity, pokemon, task);
                    case VERIFY_SLICE -> processTunnelSliceVerification(player, pokemonEntity, pokemon, task);
                    default -> { }
                }
            }
        } catch (Throwable error) {
            // The try wraps the whole loop, so one throwing task also skips every job after it for
            // this tick. Only the first integration failure is printed, so a fault that repeats
            // every tick logs one stack trace.
            if (failureReports.first(FailureReportTracker.Channel.INTEGRATION)) {
                System.err.println("[Cobblemon Field Survival] Rock tunnelling loop failed.");
                error.printStackTrace();
            }
        } finally {
            PerformanceMonitor.warnIfSlow("tunnel-jobs", performanceStarted);
        }
    }


    /**
     * Advances an incremental ore scan whose state lives on the task between ticks. It returns
     * true only when a new vein plan is ready; a null scanCenter starts a fresh scan.
     */
    private boolean prepareNextOreVein(Object player, Object pokemonEntity, SurvivalActionTasks.TunnelTask task) throws Exception {
        ServerLevel level = (ServerLevel) invokeNoArgs(pokemonEntity, "level");
        int radius = workerConfig.oreSearchRadius();
        if (task.scanCenter == null) {
            // The scan centre is fixed at the worker's position when the scan starts, even if it
            // moves during later ticks.
            task.scanCenter = ((BlockPos) invokeNoArgs(pokemonEntity, "blockPosition")).immutable();
            task.scanCursor = 0;
            task.scanBest = null;
            task.scanBestDistance = Double.MAX_VALUE;
        }
        OreTargetScan.Step scan = OreTargetScan.advance(
            task.scanCenter,
            radius,
            task.scanCursor,
            task.scanBest,
            task.scanBestDistance,
            candidate -> {
                // Unloaded positions and ore already visited are rejected, so abandoned or
                // finished targets are not picked again.
                if (!level.hasChunkAt(candidate) || task.visitedOre.contains(candidate)) {
                    return false;
                }
                return OreVeinRules.isOre(blockId(level.getBlockState(candidate)))
                    && isExposedOre(level, candidate);
            }
        );
        task.scanCursor = scan.cursor();
        task.scanBest = scan.best();
        task.scanBestDistance = scan.bestDistance();

        OreMiningLifecycleRules.ScanOutcome scanOutcome = OreMiningLifecycleRules.completedScan(
            scan.complete(),
            task.scanBest != null
        );
        if (scanOutcome == OreMiningLifecycleRules.ScanOutcome.CONTINUE_SCAN) {
            // Progress is shown only every 10 ticks to limit action-bar updates.
            if (tickCounter % 10L == 0L) {
                safeSendActionBar(player, "Ore Mining: searching loaded terrain " + scan.progressPercent() + "%");
            }
            return false;
        }
        BlockPos seed = task.scanBest;
        // Clearing the centre makes the next call begin a fresh scan.
        task.scanCenter = null;
        // When the scan finds nothing, the job switches to returning but this call still returns
        // false. The returning branch in the tick loop takes over from the next tick.
        if (scanOutcome == OreMiningLifecycleRules.ScanOutcome.RETURN_NO_ORE) {
            task.returning = true;
            task.returnReason = "found no more exposed ore";
            return false;
        }
        String family = OreVeinRules.family(blockId(level.getBlockState(seed)));
        List<BlockPos> vein = OreVeinSearch.connected(
            seed,
            family,
            workerConfig.maximumOreVeinBlocks(),
            level::hasChunkAt,
            pos -> blockId(level.getBlockState(pos))
        );
        // An empty vein still marks its seed visited so the next scan moves on.
        if (vein.isEmpty()) {
            task.visitedOre.add(seed);
            return false;
        }
        BlockPos worker = ((BlockPos) invokeNoArgs(pokemonEntity, "blockPosition")).immutable();
        OreRouteRules.Orientation orientation = OreRouteRules.orientation(
            worker.getX(),
            worker.getZ(),
            seed.getX(),
            seed.getZ()
        );
        task.directionX = orientation.directionX();
        task.directionZ = orientation.directionZ();
        task.sideX = orientation.sideX();
        task.sideZ = orientation.sideZ();
        task.startPos = seed;
        task.oreFamily = family;
        task.oreTargets.clear();
        task.oreTargets.addAll(vein);
        // Only the seed is marked visited here, not the rest of the vein.
        task.visitedOre.add(seed);
        task.plan = OreExcavationPlanner.vein(level, worker, seed, vein, task.directionX, task.directionZ, task.sideX, task.sideZ);
        // Every per-plan field is reset so stand, escape and approach state from the previous vein
        // cannot carry over.
        task.sliceIndex = 0;
        task.blockIndex = 0;
        task.state = TunnelJobService.Phase.MOVE_TO_FACE;
        task.accessPassagePrepared = false;
        task.accessPassageSteps = 0;
        task.miningStand = null;
        task.miningStandOre = null;
        task.failedMiningStands.clear();
        task.escapeStand = null;
        task.escapeAttempts = 0;
        task.escapeDirection = null;
        task.oreRoutePhase = OreRoutePhase.SELECT_STAND;
        task.resetApproachTracking();
        safeSendActionBar(player, pokemonName(pokemonEntity) + " found a " + vein.size() + "-block ore vein.");
        return true;
    }

    /**
     * An ore counts as exposed if any of its six neighbours is air or holds fluid. Neighbours in
     * unloaded chunks are ignored, so ore bordering only unloaded terrain is never exposed.
     */
    private boolean isExposedOre(ServerLevel level, BlockPos pos) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbour = pos.relative(direction);
            if (!level.hasChunkAt(neighbour)) {
                continue;
            }
            BlockState state = level.getBlockState(neighbour);
            if (state.isAir() || !state.getFluidState().isEmpty()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Walks the worker back to its owner and hands over carried loot once within 3 blocks
     * horizontally (9 is 3 squared). Then it removes the job and releases its chunk ticket.
     */
    private void processOreReturn(
        UUID playerUuid,
        Object player,
        Object pokemonEntity,
        Object pokemon,
        SurvivalActionTasks.TunnelTask task
    ) throws Exception {
        Object playerPos = invokeNoArgs(player, "blockPosition");
        movePokemonTowardBlock(pokemonEntity, playerPos, tuning.tunnelMoveSpeed());
        if (horizontalDistanceSquaredToBlock(pokemonEntity, playerPos) > 9.0D) {
            if (tickCounter % 10L == 0L) {
                safeSendActionBar(
                    player,
                    staminaLine(pokemonEntity, "Returning with " + task.carriedLoot.size() + " loot stacks", getSurvivalStamina(pokemon))
                );
            }
            return;
        }
        stopNavigationSafely(pokemonEntity);
        for (Object stack : List.copyOf(task.carriedLoot)) {
            if (stack != null && !isItemStackEmpty(stack)) {
                deliverForageLoot(player, pokemonEntity, stack);
            }
        }
        int stacks = task.carriedLoot.size();
        task.carriedLoot.clear();
        tunnelJobs.remove(task.pokemonUuid);
        WorkerChunkTicketService.release(task.pokemonUuid);
        safeSendMessage(
            player,
            pokemonName(pokemonEntity) + " returned from Ore Mining and delivered " + stacks + " loot stack"
                + (stacks == 1 ? "" : "s") + "."
                + (task.returnReason == null ? "" : " It " + task.returnReason + ".")
        );
    }

    private void processTunnelMovement(
        Object player,
        Object pokemonEntity,
        Object pokemon,
        SurvivalActionTasks.TunnelTask task
    ) throws Exception {
        Object level = invokeNoArgs(pokemonEntity, "level");
        Object standPos;
        if (task.mode == TunnelMode.ORE_MINING && !task.accessPassagePrepared) {
            BlockPos ore = (BlockPos) tunnelCurrentBlockPosition(task);
            if (oreWithinPreferredMiningReach(pokemonEntity, ore, task.oreAccessWidth)) {
                standPos = ((BlockPos) invokeNoArgs(pokemonEntity, "blockPosition")).immutable();
                task.miningStand = (BlockPos) standPos;
                task.miningStandOre = ore.immutable();
                task.oreRoutePhase = OreRoutePhase.MINE_VEIN;
            } else {
                // A new stand is chosen when there is none or the target ore changed. Failed
                // stands are forgotten only when the ore changes, so retries for the same ore skip
                // stands that already timed out.
                if (task.miningStand == null || !ore.equals(task.miningStandOre)) {
                    if (!ore.equals(task.miningStandOre)) {
                        task.failedMiningStands.clear();
                    }
                    task.oreRoutePhase = OreRoutePhase.SELECT_STAND;
                    task.miningStand = OreStandSelector.select(
                        (ServerLevel) level,
                        (Entity) pokemonEntity,
                        ore,
                        task.oreAccessWidth,
                        task.failedMiningStands
                    );
                    task.miningStandOre = ore.immutable();
                    // When no stand is found, the job first tries to dig a route. Otherwise this
                    // ore is marked visited and the plan and scan are dropped, so the tick loop
                    // rescans on the next tick while the state stays MOVE_TO_FACE.
                    if (task.miningStand == null) {
                        task.oreRoutePhase = OreRoutePhase.PLAN_EXCAVATION_SLICE;
                        if (prepareOreRouteObstruction(pokemonEntity, task)) {
                            return;
                        }
                        task.visitedOre.add(ore);
                        task.plan = null;
                        task.scanCenter = null;
                        task.resetApproachTracking();
                        return;
                    }
                    task.oreRoutePhase = OreRoutePhase.FOLLOW_PATH;
                }
                standPos = task.miningStand;
            }
        } else {
            standPos = tunnelStandPosition(task);
        }
        // Blocks of the previous slice that are still solid are cleared before approaching. This
        // switches to PREPARE_BLOCK with clearingApproach set instead of moving.
        int obstructionIndex = firstNonAirTunnelBlockIndex(level, task, task.sliceIndex - 1);
        if (obstructionIndex >= 0) {
            task.currentPos = tunnelBlockPosition(task, task.sliceIndex - 1, obstructionIndex);
            task.clearingApproach = true;
            task.state = TunnelJobService.Phase.PREPARE_BLOCK;
            task.hitTimer = 0;
            stopNavigationSafely(pokemonEntity);
            facePokemonTowardBlock(pokemonEntity, task.currentPos);
            return;
        }
        double currentX = invokeDouble(pokemonEntity, "getX");
        double currentZ = invokeDouble(pokemonEntity, "getZ");
        // Sample the horizontal position every 5 ticks to detect a stalled approach.
        if (task.approachTicks == 0 || Double.isNaN(task.lastApproachX)) {
            task.lastApproachX = currentX;
            task.lastApproachZ = currentZ;
            task.stagnantApproachTicks = 0;
        } else if (task.approachTicks % 5 == 0) {
            double movedX = currentX - task.lastApproachX;
            double movedZ = currentZ - task.lastApproachZ;
            // 0.01 is 0.1 squared, so moving less than a tenth of a block in 5 ticks counts as
            // stalled.
            if (movedX * movedX + movedZ * movedZ >= 0.01D) {
                task.stagnantApproachTicks = 0;
            } else {
                task.stagnantApproachTicks += 5;
            }
            task.lastApproachX = currentX;
            task.lastApproachZ = currentZ;
        }
        task.approachTicks++;
        movePokemonTowardBlock(pokemonEntity, standPos, tuning.tunnelMoveSpeed());
        double horizontalDistanceSquared = horizontalDistanceSquaredToBlock(pokemonEntity, standPos);
        double verticalDifference = verticalDifferenceToBlock(pokemonEntity, standPos);
        // Ore mining ignores the tuned reach and requires the stand within 1.25 blocks
        // horizontally.
        double reached = task.mode == TunnelMode.ORE_MINING ? 1.25D : tuning.tunnelReachedDistance();
        boolean closeEnough = horizontalDistanceSquared <= reached * reached
            && verticalDifference <= 3.5D;
        // The nudge delay is a tenth of the approach timeout but never under 10 ticks. For
        // example, a timeout of 300 gives 30, and 80 gives 10.
        int nudgeDelay = Math.max(10, tuning.tunnelApproachTimeoutTicks() / 10);
        // Nudges fire only while stalled and only every 5 stagnant ticks. Strength is 0.10 + speed
        // × 0.14 capped at 0.28, e.g. 0.24 at speed 1.0.
        if (!enhancedLargePokemonNavigation && !closeEnough && task.stagnantApproachTicks >= nudgeDelay
            && task.stagnantApproachTicks % 5 == 0) {
            nudgePokemonTowardBlock(pokemonEntity, standPos, Math.min(0.28D, 0.10D + tuning.tunnelMoveSpeed() * 0.14D));
        }
        // After three times the nudge delay without progress, closeness is measured to the first
        // wall block with a wider reach. For ore mining that reach is 2.25; otherwise it is
        // max(4.25, reached + 2.25), e.g. 4.25 when reached is 1.5.
        if (!closeEnough && task.stagnantApproachTicks >= nudgeDelay * 3) {
            Object firstWallBlock = tunnelCurrentBlockPosition(task);
            double wallHorizontal = horizontalDistanceSquaredToBlock(pokemonEntity, firstWallBlock);
            double fallbackReach = task.mode == TunnelMode.ORE_MINING ? 2.25D : Math.max(4.25D, reached + 2.25D);
            closeEnough = wallHorizontal <= fallbackReach * fallbackReach
                && verticalDifference <= (task.mode == TunnelMode.ORE_MINING ? 2.25D : 4.5D);
        }
        // This is the last chance at the approach timeout, using a reach of 2.25 for ore and 4.75
        // for other modes. If it fails, ore mining retries other stands or marks the ore visited,
        // and other modes stop the job.
        if (!closeEnough && task.approachTicks >= tuning.tunnelApproachTimeoutTicks()) {
            Object firstWallBlock = tunnelCurrentBlockPosition(task);
            double wallHorizontal = horizontalDistanceSquaredToBlock(pokemonEntity, firstWallBlock);
            double timeoutReach = task.mode == TunnelMode.ORE_MINING ? 2.25D : 4.75D;
            closeEnough = wallHorizontal <= timeoutReach * timeoutReach
                && verticalDifference <= (task.mode == TunnelMode.ORE_MINING ? 2.25D : 5.0D);
            if (!closeEnough) {
                // Up to three stands are recorded as failed for one ore. Each retry restarts
                // approach tracking, so every stand gets a full timeout.
                if (task.mode == TunnelMode.ORE_MINING && task.miningStand != null && task.failedMiningStands.size() < 3) {
                    task.failedMiningStands.add(task.miningStand.immutable());
                    task.miningStand = null;
                    task.oreRoutePhase = OreRoutePhase.SELECT_STAND;
                    task.resetApproachTracking();
                    return;
                }
                if (task.mode == TunnelMode.ORE_MINING && prepareOreRouteObstruction(pokemonEntity, task)) {
                    return;
                }
                if (task.mode == TunnelMode.ORE_MINING) {
                    task.visitedOre.add((BlockPos) tunnelCurrentBlockPosition(task));
                    task.plan = null;
                    task.scanCenter = null;
                    task.state = TunnelJobService.Phase.MOVE_TO_FACE;
                    task.resetApproachTracking();
                    safeSendMessage(
                        player,
                        pokemonName(pokemonEntity) + " could not reach that ore and resumed searching."
                    );
                    return;
                }
                UUID playerUuid = (UUID) invokeNoArgs(player, "getUUID");
                stopTunnelTask(
                    playerUuid,
                    player,
                    pokemonEntity,
                    pokemonName(pokemonEntity) + " could not reach the selected tunnel wall. Move it closer and try again."
                );
                return;
            }
        }
        if (!closeEnough) {
            if (tickCounter % 10L == 0L) {
                safeSendActionBar(
                    player,
                    staminaLine(
                        pokemonEntity,
                        "Moving to " + TunnelPlanRules.modeName(task.mode) + " section "
                            + (task.sliceIndex + 1) + "/" + TunnelPlanRules.stepLimit(task.plan, tuning.tunnelMaxLength()),
                        getSurvivalStamina(pokemon)
                    )
                );
            }
            return;
        }

        // Reaching the stand is not enough for ore mining: the ore itself must be within mining
        // reach, or the same route-or-abandon path as above applies.
        if (task.mode == TunnelMode.ORE_MINING) {
            Object oreBlock = tunnelCurrentBlockPosition(task);
            if (!oreWithinMiningReach(pokemonEntity, oreBlock, task.oreAccessWidth)) {
                if (prepareOreRouteObstruction(pokemonEntity, task)) {
                    return;
                }
                task.plan = null;
                task.visitedOre.add((BlockPos) oreBlock);
                task.scanCenter = null;
                task.state = TunnelJobService.Phase.MOVE_TO_FACE;
                task.resetApproachTracking();
                return;
            }
        }
        stopNavigationSafely(pokemonEntity);
        facePokemonTowardBlock(pokemonEntity, tunnelCurrentBlockPosition(task));
        if (task.mode == TunnelMode.ORE_MINING) {
            task.oreRoutePhase = OreRoutePhase.MINE_VEIN;
            task.escapeAttempts = 0;
            task.escapeDirection = null;
        }
        task.state = TunnelJobService.Phase.PREPARE_BLOCK;
        task.hitTimer = 0;
        task.resetApproachTracking();
    }

    /**
     * Returns false when there is no plan or the worker is not an Entity. Otherwise it digs an
     * escape slice from an open-sky depression, or else an access passage.
     */
    private boolean prepareOreRouteObstruction(Object pokemonEntity, SurvivalActionTasks.TunnelTask task) throws Exception {
        if (task.plan == null || task.plan.steps().isEmpty() || !(pokemonEntity instanceof Entity)) {
            return false;
        }
        ServerLevel level = (ServerLevel) invokeNoArgs(pokemonEntity, "level");
        BlockPos worker = ((Entity) pokemonEntity).blockPosition().immutable();
        if (isOpenSkyDepression(level, worker)) {
            return prepareOreEscapeSlice(pokemonEntity, task);
        }
        return prepareOreAccessPassage(pokemonEntity, task);
    }

    /**
     * Counts as an open-sky depression only when the sky is visible above the worker and its Y is
     * judged against the highest surface in the 5x5 columns around it. The loop always covers 25
     * columns, so the MIN_VALUE start is always replaced.
     */
    private boolean isOpenSkyDepression(ServerLevel level, BlockPos worker) {
        if (!level.canSeeSky(worker.above())) return false;
        int surroundingSurface = Integer.MIN_VALUE;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int surface = level.getHeight(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        worker.getX() + dx,
                        worker.getZ() + dz
                );
                surroundingSurface = Math.max(surroundingSurface, surface);
            }
        }
        // The first argument is true because a hidden sky has already returned false above.
        return OreRouteRules.isOpenSkyDepression(true, worker.getY(), surroundingSurface);
    }

    /**
     * Plans a climb onto one of the four horizontal neighbours and clears a vertical slice above
     * that step so the Pokemon can leave a pit. Returns false with the task unchanged when there
     * is no plan, the entity is not an Entity, the attempt limit is reached, or no neighbour has
     * solid support.
     */
    private boolean prepareOreEscapeSlice(Object pokemonEntity, SurvivalActionTasks.TunnelTask task) throws Exception {
        if (task.plan == null || task.plan.steps().isEmpty()) return false;
        if (!(pokemonEntity instanceof Entity entity)) return false;

        ServerLevel level = (ServerLevel) invokeNoArgs(pokemonEntity, "level");
        BlockPos worker = entity.blockPosition().immutable();
        BlockPos ore = ((BlockPos) tunnelCurrentBlockPosition(task)).immutable();
        // Upward escapes are limited by the attempt count, with 12 passed as the limit. The count
        // only grows when a direction is actually chosen below.
        if (!OreRouteRules.canAttemptUpwardEscape(task.escapeAttempts, 12)) return false;

        PokemonSpatialProfile spatial = PokemonSpatialProfile.capture(entity, task.oreAccessWidth);
        // The slice size follows the larger of body size and configured access width, clamped to
        // 2..6. For example, body 1 and access 3 give 3, and body 8 gives 6. Height is clamped the
        // same way.
        int width = Math.max(2, Math.min(6, Math.max(spatial.occupiedWidthBlocks(), task.oreAccessWidth)));
        int height = Math.max(2, Math.min(6, Math.max(spatial.occupiedHeightBlocks(), task.oreAccessWidth)));
        List<Direction> directions = new ArrayList<>(List.of(
                Direction.NORTH,
                Direction.SOUTH,
                Direction.WEST,
                Direction.EAST
        ));
        // The remembered escape direction sorts first, and the rest sort by lowest surface column.
        // This keeps retries on the same side and otherwise prefers the shallowest climb.
        directions.sort(Comparator.comparingInt(direction -> {
            if (direction == task.escapeDirection) return Integer.MIN_VALUE;
            BlockPos column = worker.relative(direction);
            return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
        }));

        List<BlockPos> bestSlice = null;
        BlockPos bestLanding = null;
        Direction bestDirection = null;
        int bestSurface = Integer.MAX_VALUE;
        for (Direction direction : directions) {
            BlockPos step = worker.relative(direction);
            BlockState support = level.getBlockState(step);
            // The step block becomes the floor of the landing, so it must be solid, collidable and
            // free of fluid.
            if (support.isAir()
                    || support.getCollisionShape(level, step).isEmpty()
                    || !support.getFluidState().isEmpty()) {
                continue;
            }
            BlockPos landing = step.above();
            // Landing on a vein block is skipped so the escape never stands on ore that is still
            // to be mined.
            if (task.oreTargets.contains(landing)) continue;

            // This turns the facing direction 90 degrees in the horizontal plane, giving the
            // slice's sideways axis. NORTH (0,-1) yields lateral (-1,0), and EAST (1,0) yields
            // (0,-1).
            int lateralX = direction.getStepZ();
            int lateralZ = -direction.getStepX();
            List<BlockPos> sliceCandidates = new ArrayList<>();
            for (OreRouteRules.EscapeOffset offset : OreRouteRules.escapeLayerOffsets(width, height)) {
                sliceCandidates.add(step.offset(
                        lateralX * offset.lateral(),
                        offset.vertical(),
                        lateralZ * offset.lateral()
                ));
            }
            List<BlockPos> slice = OrePassagePlanner.obstructingBlocks(level, sliceCandidates, task.oreTargets);
            int surface = level.getHeight(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    step.getX(),
                    step.getZ()
            );
            // The first valid candidate is always taken. The remembered direction wins at once and
            // ends the search. Otherwise a lower surface wins, and on equal surfaces the smaller
            // slice wins. bestSlice is never null here once bestLanding is set.
            if (bestLanding == null
                    || direction == task.escapeDirection
                    || surface < bestSurface
                    || surface == bestSurface && slice.size() < bestSlice.size()) {
                bestSlice = slice;
                bestLanding = landing.immutable();
                bestDirection = direction;
                bestSurface = surface;
                if (direction == task.escapeDirection) break;
            }
        }

        if (bestSlice == null || bestLanding == null || bestDirection == null) return false;
        task.escapeDirection = bestDirection;
        task.escapeAttempts++;

        // Nothing obstructs the landing, so the task walks straight there and no excavation plan
        // is built.
        if (bestSlice.isEmpty()) {
            task.miningStand = bestLanding;
            task.miningStandOre = ore;
            task.oreRoutePhase = OreRoutePhase.FOLLOW_PATH;
            task.resetApproachTracking();
            return true;
        }

        List<BlockPos> remainingOre = new ArrayList<>(task.oreTargets);
        // The remaining ore is ordered nearest-first from the current ore so the rebuilt plan
        // resumes close to where mining stopped.
        remainingOre.sort(Comparator.comparingDouble(pos -> pos.distSqr(ore)));
        task.plan = OreExcavationPlanner.access(
                level,
                worker,
                (BlockPos) task.startPos,
                bestSlice,
                remainingOre,
                task.directionX,
                task.directionZ,
                task.sideX,
                task.sideZ,
                task.blocksPerCycle
        );
        // The passage step count is derived from the slice size and blocks per cycle. The indices
        // are reset so the new plan starts at its first slice and block.
        task.accessPassageSteps = OreRouteRules.impactCyclesForSlice(
                bestSlice.size(),
                task.blocksPerCycle
        );
        task.sliceIndex = 0;
        task.blockIndex = 0;
        task.state = TunnelJobService.Phase.MOVE_TO_FACE;
        task.accessPassagePrepared = true;
        task.accessPassageWidth = width;
        task.escapeStand = bestLanding;
        task.miningStand = null;
        task.miningStandOre = null;
        task.oreRoutePhase = OreRoutePhase.ESCAPE_UPWARD;
        task.resetApproachTracking();
        return true;
    }

    /**
     * Replaces the plan with one that first clears the first obstructing slice between the worker
     * and the current target. Returns false, leaving the plan unchanged, when nothing obstructs.
     */
    private boolean prepareOreAccessPassage(Object pokemonEntity, SurvivalActionTasks.TunnelTask task) throws Exception {
        if (task.plan == null || task.plan.steps().isEmpty()) return false;

        ServerLevel level = (ServerLevel) invokeNoArgs(pokemonEntity, "level");
        BlockPos worker = ((BlockPos) invokeNoArgs(pokemonEntity, "blockPosition")).immutable();
        BlockPos target = ((BlockPos) tunnelCurrentBlockPosition(task)).immutable();
        // The passage width is the configured access width clamped to 2..6. Unlike the escape
        // slice, body size is not taken into account here.
        int passageWidth = Math.max(2, Math.min(6, task.oreAccessWidth));
        List<BlockPos> passage = OrePassagePlanner.firstObstructingSlice(
                level,
                worker,
                target,
                passageWidth,
                task.oreTargets
        );
        if (passage.isEmpty()) return false;

        List<BlockPos> ore = new ArrayList<>(task.oreTargets);
        ore.sort(Comparator.comparingDouble(pos -> pos.distSqr(target)));
        task.plan = OreExcavationPlanner.access(
                level,
                worker,
                (BlockPos) task.startPos,
                passage,
                ore,
                task.directionX,
                task.directionZ,
                task.sideX,
                task.sideZ,
                task.blocksPerCycle
        );
        task.accessPassageSteps = OreRouteRules.impactCyclesForSlice(
                passage.size(),
                task.blocksPerCycle
        );
        task.sliceIndex = 0;
        task.blockIndex = 0;
        task.state = TunnelJobService.Phase.MOVE_TO_FACE;
        task.accessPassagePrepared = true;
        task.accessPassageWidth = passageWidth;
        task.miningStand = null;
        task.miningStandOre = null;
        task.oreRoutePhase = OreRoutePhase.CLEAR_EXCAVATION_SLICE;
        task.resetApproachTracking();
        return true;
    }

    /**
     * Validates the next block before any hits start. Every failed check stops the whole task
     * rather than skipping the block. On success it records the block, its cost and its hit count,
     * then switches to STRIKE_BLOCK.
     */
    private void processTunnelBlockPreparation(UUID playerUuid, Object player, Object pokemonEntity, Object pokemon, SurvivalActionTasks.TunnelTask task) throws Exception {
        Object level = invokeNoArgs(pokemonEntity, "level");
        // While clearing an approach, the block in the way is the one stored in currentPos, not
        // the plan position.
        Object targetPos = task.clearingApproach && task.currentPos != null ? task.currentPos : tunnelCurrentBlockPosition(task);
        Object state = getBlockState(level, targetPos);
        // Staircase hazards are checked once per slice, at its first block, and never for approach
        // clearing.
        if (!task.clearingApproach && task.mode == TunnelMode.STRAIGHT_STAIRCASE && task.blockIndex == 0) {
            String staircaseHazard = staircaseUnsafeReason(level, task);
            if (staircaseHazard != null) {
                stopTunnelTask(playerUuid, player, pokemonEntity, pokemonName(pokemonEntity) + " stopped the staircase: " + staircaseHazard);
                return;
            }
        }

        // A block that is already air needs no work. The task either returns to moving or advances
        // to the next planned block.
        if (Boolean.TRUE.equals(invokeNoArgs(state, "isAir"))) {
            if (task.clearingApproach) {
                task.currentPos = null;
                task.clearingApproach = false;
                task.state = TunnelJobService.Phase.MOVE_TO_FACE;
                task.resetApproachTracking();
            } else {
                advanceTunnelBlock(task);
            }
            return;
        }

        if (task.mode == TunnelMode.ORE_MINING
                && task.currentPos instanceof BlockPos orePos
                && task.oreTargets.contains(orePos)
                && !OreVeinRules.sameVein(task.oreFamily, blockId(state))) {
            stopTunnelTask(playerUuid, player, pokemonEntity, pokemonName(pokemonEntity) + " stopped because the next ore changed or was removed.");
            return;
        }

        String unsafeReason = tunnelUnsafeReason(level, targetPos, state);
        if (unsafeReason != null) {
            stopTunnelTask(playerUuid, player, pokemonEntity, pokemonName(pokemonEntity) + " stopped tunnelling: " + unsafeReason);
            return;
        }
        if (!canPlayerBreakTunnelBlock(player, level, targetPos, state)) {
            stopTunnelTask(playerUuid, player, pokemonEntity, pokemonName(pokemonEntity) + " stopped because you do not have permission to break the next block.");
            return;
        }

        double hardness = getBlockDestroySpeed(state, level, targetPos);
        // A negative destroy speed marks a block that cannot be broken at all.
        if (hardness < 0.0) {
            stopTunnelTask(playerUuid, player, pokemonEntity, pokemonName(pokemonEntity) + " stopped at an unbreakable block.");
            return;
        }
        if (hardness > tuning.tunnelMaximumBreakableHardness()) {
            stopTunnelTask(playerUuid, player, pokemonEntity, pokemonName(pokemonEntity) + " stopped at a block that is too hard for its simulated " + task.toolDisplayName + ".");
            return;
        }

        double staminaCost = tunnelStaminaCost(pokemon, hardness)
                * FieldMastery.staminaMultiplier(pokemon, FieldMastery.Type.TUNNEL);
        double stamina = getSurvivalStamina(pokemon);
        // The small epsilon lets stamina that equals the cost, give or take floating-point
        // rounding, still pass.
        if (config.staminaEnabled() && stamina + 1.0E-9 < staminaCost) {
            stopTunnelTask(playerUuid, player, pokemonEntity, pokemonName(pokemonEntity) + " is too exhausted to break the next block. Needed " + formatNumber(staminaCost) + " stamina; current " + formatNumber(stamina) + ".");
            safeSendActionBar(player, staminaLine(pokemonEntity, "Exhausted", stamina));
            return;
        }

        // The cost is stored now but only deducted after the final strike succeeds. It is checked
        // again before that strike.
        task.currentPos = targetPos;
        task.currentHardness = hardness;
        task.currentStaminaCost = staminaCost;
        task.hitsRemaining = DestructiveJobService.tunnelHits(hardness);
        task.hitIntervalTicks = DestructiveJobService.tunnelHitInterval(
                tuning.tunnelHitIntervalTicks(),
                pokemonProgression(pokemon).actionPower()
        );
        boolean miningOreTarget = OreVeinRules.isOre(blockId(state));
        if (miningOreTarget) {
            // Ore takes 1.5 times the hit interval, with at least 1 tick. For example, 4 ticks
            // become 6 and 1 tick becomes 2.
            task.hitIntervalTicks = Math.max(1, (int) Math.round(task.hitIntervalTicks * 1.5));
        }
        task.hitTimer = 0;
        task.state = TunnelJobService.Phase.STRIKE_BLOCK;
    }

    /**
     * Runs one tick of striking. Intermediate ticks only keep facing the block. Each impact lowers
     * hitsRemaining, and once it reaches 0 the block is re-validated and broken.
     */
    private void processTunnelStrike(UUID playerUuid, Object player, Object pokemonEntity, Object pokemon, SurvivalActionTasks.TunnelTask task) throws Exception {
        if (task.currentPos == null) {
            task.state = TunnelJobService.Phase.PREPARE_BLOCK;
            return;
        }

        Object level = invokeNoArgs(pokemonEntity, "level");
        Object state = getBlockState(level, task.currentPos);
        // The block vanished between hits, so it is treated as done without costing stamina.
        if (Boolean.TRUE.equals(invokeNoArgs(state, "isAir"))) {
            task.currentPos = null;
            if (task.clearingApproach) {
                task.clearingApproach = false;
                task.state = TunnelJobService.Phase.MOVE_TO_FACE;
                task.resetApproachTracking();
            } else {
                advanceTunnelBlock(task);
            }
            return;
        }

        task.hitTimer = TunnelJobService.tickImpactTimer(task.hitTimer);
        if (task.hitTimer > 0) {
            facePokemonTowardBlock(pokemonEntity, task.currentPos);
            return;
        }
        task.hitTimer = TunnelJobService.resetImpactTimer(task.hitIntervalTicks);

        stopNavigationSafely(pokemonEntity);
        facePokemonTowardBlock(pokemonEntity, task.currentPos);
        playBulldozeMiningAnimationAndSoundSafely(pokemonEntity);
        playTunnelBlockHitEffectSafely(pokemonEntity, level, task.currentPos, state);

        double typeEffectiveness = MiningTypeRules.miningEffectiveness(type -> {
            try { return hasPokemonType(pokemon, type); }
            catch (Exception ignored) { return false; }
        });
        // hitsRemaining is fractional. Mastery and type effectiveness scale how much each impact
        // removes.
        task.hitsRemaining -= FieldMastery.effectiveness(pokemon, FieldMastery.Type.TUNNEL)
                * typeEffectiveness;
        if (task.hitsRemaining > 0.0) {
            // The progress line is sent only on ticks where the counter is a multiple of 7.
            if (tickCounter % 7L == 0L) {
                safeSendActionBar(player, staminaLine(
                        pokemonEntity,
                        "Mining " + TunnelPlanRules.modeName(task.mode)
                                + " section " + (task.sliceIndex + 1)
                                + "/" + TunnelPlanRules.stepLimit(
                                        task.plan,
                                        tuning.tunnelMaxLength()
                                ),
                        getSurvivalStamina(pokemon)
                ));
            }
            return;
        }

        double stamina = getSurvivalStamina(pokemon);
        if (config.staminaEnabled() && stamina + 1.0E-9 < task.currentStaminaCost) {
            stopTunnelTask(playerUuid, player, pokemonEntity, pokemonName(pokemonEntity) + " became too tired before the final strike.");
            return;
        }
        // Ore out of reach sends the Pokemon back to move. The next preparation recomputes the
        // hits from scratch.
        if (task.mode == TunnelMode.ORE_MINING
                && task.currentPos instanceof BlockPos reachTarget
                && task.oreTargets.contains(reachTarget)
                && !oreWithinMiningReach(pokemonEntity, task.currentPos, task.oreAccessWidth)) {
            task.currentPos = null;
            task.state = TunnelJobService.Phase.MOVE_TO_FACE;
            task.resetApproachTracking();
            return;
        }

        // The world may have changed during the hits, so every preparation check is repeated
        // before the block is broken.
        String finalUnsafeReason = tunnelUnsafeReason(level, task.currentPos, state);
        double finalHardness = getBlockDestroySpeed(state, level, task.currentPos);
        // && binds tighter than ||, so the ore-mining clause is one grouped condition.
        if (finalUnsafeReason != null
                || task.mode == TunnelMode.ORE_MINING
                && task.currentPos instanceof BlockPos orePos
                && task.oreTargets.contains(orePos)
                && !OreVeinRules.sameVein(task.oreFamily, blockId(state))
                || !canPlayerBreakTunnelBlock(player, level, task.currentPos, state)
                || finalHardness < 0.0
                || finalHardness > tuning.tunnelMaximumBreakableHardness()) {
            stopTunnelTask(playerUuid, player, pokemonEntity, pokemonName(pokemonEntity) + " stopped because the target changed or became unsafe.");
            return;
        }

        boolean oreTarget = task.mode == TunnelMode.ORE_MINING
                && task.currentPos instanceof BlockPos orePos
                && task.oreTargets.contains(orePos);
        // Fortune applies to any ore block that is broken. Only vein targets send their drops to
        // carriedLoot.
        boolean anyOre = OreVeinRules.isOre(blockId(state));
        int fortune = anyOre ? FieldMastery.oreFortuneLevel(pokemon) : 0;
        boolean broken = breakTunnelBlockWithVirtualPickaxe(
                level,
                task.currentPos,
                state,
                pokemonEntity,
                player,
                task.toolItemId,
                fortune,
                oreTarget ? task.carriedLoot : null
        );
        if (!broken) {
            stopTunnelTask(playerUuid, player, pokemonEntity, pokemonName(pokemonEntity) + " could not safely break the selected block. The tunnel was stopped.");
            return;
        }
        if (oreTarget) {
            task.visitedOre.add((BlockPos) task.currentPos);
        }
        // The impact radius only triggers around vein targets, not around ordinary tunnel blocks.
        if (oreTarget && task.oreImpactRadius > 0) {
            breakOreImpactRadius(player, pokemonEntity, pokemon, task, (BlockPos) task.currentPos);
        }

        if (config.staminaEnabled()) {
            // Stamina is charged once per primary block. Extra cycle blocks and impact-radius
            // blocks cost none.
            stamina = Math.max(0.0, stamina - task.currentStaminaCost);
            setSurvivalStamina(pokemon, stamina);
        }
        rollTunnelDiscovery(player, pokemonEntity, pokemon, task, task.currentPos, state);
        FieldMastery.award(pokemon, FieldMastery.Type.TUNNEL,
                FieldMastery.tunnelXp(task.currentHardness));
        grantTutorial(player, "action_tunnel");
        task.blocksBroken++;
        breakAdditionalTunnelCycleBlocks(player, pokemonEntity, pokemon, task);
        task.currentPos = null;
        task.currentHardness = 0.0;
        task.currentStaminaCost = 0.0;
        safeSendActionBar(player, staminaLine(pokemonEntity, "Tunnel: " + task.blocksBroken + " blocks mined", stamina));

        if (task.clearingApproach) {
            task.clearingApproach = false;
            task.state = TunnelJobService.Phase.MOVE_TO_FACE;
            task.resetApproachTracking();
        } else {
            advanceTunnelBlock(task);
        }
    }

    /**
     * Breaks further blocks of the same slice in the same cycle. blockIndex only moves past air or
     * successfully broken blocks. The first unsafe, forbidden, too-hard or failed block ends the
     * loop, so the normal preparation step handles it next time.
     */
    private void breakAdditionalTunnelCycleBlocks(
            Object player,
            Object pokemonEntity,
            Object pokemon,
            SurvivalActionTasks.TunnelTask task
    ) throws Exception {
        Object level = invokeNoArgs(pokemonEntity, "level");
        for (int nextIndex : TunnelCycleRules.additionalIndices(
                task.blockIndex,
                TunnelPlanRules.blockCount(
                        task.plan,
                        task.sliceIndex,
                        task.width,
                        task.height
                ),
                task.blocksPerCycle
        )) {
            Object pos = tunnelBlockPosition(task, task.sliceIndex, nextIndex);
            Object state = getBlockState(level, pos);
            if (Boolean.TRUE.equals(invokeNoArgs(state, "isAir"))) {
                task.blockIndex = nextIndex;
                continue;
            }
            if (tunnelUnsafeReason(level, pos, state) != null
                    || !canPlayerBreakTunnelBlock(player, level, pos, state)) {
                return;
            }
            double hardness = getBlockDestroySpeed(state, level, pos);
            if (hardness < 0.0 || hardness > tuning.tunnelMaximumBreakableHardness()) {
                return;
            }
            if (!breakTunnelBlockWithVirtualPickaxe(
                    level,
                    pos,
                    state,
                    pokemonEntity,
                    player,
                    task.toolItemId
            )) {
                return;
            }
            task.blockIndex = nextIndex;
            task.blocksBroken++;
            rollTunnelDiscovery(player, pokemonEntity, pokemon, task, pos, state);
            FieldMastery.award(pokemon, FieldMastery.Type.TUNNEL,
                    FieldMastery.tunnelXp(hardness));
        }
    }

    private void breakOreImpactRadius(
            Object player,
            Object pokemonEntity,
            Object pokemon,
            SurvivalActionTasks.TunnelTask task,
            BlockPos orePos
    ) throws Exception {
        Object level = invokeNoArgs(pokemonEntity, "level");
        // The radius is clamped to 0..1, so at most the 26 neighbours of a 3x3x3 cube are touched.
        int radius = Math.max(0, Math.min(1, task.oreImpactRadius));
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    BlockPos pos = orePos.offset(dx, dy, dz);
                    // Vein targets and any other ore are left alone here so they are mined through
                    // the main sequence with fortune and loot. Unsuitable neighbours are skipped
                    // without stopping the task.
                    if (task.oreTargets.contains(pos)) continue;
                    Object state = getBlockState(level, pos);
                    if (Boolean.TRUE.equals(invokeNoArgs(state, "isAir"))
                            || OreVeinRules.isOre(blockId(state))
                            || tunnelUnsafeReason(level, pos, state) != null
                            || !canPlayerBreakTunnelBlock(player, level, pos, state)) {
                        continue;
                    }
                    double hardness = getBlockDestroySpeed(state, level, pos);
                    if (hardness < 0.0 || hardness > tuning.tunnelMaximumBreakableHardness()) {
                        continue;
                    }
                    // Radius blocks break with fortune 0 and their drops are not collected.
                    if (breakTunnelBlockWithVirtualPickaxe(
                            level,
                            pos,
                            state,
                            pokemonEntity,
                            player,
                            task.toolItemId,
                            0,
                            null
                    )) {
                        task.blocksBroken++;
                        rollTunnelDiscovery(player, pokemonEntity, pokemon, task, pos, state);
                        FieldMastery.award(pokemon, FieldMastery.Type.TUNNEL,
                                FieldMastery.tunnelXp(hardness));
                    }
                }
            }
        }
    }

    private void advanceTunnelBlock(SurvivalActionTasks.TunnelTask task) {
        task.blockIndex++;
        task.currentPos = null;
        task.hitsRemaining = 0.0D;
        task.hitTimer = 0;
        if (task.mode == TunnelMode.ORE_MINING) {
            task.miningStand = null;
            task.miningStandOre = null;
            task.oreRoutePhase = OreRoutePhase.SELECT_STAND;
        }

        if (task.blockIndex >= TunnelPlanRules.blockCount(task.plan, task.sliceIndex, task.width, task.height)) {
            task.blockIndex = 0;
            task.sliceClearTicks = 0;
            task.state = TunnelJobService.Phase.VERIFY_SLICE;
        } else {
            task.state = TunnelJobService.Phase.PREPARE_BLOCK;
        }
    }

    private void rollTunnelDiscovery(Object player, Object pokemonEntity, Object pokemon, SurvivalActionTasks.TunnelTask task, Object pos, Object minedState) {
        try {
            String host = blockId(minedState);
            if (!TunnelDiscoveryLootTable.eligibleHost(host)) {
                return;
            }
            if (!(invokeNoArgs(pokemonEntity, "level") instanceof ServerLevel level) || !(pos instanceof BlockPos blockPos)) {
                return;
            }
            FieldContribution miningContribution = ProfessionEngine.contribution(pokemon, FieldRole.MINING, level.getGameTime());
            double miningSkill = miningContribution == null ? 0.0D
                    : Math.max(0.0D, miningContribution.conditionedBeforeTeam());
            TunnelDiscoveryLootTable.Result result =
                    TunnelDiscoveryLootTable.roll(miningSkill, level, blockPos, tunnelBlocksPerCycle(pokemon));
            if (result != null) {
                boolean carry = task != null && task.mode == TunnelMode.ORE_MINING;
                if (carry) {
                    task.carriedLoot.add(result.stack());
                }
                revealTunnelDiscovery(player, pokemonEntity, pos, result.stack(), result.rarity(), !carry);
            }
        } catch (Throwable error) {
            System.err.println("[Cobblemon Field Survival] Tunnel discovery roll failed: " + error);
        }
    }

    private int tunnelBlocksPerCycle(Object pokemon) {
        try {
            return tunnelCapability(pokemon).blocksPerCycle();
        } catch (Throwable ignored) {
            return 1;
        }
    }

    private void revealTunnelDiscovery(Object player, Object pokemonEntity, Object pos,
                                              Object stack, String rarity, boolean deliverNow) throws Exception {
        if (deliverNow) {
            deliverForageLoot(player, pokemonEntity, stack);
        }
        double px = ((Number) invokeNoArgs(pos, "getX")).doubleValue() + 0.5D;
        double py = ((Number) invokeNoArgs(pos, "getY")).doubleValue() + 0.6D;
        double pz = ((Number) invokeNoArgs(pos, "getZ")).doubleValue() + 0.5D;
        spawnParticles(pokemonEntity, "END_ROD", px, py, pz, 10, 0.3D, 0.3D, 0.3D, 0.035D);
        playTunnelDiscoverySound(pokemonEntity);
        safeSendMessage(player, pokemonName(pokemonEntity) + " uncovered "
                + itemStackName(stack) + "! (" + rarity + ")");
    }

    private void playTunnelDiscoverySound(Object pokemonEntity) {
        try {
            Object level = invokeNoArgs(pokemonEntity, "level");
            Object sound = Class.forName("net.minecraft.sounds.SoundEvents")
                    .getField("AMETHYST_BLOCK_CHIME").get(null);
            Class<?> soundSourceClass = Class.forName("net.minecraft.sounds.SoundSource");
            Object source = Enum.valueOf(soundSourceClass.asSubclass(Enum.class), "BLOCKS");
            for (Method method : level.getClass().getMethods()) {
                if (!method.getName().equals("playSound") || method.getParameterCount() != 8) {
                    continue;
                }
                method.invoke(level, null, invokeDouble(pokemonEntity, "getX"), invokeDouble(pokemonEntity, "getY"),
                        invokeDouble(pokemonEntity, "getZ"), sound, source, 0.9F, 1.2F);
                return;
            }
        } catch (Throwable ignored) {
            // The sound is optional; failures are ignored.
        }
    }

    private void processTunnelSliceVerification(Object player, Object pokemonEntity, Object pokemon, SurvivalActionTasks.TunnelTask task) throws Exception {
        Object level = invokeNoArgs(pokemonEntity, "level");
        int refilledIndex = firstNonAirTunnelBlockIndex(level, task, task.sliceIndex);
        if (refilledIndex >= 0) {
            task.blockIndex = refilledIndex;
            task.sliceClearTicks = 0;
            task.state = TunnelJobService.Phase.PREPARE_BLOCK;
            facePokemonTowardBlock(pokemonEntity, tunnelCurrentBlockPosition(task));
            return;
        }

        task.sliceClearTicks++;
        if (task.sliceClearTicks < tuning.tunnelSliceClearConfirmationTicks()) {
            if (tickCounter % 4L == 0L) {
                safeSendActionBar(player, staminaLine(pokemonEntity, "Checking tunnel slice " + (task.sliceIndex + 1), getSurvivalStamina(pokemon)));
            }
            return;
        }

        if (task.mode == TunnelMode.ORE_MINING
                && task.accessPassagePrepared
                && task.sliceIndex + 1 >= task.accessPassageSteps) {
            ServerLevel serverLevel = (ServerLevel) level;
            BlockPos worker = ((BlockPos) invokeNoArgs(pokemonEntity, "blockPosition")).immutable();
            List<BlockPos> ore = new ArrayList<>(task.oreTargets);
            ore.sort(Comparator.comparingDouble(pos -> pos.distSqr(worker)));
            task.plan = OreExcavationPlanner.vein(
                    serverLevel, worker, (BlockPos) task.startPos, ore, task.directionX, task.directionZ,
                    task.sideX, task.sideZ);
            task.sliceIndex = 0;
            task.blockIndex = 0;
            task.sliceClearTicks = 0;
            task.accessPassagePrepared = false;
            task.accessPassageSteps = 0;
            if (task.escapeStand != null && !task.plan.steps().isEmpty()) {
                task.miningStand = task.escapeStand;
                task.miningStandOre = (BlockPos) tunnelBlockPosition(task, 0, 0);
                task.escapeStand = null;
                task.oreRoutePhase = OreRoutePhase.FOLLOW_PATH;
            } else {
                task.miningStand = null;
                task.miningStandOre = null;
                task.oreRoutePhase = OreRoutePhase.SELECT_STAND;
            }
            task.resetApproachTracking();
            task.state = TunnelJobService.Phase.MOVE_TO_FACE;
            return;
        }

        task.sliceIndex++;
        task.blockIndex = 0;
        task.sliceClearTicks = 0;
        task.resetApproachTracking();
        task.state = TunnelJobService.Phase.MOVE_TO_FACE;
    }

    private void stopTunnelTask(UUID playerUuid, Object player, Object pokemonEntity, String message) {
        SurvivalActionTasks.TunnelTask removed = null;
        if (pokemonEntity != null) {
            try {
                UUID worker = (UUID) invokeNoArgs(pokemonEntity, "getUUID");
                removed = tunnelJobs.remove(worker);
                WorkerChunkTicketService.release(worker);
            } catch (Throwable ignored) {
                // If the worker cannot be resolved, nothing is removed.
            }
        } else {
            SurvivalActionTasks.TunnelTask task = firstTunnelTask(playerUuid);
            if (task != null) {
                removed = tunnelJobs.remove(task.pokemonUuid);
                WorkerChunkTicketService.release(task.pokemonUuid);
            }
        }
        emergencyDeliverOreLoot(player, removed);

        if (pokemonEntity != null) {
            stopNavigationSafely(pokemonEntity);
        }
        if (player != null && message != null && !message.isBlank()) {
            safeSendMessage(player, message);
        }
    }

    private Object tunnelStandPosition(SurvivalActionTasks.TunnelTask task) throws Exception {
        if (task.plan == null || task.sliceIndex < 0 || task.sliceIndex >= task.plan.steps().size()) {
            return offsetBlockPos(task.startPos,
                    task.directionX * task.sliceIndex - task.directionX, 0,
                    task.directionZ * task.sliceIndex - task.directionZ);
        }
        return staircaseOffsetPosition(task, task.plan.steps().get(task.sliceIndex).stand());
    }

    private Object tunnelCurrentBlockPosition(SurvivalActionTasks.TunnelTask task) throws Exception {
        return tunnelBlockPosition(task, task.sliceIndex, task.blockIndex);
    }

    private Object tunnelBlockPosition(SurvivalActionTasks.TunnelTask task, int sliceIndex, int blockIndex) throws Exception {
        if (task.plan == null || sliceIndex < 0 || sliceIndex >= task.plan.steps().size()) {
            int sideOffset = blockIndex % task.width;
            int heightOffset = blockIndex / task.width;
            return offsetBlockPos(task.startPos,
                    task.directionX * sliceIndex + task.sideX * sideOffset, heightOffset,
                    task.directionZ * sliceIndex + task.sideZ * sideOffset);
        }
        List<TunnelExcavationPlan.Offset> blocks = task.plan.steps().get(sliceIndex).blocks();
        if (blockIndex < 0 || blockIndex >= blocks.size()) {
            return staircaseOffsetPosition(task, blocks.get(0));
        }
        return staircaseOffsetPosition(task, blocks.get(blockIndex));
    }

    private int firstNonAirTunnelBlockIndex(Object level, SurvivalActionTasks.TunnelTask task, int sliceIndex) throws Exception {
        if (sliceIndex < 0) {
            return -1;
        }
        for (int index = 0;
             index < TunnelPlanRules.blockCount(task.plan, sliceIndex, task.width, task.height);
             index++) {
            Object pos = tunnelBlockPosition(task, sliceIndex, index);
            Object state = getBlockState(level, pos);
            if (!Boolean.TRUE.equals(invokeNoArgs(state, "isAir"))) {
                return index;
            }
        }
        return -1;
    }

    private Object staircaseOffsetPosition(SurvivalActionTasks.TunnelTask task, TunnelExcavationPlan.Offset offset)
            throws Exception {
        return offsetBlockPos(task.startPos,
                task.directionX * offset.forward() + task.sideX * offset.side(),
                -offset.down(),
                task.directionZ * offset.forward() + task.sideZ * offset.side());
    }

    private String tunnelUnsafeReason(Object level, Object pos, Object state) throws Exception {
        Object blockEntity = invokeCompatibleOneArg(level, "getBlockEntity", pos);
        String id = blockId(state);
        String directReason = TunnelSafetyRules.unsafeReason(blockEntity != null, id);
        if (directReason != null) {
            return directReason;
        }

        for (int[] offset : List.of(new int[]{1, 0, 0}, new int[]{-1, 0, 0}, new int[]{0, 1, 0},
                new int[]{0, -1, 0}, new int[]{0, 0, 1}, new int[]{0, 0, -1})) {
            Object neighborPos = offsetBlockPos(pos, offset[0], offset[1], offset[2]);
            Object neighborState = getBlockState(level, neighborPos);
            String neighborId = blockId(neighborState).toLowerCase(Locale.ROOT);
            if (neighborId.endsWith(":lava") || neighborId.contains("flowing_lava")) {
                return "breaking this block would expose lava.";
            }
        }
        return null;
    }

    private String staircaseUnsafeReason(Object level, SurvivalActionTasks.TunnelTask task) throws Exception {
        Object floor = tunnelBlockPosition(task, task.sliceIndex, 0);
        int floorY = ((Number) invokeNoArgs(floor, "getY")).intValue();
        int minimumY = ((Number) invokeNoArgs(level, "getMinBuildHeight")).intValue();
        if (floorY - 1 < minimumY) {
            return "the route reached the world's minimum build height.";
        }

        Object border = invokeNoArgs(level, "getWorldBorder");
        Object withinBorder = border == null ? Boolean.TRUE : invokeCompatibleOneArg(border, "isWithinBounds", floor);
        if (Boolean.FALSE.equals(withinBorder)) {
            return "the next step lies outside the world border.";
        }

        for (int block = 0;
             block < TunnelPlanRules.blockCount(task.plan, task.sliceIndex, task.width, task.height);
             block++) {
            Object planned = tunnelBlockPosition(task, task.sliceIndex, block);
            int[][] neighbours = {{0, 0, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, 1, 0}, {0, -1, 0}};
            for (int[] delta : neighbours) {
                Object nearby = offsetBlockPos(planned, delta[0], delta[1], delta[2]);
                String nearbyId = blockId(getBlockState(level, nearby));
                if (nearbyId.contains("lava")) {
                    return "lava was detected beside the planned route.";
                }
                if (nearbyId.equals("minecraft:water") || nearbyId.contains("waterlogged")) {
                    return "water was detected beside the planned route.";
                }
            }
        }

        boolean supportFound = false;
        for (int drop = 1; drop <= tunnelStaircases.unsafeDropHeight() + 1; drop++) {
            Object below = offsetBlockPos(floor, 0, -drop, 0);
            Object belowState = getBlockState(level, below);
            if (Boolean.TRUE.equals(invokeNoArgs(belowState, "isAir"))) {
                continue;
            }
            String id = blockId(belowState);
            if (!id.contains("water") && !id.contains("lava")) {
                supportFound = true;
            }
            break;
        }
        return supportFound ? null : "the next step opens above an unsafe drop.";
    }

    private boolean canPlayerBreakTunnelBlock(Object player, Object level, Object pos, Object state) {
        try {
            for (Method method : level.getClass().getMethods()) {
                if (!method.getName().equals("mayInteract") || method.getParameterCount() != 2) {
                    continue;
                }
                Class<?>[] parameters = method.getParameterTypes();
                if (parameters[0].isAssignableFrom(player.getClass()) && parameters[1].isAssignableFrom(pos.getClass())) {
                    Object allowed = method.invoke(level, player, pos);
                    if (allowed instanceof Boolean value && !value) {
                        return false;
                    }
                    break;
                }
            }
        } catch (Throwable ignored) {
            // The break event is still consulted below.
        }
        try {
            Class<?> eventClass = Class.forName("net.neoforged.neoforge.event.level.BlockEvent$BreakEvent");
            Object event = null;
            for (Constructor<?> constructor : eventClass.getConstructors()) {
                Class<?>[] parameters = constructor.getParameterTypes();
                if (parameters.length != 4) {
                    continue;
                }
                Object[] arguments = {level, pos, state, player};
                boolean compatible = true;
                for (int index = 0; index < parameters.length; index++) {
                    if (arguments[index] != null && !parameters[index].isAssignableFrom(arguments[index].getClass())) {
                        compatible = false;
                        break;
                    }
                }
                if (compatible) {
                    event = constructor.newInstance(arguments);
                    break;
                }
            }
            if (event == null) {
                return true;
            }

            Class<?> neoForgeClass = Class.forName("net.neoforged.neoforge.common.NeoForge");
            Object eventBus = neoForgeClass.getField("EVENT_BUS").get(null);
            Method post = findCompatibleOneArgMethod(eventBus.getClass(), "post", event);
            post.invoke(eventBus, event);
            try {
                return !Boolean.TRUE.equals(invokeNoArgs(event, "isCanceled"));
            } catch (Throwable noCancelableFlag) {
                return true;
            }
        } catch (Throwable ignored) {
            return true;
        }
    }

    private double tunnelStaminaCost(Object pokemon, double hardness) throws Exception {
        double base = DestructiveJobService.tunnelBaseStamina(hardness,
                tuning.tunnelStaminaPerHardness(), tuning.tunnelMinimumStaminaCost(),
                tuning.tunnelMaximumStaminaCost());
        return effectiveStaminaCost(pokemon, base);
    }

    private Object createBlockPos(int x, int y, int z) throws Exception {
        Class<?> blockPosClass = Class.forName("net.minecraft.core.BlockPos");
        return blockPosClass.getConstructor(int.class, int.class, int.class).newInstance(x, y, z);
    }

    private Object offsetBlockPos(Object pos, int x, int y, int z) throws Exception {
        return pos.getClass().getMethod("offset", int.class, int.class, int.class).invoke(pos, x, y, z);
    }

    private Object getBlockState(Object level, Object pos) throws Exception {
        return findCompatibleOneArgMethod(level.getClass(), "getBlockState", pos).invoke(level, pos);
    }

    private Object invokeCompatibleOneArg(Object target, String methodName, Object argument) throws Exception {
        Method method = findCompatibleOneArgMethod(target.getClass(), methodName, argument);
        return method.invoke(target, argument);
    }

    private double getBlockDestroySpeed(Object state, Object level, Object pos) throws Exception {
        for (Method method : state.getClass().getMethods()) {
            if (!method.getName().equals("getDestroySpeed") || method.getParameterCount() != 2) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters[0].isAssignableFrom(level.getClass()) && parameters[1].isAssignableFrom(pos.getClass())) {
                return ((Number) method.invoke(state, level, pos)).doubleValue();
            }
        }
        throw new NoSuchMethodException("BlockState.getDestroySpeed(level,pos)");
    }

    private String blockId(Object state) throws Exception {
        Object block = invokeNoArgs(state, "getBlock");
        Class<?> registries = Class.forName("net.minecraft.core.registries.BuiltInRegistries");
        Object blockRegistry = registries.getField("BLOCK").get(null);
        Method getKey = findCompatibleOneArgMethod(blockRegistry.getClass(), "getKey", block);
        return String.valueOf(getKey.invoke(blockRegistry, block)).toLowerCase(Locale.ROOT);
    }

    private void playTunnelBlockHitEffectSafely(Object pokemonEntity, Object level, Object pos, Object state) {
        if (!config.enableParticles() && !config.enableSound()) {
            return;
        }
        try {
            Class<?> blockClass = Class.forName("net.minecraft.world.level.block.Block");
            Method getStateId = null;
            for (Method method : blockClass.getMethods()) {
                if (!method.getName().equals("getId") || method.getParameterCount() != 1) {
                    continue;
                }
                if (method.getParameterTypes()[0].isAssignableFrom(state.getClass())) {
                    getStateId = method;
                    break;
                }
            }
            if (getStateId == null) {
                throw new NoSuchMethodException("Block.getId(BlockState)");
            }

            int stateId = ((Number) getStateId.invoke(null, state)).intValue();
            for (Method method : level.getClass().getMethods()) {
                if (!method.getName().equals("levelEvent") || method.getParameterCount() != 4) {
                    continue;
                }
                Class<?>[] parameters = method.getParameterTypes();
                if ((parameters[1] == int.class || parameters[1] == Integer.class)
                        && parameters[2].isAssignableFrom(pos.getClass())
                        && (parameters[3] == int.class || parameters[3] == Integer.class)) {
                    method.invoke(level, null, 2001, pos, stateId);
                    return;
                }
            }
        } catch (Throwable ignored) {
            try {
                double x = ((Number) invokeNoArgs(pos, "getX")).doubleValue() + 0.5D;
                double y = ((Number) invokeNoArgs(pos, "getY")).doubleValue() + 0.5D;
                double z = ((Number) invokeNoArgs(pos, "getZ")).doubleValue() + 0.5D;
                spawnParticles(pokemonEntity, "POOF", x, y, z, 4, 0.25D, 0.25D, 0.25D, 0.02D);
            } catch (Throwable ignored2) {
                // Hit feedback is best-effort; failures are ignored.
            }
        }
    }

    private boolean breakTunnelBlockWithVirtualPickaxe(Object level, Object pos, Object state, Object pokemonEntity, Object player, String toolItemId) {
        // This overload mines without Fortune and with no carried list, so drops are spawned at
        // the block.
        return breakTunnelBlockWithVirtualPickaxe(level, pos, state, pokemonEntity, player, toolItemId, 0, null);
    }

    private boolean breakTunnelBlockWithVirtualPickaxe(Object level, Object pos, Object state, Object pokemonEntity, Object player, String toolItemId, int fortuneLevel, List<Object> carriedLoot) {
        try {
            Object blockEntity = invokeCompatibleOneArg(level, "getBlockEntity", pos);
            Object toolStack = createItemStackById(toolItemId, 1);
            // The enchantment goes onto the virtual tool before getDrops runs, so Fortune can
            // change the drop count.
            if (fortuneLevel > 0) applyFortuneToTool(level, toolStack, fortuneLevel);

            Object drops = null;
            Class<?> blockClass = Class.forName("net.minecraft.world.level.block.Block");
            for (Method method : blockClass.getMethods()) {
                // Only the static six-argument getDrops overload is used. An
                // IllegalArgumentException means the argument types don't fit that overload, so
                // the next one is tried. If none fits, drops stays null and the block is still
                // removed with nothing dropped.
                if (!method.getName().equals("getDrops") || method.getParameterCount() != 6 || (method.getModifiers() & Modifier.STATIC) == 0) {
                    continue;
                }
                try {
                    drops = method.invoke(null, state, level, pos, blockEntity, player, toolStack);
                    break;
                } catch (IllegalArgumentException ignored) {
                }
            }

            // Passing false to destroyBlock stops the level from spawning its own drops. The drops
            // were already computed from the state and block entity read before removal, so the
            // block is not looted twice.
            boolean destroyed = false;
            for (Method method : level.getClass().getMethods()) {
                if (!method.getName().equals("destroyBlock") || method.getParameterCount() < 2) continue;
                Class<?>[] parameters = method.getParameterTypes();
                if (!parameters[0].isAssignableFrom(pos.getClass()) || !(parameters[1] == boolean.class || parameters[1] == Boolean.class)) {
                    continue;
                }
                Object result;
                // The three-argument form is used only when the Pokemon entity fits the third
                // parameter. Other three-argument overloads are skipped rather than called with a
                // mismatched argument.
                if (method.getParameterCount() == 3 && parameters[2].isAssignableFrom(pokemonEntity.getClass())) {
                    result = method.invoke(level, pos, false, pokemonEntity);
                } else if (method.getParameterCount() == 2) {
                    result = method.invoke(level, pos, false);
                } else {
                    continue;
                }
                // A destroyBlock result that is not a Boolean counts as success. Only an explicit
                // false aborts before any drops are handled.
                destroyed = !(result instanceof Boolean value) || value;
                break;
            }
            if (!destroyed) return false;

            if (drops instanceof Iterable<?> iterable) {
                // With a carried-loot list, non-empty drops are collected for later delivery
                // instead of being popped into the world at the block position.
                if (carriedLoot != null) {
                    for (Object stack : iterable) {
                        if (stack != null && !isItemStackEmpty(stack)) carriedLoot.add(stack);
                    }
                    return true;
                }
                Method popResource = null;
                for (Method method : blockClass.getMethods()) {
                    if (method.getName().equals("popResource")
                            && method.getParameterCount() == 3
                            && (method.getModifiers() & Modifier.STATIC) != 0) {
                        popResource = method;
                        break;
                    }
                }
                if (popResource != null) {
                    for (Object stack : iterable) {
                        if (stack != null && !isItemStackEmpty(stack)) popResource.invoke(null, level, pos, stack);
                    }
                }
            }
            return true;
        } catch (Throwable error) {
            System.err.println("[Cobblemon Field Survival] Could not mine a tunnel block safely.");
            error.printStackTrace();
            return false;
        }
    }

    private void applyFortuneToTool(Object level, Object toolStack, int fortuneLevel) {
        try {
            Object registryAccess = invokeNoArgs(level, "registryAccess");
            Class<?> registries = Class.forName("net.minecraft.core.registries.Registries");
            Object enchantmentRegistryKey = registries.getField("ENCHANTMENT").get(null);
            Object lookup = invokeCompatibleOneArg(registryAccess, "lookupOrThrow", enchantmentRegistryKey);
            Class<?> enchantments = Class.forName("net.minecraft.world.item.enchantment.Enchantments");
            Object fortuneKey = enchantments.getField("FORTUNE").get(null);
            Object holder = invokeCompatibleOneArg(lookup, "getOrThrow", fortuneKey);
            for (Method method : toolStack.getClass().getMethods()) {
                if (method.getName().equals("enchant") && method.getParameterCount() == 2) {
                    method.invoke(toolStack, holder, fortuneLevel);
                    return;
                }
            }
        } catch (Throwable error) {
            FailureDiagnostics.warn("ore-fortune-tool", "Applying Ore Mining Fortune", error);
        }
    }

    private Object createItemStackById(String itemId, int count) throws Exception {
        Class<?> resourceClass = Class.forName("net.minecraft.resources.ResourceLocation");
        Object id;
        try {
            id = resourceClass.getMethod("parse", String.class).invoke(null, itemId);
        } catch (NoSuchMethodException missingParse) {
            String[] split = itemId.split(":", 2);
            id = resourceClass.getMethod("fromNamespaceAndPath", String.class, String.class)
                    .invoke(null, split.length == 2 ? split[0] : "minecraft", split.length == 2 ? split[1] : split[0]);
        }
        Class<?> registries = Class.forName("net.minecraft.core.registries.BuiltInRegistries");
        Object registry = registries.getField("ITEM").get(null);
        Object item = findCompatibleOneArgMethod(registry.getClass(), "get", id).invoke(registry, id);
        Class<?> stackClass = Class.forName("net.minecraft.world.item.ItemStack");
        for (Constructor<?> constructor : stackClass.getConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            if (parameters.length == 2 && parameters[0].isAssignableFrom(item.getClass())
                    && (parameters[1] == int.class || parameters[1] == Integer.class)) {
                return constructor.newInstance(item, count);
            }
        }
        // Reached only when no (item, int) constructor accepts the looked-up item. Callers must
        // handle the exception.
        throw new NoSuchMethodException("ItemStack(ItemLike-compatible,int)");
    }

    // ------------------------------------------------------------------
    // Field-action tasks
    // ------------------------------------------------------------------

    private void processForageTasksSafely(Object server) {
        if (forageJobs.isEmpty()) {
            return;
        }

        // Iterate over a snapshot so jobs can be removed inside the loop.
        try {
        for (ForageJobService.OwnedJob<SurvivalActionTasks.ForageTask> jobEntry : forageJobs.ownedSnapshot()) {
            UUID playerUuid = jobEntry.ownerUuid();
            SurvivalActionTasks.ForageTask task = jobEntry.job();
            try {
            Object player = findPlayerByUuid(server, playerUuid);
            if (player == null) {
                // An owner who is offline cannot receive a message, so the job is dropped
                // silently.
                forageJobs.remove(playerUuid);
                continue;
            }

            Object pokemonEntity = findOwnedPartyPokemonEntity(player, task.pokemonUuid);
            if (pokemonEntity == null || !sameLevel(player, pokemonEntity)) {
                forageJobs.remove(playerUuid);
                if (task.loot != null && !isItemStackEmpty(task.loot)) {
                    // Carried loot is handed over from the player's own position because the
                    // Pokemon entity is gone or in another level.
                    deliverForageLoot(player, player, task.loot);
                    task.loot = null;
                }
                safeSendMessage(player, "Foraging stopped because the Pokemon is no longer sent out nearby.");
                continue;
            }

            Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
            if (pokemon == null || invokeBoolean(pokemon, "isFainted") || PokemonStaminaAccess.exhausted(pokemon) || !isForageType(pokemon)) {
                forageJobs.remove(playerUuid);
                safeSendMessage(player, "Foraging stopped because the Pokemon can no longer continue.");
                continue;
            }

            // Stop the job once the Pokemon is too far from its owner and hand
            // any carried loot straight to the owner.
            final double forageDistanceCap = 48.0;
            // The check compares squared distances, so the 48-block cap is 2304 here.
            if (distanceSquared(player, pokemonEntity) > forageDistanceCap * forageDistanceCap) {
                forageJobs.remove(playerUuid);
                stopNavigationSafely(pokemonEntity);
                if (task.loot != null && !isItemStackEmpty(task.loot)) {
                    deliverForageLoot(player, player, task.loot);
                    task.loot = null;
                }
                safeSendMessage(player,
                        pokemonName(pokemonEntity) + " wandered too far away, so Forage was stopped.");
                continue;
            }

            switch (task.state) {
                case SEARCH_SPOT -> processForageSearch(player, pokemonEntity, task);
                case GO_SPOT -> processForageMove(player, pokemonEntity, pokemon, task);
                case FORAGING -> processForageGather(player, pokemonEntity, pokemon, task);
                case RETURN_OWNER -> processForageReturn(playerUuid, player, pokemonEntity, pokemon, task);
                default -> {
                }
            }
            } catch (Throwable taskError) {
                // Isolate a single broken forage task so it cannot stop the
                // loop for every other active forage job.
                forageJobs.remove(playerUuid);
                // The player and Pokemon are looked up again here because the references from the
                // try block are out of scope. The job is removed first, so a task that keeps
                // throwing is not retried every tick.
                Object failedPlayer = findPlayerByUuid(server, playerUuid);
                Object failedPokemon = failedPlayer == null ? null : findOwnedPartyPokemonEntity(failedPlayer, task.pokemonUuid);
                if (failedPokemon != null) stopNavigationSafely(failedPokemon);
                // The stack trace is printed only when the tracker reports the first failure on
                // the integration channel, so repeated failures don't flood the log.
                if (failureReports.first(FailureReportTracker.Channel.INTEGRATION)) {
                    System.err.println("[Cobblemon Field Survival] A forage task failed and was stopped safely.");
                    taskError.printStackTrace();
                }
            }
        }
        } catch (Throwable error) {
            if (failureReports.first(FailureReportTracker.Channel.INTEGRATION)) {
                System.err.println("[Cobblemon Field Survival] Forage loop failed.");
                error.printStackTrace();
            }
        }
    }

    private void processForageSearch(Object player, Object pokemonEntity, SurvivalActionTasks.ForageTask task) throws Exception {
        // While waiting between searches, the Pokemon follows the owner only beyond 10 blocks, so
        // it doesn't hover right next to the player.
        if (task.retryTicks > 0) {
            task.retryTicks--;
            if (distanceSquared(player, pokemonEntity) > 10.0 * 10.0) {
                moveForageTowardEntity(task, pokemonEntity, player, 0.8);
            }
            return;
        }

        Object target = findForageSpot(player, pokemonEntity, task, tuning.forageSearchRadius());
        // A null target while the scan is still incomplete means the search is not finished. It
        // resumes next tick, and nothing counts as a failure yet.
        if (target == null && !task.forageScanComplete) return;
        if (target == null) {
            // The scan flag is cleared and the search waits 40 ticks before scanning again. The
            // "nothing nearby" message is sent once per streak and reset when a spot is found.
            task.forageScanComplete = false;
            task.retryTicks = 40;
            if (!task.noSpotAnnounced) {
                task.noSpotAnnounced = true;
                safeSendMessage(player, pokemonName(pokemonEntity) + " cannot find flowers, bushes, crops, mushrooms, or other forage nearby. No stamina will be spent while searching.");
            }
            if (distanceSquared(player, pokemonEntity) > 6.0 * 6.0) movePokemonTowardEntity(pokemonEntity, player, 0.8);
            else stopNavigationSafely(pokemonEntity);
            return;
        }
        task.noSpotAnnounced = false;
        task.forageScanComplete = false;
        task.targetPos = target;
        task.state = ForageJobService.Phase.GO_SPOT;
        moveForageTowardBlock(task, pokemonEntity, target,
                (tuning.forageMoveSpeed() * forageMoveMultiplier(invokeNoArgs(pokemonEntity, "getPokemon"))));
        // The patch number shown is one-based: with 0 patches inspected and 3 per trip it reads
        // "1/3".
        safeSendActionBar(player, staminaLine(pokemonEntity, "Walking to forage patch " + (task.spotsInspected + 1) + "/" + tuning.forageSpotsPerTrip(), getSurvivalStamina(invokeNoArgs(pokemonEntity, "getPokemon"))));
    }

    private void processForageMove(Object player, Object pokemonEntity, Object pokemon, SurvivalActionTasks.ForageTask task) throws Exception {
        Object level = invokeNoArgs(pokemonEntity, "level");
        // If the target block is gone or no longer forageable, the task returns to searching after
        // a short 10-tick delay instead of walking to a dead spot.
        if (task.targetPos == null || !isForageCandidate(level, task.targetPos)) {
            task.targetPos = null;
            task.state = ForageJobService.Phase.SEARCH_SPOT;
            task.retryTicks = 10;
            return;
        }

        moveForageTowardBlock(task, pokemonEntity, task.targetPos,
                (tuning.forageMoveSpeed() * forageMoveMultiplier(pokemon)));
        // The reach distance is squared to match distanceSquaredToBlock.
        if (distanceSquaredToBlock(pokemonEntity, task.targetPos) <= tuning.forageReachedDistance() * tuning.forageReachedDistance()) {
            stopNavigationSafely(pokemonEntity);
            facePokemonTowardBlock(pokemonEntity, task.targetPos);
            task.state = ForageJobService.Phase.FORAGING;
            int inspectMin = tuning.forageInspectMinTicks();
            int inspectMax = tuning.forageInspectMaxTicks();
            // The inspection length is drawn between the configured minimum and maximum and scaled
            // by the Pokemon's work speed.
            task.timer = CollectionJobService.inspectionTicks(inspectMin, inspectMax, forageWorkSpeed(pokemon));
            task.particleTimer = 0;
            task.animationTimer = 0;
            // The reached spot is recorded as visited before foraging starts.
            task.visitedTargets.add(task.targetPos);
            // Animation failures are ignored so a model without these animations can still forage.
            try { playMoveModelAnimation(pokemonEntity, List.of("forage", "eat", "physical", "status", "special")); } catch (Throwable ignored) {}
            double stamina = getSurvivalStamina(pokemon);
            safeSendActionBar(player, staminaLine(pokemonEntity, "Inspecting patch " + (task.spotsInspected + 1) + "/" + tuning.forageSpotsPerTrip(), stamina));
        }
    }

    private void processForageGather(Object player, Object pokemonEntity, Object pokemon, SurvivalActionTasks.ForageTask task) throws Exception {
        stopNavigationSafely(pokemonEntity);
        if (task.targetPos != null) {
            facePokemonTowardBlock(pokemonEntity, task.targetPos);
        }
        task.timer = ForageJobService.tickTimer(task.timer);
        task.particleTimer = ForageJobService.incrementTimer(task.particleTimer);
        task.animationTimer = ForageJobService.incrementTimer(task.animationTimer);
        // The move animation replays every 30 ticks while gathering, and particles appear every 8
        // ticks when enabled.
        if (task.animationTimer >= 30) {
            task.animationTimer = 0;
            try { playMoveModelAnimation(pokemonEntity, List.of("forage", "eat", "physical", "status", "special")); } catch (Throwable ignored) {}
        }

        if (config.enableParticles() && task.particleTimer >= 8) {
            task.particleTimer = 0;
            double x;
            double y;
            double z;
            if (task.targetPos != null) {
                // Particles sit at the block's horizontal centre (+0.5) and just above its base
                // (+0.65).
                x = ((Number) invokeNoArgs(task.targetPos, "getX")).doubleValue() + 0.5;
                y = ((Number) invokeNoArgs(task.targetPos, "getY")).doubleValue() + 0.65;
                z = ((Number) invokeNoArgs(task.targetPos, "getZ")).doubleValue() + 0.5;
            } else {
                x = invokeDouble(pokemonEntity, "getX");
                y = invokeDouble(pokemonEntity, "getY") + entityHeight(pokemonEntity) * 0.35;
                z = invokeDouble(pokemonEntity, "getZ");
            }
            spawnParticles(pokemonEntity, "COMPOSTER", x, y, z, 3, 0.25, 0.2, 0.25, 0.015);
            if (ThreadLocalRandom.current().nextInt(4) == 0) {
                spawnParticles(pokemonEntity, "HAPPY_VILLAGER", x, y + 0.15, z, 1, 0.18, 0.18, 0.18, 0.0);
            }
        }

        if (task.timer > 0) return;

        task.spotsInspected++;
        // Loot is rolled only after the last patch of the trip. Earlier patches just lead to the
        // next search 8 ticks later.
        if (task.spotsInspected < tuning.forageSpotsPerTrip()) {
            task.targetPos = null;
            task.state = ForageJobService.Phase.SEARCH_SPOT;
            task.retryTicks = 8;
            safeSendActionBar(player, staminaLine(pokemonEntity, "Searching for patch " + (task.spotsInspected + 1) + "/" + tuning.forageSpotsPerTrip(), getSurvivalStamina(pokemon)));
            return;
        }

        FieldContribution forageContribution = ProfessionEngine.contribution(pokemon, FieldRole.FARMING, tickCounter);
        // A missing or negative farming contribution counts as zero skill for the loot roll.
        double forageSkill = forageContribution == null ? 0.0 : Math.max(0.0, forageContribution.conditionedBeforeTeam());
        task.loot = ForagingLootTable.roll(progressionBonusRolls(pokemon, progression.forageMaximumBonusRolls()),
                forageSkill);
        // An empty roll resets the whole trip without charging stamina, and the next search waits
        // 40 ticks.
        if (task.loot == null || isItemStackEmpty(task.loot)) {
            task.loot = null;
            task.targetPos = null;
            task.spotsInspected = 0;
            task.visitedTargets.clear();
            task.state = ForageJobService.Phase.SEARCH_SPOT;
            task.retryTicks = 40;
            safeSendMessage(player, pokemonName(pokemonEntity) + " searched successfully, but the forage loot table could not create an item. No stamina was spent. Check latest.log or the foraging loot JSON.");
            safeSendActionBar(player, staminaLine(pokemonEntity, "Loot-table error — no stamina spent", getSurvivalStamina(pokemon)));
            return;
        }

        double stamina = getSurvivalStamina(pokemon);
        double forageCost = effectiveStaminaCost(pokemon, tuning.forageStaminaCost())
                * FieldMastery.staminaMultiplier(pokemon, FieldMastery.Type.FORAGING);
        // The 1e-9 tolerance lets stamina exactly equal to the cost pass despite floating-point
        // rounding. The check runs before any deduction, so a failed trip costs nothing.
        if (config.staminaEnabled() && stamina + 1.0e-9 < forageCost) {
            UUID playerUuid = (UUID) invokeNoArgs(player, "getUUID");
            forageJobs.remove(playerUuid);
            safeSendMessage(player, pokemonName(pokemonEntity) + " found forage, but became too tired to carry it back. No stamina was removed.");
            safeSendActionBar(player, staminaLine(pokemonEntity, "Exhausted", stamina));
            return;
        }
        if (config.staminaEnabled()) {
            // Stamina is clamped at zero after the deduction.
            stamina = Math.max(0.0, stamina - forageCost);
            setSurvivalStamina(pokemon, stamina);
        }
        task.state = ForageJobService.Phase.RETURN_OWNER;
        moveForageTowardEntity(task, pokemonEntity, player, 1.0);
        safeSendActionBar(player, staminaLine(pokemonEntity, "Returning with forage", stamina));
    }

    private void processForageReturn(UUID playerUuid, Object player, Object pokemonEntity, Object pokemon, SurvivalActionTasks.ForageTask task) throws Exception {
        moveForageTowardEntity(task, pokemonEntity, player, 1.0);
        // Loot is delivered only within 3 blocks of the owner. Until then the Pokemon keeps
        // pathing back each tick.
        if (distanceSquared(player, pokemonEntity) <= 3.0 * 3.0) {
            stopNavigationSafely(pokemonEntity);
            String itemName = task.loot == null ? "nothing" : itemStackName(task.loot);
            if (task.loot != null && !isItemStackEmpty(task.loot)) {
                deliverForageLoot(player, pokemonEntity, task.loot);
                Object companion = forageCompanionSeed(foragingStackId(task.loot));
                // The companion seed is an extra stack on top of the rolled loot, given only when
                // the harvested item maps to a seed.
                if (companion != null && !isItemStackEmpty(companion)) deliverForageLoot(player, pokemonEntity, companion);
                FieldMastery.award(pokemon, FieldMastery.Type.FORAGING, 18.0);
                grantTutorial(player, "action_forage");
                playForageLootSound(pokemonEntity);
                safeSendMessage(player, pokemonName(pokemonEntity) + " searched " + tuning.forageSpotsPerTrip() + " vegetation patches and brought back " + itemName + ".");
                System.out.println("[Cobblemon Field Survival] Forage delivered " + itemName + " for player " + playerUuid + ".");
            } else {
                safeSendMessage(player, pokemonName(pokemonEntity) + " returned without usable forage. No additional stamina was spent.");
            }

            // Stamina was already charged when the loot was found. This check only decides whether
            // another trip may start.
            double stamina = getSurvivalStamina(pokemon);
            double forageCost = effectiveStaminaCost(pokemon, tuning.forageStaminaCost())
                    * FieldMastery.staminaMultiplier(pokemon, FieldMastery.Type.FORAGING);
            if (config.staminaEnabled() && stamina + 1.0e-9 < forageCost) {
                forageJobs.remove(playerUuid);
                safeSendMessage(player, pokemonName(pokemonEntity) + " is too tired to begin another forage trip.");
                safeSendActionBar(player, staminaLine(pokemonEntity, "Forage complete", stamina));
                return;
            }

            task.loot = null;
            task.targetPos = null;
            task.spotsInspected = 0;
            task.visitedTargets.clear();
            task.state = ForageJobService.Phase.SEARCH_SPOT;
            // A fresh trip starts from zero patches with a cleared visited set after 20 ticks.
            task.retryTicks = 20;
            safeSendActionBar(player, staminaLine(pokemonEntity, "Searching again", stamina));
        }
    }

    private Object forageCompanionSeed(String harvestedId) {
        String seedId = ForageTargetRules.companionSeedId(harvestedId);
        // Returns null when the item has no companion seed or the seed stack cannot be built.
        if (seedId == null) return null;
        try {
            return createItemStackById(seedId, 1);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private String foragingStackId(Object stack) {
        if (stack instanceof ItemStack itemStack) {
            return BuiltInRegistries.ITEM.getKey(itemStack.getItem()).toString();
        }
        // A non-ItemStack yields an empty id rather than throwing.
        return "";
    }

	/**
	 * Picks a random forage block near the player, spreading the scan over several calls. Returns
	 * null while the scan is still running. Once the scan ends it returns the chosen block, or
	 * null if no block qualified, and resets the scan state.
	 */
	private Object findForageSpot(Object player, Object pokemonEntity, SurvivalActionTasks.ForageTask task, int radius) throws Exception {
		Object level = invokeNoArgs(pokemonEntity, "level");

		// The centre is fixed on the first call, so a scan that spans several calls keeps one grid
		// even if the player moves.
		if (task.forageScanCenter == null) {
			task.forageScanCenter = invokeNoArgs(player, "blockPosition");
		}

		Object center = task.forageScanCenter;
		Method offset = center.getClass().getMethod("offset", int.class, int.class, int.class);

		// Example: radius 4 gives width 9, so 9 * 9 * 8 = 648 indices. With the budget of 512 that
		// takes two calls.
		int width = radius * 2 + 1;
		int total = width * width * 8;
		// The scan is spread over several calls, checking at most this many positions per call.
		int budget = 512;
		int checked = 0;

		while (checked < budget && task.forageScanIndex < total) {
			// The lowest three bits of the index pick the layer and the rest pick the column. All
			// 8 layers of one column are checked before moving to the next column.
			int vertical = task.forageScanIndex % 8;
			int horizontal = task.forageScanIndex / 8;
			int x = (horizontal % width) - radius;
			int z = (horizontal / width) - radius;

			// Only columns inside the circle count, but corner indices still use up the budget.
			if (x * x + z * z <= radius * radius) {
				// Layers run from 3 blocks below the centre to 4 blocks above it.
				Object pos = offset.invoke(center, x, vertical - 3, z);

				// Blocks already in visitedTargets are skipped, so a block is not chosen twice in
				// one task.
				if (!task.visitedTargets.contains(pos) && isForageCandidate(level, pos)) {
					double distance = distanceSquaredToBlock(pokemonEntity, pos);

					// Spots closer than the minimum distance are left out, so the Pokemon always
					// has to walk somewhere.
					if (!(distance < tuning.forageMinTargetDistance() * tuning.forageMinTargetDistance())) {
						task.forageEligibleCount++;

						// Reservoir sampling: every eligible spot has the same chance of being picked.
						if (ThreadLocalRandom.current().nextInt(task.forageEligibleCount) == 0) {
							task.forageSelected = pos;
						}
					}
				}
			}

			checked++;
			task.forageScanIndex++;
		}

		// A partial scan keeps its index, count and current pick so the next call can resume.
		if (task.forageScanIndex < total) {
			return null;
		}

		// The result is read before the state is cleared, so the next scan starts fresh around a
		// new centre.
		Object selected = task.forageSelected;
		task.forageScanIndex = 0;
		task.forageEligibleCount = 0;
		task.forageSelected = null;
		task.forageScanCenter = null;
		task.forageScanComplete = true;
		return selected;
	}

	private boolean isForageCandidate(Object level, Object blockPos) throws Exception {
		// Unloaded chunks count as not a candidate, so the scan never reads blocks from them.
		if (!(level instanceof ServerLevel serverLevel) || !(blockPos instanceof BlockPos pos) || !serverLevel.hasChunkAt(pos)) {
			return false;
		}

		BlockState state = serverLevel.getBlockState(pos);
		String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
		return ForageTargetRules.isCandidateBlock(id);
	}

	private void movePokemonTowardBlock(Object pokemonEntity, Object blockPos, double speed) throws Exception {
		navigation.moveToBlock(pokemonEntity, blockPos, 0.25D, speed, tickCounter, 8L);
	}

	private void moveForageTowardBlock(SurvivalActionTasks.ForageTask task, Object pokemonEntity, Object blockPos, double speed) throws Exception {
		// Navigation is reissued at most once every 8 ticks per task.
		if (tickCounter - task.lastNavigationTick < 8L) {
			return;
		}
		// The tick is recorded before moving, so a move that throws is still throttled.
		task.lastNavigationTick = tickCounter;
		movePokemonTowardBlock(pokemonEntity, blockPos, speed);
	}

	private void moveForageTowardEntity(SurvivalActionTasks.ForageTask task, Object pokemonEntity, Object target, double speed) throws Exception {
		if (tickCounter - task.lastNavigationTick < 8L) {
			return;
		}
		task.lastNavigationTick = tickCounter;
		movePokemonTowardEntity(pokemonEntity, target, speed);
	}

	/**
	 * Sets horizontal velocity straight toward the block centre at the given strength.
	 */
	private void nudgePokemonTowardBlock(Object pokemonEntity, Object blockPos, double strength) throws Exception {
		double targetX = ((Number) invokeNoArgs(blockPos, "getX")).doubleValue() + 0.5D;
		double targetZ = ((Number) invokeNoArgs(blockPos, "getZ")).doubleValue() + 0.5D;
		double dx = targetX - invokeDouble(pokemonEntity, "getX");
		double dz = targetZ - invokeDouble(pokemonEntity, "getZ");
		double horizontal = Math.sqrt(dx * dx + dz * dz);

		// Below this distance the direction cannot be normalised, so the call does nothing.
		if (horizontal < 0.00001D) {
			return;
		}

		// The current vertical velocity is kept so a jump or fall is not cut short. It becomes 0
		// if it can't be read.
		double verticalVelocity = 0.0D;
		try {
			Object velocity = invokeNoArgs(pokemonEntity, "getDeltaMovement");
			verticalVelocity = vectorComponent(velocity, "y");
		} catch (Throwable ignored) {
		}

		// Navigation is stopped first so the pathfinder does not overwrite the velocity set next.
		stopNavigationSafely(pokemonEntity);
		setEntityVelocity(pokemonEntity, dx / horizontal * strength, verticalVelocity, dz / horizontal * strength);
	}

	private void movePokemonTowardEntity(Object pokemonEntity, Object target, double speed) throws Exception {
		navigation.moveToEntity(pokemonEntity, target, speed, tickCounter, 8L);
	}

	private void stopNavigationSafely(Object pokemonEntity) {
		navigation.stop(pokemonEntity);
	}

	private double distanceSquaredToBlock(Object entity, Object blockPos) throws Exception {
		return ActionGeometry.distanceSquaredToBlock(entity, blockPos, 0.25D);
	}

	private double horizontalDistanceSquaredToBlock(Object entity, Object blockPos) throws Exception {
		return ActionGeometry.horizontalDistanceSquaredToBlock(entity, blockPos);
	}

	private double verticalDifferenceToBlock(Object entity, Object blockPos) throws Exception {
		// Uses the same 0.25 height offset as distanceSquaredToBlock.
		double y = ((Number) invokeNoArgs(blockPos, "getY")).doubleValue() + 0.25D;
		return Math.abs(invokeDouble(entity, "getY") - y);
	}

	private boolean oreWithinMiningReach(
			Object pokemonEntity,
			Object blockPos,
			int excavationWidth
	) throws Exception {
		BlockPos worker = (BlockPos) invokeNoArgs(pokemonEntity, "blockPosition");
		int targetX = ((Number) invokeNoArgs(blockPos, "getX")).intValue();
		int targetY = ((Number) invokeNoArgs(blockPos, "getY")).intValue();
		int targetZ = ((Number) invokeNoArgs(blockPos, "getZ")).intValue();
		// The cheap grid check comes first. The spatial profile is only built when it fails.
		boolean gridReach = OreRouteRules.withinBlockReach(
				worker.getX(),
				worker.getY(),
				worker.getZ(),
				targetX,
				targetY,
				targetZ,
				2
		);

		if (gridReach) {
			return true;
		}

		// Lets a large body reach an ore whose block coordinates are out of grid reach but whose
		// surface is within 2 blocks.
		if (pokemonEntity instanceof Entity entity && blockPos instanceof BlockPos target) {
			PokemonSpatialProfile spatial = PokemonSpatialProfile.capture(entity, excavationWidth);
			return spatial.distanceToBlock(target) <= 2.0D;
		}
		return false;
	}

	/**
	 * Same test as oreWithinMiningReach with a reach of 1 instead of 2.
	 */
	private boolean oreWithinPreferredMiningReach(
			Object pokemonEntity,
			Object blockPos,
			int excavationWidth
	) throws Exception {
		BlockPos worker = (BlockPos) invokeNoArgs(pokemonEntity, "blockPosition");
		BlockPos target = (BlockPos) blockPos;
		if (OreRouteRules.withinBlockReach(
				worker.getX(),
				worker.getY(),
				worker.getZ(),
				target.getX(),
				target.getY(),
				target.getZ(),
				1
		)) {
			return true;
		}

		if (pokemonEntity instanceof Entity entity) {
			PokemonSpatialProfile spatial = PokemonSpatialProfile.capture(entity, excavationWidth);
			return spatial.distanceToBlock(target) <= 1.0D;
		}

		return false;
	}

	private boolean isItemStackEmpty(Object stack) {
		try {
			return Boolean.TRUE.equals(invokeNoArgs(stack, "isEmpty"));
		} catch (Throwable ignored) {
			// If the reflective call fails, only null counts as empty.
			return stack == null;
		}
	}

	private String itemStackName(Object stack) {
		try {
			Object hoverName = invokeNoArgs(stack, "getHoverName");
			return String.valueOf(invokeNoArgs(hoverName, "getString"));
		} catch (Throwable ignored) {
			return "foraged supplies";
		}
	}

	/**
	 * Tries, in order: spawning the stack at the Pokemon, then the player's inventory, then a
	 * manual item drop.
	 */
	private void deliverForageLoot(Object player, Object pokemonEntity, Object stack) throws Exception {
		for (Method method : pokemonEntity.getClass().getMethods()) {
			if (!method.getName().equals("spawnAtLocation")) {
				continue;
			}

			Class<?>[] parameters = method.getParameterTypes();
			if (parameters.length == 1 && parameters[0].isAssignableFrom(stack.getClass())) {
				Object result = method.invoke(pokemonEntity, stack);

				// A null result means nothing was spawned, so the search moves on to other
				// overloads.
				if (result != null) {
					return;
				}
			}

			if (
					parameters.length == 2 &&
							parameters[0].isAssignableFrom(stack.getClass()) &&
							(parameters[1] == float.class || parameters[1] == Float.class)
			) {
				// The float is a height offset for the spawned item.
				Object result = method.invoke(pokemonEntity, stack, 0.5F);

				if (result != null) {
					return;
				}
			}
		}

		try {
			Object inventory = invokeNoArgs(player, "getInventory");
			Method add = findCompatibleOneArgMethod(inventory.getClass(), "add", stack);
			Object added = add.invoke(inventory, stack);

			// Only a true result stops here. Any other result falls through to the drop.
			if (Boolean.TRUE.equals(added)) {
				return;
			}
		} catch (Throwable ignored) {
		}

		// Last resort, so the loot is never silently lost.
		dropItemAtPokemonFallback(pokemonEntity, stack);
	}

	private void emergencyDeliverOreLoot(Object player, SurvivalActionTasks.TunnelTask task) {
		// Only ore-mining tasks that carry loot are handled.
		if (player == null || task == null || task.mode != TunnelMode.ORE_MINING || task.carriedLoot.isEmpty()) {
			return;
		}

		// Iterates over a copy, since the list is cleared once every stack has been handled.
		for (Object stack : java.util.List.copyOf(task.carriedLoot)) {
			if (stack == null || isItemStackEmpty(stack)) {
				continue;
			}

			try {
				Object inventory = invokeNoArgs(player, "getInventory");
				Method add = findCompatibleOneArgMethod(inventory.getClass(), "add", stack);
				add.invoke(inventory, stack);
				// The inventory add can leave part of the stack behind. That remainder is dropped
				// at the player.
				if (!isItemStackEmpty(stack)) {
					dropItemAtPokemonFallback(player, stack);
				}
			} catch (Throwable error) {
				try {
					if (!isItemStackEmpty(stack)) {
						dropItemAtPokemonFallback(player, stack);
					}
				} catch (Throwable fallback) {
					FailureDiagnostics.warn(
							"ore-mining-emergency-delivery",
							"Delivering carried Ore Mining loot",
							fallback
					);
				}
			}
		}
		// Cleared even when a delivery failed, so the same loot is never handed out twice.
		task.carriedLoot.clear();
	}

	private void dropItemAtPokemonFallback(Object pokemonEntity, Object stack) throws Exception {
		Object level = invokeNoArgs(pokemonEntity, "level");
		Class<?> itemEntityClass = Class.forName("net.minecraft.world.entity.item.ItemEntity");
		Constructor<?> target = null;

		// Looks for the public constructor taking a level, x, y, z and a stack. Any entity can be
		// the drop site.
		for (Constructor<?> constructor : itemEntityClass.getConstructors()) {
			Class<?>[] parameters = constructor.getParameterTypes();

			if (
					parameters.length == 5 &&
							parameters[0].isAssignableFrom(level.getClass()) &&
							parameters[1] == double.class &&
							parameters[2] == double.class &&
							parameters[3] == double.class &&
							parameters[4].isAssignableFrom(stack.getClass())
			) {
				target = constructor;
				break;
			}
		}

		if (target == null) {
			throw new NoSuchMethodException("ItemEntity(Level,double,double,double,ItemStack)");
		}

		Object itemEntity = target.newInstance(
				level,
				invokeDouble(pokemonEntity, "getX"),
				invokeDouble(pokemonEntity, "getY") + 0.5D,
				invokeDouble(pokemonEntity, "getZ"),
				stack
		);

		Method addFreshEntity = findCompatibleOneArgMethod(level.getClass(), "addFreshEntity", itemEntity);
		addFreshEntity.invoke(level, itemEntity);
	}

	private void playForageLootSound(Object pokemonEntity) {
		try {
			Object level = invokeNoArgs(pokemonEntity, "level");
			Object sound = Class.forName("net.minecraft.sounds.SoundEvents").getField("ITEM_PICKUP").get(null);
			Class<?> soundSourceClass = Class.forName("net.minecraft.sounds.SoundSource");
			Object source = Enum.valueOf(soundSourceClass.asSubclass(Enum.class), "NEUTRAL");

			for (Method method : level.getClass().getMethods()) {
				// Takes the first eight-parameter playSound without checking parameter types. Any
				// failure stays silent.
				if (method.getName().equals("playSound") && method.getParameterCount() == 8) {
					method.invoke(
							level,
							null,
							invokeDouble(pokemonEntity, "getX"),
							invokeDouble(pokemonEntity, "getY"),
							invokeDouble(pokemonEntity, "getZ"),
							sound,
							source,
							0.6F,
							1.1F
					);
					return;
				}
			}
		} catch (Throwable ignored) {
		}
	}

	private void startEmberVisualsSafely(Object pokemonEntity, UUID pokemonUuid, Object player, UUID playerUuid) {
		try {
			facePokemonTowardPlayer(pokemonEntity, player);
			// The Pokemon keeps facing the player for 30 ticks.
			supportVisuals.start(pokemonUuid, playerUuid, tickCounter + EMBER_WINDUP_TICKS);
			playMoveModelAnimation(pokemonEntity, EMBER_ANIMATION_FALLBACKS);
			// The animation mark is recorded only if everything above succeeded.
			visualThrottles.mark(VisualThrottleService.Channel.ANIMATION, pokemonUuid, tickCounter);
		} catch (Throwable error) {
			// Only the first animation failure is printed, so repeated failures do not flood the
			// log.
			if (failureReports.first(FailureReportTracker.Channel.ANIMATION)) {
				System.err.println("[Cobblemon Field Survival] Ember model animation failed; warmth will still start.");
				error.printStackTrace();
			}
		}
	}

	private void startRazorLeafVisualsSafely(Object pokemonEntity, UUID pokemonUuid, Object player, UUID playerUuid) {
		try {
			facePokemonTowardPlayer(pokemonEntity, player);
			supportVisuals.start(pokemonUuid, playerUuid, tickCounter + SHADE_WINDUP_TICKS);
			playMoveModelAnimation(pokemonEntity, RAZOR_LEAF_ANIMATION_FALLBACKS);
			visualThrottles.mark(VisualThrottleService.Channel.ANIMATION, pokemonUuid, tickCounter);
		} catch (Throwable error) {
			if (failureReports.first(FailureReportTracker.Channel.ANIMATION)) {
				System.err.println("[Cobblemon Field Survival] Razor Leaf model animation failed; shade will still start.");
				error.printStackTrace();
			}
		}
	}

	private void startFlyingMoveVisualsSafely(Object pokemonEntity, UUID pokemonUuid, Object player, UUID playerUuid, long facingTicks) {
		try {
			facePokemonTowardPlayer(pokemonEntity, player);
			// Clamped so a zero or negative duration still faces for one tick.
			supportVisuals.start(pokemonUuid, playerUuid, tickCounter + Math.max(1L, facingTicks));
			playMoveModelAnimation(pokemonEntity, FLYING_MOVE_ANIMATION_FALLBACKS);
			visualThrottles.mark(VisualThrottleService.Channel.ANIMATION, pokemonUuid, tickCounter);
		} catch (Throwable error) {
			if (failureReports.first(FailureReportTracker.Channel.ANIMATION)) {
				System.err.println("[Cobblemon Field Survival] Flying move animation failed; mechanics will continue.");
				error.printStackTrace();
			}
		}
	}

	private void startFairyHealVisualsSafely(Object pokemonEntity, UUID pokemonUuid, Object player, UUID playerUuid) {
		try {
			facePokemonTowardPlayer(pokemonEntity, player);
			supportVisuals.start(pokemonUuid, playerUuid, tickCounter + tuning.mendWindupTicks());
			FairyHealingVisuals.beginSharedCast(
					() -> playMoveModelAnimation(pokemonEntity, FairyHealingVisuals.castingAnimations()),
					() -> spawnParticles(
							player,
							FairyHealingVisuals.primaryParticle(),
							invokeDouble(pokemonEntity, "getX"),
							invokeDouble(pokemonEntity, "getY") + entityHeight(pokemonEntity) * 0.55D,
							invokeDouble(pokemonEntity, "getZ"),
							8,
							0.45D,
							0.55D,
							0.45D,
							0.02D
					)
			);
			visualThrottles.mark(VisualThrottleService.Channel.ANIMATION, pokemonUuid, tickCounter);
		} catch (Throwable error) {
			if (failureReports.first(FailureReportTracker.Channel.ANIMATION)) {
				System.err.println("[Cobblemon Field Survival] Fairy healing model animation failed; mechanics will continue.");
				error.printStackTrace();
			}
		}
	}

	private void spawnFairyHealingEffectSafely(Object pokemonEntity, Object player) {
		// Config is re-read on every call, so toggling particles applies at once.
		if (!config.enableParticles()) {
			return;
		}

		try {
			Class<?> resourceClass = Class.forName("net.minecraft.resources.ResourceLocation");
			Object effectId = resourceClass
					.getMethod("fromNamespaceAndPath", String.class, String.class)
					.invoke(null, "cobblemon", "lifedew");
			// Sends the healing effect to every player in the level.
			Class<?> packetClass = Class.forName(
					"com.cobblemon.mod.common.net.messages.client.effect.SpawnSnowstormEntityParticlePacket"
			);
			int sourceId = ((Number) invokeNoArgs(pokemonEntity, "getId")).intValue();
			int targetId = ((Number) invokeNoArgs(player, "getId")).intValue();
			Object packet = packetClass
					.getConstructor(resourceClass, int.class, List.class, Integer.class, List.class)
					.newInstance(effectId, sourceId, List.of(), targetId, List.of());
			Object level = invokeNoArgs(pokemonEntity, "level");
			Object players = invokeNoArgs(level, "players");
			packetClass.getMethod("sendToPlayers", Iterable.class).invoke(packet, players);
		} catch (Throwable ignored) {
		}

		// Separate try block, so a failed packet still leaves the vanilla particles.
		try {
			double x = invokeDouble(player, "getX");
			double y = invokeDouble(player, "getY") + entityHeight(player) * 0.55D;
			double z = invokeDouble(player, "getZ");

			spawnParticles(player, "HEART", x, y, z, 8, 0.5D, 0.7D, 0.5D, 0.02D);
			// The release burst sits 0.15 higher and is larger than the heart ring.
			FairyHealingVisuals.finishSharedCast(() -> spawnParticles(
					player,
					FairyHealingVisuals.releaseParticle(),
					x,
					y + 0.15D,
					z,
					12,
					0.6D,
					0.8D,
					0.6D,
					0.02D
			));
			spawnParticles(player, "END_ROD", x, y, z, 8, 0.5D, 0.7D, 0.5D, 0.015D);
		} catch (Throwable ignored) {
		}
	}

	private void playLocalizedHealingSoundSafely(Object player) {
		if (!config.enableSound()) {
			return;
		}

		try {
			Class<?> resourceClass = Class.forName("net.minecraft.resources.ResourceLocation");
			Object soundId = resourceClass
					.getMethod("fromNamespaceAndPath", String.class, String.class)
					.invoke(null, "legendarysurvivaloverhaul", "heal_body_part");
			Class<?> registries = Class.forName("net.minecraft.core.registries.BuiltInRegistries");
			Object soundRegistry = registries.getField("SOUND_EVENT").get(null);
			Method getSound = findCompatibleOneArgMethod(soundRegistry.getClass(), "get", soundId);
			Object sound = getSound.invoke(soundRegistry, soundId);

			// No sound is registered under this id, so the call returns quietly.
			if (sound == null) {
				return;
			}

			Class<?> soundSourceClass = Class.forName("net.minecraft.sounds.SoundSource");
			Object soundSource = Enum.valueOf(soundSourceClass.asSubclass(Enum.class), "PLAYERS");
			Object level = invokeNoArgs(player, "level");
			double x = invokeDouble(player, "getX");
			double y = invokeDouble(player, "getY") + entityHeight(player) * 0.5D;
			double z = invokeDouble(player, "getZ");

			for (Method method : level.getClass().getMethods()) {
				if (!method.getName().equals("playSound") || method.getParameterCount() != 8) {
					continue;
				}

				Class<?>[] parameterTypes = method.getParameterTypes();
				// The sound and source types are checked so the overload that takes these objects
				// is chosen.
				if (parameterTypes[4].isAssignableFrom(sound.getClass())
						&& parameterTypes[5].isAssignableFrom(soundSource.getClass())) {
					method.invoke(
							level,
							null,
							x,
							y,
							z,
							sound,
							soundSource,
							0.8F,
							1.05F
					);
					return;
				}
			}
		} catch (Throwable error) {
			if (failureReports.first(FailureReportTracker.Channel.SOUND)) {
				System.err.println("[Cobblemon Field Survival] Localized healing sound failed; healing will continue.");
				error.printStackTrace();
			}
		}
	}

	private void spawnFlyingWindBurstSafely(Object pokemonEntity, Object player, boolean strong) {
		if (!config.enableParticles()) {
			return;
		}

		try {
			// If the Pokemon's burst throws, the player's burst is skipped.
			spawnWindParticlesAroundEntity(pokemonEntity, strong);
			spawnWindParticlesAroundEntity(player, strong);
		} catch (Throwable ignored) {
		}
	}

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
            long endsAt = startedAt + WATER_SPRAY_WINDUP_TICKS + WATER_SPRAY_STREAM_TICKS;
            supportVisuals.start(
                    pokemonUuid,
                    playerUuid,
                    endsAt,
                    startedAt + WATER_SPRAY_WINDUP_TICKS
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

    /**
     * Only the first failure on the PARTICLE channel is logged. Drying state is never touched
     * here, so a failure costs only the visuals. One exception ends the loop for the remaining
     * pairs this tick.
     */
    private void renderDryAurasSafely(Object server) {
        Map<UUID, UUID> activeDry = temperatureSupport.activeDrySnapshot();
        if (activeDry.isEmpty()) {
            return;
        }
        try {
            // Read the volatile config once so every pair in this pass uses the same interval,
            // spread and counts, even if the config is replaced mid-loop.
            BridgeConfig activeConfig = config;
            for (Map.Entry<UUID, UUID> entry : activeDry.entrySet()) {
                Object player = findPlayerByUuid(server, entry.getKey());
                Object pokemonEntity = findEntityByUuid(server, entry.getValue());
                // Particles are drawn only when both entities are loaded and share a level, so an
                // aura never appears in another dimension.
                if (player != null && pokemonEntity != null && sameLevel(player, pokemonEntity)) {
                    UUID pokemonUuid = entry.getValue();
                    // The timer is keyed by the Pokémon's UUID on the shared PARTICLE channel. A
                    // Pokémon that is both drying and shading therefore uses one timer for both
                    // auras.
                    if (!visualThrottles.due(VisualThrottleService.Channel.PARTICLE, pokemonUuid,
                            tickCounter, activeConfig.particleIntervalTicks())) {
                        continue;
                    }
                    spawnSupportAura(pokemonEntity, SupportAuraRules.dryPokemon(
                            activeConfig.particleSpread(), activeConfig.pokemonParticleCount()));
                    spawnSupportAura(player, SupportAuraRules.dryPlayer(
                            activeConfig.particleSpread(), activeConfig.playerParticleCount()));
                    // Marked only after both spawns succeed. If a spawn throws, the timer is not
                    // advanced and the aura is tried again on the next pass.
                    visualThrottles.mark(VisualThrottleService.Channel.PARTICLE, pokemonUuid, tickCounter);
                }
            }
        } catch (Throwable error) {
            if (failureReports.first(FailureReportTracker.Channel.PARTICLE)) {
                System.err.println("[Cobblemon Field Survival] Drying particles failed; drying will continue.");
                error.printStackTrace();
            }
        }
    }

    private void renderShadeAurasSafely(Object server) {
        if (!temperatureSupport.hasShadeProviders()) {
            return;
        }
        try {
            // Unlike the drying pass, each config read here goes back to the volatile field.
            for (Map.Entry<UUID, UUID> entry : temperatureSupport.shadeProviderSnapshot().entrySet()) {
                Object player = findPlayerByUuid(server, entry.getKey());
                Object pokemonEntity = findEntityByUuid(server, entry.getValue());
                if (player != null && pokemonEntity != null && sameLevel(player, pokemonEntity)) {
                    UUID pokemonUuid = entry.getValue();
                    if (!visualThrottles.due(VisualThrottleService.Channel.PARTICLE, pokemonUuid,
                            tickCounter, config.particleIntervalTicks())) {
                        continue;
                    }
                    spawnSupportAura(player, SupportAuraRules.shadePrimary(config.particleSpread()));
                    spawnSupportAura(player, SupportAuraRules.shadeAccent(config.particleSpread()));
                    visualThrottles.mark(VisualThrottleService.Channel.PARTICLE, pokemonUuid, tickCounter);
                }
            }
        } catch (Throwable error) {
            if (failureReports.first(FailureReportTracker.Channel.PARTICLE)) {
                System.err.println("[Cobblemon Field Survival] Shade particles failed; cooling will continue.");
                error.printStackTrace();
            }
        }
    }

    private void playWarmSoundsSafely(Object server) {
        Map<UUID, UUID> activeWarm = temperatureSupport.activeWarmSnapshot();
        if (activeWarm.isEmpty()) {
            return;
        }
        try {
            for (Map.Entry<UUID, UUID> entry : activeWarm.entrySet()) {
                // Only the Pokémon is needed, because the sound plays at its position whatever
                // level the player is in.
                Object pokemonEntity = findEntityByUuid(server, entry.getValue());
                if (pokemonEntity == null) {
                    continue;
                }
                UUID pokemonUuid = entry.getValue();
                if (!visualThrottles.due(VisualThrottleService.Channel.SOUND, pokemonUuid,
                        tickCounter, config.soundIntervalTicks())) {
                    continue;
                }
                playCampfireSound(pokemonEntity, 0.22F, 0.95F);
                visualThrottles.mark(VisualThrottleService.Channel.SOUND, pokemonUuid, tickCounter);
            }
        } catch (Throwable error) {
            if (failureReports.first(FailureReportTracker.Channel.SOUND)) {
                System.err.println("[Cobblemon Field Survival] Warmth sound failed; warmth will continue silently.");
                error.printStackTrace();
            }
        }
    }

    /**
     * The height is measured from the entity's feet. For example, height 1.8, factor 0.5 and
     * offset 0.1 give getY() + 1.0.
     */
    private void spawnSupportAura(Object entity, SupportAuraRules.ParticleSpec spec) throws Exception {
        double y = invokeDouble(entity, "getY")
                + entityHeight(entity) * spec.heightFactor()
                + spec.heightOffset();
        spawnParticles(entity, spec.particle(), invokeDouble(entity, "getX"), y,
                invokeDouble(entity, "getZ"), spec.count(), spec.spreadX(), spec.spreadY(),
                spec.spreadZ(), spec.speed());
    }

    private void spawnDryStartBurst(Object pokemonEntity, Object player) throws Exception {
        double x = invokeDouble(pokemonEntity, "getX");
        double y = invokeDouble(pokemonEntity, "getY") + entityHeight(pokemonEntity) * 0.55D;
        double z = invokeDouble(pokemonEntity, "getZ");
        // Spread never drops below 0.25, so a configured 0.1 still gives 0.25 sideways and 0.175
        // vertically.
        double spread = Math.max(0.25D, config.particleSpread());
        spawnParticles(pokemonEntity, "SMALL_FLAME", x, y, z, 6, spread, spread * 0.7D, spread, 0.02D);
        double playerY = invokeDouble(player, "getY") + entityHeight(player) * 0.60D;
        spawnParticles(player, "POOF", invokeDouble(player, "getX"), playerY, invokeDouble(player, "getZ"),
                10, spread * 1.2D, spread * 1.5D, spread * 1.2D, 0.025D);
    }

    private void spawnWarmStartBurst(Object pokemonEntity, Object player) throws Exception {
        double x = invokeDouble(pokemonEntity, "getX");
        double y = invokeDouble(pokemonEntity, "getY") + entityHeight(pokemonEntity) * 0.55D;
        double z = invokeDouble(pokemonEntity, "getZ");
        double spread = Math.max(0.25D, config.particleSpread());
        spawnParticles(pokemonEntity, "FLAME", x, y, z, 12, spread * 1.4D, spread, spread * 1.4D, 0.035D);
        spawnParticles(pokemonEntity, "LAVA", x, y, z, 3, spread * 0.8D, spread * 0.5D, spread * 0.8D, 0.02D);
        spawnParticles(pokemonEntity, "POOF", x, y, z, 4, spread, spread * 0.5D, spread, 0.015D);
        if (config.showPlayerParticles()) {
            double playerY = invokeDouble(player, "getY") + entityHeight(player) * 0.55D;
            // At least 3 particles, even when the configured player count is 0.
            spawnParticles(player, "SMALL_FLAME", invokeDouble(player, "getX"), playerY,
                    invokeDouble(player, "getZ"), Math.max(3, config.playerParticleCount() * 3),
                    spread, spread, spread, 0.01D);
        }
    }

    private void spawnWaterSprayStream(Object pokemonEntity, Object player) throws Exception {
        double startX = invokeDouble(pokemonEntity, "getX");
        double startY = invokeDouble(pokemonEntity, "getY") + entityHeight(pokemonEntity) * 0.68D;
        double startZ = invokeDouble(pokemonEntity, "getZ");
        double endX = invokeDouble(player, "getX");
        double endY = invokeDouble(player, "getY") + entityHeight(player) * 0.58D;
        double endZ = invokeDouble(player, "getZ");
        // Steps start at 1, so nothing spawns inside the Pokémon. Progress runs 0.1 to 1.0, and
        // the last particle lands at the player's chest height.
        for (int step = 1; step <= 10; step++) {
            double progress = step / 10.0D;
            spawnParticles(pokemonEntity, "SPLASH",
                    startX + (endX - startX) * progress,
                    startY + (endY - startY) * progress,
                    startZ + (endZ - startZ) * progress,
                    1, 0.025D, 0.025D, 0.025D, 0.02D);
        }
        // A wider splash on the player marks where the stream hits.
        spawnParticles(player, "SPLASH", endX, endY, endZ, 4, 0.18D, 0.22D, 0.18D, 0.08D);
    }

    private void spawnWaterSprayStream(Object pokemonEntity, Object player, String particleName) throws Exception {
        double sx = invokeDouble(pokemonEntity, "getX");
        double sy = invokeDouble(pokemonEntity, "getY") + entityHeight(pokemonEntity) * 0.65D;
        double sz = invokeDouble(pokemonEntity, "getZ");
        double tx = invokeDouble(player, "getX");
        double ty = invokeDouble(player, "getY") + entityHeight(player) * 0.60D;
        double tz = invokeDouble(player, "getZ");
        // Eight points from 0.125 to 1.0, with no closing splash at the target.
        for (int i = 1; i <= 8; i++) {
            double f = i / 8.0D;
            spawnParticles(pokemonEntity, particleName,
                    sx + (tx - sx) * f,
                    sy + (ty - sy) * f,
                    sz + (tz - sz) * f,
                    1, 0.03D, 0.03D, 0.03D, 0.01D);
        }
    }


    private UpdraftRules.Power calculateUpdraftPower(Object pokemon) throws Exception {
        SurvivalActionTasks.PokemonProgression profile = pokemonProgression(pokemon);
        double exploration = FieldSkillScaling.individual(
                pokemon, FieldRole.EXPLORATION, tickCounter);
        // Tuning and progression both provide a maximum power.
        return UpdraftRules.power(
                profile.actionPower(),
                exploration,
                progression.updraftPowerExponent(),
                tuning.updraftMinimumPower(),
                tuning.updraftMaximumPower(),
                progression.updraftMaximumPower(),
                tuning.updraftHorizontalVelocity(),
                tuning.updraftVerticalVelocity());
    }

    private void launchPlayerAwayFromPokemon(Object player, Object pokemonEntity,
                                             UpdraftRules.Power power) throws Exception {
        double playerX = invokeDouble(player, "getX");
        double playerZ = invokeDouble(player, "getZ");
        double pokemonX = invokeDouble(pokemonEntity, "getX");
        double pokemonZ = invokeDouble(pokemonEntity, "getZ");
        double lookX = 0.0D;
        double lookZ = 0.0D;
        // With no look vector, the direction comes from the two positions alone.
        try {
            Object look = invokeNoArgs(player, "getLookAngle");
            lookX = vectorComponent(look, "x");
            lookZ = vectorComponent(look, "z");
        } catch (Throwable ignored) {
            // Fall back to a zero look vector.
        }

        UpdraftRules.Direction direction = UpdraftRules.direction(
                playerX,
                playerZ,
                pokemonX,
                pokemonZ,
                lookX,
                lookZ);

        // Only the horizontal part follows the direction. The vertical velocity is applied
        // unchanged.
        setEntityVelocity(player,
                direction.x() * power.horizontalVelocity(),
                power.verticalVelocity(),
                direction.z() * power.horizontalVelocity());
    }

    private void setEntityVelocity(Object entity, double x, double y, double z) throws Exception {
        // Read before the setter so the fallback can build a new vector of the same runtime class.
        // If this read fails, the velocity is not set.
        Object movement = invokeNoArgs(entity, "getDeltaMovement");
        try {
            entity.getClass()
                    .getMethod("setDeltaMovement", double.class, double.class, double.class)
                    .invoke(entity, x, y, z);
        } catch (NoSuchMethodException missingTripleOverload) {
            Object replacement = movement.getClass()
                    .getConstructor(double.class, double.class, double.class)
                    .newInstance(x, y, z);
            Method setter = findCompatibleOneArgMethod(
                    entity.getClass(), "setDeltaMovement", replacement);
            setter.invoke(entity, replacement);
        }
        // For players, the server sends motion to the client only when hurtMarked is set. Without
        // it, the launch would not reach the player's client.
        setBooleanFieldIfPresent(entity, "hurtMarked", true);
        setBooleanFieldIfPresent(entity, "hasImpulse", true);
    }

    private double getEntityVerticalVelocity(Object entity) throws Exception {
        Object movement = invokeNoArgs(entity, "getDeltaMovement");
        return vectorComponent(movement, "y");
    }

    /**
     * Keeps the current horizontal motion and replaces only the vertical part.
     */
    private void setEntityVerticalVelocity(Object entity, double verticalVelocity) throws Exception {
        Object movement = invokeNoArgs(entity, "getDeltaMovement");
        double x = vectorComponent(movement, "x");
        double z = vectorComponent(movement, "z");
        setEntityVelocity(entity, x, verticalVelocity, z);
    }

    private void applyHalfGravityDescent(Object player, double currentVerticalSpeed) throws Exception {
        setEntityVerticalVelocity(
                player,
                FlyingRescueRules.halfGravityVerticalSpeed(currentVerticalSpeed));
    }

    private double vectorComponent(Object vector, String component) throws Exception {
        try {
            // Some vector classes expose x()/y()/z() accessors and others expose only fields, so
            // fields are the fallback.
            return ((Number) vector.getClass().getMethod(component).invoke(vector)).doubleValue();
        } catch (NoSuchMethodException noAccessor) {
            Field field = findFieldInHierarchy(vector.getClass(), component);
            return ((Number) field.get(vector)).doubleValue();
        }
    }

    private double getFallDistanceSafely(Object entity) {
        try {
            return ((Number) entity.getClass().getMethod("getFallDistance").invoke(entity)).doubleValue();
        } catch (Throwable ignored) {
            try {
                Field field = findFieldInHierarchy(entity.getClass(), "fallDistance");
                return ((Number) field.get(entity)).doubleValue();
            } catch (Throwable missing) {
                // Zero is returned when the distance cannot be read, so callers treat the entity
                // as not having fallen.
                return 0.0D;
            }
        }
    }

    private void resetFallDistanceSafely(Object entity) {
        try {
            entity.getClass().getMethod("resetFallDistance").invoke(entity);
            return;
        } catch (Throwable ignored) {
            // Fall through to the fallDistance field.
        }
        try {
            Field field = findFieldInHierarchy(entity.getClass(), "fallDistance");
            // fallDistance is a float in some mappings and a double in others. Writing the wrong
            // primitive type would throw.
            if (field.getType() == float.class) {
                field.setFloat(entity, 0.0F);
            } else if (field.getType() == double.class) {
                field.setDouble(entity, 0.0D);
            } else {
                // Boxed fallback for any other numeric field type.
                field.set(entity, 0.0F);
            }
        } catch (Throwable ignored) {
            // Leave the fall distance unchanged when it cannot be reached.
        }
    }

    private boolean isOnGroundSafely(Object entity) {
        // The getter's name differs between mappings. If neither name works, the entity counts as
        // airborne.
        for (String methodName : List.of("onGround", "isOnGround")) {
            try {
                return Boolean.TRUE.equals(entity.getClass().getMethod(methodName).invoke(entity));
            } catch (Throwable ignored) {
                // Try the next mapping.
            }
        }
        return false;
    }

    private Field findFieldInHierarchy(Class<?> type, String name) throws NoSuchFieldException {
        Class<?> cursor = type;
        while (cursor != null) {
            try {
                // getDeclaredField sees only one class, so the search walks up to the superclass.
                // Private fields are then opened for access.
                Field field = cursor.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                cursor = cursor.getSuperclass();
            }
        }
        // The message names the starting class, not the class where the search ended.
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    private void setBooleanFieldIfPresent(Object target, String name, boolean value) {
        try {
            Field field = findFieldInHierarchy(target.getClass(), name);
            if (field.getType() == boolean.class) {
                field.setBoolean(target, value);
            } else {
                // Covers a boxed Boolean field.
                field.set(target, value);
            }
        } catch (Throwable ignored) {
            // Some mappings do not expose this flag.
        }
    }

    private void spawnParticles(Object anchorEntity, String particleField,
                                double x, double y, double z,
                                int count, double xSpread, double ySpread,
                                double zSpread, double speed) throws Exception {
        // Returns before reading the level, so a zero count never dispatches a packet.
        if (count <= 0) {
            return;
        }
        Object level = invokeNoArgs(anchorEntity, "level");
        ServerParticleDispatcher.send(level, particleField, x, y, z,
                count, xSpread, ySpread, zSpread, speed);
    }

    private void playCampfireSound(Object entity, float volume, float pitch) throws Exception {
        Object level = invokeNoArgs(entity, "level");
        Class<?> soundEventsClass = Class.forName("net.minecraft.sounds.SoundEvents");
        Object sound = soundEventsClass.getField("CAMPFIRE_CRACKLE").get(null);
        Class<?> soundSourceClass = Class.forName("net.minecraft.sounds.SoundSource");
        Object soundSource = Enum.valueOf(soundSourceClass.asSubclass(Enum.class), "BLOCKS");
        double x = invokeDouble(entity, "getX");
        double y = invokeDouble(entity, "getY") + entityHeight(entity) * 0.45D;
        double z = invokeDouble(entity, "getZ");

        // The method is found by shape because its parameter types vary between mappings. Index 4
        // must accept the sound event and index 5 the source. The first match in getMethods()
        // order is used.
        for (Method method : level.getClass().getMethods()) {
            if (!method.getName().equals("playSound") || method.getParameterCount() != 8) {
                continue;
            }
            Class<?>[] parameterTypes = method.getParameterTypes();
            if (!parameterTypes[4].isAssignableFrom(sound.getClass())) {
                continue;
            }
            if (!parameterTypes[5].isAssignableFrom(soundSource.getClass())) {
                continue;
            }
            // A null player excludes nobody, so every nearby client hears the sound.
            method.invoke(level, null, x, y, z, sound, soundSource, volume, pitch);
            return;
        }
        // Thrown when no overload matches. playWarmSoundsSafely logs this only once.
        throw new NoSuchMethodException("ServerLevel.playSound(Player,double,double,double,sound,source,float,float)");
    }

    private void clearVisualTimers(UUID pokemonEntityUuid) {
        visualThrottles.clear(pokemonEntityUuid);
    }

    private double entityHeight(Object entity) {
        try {
            // Height is at least 0.5, so particles on very small entities still rise above the
            // feet. It is 1.0 when the height cannot be read.
            return Math.max(0.5D, invokeDouble(entity, "getBbHeight"));
        } catch (Throwable ignored) {
            return 1.0D;
        }
    }

    private String pokemonName(Object pokemonEntity) {
        try {
            Object component = invokeNoArgs(pokemonEntity, "getName");
            Object value = invokeNoArgs(component, "getString");
            if (value == null || value.toString().isBlank()) {
                return "Pokémon";
            }
            return value.toString();
        } catch (Throwable ignored) {
            return "Pokémon";
        }
    }

    private String entityDisplayName(Object entity) {
        try {
            Object component = invokeNoArgs(entity, "getName");
            Object text = invokeNoArgs(component, "getString");
            if (text == null || text.toString().isBlank()) {
                return "the marked target";
            }
            return text.toString();
        } catch (Throwable ignored) {
            return "the marked target";
        }
    }

    private String staminaLine(Object pokemonEntity, String state, double stamina) {
        // The config is read once so the maximum and the segment count come from the same config.
        BridgeConfig activeConfig = config;
        double max = activeConfig.maxStamina();
        try {
            Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
            if (pokemon != null) {
                // The Pokémon's own maximum replaces the configured one whenever it can be read.
                max = maximumStamina(pokemon);
            }
        } catch (Throwable ignored) {
            // Keep the configured maximum when the Pokémon cannot be read.
        }
        return StaminaStatusText.line(pokemonName(pokemonEntity), state, stamina, max,
                activeConfig.actionBarSegments());
    }

    private void grantTutorial(Object player, String path) {
        // Only a ServerPlayer can receive an advancement. Any other object is ignored.
        if (player instanceof ServerPlayer serverPlayer) {
            TutorialAdvancements.grantTutorial(serverPlayer, path);
        }
    }

    private void safeSendMessage(Object recipient, String text) {
        ActionFeedbackService.message(recipient, text);
    }

    private void safeSendActionBar(Object recipient, String text) {
        // The config is checked on every call, so turning the action bar off takes effect
        // immediately.
        if (config.showActionBar()) {
            ActionFeedbackService.legacyStaminaActionBar(recipient, text, 30);
        }
    }

    private void safeSendFailure(Object commandSource, String text) {
        ActionFeedbackService.failure(commandSource, text);
    }

    private Method findCompatibleOneArgMethod(Class<?> owner, String name, Object argument)
            throws NoSuchMethodException {
        return ActionReflection.compatibleOneArgMethod(owner, name, argument);
    }

    private String formatNumber(double value) {
        // Whole numbers print without a decimal point, so 3.0 gives "3".
        if (value == Math.rint(value)) {
            return Long.toString(Math.round(value));
        }
        // Locale.ROOT keeps '.' as the decimal mark, which the regexes rely on. For example, 2.5
        // gives "2.50" and then "2.5", and 2.999 rounds to "3.00" and then "3".
        return String.format(Locale.ROOT, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    private Object invokeNoArgs(Object target, String methodName) throws Exception {
        return ActionReflection.invokeNoArgs(target, methodName);
    }

    private boolean invokeBoolean(Object target, String methodName) throws Exception {
        return ActionReflection.invokeBoolean(target, methodName);
    }

    private double invokeDouble(Object target, String methodName) throws Exception {
        return ActionReflection.invokeDouble(target, methodName);
    }

}

package com.fendavan.cobblemonfieldsurvival;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.fendavan.cobblemonfieldsurvival.action.ActionCooldownManager;
import com.fendavan.cobblemonfieldsurvival.action.ActionNavigation;
import com.fendavan.cobblemonfieldsurvival.action.FieldTaskRegistry;
import com.fendavan.cobblemonfieldsurvival.action.PendingCastService;
import com.fendavan.cobblemonfieldsurvival.action.TelekinesisSessionService;
import com.fendavan.cobblemonfieldsurvival.autofeeder.PokemonAutoFeederService;
import com.fendavan.cobblemonfieldsurvival.diagnostics.FailureReportTracker;
import com.fendavan.cobblemonfieldsurvival.feedback.VisualThrottleService;
import com.fendavan.cobblemonfieldsurvival.field.FieldPersonality;
import com.fendavan.cobblemonfieldsurvival.field.PassiveStaminaDrain;
import com.fendavan.cobblemonfieldsurvival.field.PerformanceMonitor;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.field.TemperTrustManager;
import com.fendavan.cobblemonfieldsurvival.food.PokemonFoodRegistry;
import com.fendavan.cobblemonfieldsurvival.forage.ForageJobService;
import com.fendavan.cobblemonfieldsurvival.integration.SurvivalNeeds;
import com.fendavan.cobblemonfieldsurvival.mobility.FlyingMobilityService;
import com.fendavan.cobblemonfieldsurvival.rest.PokemonRestService;
import com.fendavan.cobblemonfieldsurvival.temperature.SupportVisualService;
import com.fendavan.cobblemonfieldsurvival.temperature.TemperatureSupportService;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelJobService;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelStaircaseConfig;
import com.fendavan.cobblemonfieldsurvival.worker.WorkerConfig;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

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

}

package com.fendavan.cobblemonfieldsurvival;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.fendavan.cobblemonfieldsurvival.action.ActionCooldownManager;
import com.fendavan.cobblemonfieldsurvival.action.ActionNavigation;
import com.fendavan.cobblemonfieldsurvival.action.CobwebWallJobService;
import com.fendavan.cobblemonfieldsurvival.action.FishingActionController;
import com.fendavan.cobblemonfieldsurvival.action.HarvestActionController;
import com.fendavan.cobblemonfieldsurvival.action.PingCommandState;
import com.fendavan.cobblemonfieldsurvival.action.PingEntityMark;
import com.fendavan.cobblemonfieldsurvival.action.PokemonTaskRegistry;
import com.fendavan.cobblemonfieldsurvival.action.StaminaRecoveryActionController;
import com.fendavan.cobblemonfieldsurvival.action.WaterWorkJobService;
import com.fendavan.cobblemonfieldsurvival.berrybloom.BerryBloomConfig;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatMovementRules;
import com.fendavan.cobblemonfieldsurvival.diagnostics.FailureDiagnostics;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldHungerAccess;
import com.fendavan.cobblemonfieldsurvival.field.PassiveProviderTracker;
import com.fendavan.cobblemonfieldsurvival.field.PerformanceMonitor;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.field.TemperTrustManager;
import com.fendavan.cobblemonfieldsurvival.food.PokemonFoodRegistry;
import com.fendavan.cobblemonfieldsurvival.lifecycle.DimensionRecallService;
import com.fendavan.cobblemonfieldsurvival.lifecycle.TimedEntityStateService;
import com.fendavan.cobblemonfieldsurvival.mobility.MovementDispositionService;
import com.fendavan.cobblemonfieldsurvival.scout.ScoutSearchService;
import com.fendavan.cobblemonfieldsurvival.synergy.BerryBloomExecutor;
import com.fendavan.cobblemonfieldsurvival.synergy.BerryBloomSynergy;
import com.fendavan.cobblemonfieldsurvival.synergy.HeatWaveConfig;
import com.fendavan.cobblemonfieldsurvival.synergy.HeatWaveExecutor;
import com.fendavan.cobblemonfieldsurvival.synergy.HeatWaveSynergy;
import com.fendavan.cobblemonfieldsurvival.synergy.StormcallConfig;
import com.fendavan.cobblemonfieldsurvival.synergy.StormcallExecutor;
import com.fendavan.cobblemonfieldsurvival.synergy.StormcallSynergy;
import com.fendavan.cobblemonfieldsurvival.synergy.SynergyCoordinator;
import com.fendavan.cobblemonfieldsurvival.weather.LocalWeatherZoneService;
import com.fendavan.cobblemonfieldsurvival.woodcutting.WoodcuttingJobService;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class StandaloneActionEngine {
    private static final ConstructionConfig CONSTRUCTION_CONFIG = ConstructionConfig.load();
    private static final ScoutUnlockConfig SCOUT_UNLOCKS = ScoutUnlockConfig.load();
    /**
     * Static fields initialize in textual order, so both configs above are already loaded when
     * this constructor and the instance field initializers run. Declaring INSTANCE above them
     * would leave them null during construction.
     */
    public static final StandaloneActionEngine INSTANCE = new StandaloneActionEngine();

    private static final ResourceLocation WATER_SWIM_ASSIST_ID =
            ResourceLocation.fromNamespaceAndPath("cobblemonfieldsurvival", "water_swimming_assist");
    private static final ResourceLocation ELECTRIC_SPEED_ASSIST_ID =
            ResourceLocation.fromNamespaceAndPath("cobblemonfieldsurvival", "electric_speed_assist");
    private static final TagKey<Block> BUSH_GROWABLE_SOILS =
            TagKey.create(Registries.BLOCK,
                    ResourceLocation.fromNamespaceAndPath("cobblemonfieldsurvival", "bush_growable_soils"));

    /**
     * Tasks are indexed by owner uuid and Pokemon uuid, so lookups such as tasks.get here use the
     * Pokemon entity uuid.
     */
    private final PokemonTaskRegistry<StandaloneActionTasks.NativeTask> tasks =
            new PokemonTaskRegistry<>(task -> task.ownerUuid, task -> task.pokemonUuid);
    private final PingCommandState<PingTarget, PingEntityMark> pingCommands = new PingCommandState<>();
    private final MovementDispositionService movementCommands = new MovementDispositionService();
    private final CobwebWallJobService<StandaloneActionTasks.CobwebWallTask> cobwebWallJobs =
            new CobwebWallJobService<>(task -> task.pokemonUuid);
    private final SynergyCoordinator<PingTarget> synergies = new SynergyCoordinator<>();
    private final StormcallSynergy stormcalls = new StormcallSynergy();
    private final StormcallExecutor stormcallExecutor = new StormcallExecutor();
    /**
     * Volatile, so another thread that reads this field sees a reassigned config without locking.
     * The same applies to the heat wave and berry bloom configs below.
     */
    private volatile StormcallConfig stormcallConfig = StormcallConfig.load();
    private final HeatWaveSynergy heatWaves = new HeatWaveSynergy();
    private final HeatWaveExecutor heatWaveExecutor = new HeatWaveExecutor();
    private volatile HeatWaveConfig heatWaveConfig = HeatWaveConfig.load();
    private final BerryBloomSynergy berryBlooms = new BerryBloomSynergy();
    private final BerryBloomExecutor berryBloomExecutor = new BerryBloomExecutor();
    private volatile BerryBloomConfig berryBloomConfig = BerryBloomConfig.load();
    /**
     * Water work jobs are keyed by the Pokemon uuid of each fill task.
     */
    private final WaterWorkJobService<FillBlockTask> waterWorkJobs =
            new WaterWorkJobService<>(FillBlockTask::pokemonUuid);
    private final WoodcuttingJobService<StandaloneActionTasks.TreeHarvestJob,
            StandaloneActionTasks.TreeSearchMode> woodcuttingJobs = new WoodcuttingJobService<>();
    private final ActionCooldownManager cooldowns = new ActionCooldownManager();
    private final TimedEntityStateService closeCombatProtection = new TimedEntityStateService();
    private final TimedEntityStateService temporaryGlows = new TimedEntityStateService();
    private final ActionNavigation navigation = new ActionNavigation();
    private final ScoutSearchService scoutSearch = new ScoutSearchService();
    private final PassiveProviderTracker passiveProviders = new PassiveProviderTracker();
    private long tickCounter;
    private StandaloneActionConfig config = StandaloneActionConfig.load();
    private BridgeConfig bridgeConfig = BridgeConfig.load();
    private ProgressionConfig progression = ProgressionConfig.load();
    private WoodcuttingConfig woodcutting = WoodcuttingConfig.load();
    private final FishingActionController fishingController = new FishingActionController();
    private final FishingActionController.Runtime fishingRuntime = new StandaloneFishingRuntime(this);
    private final HarvestActionController harvestController = new HarvestActionController();
    private final HarvestActionController.Runtime harvestRuntime =
            new StandaloneHarvestRuntime(this);
    private final StaminaRecoveryActionController staminaRecoveryController =
            new StaminaRecoveryActionController();
    private final StaminaRecoveryActionController.Runtime staminaRecoveryRuntime =
            new StaminaRecoveryRuntime();

    /**
     * Runs once, when the class initializes INSTANCE. It writes the default fishing loot file and
     * reloads the food registry before any tick or command can use them.
     */
    private StandaloneActionEngine() {
        StandaloneFishingLootTable.ensureDefaultFile();
        PokemonFoodRegistry.reload();
    }

    /**
     * Null is treated as inactive. Movement commands and ping following are not counted here, only
     * task, woodcutting, water work, cobweb wall and tracked navigation.
     */
    public boolean isFieldActionActive(UUID pokemonEntityUuid) {
        if (pokemonEntityUuid == null) return false;
        return tasks.contains(pokemonEntityUuid)
                || woodcuttingJobs.hasHarvest(pokemonEntityUuid)
                || woodcuttingJobs.hasSearch(pokemonEntityUuid)
                || waterWorkJobs.hasPokemon(pokemonEntityUuid)
                || cobwebWallJobs.hasPokemon(pokemonEntityUuid)
                || navigation.isTracking(pokemonEntityUuid);
    }

    /**
     * The native task is passed separately, with whether it has a target entity. Every other job
     * kind is folded into one flag. Ping following and the movement mode are also inputs, so
     * clearing any of these can release the follow lock.
     */
    public boolean isOwnerFollowLocked(UUID pokemonEntityUuid) {
        if (pokemonEntityUuid == null) return false;
        MovementDispositionService.Command movement = movementCommands.get(pokemonEntityUuid);
        StandaloneActionTasks.NativeTask task = tasks.get(pokemonEntityUuid);
        boolean otherNavigationJob = woodcuttingJobs.hasHarvest(pokemonEntityUuid)
                || woodcuttingJobs.hasSearch(pokemonEntityUuid)
                || waterWorkJobs.hasPokemon(pokemonEntityUuid)
                || cobwebWallJobs.hasPokemon(pokemonEntityUuid)
                || navigation.isTracking(pokemonEntityUuid);
        return FieldCombatMovementRules.ownerFollowLocked(
                pingCommands.isFollowing(pokemonEntityUuid),
                movement == null ? null : movement.mode(),
                task == null ? null : task.action,
                task != null && task.targetUuid != null,
                otherNavigationJob);
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("cbsnative");
        root.then(Commands.literal("action")
                .then(Commands.argument("scope", StringArgumentType.word())
                .then(Commands.argument("action", StringArgumentType.word())
                .executes(ctx -> startAction(ctx.getSource(),
                        StringArgumentType.getString(ctx, "scope"),
                        StringArgumentType.getString(ctx, "action"))))));
        root.then(Commands.literal("scouttarget")
                .then(Commands.argument("scope", StringArgumentType.word())
                .then(Commands.argument("target", StringArgumentType.word())
                .executes(ctx -> startScoutTarget(ctx.getSource(),
                        StringArgumentType.getString(ctx, "scope"),
                        StringArgumentType.getString(ctx, "target"))))));
        // greedyString takes the rest of the input, spaces included, so a multi-part position
        // arrives as one string. The other arguments use word() and stop at the first space.
        root.then(Commands.literal("ping")
                .then(Commands.argument("position", StringArgumentType.greedyString())
                .executes(ctx -> setPing(ctx.getSource(),
                        StringArgumentType.getString(ctx, "position")))));
        root.then(Commands.literal("pingentity")
                .then(Commands.argument("uuid", StringArgumentType.word())
                .executes(ctx -> setEntityPing(ctx.getSource(),
                        StringArgumentType.getString(ctx, "uuid")))));
        root.then(Commands.literal("go")
                .then(Commands.argument("scope", StringArgumentType.word())
                .executes(ctx -> goToPing(ctx.getSource(),
                        StringArgumentType.getString(ctx, "scope")))));
        root.then(Commands.literal("stay")
                .then(Commands.argument("scope", StringArgumentType.word())
                .executes(ctx -> setMovementCommand(ctx.getSource(),
                        StringArgumentType.getString(ctx, "scope"), "stay"))));
        root.then(Commands.literal("come")
                .then(Commands.argument("scope", StringArgumentType.word())
                .executes(ctx -> setMovementCommand(ctx.getSource(),
                        StringArgumentType.getString(ctx, "scope"), "come"))));
        root.then(Commands.literal("buildcamp")
                .executes(ctx -> startBuildCampfire(ctx.getSource())));
        root.then(Commands.literal("earthrefuge")
                .executes(ctx -> startEarthRefuge(ctx.getSource())));
        root.then(Commands.literal("improvisedbed")
                .executes(ctx -> startImprovisedBed(ctx.getSource())));
        root.then(Commands.literal("cobwebwall")
                .then(Commands.argument("scope", StringArgumentType.word())
                .executes(ctx -> startCobwebWall(ctx.getSource(),
                        StringArgumentType.getString(ctx, "scope")))));
        root.then(Commands.literal("stormcall")
                .executes(ctx -> startStormcall(ctx.getSource())));
        root.then(Commands.literal("heatwave")
                .executes(ctx -> startHeatWave(ctx.getSource())));
        root.then(Commands.literal("berrybloom")
                .executes(ctx -> startBerryBloom(ctx.getSource())));
        // resetcooldowns and restartcooldowns are two names for the same handler. Both require
        // permission level 2.
        root.then(Commands.literal("resetcooldowns")
                .requires(source -> source.hasPermission(2))
                .executes(ctx -> resetAllCooldowns(ctx.getSource())));
        root.then(Commands.literal("restartcooldowns")
                .requires(source -> source.hasPermission(2))
                .executes(ctx -> resetAllCooldowns(ctx.getSource())));
        root.then(Commands.literal("mastery")
                .then(Commands.argument("pokemon", StringArgumentType.word())
                .executes(ctx -> masteryDebug(ctx.getSource(),
                        StringArgumentType.getString(ctx, "pokemon")))));
        root.then(Commands.literal("debugstate")
                .then(Commands.argument("scope", StringArgumentType.word())
                .executes(ctx -> debugState(ctx.getSource(),
                        StringArgumentType.getString(ctx, "scope")))));
        // The permission check sits on the parent node, so the reset subcommand is gated by it
        // too.
        root.then(Commands.literal("debugperformance")
                .requires(source -> source.hasPermission(2))
                .executes(context -> debugPerformance(context.getSource()))
                .then(Commands.literal("reset").executes(context ->
                        resetPerformance(context.getSource()))));
        root.then(Commands.literal("fillblock")
                .then(Commands.argument("scope", StringArgumentType.word())
                .executes(ctx -> startFillBlock(ctx.getSource(),
                        StringArgumentType.getString(ctx, "scope")))));
        event.getDispatcher().register(root);
    }

    /**
     * Any failure is answered with the usage text and result 0. That covers a malformed UUID from
     * UUID.fromString, a non-player source, or an error while reading mastery.
     */
    private int masteryDebug(CommandSourceStack source, String requestedUuid) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            UUID entityUuid = UUID.fromString(requestedUuid);
            Object entity = findOwnedEntity(player, entityUuid);
            if (entity == null) {
                send(player, "That summoned Pokémon is not yours or is unavailable.");
                return 0;
            }
            Object pokemon = invokeNoArgs(entity, "getPokemon");
            // Prints the entity name with the Pokemon's own uuid, then one debug line per mastery
            // type.
            send(player, name(entity) + " • " + CobblemonFieldAccess.uuid(pokemon));
            for (FieldMastery.Type type : FieldMastery.Type.values()) {
                send(player, FieldMastery.debug(pokemon, type));
            }
            return 1;
        } catch (Throwable error) {
            send(source.getPlayer(), "Usage: /cbsnative mastery <summoned Pokémon entity UUID>");
            return 0;
        }
    }

    private int debugState(CommandSourceStack source, String scope) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            List<Object> entities = resolveTargets(player, scope, "idle");
            if (entities.isEmpty()) {
                send(player, "No matching conscious owned summoned Pokemon was found.");
                return 0;
            }
            for (Object entity : entities) {
                Object pokemon = invokeNoArgs(entity, "getPokemon");
                UUID id = uuid(entity);
                StandaloneActionTasks.NativeTask nativeTask = tasks.get(id);
                // Labels are checked in a fixed order. A Pokemon in several jobs at once reports
                // only the first match, with a native task taking precedence.
                String job = nativeTask != null ? nativeTask.action
                        : woodcuttingJobs.hasHarvest(id) ? "tree harvest"
                        : woodcuttingJobs.hasSearch(id) ? "tree search"
                        : waterWorkJobs.hasPokemon(id) ? "water work"
                        : cobwebWallJobs.hasPokemon(id) ? "cobweb wall"
                        : movementCommands.contains(id) ? movementCommands.get(id).mode()
                        : navigation.isTracking(id) ? "navigation" : "idle";
                send(player, name(entity) + " | Job: " + job
                        + " | Stamina: " + format(stamina(pokemon)) + "/" + format(maximumStamina(pokemon))
                        + " | Field Hunger: " + FieldHungerAccess.current(pokemon) + "/100"
                        + " | Trust: " + (TemperTrustManager.trusted(pokemon) ? "trusted" : "not yet")
                        + " | Exhausted: " + PokemonStaminaAccess.exhausted(pokemon));
            }
            return 1;
        } catch (Throwable error) {
            // Failures here are only logged, and the player gets no message. The command result is
            // 0.
            FailureDiagnostics.warn("debug-state",
                    "Could not inspect requested Pokemon state", error);
            return 0;
        }
    }

    /**
     * The command result is the number of sampled labels. An empty snapshot still returns 1 and
     * hints that diagnostics may be disabled.
     */
    private int debugPerformance(CommandSourceStack source) {
        Map<String, PerformanceMonitor.Snapshot> snapshots = PerformanceMonitor.snapshot();
        if (snapshots.isEmpty()) {
            source.sendSuccess(() -> Component.literal(
                    "No performance samples yet. Ensure performance_diagnostics is enabled."), false);
            return 1;
        }
        // Locale.ROOT keeps the digit grouping from %,d and the decimal point fixed, whatever the
        // server's default locale. For example, 12345 samples prints as 12,345.
        snapshots.forEach((label, metric) -> source.sendSuccess(() -> Component.literal(String.format(
                Locale.ROOT, "%s | %,d samples | avg %.3f ms | max %.3f ms",
                label, metric.samples(), metric.averageMilliseconds(), metric.maximumMilliseconds()
        )), false));
        return snapshots.size();
    }

    private int resetPerformance(CommandSourceStack source) {
        PerformanceMonitor.reset();
        source.sendSuccess(() -> Component.literal(
                "Cobblemon Field Survival performance samples cleared."), false);
        return 1;
    }

    /**
     * Runs once per server tick. tickCounter is incremented before anything else, so the first
     * tick is 1. Ping movement then runs on even ticks only, every other tick. Temporary block
     * structures and water swimming assist run every 10 ticks. The synergy purge, temporary glows
     * and close-combat expiry run every 20 ticks. Everything else runs every tick. The same
     * counter value is passed to the weather, refuge and purge calls, so they all agree on the
     * current tick.
     */
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        tickCounter++;
        // The timing covers the whole tick body above the warning call. That includes every
        // processor and service tick in between.
        var perfStarted = PerformanceMonitor.start();
        // Bit test for even ticks. It matches tickCounter % 2 == 0 while the counter is
        // non-negative.
        if ((tickCounter & 1L) == 0L) processPingMovement(event.getServer());
        processBuildCampfires(event.getServer());
        processEarthRefuges(event.getServer());
        processImprovisedBeds(event.getServer());
        processCobwebWalls(event.getServer());
        if (tickCounter % 10L == 0L) TemporaryBlockStructureService.tick(event.getServer());
        processStormcalls(event.getServer());
        processHeatWaves(event.getServer());
        processBerryBlooms(event.getServer());
        LocalWeatherZoneService.INSTANCE.tick(event.getServer(), tickCounter, stormcallConfig, heatWaveConfig);
        // Purge is passed the same counter that the synergy processors above used this tick, so
        // expiry is measured on one clock.
        if (tickCounter % 20L == 0L) synergies.purgeAll(tickCounter);
        EarthRefugeManager.INSTANCE.tick(event.getServer(), tickCounter);
        processFillBlocks(event.getServer());
        processTreeSearchModes(event.getServer());
        processTreeHarvestJobs(event.getServer());
        processTasks(event.getServer());
        if (tickCounter % 10L == 0L) processWaterSwimmingAssist(event.getServer());
        processElectricSpeedAssist(event.getServer());
        if (tickCounter % 20L == 0L) {
            processTemporaryGlows(event.getServer());
            closeCombatProtection.discardExpired(tickCounter);
        }
        PerformanceMonitor.warnIfSlow("standalone-action-engine", perfStarted);
    }

    /**
     * INSTANCE is a static singleton, so this state would otherwise carry over into the next
     * server started in the same process. The refuge and weather services get the server so they
     * can undo world-side effects. The in-memory registries are then just emptied.
     */
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        EarthRefugeManager.INSTANCE.shutdown(event.getServer());
        LocalWeatherZoneService.INSTANCE.clear(event.getServer());
        tasks.clear();
        pingCommands.clear();
        movementCommands.clear();
        cobwebWallJobs.clear();
        synergies.clear();
        stormcalls.clear();
        heatWaves.clear();
        berryBlooms.clear();
        waterWorkJobs.clear();
        woodcuttingJobs.clear();
        cooldowns.clear();
        closeCombatProtection.clear();
        temporaryGlows.clear();
        navigation.clear();
        passiveProviders.clear();
    }

    /**
     * Tasks owned by the leaving player are cancelled so nothing keeps running for an owner who is
     * no longer online.
     */
    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        cancelOwnerLifecycleTasks(event.getEntity());
    }

    /**
     * A joining player is sent the current weather zones as of this tick counter.
     */
    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            LocalWeatherZoneService.INSTANCE.syncTo(player, tickCounter);
        }
    }

    /**
     * Owner tasks are cancelled before the dimension recall is scheduled. Only a ServerPlayer gets
     * the weather sync and the recall.
     */
    @SubscribeEvent
    public void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        cancelOwnerLifecycleTasks(event.getEntity());
        if (event.getEntity() instanceof ServerPlayer player) {
            LocalWeatherZoneService.INSTANCE.syncTo(player, tickCounter);
            DimensionRecallService.schedule(player);
        }
    }

    /**
     * The dimension is kept as a string, and direction travels with the coordinates.
     */
    private record PingTarget(String dimension, int x, int y, int z, String direction) {}
    /**
     * startedTick holds a tickCounter value. It is not wall-clock time.
     */
    private record FillBlockTask(UUID ownerUuid, UUID pokemonUuid, UUID effectTargetUuid,
                                 BlockPos place, long startedTick) {}
}

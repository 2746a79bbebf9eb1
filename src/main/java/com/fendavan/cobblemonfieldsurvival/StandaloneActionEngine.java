package com.fendavan.cobblemonfieldsurvival;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.fendavan.cobblemonfieldsurvival.action.ActionCooldownManager;
import com.fendavan.cobblemonfieldsurvival.action.ActionCostRules;
import com.fendavan.cobblemonfieldsurvival.action.ActionDefinition;
import com.fendavan.cobblemonfieldsurvival.action.ActionDefinitions;
import com.fendavan.cobblemonfieldsurvival.action.ActionEligibilityRules;
import com.fendavan.cobblemonfieldsurvival.action.ActionGeometry;
import com.fendavan.cobblemonfieldsurvival.action.ActionNavigation;
import com.fendavan.cobblemonfieldsurvival.action.ActionReflection;
import com.fendavan.cobblemonfieldsurvival.action.ActiveCooldownConfig;
import com.fendavan.cobblemonfieldsurvival.action.ActiveEffectPreview;
import com.fendavan.cobblemonfieldsurvival.action.CobwebWallJobService;
import com.fendavan.cobblemonfieldsurvival.action.CollectionJobService;
import com.fendavan.cobblemonfieldsurvival.action.CookAnimationTiming;
import com.fendavan.cobblemonfieldsurvival.action.CookingBatchRules;
import com.fendavan.cobblemonfieldsurvival.action.FairyHealingVisuals;
import com.fendavan.cobblemonfieldsurvival.action.FieldCapability;
import com.fendavan.cobblemonfieldsurvival.action.FishingActionController;
import com.fendavan.cobblemonfieldsurvival.action.HarvestActionController;
import com.fendavan.cobblemonfieldsurvival.action.ItemProcessingJobService;
import com.fendavan.cobblemonfieldsurvival.action.JobLifecycleRules;
import com.fendavan.cobblemonfieldsurvival.action.PingCommandState;
import com.fendavan.cobblemonfieldsurvival.action.PingEntityMark;
import com.fendavan.cobblemonfieldsurvival.action.PingTargetingRules;
import com.fendavan.cobblemonfieldsurvival.action.PokemonCapabilityResolver;
import com.fendavan.cobblemonfieldsurvival.action.PokemonTaskRegistry;
import com.fendavan.cobblemonfieldsurvival.action.ProcessingProgressionRules;
import com.fendavan.cobblemonfieldsurvival.action.RepairStaminaRules;
import com.fendavan.cobblemonfieldsurvival.action.ServerParticleDispatcher;
import com.fendavan.cobblemonfieldsurvival.action.ShiftBalanceRules;
import com.fendavan.cobblemonfieldsurvival.action.StaminaRecoveryActionController;
import com.fendavan.cobblemonfieldsurvival.action.StaminaRecoveryScaling;
import com.fendavan.cobblemonfieldsurvival.action.StandaloneActionCommandRules;
import com.fendavan.cobblemonfieldsurvival.action.StandaloneActionCostCalculator;
import com.fendavan.cobblemonfieldsurvival.action.StandaloneActionProgressionRules;
import com.fendavan.cobblemonfieldsurvival.action.StandaloneActionTypeRules;
import com.fendavan.cobblemonfieldsurvival.action.TimedStaminaRules;
import com.fendavan.cobblemonfieldsurvival.action.TrustActionRules;
import com.fendavan.cobblemonfieldsurvival.action.WaterWorkJobService;
import com.fendavan.cobblemonfieldsurvival.advancement.TutorialAdvancements;
import com.fendavan.cobblemonfieldsurvival.berrybloom.BerryBloomBlockEntity;
import com.fendavan.cobblemonfieldsurvival.berrybloom.BerryBloomConfig;
import com.fendavan.cobblemonfieldsurvival.combat.FieldAnimationCatalog;
import com.fendavan.cobblemonfieldsurvival.combat.FieldAnimationHooks;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatAnimationRules;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatCastPlanner;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatCoordinator;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatDamageRules;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatEngagementRules;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatImpactExecutor;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatImpactRules;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatMovementRules;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatPhaseRules;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatProfiles;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatSoundTimeline;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatStaminaRules;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatStatusRules;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatTargetingRules;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatTimingRules;
import com.fendavan.cobblemonfieldsurvival.combat.NightmareRules;
import com.fendavan.cobblemonfieldsurvival.combat.RangedCombatRules;
import com.fendavan.cobblemonfieldsurvival.diagnostics.FailureDiagnostics;
import com.fendavan.cobblemonfieldsurvival.feedback.ActionFeedbackService;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldContribution;
import com.fendavan.cobblemonfieldsurvival.field.FieldHungerAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldProgressionConfig;
import com.fendavan.cobblemonfieldsurvival.field.FieldRole;
import com.fendavan.cobblemonfieldsurvival.field.FieldSkillScaling;
import com.fendavan.cobblemonfieldsurvival.field.LoggingQualityHandler;
import com.fendavan.cobblemonfieldsurvival.field.PassiveEligibility;
import com.fendavan.cobblemonfieldsurvival.field.PassiveProviderTracker;
import com.fendavan.cobblemonfieldsurvival.field.PassiveStaminaDrain;
import com.fendavan.cobblemonfieldsurvival.field.PassiveValueRules;
import com.fendavan.cobblemonfieldsurvival.field.PerformanceMonitor;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.field.ProfessionEngine;
import com.fendavan.cobblemonfieldsurvival.field.TemperTrustManager;
import com.fendavan.cobblemonfieldsurvival.food.FoodConsumptionRules;
import com.fendavan.cobblemonfieldsurvival.food.FoodProcessingService;
import com.fendavan.cobblemonfieldsurvival.food.PokemonFoodRegistry;
import com.fendavan.cobblemonfieldsurvival.integration.FoodSpoilIntegration;
import com.fendavan.cobblemonfieldsurvival.integration.ToughAsNailsWaterRules;
import com.fendavan.cobblemonfieldsurvival.integration.TreeChopIntegration;
import com.fendavan.cobblemonfieldsurvival.integration.WaterContainerRules;
import com.fendavan.cobblemonfieldsurvival.lifecycle.DimensionRecallService;
import com.fendavan.cobblemonfieldsurvival.lifecycle.TimedEntityStateService;
import com.fendavan.cobblemonfieldsurvival.mobility.MovementCommandExecutor;
import com.fendavan.cobblemonfieldsurvival.mobility.MovementCommandTargets;
import com.fendavan.cobblemonfieldsurvival.mobility.MovementDispositionService;
import com.fendavan.cobblemonfieldsurvival.network.ActionCooldownPayload;
import com.fendavan.cobblemonfieldsurvival.network.FeedFeedbackPayload;
import com.fendavan.cobblemonfieldsurvival.network.StaminaStatusPayload;
import com.fendavan.cobblemonfieldsurvival.scout.ScoutSearchService;
import com.fendavan.cobblemonfieldsurvival.scout.ScoutTargetRules;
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
import com.fendavan.cobblemonfieldsurvival.woodcutting.TreeSearchRules;
import com.fendavan.cobblemonfieldsurvival.woodcutting.WoodcuttingJobService;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.BonemealEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Central server-side store for Pokémon actions, pings, jobs and synergies. Tasks are keyed by
 * Pokémon UUID and grouped by owner UUID; tickCounter is the clock that all timed state is
 * measured against.
 */
public final class StandaloneActionEngine {
    /**
     * Loaded once when the class initialises; every job reads these values, so config changes take
     * effect only on a fresh load.
     */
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
    /**
     * A planting soil counts only if it is in this block tag.
     */
    private static final TagKey<Block> BUSH_GROWABLE_SOILS = TagKey.create(
            Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("cobblemonfieldsurvival", "bush_growable_soils")
    );

    /**
     * Tasks are indexed by owner uuid and Pokemon uuid, so lookups such as tasks.get here use the
     * Pokemon entity uuid.
     */
    private final PokemonTaskRegistry<StandaloneActionTasks.NativeTask> tasks =
            new PokemonTaskRegistry<>(task -> task.ownerUuid, task -> task.pokemonUuid);
    /** Active pings and their temporary positional targeting marks. */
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
    /**
     * Volatile so a config swapped in from another thread is seen by the next command. Each
     * command reads it once into a local, so one cast uses a single config.
     */
    private volatile HeatWaveConfig heatWaveConfig = HeatWaveConfig.load();
    private final BerryBloomSynergy berryBlooms = new BerryBloomSynergy();
    private final BerryBloomExecutor berryBloomExecutor = new BerryBloomExecutor();
    /**
     * Volatile, so a value replaced by reloadConfigs is seen by any thread that reads it
     * afterwards.
     */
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
    /**
     * The shared clock for cooldowns, task start ticks and timeouts. Start ticks and cooldowns are
     * compared against this counter, not against world time.
     */
    private long tickCounter;
    /** Counts actions refused for lack of stamina, so startAction can tell when that is why nothing started. */
    private long staminaRefusals;
    private StandaloneActionConfig config = StandaloneActionConfig.load();
    private BridgeConfig bridgeConfig = BridgeConfig.load();
    private ProgressionConfig progression = ProgressionConfig.load();
    private WoodcuttingConfig woodcutting = WoodcuttingConfig.load();
    private final FishingActionController fishingController = new FishingActionController();
    /**
     * Receives the engine while field initializers are still running. Fields declared later in the
     * class are not yet set at that point.
     */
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
     * This is the pinged block's coordinates plus the name of the clicked face. dimension is
     * compared against dimensionId of a level.
     */
    private record PingTarget(String dimension, int x, int y, int z, String direction) {}
    // A pending Water Gun fill: the invisible armor stand is only the particle target.
    private record FillBlockTask(UUID ownerUuid, UUID pokemonUuid, UUID effectTargetUuid, BlockPos place,
            long startedTick) {}

    /**
     * Tears down everything a departing player owns. One try block covers every step, so the first
     * failure skips all later steps and is only logged. Loops run over snapshots, so stopping a
     * job inside a loop does not change the collection being iterated.
     */
    private void cancelOwnerLifecycleTasks(Object player) {
        try {
            UUID owner = uuid(player); Object world = level(player);
            pingCommands.removeOwner(owner);
            movementCommands.removeOwner(owner);
            passiveProviders.removeOwner(owner);
            StandaloneActionTasks.CobwebWallTask wall = cobwebWallJobs.remove(owner);
            if (wall != null) discardCobwebWallDisplays(((ServerPlayer) player).getServer(), wall);
            // Items carried by a task are released before its navigation memory is forgotten.
            for (StandaloneActionTasks.NativeTask task : tasks.removeOwner(owner)) {
                releaseCarriedItems(task, world, player);
                navigation.forget(task.pokemonUuid);
            }
            for (StandaloneActionTasks.TreeHarvestJob job : woodcuttingJobs.harvestSnapshot()) {
                if (owner.equals(job.ownerUuid)) woodcuttingJobs.stopHarvest(job.pokemonUuid);
            }
            for (StandaloneActionTasks.TreeSearchMode mode : woodcuttingJobs.searchSnapshot()) {
                if (owner.equals(mode.ownerUuid)) woodcuttingJobs.stopSearch(mode.pokemonUuid);
            }
            for (FillBlockTask task : waterWorkJobs.snapshot()) {
                if (!owner.equals(task.ownerUuid())) continue;
                discardEntity(entityByUuid(world, task.effectTargetUuid()));
                waterWorkJobs.remove(owner);
            }
            // Active synergies are stopped before pending ones are dropped.
            cancelOwnerSynergies(owner, world);
            synergies.cancelPendingOwner(owner);
        } catch (Throwable error) {
            System.err.println("[Cobblemon Field Survival] Could not fully clean standalone tasks for a departing player: " + error);
        }
    }

    /**
     * A synergy ends if the departing player took part in any role, not only if they started it.
     * It is always stopped under the starter's UUID, so the whole synergy ends at once.
     */
    private void cancelOwnerSynergies(UUID owner, Object world) {
        for (StandaloneActionTasks.BuildCampfireTask task : synergies.<StandaloneActionTasks.BuildCampfireTask>activeSnapshot(SynergyCoordinator.Type.CAMPFIRE)) {
            if (owner.equals(task.ownerUuid) || owner.equals(task.fireOwnerUuid) || owner.equals(task.grassOwnerUuid)) {
                discardEntity(entityByUuid(world, task.effectTargetUuid));
                synergies.stop(SynergyCoordinator.Type.CAMPFIRE, task.ownerUuid);
            }
        }
        for (StandaloneActionTasks.ImprovisedBedTask task : synergies.<StandaloneActionTasks.ImprovisedBedTask>activeSnapshot(SynergyCoordinator.Type.IMPROVISED_BED)) {
            if (owner.equals(task.ownerUuid) || owner.equals(task.bugOwnerUuid) || owner.equals(task.grassOwnerUuid)) {
                discardEntity(entityByUuid(world, task.effectTargetUuid));
                synergies.stop(SynergyCoordinator.Type.IMPROVISED_BED, task.ownerUuid);
            }
        }
        for (StandaloneActionTasks.EarthRefugeTask task : synergies.<StandaloneActionTasks.EarthRefugeTask>activeSnapshot(SynergyCoordinator.Type.EARTH_REFUGE)) {
            if (owner.equals(task.ownerUuid) || owner.equals(task.groundOwnerUuid) || owner.equals(task.psychicOwnerUuid)) {
                discardEntity(entityByUuid(world, task.effectTargetUuid));
                synergies.stop(SynergyCoordinator.Type.EARTH_REFUGE, task.ownerUuid);
            }
        }
        for (StormcallSynergy.Cast cast : stormcalls.snapshot()) {
            if (owner.equals(cast.owner)) { discardEntity(entityByUuid(world, cast.target)); stormcalls.stop(cast.owner); }
        }
        for (HeatWaveSynergy.Cast cast : heatWaves.snapshot()) {
            // Flight is released before the target entity is discarded.
            if (owner.equals(cast.owner)) { releaseHeatWaveFlight(entityByUuid(world, cast.flying), cast); discardEntity(entityByUuid(world, cast.target)); heatWaves.stop(cast.owner); }
        }
        for (BerryBloomSynergy.Cast cast : berryBlooms.snapshot()) {
            if (owner.equals(cast.owner)) {
                discardEntity(entityByUuid(world, cast.target)); discardEntity(entityByUuid(world, cast.growthDisplay)); berryBlooms.stop(cast.owner);
            }
        }
    }

    /**
     * The two protections do not stack. Either one halves the damage once, so 8 becomes 4.
     */
    @SubscribeEvent
    public void onIncomingDamage(LivingIncomingDamageEvent event) {
        boolean protectedByCloseCombat = closeCombatProtection.isActive(event.getEntity().getUUID(), tickCounter);
        boolean activeFightingProtector = false;
        StandaloneActionTasks.NativeTask task = tasks.get(event.getEntity().getUUID());
        // The type check only runs for an "attack" task. Any reflection failure leaves the
        // Fighting bonus off.
        if (task != null && "attack".equals(task.action)) {
            try {
                Object pokemon = invokeNoArgs(event.getEntity(), "getPokemon");
                activeFightingProtector = CobblemonFieldAccess.types(pokemon).contains("fighting");
            } catch (Throwable ignored) {}
        }
        // Close Combat protection or an attacking Fighting-type halves incoming damage.
        if (protectedByCloseCombat || activeFightingProtector) event.setAmount(event.getAmount() * 0.5F);
    }

    /**
     * Swaps every config field and reloads the static registries and loot tables, so later lookups
     * use the fresh data.
     */
    public void reloadConfigs() {
        config = StandaloneActionConfig.load();
        bridgeConfig = BridgeConfig.load();
        progression = ProgressionConfig.load();
        woodcutting = WoodcuttingConfig.load();
        berryBloomConfig = BerryBloomConfig.load();
        TemperTrustManager.reload();
        EarthRefugeManager.INSTANCE.reload();
        PokemonFoodRegistry.reload();
        ForagingLootTable.reload();
        StandaloneFishingLootTable.reload();
        TunnelDiscoveryLootTable.reload();
    }

    /**
     * Does nothing for null. releaseCarriedItems gets null when the entity had no task. Every
     * failure is swallowed, so an automatic rest never throws.
     */
    void stopForAutomaticRest(Object entity) {
        if (entity == null) return;
        try {
            UUID entityUuid = uuid(entity); StandaloneActionTasks.NativeTask removed = tasks.remove(entityUuid);
            woodcuttingJobs.stopHarvest(entityUuid); woodcuttingJobs.stopSearch(entityUuid); releaseCarriedItems(removed, level(entity), entity);
            pingCommands.stopFollowing(entityUuid);
            navigation.forget(entityUuid); stopNavigation(entity);
        } catch (Throwable ignored) {}
    }

    /**
     * Expects "x,y,z" or "x,y,z,direction". A bad integer throws, is caught and returns 0. A
     * missing or unknown direction becomes UP. Returns 1 only once the ping is stored.
     */
    private int setPing(CommandSourceStack source, String encoded) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            String[] parts = encoded.split(",");
            if (parts.length < 3 || parts.length > 4) { send(player, "Invalid ping target."); return 0; }
            int x = Integer.parseInt(parts[0].trim()), y = Integer.parseInt(parts[1].trim()), z = Integer.parseInt(parts[2].trim());
            String direction = parts.length == 4 ? parts[3].trim().toUpperCase(Locale.ROOT) : "UP";
            if (!Set.of("UP", "DOWN", "NORTH", "SOUTH", "EAST", "WEST").contains(direction)) direction = "UP";
            // The squared distance to the block centre is compared with 64 * 64 = 4096, which
            // avoids a square root.
            if (distanceSquaredToPoint(player, x + .5, y + .5, z + .5) > 64 * 64) {
                send(player, "That ping is more than 64 blocks away."); return 0;
            }
            UUID playerUuid = uuid(player);
            pingCommands.setPing(playerUuid, new PingTarget(dimensionId(level(player)), x, y, z, direction));
            spawnParticles(level(player), "HAPPY_VILLAGER", x + .5, y + 1.2, z + .5, 15, .3, .3, .3, .05);
            playSound(player, "minecraft:entity.experience_orb.pickup", .5f, 1.5f);
            send(player, "Destination pinged at " + x + ", " + y + ", " + z + ".");
            // Pinging a natural log also tries to hand that tree to a nearby Pokémon. For any
            // other block this returns silently.
            tryStartTreeHarvest(player, new BlockPos(x, y, z));
            return 1;
        } catch (Throwable error) {
            System.err.println("[Cobblemon Survival] Could not set destination ping."); error.printStackTrace(); return 0;
        }
    }

    /**
     * Clears both the engine and bridge cooldown stores, then tells every online client to reset,
     * so displayed cooldowns match the server.
     */
    private int resetAllCooldowns(CommandSourceStack source) {
        cooldowns.clear();
        SurvivalActionBridge.clearAllCooldowns();
        for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(player, new ActionCooldownPayload("reset_all", player.getUUID().toString(), 0));
        }
        source.sendSuccess(() -> Component.literal("All Field Survival cooldowns were reset."), true);
        return 1;
    }

    private int goToPing(CommandSourceStack source, String scope) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            UUID playerUuid = uuid(player);
            PingTarget ping = pingCommands.ping(playerUuid);
            // A ping made in another dimension counts as no ping.
            if (ping == null || !ping.dimension.equals(dimensionId(level(player)))) {
                send(player, "Ping a block first, then use Go!"); return 0;
            }
            int moving = 0;
            for (Object entity : resolveTargets(player, scope, "go")) {
                UUID entityUuid = uuid(entity);
                // Current navigation is only stopped when no foreground action owns movement.
                if (!foregroundActionOwnsMovement(entityUuid)) stopNavigation(entity);
                pingCommands.follow(entityUuid, playerUuid);
                // The standing movement disposition is dropped so following the ping takes over.
                movementCommands.remove(entityUuid);
                moving++;
            }
            if (moving == 0) { send(player, "No conscious summoned Pokémon can follow Go!"); return 0; }
            send(player, moving + (moving == 1 ? " Pokémon is" : " Pokémon are") + " moving to the ping.");
            return 1;
        } catch (Throwable error) {
            System.err.println("[Cobblemon Survival] Go command failed."); error.printStackTrace(); return 0;
        }
    }

    /**
     * Picks the nearest party Pokémon that is not fainted, not exhausted, can cut wood, is in the
     * same level, passes Temper/Trust and is idle. Pokémon with a task, a harvest or a ping to
     * follow are skipped.
     */
    private void tryStartTreeHarvest(ServerPlayer player, BlockPos target) {
        ServerLevel world = player.serverLevel();
        if (NaturalTreeDetector.originalLogState(world, target) == null) return;
        NaturalTreeDetector.Result tree = NaturalTreeDetector.detect(world, target, woodcutting.maximumLogs);
        if (!tree.valid()) { send(player, "Woodcutting: " + tree.reason() + "."); return; }
        Object selected = null; double nearest = Double.MAX_VALUE;
        try {
            for (Object pokemon : playerParty(player)) {
                if (pokemon == null || invokeBoolean(pokemon, "isFainted") || PokemonStaminaAccess.exhausted(pokemon)
                        || !woodcutting.capable(CobblemonFieldAccess.speciesId(pokemon))) continue;
                Object entity = invokeNoArgs(pokemon, "getEntity");
                if (entity == null || !sameLevel(player, entity) || !TemperTrustManager.validate(player, entity, pokemon, tickCounter)) continue;
                UUID entityId = uuid(entity);
                if (tasks.contains(entityId) || woodcuttingJobs.hasHarvest(entityId) || pingCommands.isFollowing(entityId)) continue;
                double distance = distanceSquaredToPoint(entity, target.getX() + .5, target.getY() + .5, target.getZ() + .5);
                // Strict less-than means that on equal distance the earlier party slot wins.
                if (distance < nearest) { nearest = distance; selected = entity; }
            }
            if (selected == null) { send(player, "No idle summoned woodcutting-capable Pokémon is available."); return; }
            assignTreeJob(player, selected, target, tree, false);
            send(player, name(selected) + " accepted the Tree Harvest job (" + tree.logs().size() + " logs, " + tree.detector() + ").");
        } catch (Throwable error) {
            System.err.println("[Cobblemon Field Survival] Could not assign Tree Harvest job: " + error);
        }
    }

    /**
     * continuous is true only for jobs found by search mode. The TreeChop flag comes from the
     * detector's name.
     */
    private void assignTreeJob(ServerPlayer player, Object entity, BlockPos target,
            NaturalTreeDetector.Result tree, boolean continuous) throws Exception {
        // The first detected log is the one chopped first, and the approach point is planned
        // around it.
        BlockPos chopTarget = tree.logs().getFirst();
        BlockPos approach = chooseTreeApproach(player.serverLevel(), chopTarget, entity);
        UUID entityId = uuid(entity);
        woodcuttingJobs.startHarvest(entityId,
                new StandaloneActionTasks.TreeHarvestJob(player.getUUID(), entityId, dimensionId(player.serverLevel()),
                        tree.logs(), tree.originalStates(), approach, chopTarget,
                        tree.detector().equals("TreeChop"), continuous, tickCounter));
    }

    /**
     * Each search mode inspects at most 64 offsets per server tick. The cursor keeps its place
     * between ticks, so a full sweep is spread over many ticks.
     */
    private void processTreeSearchModes(MinecraftServer server) {
        if (!woodcuttingJobs.hasSearchModes()) return;
        // Removals are collected and applied after the loop, so the snapshot is never changed
        // while it is iterated.
        List<UUID> remove = new ArrayList<>();
        for (StandaloneActionTasks.TreeSearchMode mode : woodcuttingJobs.searchSnapshot()) {
            try {
                // A mode whose Pokémon is busy harvesting is skipped but kept.
                if (woodcuttingJobs.hasHarvest(mode.pokemonUuid)) continue;
                ServerPlayer player = server.getPlayerList().getPlayer(mode.ownerUuid);
                Object entity = player == null ? null : findOwnedEntity(player, mode.pokemonUuid);
                // The mode ends if the owner is offline, the Pokémon is gone, or they are in
                // different levels.
                if (player == null || entity == null || !sameLevel(player, entity)) { remove.add(mode.pokemonUuid); continue; }
                Object pokemon = invokeNoArgs(entity, "getPokemon");
                if (PokemonStaminaAccess.exhausted(pokemon) || invokeBoolean(pokemon, "isFainted")) { remove.add(mode.pokemonUuid); continue; }
                if (tickCounter < mode.nextScanTick) continue;
                BlockPos center = (BlockPos) invokeNoArgs(entity, "blockPosition");
                boolean assigned = false;
                for (int inspected = 0; inspected < TreeSearchRules.CANDIDATES_PER_TICK; inspected++) {
                    TreeSearchRules.Step step = TreeSearchRules.next(mode.cursor);
                    mode.cursor = step.nextCursor();
                    // A wrap means the whole pattern was searched. The next scan is then delayed
                    // instead of starting over at once.
                    if (step.wrapped()) { mode.nextScanTick = TreeSearchRules.nextScanTick(tickCounter); break; }
                    TreeSearchRules.Offset offset = step.offset();
                    BlockPos candidate = center.offset(offset.x(), offset.y(), offset.z());
                    // Offsets in unloaded chunks are skipped, so searching never loads chunks.
                    if (!player.serverLevel().hasChunkAt(candidate)
                            || NaturalTreeDetector.originalLogState(player.serverLevel(), candidate) == null) continue;
                    NaturalTreeDetector.Result tree = NaturalTreeDetector.detect(player.serverLevel(), candidate, woodcutting.maximumLogs);
                    if (!tree.valid()) continue;
                    assignTreeJob(player, entity, candidate, tree, true);
                    // Resetting the cursor makes the next search start again close to the Pokémon.
                    mode.cursor = 0;
                    assigned = true;
                    send(player, name(entity) + " found a tree and started chopping it.");
                    break;
                }
                if (assigned) stopNavigation(entity);
            } catch (Throwable error) {
                System.err.println("[Cobblemon Field Survival] Tree search mode failed: " + error);
                remove.add(mode.pokemonUuid);
            }
        }
        remove.forEach(woodcuttingJobs::stopSearch);
    }

    /**
     * Tries the four spots two blocks out from the trunk. A spot needs two replaceable blocks for
     * the body and a non-air block below. The nearest valid spot wins. If no spot fits, the
     * fallback is two blocks along +X, and that fallback is never checked.
     */
    private BlockPos chooseTreeApproach(ServerLevel level, BlockPos trunk, Object entity) throws Exception {
        BlockPos best = trunk.offset(2, 0, 0);
        double nearest = Double.MAX_VALUE;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos candidate = trunk.relative(direction, 2);
            if (!level.getBlockState(candidate).canBeReplaced()
                    || !level.getBlockState(candidate.above()).canBeReplaced()
                    || level.getBlockState(candidate.below()).isAir()) continue;
            double d = distanceSquaredToPoint(entity, candidate.getX() + .5, candidate.getY(), candidate.getZ() + .5);
            if (d < nearest) { nearest = d; best = candidate; }
        }
        return best;
    }

    private void processTreeHarvestJobs(MinecraftServer server) {
        if (!woodcuttingJobs.hasHarvestJobs()) {
            return;
        }

        // Removals are collected and applied after the loop, so the snapshot being iterated is
        // never changed mid-pass.
        List<UUID> remove = new ArrayList<>();

        for (StandaloneActionTasks.TreeHarvestJob job : woodcuttingJobs.harvestSnapshot()) {
            try {
                ServerPlayer player = server.getPlayerList().getPlayer(job.ownerUuid);

                // The job ends if the owner is offline or has changed dimension.
                if (player == null || !dimensionId(player.serverLevel()).equals(job.dimension)) {
                    remove.add(job.pokemonUuid);
                    continue;
                }

                Object entity = findOwnedEntity(player, job.pokemonUuid);

                if (entity == null || !isAlive(entity) || !sameLevel(player, entity)) {
                    remove.add(job.pokemonUuid);
                    continue;
                }

                Object pokemon = invokeNoArgs(entity, "getPokemon");
                // Flight is cleared on every tick so the Pokémon stays on the ground while
                // working.
                setPokemonFlyingSafely(entity, false);

                if (PokemonStaminaAccess.exhausted(pokemon)) {
                    send(player, name(entity) + " stopped woodcutting from exhaustion.");
                    remove.add(job.pokemonUuid);
                    continue;
                }

                if (!job.nativeTreeChop) {
                    // Logs that are already air are skipped before the completion check. Native
                    // jobs skip this because TreeChop reports completion through nativeComplete.
                    while (job.logIndex < job.logs.size() && worldLogGone(player.serverLevel(), job)) {
                        job.logIndex++;
                    }
                }

                if ((job.nativeTreeChop && job.nativeComplete)
                        || (!job.nativeTreeChop && job.logIndex >= job.logs.size())) {
                    // Mastery is awarded at most once per job, even if the finished job is seen
                    // again on a later tick. The XP is based on logs.size() for native jobs too.
                    if (!job.masteryGranted) {
                        FieldMastery.award(pokemon, FieldMastery.Type.WOODCUTTING,
                                FieldMastery.woodcuttingXp(job.logs.size()));
                        job.masteryGranted = true;
                    }
                    if (job.nativeTreeChop && !job.bonusGranted
                            && player.serverLevel().getRandom().nextDouble() < job.qualityChance) {
                        job.bonusGranted = true;
                        spawnNativeTreeYieldBonus(player.serverLevel(), player, job);
                    }
                    grantTutorial(player, "action_tree_chop");
                    stopNavigation(entity);
                    if (job.continuous) {
                        // A continuous job searches for the next tree after 20 ticks, and its job
                        // id is not queued for removal.
                        resumeTreeSearch(job, 20L);
                        send(player, name(entity) + " finished harvesting the tree and is searching for another.");
                    } else {
                        send(player, name(entity) + " finished harvesting the tree.");
                        remove.add(job.pokemonUuid);
                    }
                    continue;
                }

                BlockPos current = job.nativeTreeChop ? job.chopTarget : job.logs.get(job.logIndex);
                BlockState expected = job.originalStates.get(current);
                BlockState actual = NaturalTreeDetector.originalLogState(player.serverLevel(), current);

                // Only direct jobs stop when the block type differs from the recorded state.
                // Native jobs carry on regardless.
                if (!job.nativeTreeChop
                        && (actual == null || actual.getBlock() != expected.getBlock())) {
                    if (job.continuous) {
                        resumeTreeSearch(job, 20L);
                    } else {
                        send(player, "Tree Harvest stopped because the tree changed.");
                        remove.add(job.pokemonUuid);
                    }
                    continue;
                }

                double ax = job.approach.getX() + 0.5;
                double ay = job.approach.getY();
                double az = job.approach.getZ() + 0.5;

                // A squared distance of 4.0 means within 2 blocks of the approach block's centre.
                if (distanceSquaredToPoint(entity, ax, ay, az) > 4.0D) {
                    moveTo(entity, ax, ay, az, 1.05D);
                    job.pathTicks++;

                    // Leaf clearing runs on pathing ticks 10, 20, 30 and so on, while the entity
                    // is still more than 2 blocks away.
                    if (job.pathTicks >= 10 && job.pathTicks % 10 == 0) {
                        clearTreeApproachLeaves(player.serverLevel(), player, entity, job);
                    }

                    // A continuous job that times out goes back to searching after 40 ticks
                    // instead of ending.
                    if (WoodcuttingJobService.pathTimedOut(job.pathTicks, woodcutting.pathTimeoutTicks)) {
                        if (job.continuous) {
                            resumeTreeSearch(job, 40L);
                            continue;
                        }
                        send(player, name(entity) + " could not reach the tree.");
                        remove.add(job.pokemonUuid);
                    }
                    continue;
                }

                // pathTicks resets whenever the entity is in range, so the timeout counts only
                // ticks spent away from the approach point.
                stopNavigation(entity);
                job.pathTicks = 0;
                WaterActionPatch.forceLookAtPoint(entity, current.getX() + 0.5D, current.getY() + 0.5D,
                        current.getZ() + 0.5D);

                if (job.animationStart < 0L || (job.impacted && job.nextAttackTick != Long.MAX_VALUE
                        && WoodcuttingJobService.attackReady(tickCounter, job.nextAttackTick))) {
                    String species = bareSpeciesId(pokemon);
                    FieldAnimationHooks.Hook hook = FieldAnimationHooks.get(species, "physical");
                    job.impactTick = tickCounter
                            + (hook == null ? FieldAnimationCatalog.moveImpactTicks("tackle", 25)
                            : hook.eventTicks());
                    job.animationEnd = tickCounter
                            + (hook == null
                            ? Math.max(30,
                            FieldAnimationCatalog.durationTicks(species, "physical", 30))
                            : hook.animationEndTicks());
                    job.animationStart = tickCounter;
                    job.impacted = false;
                    // The MAX_VALUE sentinel blocks another swing until the animation ends and
                    // recovery is scheduled.
                    job.nextAttackTick = Long.MAX_VALUE;
                    if (hook == null) {
                        playCobblemonGenericMoveAnimation(entity, "tackle");
                    } else {
                        playAnimation(entity, "tree harvest physical", List.of("physical"));
                    }
                }

                if (!job.impacted && tickCounter >= job.impactTick) {
                    job.impacted = true;

                    double masteryStamina = woodcutting.staminaPerImpact
                            * FieldMastery.staminaMultiplier(pokemon, FieldMastery.Type.WOODCUTTING);
                    if (!spend(pokemon, masteryStamina)) {
                        send(player, name(entity) + " lacks the stamina to continue woodcutting.");
                        remove.add(job.pokemonUuid);
                        continue;
                    }

                    player.serverLevel().playSound(null, current,
                            expected.getSoundType().getHitSound(),
                            SoundSource.BLOCKS, 0.9F, 0.85F);
                    player.serverLevel().sendParticles(
                            new BlockParticleOption(ParticleTypes.BLOCK, expected),
                            current.getX() + 0.5D, current.getY() + 0.5D, current.getZ() + 0.5D, 12,
                            0.30D, 0.35D, 0.30D, 0.08D
                    );

                    if (job.nativeTreeChop) {
                        // The level is clamped to 1..100 before it is used in the progress and
                        // quality formulas.
                        int pokemonLevel = Math.max(1, Math.min(100, CobblemonFieldAccess.level(pokemon)));
                        double existingPower = woodcuttingUtilityPower(pokemon, player.serverLevel().getGameTime());
                        job.progressCarry += DestructiveJobService.woodcuttingProgress(woodcutting, pokemonLevel,
                                existingPower, FieldMastery.effectiveness(pokemon, FieldMastery.Type.WOODCUTTING));
                        // progressCarry keeps the fractional progress between impacts, and each
                        // impact always sends at least 1. For example, a carry of 0.4 plus 1.7
                        // gives 2.1, which sends 2 and keeps 0.1. A carry of 0.3 still sends 1 and
                        // is then clamped back to 0.
                        int progress = Math.max(1, (int) Math.floor(job.progressCarry));
                        job.progressCarry = Math.max(0.0D, job.progressCarry - progress);

                        TreeChopIntegration.Impact impact = TreeChopIntegration.chop(
                                player, player.serverLevel(), current, job.pokemonUuid, progress);
                        if (impact == TreeChopIntegration.Impact.REFUSED) {
                            send(player, "TreeChop refused the Pokémon's chopping impact.");
                            remove.add(job.pokemonUuid);
                            continue;
                        }
                        if (impact == TreeChopIntegration.Impact.FELLED) {
                            // Creative sessions skip normal block drops; give every captured native log a reward.
                            if (player.isCreative()) {
                                spawnCreativeNativeTreeDrops(player.serverLevel(), player, job, current);
                            }
                            rollNativeTreeLoggingRewards(player.serverLevel(), player, job, current);
                            job.qualityChance = DestructiveJobService.woodcuttingQuality(woodcutting,
                                    pokemonLevel, existingPower);
                            job.nativeComplete = true;
                        }
                    } else {
                        // Impacts add up the mastery effectiveness. Once the total reaches
                        // impactsPerLog, one log breaks and any excess is discarded.
                        job.impacts += FieldMastery.effectiveness(pokemon, FieldMastery.Type.WOODCUTTING);
                        if (job.impacts >= woodcutting.impactsPerLog) {
                            harvestTreeLog(player.serverLevel(), player, current, expected);
                            job.impacts = 0.0D;
                            job.logIndex++;
                        }
                    }
                }

                if (job.impacted && tickCounter >= job.animationEnd
                        && job.nextAttackTick == Long.MAX_VALUE) {
                    job.nextAttackTick = WoodcuttingJobService.nextAttack(tickCounter,
                            woodcutting.recoveryTicks);
                }
            } catch (Throwable error) {
                System.err.println("[Cobblemon Field Survival] Tree Harvest job failed: " + error);
                remove.add(job.pokemonUuid);
            }
        }
        remove.forEach(woodcuttingJobs::stopHarvest);
    }

    private void resumeTreeSearch(StandaloneActionTasks.TreeHarvestJob job, long delayTicks) {
        StandaloneActionTasks.TreeSearchMode mode = new StandaloneActionTasks.TreeSearchMode(job.ownerUuid,
                job.pokemonUuid);
        // The delay is at least 1 tick, so the search never runs on the tick it is scheduled.
        mode.nextScanTick = tickCounter + Math.max(1L, delayTicks);
        woodcuttingJobs.startSearch(job.pokemonUuid, mode);
    }

    private static void setPokemonFlyingSafely(Object pokemonEntity, boolean flying) {
        if (pokemonEntity == null) {
            return;
        }
        // Both setter names are tried, and both are invoked if the entity has both.
        for (String methodName : List.of("setPokemonFlying", "setFlying")) {
            try {
                Method method = pokemonEntity.getClass().getMethod(methodName, boolean.class);
                method.invoke(pokemonEntity, flying);
            } catch (NoSuchMethodException ignored) {
                // The entity type does not expose this flight setter.
            } catch (Throwable ignored) {
                // Never let an optional movement-state override crash a survival job.
            }
        }
    }

    /**
     * Samples 9 evenly spaced points from the entity to the approach block and takes a 3x3 column
     * from foot level to 2 blocks up around each point. The LinkedHashSet drops duplicates but
     * keeps path order, so leaves nearer the entity are tried first.
     */
    private void clearTreeApproachLeaves(ServerLevel level, ServerPlayer owner, Object pokemonEntity,
                                         StandaloneActionTasks.TreeHarvestJob job) throws Exception {
        double sx = x(pokemonEntity);
        double sy = y(pokemonEntity);
        double sz = z(pokemonEntity);
        double ex = job.approach.getX() + 0.5D;
        double ey = job.approach.getY();
        double ez = job.approach.getZ() + 0.5D;

        LinkedHashSet<BlockPos> candidates = new LinkedHashSet<>();
        for (int step = 0; step <= 8; step++) {
            double t = step / 8.0D;
            int px = (int) Math.floor(sx + (ex - sx) * t);
            int py = (int) Math.floor(sy + (ey - sy) * t);
            int pz = (int) Math.floor(sz + (ez - sz) * t);
            for (int ox = -1; ox <= 1; ox++) {
                for (int oy = 0; oy <= 2; oy++) {
                    for (int oz = -1; oz <= 1; oz++) {
                        candidates.add(new BlockPos(px + ox, py + oy, pz + oz));
                    }
                }
            }
        }

        int broken = 0;
        for (BlockPos pos : candidates) {
            BlockState state = level.getBlockState(pos);
            // Only leaves within 6 of a detected log are broken, and at most 3 per call.
            if (!state.is(BlockTags.LEAVES) || !TreeSearchRules.nearDetectedTree(pos, job.logs, 6)) {
                continue;
            }
            // The break event is posted so other handlers can cancel it. Cancelled positions don't
            // count toward the limit of 3.
            BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, owner);
            if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
                continue;
            }
            BlockEntity blockEntity = level.getBlockEntity(pos);
            List<ItemStack> drops = Block.getDrops(state, level, pos, blockEntity, owner, ItemStack.EMPTY);
            // Flag 3 updates neighbouring blocks and sends the change to clients.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            for (ItemStack stack : drops) {
                spawnTreeDrop(level, pos, stack);
            }
            level.playSound(null, pos, state.getSoundType().getBreakSound(), SoundSource.BLOCKS, 0.65F, 1.15F);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, 8, 0.25D, 0.25D, 0.25D, 0.04D);
            if (++broken >= 3) {
                break;
            }
        }
    }
    /**
     * Only air counts as gone. A log replaced by another block reaches the changed-tree check
     * instead.
     */
    private boolean worldLogGone(ServerLevel level, StandaloneActionTasks.TreeHarvestJob job) {
        BlockPos pos = job.logs.get(job.logIndex);
        return level.getBlockState(pos).isAir();
    }

    /**
     * The block entity and drops are read from the original state before the block is set to air.
     * A bonus copy of one random drop, count 1, may follow.
     */
    private void harvestTreeLog(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState original) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        List<ItemStack> drops = new ArrayList<>(Block.getDrops(original, level, pos, blockEntity, player,
                ItemStack.EMPTY));

        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);

        for (ItemStack stack : drops) {
            spawnTreeDrop(level, pos, stack);
        }

        LoggingQualityHandler.rollPokemonHarvest(level, player, pos, original,
                stack -> spawnTreeDrop(level, pos, stack));

        if (!drops.isEmpty() && level.getRandom().nextDouble() < woodcutting.yieldBonusChance) {
            ItemStack bonus = drops.get(level.getRandom().nextInt(drops.size())).copy();
            bonus.setCount(1);
            spawnTreeDrop(level, pos, bonus);
        }

        level.playSound(null, pos, original.getSoundType().getBreakSound(), SoundSource.BLOCKS, 1.0F, 0.9F);
    }

    private void spawnTreeDrop(ServerLevel level, BlockPos pos, ItemStack stack) {
        if (stack.isEmpty()) return;
        ItemEntity drop = new ItemEntity(level, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, stack);
        drop.setDefaultPickUpDelay();
        level.addFreshEntity(drop);
    }

    private void spawnNativeTreeYieldBonus(ServerLevel level, ServerPlayer player,
                                           StandaloneActionTasks.TreeHarvestJob job) {
        BlockState original = job.originalStates.get(job.chopTarget);
        if (original == null) {
            return;
        }
        // No block entity is passed, so drops come from the stored original state alone.
        List<ItemStack> drops = Block.getDrops(original, level, job.chopTarget, null, player, ItemStack.EMPTY);
        if (drops.isEmpty()) {
            return;
        }
        ItemStack bonus = drops.get(level.getRandom().nextInt(drops.size())).copy();
        bonus.setCount(1);
        spawnTreeDrop(level, job.chopTarget, bonus);
    }

    /**
     * Gives drops for each recorded position that is now air, except the final target.
     */
    private void spawnCreativeNativeTreeDrops(ServerLevel level, ServerPlayer player,
                                              StandaloneActionTasks.TreeHarvestJob job, BlockPos finalTarget) {
        for (Map.Entry<BlockPos, BlockState> entry : job.originalStates.entrySet()) {
            BlockPos pos = entry.getKey();
            if (pos.equals(finalTarget) || !level.getBlockState(pos).isAir()) {
                continue;
            }
            for (ItemStack stack : Block.getDrops(entry.getValue(), level, pos, null, player, ItemStack.EMPTY)) {
                spawnTreeDrop(level, pos, stack);
            }
        }
    }

    /**
     * One quality roll is made per recorded original state, and all of them spawn at the origin.
     */
    private void rollNativeTreeLoggingRewards(ServerLevel level,
                                              ServerPlayer player,
                                              StandaloneActionTasks.TreeHarvestJob job,
                                              BlockPos origin) {
        for (BlockState state : job.originalStates.values()) {
            LoggingQualityHandler.rollPokemonHarvest(level, player, origin, state,
                    stack -> spawnTreeDrop(level, origin, stack));
        }
    }

    /**
     * Returns -1 when no request applies and 0 when the player cancels their own request.
     * Otherwise it returns the result of joining the first in-range request in the same dimension
     * that the player can contribute to.
     */
    private int tryJoinPendingWithoutPing(ServerPlayer player, SynergyCoordinator.Type type) throws Exception {
        List<SynergyCoordinator.PendingRequest<PingTarget>> requests = synergies.snapshot(type, tickCounter);
        if (requests.isEmpty()) return -1;
        for (SynergyCoordinator.PendingRequest<PingTarget> request : requests) {
            if (request.initiatorUuid().equals(player.getUUID())) {
                synergies.remove(request);
                send(player, "Cooperative " + type.displayName() + " request cancelled.");
                return 0;
            }
            PingTarget target = request.target();
            if (!target.dimension.equals(dimensionId(level(player)))
                    || distanceSquaredToPoint(player, target.x + 0.5D, target.y + 0.5D, target.z + 0.5D)
                    > synergies.rangeSquared()) continue;
            Object first = findSynergyPokemon(player, type, true);
            Object second = findSynergyPokemon(player, type, false);
            // If the request already offers the first role, the joining player must supply the
            // second role, and the reverse.
            Object contribution = request.offeredFirstRole() ? second : first;
            if (contribution == null) continue;
            // The identity hash of the server is combined with the dimension, so different server
            // instances get different world ids.
            String worldId = System.identityHashCode(player.getServer()) + ":" + target.dimension;
            return offerOrJoinSynergy(player, type, target, first, second, worldId);
        }
        return -1;
    }

    /**
     * Returns the entity, not the party Pokémon, of the first member that isn't fainted or
     * exhausted, is in the player's level, and has a type matching the role.
     */
    private Object findSynergyPokemon(ServerPlayer player, SynergyCoordinator.Type type, boolean firstRole)
            throws Exception {
        for (Object pokemon : playerParty(player)) {
            if (pokemon == null || invokeBoolean(pokemon, "isFainted")
                    || PokemonStaminaAccess.exhausted(pokemon)) continue;
            Object entity = invokeNoArgs(pokemon, "getEntity");
            if (entity == null || !sameLevel(player, entity)) continue;
            boolean matches = switch (type) {
                case CAMPFIRE -> firstRole ? typeSlot(pokemon, "fire") >= 0 : typeSlot(pokemon, "grass") >= 0;
                case EARTH_REFUGE -> firstRole
                        ? typeSlot(pokemon, "ground") >= 0 || typeSlot(pokemon, "rock") >= 0
                        : typeSlot(pokemon, "psychic") >= 0;
                case IMPROVISED_BED -> firstRole ? typeSlot(pokemon, "bug") >= 0 : typeSlot(pokemon, "grass") >= 0;
            };
            if (matches) return entity;
        }
        return null;
    }

    /**
     * The player either joins another player's open request of the same type or opens a new one.
     * first and second are the player's candidates for each role, and either may be null. It
     * returns 1 when a request opens, otherwise the result of starting the synergy.
     */
    private int offerOrJoinSynergy(ServerPlayer player, SynergyCoordinator.Type type, PingTarget ping, Object first, Object second, String worldId) throws Exception {
        for (SynergyCoordinator.PendingRequest<PingTarget> request : synergies.snapshot(type, tickCounter)) {
            PingTarget target = request.target();
            // Own requests and requests in another dimension can never be joined by this player.
            if (request.initiatorUuid().equals(player.getUUID())
                    || !target.dimension.equals(dimensionId(level(player)))) {
                continue;
            }
            // The joiner must fill the role the initiator left open. offeredFirstRole means the
            // initiator's Pokémon takes the first role, so the joiner supplies the second.
            Object contribution = request.offeredFirstRole() ? second : first;
            if (contribution == null
                    || distanceSquaredToPoint(player, target.x + 0.5,
                    target.y + 0.5, target.z + 0.5) > synergies.rangeSquared()) {
                continue;
            }
            ServerPlayer initiator = player.getServer().getPlayerList().getPlayer(request.initiatorUuid());
            Object offeredOwner = player.getServer().getPlayerList().getPlayer(request.offeredOwnerUuid());
            Object offered = offeredOwner == null ? null
                    : findOwnedEntity(offeredOwner, request.offeredEntityUuid());
            // Stale requests are dropped and scanning continues. They are stale when the initiator
            // or the offered owner is offline, or the offered entity is gone, dead or in another
            // level.
            if (initiator == null || offered == null || !isAlive(offered) || !sameLevel(initiator, offered)) {
                synergies.remove(request);
                continue;
            }
            Object firstEntity = request.offeredFirstRole() ? offered : contribution;
            Object secondEntity = request.offeredFirstRole() ? contribution : offered;
            UUID firstOwner = request.offeredFirstRole() ? request.offeredOwnerUuid() : player.getUUID();
            UUID secondOwner = request.offeredFirstRole() ? player.getUUID() : request.offeredOwnerUuid();
            int result = startCooperativeSynergy(initiator, type, target, firstOwner,
                    firstEntity, secondOwner, secondEntity, worldId);
            if (result > 0) {
                synergies.remove(request);
                send(player, "You joined " + initiator.getName().getString() + "'s " + type.displayName() + ".");
            }
            // Only the first usable request is tried. A failed join returns 0 without removing it,
            // so the request stays open for another attempt.
            return result;
        }
        // When the player has candidates for both roles, the first role is offered.
        Object offered = first != null ? first : second;
        if (offered == null) {
            send(player, "You need a ready Pokémon for one of the synergy roles.");
            return 0;
        }
        Object offeredPokemon = invokeNoArgs(offered, "getPokemon");
        if (!TemperTrustManager.validate(player, offered, offeredPokemon, tickCounter)) {
            return 0;
        }
        // The initiator also owns the offered Pokémon. first != null records whether it takes the
        // first role.
        SynergyCoordinator.PendingRequest<PingTarget> request = new SynergyCoordinator.PendingRequest<>(
                type, player.getUUID(), player.getUUID(), uuid(offered), first != null, ping,
                synergies.expiresAt(tickCounter)
        );
        synergies.offer(request);
        String missing = type.missingRole(first != null);
        String invitation = player.getName().getString() + " needs a " + missing
                + " Pokémon for " + type.displayName() + ". Use the same synergy action to join.";
        for (ServerPlayer nearby : player.getServer().getPlayerList().getPlayers()) {
            if (nearby == player || !dimensionId(nearby.serverLevel()).equals(ping.dimension)
                    || distanceSquaredToPoint(nearby, ping.x + 0.5, ping.y + 0.5, ping.z + 0.5)
                    > synergies.rangeSquared()) {
                continue;
            }
            nearby.displayClientMessage(Component.literal(invitation), true);
        }
        send(player, "Cooperative " + type.displayName() + " request opened for 25 seconds; waiting for " + missing + ".");
        return 1;
    }

    /**
     * Every requirement is checked before anything is spent, so any failure returns 0 with no
     * stamina, cooldown or block change.
     */
    private int startCooperativeSynergy(ServerPlayer initiator, SynergyCoordinator.Type type,
                                        PingTarget ping, UUID firstOwner, Object first,
                                        UUID secondOwner, Object second, String worldId) throws Exception {
        ServerPlayer firstTrainer = initiator.getServer().getPlayerList().getPlayer(firstOwner);
        ServerPlayer secondTrainer = initiator.getServer().getPlayerList().getPlayer(secondOwner);
        // 256.0 is 16 blocks squared, measured to the centre of the pinged block.
        if (firstTrainer == null || secondTrainer == null
                || distanceSquaredToPoint(firstTrainer, ping.x + 0.5, ping.y + 0.5, ping.z + 0.5) > 256.0
                || distanceSquaredToPoint(secondTrainer, ping.x + 0.5, ping.y + 0.5, ping.z + 0.5) > 256.0) {
            send(initiator, "Both trainers must remain within 16 blocks of the synergy site.");
            return 0;
        }
        Object firstPokemon = invokeNoArgs(first, "getPokemon");
        Object secondPokemon = invokeNoArgs(second, "getPokemon");
        if (!TemperTrustManager.validate(firstTrainer, first, firstPokemon, tickCounter)
                || !TemperTrustManager.validate(secondTrainer, second, secondPokemon, tickCounter)) {
            return 0;
        }
        double baseCost = type == SynergyCoordinator.Type.EARTH_REFUGE
                ? EarthRefugeManager.INSTANCE.staminaCost() : SynergyCoordinator.DEFAULT_STAMINA_COST;
        // The 1/3 fraction matches the rule in the message below: each participant needs one third
        // of its maximum stamina.
        double firstCost = poolFloorCost(firstPokemon, baseCost, 0.3333333333333333);
        double secondCost = poolFloorCost(secondPokemon, baseCost, 0.3333333333333333);
        if (stamina(firstPokemon) < firstCost || stamina(secondPokemon) < secondCost) {
            send(initiator, "Each Pokémon needs at least one third of its maximum stamina.");
            return 0;
        }
        ServerLevel world = initiator.serverLevel();
        String dimension = dimensionId(world);
        UUID firstPersistent = CobblemonFieldAccess.uuid(firstPokemon);
        UUID secondPersistent = CobblemonFieldAccess.uuid(secondPokemon);
        String action = type.actionId();
        // Cooldowns are keyed by action, world id and the Pokémon's persistent uuid. A Pokémon
        // that is respawned or resummoned keeps its cooldown.
        if (!cooldowns.ready(ActionCooldownManager.worldPokemon(action, worldId, firstPersistent), tickCounter)
                || !cooldowns.ready(ActionCooldownManager.worldPokemon(action, worldId, secondPersistent), tickCounter)) {
            send(initiator, "One participating Pokémon is still on cooldown.");
            return 0;
        }
        // Direction.byName returns null for unknown names. Falling back to UP builds on top of the
        // pinged block.
        Direction face = Direction.byName(ping.direction.toLowerCase(Locale.ROOT));
        if (face == null) face = Direction.UP;
        // Building happens in the block beside the clicked face, not in the pinged block itself.
        BlockPos place = new BlockPos(ping.x, ping.y, ping.z).relative(face);
        if (type == SynergyCoordinator.Type.CAMPFIRE) {
            BlockState camp = Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, true);
            if (!world.getBlockState(place).canBeReplaced() || !camp.canSurvive(world, place)) {
                send(initiator, "The campfire site is obstructed or unsupported.");
                return 0;
            }
        }
        // These defaults apply to types that do not set their own value.
        Direction facing = Direction.NORTH;
        BlockPos secondPlace = place;
        List<EarthRefugeManager.RefugeBlock> refugeBlocks = List.of();
        Block bedBlock = Blocks.AIR;
        BlockPos earthFirstStand = null;
        BlockPos earthSecondStand = null;
        if (type == SynergyCoordinator.Type.EARTH_REFUGE) {
            // The facing points from the site toward the initiator along the dominant horizontal
            // axis. When |dx| equals |dz|, the z axis wins. dx = 3, dz = -1 gives EAST; dx = 0, dz
            // = -2 gives NORTH.
            double dx = initiator.getX() - (place.getX() + 0.5);
            double dz = initiator.getZ() - (place.getZ() + 0.5);
            facing = Math.abs(dx) > Math.abs(dz)
                    ? (dx >= 0 ? Direction.EAST : Direction.WEST)
                    : (dz >= 0 ? Direction.SOUTH : Direction.NORTH);
            EarthRefugeManager.Validation validation = EarthRefugeManager.INSTANCE.validate(world, place, facing);
            if (!validation.valid) {
                send(initiator, "That location is unsuitable: " + validation.reason + ".");
                return 0;
            }
            refugeBlocks = validation.blocks;
            // The second search excludes the first stand, so the two casters never share a
            // position.
            Set<BlockPos> reserved = new HashSet<>();
            // The casting anchors sit five blocks to either side of the facing direction.
            earthFirstStand = findStormStand(world, first,
                    place.relative(facing.getClockWise(), 5), reserved);
            if (earthFirstStand != null) reserved.add(earthFirstStand);
            earthSecondStand = findStormStand(world, second,
                    place.relative(facing.getCounterClockWise(), 5), reserved);
            if (earthFirstStand == null || earthSecondStand == null) {
                send(initiator, "Earth Refuge needs safe reachable casting positions near both five-block anchors.");
                return 0;
            }
        } else if (type == SynergyCoordinator.Type.IMPROVISED_BED) {
            // The mod's sleeping bag is used when registered; otherwise a vanilla white bed is
            // used.
            bedBlock = BuiltInRegistries.BLOCK.getOptional(ResourceLocation.fromNamespaceAndPath("travelersbackpack", "white_sleeping_bag")).orElse(Blocks.AIR);
            if (bedBlock == Blocks.AIR) bedBlock = Blocks.WHITE_BED;
            double dx = initiator.getX() - (place.getX() + 0.5);
            double dz = initiator.getZ() - (place.getZ() + 0.5);
            facing = Math.abs(dx) > Math.abs(dz) ? (dx >= 0 ? Direction.EAST : Direction.WEST) : (dz >= 0 ? Direction.SOUTH : Direction.NORTH);
            // The bed's second half extends toward the initiator.
            secondPlace = place.relative(facing);
            if (!world.getBlockState(place).canBeReplaced() || !world.getBlockState(secondPlace).canBeReplaced()
                    || world.getBlockState(place.below()).isAir() || world.getBlockState(secondPlace.below()).isAir()) {
                send(initiator, "The ping needs a supported, clear 2x1 space.");
                return 0;
            }
        }
        // Stamina is taken only after every site check has passed. Cooldowns are committed only
        // after both spends succeed. A mob-griefing rule set to false aborts without a message.
        if (!world.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)
                || !spend(firstPokemon, firstCost) || !spend(secondPokemon, secondCost)) {
            return 0;
        }
        // 12000 ticks is ten minutes at 20 ticks per second.
        int cooldownTicks = type == SynergyCoordinator.Type.EARTH_REFUGE
                ? EarthRefugeManager.INSTANCE.cooldownTicks() : SynergyCoordinator.DEFAULT_COOLDOWN_TICKS;
        cooldowns.commit(ActionCooldownManager.worldPokemon(action, worldId, firstPersistent), tickCounter, cooldownTicks);
        cooldowns.commit(ActionCooldownManager.worldPokemon(action, worldId, secondPersistent), tickCounter, cooldownTicks);
        // The client identifies the cooldown by "dimension|persistent uuid".
        PacketDistributor.sendToPlayer(firstTrainer, new ActionCooldownPayload(action,
                dimension + "|" + firstPersistent, ActionCooldownManager.secondsFromTicks(cooldownTicks)));
        PacketDistributor.sendToPlayer(secondTrainer, new ActionCooldownPayload(action,
                dimension + "|" + secondPersistent, ActionCooldownManager.secondsFromTicks(cooldownTicks)));
        UUID owner = initiator.getUUID();
        if (type == SynergyCoordinator.Type.CAMPFIRE) {
            ArmorStand target = synergyTarget(world, place, 0.4);
            synergies.start(type, owner, new StandaloneActionTasks.BuildCampfireTask(
                    owner, firstOwner, secondOwner, uuid(first), uuid(second), target.getUUID(),
                    place, tickCounter));
        } else if (type == SynergyCoordinator.Type.EARTH_REFUGE) {
            synergies.start(type, owner, new StandaloneActionTasks.EarthRefugeTask(
                    owner, firstOwner, secondOwner, uuid(first), uuid(second), place,
                    earthFirstStand, earthSecondStand, facing, refugeBlocks, tickCounter));
        } else {
            // The marker goes on the bed's midpoint using integer division, so it lands on one of
            // the two blocks. x = 4 and 5 gives 4, while x = -5 and -4 gives -4.
            ArmorStand target = synergyTarget(world, new BlockPos((place.getX() + secondPlace.getX()) / 2, place.getY(), (place.getZ() + secondPlace.getZ()) / 2), 0.3);
            synergies.start(type, owner, new StandaloneActionTasks.ImprovisedBedTask(
                    owner, firstOwner, secondOwner, uuid(first), uuid(second), target.getUUID(),
                    place, secondPlace, facing, bedBlock, tickCounter));
        }
        send(initiator, type.firstRole() + " and " + type.secondRole()
                + " Pokémon began cooperative " + type.displayName() + " construction.");
        return 1;
    }

    /**
     * This spawns an invisible, invulnerable, gravity-free armour stand as a fixed marker. Its
     * uuid is handed to the running task.
     */
    private ArmorStand synergyTarget(ServerLevel world, BlockPos pos, double yOffset) {
        ArmorStand target = new ArmorStand(world, pos.getX() + 0.5, pos.getY() + yOffset, pos.getZ() + 0.5);
        target.setInvisible(true);
        target.setInvulnerable(true);
        target.setNoGravity(true);
        world.addFreshEntity(target);
        return target;
    }

    /**
     * Every failure is caught and logged, so the command returns 0 instead of throwing.
     */
    private int startStormcall(CommandSourceStack source) {
        try {
        ServerPlayer player = source.getPlayerOrException();
        StormcallConfig cfg = stormcallConfig;
        if (!cfg.enabled()) { sendKey(player, "cobblemonfieldsurvival.synergy.stormcall.disabled"); return 0; }
        if (stormcalls.active(player.getUUID())) { send(player, "Your Stormcall ritual is already in progress."); return 0; }
        PingTarget ping = pingCommands.ping(player.getUUID());
        if (ping == null || !ping.dimension.equals(dimensionId(player.serverLevel()))) { send(player, "Ping an outdoor ground position first."); return 0; }
        Direction clicked = Direction.byName(ping.direction.toLowerCase(Locale.ROOT)); if (clicked == null) clicked = Direction.UP;
        BlockPos center = new BlockPos(ping.x, ping.y, ping.z).relative(clicked);
        // impactHeight is rounded to whole blocks. Both the site and the impact point need open
        // sky.
        BlockPos impact = center.above((int)Math.round(cfg.impactHeight())); ServerLevel world = player.serverLevel();
        if (!world.canSeeSky(center) || !world.canSeeSky(impact)) { sendKey(player, "cobblemonfieldsurvival.synergy.stormcall.open_sky"); return 0; }
        // Unit vector in the xz plane from the player toward the site. If the player stands on the
        // site, the player's facing is used instead. (-fz, fx) is perpendicular to it. Electric
        // stands beyond the site, water on the +perpendicular side and fire on the other. Facing
        // north with d = 3, that is 3 north, 3 east and 3 west of the centre.
        double fx = center.getX()+0.5-player.getX(), fz = center.getZ()+0.5-player.getZ(); double length = Math.sqrt(fx*fx+fz*fz);
        if (length < 0.01) { Direction facing=player.getDirection(); fx=facing.getStepX(); fz=facing.getStepZ(); length=1.0; } fx/=length; fz/=length; double leftX=-fz,leftZ=fx; double d=cfg.formationDistance();
        BlockPos electricIdeal=BlockPos.containing(center.getX()+0.5+fx*d,center.getY(),center.getZ()+0.5+fz*d), waterIdeal=BlockPos.containing(center.getX()+0.5+leftX*d,center.getY(),center.getZ()+0.5+leftZ*d), fireIdeal=BlockPos.containing(center.getX()+0.5-leftX*d,center.getY(),center.getZ()+0.5-leftZ*d);
        // The world id combines the server instance's identity hash with the dimension. Cooldown
        // keys therefore differ between server instances in one JVM and between dimensions.
        String worldId = System.identityHashCode(player.getServer()) + ":" + dimensionId(world); List<Object> summoned = new ArrayList<>(); List<Object> eligible = new ArrayList<>();
        // Fainted, exhausted, unsummoned Pokémon and those in another level are skipped. summoned
        // keeps cooled-down ones for the cooldown message.
        for (Object pokemon : playerParty(player)) { if (pokemon==null||invokeBoolean(pokemon,"isFainted")||PokemonStaminaAccess.exhausted(pokemon)) continue; Object entity=invokeNoArgs(pokemon,"getEntity"); if (entity==null||!sameLevel(player,entity)) continue; summoned.add(entity); UUID persistent=CobblemonFieldAccess.uuid(pokemon); if (cooldowns.ready(ActionCooldownManager.worldPokemon("stormcall",worldId,persistent),tickCounter)) eligible.add(entity); }
        Object[] trio = stormcallTrio(eligible); Object electric=trio==null?null:trio[0], water=trio==null?null:trio[1], fire=trio==null?null:trio[2];
        // No trio is off cooldown here. If a trio exists once cooldowns are ignored, report the
        // longest remaining cooldown among its members; otherwise report the missing types.
        if (trio==null) { Object[] present=stormcallTrio(summoned); if (present!=null) { long remaining=0; for (Object participant:present) { Object pokemon=invokeNoArgs(participant,"getPokemon"); remaining=Math.max(remaining,cooldowns.remainingSeconds(ActionCooldownManager.worldPokemon("stormcall",worldId,CobblemonFieldAccess.uuid(pokemon)),tickCounter)); } send(player,"Stormcall's Pokemon are present, but at least one is still on cooldown ("+remaining+"s remaining)."); return 0; } send(player,"Stormcall needs three distinct summoned Pokemon: Electric, Water, and Fire."); return 0; }
        if (electric==null||water==null||fire==null) { sendKey(player,"cobblemonfieldsurvival.synergy.stormcall.requirements"); return 0; }
        // Stands are reserved in order electric, water, fire, so no two participants are sent to
        // the same block.
        Set<BlockPos> reserved=new HashSet<>(); BlockPos electricStand=findStormStand(world,electric,electricIdeal,reserved); if (electricStand!=null) reserved.add(electricStand); BlockPos waterStand=findStormStand(world,water,waterIdeal,reserved); if (waterStand!=null) reserved.add(waterStand); BlockPos fireStand=findStormStand(world,fire,fireIdeal,reserved);
        if (electricStand==null||waterStand==null||fireStand==null) { sendKey(player,"cobblemonfieldsurvival.synergy.stormcall.formation_failed"); return 0; }
        Object ep=invokeNoArgs(electric,"getPokemon"),wp=invokeNoArgs(water,"getPokemon"),fp=invokeNoArgs(fire,"getPokemon");
        if (!TemperTrustManager.validate(player,electric,ep,tickCounter)||!TemperTrustManager.validate(player,water,wp,tickCounter)||!TemperTrustManager.validate(player,fire,fp,tickCounter)) return 0;
        double electricCost=poolFloorCost(ep,cfg.electricCost(),0.3333333333333333), waterCost=poolFloorCost(wp,cfg.waterCost(),0.3333333333333333), fireCost=poolFloorCost(fp,cfg.fireCost(),0.3333333333333333);
        if (stamina(ep)<electricCost||stamina(wp)<waterCost||stamina(fp)<fireCost) { send(player,"Each Stormcall participant needs at least one third of its maximum stamina."); return 0; }
        ArmorStand target=synergyTarget(world,impact,0); stormcalls.start(new StormcallSynergy.Cast(player.getUUID(),uuid(electric),uuid(water),uuid(fire),target.getUUID(),center,electricStand,waterStand,fireStand,tickCounter));
        send(player,name(electric)+", "+name(water)+", and "+name(fire)+" are taking Stormcall formation."); return 1; } catch (Throwable error) { System.err.println("[Cobblemon Field Survival] Stormcall failed to start."); error.printStackTrace(); return 0; }
    }

    private Object[] stormcallTrio(List<Object> candidates) throws Exception {
        // This returns the first combination in list order. Candidates are compared by identity,
        // so a dual-type Pokémon fills only one role per trio. It returns null when no trio
        // exists.
        for (Object electric : candidates) if (typeSlot(invokeNoArgs(electric, "getPokemon"), "electric") >= 0) for (Object water : candidates) { if (water == electric || typeSlot(invokeNoArgs(water, "getPokemon"), "water") < 0) continue; for (Object fire : candidates) if (fire != electric && fire != water && typeSlot(invokeNoArgs(fire, "getPokemon"), "fire") >= 0) return new Object[] { electric, water, fire }; }
        return null;
    }

    /**
     * Returns 1 once a Heat Wave cast is registered and 0 on any refusal or error. Every check
     * runs before heatWaves.start, so a refused command leaves no cast behind.
     */
    private int startHeatWave(CommandSourceStack source) {
        try {
            ServerPlayer owner = source.getPlayerOrException();
            HeatWaveConfig config = heatWaveConfig;
            if (!config.enabled()) { sendKey(owner, "cobblemonfieldsurvival.synergy.heat_wave.disabled"); return 0; }
            if (heatWaves.active(owner.getUUID())) { send(owner, "Your Heat Wave ritual is already in progress."); return 0; }
            PingTarget target = pingCommands.ping(owner.getUUID());
            // A ping from another dimension is treated the same as no ping.
            if (target == null || !target.dimension.equals(dimensionId(owner.serverLevel()))) { send(owner, "Ping an outdoor ground position first."); return 0; }
            Direction clicked = Direction.byName(target.direction.toLowerCase(Locale.ROOT));
            // An unrecognised direction name falls back to UP, so the center becomes the block
            // above the pinged one.
            if (clicked == null) clicked = Direction.UP;
            BlockPos center = new BlockPos(target.x, target.y, target.z).relative(clicked);
            // The impact height is rounded to whole blocks; 4.6 places the impact 5 blocks above
            // center.
            BlockPos impact = center.above((int) Math.round(config.impactHeight()));
            ServerLevel level = owner.serverLevel();
            // The center and the impact point must both see the sky.
            if (!level.canSeeSky(center) || !level.canSeeSky(impact)) { sendKey(owner, "cobblemonfieldsurvival.synergy.heat_wave.open_sky"); return 0; }

            double toX = center.getX() + 0.5 - owner.getX();
            double toZ = center.getZ() + 0.5 - owner.getZ();
            double length = Math.sqrt(toX * toX + toZ * toZ);
            // When the owner stands on the center column the horizontal vector is near zero and
            // cannot be normalised. The owner's facing stands in as a unit vector instead.
            if (length < 0.01) { Direction facing = owner.getDirection(); toX = facing.getStepX(); toZ = facing.getStepZ(); length = 1.0; }
            toX /= length; toZ /= length;
            // Rotates the unit vector a quarter turn in the horizontal plane. For a target due
            // east, (1, 0), the side is (0, 1), so the Fire anchor lands `distance` blocks south
            // of center and the Flying anchor the same distance north.
            double sideX = -toZ;
            double sideZ = toX;
            double distance = config.formationDistance();
            BlockPos fireIdeal = BlockPos.containing(center.getX() + 0.5 + sideX * distance, center.getY(), center.getZ() + 0.5 + sideZ * distance);
            BlockPos flyingIdeal = BlockPos.containing(center.getX() + 0.5 - sideX * distance, center.getY(), center.getZ() + 0.5 - sideZ * distance);

            long tick = tickCounter;
            // Cooldown keys carry the server instance and dimension, so the same Pokémon is
            // tracked separately in each.
            String worldId = System.identityHashCode(owner.getServer()) + ":" + dimensionId(level);
            List<Object> eligible = new ArrayList<>();
            for (Object pokemon : playerParty(owner)) {
                if (pokemon == null || invokeBoolean(pokemon, "isFainted") || PokemonStaminaAccess.exhausted(pokemon)) continue;
                Object entity = invokeNoArgs(pokemon, "getEntity");
                if (entity == null || !sameLevel(owner, entity)) continue;
                UUID mon = CobblemonFieldAccess.uuid(pokemon);
                if (cooldowns.ready(ActionCooldownManager.worldPokemon("heatwave", worldId, mon), tick)) eligible.add(entity);
            }
            Object fire = null, flying = null;
            // Takes the first Fire-type that has any other eligible Flying-type partner, then
            // stops both loops. A dual Fire/Flying Pokémon can fill one role but never both,
            // because `second != first`.
            for (Object first : eligible) {
                if (typeSlot(invokeNoArgs(first, "getPokemon"), "fire") < 0) continue;
                for (Object second : eligible) if (second != first && typeSlot(invokeNoArgs(second, "getPokemon"), "flying") >= 0) { fire = first; flying = second; break; }
                if (fire != null) break;
            }
            if (fire == null || flying == null) { send(owner, "Heat Wave needs two distinct ready summoned Pokemon: Fire and Flying."); return 0; }

            // The Fire stand is reserved before the Flying anchor is searched, so the two
            // participants never share a block.
            Set<BlockPos> occupied = new HashSet<>();
            BlockPos fireStand = findStormStand(level, fire, fireIdeal, occupied);
            if (fireStand != null) occupied.add(fireStand);
            BlockPos flyingStand = findHeatWaveFlyingAnchor(level, flying, flyingIdeal, occupied);
            if (fireStand == null || flyingStand == null) { send(owner, "The Heat Wave formation has no safe reachable footing within one block of its anchors."); return 0; }
            Object firePokemon = invokeNoArgs(fire, "getPokemon"), flyingPokemon = invokeNoArgs(flying, "getPokemon");
            // Trust is checked only after both positions are found, so a failed search never
            // reaches this step.
            if (!TemperTrustManager.validate(owner, fire, firePokemon, tick) || !TemperTrustManager.validate(owner, flying, flyingPokemon, tick)) return 0;
            // Stamina is only compared here, never deducted.
            double fireCost = poolFloorCost(firePokemon, config.fireCost(), 1.0 / 3.0), flyingCost = poolFloorCost(flyingPokemon, config.flyingCost(), 1.0 / 3.0);
            if (stamina(firePokemon) < fireCost || stamina(flyingPokemon) < flyingCost) { send(owner, "Each Heat Wave participant needs at least one third of its maximum stamina."); return 0; }

            // The armor stand marks the impact point; its UUID is stored in the cast.
            ArmorStand stand = synergyTarget(level, impact, 0.0);
            heatWaves.start(new HeatWaveSynergy.Cast(owner.getUUID(), uuid(fire), uuid(flying), stand.getUUID(), center, fireStand, flyingStand, tick));
            send(owner, name(fire) + " and " + name(flying) + " are taking Heat Wave formation.");
            return 1;
        } catch (Throwable error) { System.err.println("[Cobblemon Field Survival] Heat Wave failed to start."); error.printStackTrace(); return 0; }
    }

    private int startBerryBloom(CommandSourceStack source) {
        try {
            ServerPlayer owner = source.getPlayerOrException();
            BerryBloomConfig config = berryBloomConfig;
            if (!config.enabled()) { send(owner, "Berry Bloom is disabled in the server configuration."); return 0; }
            if (berryBlooms.active(owner.getUUID())) { send(owner, "Your Berry Bloom ritual is already in progress."); return 0; }
            PingTarget ping = pingCommands.ping(owner.getUUID());
            if (ping == null || !ping.dimension.equals(dimensionId(owner.serverLevel()))) { send(owner, "Ping suitable soil first."); return 0; }
            // The bush grows in the block directly above the pinged soil, which must be
            // replaceable.
            BlockPos soil = new BlockPos(ping.x, ping.y, ping.z), plant = soil.above();
            ServerLevel level = owner.serverLevel();
            BlockState ground = level.getBlockState(soil);
            if (!ground.is(BUSH_GROWABLE_SOILS) || !level.getBlockState(plant).canBeReplaced()) { send(owner, "Berry Bloom needs suitable soil."); return 0; }
            long tick = tickCounter;
            String worldId = System.identityHashCode(owner.getServer()) + ":" + dimensionId(level);
            List<Object> eligible = new ArrayList<>();
            for (Object pokemon : playerParty(owner)) {
                if (pokemon == null || invokeBoolean(pokemon, "isFainted") || PokemonStaminaAccess.exhausted(pokemon)) continue;
                Object entity = invokeNoArgs(pokemon, "getEntity");
                if (entity == null || !sameLevel(owner, entity)) continue;
                UUID mon = CobblemonFieldAccess.uuid(pokemon);
                if (cooldowns.ready(ActionCooldownManager.worldPokemon("berry_bloom", worldId, mon), tick)) eligible.add(entity);
            }
            Object water = null, grass = null;
            for (Object first : eligible) {
                if (typeSlot(invokeNoArgs(first, "getPokemon"), "water") < 0) continue;
                // Water and Grass roles must go to two different entities.
                for (Object second : eligible) {
                    if (second != first && typeSlot(invokeNoArgs(second, "getPokemon"), "grass") >= 0) { water = first; grass = second; break; }
                }
            }
            if (water == null || grass == null) { send(owner, "Berry Bloom needs two distinct ready summoned Pokémon: Water and Grass."); return 0; }
            Direction facing = owner.getDirection();
            // The casting spots sit 3 blocks to the owner's right (Water) and left (Grass) of the
            // plant block, based on the owner's horizontal facing.
            BlockPos waterIdeal = plant.relative(facing.getClockWise(), 3), grassIdeal = plant.relative(facing.getCounterClockWise(), 3);
            Set<BlockPos> reserved = new HashSet<>();
            BlockPos waterPos = findStormStand(level, water, waterIdeal, reserved);
            if (waterPos != null) reserved.add(waterPos);
            BlockPos grassPos = findStormStand(level, grass, grassIdeal, reserved);
            if (waterPos == null || grassPos == null) { send(owner, "Berry Bloom has no safe reachable casting positions."); return 0; }
            Object waterPokemon = invokeNoArgs(water, "getPokemon"), grassPokemon = invokeNoArgs(grass, "getPokemon");
            if (!TemperTrustManager.validate(owner, water, waterPokemon, tick) || !TemperTrustManager.validate(owner, grass, grassPokemon, tick)) return 0;
            double waterCost = poolFloorCost(waterPokemon, config.waterCost(), 1.0 / 3.0), grassCost = poolFloorCost(grassPokemon, config.grassCost(), 1.0 / 3.0);
            if (stamina(waterPokemon) < waterCost || stamina(grassPokemon) < grassCost) { send(owner, "Each Berry Bloom participant needs at least one third of its maximum stamina."); return 0; }

            // The target sits 0.15 above the plant block, unlike Heat Wave's 0.0 offset.
            ArmorStand stand = synergyTarget(level, plant, 0.15);
            berryBlooms.start(new BerryBloomSynergy.Cast(owner.getUUID(), uuid(water), uuid(grass), stand.getUUID(), soil, plant, waterPos, grassPos, tick));
            send(owner, name(water) + " and " + name(grass) + " are taking Berry Bloom formation.");
            return 1;
        } catch (Throwable error) { System.err.println("[Cobblemon Field Survival] Berry Bloom failed to start: " + error); return 0; }
    }

    private void processBerryBlooms(MinecraftServer server) {
        // Iterates a snapshot because stop() removes casts while the loop is still running.
        for (BerryBloomSynergy.Cast cast : berryBlooms.snapshot()) {
            try {
                ServerPlayer owner = server.getPlayerList().getPlayer(cast.owner);
                Object water = owner == null ? null : findOwnedEntity(owner, cast.water);
                Object grass = owner == null ? null : findOwnedEntity(owner, cast.grass);
                Object target = owner == null ? null : entityByUuid(owner.serverLevel(), cast.target);
                if (owner == null || !synergyParticipantReady(water) || !synergyParticipantReady(grass) || target == null) {
                    // Without an owner the level is unknown, so stray entities are searched for
                    // across all levels.
                    discardEntity(target != null ? target : entityByUuidAcrossServer(server, cast.target));
                    discardEntity(entityByUuidAcrossServer(server, cast.growthDisplay));
                    berryBlooms.stop(cast.owner);
                    continue;
                }

                ServerLevel world = owner.serverLevel();
                // The config is read once per tick, so a reload mid-tick cannot mix old and new
                // values within one cast.
                BerryBloomConfig cfg = berryBloomConfig;
                double tx = cast.plant.getX() + 0.5D;
                double ty = cast.plant.getY() + 0.35D;
                double tz = cast.plant.getZ() + 0.5D;
                boolean soilValid = world.getBlockState(cast.soil).is(BUSH_GROWABLE_SOILS);
                // The soil is checked every tick. The plant space only matters until the bush has
                // been placed.
                if (!soilValid || (!cast.planted && !world.getBlockState(cast.plant).canBeReplaced())) {
                    send(owner, "Berry Bloom was cancelled because the planting space changed.");
                    discardEntity(target);
                    discardEntity(entityByUuid(world, cast.growthDisplay));
                    berryBlooms.stop(cast.owner);
                    continue;
                }

                if (!cast.committed) {
                    boolean waterReady = stormAtStand(water, cast.waterStand);
                    boolean grassReady = stormAtStand(grass, cast.grassStand);
                    if (!waterReady) moveTo(water, cast.waterStand.getX() + 0.5D, cast.waterStand.getY(), cast.waterStand.getZ() + 0.5D, 1.1D);
                    if (!grassReady) moveTo(grass, cast.grassStand.getX() + 0.5D, cast.grassStand.getY(), cast.grassStand.getZ() + 0.5D, 1.1D);
                    // Partners keep walking until both stand in place; the executor decides
                    // whether the cast still waits.
                    if (berryBloomExecutor.waitingForFormation(waterReady && grassReady, cast.startedTick, tickCounter)) continue;

                    stopNavigation(water);
                    stopNavigation(grass);
                    WaterActionPatch.forceLookAtPoint(water, tx, ty, tz);
                    WaterActionPatch.forceLookAtPoint(grass, tx, ty, tz);

                    Object wp = invokeNoArgs(water, "getPokemon");
                    Object gp = invokeNoArgs(grass, "getPokemon");
                    double waterCost = poolFloorCost(wp, cfg.waterCost(), 1.0D / 3.0D);
                    double grassCost = poolFloorCost(gp, cfg.grassCost(), 1.0D / 3.0D);
                    // Both costs are checked before either is spent. The cast is only committed
                    // once both spends succeed.
                    if (!ActionCostRules.canAfford(stamina(wp), waterCost) || !ActionCostRules.canAfford(stamina(gp), grassCost)
                            || !spend(wp, waterCost) || !spend(gp, grassCost)) {
                        send(owner, "Berry Bloom was cancelled before commitment: insufficient stamina.");
                        discardEntity(target);
                        berryBlooms.stop(cast.owner);
                        continue;
                    }
                    // The server's identity hash is part of the key, so cooldowns from another
                    // server instance in the same process never match this one's.
                    String worldId = System.identityHashCode(server) + ":" + dimensionId(world);
                    // Rounded to seconds for the client's cooldown display; the server commits the
                    // exact tick count.
                    int seconds = ActionCooldownManager.secondsFromTicks(cfg.cooldownTicks());
                    for (Object pokemon : List.of(wp, gp)) {
                        UUID id = CobblemonFieldAccess.uuid(pokemon);
                        cooldowns.commit(ActionCooldownManager.worldPokemon("berry_bloom", worldId, id), tickCounter, cfg.cooldownTicks());
                        PacketDistributor.sendToPlayer(owner, new ActionCooldownPayload("berry_bloom",
                                dimensionId(world) + "|" + id, seconds));
                    }

                    int wd = FieldAnimationHooks.eventTicks(bareSpeciesId(wp), "special", 20);
                    int gd = FieldAnimationHooks.eventTicks(bareSpeciesId(gp), "special", 20);
                    // Both partners finish their lead-in together. With wd = 15 and gd = 25,
                    // convergence is 25 ticks away, so grass animates now and water 10 ticks
                    // later.
                    cast.convergenceTick = tickCounter + Math.max(wd, gd);
                    // The bush appears growthTicks after convergence; readyToReveal compares
                    // against this tick.
                    cast.revealTick = cast.convergenceTick + cfg.growthTicks();
                    cast.committed = true;
                }

                stopNavigation(water);
                stopNavigation(grass);
                WaterActionPatch.forceLookAtPoint(water, tx, ty, tz);
                WaterActionPatch.forceLookAtPoint(grass, tx, ty, tz);

                Object wp = invokeNoArgs(water, "getPokemon");
                Object gp = invokeNoArgs(grass, "getPokemon");
                // Delays are looked up again each tick because only convergenceTick is stored on
                // the cast.
                int wd = FieldAnimationHooks.eventTicks(bareSpeciesId(wp), "special", 20);
                int gd = FieldAnimationHooks.eventTicks(bareSpeciesId(gp), "special", 20);
                // Each flag makes its animation and sound play once per cast.
                if (!cast.waterAnimated && tickCounter >= cast.convergenceTick - wd) {
                    playAnimation(water, "berry_bloom_water", List.of("special"));
                    playCobblemonMolangSound(water, "move.watergun.actor");
                    cast.waterAnimated = true;
                }
                if (!cast.grassAnimated && tickCounter >= cast.convergenceTick - gd) {
                    playAnimation(grass, "berry_bloom_grass", List.of("special"));
                    playCobblemonMolangSound(grass, "move.razorleaf.actor");
                    cast.grassAnimated = true;
                }
                if (tickCounter < cast.convergenceTick) continue;

                long growth = tickCounter - cast.convergenceTick;
                // Beam particles are spawned every 4th tick after convergence, starting with the
                // convergence tick itself.
                if (growth % 4L == 0L) {
                    spawnCobblemonTargetedParticle(world, "cobblemon:watergun_actor", water, target, List.of("special", "target"), List.of("middle"));
                    spawnCobblemonTargetedParticle(world, "cobblemon:razorleaf_actor", grass, target, List.of("special", "target"), List.of("middle"));
                    spawnParticles(world, "CLOUD", tx, ty, tz, 12, 0.45D, 0.35D, 0.45D, 0.02D);
                    spawnParticles(world, "SPLASH", tx, ty, tz, 5, 0.35D, 0.2D, 0.35D, 0.03D);
                }

                // The display is spawned 10 ticks into growth and moved one tick later, so the
                // client sees a start position to interpolate from.
                if (!cast.visualStarted && growth >= 10L) {
                    Display.BlockDisplay display = new Display.BlockDisplay(EntityType.BLOCK_DISPLAY, world);
                    CompoundTag tag = new CompoundTag();
                    tag.put("block_state", NbtUtils.writeBlockState(ModBlocks.BERRY_BLOOM_BUSH.get().defaultBlockState()));
                    // The display starts 1.15 blocks low and rises over this duration. With
                    // growthTicks = 60 it interpolates for 50 ticks, ending near the reveal; the
                    // floor of 1 keeps short growth times valid.
                    tag.putInt("teleport_duration", Math.max(1, cfg.growthTicks() - 10));
                    CompoundTag brightness = new CompoundTag();
                    // Full block and sky light keep the growing bush visible whatever the local
                    // light level.
                    brightness.putInt("block", 15);
                    brightness.putInt("sky", 15);
                    tag.put("brightness", brightness);
                    display.load(tag);
                    display.setPos(cast.plant.getX(), cast.plant.getY() - 1.15D, cast.plant.getZ());
                    world.addFreshEntity(display);
                    cast.growthDisplay = display.getUUID();
                    cast.visualStarted = true;
                }
                // One tick after spawning, move the display up so it interpolates into place over teleport_duration.
                if (cast.visualStarted && growth == 11L
                        && entityByUuid(world, cast.growthDisplay) instanceof Entity display) {
                    display.teleportTo(cast.plant.getX(), cast.plant.getY(), cast.plant.getZ());
                }

                if (!berryBloomExecutor.readyToReveal(tickCounter, cast.revealTick)) continue;
                BlockState state = ModBlocks.BERRY_BLOOM_BUSH.get().defaultBlockState();
                // Flag 3 notifies neighbours and sends the change to clients. If placement fails,
                // the ritual ends without granting anything.
                if (!world.setBlock(cast.plant, state, 3)) {
                    discardEntity(target);
                    discardEntity(entityByUuid(world, cast.growthDisplay));
                    berryBlooms.stop(cast.owner);
                    continue;
                }
                if (world.getBlockEntity(cast.plant) instanceof BerryBloomBlockEntity bush) {
                    // The bush is stamped with world game time, not this engine's tick counter.
                    bush.initialize(cfg, world.getGameTime());
                }
                // Once planted, later checks no longer require the plant space to be replaceable.
                cast.planted = true;
                grantTutorial(owner, "synergy_berry_bloom");
                discardEntity(entityByUuid(world, cast.growthDisplay));
                spawnParticles(world, "HAPPY_VILLAGER", tx, ty, tz, 12, 0.4D, 0.5D, 0.4D, 0.02D);
                world.playSound(null, cast.plant, SoundEvents.BONE_MEAL_USE, SoundSource.BLOCKS, 0.8F, 1.2F);
                sendKey(owner, "cobblemonfieldsurvival.synergy.berry_bloom.completed_normal");
                discardEntity(target);
                berryBlooms.stop(cast.owner);
            } catch (Throwable error) {
                System.err.println("[Cobblemon Field Survival] Berry Bloom ritual failed: " + error);
                discardEntity(entityByUuidAcrossServer(server, cast.target));
                discardEntity(entityByUuidAcrossServer(server, cast.growthDisplay));
                berryBlooms.stop(cast.owner);
            }
        }
    }

    private void processHeatWaves(MinecraftServer server) {
        for (HeatWaveSynergy.Cast cast : heatWaves.snapshot()) {
            try {
                ServerPlayer owner = server.getPlayerList().getPlayer(cast.owner);
                Object fire = owner == null ? null : findOwnedEntity(owner, cast.fire);
                Object flying = owner == null ? null : findOwnedEntity(owner, cast.flying);
                Object target = owner == null ? null : entityByUuid(owner.serverLevel(), cast.target);
                if (owner == null || !synergyParticipantReady(fire) || !synergyParticipantReady(flying) || target == null) {
                    // A held flyer is released before the cast stops, so it is never left pinned
                    // in the air.
                    releaseHeatWaveFlight(flying != null ? flying : entityByUuidAcrossServer(server, cast.flying), cast);
                    discardEntity(target != null ? target : entityByUuidAcrossServer(server, cast.target));
                    heatWaves.stop(cast.owner);
                    continue;
                }
                HeatWaveConfig cfg = heatWaveConfig;
                double ix = cast.center.getX() + 0.5D;
                double iy = cast.center.getY() + cfg.impactHeight();
                double iz = cast.center.getZ() + 0.5D;
                double flyX = cast.flyingStand.getX() + 0.5D;
                // The flying partner hovers two blocks above its stand block.
                double flyY = cast.flyingStand.getY() + HEAT_WAVE_AIR_STAND_HEIGHT;
                double flyZ = cast.flyingStand.getZ() + 0.5D;

                if (!cast.committed) {
                    boolean fr = stormAtStand(fire, cast.fireStand);
                    boolean ar = heatWaveAtAirStand(flying, flyX, flyY, flyZ);
                    if (!fr) moveTo(fire, cast.fireStand.getX() + 0.5D, cast.fireStand.getY(), cast.fireStand.getZ() + 0.5D, 1.1D);
                    else stopNavigation(fire);
                    if (!ar) moveTo(flying, flyX, flyY, flyZ, 1.1D);
                    else stopNavigation(flying);
                    if (heatWaveExecutor.waitingForFormation(fr && ar, cast.startedTick, tickCounter)) continue;

                    stopNavigation(fire);
                    stopNavigation(flying);
                    WaterActionPatch.forceLookAtPoint(fire, ix, iy, iz);
                    WaterActionPatch.forceLookAtPoint(flying, ix, iy, iz);
                    Object fp = invokeNoArgs(fire, "getPokemon");
                    Object ap = invokeNoArgs(flying, "getPokemon");
                    double fireCost = poolFloorCost(fp, cfg.fireCost(), 1.0D / 3.0D);
                    double flyingCost = poolFloorCost(ap, cfg.flyingCost(), 1.0D / 3.0D);
                    if (stamina(fp) < fireCost || stamina(ap) < flyingCost || !spend(fp, fireCost) || !spend(ap, flyingCost)) {
                        send(owner, "Heat Wave was cancelled before commitment: insufficient stamina.");
                        discardEntity(target);
                        heatWaves.stop(cast.owner);
                        continue;
                    }
                    String worldId = System.identityHashCode(server) + ":" + dimensionId(owner.serverLevel());
                    int seconds = ActionCooldownManager.secondsFromTicks(cfg.cooldownTicks());
                    for (Object pokemon : List.of(fp, ap)) {
                        UUID id = CobblemonFieldAccess.uuid(pokemon);
                        cooldowns.commit(ActionCooldownManager.worldPokemon("heatwave", worldId, id), tickCounter, cfg.cooldownTicks());
                        PacketDistributor.sendToPlayer(owner, new ActionCooldownPayload("heatwave",
                                dimensionId(owner.serverLevel()) + "|" + id, seconds));
                    }
                    // Flight is captured at commitment and held again every tick after it, keeping
                    // the flyer at its air stand during the channel.
                    captureAndHoldHeatWaveFlight(flying, cast, flyX, flyY, flyZ);
                    int fDelay = FieldAnimationHooks.eventTicks(bareSpeciesId(fp), "special", 20);
                    int aDelay = FieldAnimationHooks.eventTicks(bareSpeciesId(ap), "special", 20);
                    cast.convergenceTick = tickCounter + Math.max(fDelay, aDelay);
                    cast.committed = true;
                    send(owner, "Heat Wave committed. Fire and wind are converging.");
                }
                stopNavigation(fire);
                stopNavigation(flying);
                captureAndHoldHeatWaveFlight(flying, cast, flyX, flyY, flyZ);
                WaterActionPatch.forceLookAtPoint(fire, ix, iy, iz);
                WaterActionPatch.forceLookAtPoint(flying, ix, iy, iz);

                Object fp = invokeNoArgs(fire, "getPokemon");
                Object ap = invokeNoArgs(flying, "getPokemon");
                int fDelay = FieldAnimationHooks.eventTicks(bareSpeciesId(fp), "special", 20);
                int aDelay = FieldAnimationHooks.eventTicks(bareSpeciesId(ap), "special", 20);
                if (!cast.fireAnimated && tickCounter >= cast.convergenceTick - fDelay) {
                    playAnimation(fire, "heatwave_fire", List.of("special"));
                    playCobblemonMolangSound(fire, "move.flamethrower.actor");
                    cast.fireAnimated = true;
                }
                if (!cast.flyingAnimated && tickCounter >= cast.convergenceTick - aDelay) {
                    playAnimation(flying, "heatwave_flight", List.of("fly", "hover", "wingattack"));
                    playCobblemonMolangSound(flying, "move.icywind.actor");
                    cast.flyingAnimated = true;
                }
                if (tickCounter < cast.convergenceTick) continue;

                long channel = tickCounter - cast.convergenceTick;
                if (channel % 4L == 0L) {
                    spawnCobblemonTargetedParticle(owner.serverLevel(), "cobblemon:flamethrower_actor", fire, target, List.of("special", "target"), List.of("middle"));
                    spawnCobblemonTargetedParticle(owner.serverLevel(), "cobblemon:icywind_actorpilot", flying, target, List.of("fly", "hover", "target"), List.of("middle"));
                    spawnCobblemonTargetedParticle(owner.serverLevel(), "cobblemon:icywind_target", flying, target, List.of("fly", "hover", "target"), List.of("middle"));
                }
                // Flight animation is replayed every 20 ticks; channel 0 is skipped because the
                // lead-in already played it.
                if (channel > 0L && channel % 20L == 0L) {
                    playAnimation(flying, "heatwave_flight", List.of("fly", "hover", "wingattack"));
                }
                if ((channel & 1L) == 0L) {
                    // Spread grows linearly with the channel. With formationTicks = 40: tick 0
                    // gives 0.35, tick 20 gives 1.85, tick 40 gives 3.35. The max() guards against
                    // dividing by zero.
                    double spread = 0.35D + (double) channel / Math.max(1, cfg.formationTicks()) * 3.0D;
                    spawnParticles(owner.serverLevel(), "GUST", ix, iy, iz, 4, spread, 0.4D, spread, 0.03D);
                    spawnParticles(owner.serverLevel(), "SMALL_GUST", ix, iy, iz, 6, spread, 0.5D, spread, 0.04D);
                    spawnParticles(owner.serverLevel(), "CLOUD", ix, iy, iz, 5, spread, 0.45D, spread, 0.03D);
                    // Flame shows only during the first 35 ticks, leaving wind particles for the
                    // rest.
                    if (channel < 35L) spawnParticles(owner.serverLevel(), "FLAME", ix, iy, iz, 2, 0.4D, 0.3D, 0.4D, 0.02D);
                }
                // The zone forms once the channel has lasted formationTicks after convergence.
                if (channel < cfg.formationTicks()) continue;

                spawnParticles(owner.serverLevel(), "GUST", ix, iy, iz, 30, 4.0D, 1.2D, 4.0D, 0.12D);
                owner.serverLevel().playSound(null, cast.center, SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.WEATHER, 1.0F, 0.8F);
                // The heat wave zone uses the Stormcall chunk radius, not a radius from its own
                // config.
                LocalWeatherZoneService.INSTANCE.addHeatWave(owner.serverLevel(), cast.center, cast.owner, tickCounter, cfg, stormcallConfig.chunkRadius());
                grantTutorial(owner, "synergy_heat_wave");
                // Converts ticks to whole minutes by integer division: 6000 gives 5, and anything
                // under 1200 shows 0.
                sendKey(owner, "cobblemonfieldsurvival.synergy.heat_wave.completed", cfg.durationTicks() / 1200);
                releaseHeatWaveFlight(flying, cast);
                discardEntity(target);
                heatWaves.stop(cast.owner);
            } catch (Throwable error) {
                System.err.println("[Cobblemon Field Survival] Heat Wave ritual failed: " + error);
                releaseHeatWaveFlight(entityByUuidAcrossServer(server, cast.flying), cast);
                discardEntity(entityByUuidAcrossServer(server, cast.target));
                heatWaves.stop(cast.owner);
            }
        }
    }
    /**
     * The flying anchor's air position is this many blocks above its ground stand.
     */
    private static final int HEAT_WAVE_AIR_STAND_HEIGHT = 2;

    /**
     * This returns the first unreserved ground stand that also has clear air
     * HEAT_WAVE_AIR_STAND_HEIGHT blocks above it, or null. Candidates are tried in order: the
     * ideal block, its 4 side neighbours, its 4 diagonals, straight up and down, then the same
     * ring one level up and one level down, for 19 in total.
     */
    private BlockPos findHeatWaveFlyingAnchor(ServerLevel world, Object participant, BlockPos ideal, Set<BlockPos> reserved) {
        List<BlockPos> candidates = new ArrayList<>();
        candidates.add(ideal);
        for (int distance = 1; distance <= 2; distance++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (Math.abs(dx) + Math.abs(dz) == distance) {
                        candidates.add(ideal.offset(dx, 0, dz));
                    }
                }
            }
        }
        candidates.add(ideal.above());
        candidates.add(ideal.below());
        for (int dy : new int[] {1, -1}) {
            for (int distance = 1; distance <= 2; distance++) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (Math.abs(dx) + Math.abs(dz) == distance) {
                            candidates.add(ideal.offset(dx, dy, dz));
                        }
                    }
                }
            }
        }
        for (BlockPos candidate : candidates) {
            if (reserved.contains(candidate) || !safeStormStand(world, participant, candidate)) {
                continue;
            }
            if (safeHeatWaveAir(world, participant, candidate.above(HEAT_WAVE_AIR_STAND_HEIGHT))) {
                return candidate;
            }
        }
        return null;
    }
    /**
     * The entity's box is moved so its feet sit centred on the air block. The check passes only if
     * nothing collides and neither that block nor the one above holds fluid.
     */
    private boolean safeHeatWaveAir(ServerLevel world, Object participant, BlockPos air) {
        if (!(participant instanceof Entity entity)) {
            return false;
        }
        AABB moved = entity.getBoundingBox().move(air.getX() + 0.5 - entity.getX(), air.getY() - entity.getY(), air.getZ() + 0.5 - entity.getZ());
        return world.noCollision(entity, moved)
            && world.getFluidState(air).isEmpty()
            && world.getFluidState(air.above()).isEmpty();
    }

    /**
     * The entity counts as at the air stand within a 0.8-block horizontal radius and 0.8 blocks
     * vertically.
     */
    private boolean heatWaveAtAirStand(Object participant, double x, double y, double z) {
        if (!(participant instanceof Entity entity)) {
            return false;
        }
        double dx = entity.getX() - x;
        double dy = entity.getY() - y;
        double dz = entity.getZ() - z;
        return dx * dx + dz * dz <= 0.80D * 0.80D && Math.abs(dy) <= 0.80D;
    }

    /**
     * The original no-gravity flag is captured only on the first hold, so later calls cannot
     * overwrite it with the true value set here. Clearing velocity and fall distance every call
     * stops drift and keeps the fall distance at zero while the entity is held in the air.
     */
    private void captureAndHoldHeatWaveFlight(Object participant, HeatWaveSynergy.Cast cast, double x, double y, double z) {
        if (!(participant instanceof Entity entity)) {
            return;
        }
        if (!cast.flightGravityCaptured) {
            cast.originalNoGravity = entity.isNoGravity();
            cast.flightGravityCaptured = true;
        }
        entity.setNoGravity(true);
        entity.setDeltaMovement(Vec3.ZERO);
        entity.fallDistance = 0.0F;
        entity.setPos(x, y, z);
    }

    /**
     * This does nothing unless a capture happened. Clearing the flag afterwards makes a second
     * release a no-op, so the gravity setting is restored only once.
     */
    private void releaseHeatWaveFlight(Object participant, HeatWaveSynergy.Cast cast) {
        if (!cast.flightGravityCaptured) {
            return;
        }
        if (participant instanceof Entity entity) {
            entity.setNoGravity(cast.originalNoGravity);
            entity.setDeltaMovement(Vec3.ZERO);
            entity.fallDistance = 0.0F;
        }
        cast.flightGravityCaptured = false;
    }

    /**
     * This uses the same 19-candidate order as the flying anchor, but only requires a safe,
     * unreserved ground stand. It returns null if none qualifies.
     */
    private BlockPos findStormStand(ServerLevel world, Object participant, BlockPos ideal, Set<BlockPos> reserved) {
        List<BlockPos> candidates = new ArrayList<>();
        candidates.add(ideal);
        for (int distance = 1; distance <= 2; distance++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (Math.abs(dx) + Math.abs(dz) == distance) {
                        candidates.add(ideal.offset(dx, 0, dz));
                    }
                }
            }
        }
        candidates.add(ideal.above());
        candidates.add(ideal.below());
        for (int dy : new int[] {1, -1}) {
            for (int distance = 1; distance <= 2; distance++) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (Math.abs(dx) + Math.abs(dz) == distance) {
                            candidates.add(ideal.offset(dx, dy, dz));
                        }
                    }
                }
            }
        }
        for (BlockPos candidate : candidates) {
            if (!reserved.contains(candidate) && safeStormStand(world, participant, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * A stand must have no collision shape at feet or head, and no fluid, fire or lava in those
     * two blocks. The block below must have a sturdy top face, and the entity's box must fit when
     * centred on the block. Mobs must also have a navigation path to it, while other entities skip
     * that check. Anything that is not an Entity is rejected.
     */
    private boolean safeStormStand(ServerLevel world, Object participant, BlockPos candidate) {
        if (!(participant instanceof Entity entity)) {
            return false;
        }
        BlockState feet = world.getBlockState(candidate);
        BlockState head = world.getBlockState(candidate.above());
        BlockState support = world.getBlockState(candidate.below());
        if (!feet.getCollisionShape(world, candidate).isEmpty() || !head.getCollisionShape(world, candidate.above()).isEmpty()) {
            return false;
        }
        if (!world.getFluidState(candidate).isEmpty() || !world.getFluidState(candidate.above()).isEmpty()
            || feet.is(BlockTags.FIRE) || head.is(BlockTags.FIRE)
            || feet.is(net.minecraft.world.level.block.Blocks.LAVA) || head.is(net.minecraft.world.level.block.Blocks.LAVA)) {
            return false;
        }
        if (!support.isFaceSturdy(world, candidate.below(), net.minecraft.core.Direction.UP)) {
            return false;
        }
        AABB moved = entity.getBoundingBox().move(candidate.getX() + 0.5 - entity.getX(), candidate.getY() - entity.getY(), candidate.getZ() + 0.5 - entity.getZ());
        if (!world.noCollision(entity, moved)) {
            return false;
        }
        return !(participant instanceof Mob mob) || mob.getNavigation().createPath(candidate, 0) != null;
    }

    private void processStormcalls(MinecraftServer server) {
        // The try wraps each cast separately, so a failure in one cast stops and cleans up only
        // that cast. The other casts still run this tick.
        for (StormcallSynergy.Cast cast : stormcalls.snapshot()) try {
            ServerPlayer owner = server.getPlayerList().getPlayer(cast.owner);
            Object electric = owner == null ? null : findOwnedEntity(owner, cast.electric);
            Object water = owner == null ? null : findOwnedEntity(owner, cast.water);
            Object fire = owner == null ? null : findOwnedEntity(owner, cast.fire);
            Object target = owner == null ? null : entityByUuid(owner.serverLevel(), cast.target);
            if (owner == null || !synergyParticipantReady(electric) || !synergyParticipantReady(water)
                || !synergyParticipantReady(fire) || target == null) {
                // If the owner is offline or the target is not in the owner's level, the whole
                // server is searched so the target entity is still discarded.
                discardEntity(target != null ? target : entityByUuidAcrossServer(server, cast.target));
                stormcalls.stop(cast.owner);
                continue;
            }
            double ix = cast.center.getX() + 0.5;
            double iy = cast.center.getY() + stormcallConfig.impactHeight();
            double iz = cast.center.getZ() + 0.5;
            if (!cast.committed) {
                boolean er = stormAtStand(electric, cast.electricStand);
                boolean wr = stormAtStand(water, cast.waterStand);
                boolean fr = stormAtStand(fire, cast.fireStand);
                if (!er) {
                    moveTo(electric, cast.electricStand.getX() + 0.5, cast.electricStand.getY(), cast.electricStand.getZ() + 0.5, 1.1);
                } else {
                    stopNavigation(electric);
                }
                if (!wr) {
                    moveTo(water, cast.waterStand.getX() + 0.5, cast.waterStand.getY(), cast.waterStand.getZ() + 0.5, 1.1);
                } else {
                    stopNavigation(water);
                }
                if (!fr) {
                    moveTo(fire, cast.fireStand.getX() + 0.5, cast.fireStand.getY(), cast.fireStand.getZ() + 0.5, 1.1);
                } else {
                    stopNavigation(fire);
                }
                // Commitment goes ahead only once the executor stops reporting the formation as
                // pending. Until then the cast is retried on the next tick.
                if (stormcallExecutor.waitingForFormation(er && wr && fr, cast.startedTick, tickCounter)) {
                    continue;
                }
                stopNavigation(electric);
                stopNavigation(water);
                stopNavigation(fire);
                WaterActionPatch.forceLookAtPoint(electric, ix, iy, iz);
                WaterActionPatch.forceLookAtPoint(water, ix, iy, iz);
                WaterActionPatch.forceLookAtPoint(fire, ix, iy, iz);

                Object ep = invokeNoArgs(electric, "getPokemon");
                Object wp = invokeNoArgs(water, "getPokemon");
                Object fp = invokeNoArgs(fire, "getPokemon");
                // Reading the config into a local once means the costs and cooldown for this
                // commitment all come from a single config.
                StormcallConfig cfg = stormcallConfig;
                double electricCost = poolFloorCost(ep, cfg.electricCost(), 1.0 / 3.0);
                double waterCost = poolFloorCost(wp, cfg.waterCost(), 1.0 / 3.0);
                double fireCost = poolFloorCost(fp, cfg.fireCost(), 1.0 / 3.0);
                // Check every participant's stamina before spending any of it.
                if (stamina(ep) < electricCost
                    || stamina(wp) < waterCost
                    || stamina(fp) < fireCost
                    || !spend(ep, electricCost)
                    || !spend(wp, waterCost)
                    || !spend(fp, fireCost)) {
                    send(owner, "Stormcall was cancelled before commitment: insufficient stamina.");
                    discardEntity(target);
                    stormcalls.stop(cast.owner);
                    continue;
                }
                // Cooldown keys combine this server instance's identity hash with the dimension,
                // so each server instance and dimension has its own cooldowns. The client payload
                // is keyed by dimension and UUID only.
                String worldId = System.identityHashCode(server) + ":" + dimensionId(owner.serverLevel());
                // The cooldown is converted to whole seconds for the client payload.
                int seconds = ActionCooldownManager.secondsFromTicks(cfg.cooldownTicks());
                for (Object pokemon : List.of(ep, wp, fp)) {
                    UUID persistent = CobblemonFieldAccess.uuid(pokemon);
                    cooldowns.commit(ActionCooldownManager.worldPokemon("stormcall", worldId, persistent), tickCounter, cfg.cooldownTicks());
                    PacketDistributor.sendToPlayer(owner, new ActionCooldownPayload("stormcall", dimensionId(owner.serverLevel()) + "|" + persistent, seconds), new net.minecraft.network.protocol.common.custom.CustomPacketPayload[0]);
                }
                int eDelay = FieldAnimationHooks.eventTicks(bareSpeciesId(ep), "special", 20);
                int wDelay = FieldAnimationHooks.eventTicks(bareSpeciesId(wp), "special", 20);
                int fDelay = FieldAnimationHooks.eventTicks(bareSpeciesId(fp), "special", 20);
                // The convergence tick is now plus the longest animation delay. For example,
                // delays of 20, 12 and 30 put it 30 ticks ahead, so the slowest participant starts
                // at once and the others start later, letting all three land together.
                cast.convergenceTick = tickCounter + Math.max(eDelay, Math.max(wDelay, fDelay));
                cast.committed = true;
                send(owner, "Stormcall committed. The three elements are converging.");
            }

            // After commitment these run every tick to keep all three participants still and
            // facing the impact point until the storm completes.
            stopNavigation(electric);
            stopNavigation(water);
            stopNavigation(fire);
            WaterActionPatch.forceLookAtPoint(electric, ix, iy, iz);
            WaterActionPatch.forceLookAtPoint(water, ix, iy, iz);
            WaterActionPatch.forceLookAtPoint(fire, ix, iy, iz);
            Object ep = invokeNoArgs(electric, "getPokemon");
            Object wp = invokeNoArgs(water, "getPokemon");
            Object fp = invokeNoArgs(fire, "getPokemon");
            int eDelay = FieldAnimationHooks.eventTicks(bareSpeciesId(ep), "special", 20);
            int wDelay = FieldAnimationHooks.eventTicks(bareSpeciesId(wp), "special", 20);
            int fDelay = FieldAnimationHooks.eventTicks(bareSpeciesId(fp), "special", 20);
            // Each participant starts its animation at the convergence tick minus its own delay.
            // The animated flag makes sure it plays only once per cast.
            if (!cast.electricAnimated && tickCounter >= cast.convergenceTick - eDelay) {
                playAnimation(electric, "stormcall_thunder", List.of("special"));
                playCobblemonMolangSound(electric, "move.thunder.actor");
                cast.electricAnimated = true;
            }
            if (!cast.waterAnimated && tickCounter >= cast.convergenceTick - wDelay) {
                playAnimation(water, "stormcall_water", List.of("special"));
                playCobblemonMolangSound(water, "move.watergun.actor");
                cast.waterAnimated = true;
            }
            if (!cast.fireAnimated && tickCounter >= cast.convergenceTick - fDelay) {
                playAnimation(fire, "stormcall_fire", List.of("special"));
                playCobblemonMolangSound(fire, "move.flamethrower.actor");
                cast.fireAnimated = true;
            }
            // Before convergence, only the staggered animations run.
            if (tickCounter < cast.convergenceTick) {
                continue;
            }
            // The channel phase starts once the convergence tick is reached.
            long channel = tickCounter - cast.convergenceTick;
            // Here channel counts ticks from zero. Sparks fire every 4 ticks and widen by 0.03 per
            // tick, thunder particles fire every 10 ticks, and clouds fire every other tick.
            if (channel % 4L == 0L) {
                spawnCobblemonTargetedParticle(owner.serverLevel(), "cobblemon:watergun_actor", water, target, List.of("special", "target"), List.of("middle"));
                spawnCobblemonTargetedParticle(owner.serverLevel(), "cobblemon:flamethrower_actor", fire, target, List.of("special", "target"), List.of("middle"));
                spawnParticles(owner.serverLevel(), "ELECTRIC_SPARK", ix, iy, iz, 8, 1.0 + 0.03 * channel, 0.5, 1.0 + 0.03 * channel, 0.05);
            }
            if (channel % 10L == 0L) {
                spawnCobblemonTargetedParticle(owner.serverLevel(), "cobblemon:thunder_actor", electric, target, List.of("special", "target"), List.of("middle"));
            }
            if ((channel & 1L) == 0L) {
                // The cloud spread grows from 0.30 to 3.30 across the formation window. For
                // example, with 60 formation ticks and channel 30 it is 1.80. The max(1, ...)
                // keeps a zero setting from dividing by zero.
                double spread = 0.30 + (double) channel / Math.max(1, stormcallConfig.formationTicks()) * 3.00;
                spawnParticles(owner.serverLevel(), "CLOUD", ix, iy, iz, 6, spread, 0.35, spread, 0.015);
                spawnParticles(owner.serverLevel(), "SMOKE", ix, iy, iz, 3, spread, 0.25, spread, 0.01);
            }
            // The storm completes on the first tick where channel reaches formationTicks.
            if (channel < stormcallConfig.formationTicks()) {
                continue;
            }
            owner.serverLevel().playSound(null, cast.center, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, 1.0F, 1.0F);
            LocalWeatherZoneService.INSTANCE.addStorm(owner.serverLevel(), cast.center, cast.owner, tickCounter, stormcallConfig);
            grantTutorial(owner, "synergy_stormcall");
            // Integer division by 1200 ticks per minute truncates, so 6000 ticks reports 5 minutes
            // and 1100 reports 0.
            sendKey(owner, "cobblemonfieldsurvival.synergy.stormcall.completed", stormcallConfig.durationTicks() / 1200);
            discardEntity(target);
            stormcalls.stop(cast.owner);
        } catch (Throwable error) {
            System.err.println("[Cobblemon Field Survival] Stormcall ritual failed: " + error);
            discardEntity(entityByUuidAcrossServer(server, cast.target));
            stormcalls.stop(cast.owner);
        }
    }

    private boolean stormAtStand(Object candidate, net.minecraft.core.BlockPos stand) throws Exception {
        if (!(candidate instanceof Entity entity)) {
            return false;
        }
        double targetX = stand.getX() + 0.5D;
        double targetZ = stand.getZ() + 0.5D;
        AABB bounds = entity.getBoundingBox();
        // Horizontal distance from the stand's centre to the entity's bounding box.
        double dx = targetX < bounds.minX ? (bounds.minX - targetX) : (targetX > bounds.maxX ? (targetX - bounds.maxX) : 0.0D);
        double dz = targetZ < bounds.minZ ? (bounds.minZ - targetZ) : (targetZ > bounds.maxZ ? (targetZ - bounds.maxZ) : 0.0D);
        // 0.64 is 0.8 squared, so the nearest edge of the box must be within 0.8 blocks
        // horizontally. The feet must also be within one block of the stand's height.
        return dx * dx + dz * dz <= 0.64D && Math.abs(entity.getY() - stand.getY()) <= 1.00D;
    }

    /**
     * Returns 1 when a campfire task starts and 0 on any refusal or failure. A result from joining
     * a pending offer is passed through unchanged.
     */
    private int startBuildCampfire(CommandSourceStack source) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            // Joining a pending offer is tried before the ping check, so a joiner does not need a
            // ping of their own. A negative result means there was nothing to join.
            int pendingJoin = tryJoinPendingWithoutPing(player, SynergyCoordinator.Type.CAMPFIRE);
            if (pendingJoin >= 0) {
                return pendingJoin;
            }
            UUID owner = uuid(player);
            if (synergies.hasActive(SynergyCoordinator.Type.CAMPFIRE, owner)) {
                send(player, "Your Pokémon are already building a campfire.");
                return 0;
            }
            PingTarget ping = pingCommands.ping(owner);
            // The ping must be in the player's current dimension, because its coordinates are
            // resolved against the player's level.
            if (ping == null || !ping.dimension.equals(dimensionId(level(player)))) {
                send(player, "Ping the place for the campfire first.");
                return 0;
            }

            String dimension = dimensionId(level(player));
            // Cooldown keys combine this server object's identity hash with the dimension.
            // Cooldowns are therefore separate per dimension and per running server instance, and
            // they are not tied to saved data.
            String worldId = System.identityHashCode(player.getServer()) + ":" + dimension;
            Object fire = null, grass = null;
            // Takes the first ready Fire Pokémon and the first ready Grass Pokémon in party order.
            // Fainted, exhausted, unsummoned, other-level and cooling-down members are skipped. A
            // Fire/Grass dual type can be picked for both roles, which is why identity is compared
            // below.
            for (Object pokemon : playerParty(player)) {
                if (pokemon == null || invokeBoolean(pokemon, "isFainted") || PokemonStaminaAccess.exhausted(pokemon)) {
                    continue;
                }
                Object entity = invokeNoArgs(pokemon, "getEntity");
                if (entity == null || !sameLevel(player, entity)) {
                    continue;
                }
                UUID uuid = CobblemonFieldAccess.uuid(pokemon);
                if (!cooldowns.ready(ActionCooldownManager.worldPokemon("build_campfire", worldId, uuid), tickCounter)) {
                    continue;
                }
                if (fire == null && typeSlot(pokemon, "fire") >= 0) {
                    fire = entity;
                }
                if (grass == null && typeSlot(pokemon, "grass") >= 0) {
                    grass = entity;
                }
            }
            // Without two distinct participants, the request becomes an offer or a join through
            // the synergy coordinator. Whatever was found, including null, is handed over.
            if (fire == null || grass == null || fire == grass) {
                return offerOrJoinSynergy(player, SynergyCoordinator.Type.CAMPFIRE, ping, fire, grass, worldId);
            }
            if (fire == null || grass == null || fire == grass) {
                send(player, "Build Campfire needs a ready summoned Fire Pokémon and Grass Pokémon; each participant has its own cooldown in this world.");
                return 0;
            }
            Object firePokemon = invokeNoArgs(fire, "getPokemon");
            Object grassPokemon = invokeNoArgs(grass, "getPokemon");
            if (!TemperTrustManager.validate(player, fire, firePokemon, tickCounter)
                    || !TemperTrustManager.validate(player, grass, grassPokemon, tickCounter)) {
                return 0;
            }
            // The cost comes from the configured campfire cost with a one-third floor of the pool,
            // which matches the "one third of maximum stamina" message.
            double fireCost = poolFloorCost(firePokemon, CONSTRUCTION_CONFIG.campfireStaminaCost(), 1.0D / 3.0D);
            double grassCost = poolFloorCost(grassPokemon, CONSTRUCTION_CONFIG.campfireStaminaCost(), 1.0D / 3.0D);
            // The 1e-9 tolerance keeps floating-point rounding from rejecting a Pokémon whose
            // stamina sits exactly at the cost.
            if (stamina(firePokemon) + 1.0E-9D < fireCost || stamina(grassPokemon) + 1.0E-9D < grassCost) {
                send(player, "Each Pokémon needs at least one third of its maximum stamina to build a campfire.");
                return 0;
            }

            ServerLevel world = (ServerLevel) level(player);
            // An unrecognised direction name yields null, so the campfire then goes on top of the
            // pinged block.
            Direction face = Direction.byName(ping.direction.toLowerCase(Locale.ROOT));
            if (face == null) {
                face = Direction.UP;
            }
            // The campfire goes in the cell next to the clicked face, not into the pinged block
            // itself.
            BlockPos place = new BlockPos(ping.x, ping.y, ping.z).relative(face);
            BlockState campfire = Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, true);
            if (!world.getBlockState(place).canBeReplaced() || !campfire.canSurvive(world, place)) {
                send(player, "The ping does not have a clear, supported space for a campfire.");
                return 0;
            }
            // mobGriefing is checked before any stamina is spent or cooldown committed, so a
            // refusal here costs nothing.
            if (!world.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
                send(player, "Build Campfire is disabled while mobGriefing is false.");
                return 0;
            }
            if (!spend(firePokemon, fireCost) || !spend(grassPokemon, grassCost)) {
                send(player, "The Pokémon could not provide the required stamina.");
                return 0;
            }
            UUID firePersistentId = CobblemonFieldAccess.uuid(firePokemon);
            UUID grassPersistentId = CobblemonFieldAccess.uuid(grassPokemon);
            long cooldownTicks = CONSTRUCTION_CONFIG.campfireCooldownTicks();
            int cooldownSeconds = ActionCooldownManager.secondsFromTicks(cooldownTicks);
            // Cooldowns are committed only after both stamina spends succeed. Server keys use the
            // world id, while the client payload identifies each Pokémon as "dimension|uuid".
            cooldowns.commit(ActionCooldownManager.worldPokemon("build_campfire", worldId, firePersistentId), tickCounter, cooldownTicks);
            cooldowns.commit(ActionCooldownManager.worldPokemon("build_campfire", worldId, grassPersistentId), tickCounter, cooldownTicks);
            PacketDistributor.sendToPlayer(player, new ActionCooldownPayload("build_campfire", dimension + "|" + firePersistentId, cooldownSeconds));
            PacketDistributor.sendToPlayer(player, new ActionCooldownPayload("build_campfire", dimension + "|" + grassPersistentId, cooldownSeconds));
            // An invisible, invulnerable, gravity-free armor stand at the block centre serves as
            // the effect target for the task.
            ArmorStand target = new ArmorStand(world, place.getX() + 0.5D, place.getY() + 0.4D, place.getZ() + 0.5D);
            target.setInvisible(true);
            target.setInvulnerable(true);
            target.setNoGravity(true);
            world.addFreshEntity(target);
            synergies.start(SynergyCoordinator.Type.CAMPFIRE, owner, new StandaloneActionTasks.BuildCampfireTask(owner, owner, owner, uuid(fire), uuid(grass), target.getUUID(), place, tickCounter));
            send(player, name(fire) + " and " + name(grass) + " are building a campfire.");
            return 1;
        } catch (Throwable throwable) {
            System.err.println("[Cobblemon Survival] Build Campfire failed to start.");
            throwable.printStackTrace();
            return 0;
        }
    }

    /**
     * Same flow as the campfire, but with distinct Bug and Grass participants, a two-block
     * footprint and bed-specific config values.
     */
    private int startImprovisedBed(CommandSourceStack source) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            int pendingJoin = tryJoinPendingWithoutPing(player, SynergyCoordinator.Type.IMPROVISED_BED);
            if (pendingJoin >= 0) {
                return pendingJoin;
            }
            UUID owner = player.getUUID();
            if (synergies.hasActive(SynergyCoordinator.Type.IMPROVISED_BED, owner)) {
                send(player, "Your Pokémon are already making a sleeping bag.");
                return 0;
            }
            PingTarget ping = pingCommands.ping(owner);
            if (ping == null || !ping.dimension.equals(dimensionId(level(player)))) {
                send(player, "Ping a clear 2x1 resting space first.");
                return 0;
            }

            // Uses the travelersbackpack sleeping bag when that block is registered, and falls
            // back to a vanilla white bed otherwise.
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("travelersbackpack", "white_sleeping_bag");
            Block sleepingBag = BuiltInRegistries.BLOCK.getOptional(id).orElse(Blocks.AIR);
            if (sleepingBag == Blocks.AIR) {
                sleepingBag = Blocks.WHITE_BED;
            }
            String dimension = dimensionId(level(player));
            String worldId = System.identityHashCode(player.getServer()) + ":" + dimension;
            Object bug = null, grass = null;
            for (Object pokemon : playerParty(player)) {
                if (pokemon == null || invokeBoolean(pokemon, "isFainted") || PokemonStaminaAccess.exhausted(pokemon)) {
                    continue;
                }
                Object entity = invokeNoArgs(pokemon, "getEntity");
                if (entity == null || !sameLevel(player, entity)) {
                    continue;
                }
                UUID pid = CobblemonFieldAccess.uuid(pokemon);
                if (!cooldowns.ready(ActionCooldownManager.worldPokemon("improvised_bed", worldId, pid), tickCounter)) {
                    continue;
                }
                if (bug == null && typeSlot(pokemon, "bug") >= 0) {
                    bug = entity;
                }
                if (grass == null && typeSlot(pokemon, "grass") >= 0) {
                    grass = entity;
                }
            }
            if (bug == null || grass == null || bug == grass) {
                return offerOrJoinSynergy(player, SynergyCoordinator.Type.IMPROVISED_BED, ping, bug, grass, worldId);
            }
            if (bug == null || grass == null || bug == grass) {
                send(player, "Improvised Bed needs distinct, ready summoned Bug and Grass Pokémon.");
                return 0;
            }
            Object bugPokemon = invokeNoArgs(bug, "getPokemon");
            Object grassPokemon = invokeNoArgs(grass, "getPokemon");
            if (!TemperTrustManager.validate(player, bug, bugPokemon, tickCounter)
                    || !TemperTrustManager.validate(player, grass, grassPokemon, tickCounter)) {
                return 0;
            }
            double bugCost = poolFloorCost(bugPokemon, CONSTRUCTION_CONFIG.bedStaminaCost(), 1.0D / 3.0D);
            double grassCost = poolFloorCost(grassPokemon, CONSTRUCTION_CONFIG.bedStaminaCost(), 1.0D / 3.0D);
            if (stamina(bugPokemon) < bugCost || stamina(grassPokemon) < grassCost) {
                send(player, "Each Pokémon needs at least one third of its maximum stamina.");
                return 0;
            }

            ServerLevel world = player.serverLevel();
            Direction clicked = Direction.byName(ping.direction.toLowerCase(Locale.ROOT));
            if (clicked == null) {
                clicked = Direction.UP;
            }
            // The foot is the cell next to the clicked face.
            BlockPos foot = new BlockPos(ping.x, ping.y, ping.z).relative(clicked);
            // The bed faces the player along the dominant horizontal axis, so the head lies toward
            // the player. For example, dx=3 and dz=1 gives EAST, which puts the head one block
            // east of the foot. A tie (|dx| == |dz|) picks the north/south axis.
            double dx = player.getX() - (foot.getX() + 0.5D);
            double dz = player.getZ() - (foot.getZ() + 0.5D);
            Direction facing = Math.abs(dx) > Math.abs(dz)
                    ? (dx >= 0.0D ? Direction.EAST : Direction.WEST)
                    : (dz >= 0.0D ? Direction.SOUTH : Direction.NORTH);
            BlockPos head = foot.relative(facing);
            // Both cells must be replaceable and must stand on a non-air block.
            if (!world.getBlockState(foot).canBeReplaced() || !world.getBlockState(head).canBeReplaced()
                    || world.getBlockState(foot.below()).isAir() || world.getBlockState(head.below()).isAir()) {
                send(player, "The ping needs a supported, clear 2x1 space facing you.");
                return 0;
            }
            if (!world.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
                send(player, "Improvised Bed is disabled while mobGriefing is false.");
                return 0;
            }

            if (!spend(bugPokemon, bugCost) || !spend(grassPokemon, grassCost)) {
                return 0;
            }
            UUID bugId = CobblemonFieldAccess.uuid(bugPokemon);
            UUID grassId = CobblemonFieldAccess.uuid(grassPokemon);
            long cooldownTicks = CONSTRUCTION_CONFIG.bedCooldownTicks();
            cooldowns.commit(ActionCooldownManager.worldPokemon("improvised_bed", worldId, bugId), tickCounter, cooldownTicks);
            cooldowns.commit(ActionCooldownManager.worldPokemon("improvised_bed", worldId, grassId), tickCounter, cooldownTicks);
            int cooldownSeconds = ActionCooldownManager.secondsFromTicks(cooldownTicks);
            PacketDistributor.sendToPlayer(player, new ActionCooldownPayload("improvised_bed", dimension + "|" + bugId, cooldownSeconds));
            PacketDistributor.sendToPlayer(player, new ActionCooldownPayload("improvised_bed", dimension + "|" + grassId, cooldownSeconds));
            // The target sits on the shared edge of the two cells. For example, a foot at
            // (10,64,20) and a head at (11,64,20) give x=(10+11+1)/2=11.0 and z=(20+20+1)/2=20.5.
            ArmorStand target = new ArmorStand(world, (foot.getX() + head.getX() + 1) / 2.0D, foot.getY() + 0.3D, (foot.getZ() + head.getZ() + 1) / 2.0D);
            target.setInvisible(true);
            target.setInvulnerable(true);
            target.setNoGravity(true);
            world.addFreshEntity(target);
            // owner is passed as the task owner and as both participant owners, since both Pokémon
            // come from this player's party.
            synergies.start(SynergyCoordinator.Type.IMPROVISED_BED, owner, new StandaloneActionTasks.ImprovisedBedTask(owner, owner, owner, uuid(bug), uuid(grass), target.getUUID(), foot, head, facing, sleepingBag, tickCounter));
            send(player, name(bug) + " and " + name(grass) + " are improvising a sleeping bag.");
            return 1;
        } catch (Throwable failure) {
            System.err.println("[Cobblemon Field Survival] Improvised Bed failed to start.");
            failure.printStackTrace();
            return 0;
        }
    }

    /**
     * Advances every active bed task by one step. Finished owners are collected and stopped after
     * the loop rather than inside it.
     */
    private void processImprovisedBeds(MinecraftServer server) {
        if (!synergies.hasAnyActive(SynergyCoordinator.Type.IMPROVISED_BED)) {
            return;
        }
        List<UUID> finished = new ArrayList<>();
        for (StandaloneActionTasks.ImprovisedBedTask task : synergies.<StandaloneActionTasks.ImprovisedBedTask>activeSnapshot(SynergyCoordinator.Type.IMPROVISED_BED)) {
            try {
                Object owner = findPlayer(server, task.ownerUuid);
                Object bugOwner = findPlayer(server, task.bugOwnerUuid);
                Object grassOwner = findPlayer(server, task.grassOwnerUuid);
                Object bug = bugOwner == null ? null : findOwnedEntity(bugOwner, task.bugUuid);
                Object grass = grassOwner == null ? null : findOwnedEntity(grassOwner, task.grassUuid);
                Object target = owner == null ? null : entityByUuid(level(owner), task.effectTargetUuid);
                // A task ends quietly when its owner is not an online player, when either
                // participant is no longer ready, or when more than bedTimeoutTicks have passed
                // since it started.
                if (!(owner instanceof ServerPlayer player) || !synergyParticipantReady(bug) || !synergyParticipantReady(grass)
                        || tickCounter - task.startedTick > CONSTRUCTION_CONFIG.bedTimeoutTicks()) {
                    discardEntity(target);
                    discardImprovisedBedDisplays(server, task);
                    finished.add(task.ownerUuid);
                    continue;
                }
                double tx = (task.foot.getX() + task.head.getX() + 1) / 2.0D;
                double ty = task.foot.getY();
                double tz = (task.foot.getZ() + task.head.getZ() + 1) / 2.0D;
                // 16.0 is a squared distance, so each participant counts as in range within 4
                // blocks of the bed centre.
                boolean br = distanceSquaredToPoint(bug, tx, ty, tz) <= 16.0D;
                boolean gr = distanceSquaredToPoint(grass, tx, ty, tz) <= 16.0D;
                // Before the windup starts, out-of-range participants are walked in. Once it has
                // started, either one leaving range cancels the task.
                if (task.windup > 0 && (!br || !gr)) {
                    send(player, "Improvised Bed construction was interrupted.");
                    discardEntity(target);
                    discardImprovisedBedDisplays(server, task);
                    finished.add(task.ownerUuid);
                    continue;
                }
                if (!br) {
                    moveTo(bug, tx, ty, tz, 1.15D);
                } else {
                    stopNavigation(bug);
                }
                if (!gr) {
                    moveTo(grass, tx, ty, tz, 1.15D);
                } else {
                    stopNavigation(grass);
                }
                // windup only grows on calls where both participants are in range. Its thresholds
                // act as a timeline: move animations at 21, 46 and 86, cloud and poof particles
                // from 15 on, rising displays at 50, realignment at 51, and placement at 130.
                if (br && gr) {
                    task.windup++;
                    WaterActionPatch.forceLookAtPoint(bug, tx, ty + 0.3D, tz);
                    WaterActionPatch.forceLookAtPoint(grass, tx, ty + 0.3D, tz);
                    if (task.windup == 21 || task.windup == 46 || task.windup == 86) {
                        playCobblemonGenericMoveAnimation(bug, "stringshot");
                        playCobblemonMolangSound(bug, "move.stringshot.actor");
                        playAnimation(grass, "improvised_bed_grass", List.of("razorleaf", "grass", "special"));
                        playCobblemonMolangSound(grass, "move.razorleaf.actor_1");
                        if (target != null) {
                            spawnCobblemonTargetedParticle(level(player), "cobblemon:stringshot_actor", bug, target, List.of("special", "target"), List.of("middle"));
                            spawnCobblemonTargetedParticle(level(player), "cobblemon:razorleaf_actor", grass, target, List.of("special", "target"), List.of("middle"));
                        }
                    }
                    // From windup 15 on, a cloud particle burst appears every 4 steps and a poof
                    // every 12.
                    if (task.windup >= 15 && task.windup % 4 == 0) {
                        spawnParticles(level(player), "CLOUD", tx, ty + 0.25D, tz, 2, 0.55D, 0.12D, 0.55D, 0.01D);
                    }
                    if (task.windup >= 15 && task.windup % 12 == 0) {
                        spawnParticles(level(player), "POOF", tx, ty + 0.18D, tz, 1, 0.40D, 0.10D, 0.40D, 0.01D);
                    }
                    if (task.windup == 50) {
                        BlockState visualFoot = improvisedBedState(task, false);
                        BlockState visualHead = improvisedBedState(task, true);
                        Display.BlockDisplay footDisplay = spawnRisingBedDisplay(player.serverLevel(), task.foot, visualFoot, 39);
                        Display.BlockDisplay headDisplay = spawnRisingBedDisplay(player.serverLevel(), task.head, visualHead, 39);
                        task.footDisplayUuid = footDisplay.getUUID();
                        task.headDisplayUuid = headDisplay.getUUID();
                    }
                    // On the step after spawning, each display is moved to its cell's block
                    // corner.
                    if (task.windup == 51) {
                        Object footDisplay = entityByUuid(player.serverLevel(), task.footDisplayUuid);
                        Object headDisplay = entityByUuid(player.serverLevel(), task.headDisplayUuid);
                        if (footDisplay instanceof Entity entity) {
                            entity.teleportTo(task.foot.getX(), task.foot.getY(), task.foot.getZ());
                        }
                        if (headDisplay instanceof Entity entity) {
                            entity.teleportTo(task.head.getX(), task.head.getY(), task.head.getZ());
                        }
                    }
                    // This branch adds the task to finished, so placement is attempted only once
                    // per task.
                    if (task.windup >= 130) {
                        BlockState footState = improvisedBedState(task, false);
                        BlockState headState = improvisedBedState(task, true);
                        boolean placed = placeBlockWithEvent(player.serverLevel(), task.foot, footState, player);
                        // Roll back the foot half if the head half cannot be placed.
                        if (placed && !placeBlockWithEvent(player.serverLevel(), task.head, headState, player)) {
                            player.serverLevel().removeBlock(task.foot, false);
                            placed = false;
                        }
                        // The displays are removed whether or not placement succeeded. The
                        // tutorial is granted only for a completed two-block bed.
                        discardImprovisedBedDisplays(server, task);
                        if (placed) {
                            grantTutorial(player, "synergy_improvised_bed");
                        }
                        send(player, placed ? "The improvised bed is ready." : "Improvised bed placement was blocked.");
                        discardEntity(target);
                        finished.add(task.ownerUuid);
                    }
                }
            } catch (Throwable error) {
                error.printStackTrace();
                discardImprovisedBedDisplays(server, task);
                finished.add(task.ownerUuid);
            }
        }
        finished.forEach(owner -> synergies.stop(SynergyCoordinator.Type.IMPROVISED_BED, owner));
    }

    /**
     * Each property is set only if the block defines it. A replacement block without facing, part
     * or occupied properties therefore keeps its default values. The occupied flag is forced to
     * false so the new bed starts unoccupied.
     */
    private BlockState improvisedBedState(StandaloneActionTasks.ImprovisedBedTask task, boolean head) {
        BlockState state = task.block.defaultBlockState();
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, task.facing);
        }
        if (state.hasProperty(BlockStateProperties.BED_PART)) {
            state = state.setValue(BlockStateProperties.BED_PART, head ? BedPart.HEAD : BedPart.FOOT);
        }
        if (state.hasProperty(BlockStateProperties.OCCUPIED)) {
            state = state.setValue(BlockStateProperties.OCCUPIED, false);
        }
        return state;
    }

    // Spawned one block below the destination so a later teleport makes it rise into place.
    private Display.BlockDisplay spawnRisingBedDisplay(ServerLevel world, BlockPos destination, BlockState state, int duration) {
        Display.BlockDisplay display = new Display.BlockDisplay(EntityType.BLOCK_DISPLAY, world);
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.put("block_state", net.minecraft.nbt.NbtUtils.writeBlockState(state));
        // Kept at least 1 so the later teleport is always interpolated rather than instant.
        tag.putInt("teleport_duration", Math.max(1, duration));
        net.minecraft.nbt.CompoundTag brightness = new net.minecraft.nbt.CompoundTag();
        // Full block and sky light so the display is not drawn dark while it sits partly inside
        // the ground.
        brightness.putInt("block", 15);
        brightness.putInt("sky", 15);
        tag.put("brightness", brightness);
        display.load(tag);
        display.setPos(destination.getX(), destination.getY() - 1.0, destination.getZ());
        world.addFreshEntity(display);
        return display;
    }

    /**
     * Looked up across the whole server, so the displays are found even if the owner has changed
     * level; the UUIDs are cleared so a repeat call finds nothing to discard.
     */
    private void discardImprovisedBedDisplays(MinecraftServer server, StandaloneActionTasks.ImprovisedBedTask task) {
        discardEntity(entityByUuidAcrossServer(server, task.footDisplayUuid));
        discardEntity(entityByUuidAcrossServer(server, task.headDisplayUuid));
        task.footDisplayUuid = null;
        task.headDisplayUuid = null;
    }

    /**
     * Returns 1 only when a job is registered. Stamina is spent only after at least one open cell
     * is found, so a fully blocked ping costs nothing.
     */
    private int startCobwebWall(CommandSourceStack source, String scope) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            // Only one wall per player can be in progress at a time.
            if (cobwebWallJobs.hasOwner(player.getUUID())) {
                send(player, "A Cobweb Wall is already being spun.");
                return 0;
            }

            PingTarget ping = pingCommands.ping(player.getUUID());
            // The ping must be in the player's current dimension, because its coordinates mean
            // nothing in another level.
            if (ping == null || !ping.dimension.equals(dimensionId(player.serverLevel()))) {
                send(player, "Ping the centre block beneath the Cobweb Wall first.");
                return 0;
            }
            if (!player.serverLevel().getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
                send(player, "Cobweb Wall requires mobGriefing to be enabled.");
                return 0;
            }

            List<Object> candidates = resolveTargets(player, scope, "cobweb wall");
            if (candidates.isEmpty()) {
                send(player, "Cobweb Wall requires a trusted, conscious summoned Bug-type Pokemon.");
                return 0;
            }

            // Only the first resolved candidate casts the wall.
            Object entity = candidates.getFirst();
            Object pokemon = invokeNoArgs(entity, "getPokemon");
            UUID pokemonId = CobblemonFieldAccess.uuid(pokemon);
            ActionCooldownManager.Key cooldownKey = ActionCooldownManager.pokemon("cobweb wall", pokemonId);

            if (!cooldowns.ready(cooldownKey, tickCounter)) {
                send(player, "Cobweb Wall is on cooldown for " + cooldowns.remainingSeconds(cooldownKey, tickCounter) + " more second(s).");
                return 0;
            }
            double staminaCost = poolFloorCost(pokemon, CONSTRUCTION_CONFIG.cobwebStaminaCost(), 1.0 / 3.0);
            // The small tolerance stops rounding error from refusing a Pokemon whose stamina
            // equals the cost exactly.
            if (stamina(pokemon) + 1.0E-9 < staminaCost) {
                send(player, name(entity) + " needs " + format(staminaCost) + " stamina to create a Cobweb Wall.");
                return 0;
            }

            BlockPos pingPos = new BlockPos(ping.x, ping.y, ping.z);
            Direction facing = player.getDirection();
            Direction widthDirection = facing.getClockWise();
            // Offsets run from -halfWidth to +halfWidth, so width 5 gives columns -2..2, and an
            // even width such as 4 also gives -2..2, which is five columns.
            int halfWidth = CONSTRUCTION_CONFIG.cobwebWidth() / 2;
            List<BlockPos> cells = new ArrayList<>(CONSTRUCTION_CONFIG.cobwebWidth() * CONSTRUCTION_CONFIG.cobwebHeight());
            // Rows start at 1, so the pinged block itself is never covered and the wall stands on
            // top of it.
            for (int height = 1; height <= CONSTRUCTION_CONFIG.cobwebHeight(); height++) {
                for (int offset = -halfWidth; offset <= halfWidth; offset++) {
                    // The width runs clockwise of the player's facing, so the wall lies across the
                    // direction the player is looking.
                    BlockPos pos = pingPos.above(height).relative(widthDirection, offset);
                    // Cells blocked now are left out for good; the remaining cells are checked
                    // again each tick and at placement.
                    if (canOccupyCobwebCell(player.serverLevel(), pos)) {
                        cells.add(pos);
                    }
                }
            }

            if (cells.isEmpty()) {
                send(player, "There is no clear space above that ping for a Cobweb Wall.");
                return 0;
            }
            if (!spend(pokemon, staminaCost)) {
                return 0;
            }

            BlockPos visualCentre = pingPos.above(1);
            // This armor stand only serves as the particle aim point and is discarded whenever the
            // job ends.
            ArmorStand target = synergyTarget(player.serverLevel(), visualCentre, 0.75);
            StandaloneActionTasks.CobwebWallTask task = new StandaloneActionTasks.CobwebWallTask(player.getUUID(), uuid(entity), target.getUUID(), List.copyOf(cells), tickCounter);
            cobwebWallJobs.register(player.getUUID(), task);
            // The cooldown is scaled by the Pokemon's logging proficiency.
            int cooldownTicks = ActiveCooldownConfig.get().cobwebWall.scaled(normalizedRoleProficiency(pokemon, FieldRole.LOGGING));
            cooldowns.commit(cooldownKey, tickCounter, cooldownTicks);
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                    player,
                    new ActionCooldownPayload("cobweb wall", pokemonId.toString(), ActionCooldownManager.secondsFromTicks(cooldownTicks)));
            send(player, name(entity) + " started spinning a Cobweb Wall.");
            return 1;
        } catch (Throwable error) {
            System.err.println("[Cobblemon Field Survival] Cobweb Wall failed to start.");
            error.printStackTrace();
            return 0;
        }
    }

    /**
     * Runs once per tick. It iterates over a snapshot, so jobs can be removed inside the loop.
     */
    private void processCobwebWalls(MinecraftServer server) {
        if (cobwebWallJobs.isEmpty()) return;

        for (StandaloneActionTasks.CobwebWallTask task : cobwebWallJobs.snapshot()) {
            try {
                ServerPlayer player = findPlayer(server, task.ownerUuid) instanceof ServerPlayer found ? found : null;
                Object entity = player == null ? null : findOwnedEntity(player, task.pokemonUuid);
                Object target = player == null ? null : entityByUuid(player.serverLevel(), task.effectTargetUuid);

                // The job is abandoned if the owner is offline, the Pokemon is no longer ready,
                // the aim point is gone or the timeout has passed.
                if (player == null
                        || !synergyParticipantReady(entity)
                        || target == null
                        || CobwebWallJobService.timedOut(tickCounter, task.startedTick, CONSTRUCTION_CONFIG.cobwebTimeoutTicks())) {
                    discardCobwebWallDisplays(server, task);
                    discardEntity(target);
                    cobwebWallJobs.remove(task.ownerUuid);
                    continue;
                }

                // Cells are stored row by row from the bottom, so a full 3x3 wall has its middle
                // cell at index 9 / 2 = 4.
                BlockPos centre = task.cells.get(task.cells.size() / 2);
                double tx = centre.getX() + 0.5;
                double ty = centre.getY();
                double tz = centre.getZ() + 0.5;
                // 25.0 is 5 blocks squared. The Pokemon walks only until casting begins; once
                // windup has started it never resumes walking.
                if (task.windup == 0 && distanceSquaredToPoint(entity, tx, ty, tz) > 25.0) {
                    moveTo(entity, tx, ty, tz, 1.15);
                    continue;
                }
                stopNavigation(entity);

                task.windup++;
                WaterActionPatch.forceLookAtPoint(entity, tx, ty + 0.5, tz);
                // On tick 1 the displays spawn one block low. On tick 2 they are teleported into
                // their cells, and the client interpolates the rise over castTicks - 2 ticks, so
                // it finishes about when the webs are placed.
                if (task.windup == 1) {
                    playCobblemonGenericMoveAnimation(entity, "stringshot");
                    playCobblemonMolangSound(entity, "move.stringshot.actor");
                    spawnCobblemonTargetedParticle(
                            player.serverLevel(),
                            "cobblemon:stringshot_actor",
                            entity,
                            target,
                            List.of("special", "target"),
                            List.of("middle"));
                    for (BlockPos pos : task.cells) {
                        if (!canOccupyCobwebCell(player.serverLevel(), pos)) continue;
                        Display.BlockDisplay display = spawnRisingBedDisplay(
                                player.serverLevel(),
                                pos,
                                Blocks.COBWEB.defaultBlockState(),
                                Math.max(1, CONSTRUCTION_CONFIG.cobwebCastTicks() - 2));
                        task.displays.put(pos, display.getUUID());
                    }
                } else if (task.windup == 2) {
                    for (Map.Entry<BlockPos, UUID> entry : task.displays.entrySet()) {
                        Object display = entityByUuid(player.serverLevel(), entry.getValue());
                        if (display instanceof Entity visual) {
                            BlockPos pos = entry.getKey();
                            visual.teleportTo(pos.getX(), pos.getY(), pos.getZ());
                        }
                    }
                }
                int castTicks = CONSTRUCTION_CONFIG.cobwebCastTicks();
                // The cast effects repeat every 20 ticks after the first (windup 21, 41, ...)
                // until the cast completes.
                if (task.windup > 1 && task.windup < castTicks && task.windup % 20 == 1) {
                    playCobblemonGenericMoveAnimation(entity, "stringshot");
                    playCobblemonMolangSound(entity, "move.stringshot.actor");
                    spawnCobblemonTargetedParticle(
                            player.serverLevel(),
                            "cobblemon:stringshot_actor",
                            entity,
                            target,
                            List.of("special", "target"),
                            List.of("middle"));
                }
                // Iterates over a copy because entries are removed. A display whose cell has since
                // been blocked is dropped.
                for (Map.Entry<BlockPos, UUID> entry : new ArrayList<>(task.displays.entrySet())) {
                    if (!canOccupyCobwebCell(player.serverLevel(), entry.getKey())) {
                        discardEntity(entityByUuid(player.serverLevel(), entry.getValue()));
                        task.displays.remove(entry.getKey());
                    }
                }
                if (task.windup % 5 == 0) spawnParticles(player.serverLevel(), "CLOUD", tx, ty - 0.65, tz, 2, 2.8, 0.1, 0.25, 0.005);
                // Nothing is placed until windup reaches castTicks.
                if (task.windup < castTicks) continue;

                int placed = 0;
                List<BlockPos> placedCells = new ArrayList<>();
                for (BlockPos pos : task.cells) {
                    if (!prepareCobwebCell(player.serverLevel(), pos, player)) continue;
                    if (placeBlockWithEvent(player.serverLevel(), pos, Blocks.COBWEB.defaultBlockState(), player)) {
                        placed++;
                        placedCells.add(pos.immutable());
                    }
                }
                // Only cells that actually received a web are registered, so they are removed when
                // the lifetime expires.
                if (!placedCells.isEmpty()) {
                    TemporaryBlockStructureService.register(
                            player.serverLevel(),
                            "cobweb_wall",
                            player.getUUID(),
                            placedCells,
                            Blocks.COBWEB,
                            CONSTRUCTION_CONFIG.cobwebLifetimeTicks());
                }
                discardCobwebWallDisplays(server, task);
                discardEntity(target);
                cobwebWallJobs.remove(task.ownerUuid);
                send(player, placed > 0 ? "Cobweb Wall complete: " + placed + " web blocks placed." : "Cobweb Wall could not settle because every position was blocked.");
            } catch (Throwable error) {
                System.err.println("[Cobblemon Field Survival] Cobweb Wall task failed.");
                error.printStackTrace();
                discardCobwebWallDisplays(server, task);
                cobwebWallJobs.remove(task.ownerUuid);
            }
        }
    }

    /**
     * Air and existing cobwebs always qualify. Because && binds tighter than ||, a
     * rough_beginnings block whose path contains "rock" skips every other check. Any other block
     * must be replaceable, hold no fluid and no block entity, and be breakable (not a negative
     * destroy speed).
     */
    private boolean canOccupyCobwebCell(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || state.is(Blocks.COBWEB)) return true;

        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        boolean roughRock = "rough_beginnings".equals(id.getNamespace()) && id.getPath().contains("rock");
        return roughRock || state.canBeReplaced()
                && state.getFluidState().isEmpty()
                && level.getBlockEntity(pos) == null
                && state.getDestroySpeed(level, pos) >= 0.0f;
    }

    /**
     * Returns true only if the cell ends up as air or cobweb. Breaking goes through a BreakEvent,
     * so another listener can cancel it for this player.
     */
    private boolean prepareCobwebCell(ServerLevel level, BlockPos pos, ServerPlayer player) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || state.is(Blocks.COBWEB)) return true;
        if (!canOccupyCobwebCell(level, pos)) return false;
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, player);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return false;
        // The block is dropped as items, as if the player had broken it.
        level.destroyBlock(pos, true, player);
        return level.getBlockState(pos).isAir();
    }

    private void discardCobwebWallDisplays(MinecraftServer server, StandaloneActionTasks.CobwebWallTask task) {
        for (UUID uuid : task.displays.values()) discardEntity(entityByUuidAcrossServer(server, uuid));
        task.displays.clear();
    }

    private int startEarthRefuge(CommandSourceStack source) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            // A nonnegative result means the command was handled by joining another player's
            // pending Earth Refuge.
            int pendingJoin = tryJoinPendingWithoutPing(player, SynergyCoordinator.Type.EARTH_REFUGE);
            if (pendingJoin >= 0) return pendingJoin;
            UUID owner = player.getUUID();
            if (synergies.hasActive(SynergyCoordinator.Type.EARTH_REFUGE, owner) || EarthRefugeManager.INSTANCE.ownerHasActive(owner)) {
                send(player, "You already have an active Earth Refuge.");
                return 0;
            }
            PingTarget ping = pingCommands.ping(owner);
            if (ping == null || !ping.dimension.equals(dimensionId(level(player)))) {
                send(player, "Ping an outdoor ground position first.");
                return 0;
            }

            String dimension = dimensionId(level(player));
            // The key combines the server instance with the dimension, so cooldowns from one
            // server instance never match those of another in the same JVM.
            String worldId = System.identityHashCode(player.getServer()) + ":" + dimension;
            Object ground = null;
            Object psychic = null;
            // Fainted, exhausted, unsummoned, off-level and cooling-down party members are
            // skipped. The first match fills each role, so a Ground/Psychic Pokemon can fill both
            // roles at once.
            for (Object pokemon : playerParty(player)) {
                if (pokemon == null || invokeBoolean(pokemon, "isFainted") || PokemonStaminaAccess.exhausted(pokemon)) continue;
                Object entity = invokeNoArgs(pokemon, "getEntity");
                if (entity == null || !sameLevel(player, entity)) continue;
                UUID id = CobblemonFieldAccess.uuid(pokemon);
                if (!cooldowns.ready(ActionCooldownManager.worldPokemon("earth_refuge", worldId, id), tickCounter)) continue;
                if (ground == null && (typeSlot(pokemon, "ground") >= 0 || typeSlot(pokemon, "rock") >= 0)) ground = entity;
                if (psychic == null && typeSlot(pokemon, "psychic") >= 0) psychic = entity;
            }
            // With a missing or shared role, the request becomes an offer to combine with another
            // player's Pokemon, or joins such an offer.
            if (ground == null || psychic == null || ground == psychic) {
                return offerOrJoinSynergy(player, SynergyCoordinator.Type.EARTH_REFUGE, ping, ground, psychic, worldId);
            }
            if (ground == null || psychic == null || ground == psychic) {
                send(player, "Earth Refuge needs distinct, ready summoned Ground or Rock and Psychic Pok\u00e9mon.");
                return 0;
            }
            Object groundPokemon = invokeNoArgs(ground, "getPokemon");
            Object psychicPokemon = invokeNoArgs(psychic, "getPokemon");
            if (!TemperTrustManager.validate(player, ground, groundPokemon, tickCounter)
                    || !TemperTrustManager.validate(player, psychic, psychicPokemon, tickCounter)) {
                return 0;
            }
            double groundCost = poolFloorCost(groundPokemon, EarthRefugeManager.INSTANCE.staminaCost(), 1.0 / 3.0);
            double psychicCost = poolFloorCost(psychicPokemon, EarthRefugeManager.INSTANCE.staminaCost(), 1.0 / 3.0);
            if (stamina(groundPokemon) < groundCost || stamina(psychicPokemon) < psychicCost) {
                send(player, "Each Pok\u00e9mon needs at least one third of its maximum stamina to shape an Earth Refuge.");
                return 0;
            }

            ServerLevel world = (ServerLevel) level(player);
            // The ping stores the clicked face. The refuge base is the block beside that face, and
            // UP is used if the name does not parse.
            Direction clickedFace = Direction.byName(ping.direction.toLowerCase(Locale.ROOT));
            if (clickedFace == null) clickedFace = Direction.UP;
            BlockPos base = new BlockPos(ping.x, ping.y, ping.z).relative(clickedFace);
            double dx = player.getX() - (base.getX() + 0.5);
            double dz = player.getZ() - (base.getZ() + 0.5);
            // The entrance faces the player along the larger horizontal offset. For example, dx =
            // 3 and dz = -1 gives EAST; equal offsets choose the z axis.
            Direction entrance = Math.abs(dx) > Math.abs(dz) ? (dx >= 0 ? Direction.EAST : Direction.WEST) : (dz >= 0 ? Direction.SOUTH : Direction.NORTH);
            EarthRefugeManager.Validation validation = EarthRefugeManager.INSTANCE.validate(world, base, entrance);
            if (!validation.valid) {
                send(player, "That location is unsuitable: " + validation.reason + ".");
                return 0;
            }

            Set<BlockPos> reserved = new HashSet<>();
            // The casters stand five blocks to either side of the entrance. The reserved set keeps
            // the Psychic Pokemon off the Ground Pokemon's spot.
            BlockPos groundStand = findStormStand(world, ground, base.relative(entrance.getClockWise(), 5), reserved);
            if (groundStand != null) reserved.add(groundStand);
            BlockPos psychicStand = findStormStand(world, psychic, base.relative(entrance.getCounterClockWise(), 5), reserved);
            if (groundStand == null || psychicStand == null) {
                send(player, "Earth Refuge needs safe reachable casting positions near both five-block anchors.");
                return 0;
            }
            if (!spend(groundPokemon, groundCost) || !spend(psychicPokemon, psychicCost)) {
                send(player, "The Pok\u00e9mon could not provide the required stamina.");
                return 0;
            }
            UUID groundPokemonId = CobblemonFieldAccess.uuid(groundPokemon);
            UUID psychicPokemonId = CobblemonFieldAccess.uuid(psychicPokemon);
            int refugeCooldownTicks = EarthRefugeManager.INSTANCE.cooldownTicks();
            cooldowns.commit(ActionCooldownManager.worldPokemon("earth_refuge", worldId, groundPokemonId), tickCounter, refugeCooldownTicks);
            cooldowns.commit(ActionCooldownManager.worldPokemon("earth_refuge", worldId, psychicPokemonId), tickCounter, refugeCooldownTicks);
            // Rounds up to whole seconds, so 41 ticks show as 3 seconds.
            int refugeCooldownSeconds = (refugeCooldownTicks + 19) / 20;
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                    player,
                    new ActionCooldownPayload(
                            "earth_refuge",
                            dimension + "|" + groundPokemonId,
                            refugeCooldownSeconds));
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                    player,
                    new ActionCooldownPayload(
                            "earth_refuge",
                            dimension + "|" + psychicPokemonId,
                            refugeCooldownSeconds));
            synergies.start(SynergyCoordinator.Type.EARTH_REFUGE, owner, new StandaloneActionTasks.EarthRefugeTask(owner, owner, owner, uuid(ground), uuid(psychic), base, groundStand, psychicStand, entrance, validation.blocks, tickCounter));
            send(player, name(ground) + " and " + name(psychic) + " are preparing an Earth Refuge.");
            return 1;
        } catch (Throwable error) {
            System.err.println("[Cobblemon Field Survival] Earth Refuge failed to start.");
            error.printStackTrace();
            return 0;
        }
    }

    /**
     * Checks run in this order and stamina is spent only after all of them pass, so a refused
     * request costs nothing. Returns 1 when the job starts and 0 otherwise. Each owner has at most
     * one fill job.
     */
    private int startFillBlock(CommandSourceStack source, String scope) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            UUID owner = uuid(player);

            if (waterWorkJobs.hasOwner(owner)) {
                send(player, "A Water Pokemon is already filling a block.");
                return 0;
            }
            PingTarget ping = pingCommands.ping(owner);
            if (ping == null || !ping.dimension().equals(dimensionId(level(player)))) {
                send(player, "Ping the block space to fill first.");
                return 0;
            }
            List<Object> candidates = resolveTargets(player, scope, "fill block");
            if (candidates.isEmpty()) {
                send(player, "No ready summoned Water Pokemon can Fill Block.");
                return 0;
            }
            Object entity = candidates.getFirst();
            Object pokemon = invokeNoArgs(entity, "getPokemon");
            double cost = config.fillWaterStaminaPerAction
                    * processingStaminaMultiplier(pokemon, FieldRole.WATER_WORK);
            // The 1e-9 slack lets stamina that equals the cost, apart from floating-point
            // rounding, still pass. For example, 2.9999999999 against a cost of 3.0 is accepted.
            if (stamina(pokemon) + 0.000000001D < cost) {
                send(player, name(entity) + " needs " + format(cost) + " stamina to Fill Block.");
                return 0;
            }

            ServerLevel world = player.serverLevel();
            // Direction.byName gives null for an unknown name. The fallback to UP then fills the
            // space above the pinged block.
            Direction face = Direction.byName(ping.direction().toLowerCase(Locale.ROOT));
            if (face == null) {
                face = Direction.UP;
            }
            // The water goes into the neighbour of the pinged block on the pinged face. For
            // example, a ping at (10, 64, -3) on the north face fills (10, 64, -4).
            BlockPos place = new BlockPos(ping.x(), ping.y(), ping.z()).relative(face);
            // The chunk is checked before getBlockState, so an unloaded position is never queried.
            if (!world.hasChunkAt(place)
                    || !world.getWorldBorder().isWithinBounds(place)) {
                send(player, "The pinged block space is not currently available.");
                return 0;
            }
            // Water cannot be placed in ultra-warm dimensions such as the Nether.
            if (world.dimensionType().ultraWarm()) {
                send(player, "Water evaporates too quickly to fill a block here.");
                return 0;
            }
            if (!world.getBlockState(place).canBeReplaced()) {
                send(player, "The space beside the ping is not replaceable.");
                return 0;
            }
            // mobGriefing is checked here and again when the fill completes.
            if (!world.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
                send(player, "Fill Block is disabled while mobGriefing is false.");
                return 0;
            }
            // Stamina is deducted only here. If the spend is refused, the command ends with no
            // message of its own.
            if (!spend(pokemon, cost)) {
                return 0;
            }

            stopNavigation(entity);
            double tx = place.getX() + 0.5;
            double ty = place.getY() + 0.5;
            double tz = place.getZ() + 0.5;
            WaterActionPatch.forceLookAtPoint(entity, tx, ty, tz);
            // The stand is invisible, invulnerable and has no gravity, so it stays at the spot as
            // the particle target until the job discards it.
            ArmorStand target = new ArmorStand(world, tx, place.getY() + 0.25, tz);
            target.setInvisible(true);
            target.setInvulnerable(true);
            target.setNoGravity(true);
            world.addFreshEntity(target);

            playAnimation(entity, "fill block", List.of("watergun", "spray", "special"));
            spawnCobblemonTargetedParticle(
                    world, "cobblemon:watergun_spray", entity, target,
                    List.of("special", "target"), List.of("middle"));
            spawnCobblemonTargetedParticle(
                    world, "cobblemon:watergun_actor", entity, target,
                    List.of("special", "target"), List.of("middle"));
            playCobblemonMolangSound(entity, "move.watergun.actor");
            // The job is keyed by owner, which matches the hasOwner check above.
            waterWorkJobs.register(owner, new FillBlockTask(
                    owner, uuid(entity), target.getUUID(), place, tickCounter));
            send(player, name(entity) + " is directing Water Gun at the ping.");
            return 1;
        } catch (Throwable error) {
            System.err.println("[Cobblemon Field Survival] Fill Block failed to start.");
            error.printStackTrace();
            return 0;
        }
    }

    /**
     * Jobs are read from a snapshot, and finished owners are removed only after the loop.
     */
    private void processFillBlocks(MinecraftServer server) {
        if (waterWorkJobs.isEmpty()) {
            return;
        }
        List<UUID> finished = new ArrayList<>();
        for (FillBlockTask task : waterWorkJobs.snapshot()) {
            try {
                Object playerObject = findPlayer(server, task.ownerUuid);
                Object pokemonEntity = playerObject == null
                        ? null : findOwnedEntity(playerObject, task.pokemonUuid);
                Object target = playerObject == null
                        ? null : entityByUuid(level(playerObject), task.effectTargetUuid);
                // If the owner is offline or the Pokemon is gone or dead, the job ends silently
                // and its stand is removed.
                if (!(playerObject instanceof ServerPlayer player)
                        || pokemonEntity == null
                        || !isAlive(pokemonEntity)) {
                    discardEntity(target);
                    finished.add(task.ownerUuid);
                    continue;
                }

                WaterActionPatch.forceLookAtPoint(
                        pokemonEntity, task.place.getX() + 0.5,
                        task.place.getY() + 0.5, task.place.getZ() + 0.5);
                Object fillPokemon = invokeNoArgs(pokemonEntity, "getPokemon");
                // Fill time is 25 ticks divided by WATERWORK effectiveness, never under 12. For
                // example, 1.0 gives 25 ticks and 2.5 gives 10, which is raised to 12.
                long fillTicks = Math.max(12L, Math.round(25.0D
                        / FieldMastery.effectiveness(fillPokemon, FieldMastery.Type.WATERWORK)));
                // The Pokemon keeps facing the spot on every tick while it waits.
                if (tickCounter - task.startedTick < fillTicks) {
                    continue;
                }

                ServerLevel world = player.serverLevel();
                // The world may have changed during the wait, so the space is checked again.
                // Stamina is not returned.
                if (!world.hasChunkAt(task.place)
                        || !world.getBlockState(task.place).canBeReplaced()
                        || !world.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
                    send(player, "The pinged space became obstructed before Water Gun finished.");
                    discardEntity(target);
                    finished.add(task.ownerUuid);
                    continue;
                }

                // The block is placed in the player's name so that a protection handler can deny
                // it.
                if (!placeBlockWithEvent(
                        world, task.place, Blocks.WATER.defaultBlockState(), player)) {
                    send(player, "Water placement was blocked by world protection.");
                    discardEntity(target);
                    finished.add(task.ownerUuid);
                    continue;
                }
                if (target != null) {
                    spawnCobblemonTargetedParticle(
                            world, "cobblemon:watergun_target", target, target,
                            List.of("special", "target"), List.of("middle"));
                    spawnCobblemonTargetedParticle(
                            world, "cobblemon:watergun_targetfoam", target, target,
                            List.of("special", "target"), List.of("middle"));
                }
                playCobblemonMolangSound(pokemonEntity, "move.watergun.target");
                playSound(player, "minecraft:item.bucket.empty", 0.9F, 1.0F);
                FieldMastery.award(fillPokemon, FieldMastery.Type.WATERWORK, 4.0D);
                grantTutorial(player, "action_fill_block");
                send(player, name(pokemonEntity) + " filled the pinged space with water.");
                discardEntity(target);
                finished.add(task.ownerUuid);
            } catch (Throwable error) {
                finished.add(task.ownerUuid);
            }
        }
        for (UUID owner : finished) {
            waterWorkJobs.remove(owner);
        }
    }

    private int setEntityPing(CommandSourceStack source, String encoded) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            // UUID.fromString throws IllegalArgumentException on malformed text, which produces
            // the invalid-ping reply.
            UUID targetUuid = UUID.fromString(encoded.trim());
            Object target = entityByUuid(level(player), targetUuid);
            if (!(target instanceof LivingEntity)
                    || target == player
                    || !isAlive(target)) {
                send(player, "That entity cannot be marked.");
                return 0;
            }
            // Squared distance is compared with 64² (4096), so no square root is needed.
            if (distanceSquared(player, target) > 64D * 64D) {
                send(player, "That creature is more than 64 blocks away.");
                return 0;
            }
            // The previous mark is read before it is overwritten, so repeat detection compares
            // against the earlier mark.
            PingEntityMark previousMark = pingCommands.mark(uuid(player));
            boolean repeatedTarget = previousMark != null
                    && previousMark.repeatedTarget(
                    dimensionId(level(player)), targetUuid, tickCounter);
            // The mark is replaced even on a repeat, so a repeat restarts the mark's window.
            pingCommands.setMark(
                    uuid(player),
                    PingEntityMark.create(dimensionId(level(player)), targetUuid, tickCounter));
            // The glow lasts 600 ticks, which is 30 seconds at 20 ticks per second.
            setTemporaryGlow(target, 600);
            spawnParticles(
                    level(player), "ELECTRIC_SPARK", x(target), y(target) + 1.0,
                    z(target), 18, 0.35, 0.55, 0.35, 0.04);
            playSound(player, "minecraft:block.amethyst_block.chime", 0.7F, 1.35F);
            // Marking the same creature again while the old mark still counts as a repeat sends
            // all Pokemon to Attack instead of only redirecting.
            if (repeatedTarget) {
                send(player, name(target) + " marked again; issuing Attack.");
                return startAction(source, "all", "attack");
            }
            int attackers = 0;
            // Only this owner's running attack tasks are redirected. Zeroing nextSearchTick makes
            // their next target search due at once.
            for (StandaloneActionTasks.NativeTask task : tasks.snapshot()) {
                if ("attack".equals(task.action) && uuid(player).equals(task.ownerUuid)) {
                    task.targetUuid = targetUuid;
                    task.nextSearchTick = 0L;
                    attackers++;
                }
            }
            send(player, name(target) + " marked" + (attackers > 0
                    ? "; " + attackers + " attacking Pokemon redirected."
                    : ". Start Attack to engage it."));
            return 1;
        } catch (IllegalArgumentException error) {
            send(source.getPlayer(), "Invalid creature ping.");
            return 0;
        } catch (Throwable error) {
            System.err.println("[Cobblemon Survival] Could not mark entity ping.");
            error.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns the marked creature only while the mark is active in the owner's current dimension
     * and the creature is alive and living. Otherwise, or on any error, it returns null.
     */
    public Object markedSupportTarget(Object owner) {
        try {
            PingEntityMark mark = pingCommands.mark(uuid(owner));
            if (mark == null
                    || !mark.active(dimensionId(level(owner)), tickCounter)) {
                return null;
            }
            Object target = entityByUuid(level(owner), mark.entityUuid());
            return target instanceof LivingEntity && isAlive(target) ? target : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private void processBuildCampfires(MinecraftServer server) {
        if (!synergies.hasAnyActive(SynergyCoordinator.Type.CAMPFIRE)) {
            return;
        }
        List<UUID> finished = new ArrayList<>();
        for (StandaloneActionTasks.BuildCampfireTask task : synergies.<StandaloneActionTasks.BuildCampfireTask>activeSnapshot(SynergyCoordinator.Type.CAMPFIRE)) {
            try {
                // The timeout is checked before anything else, so a task ends even when its owner
                // or Pokemon are gone. Because the test is >, the task still runs on the exact
                // timeout tick.
                if (tickCounter - task.startedTick > CONSTRUCTION_CONFIG.campfireTimeoutTicks()) {
                    Object timedOutPlayer = findPlayer(server, task.ownerUuid);
                    if (timedOutPlayer != null) {
                        discardEntity(entityByUuid(
                                level(timedOutPlayer), task.effectTargetUuid));
                        send(timedOutPlayer, "The Pokémon could not reach the campfire site.");
                    }
                    finished.add(task.ownerUuid);
                    continue;
                }
                Object player = findPlayer(server, task.ownerUuid);
                // The fire and grass Pokemon may belong to other players, so each is found through
                // its own owner.
                Object fireOwner = findPlayer(server, task.fireOwnerUuid);
                Object grassOwner = findPlayer(server, task.grassOwnerUuid);
                Object fire = fireOwner == null ? null : findOwnedEntity(fireOwner, task.fireUuid);
                Object grass = grassOwner == null ? null : findOwnedEntity(grassOwner, task.grassUuid);
                Object effectTarget = player == null
                        ? null : entityByUuid(level(player), task.effectTargetUuid);
                if (player == null || !synergyParticipantReady(fire)
                        || !synergyParticipantReady(grass)) {
                    discardEntity(effectTarget);
                    finished.add(task.ownerUuid);
                    continue;
                }
                double tx = task.place.getX() + 0.5;
                double ty = task.place.getY();
                double tz = task.place.getZ() + 0.5;
                // Both Pokemon must be within 3.5 blocks of the site's bottom centre, which is
                // 12.25 squared.
                boolean fireReady = distanceSquaredToPoint(fire, tx, ty, tz) <= 3.5D * 3.5D;
                boolean grassReady = distanceSquaredToPoint(grass, tx, ty, tz) <= 3.5D * 3.5D;
                // Once windup has started, either Pokemon leaving range aborts the build instead
                // of letting it walk back.
                if (task.windup > 0 && (!fireReady || !grassReady)) {
                    send(player, "Campfire construction was interrupted.");
                    discardEntity(effectTarget);
                    finished.add(task.ownerUuid);
                    continue;
                }
                // Pokemon walk at speed 1.15 until in range. Stopping navigation once in range
                // keeps them from drifting off the site.
                if (!fireReady) {
                    moveTo(fire, tx, ty, tz, 1.15D);
                } else {
                    stopNavigation(fire);
                }
                if (!grassReady) {
                    moveTo(grass, tx, ty, tz, 1.15D);
                } else {
                    stopNavigation(grass);
                }
                if (!fireReady || !grassReady) {
                    continue;
                }
                task.windup++;
                Object world = level(player);
                WaterActionPatch.forceLookAtPoint(fire, tx, ty + 0.45, tz);
                WaterActionPatch.forceLookAtPoint(grass, tx, ty + 0.45, tz);
                // Windup only advances on ticks where both Pokemon are in range. Move effects fire
                // three times, 20 windup ticks apart.
                if (task.windup == 21 || task.windup == 41 || task.windup == 61) {
                    playAnimation(fire, "build_campfire_fire",
                            List.of("flamethrower", "fire", "spray", "special"));
                    playAnimation(grass, "build_campfire_grass",
                            List.of("razorleaf", "grass", "special"));
                    playCobblemonMolangSound(fire, "move.flamethrower.actor");
                    playCobblemonMolangSound(grass, "move.razorleaf.actor_1");
                    if (effectTarget != null) {
                        spawnCobblemonTargetedParticle(
                                world, "cobblemon:flamethrower_actor", fire, effectTarget,
                                List.of("special", "target"), List.of("middle"));
                        spawnCobblemonTargetedParticle(
                                world, "cobblemon:razorleaf_actor", grass, effectTarget,
                                List.of("root"), List.of("middle"));
                        spawnCobblemonTargetedParticle(
                                world, "cobblemon:razorleaf_actorexcess", grass, effectTarget,
                                List.of("middle"), List.of("middle"));
                    }
                }
                // (windup & 3) == 0 means a multiple of 4, so smoke starts at windup 24 and
                // repeats every fourth windup tick.
                if (task.windup >= 21 && (task.windup & 3) == 0) {
                    spawnParticles(world, "CAMPFIRE_COSY_SMOKE",
                            tx, ty + 0.35, tz, 2, 0.18, 0.15, 0.18, 0.015);
                }
                // At windup 75 a lit campfire is placed, but only if the site is still replaceable
                // and the campfire can survive there. Either way the task ends.
                if (task.windup >= 75) {
                    ServerLevel serverLevel = (ServerLevel) world;
                    BlockState campfire = Blocks.CAMPFIRE.defaultBlockState()
                            .setValue(CampfireBlock.LIT, true);
                    if (serverLevel.getBlockState(task.place).canBeReplaced()
                            && campfire.canSurvive(serverLevel, task.place)) {
                        // Placement needs a ServerPlayer for the protection event. An owner that
                        // is not one gets the same blocked message.
                        if (!(player instanceof ServerPlayer serverPlayer)
                                || !placeBlockWithEvent(
                                serverLevel, task.place, campfire, serverPlayer)) {
                            send(player, "Campfire placement was blocked by world protection.");
                            discardEntity(effectTarget);
                            finished.add(task.ownerUuid);
                            continue;
                        }
                        playSound(player, "minecraft:block.campfire.crackle", 1.0F, 1.0F);
                        spawnParticles(world, "LARGE_SMOKE",
                                tx, ty + 0.7, tz, 8, 0.25, 0.25, 0.25, 0.03);
                        grantTutorial(player, "synergy_campfire");
                        send(player, "The campfire is ready.");
                    } else {
                        send(player, "The campfire site became obstructed.");
                    }
                    discardEntity(effectTarget);
                    finished.add(task.ownerUuid);
                }
            } catch (Throwable error) {
                finished.add(task.ownerUuid);
            }
        }
        for (UUID owner : finished) {
            synergies.stop(SynergyCoordinator.Type.CAMPFIRE, owner);
        }
    }

    private void processEarthRefuges(MinecraftServer server) {
        if (!synergies.hasAnyActive(SynergyCoordinator.Type.EARTH_REFUGE)) {
            return;
        }
        List<UUID> finished = new ArrayList<>();
        for (StandaloneActionTasks.EarthRefugeTask task : synergies.<StandaloneActionTasks.EarthRefugeTask>activeSnapshot(SynergyCoordinator.Type.EARTH_REFUGE)) {
            try {
                Object playerObject = findPlayer(server, task.ownerUuid);
                Object groundOwner = findPlayer(server, task.groundOwnerUuid);
                Object psychicOwner = findPlayer(server, task.psychicOwnerUuid);
                Object ground = groundOwner == null
                        ? null : findOwnedEntity(groundOwner, task.groundUuid);
                Object psychic = psychicOwner == null
                        ? null : findOwnedEntity(psychicOwner, task.psychicUuid);
                // A fixed limit of 600 ticks, which is 30 seconds at 20 ticks per second, ends the
                // task together with the other failure cases.
                if (!(playerObject instanceof ServerPlayer player)
                        || !synergyParticipantReady(ground)
                        || !synergyParticipantReady(psychic)
                        || tickCounter - task.startedTick > 600L) {
                    if (playerObject != null) {
                        send(playerObject, "Earth Refuge construction was interrupted.");
                    }
                    finished.add(task.ownerUuid);
                    continue;
                }
                double tx = task.base.getX() + 0.5;
                double ty = task.base.getY();
                double tz = task.base.getZ() + 0.5;
                double gx = task.groundStand.getX() + 0.5;
                double gy = task.groundStand.getY();
                double gz = task.groundStand.getZ() + 0.5;
                double px = task.psychicStand.getX() + 0.5;
                double py = task.psychicStand.getY();
                double pz = task.psychicStand.getZ() + 0.5;
                // Each Pokemon has its own standing spot. Its walk ends on the spot or on a block
                // beside it (paths aim within one block), so within 1.5 blocks counts as there.
                boolean groundReady = distanceSquaredToPoint(ground, gx, gy, gz) <= 1.5D * 1.5D;
                boolean psychicReady = distanceSquaredToPoint(psychic, px, py, pz) <= 1.5D * 1.5D;
                if (task.windup > 0 && (!groundReady || !psychicReady)) {
                    send(player, "Earth Refuge construction was interrupted.");
                    finished.add(task.ownerUuid);
                    continue;
                }
                if (!groundReady) {
                    moveTo(ground, gx, gy, gz, 1.15D);
                } else {
                    stopNavigation(ground);
                }
                if (!psychicReady) {
                    moveTo(psychic, px, py, pz, 1.15D);
                } else {
                    stopNavigation(psychic);
                }
                if (!groundReady || !psychicReady) {
                    continue;
                }

                task.windup++;
                WaterActionPatch.forceLookAtPoint(ground, tx, ty + 1.0D, tz);
                WaterActionPatch.forceLookAtPoint(psychic, tx, ty + 1.5D, tz);
                // The effect armor stand is created on the first windup tick and its UUID is kept,
                // so later ticks reuse the same stand.
                if (task.effectTargetUuid == null) {
                    ArmorStand effect = synergyTarget((ServerLevel) level(player), task.base, 1.0D);
                    task.effectTargetUuid = effect.getUUID();
                }
                Object effectTarget = entityByUuid(level(player), task.effectTargetUuid);
                // Each animation is rescheduled from the species' event timing, defaulting to 20
                // ticks and never less than 10.
                if (tickCounter >= task.nextGroundAnimation) {
                    playCobblemonGenericMoveAnimation(ground, "bulldoze");
                    playCobblemonMolangSound(ground, "move.bulldoze.actor");
                    task.nextGroundAnimation = tickCounter + Math.max(10,
                            FieldAnimationHooks.eventTicks(
                                    bareSpeciesId(invokeNoArgs(ground, "getPokemon")),
                                    "physical", 20));
                }
                if (tickCounter >= task.nextPsychicAnimation) {
                    playCobblemonGenericMoveAnimation(psychic, "psybeam");
                    playCobblemonMolangSound(psychic, "move.psybeam.actor");
                    task.nextPsychicAnimation = tickCounter + Math.max(10,
                            FieldAnimationHooks.eventTicks(
                                    bareSpeciesId(invokeNoArgs(psychic, "getPokemon")),
                                    "special", 20));
                }
                if (effectTarget != null && (task.windup & 3) == 0) {
                    spawnCobblemonTargetedParticle(
                            level(player), "cobblemon:psybeam_actor", psychic, effectTarget,
                            List.of("special", "target"), List.of("middle"));
                }
                // Dust particles begin at windup 8, the first multiple of 4 from 5 onward, and
                // repeat every fourth windup tick.
                if (task.windup >= 5 && (task.windup & 3) == 0) {
                    spawnParticles(level(player), "ASH",
                            tx, ty + 0.1D, tz, 5, 2.5D, 0.15D, 2.5D, 0.04D);
                    spawnParticles(level(player), "ENCHANT",
                            tx, ty + 1.5D, tz, 4, 2.6D, 1.4D, 2.6D, 0.02D);
                }
                // At windup 12 the build is handed to EarthRefugeManager. The begun flag makes
                // that hand-off happen only once.
                if (task.windup >= 12 && !task.begun) {
                    EarthRefugeManager.INSTANCE.begin(
                            (ServerLevel) level(player), player,
                            task.groundUuid, task.psychicUuid,
                            task.base, task.entrance, task.blocks, tickCounter);
                    task.begun = true;
                    grantTutorial(player, "synergy_earth_refuge");
                }
                // After the hand-off, this task only watches. It ends when the manager no longer
                // reports a build for this owner.
                if (task.begun
                        && !EarthRefugeManager.INSTANCE.ownerBuilding(task.ownerUuid)) {
                    discardEntity(effectTarget);
                    finished.add(task.ownerUuid);
                }
            } catch (Throwable error) {
                error.printStackTrace();
                // The player may be unavailable here, so the stand is looked up across the whole
                // server.
                discardEntity(entityByUuidAcrossServer(server, task.effectTargetUuid));
                finished.add(task.ownerUuid);
            }
        }
        finished.forEach(owner -> synergies.stop(SynergyCoordinator.Type.EARTH_REFUGE, owner));
    }

    /**
     * A null entity is a no-op, and any failure to discard is swallowed.
     */
    private void discardEntity(Object entity) {
        if (entity == null) {
            return;
        }
        try {
            invokeNoArgs(entity, "discard");
        } catch (Throwable ignored) {
            // Discarding is best-effort.
        }
    }

    /**
     * Returns the first match across all loaded levels, or null when the server or UUID is null or
     * no level has the entity.
     */
    private Object entityByUuidAcrossServer(MinecraftServer server, UUID entityUuid) {
        if (server == null || entityUuid == null) {
            return null;
        }
        for (ServerLevel level : server.getAllLevels()) {
            Object entity = entityByUuid(level, entityUuid);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Ready means alive, not fainted and not exhausted. Any reflective failure counts as not
     * ready.
     */
    private boolean synergyParticipantReady(Object entity) {
        if (entity == null || !isAlive(entity)) {
            return false;
        }
        try {
            return !invokeBoolean(invokeNoArgs(entity, "getPokemon"), "isFainted")
                && !PokemonStaminaAccess.exhausted(invokeNoArgs(entity, "getPokemon"));
        } catch (Throwable ignored) {
            return false;
        }
    }

    boolean placeBlockWithEvent(ServerLevel level, BlockPos pos, BlockState placed, ServerPlayer player) {
        // The snapshot and the block below are captured before setBlock, so a cancelled event can
        // restore the exact prior state. Flag 3 means neighbour update plus client sync.
        BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos, 3);
        BlockState placedAgainst = level.getBlockState(pos.below());
        if (!level.setBlock(pos, placed, 3)) {
            return false;
        }
        BlockEvent.EntityPlaceEvent event =
            new BlockEvent.EntityPlaceEvent(snapshot, placedAgainst, player);
        // The block is already placed when the event fires, so cancellation has to roll back
        // through the snapshot and report false.
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            snapshot.restore(3);
            return false;
        }
        return true;
    }


    private void processPingMovement(MinecraftServer server) {
        // Movement dispositions run every tick, even when nobody is following a ping.
        processMovementCommands(server);
        if (!pingCommands.hasFollowers()) {
            return;
        }
        List<UUID> finished = new ArrayList<>();
        // This iterates a snapshot, so stopFollowing is deferred until after the loop.
        for (Map.Entry<UUID, UUID> entry : pingCommands.followerSnapshot().entrySet()) {
            try {
                // While a task or job owns movement, the follower is skipped but kept, and
                // following resumes once the job ends.
                if (foregroundActionOwnsMovement(entry.getKey())) {
                    continue;
                }
                Object player = findPlayer(server, entry.getValue());
                PingTarget ping = pingCommands.ping(entry.getValue());
                // A missing owner, a missing ping, or a ping in another dimension than the owner
                // ends following.
                if (player == null || ping == null || !ping.dimension.equals(dimensionId(level(player)))) {
                    finished.add(entry.getKey());
                    continue;
                }
                Object entity = findOwnedEntity(player, entry.getKey());
                if (entity == null || !sameLevel(player, entity) || !isAlive(entity)) {
                    finished.add(entry.getKey());
                    continue;
                }
                double tx = ping.x + 0.5;
                double ty = ping.y;
                double tz = ping.z + 0.5;
                // Arrival is measured to the block centre (y + 0.5), while navigation aims at the
                // block floor. A squared distance under 4.0 means within 2 blocks. On arrival the
                // Pokemon is converted to a "stay" at the ping point.
                if (distanceSquaredToPoint(entity, tx, ping.y + 0.5, tz) < 4.0) {
                    stopNavigation(entity);
                    movementCommands.assign(entry.getKey(), entry.getValue(), "stay", tx, ty, tz);
                    finished.add(entry.getKey());
                } else {
                    moveTo(entity, tx, ty, tz, 1.2);
                    // Following's own move is not a foreground job's tracked navigation.
                    navigation.forget(entry.getKey());
                }
            } catch (Throwable error) {
                finished.add(entry.getKey());
            }
        }
        pingCommands.stopFollowing(finished);
    }

    private int setMovementCommand(CommandSourceStack source, String scope, String mode) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            List<PokemonEntity> targets = MovementCommandTargets.resolve(player, scope,
                tickCounter, SurvivalActionBridge::isRestingBattleLocked, this::stamina);
            int changed = 0;
            for (Object entity : targets) {
                UUID id = uuid(entity);
                MovementCommandExecutor.issue(movementCommands, player.getUUID(), id, mode,
                    movementActor(player, entity, id));
                changed++;
            }
            send(player, changed == 0
                ? "No conscious summoned Pokemon can obey " + mode + "."
                : changed + " Pokemon set to " + display(mode) + ".");
            // Returns 1 when at least one Pokemon received the mode, otherwise 0.
            return changed > 0 ? 1 : 0;
        } catch (Throwable error) {
            System.err.println("[Cobblemon Field Survival] Movement command failed: " + error);
            return 0;
        }
    }

    private void processMovementCommands(MinecraftServer server) {
        MovementCommandExecutor.tick(movementCommands, (owner, id) -> {
            Object player = findPlayer(server, owner);
            Object entity = player == null ? null : findOwnedEntity(player, id);
            // A null actor tells the executor that the owner or Pokemon is unavailable this tick.
            return player == null || entity == null || !sameLevel(player, entity) || !isAlive(entity)
                ? null : movementActor(player, entity, id);
        }, config.moveSpeed);
    }

    private MovementCommandExecutor.Actor movementActor(Object player, Object entity, UUID id) {
        return new MovementCommandExecutor.Actor() {
            @Override public MovementCommandExecutor.Position position() throws Exception {
                return new MovementCommandExecutor.Position(x(entity), y(entity), z(entity));
            }
            @Override public boolean foregroundOwnsMovement() {
                return StandaloneActionEngine.this.foregroundActionOwnsMovement(id);
            }
            @Override public double distanceToOwnerSquared() throws Exception {
                return StandaloneActionEngine.this.distanceSquared(player, entity);
            }
            @Override public void stopPingFollowing() {
                pingCommands.stopFollowing(id);
            }
            @Override public void stopNavigation() {
                StandaloneActionEngine.this.stopNavigation(entity);
            }
            @Override public void holdHorizontalVelocity() {
                // Only horizontal motion is zeroed, which keeps gravity and falling intact.
                if (entity instanceof Entity actual) {
                    actual.setDeltaMovement(0.0, actual.getDeltaMovement().y, 0.0);
                }
            }
            // A disposition's own move is forgotten at once, so it never counts as the tracked
            // navigation of a foreground job that would pause the disposition itself.
            @Override public void moveTo(double x, double y, double z, double speed) {
                StandaloneActionEngine.this.moveTo(entity, x, y, z, speed);
                navigation.forget(id);
            }
            @Override public void followOwner(double speed) {
                StandaloneActionEngine.this.moveToEntity(entity, player, speed);
                navigation.forget(id);
            }
        };
    }

    private boolean foregroundActionOwnsMovement(UUID pokemonEntityUuid) {
        // A registered NativeTask decides alone. The other job registries are consulted only when
        // no task exists.
        StandaloneActionTasks.NativeTask task = tasks.get(pokemonEntityUuid);
        if (task != null) {
            return FieldCombatMovementRules.foregroundOwnsMovement(task.action,
                task.targetUuid != null);
        }
        // Jobs kept outside the NativeTask registry also own the Pokemon's movement.
        return woodcuttingJobs.hasHarvest(pokemonEntityUuid)
            || woodcuttingJobs.hasSearch(pokemonEntityUuid)
            || waterWorkJobs.hasPokemon(pokemonEntityUuid)
            || navigation.isTracking(pokemonEntityUuid);
    }

    private boolean hasMovementDisposition(UUID pokemonEntityUuid) {
        return pingCommands.isFollowing(pokemonEntityUuid)
            || movementCommands.contains(pokemonEntityUuid);
    }

    private boolean isStaying(UUID pokemonEntityUuid) {
        return movementCommands.isStaying(pokemonEntityUuid);
    }


    private int startAction(CommandSourceStack source, String scope, String encodedAction) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            String action = normalizeAction(encodedAction);
            if (!StandaloneActionCommandRules.supported(action)) {
                send(player, "Unsupported native action: " + action + ".");
                return 0;
            }
            if (action.equals("freeze") && !FoodSpoilIntegration.available()) {
                send(player, "Freeze is unavailable because no food-preservation system is installed.");
                return 0;
            }
            List<Object> targets = resolveTargets(player, scope, action);
            // Idle is handled before the empty-target check, so it reports and succeeds even with
            // no eligible targets.
            if (action.equals("idle")) {
                int stopped = stopScope(player, scope);
                send(player, stopped == 0
                    ? "No commanded action was active." : "Stopped " + stopped + " commanded action(s).");
                return 1;
            }
            if (targets.isEmpty()) {
                send(player, "No eligible summoned Pokémon can perform " + display(action) + ".");
                return 0;
            }
            // Tree chop bypasses NativeTask entirely. Any existing task and harvest are dropped,
            // and a search job is started instead. Species that cannot chop are skipped silently.
            if (action.equals("tree chop")) {
                int started = 0;
                for (Object entity : targets) {
                    Object pokemon = invokeNoArgs(entity, "getPokemon");
                    if (!woodcutting.capable(CobblemonFieldAccess.speciesId(pokemon))) continue;
                    UUID id = uuid(entity);
                    tasks.remove(id);
                    woodcuttingJobs.stopHarvest(id);
                    woodcuttingJobs.startSearch(id, new StandaloneActionTasks.TreeSearchMode(player.getUUID(), id));
                    started++;
                }
                if (started == 0) {
                    send(player, "No woodcutting-capable summoned Pokémon is available.");
                    return 0;
                }
                send(player, (started == 1 ? name(targets.getFirst()) : started + " Pokémon")
                    + " started searching for trees.");
                return 1;
            }
            // These actions run on a single Pokemon only.
            if ((action.equals("teleport") || action.equals("shift")
                || action.equals("stamina recovery")) && targets.size() > 1) {
                // Only the first resolved target is kept for these actions.
                targets = List.of(targets.get(0));
            }
            if (action.equals("stamina recovery")) {
                // The Stamina Recovery cooldown is per player and is checked once, before any
                // Pokemon is considered.
                ActionCooldownManager.Key recoveryKey = ActionCooldownManager.player(
                    "stamina_recovery", player.getUUID());
                if (!cooldowns.ready(recoveryKey, tickCounter)) {
                    send(player, "Stamina Recovery is ready again in " + cooldowns.remainingSeconds(recoveryKey, tickCounter) + " seconds.");
                    return 0;
                }
            }
            int started = 0;
            long staminaRefusalsBefore = staminaRefusals;
            for (Object entity : targets) {
                Object pokemon = invokeNoArgs(entity, "getPokemon");
                if (pokemon == null || invokeBoolean(pokemon, "isFainted")) continue;
                UUID pokemonUuid = uuid(entity);
                if (action.equals("cleanse")) {
                    // Cleanse and Repair cooldowns are keyed by the Pokemon's own UUID, not the
                    // entity UUID. A Pokemon still on cooldown is skipped with a message while the
                    // others proceed.
                    UUID persistentPokemonUuid = CobblemonFieldAccess.uuid(pokemon);
                    ActionCooldownManager.Key cleanseKey = ActionCooldownManager.pokemon(
                        "cleanse", persistentPokemonUuid);
                    if (!cooldowns.ready(cleanseKey, tickCounter)) {
                        send(player, name(entity) + " can Cleanse again in "
                            + cooldowns.remainingSeconds(cleanseKey, tickCounter) + " seconds.");
                        continue;
                    }
                }
                if (action.equals("repair")) {
                    ActionCooldownManager.Key repairKey = ActionCooldownManager.pokemon("repair",
                        CobblemonFieldAccess.uuid(pokemon));
                    if (!cooldowns.ready(repairKey, tickCounter)) {
                        send(player, name(entity) + " can Repair again in "
                            + cooldowns.remainingSeconds(repairKey, tickCounter) + " seconds.");
                        continue;
                    }
                }
                // The previous task is removed and its carried items released before anything new
                // starts. This keeps at most one action per Pokemon and stops items from being
                // lost with the old task.
                releaseCarriedItems(tasks.remove(pokemonUuid), level(entity), entity);
                woodcuttingJobs.stopHarvest(pokemonUuid);
                woodcuttingJobs.stopSearch(pokemonUuid);
                stopNavigation(entity);

                // Immediate actions register no task. They count as started only when execution
                // reports success.
                if (isImmediate(action)) {
                    if (executeImmediate(player, entity, pokemon, action)) {
                        started++;
                    }
                    continue;
                }

                double minimum = startingRequirement(player, entity, pokemon, action);
                // The tiny epsilon lets stamina that equals the requirement pass despite
                // floating-point rounding. For example, 9.999999999999998 against 10.0 still
                // qualifies.
                if (stamina(pokemon) + 0.000000001 < minimum) {
                    staminaRefusals++;
                    continue;
                }
                StandaloneActionTasks.NativeTask task =
                    new StandaloneActionTasks.NativeTask(uuid(player), pokemonUuid, action, tickCounter);
                // For Extinguish, a marked burning entity takes priority. Otherwise a pinged fire
                // or soul-fire block in the owner's current dimension becomes the target. If
                // neither applies, no target is set.
                if (action.equals("extinguish")) {
                    Object marked = markedSupportTarget(player);
                    if (marked != null && invokeBoolean(marked, "isOnFire")) {
                        task.targetUuid = uuid(marked);
                    } else {
                        // Fire blocks are not entities, so take the position
                        // from the owner's ping when it points at fire.
                        PingTarget ping = pingCommands.ping(uuid(player));
                        if (ping != null && ping.dimension.equals(dimensionId(level(player)))) {
                            BlockPos pos = new BlockPos(ping.x, ping.y, ping.z);
                            if (player.serverLevel().getBlockState(pos).is(Blocks.FIRE)
                                || player.serverLevel().getBlockState(pos).is(Blocks.SOUL_FIRE)) {
                                task.setPosition(pos.getX(), pos.getY(), pos.getZ());
                            }
                        }
                    }
                }
                // Registration happens after every eligibility check, so a skipped Pokemon keeps
                // no task.
                tasks.register(task);
                playActionStart(entity, action);
                started++;
            }
            // The exhaustion line follows only a refusal for lack of stamina. A cooldown, a missing
            // target or ping already told the player its reason and stands alone.
            if (started == 0) {
                if (staminaRefusals != staminaRefusalsBefore) send(player, "Eligible Pokémon are too exhausted to perform " + display(action) + ".");
                return 0;
            }
            if (action.equals("attack") && markedSupportTarget(player) != null) {
                TutorialAdvancements.grant(player, TutorialAdvancements.ATTACK_MARKED_ENTITY);
            }
            // With scope "all" the count is reported. Otherwise the first target's name is used.
            send(player, (scope.equalsIgnoreCase("all") ? started + " Pokémon" : name(targets.get(0)))
                + " started " + display(action) + ".");
            return 1;
        } catch (Throwable error) {
            System.err.println("[Cobblemon Survival] Native action failed: " + encodedAction);
            error.printStackTrace();
            return 0;
        }
    }

    private int startScoutTarget(CommandSourceStack source, String scope, String target) {
        // A null destination means "all".
        String normalized = target == null ? "all" : target.toLowerCase(Locale.ROOT);
        if (!ScoutTargetRules.supported(normalized)) {
            send(source.getPlayer(), "Unknown Scout destination: " + normalized + ".");
            return 0;
        }
        int result = startAction(source, scope, "SCOUT");
        if (result == 0) return 0;
        // startAction registers NativeTask immediately; set the destination
        // on the owner's scout tasks it just created.
        UUID owner = source.getPlayer().getUUID();
        // This sets the destination on every scout task this owner has, including ones started by
        // earlier commands.
        for (StandaloneActionTasks.NativeTask task : tasks.snapshot()) {
            if (owner.equals(task.ownerUuid) && "scout".equals(task.action)) {
                task.scoutTarget = normalized;
            }
        }
        return result;
    }

    private void processTasks(MinecraftServer server) {
        if (tasks.isEmpty()) {
            return;
        }
        try {
            List<UUID> remove = new ArrayList<>();
            for (StandaloneActionTasks.NativeTask task : tasks.snapshot()) {
                try {
                    Object player = findPlayer(server, task.ownerUuid);
                    Object entity = player == null ? null : findOwnedEntity(player, task.pokemonUuid);
                    boolean sameDimension = player != null && entity != null && sameLevel(player, entity);
                    // The Pokemon is only read when owner and entity share a level. Otherwise it
                    // stays null and the lifecycle check ends the task.
                    Object pokemon = sameDimension ? invokeNoArgs(entity, "getPokemon") : null;

                    JobLifecycleRules.Decision lifecycle = JobLifecycleRules.evaluate(new JobLifecycleRules.State(
                        player != null, entity != null, sameDimension,
                        pokemon != null && invokeBoolean(pokemon, "isFainted"),
                        pokemon != null && PokemonStaminaAccess.exhausted(pokemon), true));
                    if (lifecycle != JobLifecycleRules.Decision.CONTINUE) {
                        remove.add(task.pokemonUuid);
                        continue;
                    }
                    // Stop the task once the Pokemon strays too far from its owner.
                    if (!JobLifecycleRules.withinOwnerLeash(distanceSquared(player, entity), 64.0)) {
                        stopNavigation(entity);
                        send(player, name(entity) + " stopped " + display(task.action) + " because it moved too far away.");
                        remove.add(task.pokemonUuid);
                        continue;
                    }
                    // Status is refreshed once every 20 ticks, which is about once per second at
                    // the normal tick rate.
                    if (tickCounter % 20L == 0L) {
                        actionStatus(player, entity, pokemon, display(task.action));
                    }

                    // A tick handler returning false ends the task. Unknown action names end it
                    // immediately.
                    boolean keep = switch (task.action) {
                        case "attack" -> tickAttack(player, entity, pokemon, task, false);
                        case "protect" -> tickAttack(player, entity, pokemon, task, true);
                        case "harvest" -> tickHarvest(player, entity, pokemon, task);
                        case "repair" -> tickRepair(player, entity, pokemon, task);
                        case "eat" -> tickEat(player, entity, pokemon, task);
                        case "cook" -> tickCook(player, entity, pokemon, task);
                        case "cleanse" -> tickCleanse(player, entity, pokemon, task);
                        case "fill water" -> tickFillWater(player, entity, pokemon, task);
                        case "water breathing" -> tickWaterBreathing(player, entity, pokemon, task);
                        case "freeze" -> tickFreeze(player, entity, pokemon, task);
                        case "stamina recovery" -> tickStaminaRecovery(player, entity, pokemon, task);
                        case "light" -> tickLight(player, entity, pokemon, task);
                        case "grow" -> tickGrow(player, entity, pokemon, task);
                        case "nightmare" -> tickNightmare(player, entity, pokemon, task);
                        case "scout" -> tickScout(player, entity, pokemon, task);
                        case "fish" -> tickFish(player, entity, pokemon, task);
                        case "extinguish" -> tickExtinguish(player, entity, pokemon, task);
                        default -> false;
                    };
                    if (!keep) {
                        remove.add(task.pokemonUuid);
                    }
                } catch (Throwable taskError) {
                    FailureDiagnostics.warn("native-task-" + task.action,
                        "Running native task " + task.action + " for Pokémon " + task.pokemonUuid, taskError);
                    remove.add(task.pokemonUuid);
                }
            }
            // Removal runs after the loop over the snapshot. A null result means the task was
            // already gone, so cleanup for it is skipped.
            for (UUID uuid : remove) {
                StandaloneActionTasks.NativeTask removed = tasks.remove(uuid);
                if (removed == null) {
                    continue;
                }
                Object player = findPlayer(server, removed.ownerUuid);
                Object entity = player == null ? null : findOwnedEntity(player, removed.pokemonUuid);
                // Carried items go to the Pokemon's position, or to the owner's when the Pokemon
                // cannot be found. If both are missing, nothing is released.
                if (entity != null) {
                    stopNavigation(entity);
                    releaseCarriedItems(removed, level(entity), entity);
                } else if (player != null) {
                    // Without the Pokemon, release carried items at the owner.
                    releaseCarriedItems(removed, level(player), player);
                }
                // Navigation tracking is forgotten in every case, so foregroundActionOwnsMovement
                // stops reporting this Pokemon.
                navigation.forget(removed.pokemonUuid);
            }
        } catch (Throwable error) {
            FailureDiagnostics.warn("native-task-loop", "Running native action loop", error);
        }
    }

    private record RangedCombatSkill(
        String displayName,
        String moveName,
        boolean stream,
        String actorParticle,
        String targetParticle,
        String soundName,
        double knockback
    ) {
    }

    private record MeleeCombatSkill(String displayName, String moveName, String soundName) {
    }

    /**
     * Runs one tick of Attack or Guard. Returns false only when stamina runs out, which ends the
     * task; otherwise it returns true.
     */
    private boolean tickAttack(Object player, Object entity, Object pokemon, StandaloneActionTasks.NativeTask task, boolean guard) throws Exception {
        // Protection proficiency only affects costs and engagement while guarding.
        double protection = guard ? normalizedRoleProficiency(pokemon, FieldRole.PROTECTION) : 0.0;
        FieldProgressionConfig combatConfig = FieldProgressionConfig.get();
        boolean fightingStyle = isFightingType(pokemon);
        double continuousCost = FieldCombatStaminaRules.continuousBase(guard, config.attackStaminaPerSecond,
            config.guardStaminaPerSecond, protection, combatConfig.combatStaminaMultiplier, fightingStyle,
            combatConfig.combatFightingStaminaMultiplier);
        // Guard pays continuous stamina every tick before any targeting. Attack pays the same cost
        // only once it is standing in melee range.
        if (guard && !spendContinuous(pokemon, task, continuousCost)) {
            send(player, name(entity) + " ran out of stamina; Guard stopped.");
            return false;
        }
        Object level = level(entity);
        double progress = FieldCombatProfiles.normalizedPower(progression.actionPower(pokemon));
        FieldCombatEngagementRules.Multipliers engagement = FieldCombatEngagementRules.multipliers(
            guard, progress, protection, config.searchRadius, config.guardRadius,
            config.combatMaximumDetectionMultiplier, config.combatMaximumCadenceMultiplier);
        engagement.detection();
        double cadenceMultiplier = engagement.cadence();
        RangedCombatSkill rangedSkill = guard ? null : rangedCombatSkill(pokemon);
        Object target = task.targetUuid == null ? null : entityByUuid(level, task.targetUuid);
        double radius = engagement.radius();
        if (!guard) {
            PingEntityMark mark = pingCommands.mark(uuid(player));
            if (mark != null && mark.active(dimensionId(level), tickCounter)) {
                Object markedTarget = entityByUuid(level, mark.entityUuid());
                // The leash is at least 1.5 times the search radius. For example, searchRadius 16
                // gives at least 24 even if combatLeashDistance is smaller.
                double leash = Math.max(config.combatLeashDistance, config.searchRadius * 1.5);
                // A valid marked target beyond the leash keeps its mark but is not forced. Only an
                // invalid marked entity, or an inactive mark, drops the mark.
                if (validAttackTarget(player, entity, markedTarget, true)
                    && distanceSquared(player, markedTarget) <= leash * leash) {
                    target = markedTarget;
                    task.targetUuid = mark.entityUuid();
                    radius = leash;
                } else if (!validAttackTarget(player, entity, markedTarget, true)) {
                    pingCommands.removeMark(uuid(player));
                }
            } else if (mark != null) {
                pingCommands.removeMark(uuid(player));
            }
        }
        // Guard anchoring
        UUID pokemonEntityUuid = uuid(entity);
        // A Guard anchor is the stored position while the Pokémon is staying; otherwise it is the
        // owner's position.
        MovementDispositionService.Command disposition = guard && isStaying(pokemonEntityUuid)
            ? movementCommands.get(pokemonEntityUuid)
            : null;
        double anchorX = disposition == null ? x(player) : disposition.x();
        double anchorY = disposition == null ? y(player) : disposition.y();
        double anchorZ = disposition == null ? z(player) : disposition.z();
        // 25.0 is 5 blocks squared. A guard with no disposition and no target walks back to its
        // owner.
        if (guard && !hasMovementDisposition(pokemonEntityUuid) && distanceSquared(player, entity) > 25.0 && target == null) {
            moveToEntity(entity, player, config.moveSpeed);
        }
        boolean markedForAcquisition = isCurrentMarkedTarget(player, target);
        // A target is kept only if it is valid, within leash of the owner, within radius of the
        // anchor (Guard) or of the Pokémon (Attack), and visible.
        boolean retainTarget = FieldCombatTargetingRules.canRetain(
            validAttackTarget(player, entity, target, !guard && markedForAcquisition),
            target != null && distanceSquared(player, target)
                <= config.combatLeashDistance * config.combatLeashDistance,
            target != null && (guard
                ? distanceSquaredToPoint(target, anchorX, anchorY, anchorZ)
                : distanceSquared(entity, target)) <= radius * radius,
            FieldCombatCoordinator.visibleForAcquisition(
                markedForAcquisition, hasCombatLineOfSight(entity, target)));
        if (!retainTarget) {
            resetCombatTarget(entity, task);
            target = null;
            // Searches are throttled by nextSearchTick, so they are not repeated every tick while
            // no target is found.
            if (tickCounter >= task.nextSearchTick) {
                task.nextSearchTick = FieldCombatCoordinator.nextTargetSearch(tickCounter, 10);
                target = guard
                    ? guardThreat(level, player, entity, anchorX, anchorY, anchorZ, radius)
                    : nearestEntity(level, entity, radius, candidate -> validCombatTarget(player, entity, candidate)
                        && validHostile(candidate) && hasCombatLineOfSight(entity, candidate));
                task.targetUuid = target == null ? null : uuid(target);
            }
        }
        if (target == null) {
            FieldCombatPhaseRules.NoTarget noTarget = FieldCombatPhaseRules.noTarget(
                hasMovementDisposition(pokemonEntityUuid), distanceSquared(player, entity));
            if (noTarget == FieldCombatPhaseRules.NoTarget.FOLLOW_OWNER) {
                moveToEntity(entity, player, config.moveSpeed);
            }
            // 20 ticks is one second, so status messages are sent at most once per second.
            if (tickCounter % 20L == 0L) {
                actionStatus(player, entity, pokemon, guard ? "Guarding" : "Searching");
            }
            return true;
        }
        MeleeCombatSkill meleeSkill = guard ? null : meleeCombatSkill(pokemon);
        // While a melee impact is pending or recovery is running, the committed swing takes over.
        // Range, chase and ranged logic are skipped so the swing is not interrupted.
        if (meleeSkill != null && (task.meleeImpactTick > 0L || tickCounter < task.meleeRecoveryUntil)) {
            return tickCommittedCloseCombat(player, entity, pokemon, target, task, progress);
        }
        double distance = distanceSquared(entity, target);
        double range = rangedSkill == null ? config.attackRange : combatConfig.combatRangedRange;
        if (distance > range * range) {
            double distanceValue = Math.sqrt(distance);
            FieldCombatMovementRules.ChaseProgress chaseProgress =
                FieldCombatMovementRules.trackChase(tickCounter, task.combatChaseStartedTick,
                    task.combatBestDistance, distanceValue, config.combatUnreachableTicks);
            task.combatChaseStartedTick = chaseProgress.startedTick();
            task.combatBestDistance = chaseProgress.bestDistance();
            FieldCombatPhaseRules.Engagement approach = FieldCombatPhaseRules.engagement(
                distance, range, chaseProgress.unreachable());
            // When giving up on an unreachable target, the chase state is reset and the next
            // search waits longer (20) than the usual retry (10).
            if (approach == FieldCombatPhaseRules.Engagement.RELEASE_UNREACHABLE) {
                actionStatus(player, entity, pokemon, "Target unreachable");
                task.targetUuid = null;
                task.nextSearchTick = FieldCombatCoordinator.nextTargetSearch(tickCounter, 20);
                task.combatChaseStartedTick = 0L;
                task.combatBestDistance = Double.MAX_VALUE;
                stopNavigation(entity);
                return true;
            }
            moveToEntity(entity, target, config.moveSpeed * (guard ? 1.05 : 1.15));
            if (tickCounter % 20L == 0L) {
                actionStatus(player, entity, pokemon, "Engaging " + name(target));
            }
            return true;
        }
        // Once in range, chase tracking resets, so an earlier chase does not count toward the
        // unreachable limit.
        task.combatChaseStartedTick = 0L;
        task.combatBestDistance = Double.MAX_VALUE;
        if (!task.combatStanceStarted) {
            playAnimation(entity, "field combat stance", FieldCombatAnimationRules.stanceCandidates());
            task.combatStanceStarted = true;
        }
        // A ranged shot already in flight finishes regardless of distance or line of sight.
        if (!guard && rangedSkill != null && task.rangedImpactTick > 0L) {
            stopNavigation(entity);
            WaterActionPatch.forceLookAt(entity, target);
            return tickRangedCombat(player, entity, pokemon, target, task, rangedSkill, progress, combatConfig);
        }
        // 9.0 is 3 blocks squared. Ranged Pokémon closer than that use the melee path instead.
        if (!guard && rangedSkill != null && distance > 9.0) {
            if (!hasCombatLineOfSight(entity, target)) {
                moveToEntity(entity, target, config.moveSpeed * 1.10);
                if (tickCounter % 20L == 0L) {
                    actionStatus(player, entity, pokemon, "Seeking a clear shot");
                }
                return true;
            }
            // Clear shot: hold position and face the target for the ranged attack.
            stopNavigation(entity);
            WaterActionPatch.forceLookAt(entity, target);
            return tickRangedCombat(player, entity, pokemon, target, task, rangedSkill, progress, combatConfig);
        }
        stopNavigation(entity);
        if (!guard && !spendContinuous(pokemon, task, continuousCost)) {
            send(player, name(entity) + " ran out of stamina; Attack stopped.");
            return false;
        }
        // Stamina above is paid each tick in range; this per-hit cost is paid only when the
        // interval has passed.
        int interval = FieldCombatEngagementRules.attackInterval(config.attackIntervalTicks, cadenceMultiplier);
        if (tickCounter - task.lastActionTick < interval) {
            return true;
        }
        double hitBase = FieldCombatStaminaRules.hitBase(guard, config.attackStaminaPerHit,
            config.guardStaminaPerHit, protection, combatConfig.combatStaminaMultiplier, fightingStyle,
            combatConfig.combatFightingStaminaMultiplier);
        double cost = effectiveCost(pokemon, hitBase);
        if (!spend(pokemon, cost)) {
            send(player, name(entity) + " is exhausted; " + display(task.action) + " stopped.");
            return false;
        }
        if (guard) {
            playAnimation(entity, task.action, List.of("protect", "status", "physical", "special"));
            playSound(entity, "minecraft:item.shield.block", 0.8F, 1.0F);
        } else {
            if (meleeSkill == null) meleeSkill = meleeCombatSkill(pokemon);
            // Close Combat schedules its whole hit window and returns before applyCombatDamage.
            // Its damage is dealt only by tickCommittedCloseCombat. Protection lasts until the
            // sequence ends.
            if ("closecombat".equals(meleeSkill.moveName)) {
                boolean packaged = hasPackagedPhysicalAnimation(pokemon);
                if (packaged) playAnimation(entity, "field combat authored physical", List.of("physical"));
                else playCobblemonGenericMoveAnimation(entity, "closecombat");
                playCobblemonMolangSound(entity, "move.closecombat.actor_1");
                FieldCombatCoordinator.AttackWindow close = FieldCombatCoordinator.closeCombat(tickCounter);
                task.meleeImpactTick = close.impactTick();
                task.meleeSequenceEndTick = close.animationEndTick();
                task.meleeHitCount = 0;
                // When the packaged animation is used, the secondary animation counts as already
                // played, so it is not repeated at sequence end minus 36 ticks.
                task.meleeSecondaryAnimationPlayed = packaged;
                closeCombatProtection.activate(uuid(entity), task.meleeSequenceEndTick);
                task.lastActionTick = tickCounter;
                combatStatus(player, entity, pokemon, task, "Close Combat -> " + name(target));
                return true;
            } else playAnimation(entity, "field combat " + meleeSkill.moveName,
                FieldCombatAnimationRules.meleeCandidates(meleeSkill.moveName, hasPackagedPhysicalAnimation(pokemon)));
            if (!hasPackagedPhysicalAnimation(pokemon)
                    && ("bulldoze".equals(meleeSkill.moveName) || "quickattack".equals(meleeSkill.moveName)))
                playCobblemonGenericMoveAnimation(entity, meleeSkill.moveName);
            if ("tackle".equals(meleeSkill.moveName) && !hasPackagedPhysicalAnimation(pokemon))
                playCobblemonGenericMoveAnimation(entity, "tackle");
            if ("icepunch".equals(meleeSkill.moveName))
                spawnCobblemonTargetedParticle(level(entity), "cobblemon:icepunch_hand", entity, target,
                    List.of("physical", "hand"), List.of("target"));
            // Only quickattack, tackle and packaged physical animations defer damage to an impact
            // tick. Every other melee move falls through and deals damage at once below.
            if ("quickattack".equals(meleeSkill.moveName) || "tackle".equals(meleeSkill.moveName)
                    || hasPackagedPhysicalAnimation(pokemon)) {
                String speciesId = bareSpeciesId(pokemon);
                int impactTicks = hasPackagedPhysicalAnimation(pokemon)
                    ? FieldAnimationHooks.eventTicks(speciesId, "physical", 25)
                    : FieldAnimationCatalog.moveImpactTicks(meleeSkill.moveName, 25);
                task.meleeImpactTick = tickCounter + impactTicks;
                task.meleeAnimationEndTick = tickCounter + (hasPackagedPhysicalAnimation(pokemon)
                    ? FieldAnimationHooks.durationTicks(speciesId, "physical", 60)
                    : FieldAnimationCatalog.durationTicks(speciesId, "physical", 60));
                task.combatSounds.schedule(meleeSkill.moveName, tickCounter);
                // With a packaged animation, the scheduled target sound is moved to the impact
                // tick from the animation hooks so it lines up with the hit.
                if (hasPackagedPhysicalAnimation(pokemon) && task.combatSounds.hasTarget()) {
                    task.combatSounds.retimeTarget(task.meleeImpactTick);
                }
                task.lastActionTick = tickCounter;
                actionStatus(player, entity, pokemon, meleeSkill.displayName + " -> " + name(target));
                return true;
            }
        }
        applyCombatDamage(entity, pokemon, target, 1.0);
        if (guard) {
            grantTutorial(player, "action_protect");
        }
        playSound(target, "minecraft:entity.player.attack.strong", 0.8F, 1.0F);
        task.lastActionTick = tickCounter;
        actionStatus(player, entity, pokemon, "Engaging " + name(target));
        // After the hit, the target is dropped if it is no longer valid, for example because it
        // died.
        if (!validAttackTarget(player, entity, target, !guard && isCurrentMarkedTarget(player, target))) {
            task.targetUuid = null;
        }
        return true;
    }
    /**
     * Clears the target plus all ranged, melee-sequence and chase state, so a newly found target
     * starts fresh.
     */
    private void resetCombatTarget(Object entity, StandaloneActionTasks.NativeTask task) throws Exception {
        task.targetUuid = null;
        task.rangedImpactTick = 0L;
        task.rangedLaunchTick = 0L;
        task.rangedChannelStarted = false;
        task.rangedStartupUntil = 0L;
        task.rangedChannelEndTick = 0L;
        // Protection is only cancelled if a melee impact was pending. meleeRecoveryUntil and
        // meleeAnimationEndTick are left unchanged here.
        if (task.meleeImpactTick > 0L) {
            closeCombatProtection.cancel(uuid(entity));
        }
        task.meleeImpactTick = 0L;
        task.meleeSequenceEndTick = 0L;
        task.combatChaseStartedTick = 0L;
        task.combatBestDistance = Double.MAX_VALUE;
    }

    /**
     * Runs a melee swing that has already started: the Close Combat multi-hit sequence, a single
     * delayed impact, or recovery. It always returns true, so the task keeps running.
     */
    private boolean tickCommittedCloseCombat(
        Object player,
        Object entity,
        Object pokemon,
        Object target,
        StandaloneActionTasks.NativeTask task,
        double progress
    ) throws Exception {
        stopNavigation(entity);
        WaterActionPatch.forceLookAt(entity, target);
        MeleeCombatSkill skill = meleeCombatSkill(pokemon);
        tickScheduledCombatSounds(entity, target, task);
        if ("closecombat".equals(skill.moveName) && task.meleeSequenceEndTick > 0L) {
            // The second physical animation starts 36 ticks before the sequence ends. It is
            // skipped when the packaged animation already played at the start, because that flag
            // was set true then.
            long secondaryTick = task.meleeSequenceEndTick - 36L;
            if (!task.meleeSecondaryAnimationPlayed && tickCounter >= secondaryTick) {
                playAnimation(entity, "field combat closecombat physical", List.of("physical"));
                task.meleeSecondaryAnimationPlayed = true;
            }
            // Close Combat lands at most three hits, 20 ticks apart. The hit count and next impact
            // tick advance even when the target is invalid or out of sight, so the sequence keeps
            // its timing and ends on schedule.
            if (task.meleeHitCount < 3 && tickCounter >= task.meleeImpactTick) {
                boolean markedTarget = isCurrentMarkedTarget(player, target);
                if (validAttackTarget(player, entity, target, markedTarget)
                        && FieldCombatCoordinator.visibleForAcquisition(
                            markedTarget, hasCombatLineOfSight(entity, target))) {
                    applyCombatDamage(entity, pokemon, target, 1.0);
                    spawnCloseCombatHit(entity, target, task.meleeHitCount);
                }
                task.meleeHitCount++;
                task.meleeImpactTick += 20L;
                // The second actor sound plays right after the second hit is counted.
                if (task.meleeHitCount == 2) {
                    playCobblemonMolangSound(entity, "move.closecombat.actor_2");
                }
            }
            if (tickCounter < task.meleeSequenceEndTick) {
                combatStatus(player, entity, pokemon, task, "Close Combat -> " + name(target));
                return true;
            }
            // The sequence has ended: protection stops and a fixed 10-tick recovery starts.
            task.meleeImpactTick = 0L;
            task.meleeSequenceEndTick = 0L;
            closeCombatProtection.cancel(uuid(entity));
            task.meleeRecoveryUntil = tickCounter + 10L;
            task.lastActionTick = tickCounter;
            combatStatus(player, entity, pokemon, task, "Recovering from Close Combat");
            return true;
        }
        if (task.meleeImpactTick > 0L) {
            if (tickCounter < task.meleeImpactTick) {
                combatStatus(player, entity, pokemon, task, skill.displayName + " -> " + name(target));
                return true;
            }
            task.meleeImpactTick = 0L;
            closeCombatProtection.cancel(uuid(entity));
            boolean markedTarget = isCurrentMarkedTarget(player, target);
            if (validAttackTarget(player, entity, target, markedTarget)
                    && FieldCombatCoordinator.visibleForAcquisition(
                        markedTarget, hasCombatLineOfSight(entity, target))
                    && distanceSquared(entity, target) <= 12.25D) {
                applyCombatDamage(entity, pokemon, target, 1.0);
                applyMeleeImpactEffects(entity, target, skill);
                playSound(target, "minecraft:entity.player.attack.strong", 0.85F,
                    isFightingType(pokemon) ? 0.82F : 1.0F);
            }
            // Recovery runs until 10 ticks past the animation end, but never ends before now.
            // Without a recorded animation end, recovery is a flat 10 ticks.
            task.meleeRecoveryUntil = task.meleeAnimationEndTick > 0L
                ? Math.max(tickCounter, task.meleeAnimationEndTick + 10L)
                : tickCounter + 10L;
            task.meleeAnimationEndTick = 0L;
            task.lastActionTick = tickCounter;
            // For ceruledge, lastActionTick is backdated by the base interval (at least 1 tick),
            // so the interval check in tickAttack counts that much time as already elapsed and the
            // next hit comes sooner.
            if (isSpecies(pokemon, "ceruledge")) task.lastActionTick = tickCounter - Math.max(1, config.attackIntervalTicks);
            if (tickCounter < task.meleeRecoveryUntil) combatStatus(player, entity, pokemon, task, "Recovering from " + skill.displayName);
            return true;
        }
        if (tickCounter < task.meleeRecoveryUntil) {
            combatStatus(player, entity, pokemon, task, "Recovering from " + skill.displayName);
            return true;
        }
        // Recovery is over. The next tick goes back through normal range and target handling.
        task.meleeRecoveryUntil = 0L;
        return true;
    }

    /**
     * A one-shot action that always returns false, so the task ends after one run whether it
     * succeeds or fails.
     */
    private boolean tickWaterBreathing(Object player, Object entity, Object pokemon, StandaloneActionTasks.NativeTask task) throws Exception {
        UUID pokemonUuid = CobblemonFieldAccess.uuid(pokemon);
        ActionCooldownManager.Key cooldownKey = ActionCooldownManager.pokemon("water breathing", pokemonUuid);
        // The cooldown is checked before any stamina is spent, so a refused use costs nothing.
        if (!cooldowns.ready(cooldownKey, tickCounter)) {
            send(player, "Water Breathing is on cooldown for "
                + cooldowns.remainingSeconds(cooldownKey, tickCounter) + " more second(s).");
            return false;
        }
        double configuredCost = actionCost(pokemon, "water breathing", config.waterBreathingStaminaCost);
        double cost = poolFloorCost(pokemon, configuredCost, 0.10D);
        if (!spend(pokemon, cost)) {
            send(player, name(entity) + " needs " + format(cost) + " stamina for Water Breathing.");
            return false;
        }
        // Progress is capped at 1 so the duration never exceeds the configured maximum.
        double progress = Math.min(1.0, normalizedRoleProficiency(pokemon, FieldRole.WATER_WORK));
        // For example, min 60 and max 300 seconds at progress 0.5 give 180 seconds, applied as
        // 3600 ticks.
        int seconds = (int) Math.round(config.waterBreathingMinimumSeconds
            + (config.waterBreathingMaximumSeconds - config.waterBreathingMinimumSeconds) * progress);
        applyEffect(player, "WATER_BREATHING", seconds * 20, 0);
        playAnimation(entity, "water breathing", List.of("aquaring", "watergun", "status", "special"));
        spawnParticles(level(player), "BUBBLE", x(player), y(player) + 1.0, z(player), 24, 0.55, 0.8, 0.55, 0.08);
        playSound(player, "minecraft:entity.player.splash.high_speed", 0.7F, 1.15F);
        int duration = ActiveCooldownConfig.get().waterBreathing.scaled(progress);
        // The cooldown starts only after stamina was actually spent.
        cooldowns.commit(cooldownKey, tickCounter, duration);
        // Only a ServerPlayer receives the cooldown payload for the client display.
        if (player instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(serverPlayer,
                new ActionCooldownPayload("water breathing", pokemonUuid.toString(),
                    ActionCooldownManager.secondsFromTicks(duration)));
        }
        send(player, name(entity) + " granted Water Breathing for " + seconds + " seconds.");
        actionStatus(player, entity, pokemon, "Water Breathing " + seconds + "s");
        grantTutorial(player, "action_water_breathing");
        return false;
    }

    /**
     * Applies the Water-type swimming speed assist to players in water. The
     * bonus scales with the team's Water Work progress and is provided by the
     * best individual eligible Water-type Pokemon in the party; a single
     * modifier is used, so multiple Water types do not stack.
     */
    private void processWaterSwimmingAssist(MinecraftServer server) {
        try {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                AttributeInstance attribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
                if (attribute == null) continue;
                // The modifier is removed on every pass before any check, so leaving the water,
                // losing the provider or hitting an early continue never leaves a stale boost
                // behind, and the add below never meets a modifier with the same id.
                attribute.removeModifier(WATER_SWIM_ASSIST_ID);
                if (!player.isInWater()) {
                    passiveProviders.stop(player.getUUID(), "water");
                    continue;
                }
                double bestProgress = FieldSkillScaling.team(
                        player, FieldRole.WATER_WORK, player.level().getGameTime());
                Object bestPokemon = null;
                double bestIndividual = -1.0;
                for (Object pokemon : playerParty(player)) {
                    if (PassiveEligibility.activeForTrainer(pokemon, player) && hasType(pokemon, "water")) {
                        double individual = FieldSkillScaling.individual(
                                pokemon, FieldRole.WATER_WORK, player.level().getGameTime());
                        if (individual > bestIndividual) {
                            bestIndividual = individual;
                            bestPokemon = pokemon;
                        }
                    }
                }
                // Both a fielded eligible Water Pokemon and positive team progress are needed. The
                // bonus size comes from team progress, and the individual score only picks which
                // Pokemon is announced as the provider.
                if (bestPokemon == null || bestProgress <= 0.0) {
                    passiveProviders.stop(player.getUUID(), "water");
                    continue;
                }
                announcePassiveActivation(player.getUUID(), "water",
                        invokeNoArgs(bestPokemon, "getEntity"), "SPLASH");
                PassiveStaminaDrain.activateBestFielded(player, FieldRole.WATER_WORK, 20L,
                        FieldProgressionConfig.get().movementPassiveStaminaPerSecond);
                double percent = PassiveValueRules.between(
                        config.swimmingAssistMinimumPercent,
                        config.swimmingAssistMaximumPercent,
                        bestProgress);
                // Percent is turned into a fraction of the total speed, e.g. 20 percent gives 0.2,
                // which under ADD_MULTIPLIED_TOTAL multiplies final speed by 1.2.
                attribute.addTransientModifier(new AttributeModifier(
                        WATER_SWIM_ASSIST_ID,
                        percent / 100.0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        } catch (Throwable error) {
            System.err.println("[Cobblemon Survival] Water swimming assist tick failed: " + error);
        }
    }

    /**
     * Applies the Electric-type movement speed assist, scaled by the best
     * eligible Electric-type Pokemon in the party, and emits sparks around
     * players who are moving. Spectating, riding and gliding players get no
     * assist.
     */
    private void processElectricSpeedAssist(MinecraftServer server) {
        // Clamped to at least 1 so a zero or negative config value cannot cause a modulo by zero.
        // The whole assist, modifier refresh included, runs only once per interval, and the
        // transient modifier stays in place between runs.
        int interval = Math.max(1, config.electricSpeedParticleIntervalTicks);
        if (tickCounter % interval != 0L) return;
        try {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                AttributeInstance attribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
                if (attribute == null) continue;
                attribute.removeModifier(ELECTRIC_SPEED_ASSIST_ID);
                if (player.isSpectator() || player.isPassenger() || player.isFallFlying()) {
                    passiveProviders.stop(player.getUUID(), "electric");
                    continue;
                }
                // The -1 sentinel means no candidate yet. Any eligible Electric Pokemon with
                // non-negative progress replaces it, so zero progress still grants the assist,
                // unlike the Water assist.
                double bestProgress = -1.0;
                Object bestPokemon = null;
                for (Object pokemon : playerParty(player)) {
                    if (PassiveEligibility.activeForTrainer(pokemon, player) && hasType(pokemon, "electric")) {
                        double progress = PassiveValueRules.progress(progression.actionPower(pokemon));
                        if (progress > bestProgress) {
                            bestProgress = progress;
                            bestPokemon = pokemon;
                        }
                    }
                }
                if (bestProgress < 0.0) {
                    passiveProviders.stop(player.getUUID(), "electric");
                    continue;
                }
                announcePassiveActivation(player.getUUID(), "electric",
                        invokeNoArgs(bestPokemon, "getEntity"), "ELECTRIC_SPARK");
                double percent = PassiveValueRules.between(
                        config.electricSpeedMinimumPercent,
                        config.electricSpeedMaximumPercent,
                        bestProgress);
                attribute.addTransientModifier(new AttributeModifier(
                        ELECTRIC_SPEED_ASSIST_ID,
                        percent / 100.0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                // 0.0025 is 0.05 squared, so the player counts as moving at 0.05 blocks per tick
                // or more horizontally. Stamina drains and sparks appear only then, while the
                // speed modifier applies even when standing still.
                boolean moving = player.getDeltaMovement().horizontalDistanceSqr() >= 0.0025;
                if (moving) {
                    PassiveStaminaDrain.activateBestFielded(player, "electric", 20L,
                            FieldProgressionConfig.get().movementPassiveStaminaPerSecond);
                }
                if (moving && !player.isShiftKeyDown() && !player.isInvisible()) {
                    // Sprinting uses the configured count and a wider spread. Walking emits a
                    // single tight spark.
                    int count = player.isSprinting() ? config.electricSpeedSprintParticleCount : 1;
                    spawnParticles(level(player), "ELECTRIC_SPARK",
                            x(player), y(player) + 0.12, z(player), count,
                            player.isSprinting() ? 0.38 : 0.2, 0.08,
                            player.isSprinting() ? 0.38 : 0.2, 0.035);
                }
            }
        } catch (Throwable error) {
            System.err.println("[Cobblemon Survival] Electric speed assist tick failed: " + error);
        }
    }

    private void announcePassiveActivation(UUID playerUuid, String passive,
                                           Object provider, String particle) {
        try {
            if (provider == null) return;
            UUID providerUuid = uuid(provider);
            // Particles play only when the tracker accepts this activation. A false result skips
            // them, so they are not repeated on every pass for the same provider.
            if (!passiveProviders.activate(playerUuid, passive, providerUuid)) return;
            spawnParticles(level(provider), particle,
                    x(provider), y(provider) + 0.8, z(provider), 10,
                    0.35, 0.45, 0.35, 0.04);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sprays Watergun effects at the nearest burning entity or fire block and
     * puts the fire out once the stream completes. A fire block is targeted
     * through an invisible armor stand that carries the particle effects.
     */
    private boolean tickExtinguish(Object playerObject, Object pokemonEntity, Object pokemon,
                                   StandaloneActionTasks.NativeTask task) throws Exception {
        // Returning false ends the task, and returning true keeps it running and retries next
        // tick.
        if (!(playerObject instanceof ServerPlayer player)
                || !(level(pokemonEntity) instanceof ServerLevel world)) {
            return false;
        }
        Object burning = task.targetUuid == null ? null : entityByUuid(world, task.targetUuid);
        // A target that stopped burning is dropped. The reset also discards any armor stand and
        // clears the stored fire block position.
        if (burning != null && !invokeBoolean(burning, "isOnFire")) {
            resetExtinguishTarget(world, task);
            burning = null;
        }
        // Searches run only with no entity target and no stored fire block, and at most once per
        // search interval.
        if (burning == null && !task.hasPosition
                && WaterWorkJobService.searchDue(tickCounter, task.nextSearchTick)) {
            task.nextSearchTick = WaterWorkJobService.nextSearchTick(tickCounter);
            Entity source = (Entity) pokemonEntity;
            // Burning entities always win over fire blocks regardless of distance, because blocks
            // are scanned only when no entity was found.
            double best = Double.MAX_VALUE;
            for (LivingEntity candidate : world.getEntitiesOfClass(LivingEntity.class,
                    source.getBoundingBox().inflate(12.0), Entity::isOnFire)) {
                if (candidate == source) continue;
                double d = source.distanceToSqr(candidate);
                if (d < best) {
                    best = d;
                    burning = candidate;
                    // targetUuid is overwritten on each closer hit, so it ends up holding the
                    // nearest burning entity.
                    task.targetUuid = candidate.getUUID();
                }
            }
            if (burning == null) {
                BlockPos center = source.blockPosition();
                BlockPos bestPos = null;
                // Scans 17 x 9 x 17 = 2601 positions around the Pokemon. immutable() is needed
                // because betweenClosed reuses one mutable position.
                for (BlockPos pos : BlockPos.betweenClosed(center.offset(-8, -4, -8),
                        center.offset(8, 4, 8))) {
                    BlockState state = world.getBlockState(pos);
                    if (!state.is(Blocks.FIRE) && !state.is(Blocks.SOUL_FIRE)) continue;
                    double d = pos.distSqr(center);
                    if (d < best) {
                        best = d;
                        bestPos = pos.immutable();
                    }
                }
                if (bestPos != null) task.setPosition(bestPos.getX(), bestPos.getY(), bestPos.getZ());
            }
        }
        double tx;
        double ty;
        double tz;
        if (burning != null) {
            tx = x(burning);
            ty = y(burning) + 0.7;
            tz = z(burning);
        } else if (task.hasPosition) {
            BlockPos pos = new BlockPos(task.x, task.y, task.z);
            BlockState state = world.getBlockState(pos);
            // The fire went out or was replaced, so the target is cleared and the next tick
            // searches again.
            if (!state.is(Blocks.FIRE) && !state.is(Blocks.SOUL_FIRE)) {
                resetExtinguishTarget(world, task);
                return true;
            }
            // Aims at the block centre, slightly above its base.
            tx = task.x + 0.5;
            ty = task.y + 0.4;
            tz = task.z + 0.5;
        } else {
            return true;
        }
        // The Pokemon walks to the target and the stream timer does not advance until it is in
        // range.
        if (!WaterWorkJobService.withinExtinguishRange(distanceSquaredToPoint(pokemonEntity, tx, ty, tz))) {
            moveTo(pokemonEntity, tx, ty, tz, 1.1);
            return true;
        }
        stopNavigation(pokemonEntity);
        WaterActionPatch.forceLookAtPoint(pokemonEntity, tx, ty, tz);
        // Stamina, the animation, the sound and the spray particles happen once per stream, on the
        // first in-range tick.
        boolean starting = task.timer == 0;
        task.timer = WaterWorkJobService.advanceElapsed(task.timer);
        if (starting) {
            if (!spend(pokemon, config.fillWaterStaminaPerAction
                    * processingStaminaMultiplier(pokemon, FieldRole.WATER_WORK))) return false;
            Object effectTarget = burning;
            if (effectTarget == null) {
                // A fire block has no entity for the targeted particles, so an invisible,
                // invulnerable, gravity-free stand stands in as the aim point. Its UUID is kept so
                // the reset can discard it.
                ArmorStand target = new ArmorStand(world, tx, ty, tz);
                target.setInvisible(true);
                target.setInvulnerable(true);
                target.setNoGravity(true);
                world.addFreshEntity(target);
                task.visualTargetUuid = target.getUUID();
                effectTarget = target;
            }
            playAnimation(pokemonEntity, "extinguish", List.of("watergun", "spray", "special"));
            playCobblemonMolangSound(pokemonEntity, "move.watergun.actor");
            spawnCobblemonTargetedParticle(world, "cobblemon:watergun_spray",
                    pokemonEntity, effectTarget, List.of("special", "target"), List.of("middle"));
            spawnCobblemonTargetedParticle(world, "cobblemon:watergun_actor",
                    pokemonEntity, effectTarget, List.of("special", "target"), List.of("middle"));
        }
        // Until the stream finishes the task just keeps ticking, and the fire is put out only at
        // the end.
        if (!WaterWorkJobService.streamComplete(task.timer)) return true;
        if (burning != null) {
            invokeNoArgs(burning, "clearFire");
            playSound(burning, "minecraft:block.fire.extinguish", 1.0F, 1.0F);
        } else {
            BlockPos pos = new BlockPos(task.x, task.y, task.z);
            // The removal is posted as a break by the player so protection handlers can cancel it.
            // The block is removed only if nothing cancels, but the sound and tutorial still
            // follow.
            BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(world, pos,
                    world.getBlockState(pos), player);
            NeoForge.EVENT_BUS.post(event);
            if (!event.isCanceled()) world.removeBlock(pos, false);
            playSound(player, "minecraft:block.fire.extinguish", 1.0F, 1.0F);
        }
        // The stand is looked up again here, before the reset below discards it, so the final
        // splash particles still have a target.
        Object effectTarget = burning != null ? burning : entityByUuid(world, task.visualTargetUuid);
        if (effectTarget != null) {
            spawnCobblemonTargetedParticle(world, "cobblemon:watergun_target",
                    effectTarget, effectTarget, List.of("special", "target"), List.of("middle"));
            spawnCobblemonTargetedParticle(world, "cobblemon:watergun_targetfoam",
                    effectTarget, effectTarget, List.of("special", "target"), List.of("middle"));
        }
        playCobblemonMolangSound(pokemonEntity, "move.watergun.target");
        grantTutorial(player, "action_extinguish");
        resetExtinguishTarget(world, task);
        return true;
    }

    private void resetExtinguishTarget(ServerLevel world, StandaloneActionTasks.NativeTask task) {
        discardExtinguishTarget(world, task);
        task.targetUuid = null;
        task.clearPosition();
        task.timer = 0;
    }

    private void discardExtinguishTarget(ServerLevel world, StandaloneActionTasks.NativeTask task) {
        if (task.visualTargetUuid == null) return;
        discardEntity(entityByUuid(world, task.visualTargetUuid));
        task.visualTargetUuid = null;
    }

    private boolean tickEat(Object player, Object entity, Object pokemon,
                            StandaloneActionTasks.NativeTask task) throws Exception {
        // Checked before any searching so a full Pokemon stops at once instead of walking to food.
        if (isPokemonFull(pokemon)) {
            stopNavigation(entity);
            send(player, name(entity) + " is completely full and cannot eat more; Eat stopped.");
            return false;
        }
        Object level = level(entity);
        FieldProgressionConfig feedingConfig = FieldProgressionConfig.get();
        long feedingTime = ((Number) invokeNoArgs(level, "getGameTime")).longValue();
        // The feed limit counts meals inside the configured rolling window. Zero or fewer
        // remaining stops the task.
        if (PokemonFoodRegistry.remainingFeeds(pokemon, feedingTime,
                feedingConfig.feedingMaximumFoods, feedingConfig.feedingWindowTicks) <= 0) {
            stopNavigation(entity);
            send(player, name(entity) + " has already eaten "
                    + feedingConfig.feedingMaximumFoods
                    + " times in the current feeding window.");
            return false;
        }
        Object item = task.targetUuid == null ? null : entityByUuid(level, task.targetUuid);
        // The cached target is revalidated every tick, because the item may have been picked up,
        // despawned or changed.
        if (!isEdibleItemEntity(player, pokemon, item)) {
            task.targetUuid = null;
            // Throttled: with no valid item the task idles and stays alive until the next allowed
            // search.
            if (!ItemProcessingJobService.searchAllowed(tickCounter, task.nextSearchTick)) return true;
            task.nextSearchTick = ItemProcessingJobService.nextSearchTick(tickCounter, 10);
            // The search radius is capped at 12 even if the config allows more.
            item = nearestEntity(level, entity, Math.min(12.0, config.searchRadius),
                    candidate -> isEdibleItemEntity(player, pokemon, candidate));
            task.targetUuid = item == null ? null : uuid(item);
            task.timer = 0;
        }
        if (item == null) return true;
        if (!ItemProcessingJobService.inRange(distanceSquared(entity, item), 2.0)) {
            moveToEntity(entity, item, config.moveSpeed);
            // While walking, the timer counts navigation ticks. After 160 ticks, or 8 seconds at
            // 20 ticks per second, the target is dropped so another can be found.
            if (ItemProcessingJobService.navigationExpired(++task.timer, 160)) {
                resetProcessingTarget(task, false);
            }
            return true;
        }
        stopNavigation(entity);
        // Rechecked on arrival because fullness may have risen while the Pokemon walked.
        if (isPokemonFull(pokemon)) {
            send(player, name(entity) + " reached 100 Hunger and cannot eat "
                    + itemDisplayName(invokeNoArgs(item, "getItem")) + ".");
            return false;
        }
        Object stack = invokeNoArgs(item, "getItem");
        // The stack may have been emptied by another pickup during the walk.
        if (stack == null || isEmptyStack(stack)) {
            task.targetUuid = null;
            task.timer = 0;
            return true;
        }
        FoodConsumptionRules.Profile food = foodInfo(stack);
        String spoilState = stack instanceof ItemStack realStack
                ? FoodSpoilIntegration.stateName(realStack) : "";
        boolean icePreservedMeal = FoodConsumptionRules.coldPreservedFallback(
                typeSlot(pokemon, "ice") >= 0, food.edible(), spoilState);
        PokemonFoodRegistry.FoodEntry meal = PokemonFoodRegistry.match(
                pokemon, itemId(stack), food.edible());
        // Ice types may eat cold-preserved food that has no registry entry, through a fallback
        // entry built from the item id.
        if (meal == null && icePreservedMeal) {
            meal = new PokemonFoodRegistry.FoodEntry(itemId(stack), 10, 1, null);
        }
        if (meal == null) {
            task.targetUuid = null;
            task.timer = 0;
            return true;
        }
        int fullnessBefore = currentFullness(pokemon);
        int stackBefore = stackCount(stack);
        int nativeMode = pokemonItemApplicationMode(stack);
        // A native item that cannot be applied is skipped before any stamina is spent.
        if (nativeMode != 0 && !canApplyPokemonItem(player, stack, pokemon, nativeMode)) {
            task.targetUuid = null;
            task.timer = 0;
            return true;
        }
        double actionCost = effectiveCost(pokemon, config.eatActionStaminaCost);
        if (!spend(pokemon, actionCost)) {
            send(player, name(entity) + " is too exhausted to eat another item.");
            return false;
        }
        boolean consumedByNative = false;
        if (nativeMode != 0) {
            consumedByNative = applyPokemonItemLikeRightClick(player, stack, pokemon, nativeMode);
            if (!consumedByNative) {
                // Refund the stamina spent when the item could not be applied.
                setStamina(pokemon, stamina(pokemon) + actionCost);
                task.targetUuid = null;
                task.timer = 0;
                return true;
            }
        }
        // A favorite match replaces the regular or fallback entry for fullness, friendship and
        // container.
        PokemonFoodRegistry.FoodEntry favoriteMeal = stack instanceof ItemStack itemStack
                ? PokemonFoodRegistry.favoriteMatch(pokemon, itemStack) : null;
        boolean favorite = favoriteMeal != null;
        if (favorite) meal = favoriteMeal;
        FoodConsumptionRules.MealBenefits benefits = FoodConsumptionRules.mealBenefits(
                meal.fullness(), meal.friendship(), favorite,
                FieldProgressionConfig.get().favoriteFoodFullnessMultiplier);
        int friendshipGain = benefits.friendshipGain();
        playAnimation(entity, "eat", List.of("eat", "bite", "physical", "special"));
        playEatingSound(level, entity, stack);
        spawnParticles(level, "ITEM_SLIME", x(entity), y(entity) + 0.8, z(entity), 5, 0.25, 0.25, 0.25, 0.03);
        spawnParticles(level, "HEART", x(entity), y(entity) + 1.0, z(entity), 4, 0.35, 0.35, 0.35, 0.02);
        applyFoodBenefits(entity, pokemon, food, friendshipGain);
        // fullnessBefore was read before the native application, so the meal percent builds on the
        // pre-meal value.
        applyMealFullnessPercent(pokemon, fullnessBefore, benefits.fullnessPercent());
        // Consume one item unless the native application already shrank the stack.
        if (!consumedByNative) shrinkStack(stack, 1);
        else if (stackCount(stack) >= stackBefore) shrinkStack(stack, 1);
        // An emptied item entity is removed so it does not linger in the world.
        if (isEmptyStack(stack)) discard(item);
        if (meal.container() != null && !meal.container().isBlank()) {
            Object container = createItemStackById(meal.container(), 1);
            if (container != null) dropStack(level, entity, container);
        }
        // A feed is recorded only after a successful meal, so skipped or refunded items do not
        // count toward the window limit.
        PokemonFoodRegistry.recordFeed(pokemon, feedingTime, feedingConfig.feedingWindowTicks);
        // The net stamina change of a meal is eatStaminaGain minus the action cost spent earlier.
        setStamina(pokemon, stamina(pokemon) + config.eatStaminaGain);
        task.targetUuid = null;
        task.timer = 0;
        int friendship = currentFriendship(pokemon);
        int currentFullness = currentFullness(pokemon);
        int maximumFullness = maximumFullness(pokemon);
        String firstLine = name(entity) + " ate " + food.displayName()
                + (favorite ? " (favorite!)" : "");
        String secondLine = "Hunger " + currentFullness + "/" + maximumFullness
                + " ~ Friendship +" + friendshipGain
                + (friendship >= 0 ? " (" + friendship + ")" : "");
        double currentStamina = stamina(pokemon);
        double maximumStamina = maximumStamina(pokemon);
        // Server players get the feedback payload, and any other player object gets the same text
        // on the action bar.
        if (player instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(serverPlayer, new FeedFeedbackPayload(
                    name(entity), firstLine, secondLine, currentStamina,
                    maximumStamina, feedingConfig.feedingFeedbackDurationTicks));
        } else {
            actionBar(player, firstLine + " | " + secondLine + " | Stamina "
                    + Math.round(currentStamina) + "/" + Math.round(maximumStamina));
        }
        grantTutorial(player, "action_eat");
        return true;
    }

    /**
     * resetPhase false keeps the current phase and drops only the target and timer.
     */
    private void resetProcessingTarget(StandaloneActionTasks.NativeTask task, boolean resetPhase) {
        task.targetUuid = null;
        task.timer = 0;
        if (resetPhase) task.phase = 0;
    }

    /**
     * Finds the nearest cookable item entity, walks within range 2.5 of it, then cooks the stack
     * once the timer completes. The timer restarts after every completed attempt, so one task can
     * cook several stacks in turn.
     */
    private boolean tickCook(Object player, Object entity, Object pokemon, StandaloneActionTasks.NativeTask t) throws Exception {
        Object level = level(entity);
        Object target = t.targetUuid == null ? null : entityByUuid(level, t.targetUuid);
        if (!isCookTarget(level, target)) {
            resetProcessingTarget(t, false);
            // Throttle the nearby-entity search.
            if (!ItemProcessingJobService.searchAllowed(tickCounter, t.nextSearchTick)) return true;
            // Searches run at most once every 10 ticks, so a Pokémon with nothing to cook does not
            // scan the area every tick.
            t.nextSearchTick = ItemProcessingJobService.nextSearchTick(tickCounter, 10);
            target = nearestEntity(level, entity, config.searchRadius, e -> isCookTarget(level, e));
            t.targetUuid = target == null ? null : uuid(target);
        }
        if (target == null) return true;
        if (!ItemProcessingJobService.inRange(distanceSquared(entity, target), 2.5)) {
            moveToEntity(entity, target, config.moveSpeed);
            return true;
        }
        stopNavigation(entity);
        WaterActionPatch.forceLookAt(entity, target);

        Object stack = invokeNoArgs(target, "getItem");
        boolean isWaterContainer = isPurifiableWaterContainer(stack);
        // The opening effects play only on the first tick of a cycle. The timer is reset to 0 once
        // a plan completes, so each new cycle replays them.
        if (t.timer == 0) {
            playAnimation(entity, "cook", List.of("special", "flamethrower", "ember"));
            spawnCobblemonTargetedParticle(level, "cobblemon:flamethrower_actor", entity, target, List.of("special", "target"), List.of("target"));
            playCobblemonMolangSound(entity, "move.flamethrower.actor");
            if (isWaterContainer) {
                spawnParticles(level, "CLOUD", x(target), y(target) + 0.45, z(target), 12, 0.2, 0.25, 0.2, 0.03);
                playSound(entity, "minecraft:block.fire.extinguish", 0.85F, 1.25F);
            }
        }
        t.timer = ItemProcessingJobService.advanceTimer(t.timer);
        // A zero or unreadable count still counts as one item, so cook timing never uses an empty
        // batch.
        int cookAnimationBatch = Math.max(1, stackCount(stack));
        // Repeat the flamethrower effect periodically while a larger batch cooks.
        if (cookAnimationBatch >= 2 && t.timer % 40 == 0) {
            playAnimation(entity, "cook", List.of("special", "flamethrower", "ember"));
            spawnCobblemonTargetedParticle(level, "cobblemon:flamethrower_actor", entity, target, List.of("special", "target"), List.of("target"));
            playCobblemonMolangSound(entity, "move.flamethrower.actor");
        }
        // Cook time grows with the stack size through the extra animation ticks. Item speed still
        // comes from the COOKING role multiplier.
        int cookDuration = config.cookTicksPerItem + CookAnimationTiming.extraTicks(cookAnimationBatch);

        ItemProcessingJobService.Plan cookPlan = ItemProcessingJobService.plan(
            cookDuration,
            processingSpeedMultiplier(pokemon, FieldRole.COOKING),
            1,
            0.0,
            1,
            1.0);
        if (!cookPlan.complete(t.timer)) return true;
        // The timer is reset before the outcome is known, so every branch below, including a
        // retry, starts a full new cycle.
        t.timer = 0;

        Object result = cookingResult(level, stack);
        // Cold-preserved food without a cooking result is warmed instead of cooked.
        if ((result == null || isEmptyStack(result)) && isColdPreservedFood(stack)) {
            int thawItems = Math.max(1, stackCount(stack));
            double thawCost = actionCost(pokemon, "cook", 1.25)
                * processingStaminaMultiplier(pokemon, FieldRole.COOKING);
            // The plan can cap the number of items to what current stamina affords. Zero
            // affordable items ends the task.
            CookingBatchRules.Plan thawPlan = CookingBatchRules.plan(thawItems, stamina(pokemon), thawCost, thawCost);
            if (thawPlan.items() <= 0 || !spend(pokemon, thawPlan.totalCost())) {
                send(player, name(entity) + " ran out of stamina while thawing food.");
                return false;
            }
            // If the cold state cannot be cleared, the stamina already spent is refunded and the
            // target is dropped so a fresh search runs.
            if (!clearCookColdState(stack, level)) {
                setStamina(pokemon, stamina(pokemon) + thawPlan.totalCost());
                t.targetUuid = null;
                return true;
            }

            actionBar(player, name(entity) + " warmed " + thawItems + " food item"
                + (thawItems == 1 ? "" : "s") + " • -" + format(thawPlan.totalCost()) + " stamina");
            t.targetUuid = null;
            FieldMastery.award(pokemon, FieldMastery.Type.COOKING, 4.0);
            return true;
        }
        // Items with no cooking result and no cold state are skipped without any stamina cost.
        if (result == null || isEmptyStack(result)) {
            t.targetUuid = null;
            return true;
        }

        double unitCost = isPurifiableCanteenStack(stack)
            ? config.cookStaminaPerCanteen
            : isWaterContainer ? config.cookStaminaPerWaterBottle : config.cookStaminaPerItem;
        int stackSize = Math.max(1, stackCount(stack));
        // Multi-item stacks of ordinary food use a fixed unit cost of 2.0 instead of the
        // configured one. For example, 4 items at a multiplier of 1.0 cost 8.0 stamina, or fewer
        // if stamina caps the batch.
        if (!isWaterContainer && !isPurifiableCanteenStack(stack) && stackSize >= 2) unitCost = 2.0;
        // Stamina is spent before the stack is consumed.
        double scaledUnitCost = actionCost(pokemon, "cook", unitCost)
            * processingStaminaMultiplier(pokemon, FieldRole.COOKING);
        CookingBatchRules.Plan cookBatch = CookingBatchRules.plan(stackSize, stamina(pokemon), scaledUnitCost, scaledUnitCost);
        if (cookBatch.items() <= 0 || !spend(pokemon, cookBatch.totalCost())) {
            send(player, name(entity) + " ran out of stamina while cooking.");
            return false;
        }
        // Build the batch output before consuming the inputs.
        int resultPerInput = Math.max(1, stackCount(result));
        Object resultStack = copyStackWithCount(result, resultPerInput * cookBatch.items());
        shrinkStack(stack, cookBatch.items());
        dropStack(level, target, resultStack);
        // The source entity is removed only when the whole stack was consumed.
        if (isEmptyStack(stack)) discard(target);

        FieldMastery.award(pokemon, FieldMastery.Type.COOKING, 8.0);
        if (player instanceof ServerPlayer serverPlayer) {
            TutorialAdvancements.grant(serverPlayer, TutorialAdvancements.SUCCESSFUL_COOK);
        }
        t.targetUuid = null;
        if (isWaterContainer) {
            spawnParticles(level, "CLOUD", x(entity), y(entity) + 0.75, z(entity), 18, 0.35, 0.35, 0.35, 0.05);
            playSound(entity, "minecraft:block.brewing_stand.brew", 0.9F, 1.15F);
            actionBar(player, name(entity) + " boiled and purified the water • -" + format(cookBatch.totalCost()) + " stamina");
        } else {
            actionBar(player, name(entity) + " cooked " + cookBatch.items() + " item"
                + (cookBatch.items() == 1 ? "" : "s") + " • -" + format(cookBatch.totalCost()) + " stamina");
        }
        return true;
    }

    /**
     * Uses Water Gun to fill one container per cast from a nearby item entity. Phase 0 is a
     * wind-up tick that ends before the timer advances.
     */
    private boolean tickFillWater(Object player, Object entity, Object pokemon, StandaloneActionTasks.NativeTask t) throws Exception {
        Object level = level(entity);
        Object target = t.targetUuid == null ? null : entityByUuid(level, t.targetUuid);
        if (!isFillableWaterContainerEntity(level, target)) {
            resetProcessingTarget(t, true);
            // Throttle the nearby-entity search.
            if (!ItemProcessingJobService.searchAllowed(tickCounter, t.nextSearchTick)) return true;
            t.nextSearchTick = ItemProcessingJobService.nextSearchTick(tickCounter, 10);
            target = nearestEntity(level, entity, config.searchRadius, e -> isFillableWaterContainerEntity(level, e));
            t.targetUuid = target == null ? null : uuid(target);
        }
        if (target == null) return true;
        if (!ItemProcessingJobService.inRange(distanceSquared(entity, target), 3.0)) {
            moveToEntity(entity, target, config.moveSpeed);
            return true;
        }
        stopNavigation(entity);
        WaterActionPatch.forceLookAt(entity, target);
        if (t.phase == 0) {
            t.phase = 1;
            t.timer = 0;
            WaterActionPatch.playGenericWaterWindup(entity);
            actionBar(player, name(entity) + " is aiming Water Gun at " + itemDisplayName(invokeNoArgs(target, "getItem")) + ".");
            return true;
        }

        t.timer = ItemProcessingJobService.advanceTimer(t.timer);
        // Water Gun effects fire twice during the cast.
        if (t.timer == 12) {
            playAnimation(entity, "fill water", List.of("watergun", "spray", "special"));
            spawnCobblemonTargetedParticle(level, "cobblemon:watergun_spray", entity, target, List.of("special", "target"), List.of("target"));
            spawnCobblemonTargetedParticle(level, "cobblemon:watergun_actor", entity, target, List.of("special", "target"), List.of("target"));
            playCobblemonMolangSound(entity, "move.watergun.actor");
        }
        if (t.timer == 32) {
            playAnimation(entity, "fill water", List.of("watergun", "spray", "special"));
            spawnCobblemonTargetedParticle(level, "cobblemon:watergun_spray", entity, target, List.of("special", "target"), List.of("target"));
            spawnCobblemonTargetedParticle(level, "cobblemon:watergun_actor", entity, target, List.of("special", "target"), List.of("target"));
            playCobblemonMolangSound(entity, "move.watergun.actor");
        }
        // Cast length is the configured ticks per charge divided by WATERWORK effectiveness,
        // rounded, at least 1, with the wind-up added. For example, 40 ticks at effectiveness 2.0
        // gives 20 plus the wind-up.
        int baseTicks = WaterActionPatch.addFillWaterWindup(Math.max(1,
            (int) Math.round(config.fillWaterTicksPerCharge
                / FieldMastery.effectiveness(pokemon, FieldMastery.Type.WATERWORK))));
        // Only the completion check of this plan is used. The stamina actually charged is computed
        // separately below with the WATER_WORK multiplier.
        ItemProcessingJobService.Plan fillPlan = ItemProcessingJobService.plan(
            baseTicks,
            1.0,
            1,
            config.fillWaterStaminaPerAction,
            1,
            1.0);
        if (!fillPlan.complete(t.timer)) return true;
        Object stack = invokeNoArgs(target, "getItem");
        Object filled = filledWaterContainerResult(level, stack);
        // Nothing is charged when the stack has no filled form.
        if (filled == null || isEmptyStack(filled)) {
            resetProcessingTarget(t, true);
            return true;
        }

        double cost = config.fillWaterStaminaPerAction * processingStaminaMultiplier(pokemon, FieldRole.WATER_WORK);
        // Stamina is checked only after the full cast, so a failed spend still uses up the cast
        // time.
        if (!spend(pokemon, cost)) {
            send(player, name(entity) + " ran out of stamina; Fill Water stopped.");
            return false;
        }
        spawnCobblemonTargetedParticle(level, "cobblemon:watergun_target", target, target, List.of("target"), List.of("target"));
        spawnCobblemonTargetedParticle(level, "cobblemon:watergun_targetfoam", target, target, List.of("target"), List.of("target"));
        playCobblemonMolangSound(entity, "move.watergun.target");
        // Fill one container from the stack.
        shrinkStack(stack, 1);
        dropStack(level, target, filled);
        FieldMastery.award(pokemon, FieldMastery.Type.WATERWORK, 4.0);
        grantTutorial(player, "action_fill_water");
        if (isEmptyStack(stack)) discard(target);
        actionBar(player, name(entity) + " filled " + itemDisplayName(filled) + " with Water Gun • -" + format(cost) + " stamina");
        resetProcessingTarget(t, true);
        return true;
    }

    private boolean tickCleanse(Object player, Object entity, Object pokemon, StandaloneActionTasks.NativeTask t) throws Exception {
        // The cooldown is tracked per Pokémon UUID. While it runs, the task idles instead of
        // ending.
        if (!cooldowns.ready(ActionCooldownManager.pokemon("cleanse", CobblemonFieldAccess.uuid(pokemon)), tickCounter)) {
            return true;
        }

        // Without spoilage support only harmful status effects are cleansed.
        if (!FoodProcessingService.spoilageAvailable()) {
            return performStatusOnlyCleanse(player, entity, pokemon);
        }

        Object level = level(entity);
        Object target = t.targetUuid == null ? null : entityByUuid(level, t.targetUuid);
        if (!isCleanseableFoodEntity(target)) {
            resetProcessingTarget(t, false);
            // Throttle the nearby-entity search.
            if (!ItemProcessingJobService.searchAllowed(tickCounter, t.nextSearchTick)) return true;
            t.nextSearchTick = ItemProcessingJobService.nextSearchTick(tickCounter, 10);
            target = nearestEntity(level, entity, config.searchRadius, this::isCleanseableFoodEntity);
            t.targetUuid = target == null ? null : uuid(target);
        }
        // With no food in reach, Pokémon without a Fairy or Poison type keep waiting. Those types
        // instead cleanse the player's inventory once and end the task.
        if (target == null) {
            if (typeSlot(pokemon, "fairy") < 0 && typeSlot(pokemon, "poison") < 0) return true;
            cleanseAndConsolidateInventory(player, entity, pokemon);
            return false;
        }
        if (!ItemProcessingJobService.inRange(distanceSquared(entity, target), 2.75)) {
            moveToEntity(entity, target, config.moveSpeed);
            return true;
        }
        stopNavigation(entity);
        WaterActionPatch.forceLookAt(entity, target);

        boolean fairy = typeSlot(pokemon, "fairy") >= 0;
        double sourceX = x(entity);
        double sourceY = y(entity) + 0.65;
        double sourceZ = z(entity);
        if (t.timer == 0) {
            if (fairy) {
                FairyHealingVisuals.beginSharedCast(
                    () -> playAnimation(entity, "cleanse", FairyHealingVisuals.castingAnimations()),
                    () -> spawnParticles(level, FairyHealingVisuals.primaryParticle(), sourceX, sourceY, sourceZ, 6, 0.35, 0.40, 0.35, 0.02)
                );
                playSound(entity, "minecraft:block.amethyst_block.chime", 0.85F, 1.25F);
            } else {
                playMegaDrainCleanse(entity, target);
            }
            actionBar(player, name(entity) + " began cleansing " + itemDisplayName(invokeNoArgs(target, "getItem")) + ".");
        }
        t.timer = ItemProcessingJobService.advanceTimer(t.timer);
        // The effect cadence follows the engine-wide tick counter, not the task timer.
        if (tickCounter % 4L == 0L) {
            spawnParticles(level, fairy ? FairyHealingVisuals.primaryParticle() : "WITCH", x(target), y(target) + 0.35, z(target), 4, 0.28, 0.30, 0.28, 0.03);
            if (fairy) FairyHealingVisuals.finishSharedCast(
                () -> spawnParticles(level, FairyHealingVisuals.releaseParticle(), sourceX, sourceY, sourceZ, 2, 0.30, 0.35, 0.30, 0.02)
            );
        }
        FieldProgressionConfig progression = FieldProgressionConfig.get();
        int cleanseBatch = Math.max(1, stackCount(invokeNoArgs(target, "getItem")));
        // Efficiency is floored at 0.5 so a weak Pokémon cannot stretch the duration without
        // limit. The whole stack count is passed as the batch.
        ItemProcessingJobService.Plan cleansePlan = ItemProcessingJobService.plan(
            progression.cleanseDurationTicks,
            Math.max(0.5, actionEfficiency(pokemon, "cleanse")),
            20,
            cleanseBaseStamina(pokemon, progression),
            cleanseBatch,
            1.0);
        if (!cleansePlan.complete(t.timer)) return true;
        Object input = invokeNoArgs(target, "getItem");
        // The stack is read again after the cast because the item entity may have changed or
        // stopped being cleanseable meanwhile.
        if (!(input instanceof ItemStack stack) || !(level instanceof Level levelWorld)) {
            resetProcessingTarget(t, false);
            return true;
        }
        if (!FoodProcessingService.isCleanseable(stack, levelWorld)) {
            resetProcessingTarget(t, false);
            return true;
        }
        // With stamina disabled the cost is 0.0, and the spend still runs through the same check.
        double cleanseCost = bridgeConfig.staminaEnabled() ? cleansePlan.staminaCost() : 0.0;
        if (!spend(pokemon, cleanseCost)) {
            send(player, name(entity) + " ran out of stamina while cleansing food.");
            return false;
        }
        cleanseProgressionBonus(pokemon, level);
        // Cleansing works on a copy, so a failed cleanse leaves the entity's stack untouched.
        Object cleansed = copyStackWithCount(stack, cleanseBatch);
        if (!cleanseFoodSpoilage(
            cleansed,
            level,
            cleanseRestorationPercent(pokemon, level, fairy)
        )) {
            resetProcessingTarget(t, false);
            return true;
        }

        // Replace the item entity's stack with the cleansed copy.
        findCompatibleOneArgMethod(target.getClass(), "setItem", cleansed).invoke(target, cleansed);
        spawnParticles(level, "END_ROD", x(entity), y(entity) + 0.75, z(entity), 12, 0.4, 0.45, 0.4, 0.04);
        playSound(entity, "minecraft:block.brewing_stand.brew", 0.85F, 1.25F);
        actionBar(player, name(entity) + " cleansed a batch of " + cleanseBatch + " food item"
            + (cleanseBatch == 1 ? "" : "s") + " • -" + format(cleanseCost) + " stamina");
        removeCleanseableDebuffs(player);
        UUID persistentPokemonUuid = CobblemonFieldAccess.uuid(pokemon);
        int persistentCooldown = cleanseCooldownTicks(pokemon);
        // The cooldown is committed only after a successful cleanse. The client receives it
        // converted to seconds.
        cooldowns.commit(
            ActionCooldownManager.pokemon("cleanse", persistentPokemonUuid),
            tickCounter,
            persistentCooldown
        );
        if (player instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(serverPlayer, new ActionCooldownPayload(
                "cleanse",
                persistentPokemonUuid.toString(),
                ActionCooldownManager.secondsFromTicks(persistentCooldown)
            ));
        }
        grantTutorial(player, "action_cleanse");
        resetProcessingTarget(t, false);
        return true;
    }

    /**
     * Cleanses only the player's harmful effects, with no item target. It charges the base cleanse
     * stamina and always returns false, so each task use acts once. The cooldown check is done by
     * the caller.
     */
    private boolean performStatusOnlyCleanse(Object player, Object entity, Object pokemon)
        throws Exception {
        FieldProgressionConfig settings = FieldProgressionConfig.get();
        double statusCost = bridgeConfig.staminaEnabled()
            ? cleanseBaseStamina(pokemon, settings)
            : 0.0;
        if (!spend(pokemon, statusCost)) {
            send(player, name(entity) + " needs " + format(statusCost)
                + " stamina to purify harmful effects.");
            return false;
        }

        boolean fairy = typeSlot(pokemon, "fairy") >= 0;
        if (fairy) {
            playAnimation(entity, "cleanse_status", List.of("sing", "aromatherapy", "healbell", "status", "special"));
            playCobblemonMolangSound(entity, "move.sing.actor");
        } else {
            // Without Fairy typing, the Mega Drain effect is aimed at the player rather than at an
            // item.
            playMegaDrainCleanse(entity, player);
        }
        removeCleanseableDebuffs(player);
        UUID persistentPokemonUuid = CobblemonFieldAccess.uuid(pokemon);
        int persistentCooldown = cleanseCooldownTicks(pokemon);
        cooldowns.commit(
            ActionCooldownManager.pokemon("cleanse", persistentPokemonUuid),
            tickCounter,
            persistentCooldown
        );
        if (player instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(serverPlayer, new ActionCooldownPayload(
                "cleanse",
                persistentPokemonUuid.toString(),
                ActionCooldownManager.secondsFromTicks(persistentCooldown)
            ));
        }
        actionBar(player, name(entity) + " purified harmful status effects • -"
            + format(statusCost) + " stamina");
        grantTutorial(player, "action_cleanse");
        return false;
    }

    /**
     * Returns false only when stamina cannot be paid. Every other path returns true, including
     * when there is no target, the target is out of range, or the target was lost.
     */
    private boolean tickFreeze(Object player, Object entity, Object pokemon, StandaloneActionTasks.NativeTask task) throws Exception {
        Object level = level(entity); Object item = task.targetUuid == null ? null : entityByUuid(level, task.targetUuid);
        if (!isFreezableFoodEntity(item)) {
            resetProcessingTarget(task, false);
            // Searching is throttled: after a failed or stale lookup the next scan waits 10 ticks
            // instead of scanning every tick.
            if (!ItemProcessingJobService.searchAllowed(tickCounter, task.nextSearchTick)) return true;
            task.nextSearchTick = ItemProcessingJobService.nextSearchTick(tickCounter, 10);
            item = nearestEntity(level, entity, config.searchRadius, this::isFreezableFoodEntity); task.targetUuid = item == null ? null : uuid(item); }
        if (item == null) return true;
        if (!ItemProcessingJobService.inRange(distanceSquared(entity, item), 5.0)) { moveToEntity(entity, item, config.moveSpeed); return true; }
        // The animation and message play only on the first tick at the target, while the timer is
        // still 0.
        stopNavigation(entity); WaterActionPatch.forceLookAt(entity, item); if (task.timer == 0) { playAnimation(entity, "freeze", List.of("icebeam", "special", "status")); actionBar(player, name(entity) + " aimed Ice Beam at " + itemDisplayName(invokeNoArgs(item, "getItem")) + "."); }
        task.timer = ItemProcessingJobService.advanceTimer(task.timer);
        if (task.timer == 20) {
            spawnCobblemonTargetedParticle(level, "cobblemon:icebeam_actorpilot", entity, item, List.of("special", "target"), List.of("target"));
            playCobblemonMolangSound(entity, "move.icebeam.actor"); }
        FieldProgressionConfig settings = FieldProgressionConfig.get();
        // A stack reporting 0 items is still treated as a batch of 1, so the plan never computes a
        // zero-item job.
        int batchSize = Math.max(1, stackCount(invokeNoArgs(item, "getItem")));
        ItemProcessingJobService.Plan freezePlan = ItemProcessingJobService.plan(settings.freezeDurationTicks, processingSpeedMultiplier(pokemon, FieldRole.COOLING), 20, settings.freezeStaminaPerItem, batchSize, processingStaminaMultiplier(pokemon, FieldRole.COOLING));
        if (!freezePlan.complete(task.timer)) return true;
        // The item is checked again after the wait, because the entity's stack may have changed
        // while the timer ran. Stamina is charged only after this check, and costs 0 when stamina
        // is disabled in the bridge config.
        Object input = invokeNoArgs(item, "getItem"); if (!isFoodFreezable(input)) { resetProcessingTarget(task, false); return true; } double cost = bridgeConfig.staminaEnabled() ? freezePlan.staminaCost() : 0.0; if (!spend(pokemon, cost)) { send(player, name(entity) + " ran out of stamina while freezing food."); return false; }
        Object output = copyStackWithCount(input, batchSize); if (!freezeFoodSpoilage(output, level)) { resetProcessingTarget(task, false); return true; }; findCompatibleOneArgMethod(item.getClass(), "setItem", output).invoke(item, output); spawnCobblemonTargetedParticle(level, "cobblemon:icebeam_target", item, item, List.of("target"), List.of("target"));
        spawnCobblemonTargetedParticle(level, "cobblemon:icebeam_targetburst", item, item, List.of("target"), List.of("target")); spawnCobblemonTargetedParticle(level, "cobblemon:icebeam_targetfrost", item, item, List.of("target"), List.of("target")); playCobblemonMolangSound(entity, "move.icebeam.target_2");
        // The target is cleared after success, so the next tick searches for a fresh item instead
        // of refreezing this one.
        actionBar(player, name(entity) + " froze a batch of " + batchSize + " food item" + (batchSize == 1 ? "" : "s") + " • -" + format(cost) + " stamina"); grantTutorial(player, "action_freeze"); resetProcessingTarget(task, false); return true; }


    private boolean tickStaminaRecovery(Object player, Object entity, Object pokemon,
            StandaloneActionTasks.NativeTask task) throws Exception {
        FieldProgressionConfig settings = FieldProgressionConfig.get();
        return staminaRecoveryController.tick(player, entity, pokemon, task.staminaRecovery,
                new StaminaRecoveryActionController.Settings(
                        settings.staminaRecoveryDurationTicks, settings.staminaRecoveryRadius),
                staminaRecoveryRuntime);
    }

    /**
     * Proficiency is capped at 1.0, so the values never go past the max-skill endpoints.
     */
    private StaminaRecoveryScaling.Values staminaRecoveryValues(Object pokemon) {
        FieldProgressionConfig settings = FieldProgressionConfig.get();
        return StaminaRecoveryScaling.values(
                Math.min(1.0, normalizedRoleProficiency(pokemon, FieldRole.PRESERVATION)),
                settings.staminaRecoveryRecoveryAtZeroSkill,
                settings.staminaRecoveryRecoveryAtMaxSkill,
                settings.staminaRecoveryCostAtZeroSkill,
                settings.staminaRecoveryCostAtMaxSkill);
    }

    /**
     * Cobblemon packets are reached by reflection. Any failure (class absent, constructor changed,
     * null id) is swallowed, so the visual is skipped and the action itself still runs.
     */
    private void spawnCobblemonTargetedParticle(Object level, String effectId, Object source, Object target, List<String> sourceLocators, List<String> targetLocators) {
        try { Class<?> packetClass = Class.forName("com.cobblemon.mod.common.net.messages.client.effect.SpawnSnowstormEntityParticlePacket"); Object id = resourceLocation(effectId); int sourceId = ((Number) invokeNoArgs(source, "getId")).intValue(); int targetId = ((Number) invokeNoArgs(target, "getId")).intValue(); Object packet = packetClass.getConstructor(id.getClass(), int.class, List.class, Integer.class, List.class).newInstance(id, sourceId, sourceLocators, targetId, targetLocators); Object players = invokeNoArgs(level, "players"); findCompatibleOneArgMethod(packetClass, "sendToPlayers", players).invoke(packet, players); }
        catch (Throwable ignored) { } }

    private void playCobblemonMolangSound(Object entity, String soundName) {
        // The packet carries a Molang expression that only plays the named sound on clients. No
        // animation is attached (empty set).
        try { Class<?> packetClass = Class.forName("com.cobblemon.mod.common.net.messages.client.animation.PlayPosableAnimationPacket"); int entityId = ((Number) invokeNoArgs(entity, "getId")).intValue(); Object packet = packetClass.getConstructor(int.class, Set.class, List.class).newInstance(entityId, Set.of(), List.of("q.sound('" + soundName + "');")); Object players = invokeNoArgs(level(entity), "players"); findCompatibleOneArgMethod(packetClass, "sendToPlayers", players).invoke(packet, players); }
        catch (Throwable ignored) { } }

    private void playCobblemonGenericMoveAnimation(Object entity, String moveName) {
        try { Class<?> packetClass = Class.forName("com.cobblemon.mod.common.net.messages.client.animation.PlayPosableAnimationPacket"); int entityId = ((Number) invokeNoArgs(entity, "getId")).intValue(); String expression = "q.play_animation(q.bedrock_stateful('" + moveName + "', 'actor'));"; Object packet = packetClass.getConstructor(int.class, Set.class, List.class).newInstance(entityId, Set.of(), List.of(expression)); Object players = invokeNoArgs(level(entity), "players"); findCompatibleOneArgMethod(packetClass, "sendToPlayers", players).invoke(packet, players); }
        catch (Throwable ignored) { } }

    private void playMegaDrainCleanse(Object entity, Object target) throws Exception { playAnimation(entity, "cleanse_poison", List.of("megadrain", "grass", "special")); Object effectLevel = level(entity); spawnCobblemonTargetedParticle(effectLevel, "cobblemon:megadrain_actorhit", entity, target, List.of("target"), List.of("target")); spawnCobblemonTargetedParticle(effectLevel, "cobblemon:megadrain_actor", entity, target, List.of("special", "target"), List.of("target")); spawnCobblemonTargetedParticle(effectLevel, "cobblemon:megadrain_actordrainaccent", entity, target, List.of("special", "target"), List.of("target")); spawnCobblemonTargetedParticle(effectLevel, "cobblemon:megadrain_actorhealtimer", entity, target, List.of("middle"), List.of("target")); playCobblemonMolangSound(entity, "move.megadrain.actor"); }

    private boolean tickGrow(Object player, Object entity, Object pokemon, StandaloneActionTasks.NativeTask task) throws Exception {
        // A stored position is reused while it stays growable. Otherwise a new one is searched
        // within 10 blocks, and nothing happens this tick if none is found.
        if (!task.hasPosition || !isGrowable(level(entity), task.x, task.y, task.z)) { int[] pos = findGrowable(level(entity), entity, 10); if (pos == null) return true; task.setPosition(pos[0], pos[1], pos[2]); }
        // 9.0 is a squared distance, so the Pokémon must be within 3 blocks of the block to act.
        if (distanceSquaredToBlock(entity, task.x, task.y, task.z) > 9.0) { moveTo(entity, task.x + 0.5, task.y, task.z + 0.5, config.moveSpeed); return true; } stopNavigation(entity);
        int growCooldownTicks = ActiveCooldownConfig.get().grow.scaled(normalizedRoleProficiency(pokemon, FieldRole.FARMING));
        // The cooldown is checked before spending, so stamina is only taken on ticks that actually
        // grow.
        if (task.lastActionTick > 0 && tickCounter - task.lastActionTick < growCooldownTicks) return true; double cost = actionCost(pokemon, "grow", config.growStaminaCost); if (!spend(pokemon, cost)) return false;
        playAnimation(entity, "grow", List.of("growth", "synthesis", "status", "special"));
        // The area radius follows evolution depth, clamped to 1..3. Depth 0 gives 1, depth 2 gives
        // 2, and depth 5 gives 3.
        Object growLevel = level(entity); int radius = Math.max(1, Math.min(3, CobblemonFieldAccess.evolutionDepth(pokemon))); int grown = performBonemealArea(growLevel, player, task.x, task.y, task.z, radius); spawnGrowthAreaEffect(growLevel, task.x, task.y, task.z, radius); playSound(entity, "minecraft:item.bone_meal.use", 1.0F, 0.95F); playSound(entity, "minecraft:block.grass.place", 0.65F, 1.15F);
        // The position is dropped when nothing grew or the block stopped being growable, forcing a
        // new search. The cooldown restarts even when nothing grew.
        if (grown <= 0 || !isGrowable(growLevel, task.x, task.y, task.z)) task.clearPosition(); task.lastActionTick = tickCounter; if (grown > 0) { actionBar(player, name(entity) + " encouraged growth across " + grown + " plant" + (grown == 1 ? "" : "s") + " • -" + format(cost) + " stamina"); grantTutorial(player, "action_grow"); } return true; }

    private boolean tickRepair(Object player, Object entity, Object pokemon, StandaloneActionTasks.NativeTask task) throws Exception {
        Object level = level(entity); Object item = task.targetUuid == null ? null : entityByUuid(level, task.targetUuid);
        // An invalid or vanished target is forgotten, and rescans are limited to one every 10
        // ticks.
        if (!isRepairableItemEntity(item)) { task.targetUuid = null; if (tickCounter < task.nextSearchTick) return true; task.nextSearchTick = tickCounter + 10; item = nearestEntity(level, entity, config.searchRadius, this::isRepairableItemEntity); task.targetUuid = item == null ? null : uuid(item); }
        // 6.25 is 2.5 blocks squared. Repairs also wait repairIntervalTicks since the last cycle.
        if (item == null) return true; if (distanceSquared(entity, item) > 6.25) { moveToEntity(entity, item, config.moveSpeed); return true; } stopNavigation(entity); if (task.lastActionTick > 0 && tickCounter - task.lastActionTick < config.repairIntervalTicks) return true;
        // An undamaged item is dropped as a target without spending stamina.
        Object stack = invokeNoArgs(item, "getItem"); int damage = ((Number) invokeNoArgs(stack, "getDamageValue")).intValue(); if (damage <= 0) { task.targetUuid = null; return true; }
        double smithing = normalizedRoleProficiency(pokemon, FieldRole.SMITHING); int repaired = RepairStaminaRules.plannedDurability(damage, config.repairDurabilityPerCycle); double cost = RepairStaminaRules.cycleCost(damage, config.repairDurabilityPerCycle, smithing); if (!spend(pokemon, cost)) return false;
        // Each call repairs one cycle and then returns false. The cooldown is committed per
        // Pokémon UUID, and the client is sent that cooldown in seconds.
        stack.getClass().getMethod("setDamageValue", int.class).invoke(stack, damage - repaired); playAnimation(entity, "repair", List.of("metalclaw", "physical", "special")); playSound(entity, "minecraft:block.anvil.use", 0.55F, 1.35F); task.lastActionTick = tickCounter; UUID repairPokemonId = CobblemonFieldAccess.uuid(pokemon); int repairCooldownTicks = ActiveCooldownConfig.get().repair.scaled(smithing); ActionCooldownManager.Key repairKey = ActionCooldownManager.pokemon("repair", repairPokemonId); cooldowns.commit(repairKey, tickCounter, repairCooldownTicks); if (player instanceof ServerPlayer serverPlayer) PacketDistributor.sendToPlayer(serverPlayer, new ActionCooldownPayload("repair", repairPokemonId.toString(), ActionCooldownManager.secondsFromTicks(repairCooldownTicks))); actionBar(player, name(entity) + " repaired " + repaired + " durability • -" + format(cost) + " stamina"); grantTutorial(player, "action_repair"); return false; }

    private boolean tickFish(Object player, Object entity, Object pokemon, StandaloneActionTasks.NativeTask task) throws Exception {
        return fishingController.tick(player, entity, pokemon, task.fishing, task.carriedItems,
                fishingSettings(), fishingRuntime); }

    private FishingActionController.Settings fishingSettings() {
        return new FishingActionController.Settings(20, config.fishSearchRadius,
                config.fishMinimumWaterBlocks, config.moveSpeed, 0.05,
                config.fishSwimRadius, config.fishMoveMinimumTicks,
                config.fishMoveMaximumTicks, config.fishSplashIntervalTicks,
                config.fishReturnDistance); }

    /**
     * These package-level accessors expose engine state to the fishing runtime, which holds a
     * reference to this engine.
     */
    long currentActionTick() { return tickCounter; }
    double fishingStaminaPerSecond() { return config.fishStaminaPerSecond; }
    int fishingMaximumBonusRolls() { return progression.fishingMaximumBonusRolls(); }


    private boolean tickHarvest(Object playerObject, Object entity, Object pokemon, StandaloneActionTasks.NativeTask task) throws Exception {
        // Harvest only runs with a server player and a server level. Otherwise the task stops
        // immediately.
        if (!(playerObject instanceof ServerPlayer player) || !(level(entity) instanceof ServerLevel level)) return false;
        FieldProgressionConfig settings = FieldProgressionConfig.get();
        // Harvesting breaks blocks, so it is refused and ended when the mobGriefing game rule is
        // off.
        if (!level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) { send(player, "Harvest requires mobGriefing to be enabled."); return false; }
        // Config values are clamped before use. A search radius of 64 becomes 32, and a scan
        // budget of 0 becomes 1 block per tick.
        HarvestActionController.Settings controllerSettings = new HarvestActionController.Settings(
                Math.max(2, Math.min(32, settings.harvestSearchRadius)),
                Math.max(1, Math.min(512, settings.harvestScanBlocksPerTick)),
                harvestCapacity(pokemon, settings), config.moveSpeed,
                settings.harvestIntervalTicks, settings.harvestStaminaPerCrop);
        return harvestController.tick(player, entity, pokemon, task.harvest, task,
                controllerSettings, harvestRuntime); }

    /**
     * Carry capacity scales with farming proficiency between the configured base and maximum.
     */
    private int harvestCapacity(Object pokemon, FieldProgressionConfig settings) {
        double bonus = normalizedRoleProficiency(pokemon, FieldRole.FARMING);
        return CollectionJobService.harvestCapacity(settings.harvestBaseCarryCapacity,
                settings.harvestMaximumCarryCapacity, bonus);
    }

    private void releaseCarriedItems(StandaloneActionTasks.NativeTask task, Object level, Object source) {
        // Any null argument makes this a no-op, so the cargo stays on the task.
        if (task == null || level == null || source == null) return; // Discard the visual-only item entity before dropping the real cargo.
        // A failed discard is ignored so the real cargo is still dropped. The visual UUID is
        // cleared either way.
        if (task.visualTargetUuid != null) { try { discardEntity(entityByUuid(level, task.visualTargetUuid)); } catch (Throwable ignored) { } task.visualTargetUuid = null; }
        // Empty stacks are skipped, and both the stack and the list are cleared, so a second call
        // drops nothing.
        if (task.carriedStack != null) dropStack(level, source, task.carriedStack); task.carriedStack = null; for (ItemStack stack : task.carriedItems) if (!stack.isEmpty()) dropStack(level, source, stack); task.carriedItems.clear(); }

    /**
     * Only NativeTask cargo is released. Any other Cargo implementation is left untouched.
     */
    void releaseHarvestCargo(HarvestActionController.Cargo cargo, Object level, Object source) {
        if (cargo instanceof StandaloneActionTasks.NativeTask task) {
            releaseCarriedItems(task, level, source); } }

    /**
     * Runs one tick of scouting and returns false to end the task. The phases are 0 takeoff to the
     * anchor, 1 hover and scan, 2 search, and the fall-through return to the player. Stamina is
     * drawn every tick, in every phase.
     */
    private boolean tickScout(Object player, Object entity, Object pokemon, StandaloneActionTasks.NativeTask task) throws Exception {
        double efficiency = actionEfficiency(pokemon, "scout");
        double staminaPerSecond = actionCost(pokemon, "scout", config.scoutStaminaPerSecond);
        if (!spendContinuous(pokemon, task, staminaPerSecond)) {
            send(player, name(entity) + " stopped scouting because it ran out of stamina.");
            return false;
        }
        Object level = level(entity);
        if (task.phase == 0) {
            if (!canSeeSky(level, player)) {
                send(player, "Scout needs open sky above the player.");
                return false;
            }
            // The anchor is fixed once per task. Its x and z come from the player, and its y comes
            // from the entity's height plus the takeoff offset, so later player movement does not
            // shift it.
            if (!task.hasAnchor) {
                task.anchorX = x(player);
                task.anchorY = y(entity) + scoutSearch.takeoffHeightOffset(config.scoutTakeoffHeight);
                task.anchorZ = z(player);
                task.hasAnchor = true;
                playAnimation(entity, "scout", List.of("fly", "wingattack", "special"));
            }
            ScoutSearchService.TakeoffPlan takeoff = scoutSearch.takeoff(
                    config.moveSpeed,
                    efficiency,
                    distanceSquaredToPoint(entity, task.anchorX, task.anchorY, task.anchorZ),
                    tickCounter - task.startedTick,
                    config.scoutTakeoffTimeoutTicks
            );
            moveTo(entity, task.anchorX, task.anchorY, task.anchorZ, takeoff.speed());
            if (tickCounter % config.scoutParticleIntervalTicks == 0L) {
                spawnParticles(level, "CLOUD", x(entity), y(entity), z(entity), 1, 0.3, 0.1, 0.3, 0.0);
            }
            if (takeoff.complete()) {
                task.phase = 1;
                task.timer = scoutSearch.scanDurationTicks(config.scoutDurationTicks, efficiency);
                actionStatus(player, entity, pokemon, "Scouting: scanning the area");
            }
            return true;
        }
        if (task.phase == 1) {
            // The entity is steered back at reduced speed only when it drifts from the anchor.
            // Otherwise navigation is halted so it holds position.
            if (scoutSearch.shouldCorrectHover(distanceSquaredToPoint(entity, task.anchorX, task.anchorY, task.anchorZ))) {
                moveTo(entity, task.anchorX, task.anchorY, task.anchorZ, config.moveSpeed * 0.8);
            } else {
                stopNavigation(entity);
            }
            if (tickCounter % config.scoutParticleIntervalTicks == 0L) {
                spawnParticles(level, "CLOUD", x(entity), y(entity), z(entity), 1, 0.45, 0.15, 0.45, 0.0);
            }
            if (scoutSearch.hoverAnimationDue(task.timer)) {
                playAnimation(entity, "scout_hover", List.of("fly", "hover", "special"));
            }
            task.timer--;
            if (task.timer <= 0) {
                // With no target, or with "all", the task ends right after scanning. There is no
                // search and no return leg.
                if (task.scoutTarget == null || "all".equals(task.scoutTarget)) {
                    return false;
                }
                // These fields are cleared before phase 2 because the search reads auxiliary as
                // its probe index and lastActionTick as its timeout start.
                task.report = null;
                task.phase = 2;
                task.auxiliary = 0;
                task.lastActionTick = tickCounter;
                task.scoutBest = null;
            }
            return true;
        }
        if (task.phase == 2) {
            // Biome targets are resolved in one tick with no probing. They skip the loaded-chunk
            // and time-limit handling used for structures.
            if (task.scoutTarget.startsWith("biome_")) {
                if ("biome_end_highlands".equals(task.scoutTarget)
                        && CobblemonFieldAccess.level(pokemon) < SCOUT_UNLOCKS.endHighlandsLevel()) {
                    task.report = "End Highlands scouting unlocks at Pokemon level "
                            + SCOUT_UNLOCKS.endHighlandsLevel() + ".";
                    task.phase = 3;
                    return true;
                }
                StandaloneActionTasks.StructureResult biome = findScoutBiome(
                        level,
                        entity,
                        task.scoutTarget,
                        ScoutTargetRules.biomeRadius(efficiency)
                );
                task.report = biome == null
                        ? "No matching biome was found in range."
                        : "Nearest " + biome.name + ": " + biome.x + ", " + biome.y + ", " + biome.z
                        + " (" + Math.round(biome.distance) + " blocks).";
                FieldMastery.award(pokemon, FieldMastery.Type.SCOUTING, 1.0);
                task.phase = 3;
                return true;
            }
            List<Integer> scoutTags = availableScoutTags(pokemon, dimensionId(level), task.scoutTarget);
            if (scoutTags.isEmpty()) {
                task.report = "This destination is unavailable here or requires a higher-level Pokemon.";
                task.phase = 3;
                return true;
            }
            int structureRadius = ScoutTargetRules.structureRadius(
                    config.scoutStructureSearchRadiusChunks,
                    efficiency
            );
            // Math.floor keeps negative coordinates in the correct block, so -0.5 becomes -1. A
            // plain int cast would give 0.
            BlockPos origin = new BlockPos(
                    (int) Math.floor(task.anchorX),
                    (int) Math.floor(task.anchorY),
                    (int) Math.floor(task.anchorZ)
            );
            ScoutSearchService.Probe probe = scoutSearch.probe(
                    origin,
                    task.auxiliary,
                    structureRadius,
                    scoutTags.size()
            );
            // The search ends when no probe is left or the search has timed out since
            // lastActionTick. Either way it falls through to the report below.
            if (probe != null && !scoutSearch.timedOut(task.lastActionTick, tickCounter)) {
                boolean loaded = level instanceof ServerLevel serverLevel
                        && serverLevel.hasChunkAt(probe.center());
                if (!loaded) {
                    // Here an unloaded probe is searched at most once per task, because
                    // scoutLoadingProbes is only ever incremented. Every later unloaded probe is
                    // skipped by advancing the index, without running a locate.
                    if (task.scoutLoadingProbes >= ScoutSearchService.MAX_LOADING_PROBES) {
                        task.auxiliary += 1;
                        return true;
                    }
                    // Before that one loading probe, the task waits until
                    // scoutNextLoadingProbeTick. Returning true keeps the task alive while it
                    // waits.
                    if (tickCounter < task.scoutNextLoadingProbeTick) {
                        return true;
                    }
                    task.scoutLoadingProbes += 1;
                    task.scoutNextLoadingProbeTick = tickCounter + ScoutSearchService.LOADING_PROBE_INTERVAL_TICKS;
                }
                long locateStarted = PerformanceMonitor.start();
                StandaloneActionTasks.StructureResult candidate = findScoutStructureTag(
                        level,
                        entity,
                        probe.center(),
                        scoutTags.get(probe.tagIndex()),
                        ScoutSearchService.LOCAL_LOCATE_RADIUS_CHUNKS
                );
                PerformanceMonitor.warnIfSlow("scout/structure-probe", locateStarted);
                // A single locate taking 50 ms (50,000,000 ns) or more ends the search. The index
                // jumps to probeLimit × tag count, the total shown in the progress message, and
                // the report then names the time limit unless a structure was already found.
                if (System.nanoTime() - locateStarted >= ScoutSearchService.SLOW_PROBE_NANOS) {
                    task.scoutSearchAborted = true;
                    task.auxiliary = scoutSearch.probeLimit(structureRadius) * scoutTags.size();
                }
                if (candidate != null && (task.scoutBest == null
                        || candidate.distance < task.scoutBest.distance)) {
                    task.scoutBest = candidate;
                }
                task.auxiliary += 1;
                // auxiliary counts individual probes, each covering one tag, so an area counts as
                // searched only once every tag has been tried. With 3 tags, auxiliary 6 means 2
                // areas.
                if (task.auxiliary % scoutTags.size() == 0) {
                    int searched = task.auxiliary / scoutTags.size();
                    actionStatus(
                            player,
                            entity,
                            pokemon,
                            "Scouting: searched " + searched + "/"
                            + scoutSearch.probeLimit(structureRadius) + " areas"
                    );
                }
                return true;
            }
            if (task.scoutBest != null) {
                StandaloneActionTasks.StructureResult structure = task.scoutBest;
                task.report = "Nearest " + structure.name + ": " + structure.x + ", "
                        + structure.y + ", " + structure.z + " (" + Math.round(structure.distance)
                        + " blocks).";
            } else if (task.scoutSearchAborted) {
                task.report = "Structure search stopped at the server-time safety limit.";
            } else if (structureRadius > 0) {
                task.report = "No supported structure was found in range.";
            }
            FieldMastery.award(pokemon, FieldMastery.Type.SCOUTING, 1.0);
            grantTutorial(player, "action_scout");
            task.phase = 3;
            playSound(entity, "minecraft:entity.phantom.flap", 0.7F, 1.25F);
            spawnParticles(level, "CLOUD", x(entity), y(entity), z(entity), 12, 1.2, 0.6, 1.2, 0.0);
            return true;
        }
        // In the return phase the entity follows the player at 1.2× move speed until close enough.
        // Then the stored report, if any, is sent.
        moveToEntity(entity, player, config.moveSpeed * 1.2);
        if (scoutSearch.returnComplete(distanceSquared(entity, player))) {
            stopNavigation(entity);
            send(player, task.report == null ? name(entity) + " returned from scouting." : task.report);
            return false;
        }
        return true;
    }

    private boolean tickNightmare(Object player, Object entity, Object pokemon, StandaloneActionTasks.NativeTask task) throws Exception {
        double efficiency = actionEfficiency(pokemon, "nightmare");
        double staminaPerSecond = actionCost(pokemon, "nightmare", config.nightmareStaminaPerSecond);
        if (!spendContinuous(pokemon, task, staminaPerSecond)) {
            send(player, name(entity) + "'s Nightmare Aura faded from exhaustion.");
            return false;
        }
        Object world = level(entity);
        // The radius never drops below 2 blocks. Particles are drawn within at most 5 blocks of
        // it, whatever the effect radius.
        double radius = Math.max(2.0, config.nightmareRadius * efficiency);
        if (tickCounter % 5L == 0L) {
            spawnNightmareParticles(world, entity, Math.min(5.0, radius));
        }
        // Effects pulse once every 20 ticks, while stamina and particles run every tick.
        if (tickCounter - task.lastActionTick < 20L) {
            return true;
        }
        task.lastActionTick = tickCounter;
        playAnimation(entity, "nightmare", List.of("nightmare", "darkpulse", "snarl", "special"));
        playWorldSound(world, entity, "minecraft:entity.enderman.stare", 0.85F, 1.35F, "HOSTILE");
        // Seconds are converted to ticks with a floor of 60 ticks. For example, 4 s at efficiency
        // 1.5 gives 120 ticks.
        int duration = Math.max(60, (int) Math.round(config.nightmareEffectSeconds * 20.0 * efficiency));
        int affected = 0;
        for (Object target : entities(world, entity, radius, candidate -> isNightmareTarget(player, entity, candidate))) {
            applyEffect(target, "WEAKNESS", duration, 0);
            applyEffect(target, "MOVEMENT_SLOWDOWN", duration, 0);
            applyEffect(target, "CONFUSION", duration, 0);
            frightenAway(target, entity, 8.0, 1.2);
            FieldCombatImpactExecutor.pushAway(target, entity, 0.12);
            affected++;
        }
        if (affected > 0) {
            // Particle count grows with the number of targets, 3 per target, capped at 24.
            spawnParticles(
                    world,
                    "SOUL",
                    x(entity),
                    y(entity) + 0.7,
                    z(entity),
                    Math.min(24, affected * 3),
                    radius * 0.35,
                    0.7,
                    radius * 0.35,
                    0.03
            );
            grantTutorial(player, "action_nightmare");
        }
        return true;
    }

    private boolean tickLight(Object player, Object entity, Object pokemon, StandaloneActionTasks.NativeTask task) throws Exception {
        return false;
    }

    private boolean castLight(Object player, Object entity, Object pokemon) throws Exception {
        double cost = poolFloorCost(pokemon, actionCost(pokemon, "light", config.lightStaminaCost), 0.15);
        if (!spend(pokemon, cost)) {
            send(player, name(entity) + " needs " + format(cost) + " stamina to create Light.");
            return false;
        }
        // The duration is at least 20 ticks even if the configured seconds are 0 or negative.
        int duration = Math.max(20, config.lightDurationSeconds * 20);
        applyEffect(player, "NIGHT_VISION", duration, 0);
        applyEffect(entity, "GLOWING", duration, 0);
        playAnimation(entity, "light", List.of("flash", "charge", "status", "special"));
        spawnParticles(level(entity), "ELECTRIC_SPARK", x(entity), y(entity) + 0.8, z(entity), 18, 0.45, 0.65, 0.45, 0.06);
        playSound(entity, "minecraft:block.beacon.activate", 0.7F, 1.3F);
        send(player, name(entity) + " illuminated the area for " + config.lightDurationSeconds + " seconds.");
        actionStatus(player, entity, pokemon, "Light " + config.lightDurationSeconds + "s");
        return true;
    }

    private boolean executeImmediate(Object player, Object entity, Object pokemon, String action) throws Exception {
        UUID pokemonId = CobblemonFieldAccess.uuid(pokemon);
        // "debuff enemy" shares the key and payload name "debuff". Every other action keys on its
        // own name.
        String cooldownAction = action.equals("buff") ? "buff"
                : action.equals("debuff enemy") ? "debuff" : action;
        ActionCooldownManager.Key actionKey = ActionCooldownManager.pokemon(cooldownAction, pokemonId);
        // Only buff, debuff and teleport are gated by a cooldown. Shift and light can be used back
        // to back.
        if ((action.equals("buff") || action.equals("debuff enemy") || action.equals("teleport")) && !cooldowns.ready(actionKey, tickCounter)) {
            long seconds = cooldowns.remainingSeconds(actionKey, tickCounter);
            send(player, name(entity) + " cannot use " + display(action) + " for " + seconds + " more second(s).");
            return false;
        }
        // The preview is built before casting so that the stamina spent and the cooldown committed
        // come from the same numbers. It exists only for buff and debuff.
        ActiveEffectPreview.Preview preview = switch (action) {
            case "buff" -> buffPreview(pokemon);
            case "debuff enemy" -> debuffPreview(pokemon);
            default -> null;
        };
        boolean success = switch (action) {
            case "buff" -> castBuff(player, entity, pokemon, preview);
            case "debuff enemy" -> castDebuff(player, entity, pokemon, preview);
            case "teleport" -> castTeleport(player, entity, pokemon);
            case "shift" -> castShift(player, entity, pokemon);
            case "light" -> castLight(player, entity, pokemon);
            default -> false;
        };
        if (success) {
            switch (action) {
                case "buff" -> grantTutorial(player, "action_buff");
                case "debuff enemy" -> grantTutorial(player, "action_debuff");
                case "teleport" -> grantTutorial(player, "action_teleport");
                case "shift" -> grantTutorial(player, "action_shift");
                case "light" -> grantTutorial(player, "action_light");
                default -> {
                }
            }
        }
        // Cooldowns are committed only on success, so a cast that fails for lack of a target or
        // stamina never starts one.
        if (success && preview != null) {
            cooldowns.commit(actionKey, tickCounter, preview.cooldownTicks());
            if (player instanceof ServerPlayer serverPlayer) {
                PacketDistributor.sendToPlayer(serverPlayer, new ActionCooldownPayload(
                        cooldownAction,
                        pokemonId.toString(),
                        ActionCooldownManager.secondsFromTicks(preview.cooldownTicks())
                ));
            }
        }
        // Teleport has no preview, so its cooldown is scaled here from action power and committed
        // separately.
        if (success && action.equals("teleport")) {
            int cooldownTicks = ActiveCooldownConfig.get().teleport.scaled(
                    FieldCombatProfiles.normalizedPower(progression.actionPower(pokemon))
            );
            cooldowns.commit(actionKey, tickCounter, cooldownTicks);
            if (player instanceof ServerPlayer serverPlayer) {
                PacketDistributor.sendToPlayer(serverPlayer, new ActionCooldownPayload(
                        "teleport",
                        pokemonId.toString(),
                        ActionCooldownManager.secondsFromTicks(cooldownTicks)
                ));
            }
        }
        return success;
    }

    private ActiveEffectPreview.Preview buffPreview(Object pokemon) throws Exception {
        double cost = poolFloorCost(
                pokemon,
                effectiveCost(pokemon, config.buffStaminaCost),
                1.0 / 3.0
        );
        return ActiveEffectPreview.buff(
                primaryTypeName(pokemon),
                progression.actionPower(pokemon),
                config.buffMinimumDurationSeconds,
                config.buffDurationSeconds,
                config.buffMaximumAmplifier,
                cost
        );
    }

    private ActiveEffectPreview.Preview debuffPreview(Object pokemon) throws Exception {
        double cost = poolFloorCost(pokemon, effectiveCost(pokemon, config.debuffStaminaCost), 0.20);
        return ActiveEffectPreview.debuff(
                primaryTypeName(pokemon),
                progression.actionPower(pokemon),
                cost
        );
    }

    private boolean castBuff(
            Object player,
            Object entity,
            Object pokemon,
            ActiveEffectPreview.Preview preview
    ) throws Exception {
        double cost = preview.stamina();
        if (!spend(pokemon, cost)) {
            send(player, name(entity) + " needs " + format(cost) + " stamina to Buff.");
            return false;
        }
        // Only the first effect of a buff preview is applied, and it goes to the player.
        ActiveEffectPreview.Effect effect = preview.effects().getFirst();
        // This rounds ticks up to whole seconds, so 41 ticks shows as 3 s. The minimum of 1 keeps
        // a zero duration from showing as 0.
        int durationSeconds = Math.max(1, (preview.durationTicks() + 19) / 20);
        applyEffect(player, effect.field(), preview.durationTicks(), effect.amplifier());
        playAnimation(entity, "buff", List.of("howl", "swordsdance", "status", "special"));
        playSound(entity, preview.sound(), 0.7F, 1.15F);
        spawnParticles(level(player), preview.particle(), x(player), y(player) + 1.0, z(player), 24, 0.55, 0.8, 0.55, 0.05);
        // The amplifier counts from 0, so amplifier 0 displays as level I.
        String levelText = " " + ActiveEffectPreview.roman(effect.amplifier() + 1);

        send(player, name(entity) + " granted " + effect.name() + levelText
                + " for " + durationSeconds + " seconds • -" + format(cost)
                + " stamina • " + ((preview.cooldownTicks() + 19) / 20) + "s cooldown.");
        return true;
    }

    private boolean castDebuff(
            Object player,
            Object entity,
            Object pokemon,
            ActiveEffectPreview.Preview preview
    ) throws Exception {
        // The target is found before stamina is spent, so nothing is charged when no creature is
        // near. The search radius is capped at 10 blocks. A live, valid mark (G) within it wins
        // over the nearest creature, as Attack reads the mark.
        double reach = Math.min(config.searchRadius, 10.0);
        PingEntityMark mark = pingCommands.mark(uuid(player));
        Object marked = mark != null && mark.active(dimensionId(level(entity)), tickCounter) ? entityByUuid(level(entity), mark.entityUuid()) : null;
        Object target = validAttackTarget(player, entity, marked, true) && distanceSquared(entity, marked) <= reach * reach
                ? marked : nearestEntity(level(entity), entity, reach, this::validCombatTarget);
        if (target == null) {
            send(player, "No valid creature is nearby to debuff.");
            return false;
        }
        double cost = preview.stamina();
        if (!spend(pokemon, cost)) {
            send(player, name(entity) + " needs " + format(cost) + " stamina to Debuff.");
            return false;
        }
        for (ActiveEffectPreview.Effect effect : preview.effects()) {
            applyEffect(target, effect.field(), preview.durationTicks(), effect.amplifier());
        }
        // Same round-up as the buff, but with no 1-second minimum.
        int durationSeconds = (preview.durationTicks() + 19) / 20;
        playAnimation(entity, "debuff", List.of("growl", "leer", "status", "special"));
        playSound(entity, "minecraft:entity.evoker.cast_spell", 0.7F, 0.85F);
        send(player, name(entity) + " debuffed " + name(target) + " for "
                + durationSeconds + " seconds • -" + format(cost)
                + " stamina • " + ((preview.cooldownTicks() + 19) / 20) + "s cooldown.");
        return true;
    }

    private boolean castTeleport(Object player, Object entity, Object pokemon) throws Exception {
        PingTarget ping = pingCommands.ping(uuid(player));
        // The ping must be in the player's current dimension. A ping in another dimension is
        // treated the same as having none.
        if (ping == null || !ping.dimension.equals(dimensionId(level(player)))) {
            send(player, "Press G while looking at a destination before teleporting.");
            return false;
        }
        double teleportEfficiency = actionEfficiency(pokemon, "teleport");
        // Distances are compared squared. At efficiency 0.5 the limit is 32 blocks, checked as
        // 1024 against the squared distance to the ping block's centre.
        double maxTeleportDistance = 64.0 * teleportEfficiency;
        if (distanceSquaredToPoint(player, ping.x + 0.5, ping.y + 0.5, ping.z + 0.5)
                > maxTeleportDistance * maxTeleportDistance) {
            send(player, name(entity) + " can only teleport about "
                    + Math.round(maxTeleportDistance) + " blocks" + (typeSlot(pokemon, "psychic") > 0 ? " because Psychic is its secondary type." : "."));
            return false;
        }
        PingTargetingRules.BlockDestination destination = PingTargetingRules.teleportDestination(
                ping.x,
                ping.y,
                ping.z,
                ping.direction
        );
        Object playerLevel = level(player);
        // The destination needs two passable blocks, one at the feet and one at the head.
        if (!isCollisionEmpty(playerLevel, destination.x(), destination.y(), destination.z())
                || !isCollisionEmpty(playerLevel, destination.x(), destination.y() + 1, destination.z())) {
            send(player, "Teleport destination is blocked.");
            return false;
        }
        double teleportCost = poolFloorCost(
                pokemon,
                actionCost(pokemon, "teleport", config.teleportStaminaCost),
                0.25
        );
        // Stamina is spent only after every check passes. If the move itself then fails, the same
        // amount is restored.
        if (!spend(pokemon, teleportCost)) {
            send(player, name(entity) + " needs " + format(teleportCost) + " stamina to teleport.");
            return false;
        }
        playAnimation(entity, "teleport", List.of("teleport", "psychic", "special"));
        playSound(entity, "minecraft:entity.enderman.teleport", 0.9F, 1.0F);
        spawnParticles(playerLevel, "PORTAL", x(player), y(player) + 1.0, z(player), 50, 0.5, 1.0, 0.5, 0.0);
        playSound(player, "minecraft:entity.enderman.teleport", 1.0F, 0.8F);
        // The player lands on the centre of the destination block.
        boolean moved = teleportPlayer(
                player,
                destination.x() + 0.5,
                destination.y(),
                destination.z() + 0.5
        );
        if (!moved) {
            restoreStamina(pokemon, teleportCost);
            send(player, "Teleport failed; stamina was refunded.");
            return false;
        }
        spawnParticles(playerLevel, "PORTAL", destination.x() + 0.5, destination.y() + 1.0, destination.z() + 0.5, 50, 0.5, 1.0, 0.5, 0.0);
        playSound(player, "minecraft:entity.enderman.teleport", 1.0F, 0.8F);
        send(player, name(entity) + " teleported you to the ping • -"
                + format(teleportCost) + " stamina.");
        return true;
    }


    private boolean castShift(Object player, Object entity, Object pokemon) throws Exception {
        UUID playerUuid = uuid(player);
        ActionCooldownManager.Key shiftKey = ActionCooldownManager.player("shift", playerUuid);
        // The cooldown is checked before any stamina is spent, so a cast refused for cooldown
        // costs nothing.
        if (!cooldowns.ready(shiftKey, tickCounter)) {
            long seconds = cooldowns.remainingSeconds(shiftKey, tickCounter);
            send(player, "Shift is on cooldown for " + seconds + " more second(s).");
            return false;
        }
        // The calculated cost passes through a pool floor with a one-third minimum share. The
        // result is the amount spend charges and the amount the message reports, so both always
        // agree.
        double cost = poolFloorCost(pokemon, actionCost(pokemon, "shift", config.shiftStaminaCost), 0.3333333333333333);
        if (!spend(pokemon, cost)) return false;
        playAnimation(entity, "shift", List.of("phantomforce", "shadowforce", "teleport", "special"));
        playSound(entity, "minecraft:block.portal.travel", 1.0F, 1.0F);
        int duration = ShiftBalanceRules.durationTicks(config.shiftDurationTicks, progression.actionPower(pokemon), actionEfficiency(pokemon, "shift"));
        applyEffect(player, "INVISIBILITY", duration, config.shiftInvisibilityAmplifier);
        applyEffect(player, "JUMP", duration, config.shiftJumpAmplifier);
        if (config.shiftSlowFalling) applyEffect(player, "SLOW_FALLING", duration, 0);
        applyEffect(player, "WEAKNESS", duration, config.shiftWeaknessAmplifier);
        applyEffect(player, "MOVEMENT_SPEED", duration, config.shiftSpeedAmplifier);
        int cooldownTicks = ActiveCooldownConfig.get().shift.scaled(FieldCombatProfiles.normalizedPower(progression.actionPower(pokemon)));
        // The cooldown is committed only after stamina was spent and every effect applied. A cast
        // that fails on stamina leaves no cooldown behind.
        cooldowns.commit(shiftKey, tickCounter, cooldownTicks);
        if (player instanceof ServerPlayer serverPlayer) {
            // Only a ServerPlayer gets the client cooldown payload. Other player objects still get
            // the server cooldown, just without the update.
            PacketDistributor.sendToPlayer(serverPlayer, new ActionCooldownPayload("shift", playerUuid.toString(), ActionCooldownManager.secondsFromTicks(cooldownTicks)));
        }
        // Duration is in ticks at 20 per second, so 200 ticks reads as 10 seconds, and 210 rounds
        // to 11.
        send(player, name(entity) + " shifted you into a ghostly state for " + Math.round(duration / 20.0) + " seconds • -" + format(cost) + " stamina.");
        return true;
    }


    private boolean teleportPlayer(Object player, double x, double y, double z) {
        try {
            Object serverLevel = invokeNoArgs(player, "serverLevel");
            float yRot = ((Number) invokeNoArgs(player, "getYRot")).floatValue();
            float xRot = ((Number) invokeNoArgs(player, "getXRot")).floatValue();
            for (Method method : player.getClass().getMethods()) {
                Class<?>[] p = method.getParameterTypes();
                // The first teleportTo taking (level, x, y, z, yaw, pitch) is used, with the
                // player's current rotation. Any failure here falls through to the generic
                // teleport.
                if (!method.getName().equals("teleportTo") || p.length != 6 || !p[0].isAssignableFrom(serverLevel.getClass())
                        || p[1] != double.class || p[2] != double.class || p[3] != double.class || p[4] != float.class || p[5] != float.class) continue;
                method.invoke(player, serverLevel, x, y, z, yRot, xRot);
                return true;
            }
        } catch (Throwable ignored) {
        }
        // Fallback: generic teleport, verified by the resulting horizontal position.
        try {
            teleport(player, x, y, z);
            // The fallback counts as success only if the player ends up within 1.5 blocks of the
            // target on both x and z. Height is not checked.
            return Math.abs(x(player) - x) < 1.5 && Math.abs(z(player) - z) < 1.5;
        } catch (Throwable ignored) {
            return false;
        }
    }


    private boolean isCollisionEmpty(Object level, int x, int y, int z) {
        try {
            Object pos = blockPos(x, y, z);
            Object state = findCompatibleOneArgMethod(level.getClass(), "getBlockState", pos).invoke(level, pos);
            // The block's collision shape is preferred. isAir is used only when no two-argument
            // getCollisionShape fits this level and position.
            for (Method method : state.getClass().getMethods()) {
                if (!method.getName().equals("getCollisionShape") || method.getParameterCount() != 2) continue;
                Class<?>[] p = method.getParameterTypes();
                if (!p[0].isAssignableFrom(level.getClass()) || !p[1].isAssignableFrom(pos.getClass())) continue;
                Object shape = method.invoke(state, level, pos);
                return Boolean.TRUE.equals(invokeNoArgs(shape, "isEmpty"));
            }
            return Boolean.TRUE.equals(invokeNoArgs(state, "isAir"));
        } catch (Throwable ignored) {
            // Any reflection failure counts as not empty, so an unreadable position is treated as
            // blocked.
            return false;
        }
    }


    private List<Object> resolveTargets(Object player, String scope, String action) throws Exception {
        List<Object> result = new ArrayList<>();
        UUID exact = null;
        // "all" and "auto" match in any case. Any other scope is read as an entity UUID. A scope
        // that is not a valid UUID leaves exact null and behaves like "all".
        if (!scope.equalsIgnoreCase("all") && !scope.equalsIgnoreCase("auto")) {
            try {
                exact = UUID.fromString(scope);
            } catch (IllegalArgumentException ignored) {
            }
        }
        for (Object pokemon : playerParty(player)) {
            if (pokemon == null) continue;
            Object entity = invokeNoArgs(pokemon, "getEntity");
            if (entity == null || !sameLevel(player, entity) || exact != null && !exact.equals(uuid(entity))) continue;
            boolean correctType = eligible(pokemon, action);
            // Conditions this method does not check are passed as true, and the required stamina
            // is 0.0. The filter rejects only wrong type, fainted, exhausted (except for idle) or
            // battle-locked Pokémon, and low current stamina.
            ActionEligibilityRules.Inputs eligibility = new ActionEligibilityRules.Inputs(true, true, true, true, correctType, invokeBoolean(pokemon, "isFainted"),
                    PokemonStaminaAccess.exhausted(pokemon) && !action.equals("idle"),
                    SurvivalActionBridge.isRestingBattleLocked(uuid(entity)), true, stamina(pokemon), 0.0, true);
            if (!ActionEligibilityRules.eligible(eligibility)) continue;
            // The trust check runs only for ServerPlayer callers and only for actions that require
            // trust.
            if (TrustActionRules.requiresTrust(action)
                    && player instanceof ServerPlayer serverPlayer
                    && !TemperTrustManager.validate(serverPlayer, entity, pokemon, tickCounter)) continue;
            result.add(entity);
        }
        // Targets are sorted nearest first. A distance that cannot be read sorts last instead of
        // aborting the sort.
        result.sort(Comparator.comparingDouble(entity -> {
            try {
                return distanceSquared(player, entity);
            } catch (Throwable ignored) {
                return Double.MAX_VALUE;
            }
        }));
        // "auto" keeps only the nearest eligible target. An empty result stays empty.
        if (scope.equalsIgnoreCase("auto") && !result.isEmpty()) return List.of(result.get(0));
        return result;
    }


    private boolean eligible(Object pokemon, String action) throws Exception {
        Optional<ActionDefinition> definition = ActionDefinitions.find(action);
        // Capability-based definitions decide eligibility directly, except CHOP_TREES. "tree chop"
        // then uses the woodcutting species list, and everything else falls back to type rules.
        if (definition.isPresent() && definition.get().capability() != FieldCapability.CHOP_TREES) {
            return PokemonCapabilityResolver.has(pokemon, definition.get().capability());
        }
        if (action.equals("tree chop")) return woodcutting.capable(CobblemonFieldAccess.speciesId(pokemon));
        String expected = expectedType(action);
        return StandaloneActionTypeRules.typeEligible(action, CobblemonFieldAccess.types(pokemon), expected);
    }


    private int stopScope(Object player, String scope) throws Exception {
        UUID exact = null;
        if (!scope.equalsIgnoreCase("all") && !scope.equalsIgnoreCase("auto")) {
            try {
                exact = UUID.fromString(scope);
            } catch (IllegalArgumentException ignored) {
            }
        }
        int count = 0;
        for (Object pokemon : playerParty(player)) {
            if (pokemon == null) continue;
            Object entity = invokeNoArgs(pokemon, "getEntity");
            if (entity == null) continue;
            UUID id = uuid(entity);
            if (exact != null && !exact.equals(id)) continue;
            // Carried items are released before the removed task is counted. One Pokémon can add
            // up to four to the count: task, harvest, search and movement command.
            StandaloneActionTasks.NativeTask removed = tasks.remove(id);
            if (removed != null) {
                releaseCarriedItems(removed, level(entity), entity);
                count++;
            }
            if (woodcuttingJobs.stopHarvest(id) != null) count++;
            if (woodcuttingJobs.stopSearch(id) != null) count++;
            if (movementCommands.remove(id) != null) count++;
            // Ping following and navigation are stopped for every matched Pokémon but never
            // counted.
            pingCommands.stopFollowing(id);
            stopNavigation(entity);
        }
        return count;
    }


    private boolean isImmediate(String action) {
        return StandaloneActionProgressionRules.isImmediate(action);
    }


    private double startingRequirement(Object player, Object entity, Object pokemon, String action) throws Exception {
        return switch (action) {
            case "cook" -> actionCost(pokemon, action, config.cookStaminaPerItem);
            case "teleport" -> actionCost(pokemon, action, config.teleportStaminaCost);
            case "shift" -> actionCost(pokemon, action, config.shiftStaminaCost);
            // Attack passes false and a proficiency of 0.0, then goes through effectiveCost.
            // Protect passes true with its protection proficiency and is returned as computed.
            case "attack" -> effectiveCost(pokemon,
                    FieldCombatStaminaRules.startingBase(
                            false,
                            config.attackStaminaPerHit,
                            config.attackStaminaPerSecond,
                            config.guardStaminaPerHit,
                            config.guardStaminaPerSecond,
                            0.0));
            case "protect" -> FieldCombatStaminaRules.startingBase(
                    true,
                    config.attackStaminaPerHit,
                    config.attackStaminaPerSecond,
                    config.guardStaminaPerHit,
                    config.guardStaminaPerSecond,
                    normalizedRoleProficiency(pokemon, FieldRole.PROTECTION));
            case "repair" -> plannedRepairCost(entity, pokemon);
            // Fill water scales its configured cost by the water-work stamina multiplier instead
            // of going through actionCost.
            case "fill water" -> config.fillWaterStaminaPerAction
                    * processingStaminaMultiplier(pokemon, FieldRole.WATER_WORK);
            case "water breathing" -> actionCost(pokemon, action, config.waterBreathingStaminaCost);
            case "grow" -> actionCost(pokemon, action, config.growStaminaCost);
            case "harvest" -> actionCost(pokemon, action, FieldProgressionConfig.get().harvestStaminaPerCrop);
            // These three actions cost nothing while stamina is disabled.
            case "stamina recovery" -> bridgeConfig.staminaEnabled() ? staminaRecoveryValues(pokemon).cost() : 0.0;
            case "cleanse" -> bridgeConfig.staminaEnabled() ? cleanseBaseStamina(pokemon, FieldProgressionConfig.get()) : 0.0;
            case "freeze" -> bridgeConfig.staminaEnabled() ? FieldProgressionConfig.get().freezeStaminaPerItem : 0.0;
            // An action with no listed case requires 0.5.
            default -> 0.5;
        };
    }


    private double plannedRepairCost(Object entity, Object pokemon) {
        try {
            Object item = nearestEntity(level(entity), entity, config.searchRadius, this::isRepairableItemEntity);
            // With no repairable item within the search radius, or on any failure, the planned
            // cost is 0.0.
            if (item == null) return 0.0;
            Object stack = invokeNoArgs(item, "getItem");
            int damage = ((Number) invokeNoArgs(stack, "getDamageValue")).intValue();
            return RepairStaminaRules.cycleCost(damage, config.repairDurabilityPerCycle, normalizedRoleProficiency(pokemon, FieldRole.SMITHING));
        } catch (Throwable ignored) {
            return 0.0;
        }
    }


    int randomFishWait(Object pokemon) {
        try {
            return CollectionJobService.fishingWaitTicks(
                    config.fishMinimumWaitTicks,
                    config.fishMaximumWaitTicks,
                    normalizedRoleProficiency(pokemon, FieldRole.FISHING),
                    progression.fishingMaximumSpeedMultiplier(),
                    actionEfficiency(pokemon, "fish"));
        } catch (Throwable ignored) {
            // On failure the wait is the configured minimum, but never below 20 ticks (one
            // second).
            return Math.max(20, config.fishMinimumWaitTicks);
        }
    }


    private String expectedType(String action) {
        return StandaloneActionProgressionRules.requiredType(action);
    }


    private String primaryTypeName(Object pokemon) throws Exception {
        List<String> types = CobblemonFieldAccess.types(pokemon);
        // A Pokémon with no types is treated as "normal".
        return types.isEmpty() ? "normal" : types.getFirst();
    }


    private int typeSlot(Object pokemon, String expected) throws Exception {
        return StandaloneActionTypeRules.typeSlot(CobblemonFieldAccess.types(pokemon), expected);
    }


    double actionEfficiency(Object pokemon, String action) throws Exception {
        String expected = expectedType(action);
        // An action with no required type runs at full efficiency, 1.0.
        if (expected == null) return 1.0;
        return StandaloneActionTypeRules.efficiency(action,
                CobblemonFieldAccess.types(pokemon),
                expected,
                config.secondaryTypeEfficiencyMultiplier,
                masteryEffectiveness(pokemon, action));
    }

    private double processingSpeedMultiplier(Object pokemon, FieldRole role) {
        return ProcessingProgressionRules.speed(normalizedRoleProficiency(pokemon, role), 0.15);
    }

    private double processingStaminaMultiplier(Object pokemon, FieldRole role) {
        return ProcessingProgressionRules.stamina(normalizedRoleProficiency(pokemon, role), 0.15);
    }


    double normalizedRoleProficiency(Object pokemon, FieldRole role) {
        try {
            Object entity = CobblemonFieldAccess.entity(pokemon);
            // A Pokémon without a spawned entity is scored at game time 0. Any failure yields a
            // proficiency of 0.0.
            long gameTime = entity == null ? 0L : ((Number) invokeNoArgs(level(entity), "getGameTime")).longValue();
            return FieldSkillScaling.individual(pokemon, role, gameTime);
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    private int cleanseCooldownTicks(Object pokemon) throws Exception {
        // A fairy type in any slot scales the cleanse cooldown by preservation. Every other type
        // uses alchemy.
        FieldRole role = typeSlot(pokemon, "fairy") >= 0 ? FieldRole.PRESERVATION : FieldRole.ALCHEMY;
        return ActiveCooldownConfig.get().cleanse.scaled(normalizedRoleProficiency(pokemon, role));
    }


    double rawRoleProficiency(Object pokemon, FieldRole role) {
        try {
            Object entity = CobblemonFieldAccess.entity(pokemon);
            long gameTime = entity == null ? 0L : ((Number) invokeNoArgs(level(entity), "getGameTime")).longValue();
            FieldContribution contribution = ProfessionEngine.contribution(pokemon, role, gameTime);
            // A missing contribution counts as 0.0, and negative values are clamped to 0.0.
            return contribution == null ? 0.0 : Math.max(0.0, contribution.conditionedBeforeTeam());
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    private double woodcuttingUtilityPower(Object pokemon, long gameTime) {
        double power = progression.actionPower(pokemon);
        FieldContribution contribution = ProfessionEngine.contribution(pokemon, FieldRole.LOGGING, gameTime);
        return DestructiveJobService.woodcuttingUtilityPower(power, contribution);
    }


    double actionCost(Object pokemon, String action, double base) throws Exception {
        FieldMastery.Type mastery = StandaloneActionProgressionRules.masteryType(action);
        return StandaloneActionCostCalculator.action(pokemon,
                action,
                expectedType(action),
                base,
                config.secondaryTypeStaminaMultiplier,
                mastery == null ? 1.0 : FieldMastery.staminaMultiplier(pokemon, mastery),
                bridgeConfig.staminaEnabled());
    }


    private static double masteryEffectiveness(Object pokemon, String action) {
        FieldMastery.Type type = StandaloneActionProgressionRules.masteryType(action);
        return type == null ? 1.0 : FieldMastery.effectiveness(pokemon, type);
    }

    private double effectiveCost(Object pokemon, double base) throws Exception {
        return StandaloneActionCostCalculator.effective(pokemon, base, bridgeConfig.staminaEnabled());
    }

    private double poolFloorCost(Object pokemon, double calculatedCost, double minimumShare) throws Exception {
        return StandaloneActionCostCalculator.withPoolFloor(pokemon, calculatedCost, minimumShare, bridgeConfig.staminaEnabled());
    }


    private double maximumStamina(Object pokemon) throws Exception {
        return PokemonStaminaAccess.maximum(pokemon);
    }


    double stamina(Object pokemon) throws Exception {
        // While stamina is disabled, the maximum is reported, so eligibility and affordability
        // checks always see a full pool.
        if (!bridgeConfig.staminaEnabled()) return maximumStamina(pokemon);
        return PokemonStaminaAccess.current(pokemon);
    }


    void setStamina(Object pokemon, double value) throws Exception {
        PokemonStaminaAccess.setFromAction(pokemon, value);
    }


    boolean spend(Object pokemon, double amount) throws Exception {
        // A disabled stamina system or a non-positive amount succeeds without changing anything.
        if (!bridgeConfig.staminaEnabled() || amount <= 0.0) return true;
        double current = stamina(pokemon);
        // Affordability is checked before deducting, so a refused spend leaves stamina untouched.
        if (!ActionCostRules.canAfford(current, amount)) { staminaRefusals++; return false; }
        setStamina(pokemon, current - amount);
        return true;
    }


    private void restoreStamina(Object pokemon, double amount) throws Exception {
        // Restoring while stamina is disabled, or with a non-positive amount, does nothing.
        if (!bridgeConfig.staminaEnabled() || amount <= 0.0) return;
        setStamina(pokemon, stamina(pokemon) + amount);
    }

  /**
   * Works out what a dropped stack becomes when cooked, or null if nothing. Purification is
   * checked first, so a water container becomes its purified form instead of going through
   * smelting recipes.
   */
  private Object cookingResult(Object level, Object inputStack) {
    if (inputStack == null) {
      return null;
    }
    try {
      Object purification = purificationResult(level, inputStack);
      if (purification != null) {
        return purification;
      }
      // A potion that did not purify stops here and never reaches the recipe lookup or the
      // raw-food table.
      if ("minecraft:potion".equals(itemId(inputStack))) {
        return null;
      }
      Class<?> inputClass = Class.forName("net.minecraft.world.item.crafting.SingleRecipeInput");
      Object input = inputClass.getConstructor(Class.forName("net.minecraft.world.item.ItemStack"))
          .newInstance(copyStackWithCount(inputStack, 1));
      Object manager = invokeNoArgs(level, "getRecipeManager");
      Class<?> recipeTypeClass = Class.forName("net.minecraft.world.item.crafting.RecipeType");

      // The three recipe types are tried in this order, and the first match wins. A food with both
      // a smelting and a smoking recipe takes the smelting result.
      for (String field : List.of("SMELTING", "SMOKING", "CAMPFIRE_COOKING")) {
        Object type = recipeTypeClass.getField(field).get(null);
        Object optional = null;
        for (Method method : manager.getClass().getMethods()) {
          // Several three-argument getRecipeFor overloads may exist. An IllegalArgumentException
          // only means this overload rejected the arguments, so the next one is tried.
          if (method.getName().equals("getRecipeFor") && method.getParameterCount() == 3) {
            try {
              optional = method.invoke(manager, type, input, level);
              break;
            } catch (IllegalArgumentException ignored) {
            }
          }
        }
        if (optional instanceof Optional<?> opt && !opt.isEmpty()) {
          Object holder = opt.get();
          Object recipe = invokeNoArgs(holder, "value");
          Object access = invokeNoArgs(level, "registryAccess");
          Object result = null;
          for (Method method : recipe.getClass().getMethods()) {
            if (method.getName().equals("assemble") && method.getParameterCount() == 2) {
              try {
                result = method.invoke(recipe, input, access);
                break;
              } catch (Throwable ignored) {
              }
            }
          }
          // If no assemble overload gave a result, the recipe's stored result item is used
          // instead.
          if (result == null) {
            try {
              result = findCompatibleOneArgMethod(recipe.getClass(), "getResultItem", access).invoke(recipe, access);
            } catch (Throwable ignored) {
            }
          }
          if (result != null && !isEmptyStack(result)) {
            // The result count is never below 1. A reported count of 0 still yields one item.
            return copyStackWithCount(result, Math.max(1, stackCount(result)));
          }
        }
      }
    } catch (Throwable ignored) {
    }
    // Reached when any reflective step fails or no recipe matched. Only these raw foods still
    // cook.
    String fallbackId = switch (itemId(inputStack)) {
      case "minecraft:beef" -> "minecraft:cooked_beef";
      case "minecraft:chicken" -> "minecraft:cooked_chicken";
      case "minecraft:porkchop" -> "minecraft:cooked_porkchop";
      case "minecraft:mutton" -> "minecraft:cooked_mutton";
      case "minecraft:rabbit" -> "minecraft:cooked_rabbit";
      case "minecraft:cod" -> "minecraft:cooked_cod";
      case "minecraft:salmon" -> "minecraft:cooked_salmon";
      case "minecraft:potato" -> "minecraft:baked_potato";
      case "minecraft:kelp" -> "minecraft:dried_kelp";
      default -> null;
    };
    return fallbackId == null ? null : createItemStackById(fallbackId, 1);
  }

  /**
   * Ground items qualify if they have a cooking result or are frozen or thawing food. Cold food
   * counts even when no recipe exists, so that its cold state can be cleared.
   */
  private boolean isCookTarget(Object level, Object itemEntity) {
    if (!isItemEntity(itemEntity)) {
      return false;
    }
    try {
      Object stack = invokeNoArgs(itemEntity, "getItem");
      return cookingResult(level, stack) != null || isColdPreservedFood(stack);
    } catch (Throwable ignored) {
      return false;
    }
  }

  private boolean isColdPreservedFood(Object stack) {
    if (stack instanceof ItemStack itemStack) {
      String state = FoodSpoilIntegration.stateName(itemStack);
      return "FROZEN".equals(state) || "THAWING".equals(state);
    }
    return false;
  }

  private boolean clearCookColdState(Object stack, Object level) {
    if (!(stack instanceof ItemStack itemStack) || !(level instanceof Level world)
        || !isColdPreservedFood(itemStack)) {
      return false;
    }
    try {
      long gameTime = ((Number) invokeNoArgs(level, "getGameTime")).longValue();
      return FoodSpoilIntegration.clearColdState(itemStack, world, gameTime);
    } catch (Throwable ignored) {
      return false;
    }
  }

  private boolean isFillableWaterContainerEntity(Object level, Object entity) {
    try {
      return isItemEntity(entity) && isFillableWaterContainer(level, invokeNoArgs(entity, "getItem"));
    } catch (Throwable ignored) {
      return false;
    }
  }

  private boolean isFillableWaterContainer(Object level, Object stack) {
    if (stack == null || isEmptyStack(stack)) {
      return false;
    }
    String id = itemId(stack);
    if (WaterContainerRules.isVanillaFillable(id)) {
      return true;
    }
    return canFillLsoCanteenOrdinarily(stack, level);
  }

  private Object filledWaterContainerResult(Object level, Object input) throws Exception {
    if (input == null || isEmptyStack(input)) {
      return null;
    }
    String id = itemId(input);
    String vanillaResult = WaterContainerRules.vanillaFilledResultId(id);
    // A vanilla potion result must carry water contents, so it is built separately rather than as
    // a plain item.
    if ("minecraft:potion".equals(vanillaResult)) {
      return createWaterPotionStack(level);
    }
    if (vanillaResult != null) {
      return createItemStackById(vanillaResult, 1);
    }
    if (isLsoCanteenStack(input) && canFillLsoCanteenOrdinarily(input, level)) {
      Object result = copyStackWithCount(input, 1);
      // Fills one charge per pass until the canteen reports full. A failed charge returns null, so
      // a stack that still reports fillable cannot loop forever.
      while (canFillLsoCanteenOrdinarily(result, level)) {
        if (!fillLsoCanteenOneOrdinaryCharge(result, level)) {
          return null;
        }
      }
      return result;
    }
    return null;
  }

  private boolean isLsoCanteenStack(Object stack) {
    try {
      Object item = invokeNoArgs(stack, "getItem");
      return Class.forName("sfiomn.legendarysurvivaloverhaul.common.items.drink.CanteenItem")
          .isInstance(item);
    } catch (Throwable ignored) {
      return false;
    }
  }

  private boolean isTanCanteenStack(Object stack) {
    return ToughAsNailsWaterRules.isCanteen(itemId(stack));
  }

  private boolean isPurifiableCanteenStack(Object stack) {
    return isLsoCanteenStack(stack) || isTanCanteenStack(stack);
  }

  private String tanPurificationResultId(Object stack) {
    return ToughAsNailsWaterRules.resultId(itemId(stack));
  }

  /**
   * Returns 0 when the lookup fails.
   */
  private int lsoCanteenCapacity(Object stack) {
    try {
      Class<?> thirst = Class.forName("sfiomn.legendarysurvivaloverhaul.api.thirst.ThirstUtil");
      return ((Number) thirst.getMethod("getCapacityTag", Class.forName("net.minecraft.world.item.ItemStack"))
          .invoke(null, stack)).intValue();
    } catch (Throwable ignored) {
      return 0;
    }
  }

  /**
   * Returns an empty string when the lookup fails or the tag is null.
   */
  private String lsoHydrationType(Object stack) {
    try {
      Class<?> thirst = Class.forName("sfiomn.legendarysurvivaloverhaul.api.thirst.ThirstUtil");
      Object value = thirst.getMethod("getHydrationEnumTag", Class.forName("net.minecraft.world.item.ItemStack"))
          .invoke(null, stack);
      return value == null ? "" : String.valueOf(value);
    } catch (Throwable ignored) {
      return "";
    }
  }

  private int lsoCanteenMaximum(Object stack, Object level) {
    try {
      Object item = invokeNoArgs(stack, "getItem");
      for (Method method : item.getClass().getMethods()) {
        // The two-argument getMaxCapacity(stack, level) is preferred. The no-argument form is the
        // fallback. Any failure gives 0.
        if (method.getName().equals("getMaxCapacity") && method.getParameterCount() == 2) {
          try {
            return ((Number) method.invoke(item, stack, level)).intValue();
          } catch (IllegalArgumentException ignored) {
          }
        }
      }
      return ((Number) invokeNoArgs(item, "getMaxCapacity")).intValue();
    } catch (Throwable ignored) {
      return 0;
    }
  }

  private boolean canFillLsoCanteenOrdinarily(Object stack, Object level) {
    if (!isLsoCanteenStack(stack)) {
      return false;
    }
    return WaterContainerRules.canFillLegendaryCanteen(
        lsoCanteenCapacity(stack), lsoCanteenMaximum(stack, level), lsoHydrationType(stack));
  }

  private boolean fillLsoCanteenOneOrdinaryCharge(Object stack, Object level) {
    try {
      if (!canFillLsoCanteenOrdinarily(stack, level)) {
        return false;
      }
      Class<?> stackClass = Class.forName("net.minecraft.world.item.ItemStack");
      Class<?> thirst = Class.forName("sfiomn.legendarysurvivaloverhaul.api.thirst.ThirstUtil");
      Class<?> hydration = Class.forName("sfiomn.legendarysurvivaloverhaul.api.thirst.HydrationEnum");
      int capacity = lsoCanteenCapacity(stack);
      int maximum = lsoCanteenMaximum(stack, level);
      thirst.getMethod("setCapacityTag", stackClass, int.class)
          .invoke(null, stack, Math.min(maximum, capacity + 1));
      // Filling always resets the hydration type to NORMAL, so a filled canteen holds ordinary
      // water whatever it held before.
      Object normal = hydration.getField("NORMAL").get(null);
      thirst.getMethod("setHydrationEnumTag", stackClass, hydration).invoke(null, stack, normal);
      return true;
    } catch (Throwable error) {
      System.err.println("[Cobblemon Survival] Could not fill an LSO canteen.");
      error.printStackTrace();
      return false;
    }
  }

  /**
   * Checks LSO canteens first, then TAN canteens, and only then plain water bottles.
   */
  private boolean isPurifiableWaterContainer(Object stack) {
    if (stack == null || isEmptyStack(stack)) {
      return false;
    }
    if (isLsoCanteenStack(stack)) {
      return WaterContainerRules.canPurifyLegendaryCanteen(lsoCanteenCapacity(stack), lsoHydrationType(stack));
    }
    if (isTanCanteenStack(stack)) {
      return tanPurificationResultId(stack) != null;
    }
    return isWaterPotionStack(stack);
  }

  private Object purificationResult(Object level, Object stack) {
    try {
      if (isLsoCanteenStack(stack)) {
        if (!isPurifiableWaterContainer(stack)) {
          return null;
        }
        // Only the one-item copy is marked PURIFIED.
        Object copy = copyStackWithCount(stack, 1);
        Class<?> stackClass = Class.forName("net.minecraft.world.item.ItemStack");
        Class<?> thirst = Class.forName("sfiomn.legendarysurvivaloverhaul.api.thirst.ThirstUtil");
        Class<?> hydration = Class.forName("sfiomn.legendarysurvivaloverhaul.api.thirst.HydrationEnum");
        Object purified = hydration.getField("PURIFIED").get(null);
        thirst.getMethod("setHydrationEnumTag", stackClass, hydration).invoke(null, copy, purified);
        return copy;
      }
      String tanResult = tanPurificationResultId(stack);
      if (tanResult != null) {
        return createItemStackById(tanResult, 1);
      }
      if (!isWaterPotionStack(stack)) {
        return null;
      }
      // Which purified bottle a water bottle becomes depends on which of the two survival mods are
      // loaded. A null id means no purification.
      String resultId = WaterContainerRules.purifiedBottleResultId(
          ModList.get().isLoaded("legendarysurvivaloverhaul"),
          ModList.get().isLoaded("toughasnails"));
      return resultId == null ? null : createItemStackById(resultId, 1);
    } catch (Throwable error) {
      System.err.println("[Cobblemon Survival] Could not purify the dropped water container.");
      error.printStackTrace();
      return null;
    }
  }

  private boolean isWaterPotionStack(Object stack) {
    if (!"minecraft:potion".equals(itemId(stack))) {
      return false;
    }
    try {
      Object componentType = Class.forName("net.minecraft.core.component.DataComponents")
          .getField("POTION_CONTENTS").get(null);
      Object contents = findCompatibleOneArgMethod(stack.getClass(), "get", componentType)
          .invoke(stack, componentType);
      if (contents == null) {
        return false;
      }
      // Matches on the component's text: either the full water id or "water" as a whole word. If
      // neither matches, the potion holder's own text is checked.
      String serialized = String.valueOf(contents).toLowerCase(Locale.ROOT);
      if (serialized.contains("minecraft:water")
          || serialized.matches(".*\\bwater\\b.*")) {
        return true;
      }
      try {
        Object optional = invokeNoArgs(contents, "potion");
        if (optional instanceof Optional<?> value && value.isPresent()) {
          String holder = String.valueOf(value.get()).toLowerCase(Locale.ROOT);
          return holder.contains("minecraft:water");
        }
      } catch (Throwable ignored) {
      }
    } catch (Throwable ignored) {
    }
    return false;
  }

  private Object createWaterPotionStack(Object level) {
    try {
      Object potionItem = registryItem("minecraft:potion");
      if (potionItem == null) {
        return null;
      }
      Object water = Class.forName("net.minecraft.world.item.alchemy.Potions")
          .getField("WATER").get(null);
      Object holder = water;
      // When the WATER field holds a ResourceKey, it is resolved to a holder through the level's
      // potion registry before use.
      if (water.getClass().getName().contains("ResourceKey")) {
        Object access = invokeNoArgs(level, "registryAccess");
        Object potionRegistry = Class.forName("net.minecraft.core.registries.Registries")
            .getField("POTION").get(null);
        Object lookup = findCompatibleOneArgMethod(access.getClass(), "lookupOrThrow", potionRegistry)
            .invoke(access, potionRegistry);
        holder = findCompatibleOneArgMethod(lookup.getClass(), "getOrThrow", water)
            .invoke(lookup, water);
      }
      Class<?> contentsClass = Class.forName("net.minecraft.world.item.alchemy.PotionContents");
      // The static two-argument createItemStack is tried first. If none accepts the arguments, the
      // contents component is set on a plain potion stack.
      for (Method method : contentsClass.getMethods()) {
        if (Modifier.isStatic(method.getModifiers())
            && method.getName().equals("createItemStack") && method.getParameterCount() == 2) {
          try {
            return method.invoke(null, potionItem, holder);
          } catch (IllegalArgumentException ignored) {
          }
        }
      }
      Object stack = createItemStackById("minecraft:potion", 1);
      Object empty = contentsClass.getField("EMPTY").get(null);
      Object contents = findCompatibleOneArgMethod(empty.getClass(), "withPotion", holder)
          .invoke(empty, holder);
      Object componentType = Class.forName("net.minecraft.core.component.DataComponents")
          .getField("POTION_CONTENTS").get(null);
      for (Method method : stack.getClass().getMethods()) {
        if (method.getName().equals("set") && method.getParameterCount() == 2) {
          try {
            method.invoke(stack, componentType, contents);
            return stack;
          } catch (IllegalArgumentException ignored) {
          }
        }
      }
    } catch (Throwable error) {
      System.err.println("[Cobblemon Survival] Could not create an ordinary water bottle.");
      error.printStackTrace();
    }
    return null;
  }

  /**
   * Returns null when the id cannot be looked up.
   */
  private Object registryItem(String id) {
    try {
      Object registry = Class.forName("net.minecraft.core.registries.BuiltInRegistries")
          .getField("ITEM").get(null);
      Object location = resourceLocation(id);
      return findCompatibleOneArgMethod(registry.getClass(), "get", location).invoke(registry, location);
    } catch (Throwable ignored) {
      return null;
    }
  }

  private Object createItemStackById(String id, int count) {
    try {
      Object item = registryItem(id);
      if (item == null) {
        return null;
      }
      Class<?> stackClass = Class.forName("net.minecraft.world.item.ItemStack");
      // Uses the first public one-argument constructor whose parameter type accepts the item, then
      // applies the count.
      for (Constructor<?> constructor : stackClass.getConstructors()) {
        if (constructor.getParameterCount() == 1) {
          Class<?> parameter = constructor.getParameterTypes()[0];
          if (parameter.isAssignableFrom(item.getClass())) {
            Object stack = constructor.newInstance(item);
            stack.getClass().getMethod("setCount", int.class).invoke(stack, count);
            return stack;
          }
        }
      }
    } catch (Throwable ignored) {
    }
    return null;
  }

  /**
   * Returns the growable block closest to the entity by squared distance, or null if there is
   * none. The box spans radius blocks sideways, 3 below and 4 above. Radius 2 checks 5 × 5 × 8 =
   * 200 positions. Ties keep the first block found.
   */
  private int[] findGrowable(Object level, Object entity, int radius) throws Exception {
    // Flooring maps negative coordinates to the right block: -0.5 becomes -1, not 0.
    int ex = (int) Math.floor(x(entity));
    int ey = (int) Math.floor(y(entity));
    int ez = (int) Math.floor(z(entity));
    int[] best = null;
    double bestDistance = Double.MAX_VALUE;
    for (int dx = -radius; dx <= radius; dx++) {
      for (int dz = -radius; dz <= radius; dz++) {
        for (int dy = -3; dy <= 4; dy++) {
          if (isGrowable(level, ex + dx, ey + dy, ez + dz)) {
            double d = (dx * dx) + (dy * dy) + (dz * dz);
            if (d < bestDistance) {
              bestDistance = d;
              best = new int[] {ex + dx, ey + dy, ez + dz};
            }
          }
        }
      }
    }
    return best;
  }

  /**
   * A block counts only if it is bonemealable and its first three-argument isValidBonemealTarget
   * returns true.
   */
  private boolean isGrowable(Object level, int x, int y, int z) {
    try {
      Object pos = blockPos(x, y, z);
      Object state = findCompatibleOneArgMethod(level.getClass(), "getBlockState", pos).invoke(level, pos);
      Object block = invokeNoArgs(state, "getBlock");
      Class<?> bonemealable = Class.forName("net.minecraft.world.level.block.BonemealableBlock");
      if (!bonemealable.isInstance(block)) {
        return false;
      }
      for (Method method : block.getClass().getMethods()) {
        if (method.getName().equals("isValidBonemealTarget") && method.getParameterCount() == 3) {
          return Boolean.TRUE.equals(method.invoke(block, level, pos, state));
        }
      }
    } catch (Throwable ignored) {
    }
    return false;
  }

  private int performBonemealArea(Object level, Object player, int centerX, int centerY, int centerZ, int radius) {
    int grown = 0;
    // Each column tries the same level, then one above, then one below.
    int[] verticalOffsets = {0, 1, -1};
    for (int dx = -radius; dx <= radius; dx++) {
      for (int dz = -radius; dz <= radius; dz++) {
        for (int dy : verticalOffsets) {
          int x = centerX + dx;
          int y = centerY + dy;
          int z = centerZ + dz;
          if (!isGrowable(level, x, y, z)) {
            continue;
          }
          if (performBonemeal(level, player, x, y, z)) {
            grown++;
          }
          // Each column is handled once. After the first growable block, the scan moves to the
          // next column even if bonemeal failed. Radius 1 gives at most 9 grown blocks.
          break;
        }
      }
    }
    return grown;
  }

  private boolean performBonemeal(Object level, Object player, int x, int y, int z) {
    try {
      Object pos = blockPos(x, y, z);
      Object state = findCompatibleOneArgMethod(level.getClass(), "getBlockState", pos).invoke(level, pos);
      // The event is posted only when every object has its server-side type. A cancelled event
      // stops the growth. Other levels skip the event.
      if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer
          && pos instanceof BlockPos blockPos && state instanceof BlockState blockState) {
        BonemealEvent event = new BonemealEvent(
            serverPlayer, serverLevel, blockPos, blockState, new ItemStack(Items.BONE_MEAL));
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) {
          return false;
        }
      }
      Object block = invokeNoArgs(state, "getBlock");
      Object random = invokeNoArgs(level, "getRandom");
      for (Method method : block.getClass().getMethods()) {
        if (method.getName().equals("performBonemeal") && method.getParameterCount() == 4) {
          method.invoke(block, level, random, pos, state);
          // Returns true once the block's performBonemeal has run, whatever it changed.
          return true;
        }
      }
    } catch (Throwable ignored) {
    }
    return false;
  }

  boolean isWater(Object level, int x, int y, int z) {
    try {
      Object pos = blockPos(x, y, z);
      Object state = findCompatibleOneArgMethod(level.getClass(), "getBlockState", pos).invoke(level, pos);
      String id = blockId(invokeNoArgs(state, "getBlock"));
      // Any block whose id contains "water" counts, before the fluid state is checked.
      if (id.equals("minecraft:water") || id.contains("water")) {
        return true;
      }
      Object fluid = findCompatibleOneArgMethod(level.getClass(), "getFluidState", pos).invoke(level, pos);
      // An empty fluid state is never water.
      if (Boolean.TRUE.equals(invokeNoArgs(fluid, "isEmpty"))) {
        return false;
      }
      String fluidText = String.valueOf(fluid).toLowerCase(Locale.ROOT);
      return fluidText.contains("water");
    } catch (Throwable ignored) {
      return false;
    }
  }

  boolean isWaterSource(Object level, int x, int y, int z) {
    try {
      Object pos = blockPos(x, y, z);
      Object fluid = findCompatibleOneArgMethod(level.getClass(), "getFluidState", pos).invoke(level, pos);
      // An empty fluid state is never a source.
      if (Boolean.TRUE.equals(invokeNoArgs(fluid, "isEmpty"))) {
        return false;
      }
      try {
        return Boolean.TRUE.equals(invokeNoArgs(fluid, "isSource"));
      } catch (Throwable ignored) {
        // Fall back to the block check when the fluid state has no isSource method.
        return isWater(level, x, y, z);
      }
    } catch (Throwable ignored) {
      return false;
    }
  }

  boolean isEntityInOrBesideWater(Object level, Object entity) {
    try {
      int ex = (int) Math.floor(x(entity));
      int ey = (int) Math.floor(y(entity));
      int ez = (int) Math.floor(z(entity));
      // Scan the 3x3x3 cube around the entity's block for a water source.
      for (int dx = -1; dx <= 1; dx++) {
        for (int dy = -1; dy <= 1; dy++) {
          for (int dz = -1; dz <= 1; dz++) {
            if (isWaterSource(level, ex + dx, ey + dy, ez + dz)) {
              return true;
            }
          }
        }
      }
    } catch (Throwable ignored) {
    }
    return false;
  }

    /**
     * Any reflection failure counts as open sky, so a missing canSeeSky method never blocks a
     * sky-dependent action.
     */
    private boolean canSeeSky(Object level, Object entity) {
        try {
            Object pos = invokeNoArgs(entity, "blockPosition");
            return Boolean.TRUE.equals(findCompatibleOneArgMethod(level.getClass(), "canSeeSky", pos).invoke(level, pos));
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * The glow is tracked only when a one-argument setGlowingTag exists; otherwise nothing is set
     * and nothing is scheduled for removal.
     */
    private void setTemporaryGlow(Object entity, int durationTicks) {
        try {
            for (java.lang.reflect.Method method : entity.getClass().getMethods()) {
                if (method.getName().equals("setGlowingTag") && method.getParameterCount() == 1) {
                    method.invoke(entity, true);
                    temporaryGlows.activate(uuid(entity), tickCounter + durationTicks);
                    return;
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Expired glows are cleared by UUID; an entity not found in any level is skipped.
     */
    private void processTemporaryGlows(Object server) {
        if (temporaryGlows.isEmpty()) {
            return;
        }
        for (UUID entityUuid : temporaryGlows.takeExpired(tickCounter)) {
            Object entity = findEntityInServer(server, entityUuid);
            if (entity == null) {
                continue;
            }
            try {
                for (java.lang.reflect.Method method : entity.getClass().getMethods()) {
                    if (method.getName().equals("setGlowingTag") && method.getParameterCount() == 1) {
                        method.invoke(entity, false);
                        break;
                    }
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * A level that fails getEntity(UUID) is skipped rather than ending the search; the first
     * non-null match wins.
     */
    private Object findEntityInServer(Object server, UUID uuid) {
        try {
            Object levels = invokeNoArgs(server, "getAllLevels");
            if (!(levels instanceof Iterable<?> iterable)) {
                return null;
            }
            for (Object candidateLevel : iterable) {
                try {
                    Object entity = candidateLevel.getClass().getMethod("getEntity", UUID.class).invoke(candidateLevel, uuid);
                    if (entity != null) {
                        return entity;
                    }
                } catch (Throwable ignored) {}
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static List<ScoutTargetRules.StructureTarget> scoutStructureTargets() {
        return ScoutTargetRules.structures(
            SCOUT_UNLOCKS.oceanMonumentLevel(),
            SCOUT_UNLOCKS.woodlandLevel(),
            SCOUT_UNLOCKS.netherStructuresLevel(),
            SCOUT_UNLOCKS.strongholdLevel());
    }

    private List<Integer> availableScoutTags(Object pokemon, String dimension, String requested) throws Exception {
        return ScoutTargetRules.availableStructureIndexes(
            CobblemonFieldAccess.level(pokemon),
            dimension,
            requested,
            scoutStructureTargets());
    }

    /**
     * The target must start with "biome_" and names a vanilla biome, e.g. "biome_cherry_grove"
     * searches minecraft:cherry_grove and reports "cherry grove".
     */
    private StandaloneActionTasks.StructureResult findScoutBiome(
        Object level,
        Object entity,
        String target,
        int radius) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return null;
        }
        String path = target.substring("biome_".length());
        // End highlands is searched only from the End; elsewhere it returns null without scanning.
        if ("end_highlands".equals(path) && !"minecraft:the_end".equals(dimensionId(level))) {
            return null;
        }
        try {
            ResourceLocation wanted = ResourceLocation.fromNamespaceAndPath("minecraft", path);
            // Scans up to radius blocks, sampling every 32 blocks horizontally and 64 vertically,
            // so narrow biomes between samples can be missed.
            var found = serverLevel.findClosestBiome3d(
                holder -> holder.unwrapKey()
                    .map(key -> key.location().equals(wanted))
                    .orElse(false),
                BlockPos.containing(x(entity), y(entity), z(entity)),
                radius,
                32,
                64);
            if (found == null) {
                return null;
            }
            BlockPos pos = found.getFirst();
            return new StandaloneActionTasks.StructureResult(
                path.replace('_', ' '),
                pos.getX(),
                pos.getY(),
                pos.getZ(),
                Math.sqrt(distanceSquaredToPoint(entity, pos.getX() + .5D, pos.getY() + .5D, pos.getZ() + .5D)));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * tagIndex indexes scoutStructureTargets(); an out-of-range index or a radius of zero or below
     * returns null before any search.
     */
    private StandaloneActionTasks.StructureResult findScoutStructureTag(
        Object level,
        Object entity,
        BlockPos center,
        int tagIndex,
        int radiusChunks) {
        List<ScoutTargetRules.StructureTarget> targets = scoutStructureTargets();
        if (tagIndex < 0 || tagIndex >= targets.size() || radiusChunks <= 0) {
            return null;
        }
        ScoutTargetRules.StructureTarget tagInfo = targets.get(tagIndex);
        try {
            // Tags prefixed with "@" name a single structure id rather than a StructureTags field
            if (tagInfo.tag().startsWith("@") && level instanceof ServerLevel serverLevel) {
                // "@namespace:path" becomes the structure id namespace:path; an id absent from the
                // registry returns null.
                ResourceLocation id = ResourceLocation.parse(tagInfo.tag().substring(1));
                Registry<net.minecraft.world.level.levelgen.structure.Structure> registry =
                    serverLevel.registryAccess().registryOrThrow(Registries.STRUCTURE);
                ResourceKey<net.minecraft.world.level.levelgen.structure.Structure> key =
                    ResourceKey.create(Registries.STRUCTURE, id);
                Holder.Reference<net.minecraft.world.level.levelgen.structure.Structure> holder =
                    registry.getHolder(key).orElse(null);
                if (holder == null) {
                    return null;
                }
                // Searches for that one structure only; false means already-explored structures
                // are still returned.
                var found = serverLevel.getChunkSource().getGenerator().findNearestMapStructure(
                    serverLevel,
                    HolderSet.direct(holder),
                    center,
                    radiusChunks,
                    false);
                if (found == null) {
                    return null;
                }
                BlockPos pos = found.getFirst();
                return new StandaloneActionTasks.StructureResult(
                    tagInfo.displayName(), pos.getX(), pos.getY(), pos.getZ(),
                    Math.sqrt(distanceSquaredToPoint(entity, pos.getX() + .5D, pos.getY() + .5D, pos.getZ() + .5D)));
            }
            // Otherwise the tag string must equal a public static field name on StructureTags. An
            // "@" tag on a level that is not a ServerLevel also reaches this point and fails the
            // field lookup, returning null.
            Class<?> structureTags = Class.forName("net.minecraft.tags.StructureTags");
            Object tag = structureTags.getField(tagInfo.tag()).get(null);
            Object pos = null;
            // Uses the first four-argument findNearestMapStructure whose first two parameters
            // accept the tag and the centre; if none matches, pos stays null.
            for (java.lang.reflect.Method method : level.getClass().getMethods()) {
                if (!method.getName().equals("findNearestMapStructure") || method.getParameterCount() != 4) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (params[0].isAssignableFrom(tag.getClass()) && params[1].isAssignableFrom(center.getClass())) {
                    pos = method.invoke(level, tag, center, radiusChunks, false);
                    break;
                }
            }
            if (pos == null) {
                return null;
            }
            int px = ((Number) invokeNoArgs(pos, "getX")).intValue();
            int py = ((Number) invokeNoArgs(pos, "getY")).intValue();
            int pz = ((Number) invokeNoArgs(pos, "getZ")).intValue();
            double distance = Math.sqrt(distanceSquaredToPoint(entity, px + .5D, py + .5D, pz + .5D));
            return new StandaloneActionTasks.StructureResult(tagInfo.displayName(), px, py, pz, distance);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private boolean isCleanseableFoodEntity(Object entity) {
        try {
            if (!isItemEntity(entity)) {
                return false;
            }
            Object stack = invokeNoArgs(entity, "getItem");
            return stack instanceof ItemStack itemStack
                && level(entity) instanceof Level world
                && FoodProcessingService.isCleanseable(itemStack, world);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean isFreezableFoodEntity(Object entity) {
        try {
            return isItemEntity(entity) && isFoodFreezable(invokeNoArgs(entity, "getItem"));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean isFoodFreezable(Object stack) {
        return stack instanceof ItemStack itemStack && FoodProcessingService.isFreezable(itemStack);
    }

    private boolean freezeFoodSpoilage(Object stack, Object level) {
        return stack instanceof ItemStack itemStack
            && level instanceof Level world
            && FoodProcessingService.freeze(itemStack, world);
    }

    /**
     * Poison-type Pokémon use the poison per-item rate; every other Pokémon uses the fairy rate.
     */
    private double cleanseBaseStamina(Object pokemon, FieldProgressionConfig settings) throws Exception {
        return typeSlot(pokemon, "poison") >= 0 ? settings.cleansePoisonStaminaPerItem
            : settings.cleanseFairyStaminaPerItem;
    }

    private void cleanseAndConsolidateInventory(Object player, Object entity, Object pokemon) throws Exception {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        if (!FoodProcessingService.spoilageAvailable()) {
            send(player, "Inventory cleansing requires Food Spoilage to be installed.");
            return;
        }
        int eligibleItems = FoodProcessingService.inventoryCandidateCount(serverPlayer);
        if (eligibleItems <= 0) {
            send(player, "No non-rotten food in your inventory needs freshness restoration.");
            return;
        }
        boolean fairy = typeSlot(pokemon, "fairy") >= 0;
        // Fairy types pay a flat 30 regardless of count; otherwise cost scales with the pre-count,
        // e.g. 5 eligible items at 2.0 per item costs 10.0.
        double cost = fairy ? 30.0D : FieldProgressionConfig.get().cleansePoisonStaminaPerItem * eligibleItems;
        // Stamina is charged before cleansing, based on the earlier count; the later cleanse may
        // process a different number of items.
        if (!spend(pokemon, cost)) {
            send(player, name(entity) + " needs " + format(cost) + " stamina to cleanse your inventory.");
            return;
        }
        FoodProcessingService.InventoryResult processing = FoodProcessingService.cleanseInventory(
            serverPlayer,
            cleanseRestorationPercent(pokemon, serverPlayer.serverLevel(), fairy));
        int cleansedItems = processing.cleansedItems();
        int freedSlots = processing.freedSlots();
        if (fairy) {
            playAnimation(entity, "cleanse_inventory", List.of("sing", "status", "special"));
            spawnCobblemonTargetedParticle(
                serverPlayer.serverLevel(), "cobblemon:sing_actorwave", entity, serverPlayer,
                List.of("mouth", "jaw_lower", "special", "target"), List.of("middle"));
            spawnCobblemonTargetedParticle(
                serverPlayer.serverLevel(), "cobblemon:sing_actor", entity, serverPlayer,
                List.of("mouth", "jaw_lower", "special", "target"), List.of("middle"));
            spawnCobblemonTargetedParticle(
                serverPlayer.serverLevel(), "cobblemon:sing_target", entity, serverPlayer,
                List.of("mouth", "jaw_lower", "special", "target"), List.of("middle"));
            playCobblemonMolangSound(entity, "move.sing.actor");
        } else {
            playMegaDrainCleanse(entity, serverPlayer);
        }
        removeCleanseableDebuffs(player);
        UUID persistentPokemonUuid = CobblemonFieldAccess.uuid(pokemon);
        int cooldownTicks = cleanseCooldownTicks(pokemon);
        // The cooldown is keyed by the Pokémon's UUID from CobblemonFieldAccess, and the client
        // receives the same duration in seconds. Both happen even when no item was cleansed.
        cooldowns.commit(ActionCooldownManager.pokemon("cleanse", persistentPokemonUuid),
            tickCounter, cooldownTicks);
        PacketDistributor.sendToPlayer(serverPlayer, new ActionCooldownPayload(
            "cleanse", persistentPokemonUuid.toString(),
            ActionCooldownManager.secondsFromTicks(cooldownTicks)));
        actionBar(player, name(entity) + " cleansed " + cleansedItems + " inventory food item"
            + (cleansedItems == 1 ? "" : "s") + " and freed " + freedSlots + " slot"
            + (freedSlots == 1 ? "" : "s") + " • -" + format(cost) + " stamina");
        // The tutorial is granted only when at least one item was actually cleansed.
        if (cleansedItems > 0) {
            grantTutorial(player, "action_cleanse");
        }
    }

    /**
     * Fairy types draw on PRESERVATION and others on ALCHEMY; negative contributions and any
     * failure give 0.
     */
    private double cleanseProgressionBonus(Object pokemon, Object level) {
        try {
            FieldRole role = typeSlot(pokemon, "fairy") >= 0
                ? FieldRole.PRESERVATION : FieldRole.ALCHEMY;
            long gameTime = ((Number) invokeNoArgs(level, "getGameTime")).longValue();
            FieldContribution contribution = ProfessionEngine.contribution(pokemon, role, gameTime);
            return contribution == null ? 0.0D : Math.max(0.0D, contribution.conditionedBeforeTeam());
        } catch (Throwable ignored) {
            return 0.0D;
        }
    }

    private boolean cleanseFoodSpoilage(Object stack, Object level, double restoration) {
        return stack instanceof ItemStack itemStack
            && level instanceof Level world
            && FoodProcessingService.cleanse(itemStack, world, restoration);
    }

    private double cleanseRestorationPercent(Object pokemon, Object level, boolean fairy) {
        return FoodProcessingService.cleanseRestoration(
            cleanseProgressionBonus(pokemon, level),
            fairy);
    }

    /**
     * Only damageable stacks with damage above zero qualify.
     */
    private boolean isRepairableItemEntity(Object entity) {
        try {
            if (!isItemEntity(entity)) {
                return false;
            }
            Object stack = invokeNoArgs(entity, "getItem");
            return Boolean.TRUE.equals(invokeNoArgs(stack, "isDamageableItem"))
                && (((Number) invokeNoArgs(stack, "getDamageValue")).intValue()) > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean isEdibleItemEntity(Object player, Object pokemon, Object entity) {
        try {
            // A full Pokémon rejects every item before the stack is inspected.
            if (!isItemEntity(entity) || isPokemonFull(pokemon)) {
                return false;
            }
            Object stack = invokeNoArgs(entity, "getItem");
            FoodConsumptionRules.Profile food = foodInfo(stack);
            if (stack == null || isEmptyStack(stack)) {
                return false;
            }
            // Ice-type Pokémon accept edible food that is FROZEN or THAWING even when the food
            // registry has no match for it.
            boolean icePreserved = false;
            if (stack instanceof ItemStack realStack
                && typeSlot(pokemon, "ice") >= 0 && food.edible()) {
                String state = FoodSpoilIntegration.stateName(realStack);
                icePreserved = "FROZEN".equals(state) || "THAWING".equals(state);
            }
            if (!icePreserved
                && PokemonFoodRegistry.match(
                    pokemon, itemId(stack), food.edible()) == null) {
                return false;
            }
            // Plain items pass once the food checks pass; selecting items must also pass
            // Cobblemon's own usability checks.
            int mode = pokemonItemApplicationMode(stack);
            return mode == 0 || canApplyPokemonItem(player, stack, pokemon, mode);
        } catch (Throwable ignored) {
            return false;
        }
    }

    // 0 = plain item, 1 = Pokémon-selecting item, 2 = Pokémon-and-move-selecting item
    private int pokemonItemApplicationMode(Object stack) {
        // The single-Pokémon interface is checked first, so an item matching both reports 1; a
        // missing class yields 0.
        try {
            Object item = invokeNoArgs(stack, "getItem");
            Class<?> selecting = Class.forName("com.cobblemon.mod.common.api.item.PokemonSelectingItem");
            if (selecting.isInstance(item)) {
                return 1;
            }
        } catch (Throwable ignored) {}
        try {
            Object item = invokeNoArgs(stack, "getItem");
            Class<?> selectingMove = Class.forName("com.cobblemon.mod.common.api.item.PokemonAndMoveSelectingItem");
            return selectingMove.isInstance(item) ? 2 : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Mode 2 needs the item to accept the Pokémon and at least one move it can restore.
     */
    private boolean canApplyPokemonItem(Object player, Object stack, Object pokemon, int mode) {
        try {
            Object item = invokeNoArgs(stack, "getItem");
            if (mode == 1) {
                java.lang.reflect.Method canUse = findCompatibleMethod(
                    item.getClass(), "canUseOnPokemon", stack, pokemon);
                return Boolean.TRUE.equals(canUse.invoke(item, stack, pokemon));
            }
            if (mode != 2) {
                return false;
            }
            if (!Boolean.TRUE.equals(findCompatibleMethod(
                item.getClass(), "canUseOnPokemon", stack, pokemon).invoke(item, stack, pokemon))) {
                return false;
            }
            return findApplicableMove(item, stack, pokemon) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean applyPokemonItemLikeRightClick(Object player, Object stack, Object pokemon, int mode) {
        try {
            Object item = invokeNoArgs(stack, "getItem");
            int before = stackCount(stack);
            Object result = null;
            if (mode == 1) {
                result = findCompatibleMethod(
                    item.getClass(), "applyToPokemon", player, stack, pokemon)
                    .invoke(item, player, stack, pokemon);
            } else if (mode == 2) {
                Object move = findApplicableMove(item, stack, pokemon);
                if (move == null) {
                    return false;
                }
                findCompatibleMethod(
                    item.getClass(), "applyToPokemon", player, stack, pokemon, move)
                    .invoke(item, player, stack, pokemon, move);
            } else {
                return false;
            }
            // Mode 2 keeps no result, so it counts as applied only when the stack shrank.
            return stackCount(stack) < before || interactionSucceeded(result);
        } catch (Throwable error) {
            System.err.println("[Cobblemon Survival] Could not apply dropped food through Cobblemon's item API.");
            error.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the first move below max PP that the item accepts. The three-argument canUseOnMove
     * is tried first, and the two-argument form is used only when that lookup throws
     * NoSuchMethodException.
     */
    private Object findApplicableMove(Object item, Object stack, Object pokemon) {
        try {
            Object moveSet = invokeNoArgs(pokemon, "getMoveSet");
            Object moves = invokeNoArgs(moveSet, "getMoves");
            if (!(moves instanceof Iterable<?> iterable)) {
                return null;
            }
            for (Object move : iterable) {
                if (move == null) {
                    continue;
                }
                int current = ((Number) invokeNoArgs(move, "getCurrentPp")).intValue();
                int maximum = ((Number) invokeNoArgs(move, "getMaxPp")).intValue();
                if (current >= maximum) {
                    continue;
                }
                try {
                    java.lang.reflect.Method canUse = findCompatibleMethod(
                        item.getClass(), "canUseOnMove", stack, pokemon, move);
                    if (Boolean.TRUE.equals(canUse.invoke(item, stack, pokemon, move))) {
                        return move;
                    }
                } catch (NoSuchMethodException ignored) {
                    java.lang.reflect.Method canUse = findCompatibleMethod(
                        item.getClass(), "canUseOnMove", stack, move);
                    if (Boolean.TRUE.equals(canUse.invoke(item, stack, move))) {
                        return move;
                    }
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Checks consumesAction, then isSuccess; if neither returns true, falls back to matching
     * SUCCESS or CONSUME in the result's text.
     */
    private boolean interactionSucceeded(Object resultHolder) {
        if (resultHolder == null) {
            return false;
        }
        try {
            Object result = invokeNoArgs(resultHolder, "getResult");
            for (String methodName : List.of("consumesAction", "isSuccess")) {
                try {
                    Object value = invokeNoArgs(result, methodName);
                    if (Boolean.TRUE.equals(value)) {
                        return true;
                    }
                } catch (Throwable ignored) {}
            }
            String text = String.valueOf(result).toUpperCase(Locale.ROOT);
            return text.contains("SUCCESS") || text.contains("CONSUME");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean isPokemonFull(Object pokemon) {
        return currentFullness(pokemon) >= maximumFullness(pokemon);
    }

    private int currentFullness(Object pokemon) {
        return FieldHungerAccess.current(pokemon);
    }

    private int maximumFullness(Object pokemon) {
        // Fullness is always on a fixed 0–100 scale.
        return FieldHungerAccess.MAXIMUM;
    }

    private void applyMealFullnessPercent(Object pokemon, int fullnessBefore, double percent) {
        // Clamped to at least 1 so fullnessAfter never receives a zero maximum.
        int maximum = Math.max(1, maximumFullness(pokemon));
        try {
            int nextFullness = FoodConsumptionRules.fullnessAfter(maximum, fullnessBefore, percent);
            FieldHungerAccess.set(pokemon, nextFullness);
        } catch (Throwable ignored) {}
    }

    private String itemDisplayName(Object stack) {
        try {
            Object component = invokeNoArgs(stack, "getHoverName");
            return String.valueOf(invokeNoArgs(component, "getString"));
        } catch (Throwable ignored) {
            // Fallback strips the namespace and underscores, e.g. "minecraft:golden_apple" becomes
            // "golden apple".
            String id = itemId(stack);
            int colon = id.indexOf(':');
            return (colon >= 0 ? id.substring(colon + 1) : id).replace('_', ' ');
        }
    }
    /**
     * Builds the food profile from the item's food component. The vanilla component is tried
     * first, then the Cobblemon one. If neither can be read, it classifies as non-food with zero
     * nutrition and saturation. If the item id can't be resolved, classification sees an empty id.
     */
    private FoodConsumptionRules.Profile foodInfo(Object stack) {
        String id = itemId(stack);
        String lower = id.toLowerCase(Locale.ROOT);
        Object food = null;
        int nutrition = 0;
        float saturation = 0F;
        try {
            Object foodType = Class.forName("net.minecraft.core.component.DataComponents")
                    .getField("FOOD").get(null);
            food = findCompatibleOneArgMethod(stack.getClass(), "get", foodType).invoke(stack, foodType);
            if (food != null) {
                nutrition = ((Number) invokeNoArgs(food, "nutrition")).intValue();
                saturation = ((Number) invokeNoArgs(food, "saturation")).floatValue();
            }
        } catch (Throwable ignored) {
        }
        // The Cobblemon component is only tried when no vanilla component was found. If a vanilla
        // component was found but reading its values threw, the fallback is skipped and zeros are
        // kept.
        if (food == null) {
            try {
                Object foodType = Class.forName("com.cobblemon.mod.common.CobblemonItemComponents")
                        .getField("FOOD").get(null);
                food = findCompatibleOneArgMethod(stack.getClass(), "get", foodType).invoke(stack, foodType);
                if (food != null) {
                    // The Cobblemon food component names its accessors getHunger/getSaturation
                    // rather than nutrition/saturation.
                    nutrition = ((Number) invokeNoArgs(food, "getHunger")).intValue();
                    saturation = ((Number) invokeNoArgs(food, "getSaturation")).floatValue();
                }
            } catch (Throwable ignored) {
            }
        }
        return FoodConsumptionRules.classify(lower, food != null, nutrition, saturation);
    }

    private String itemId(Object stack) {
        try {
            Object item = invokeNoArgs(stack, "getItem");
            Object registry = Class.forName("net.minecraft.core.registries.BuiltInRegistries")
                    .getField("ITEM").get(null);
            Object key = findCompatibleOneArgMethod(registry.getClass(), "getKey", item).invoke(registry, item);
            return String.valueOf(key);
        } catch (Throwable ignored) {
            return "";
        }
    }

    private void applyFoodBenefits(
            Object entity, Object pokemon, FoodConsumptionRules.Profile food, int friendshipGain) {
        try {
            // Max health is only read for tier 2. Other tiers pass 0 as the maximum to
            // healingAmount.
            float maximum = food.tier() == 2
                    ? ((Number) invokeNoArgs(entity, "getMaxHealth")).floatValue()
                    : 0F;
            float healing = FoodConsumptionRules.healingAmount(food, maximum);
            entity.getClass().getMethod("heal", float.class).invoke(entity, healing);
            if (food.tier() == 2) applyEffect(entity, "REGENERATION", 200, 1);
        } catch (Throwable ignored) {
        }
        // Friendship is granted even when healing or the effect failed, because it sits outside
        // the try.
        incrementFriendship(pokemon, friendshipGain);
    }

    private int currentFriendship(Object pokemon) {
        try {
            return ((Number) invokeNoArgs(pokemon, "getFriendship")).intValue();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private void incrementFriendship(Object pokemon, int amount) {
        try {
            pokemon.getClass().getMethod("incrementFriendship", int.class, boolean.class)
                    .invoke(pokemon, amount, false);
            return;
        } catch (Throwable ignored) {
        }
        // Fallback for versions without incrementFriendship: set the capped value directly.
        try {
            int current = currentFriendship(pokemon);
            // -1 is the "couldn't read" value from currentFriendship. Skipping here avoids writing
            // a made-up value.
            if (current < 0) return;
            pokemon.getClass().getMethod("setFriendship", int.class, boolean.class)
                    .invoke(pokemon, Math.min(255, current + amount), false);
        } catch (Throwable ignored) {
        }
    }


    private void playEatingSound(Object world, Object entity, Object stack) {
        try {
            Object item = invokeNoArgs(stack, "getItem");
            Object sound = invokeNoArgs(item, "getEatingSound");
            // Prefers the item's own eating sound. It falls back to the generic eat sound when the
            // item has none or no matching playSound overload exists.
            if (sound != null && playWorldSoundObject(world, entity, sound, 1F, 1F, "NEUTRAL")) {
                return;
            }
        } catch (Throwable ignored) {
        }
        playWorldSound(world, entity, "minecraft:entity.generic.eat", 1F, 1F, "NEUTRAL");
    }

    private void playWorldSound(Object world, Object entity, String soundId, float volume, float pitch, String sourceField) {
        try {
            Object registry = Class.forName("net.minecraft.core.registries.BuiltInRegistries")
                    .getField("SOUND_EVENT").get(null);
            Object id = resourceLocation(soundId);
            Object sound = findCompatibleOneArgMethod(registry.getClass(), "get", id).invoke(registry, id);
            if (playWorldSoundObject(world, entity, sound, volume, pitch, sourceField)) return;
        } catch (Throwable ignored) {
        }
        // Last resort when the registry lookup or the world-level overload fails.
        playSound(entity, soundId, volume, pitch);
    }

    private boolean playWorldSoundObject(Object world, Object entity, Object sound, float volume, float pitch, String sourceField) {
        try {
            Object source = Class.forName("net.minecraft.sounds.SoundSource")
                    .getField(sourceField).get(null);
            Object position = invokeNoArgs(entity, "blockPosition");
            // Picks the first six-argument playSound whose position, sound and source parameters
            // accept these objects. The player argument is null, so the sound isn't tied to one
            // excluded player.
            for (Method method : world.getClass().getMethods()) {
                if (!method.getName().equals("playSound") || method.getParameterCount() != 6) continue;
                Class<?>[] p = method.getParameterTypes();
                if (p[1].isAssignableFrom(position.getClass())
                        && p[2].isAssignableFrom(sound.getClass())
                        && p[3].isAssignableFrom(source.getClass())) {
                    method.invoke(world, null, position, sound, source, volume, pitch);
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        // False tells the caller to try its fallback. This also covers a null sound, which fails
        // on getClass inside the try.
        return false;
    }

    private void spawnNightmareParticles(Object world, Object entity, double radius) {
        try {
            // Twenty flames are spaced evenly on a ring of the given radius, 0.2 above the
            // entity's feet.
            for (int i = 0; i < 20; i++) {
                NightmareRules.Point offset = NightmareRules.ringOffset(i, 20, radius);
                spawnParticles(world, "SOUL_FIRE_FLAME", x(entity) + offset.x(), y(entity) + 0.2,
                        z(entity) + offset.z(), 1, 0, 0, 0, 0);
            }
            double smokeSpread = NightmareRules.smokeSpread(radius);
            spawnParticles(world, "LARGE_SMOKE", x(entity), y(entity) + 0.35, z(entity),
                    5, smokeSpread, .45, smokeSpread, 0.01);
            spawnParticles(world, "PORTAL", x(entity), y(entity) + 0.8, z(entity),
                    8, 0.45, 0.70, 0.45, 0.08);
        } catch (Throwable ignored) {
        }
    }

    private boolean isNightmareTarget(Object owner, Object source, Object candidate) {
        try {
            boolean candidatePresent = candidate != null;
            boolean ownerOrSource = candidate == owner || candidate == source;
            boolean alive = candidatePresent && !ownerOrSource && isAlive(candidate);
            boolean living = alive && Class.forName("net.minecraft.world.entity.LivingEntity")
                    .isInstance(candidate);
            // Null, the owner, the source, dead entities and non-LivingEntity candidates are all
            // rejected before any eligibility rules run.
            if (!candidatePresent || ownerOrSource || !alive || !living) return false;
            // Pokémon entities are recognised by class name. Only for them is the owner-UUID match
            // passed on, so the owner's own Pokémon can be told apart from wild ones.
            boolean pokemonEntity = candidate.getClass().getName().contains("PokemonEntity");
            if (pokemonEntity) {
                Object ownerUuid = invokeNoArgs(candidate, "getOwnerUUID");
                return NightmareRules.eligibleTarget(true, false, true, true, true,
                        ownerUuid != null && ownerUuid.equals(uuid(owner)), false, false);
            }
            boolean tame = false;
            try {
                // Entities without isTame count as not tame.
                tame = Boolean.TRUE.equals(invokeNoArgs(candidate, "isTame"));
            } catch (Throwable ignored) {
            }
            boolean mob = Class.forName("net.minecraft.world.entity.Mob").isInstance(candidate);
            return NightmareRules.eligibleTarget(true, false, true, true,
                    false, false, tame, mob);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void frightenAway(Object target, Object source, double distance, double speed) {
        try {
            NightmareRules.Point destination = NightmareRules.fleeDestination(
                    x(target), z(target), x(source), z(source), distance,
                    ThreadLocalRandom.current().nextDouble(Math.PI * 2));
            Object navigation = invokeNoArgs(target, "getNavigation");
            for (Method method : navigation.getClass().getMethods()) {
                if (!method.getName().equals("moveTo") || method.getParameterCount() != 4) continue;
                Class<?>[] p = method.getParameterTypes();
                if (p[0] == double.class && p[1] == double.class
                        && p[2] == double.class && p[3] == double.class) {
                    // Only the four-double moveTo(x, y, z, speed) overload is used, keeping the
                    // target's current y. If none exists, the target doesn't move.
                    method.invoke(navigation, destination.x(), y(target), destination.z(), speed);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private boolean validCombatTarget(Object entity) {
        // With no owner or combatant, only the target's own checks apply.
        return FieldCombatCoordinator.validAutonomousTarget(null, null, entity);
    }

    private boolean validCombatTarget(Object owner, Object combatant, Object target) {
        return FieldCombatCoordinator.validAutonomousTarget(owner, combatant, target);
    }

    private boolean validAttackTarget(
            Object owner, Object combatant, Object target, boolean explicitlyMarked) {
        return FieldCombatCoordinator.validAttackTarget(owner, combatant, target, explicitlyMarked);
    }

    private boolean isWildPokemon(Object target) {
        return FieldCombatCoordinator.isWildPokemon(target);
    }

    private boolean isCurrentMarkedTarget(Object owner, Object target) {
        if (owner == null || target == null) return false;
        try {
            PingEntityMark mark = pingCommands.mark(uuid(owner));
            // A mark counts only while it is active in the owner's current dimension at this tick
            // and names this exact entity.
            return mark != null
                    && mark.active(dimensionId(level(owner)), tickCounter)
                    && mark.entityUuid().equals(uuid(target));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private Object guardThreat(
            Object level,
            Object owner,
            Object combatant,
            double anchorX,
            double anchorY,
            double anchorZ,
            double radius) {
        List<FieldCombatTargetingRules.Candidate<Object>> candidates = new ArrayList<>();
        // The owner's recent attackers are added even if they are outside the scan radius. The
        // final radius-squared limit and the recent-attacker flag are left to selectGuard.
        for (String methodName : List.of("getLastHurtByMob", "getLastHurtByPlayer")) {
            try {
                Object threat = invokeNoArgs(owner, methodName);
                if (threat != null) {
                    candidates.add(new FieldCombatTargetingRules.Candidate<>(
                            threat,
                            distanceSquaredToPoint(threat, anchorX, anchorY, anchorZ),
                            validCombatTarget(owner, combatant, threat),
                            hasCombatLineOfSight(combatant, threat),
                            false,
                            false,
                            true));
                }
            } catch (Throwable ignored) {
            }
        }
        for (Object candidate : entitiesAroundPoint(
                level, anchorX, anchorY, anchorZ, radius, target -> validCombatTarget(owner, combatant, target))) {
            boolean attackingOwner = false;
            try {
                // Marks nearby mobs whose current target is the owner, so the guard can rank them.
                attackingOwner = invokeNoArgs(candidate, "getTarget") == owner;
            } catch (Throwable ignored) {
            }
            try {
                candidates.add(new FieldCombatTargetingRules.Candidate<>(
                        candidate,
                        distanceSquaredToPoint(candidate, anchorX, anchorY, anchorZ),
                        validCombatTarget(owner, combatant, candidate),
                        hasCombatLineOfSight(combatant, candidate),
                        validHostile(candidate),
                        attackingOwner,
                        false));
            } catch (Throwable ignored) {
            }
        }
        // Compared as squared distance, so radius 8 becomes 64.
        return FieldCombatTargetingRules.selectGuard(candidates, radius * radius);
    }

    private boolean spendContinuous(
            Object pokemon, StandaloneActionTasks.NativeTask task, double perSecond) throws Exception {
        // The fractional remainder carries between ticks, so small per-tick costs still add up to
        // whole charges.
        var step = TimedStaminaRules.accumulate(
                task.staminaRemainder,
                perSecond,
                0.05,
                0.05);
        task.staminaRemainder = step.remainder();
        // A tick with nothing to charge passes without touching stamina.
        return step.charge() <= 0
                || spend(pokemon, step.charge());
    }

    private boolean tickRangedCombat(
            Object player,
            Object entity,
            Object pokemon,
            Object target,
            StandaloneActionTasks.NativeTask task,
            RangedCombatSkill skill,
            double progress,
            FieldProgressionConfig settings)
            throws Exception {
        tickScheduledCombatSounds(entity, target, task);
        // A projectile is in flight. No new attack starts until its impact tick has been handled.
        if (task.rangedImpactTick > 0L) {
            // The launch visual fires once at the launch tick. It is shown only if the target is
            // still attackable and visible, but the launch tick is cleared either way.
            if (task.rangedLaunchTick > 0L && tickCounter >= task.rangedLaunchTick) {
                if (validAttackTarget(player, entity, target, isCurrentMarkedTarget(player, target))
                        && hasCombatLineOfSight(entity, target)) {
                    spawnRangedActorParticle(entity, pokemon, target, task, skill);
                }
                task.rangedLaunchTick = 0L;
            }
            if (tickCounter < task.rangedImpactTick) {
                combatStatus(player, entity, pokemon, task, skill.displayName + " -> " + name(target));
                return true;
            }
            task.rangedImpactTick = 0L;
            if (FieldCombatCoordinator.shouldResolveProjectileImpact(
                    validAttackTarget(player, entity, target, isCurrentMarkedTarget(player, target)),
                    hasCombatLineOfSight(entity, target))) {
                performRangedImpact(entity, pokemon, target, skill, settings);
            }
            // Drops a target that is no longer valid so the task stops chasing it.
            if (!validAttackTarget(player, entity, target, isCurrentMarkedTarget(player, target))) {
                task.targetUuid = null;
            }
            return true;
        }
        // Cooldown after a projectile or after a stream has ended.
        if (tickCounter < task.nextRangedAttackTick) {
            combatStatus(player, entity, pokemon, task, skill.displayName + " -> " + name(target));
            return true;
        }
        boolean authoredSpecial = hasPackagedSpecialAnimation(pokemon);
        int interval = RangedCombatRules.interval(
                skill.stream,
                settings.combatStreamDamageIntervalTicks,
                settings.combatProjectileIntervalTicks,
                authoredSpecial);
        // The first tick of a stream only plans the channel: startup, animation end and next
        // animation. No stamina or damage happens on this tick.
        if (skill.stream && !task.rangedChannelStarted) {
            playCombatRangedBodyAnimation(entity, pokemon, skill);
            task.combatSounds.schedule(skill.moveName, tickCounter);
            String species = bareSpeciesId(pokemon);
            // The startup comes from the authored "special" event tick. The move's default startup
            // is used otherwise, and when no event tick is present.
            int authoredLaunch = hasPackagedSpecialAnimation(pokemon)
                    ? FieldAnimationHooks.eventTicks(
                        species,
                        "special",
                        FieldCombatTimingRules.streamStartupTicks(skill.moveName))
                    : FieldCombatTimingRules.streamStartupTicks(skill.moveName);
            int channelDuration = hasPackagedSpecialAnimation(pokemon)
                    ? FieldAnimationHooks.durationTicks(species, "special", 60)
                    : FieldAnimationCatalog.durationTicks(species, "special", 60);
            var streamWindow = FieldCombatCastPlanner.stream(
                    tickCounter, authoredLaunch, channelDuration);
            task.rangedChannelStarted = true;
            task.rangedStartupUntil = streamWindow.launchTick();
            task.rangedChannelEndTick = streamWindow.animationEndTick();
            if (hasPackagedSpecialAnimation(pokemon) && task.combatSounds.hasActor()) {
                task.combatSounds.retimeActor(task.rangedStartupUntil);
            }
            task.nextCombatAnimationTick = streamWindow.nextAttackTick();
            // Backdates the last action by one interval so the first damage lands exactly when
            // startup ends. For example, with startup ending at 105 and an interval of 10,
            // lastActionTick is 95, and 105 − 95 = 10 fires.
            task.lastActionTick = task.rangedStartupUntil - interval;
            combatStatus(player, entity, pokemon, task, "Preparing " + skill.displayName);
            return true;
        }
        if (skill.stream && tickCounter < task.rangedStartupUntil) {
            combatStatus(player, entity, pokemon, task, "Preparing " + skill.displayName);
            return true;
        }
        // When the channel ends, all stream state is reset and a fixed 10-tick recovery is
        // imposed.
        if (skill.stream && tickCounter >= task.rangedChannelEndTick) {
            task.rangedChannelStarted = false;
            task.rangedStartupUntil = 0L;
            task.rangedChannelEndTick = 0L;
            task.nextRangedAttackTick = tickCounter + 10L;
            combatStatus(player, entity, pokemon, task, "Recovering from " + skill.displayName);
            return true;
        }
        if (skill.stream) {
            // Streams pay stamina on every active tick, including ticks between damage pulses.
            // That is why this comes before the interval check.
            if (!spendContinuous(
                    pokemon,
                    task,
                    FieldCombatStaminaRules.rangedContinuous(
                            settings.combatStreamStaminaPerSecond,
                            settings.combatStaminaMultiplier))) {
                send(player, name(entity) + " ran out of stamina while using " + skill.displayName + ".");
                return false;
            }
        } else {
            // Non-stream skills discard any leftover fraction so it can't carry into a later
            // stream.
            task.staminaRemainder = 0;
        }
        if (tickCounter - task.lastActionTick < interval) {
            combatStatus(player, entity, pokemon, task, skill.displayName + " -> " + name(target));
            return true;
        }
        double projectileCost = FieldCombatStaminaRules.projectile(
                settings.combatProjectileStaminaCost,
                settings.combatStaminaMultiplier);
        // The projectile cost is charged only once the interval has elapsed, and before the cast.
        // A failed charge ends the task, which is the only false return besides stream exhaustion.
        if (!skill.stream && !spend(pokemon, projectileCost)) {
            send(player,
                    name(entity) + " needs " + format(projectileCost)
                            + " stamina to use " + skill.displayName + ".");
            return false;
        }
        // The body animation is replayed only after the previous one has finished. That is the
        // authored duration when one exists, otherwise one interval.
        if (tickCounter >= task.nextCombatAnimationTick) {
            playCombatRangedBodyAnimation(entity, pokemon, skill);
            if ("aerialace".equals(skill.moveName) && !hasPackagedSpecialAnimation(pokemon)) {
                playCobblemonGenericMoveAnimation(entity, "aerialace");
            }
            task.combatSounds.schedule(skill.moveName, tickCounter);
            task.nextCombatAnimationTick = tickCounter + (hasPackagedSpecialAnimation(pokemon)
                    ? FieldAnimationHooks.durationTicks(bareSpeciesId(pokemon), "special", 60)
                    : interval);
        }
        // These values are only meaningful for authored specials. Zero is passed otherwise.
        int authoredLaunch = authoredSpecial
                ? FieldAnimationHooks.eventTicks(bareSpeciesId(pokemon), "special", 25)
                : 0;
        int authoredDuration = authoredSpecial
                ? FieldAnimationHooks.durationTicks(bareSpeciesId(pokemon), "special", 60)
                : 0;
        var cast = FieldCombatCastPlanner.projectile(
                skill.moveName,
                skill.stream,
                authoredSpecial,
                tickCounter,
                interval,
                authoredLaunch,
                authoredDuration);
        var projectile = cast.window();
        switch (cast.mode()) {
            case AUTHORED_PROJECTILE -> {
                task.rangedLaunchTick = projectile.launchTick();
                task.rangedImpactTick = projectile.impactTick();
                task.nextRangedAttackTick = projectile.nextAttackTick();
                if (task.combatSounds.hasActor()) {
                    task.combatSounds.retimeActor(task.rangedLaunchTick);
                }
                if ("razorleaf".equals(skill.moveName) && task.combatSounds.hasSecondActor()) {
                    // The second razor-leaf actor sound trails the launch by 2 ticks.
                    task.combatSounds.retimeSecondActor(task.rangedLaunchTick + 2L);
                }
                if (task.combatSounds.hasTarget()) {
                    task.combatSounds.retimeTarget(task.rangedImpactTick);
                }
            }
            case RAZOR_LEAF -> {
                task.rangedLaunchTick = projectile.launchTick();
                task.rangedImpactTick = projectile.impactTick();
                task.nextRangedAttackTick = projectile.nextAttackTick();
                task.combatSounds.retimeActor(task.rangedLaunchTick);
                task.combatSounds.clearSecondActor();
                task.combatSounds.retimeTarget(task.rangedImpactTick);
            }
            case PSYBEAM -> {
                task.rangedLaunchTick = projectile.launchTick();
                task.rangedImpactTick = projectile.impactTick();
                task.nextRangedAttackTick = projectile.nextAttackTick();
                task.combatSounds.retimeActor(task.rangedLaunchTick);
                task.combatSounds.retimeTarget(task.rangedImpactTick);
            }
            case AERIAL_ACE -> {
                // Aerial Ace and the fallback rock throw set no launch tick, so the pending branch
                // only resolves their impact. The fallback rock throw shows its launch visual
                // immediately instead.
                task.rangedImpactTick = projectile.impactTick();
                task.nextRangedAttackTick = projectile.nextAttackTick();
            }
            case AUTHORED_ROCK_THROW -> {
                task.rangedLaunchTick = projectile.launchTick();
                task.rangedImpactTick = projectile.impactTick();
                task.combatSounds.retimeVanilla(task.rangedLaunchTick, task.rangedImpactTick);
                if (isSpecies(pokemon, "golurk")) {
                    task.combatSounds.overrideActor(
                            "move.flamethrower.actor", task.rangedLaunchTick);
                }
                task.nextRangedAttackTick = projectile.nextAttackTick();
            }
            case FALLBACK_ROCK_THROW -> {
                spawnRangedActorParticle(entity, pokemon, target, task, skill);
                task.rangedImpactTick = projectile.impactTick();
                task.nextRangedAttackTick = projectile.nextAttackTick();
            }
            default -> {}
        }
        // Every planned mode defers damage to the pending-impact branch above. Only IMMEDIATE
        // applies the hit on this tick.
        if (cast.mode() != FieldCombatCastPlanner.Mode.IMMEDIATE) {
            task.lastActionTick = tickCounter;
            actionStatus(player, entity, pokemon, skill.displayName + " -> " + name(target));
            return true;
        }
        performRangedImpact(entity, pokemon, target, skill, settings);
        task.lastActionTick = tickCounter;
        actionStatus(player, entity, pokemon, skill.displayName + " -> " + name(target));
        if (!validAttackTarget(player, entity, target, isCurrentMarkedTarget(player, target))) {
            task.targetUuid = null;
        }
        return true;
    }

    private void spawnRangedActorParticle(Object actor, Object combatant, Object target,
            StandaloneActionTasks.NativeTask task, RangedCombatSkill skill) throws Exception {
        // A blank actor particle skips the launch effect entirely, including the target locator.
        if (skill.actorParticle.isBlank()) {
            return;
        }
        // With several packaged special-attack origins, optionally alternate between them per shot,
        // and always add a target-locked locator as well.
        FieldAnimationHooks.Hook hook = FieldAnimationHooks.get(
                bareSpeciesId(combatant), "special");
        if (hook != null && !hook.originBones().isEmpty()) {
            // floorMod keeps the index within the origin list even if the per-task counter wraps
            // negative. The post-increment advances it once per shot, so with two origins the
            // shots go 0, 1, 0, 1. Without alternation the first origin is always used.
            int index = hook.alternateOrigins()
                    ? Math.floorMod(task.rangedOriginIndex++, hook.originBones().size()) : 0;
            List<String> locators = new ArrayList<>();
            locators.add(hook.originBones().get(index));
            locators.add("target");
            // The chosen origin bone comes first, followed by "target", so the particle is locked
            // to the target as well.
            spawnCobblemonTargetedParticle(level(actor), "cobblemon:" + skill.actorParticle,
                    actor, target, locators, List.of("target"));
            return;
        }
        spawnCobblemonTargetedParticle(level(actor), "cobblemon:" + skill.actorParticle,
                actor, target, List.of("target"), List.of("target"));
    }

    private void performRangedImpact(Object actor, Object combatant, Object target,
            RangedCombatSkill skill, FieldProgressionConfig cfg) throws Exception {
        // Rock Throw only spawns its impact particle on the target. The projectile travel is
        // handled elsewhere, not by the actor stream particles.
        if ("rockthrow".equals(skill.moveName)) {
            if (!skill.targetParticle.isBlank()) {
                spawnCobblemonTargetedParticle(level(actor), "cobblemon:" + skill.targetParticle,
                        target, target, List.of("target"), List.of("target"));
            }
        } else {
            spawnRangedCombatParticles(actor, target, skill);
        }

        // Stream moves hit repeatedly, so each hit is scaled by the configured damage interval.
        // Single shots deal full damage.
        double damageScale = skill.stream
                ? FieldCombatDamageRules.streamIntervalScale(cfg.combatStreamDamageIntervalTicks)
                : 1.0D;

        applyCombatDamage(actor, combatant, target, damageScale);
        FieldCombatImpactExecutor.pushAway(target, actor, skill.knockback);
        FieldCombatImpactExecutor.applyRangedEffects(skill.moveName, target);
    }

    private void spawnRangedCombatParticles(Object actor, Object target, RangedCombatSkill skill)
            throws Exception {
        Object level = level(actor);

        // Only Ceruledge's Flamethrower uses the hand-built flame line. Other Flamethrowers use
        // the packaged particle.
        boolean directedBreath = "flamethrower".equals(skill.moveName)
                && isSpecies(invokeNoArgs(actor, "getPokemon"), "ceruledge");
        if (directedBreath) {
            spawnDirectedFlameStream(level, actor, target);
        } else if (("watergun".equals(skill.moveName) || "bubble".equals(skill.moveName))
                && !hasPackagedSpecialAnimation(invokeNoArgs(actor, "getPokemon"))) {
            spawnDirectedCombatStream(level, actor, target, "SPLASH", "BUBBLE");
        } else if (!skill.actorParticle.isBlank()) {
            Object pokemon = invokeNoArgs(actor, "getPokemon");
            // Spawn from every packaged origin bone plus the target locator.
            FieldAnimationHooks.Hook specialHook = FieldAnimationHooks.get(
                    bareSpeciesId(pokemon), "special");
            List<String> origins = new ArrayList<>();
            if (specialHook != null) {
                origins.addAll(specialHook.originBones());
            }
            // "target" is always the last locator. With no hook it is the only one.
            origins.add("target");
            spawnCobblemonTargetedParticle(level, "cobblemon:" + skill.actorParticle,
                    actor, target, origins, List.of("target"));
        }

        if (!skill.targetParticle.isBlank()) {
            spawnCobblemonTargetedParticle(level, "cobblemon:" + skill.targetParticle,
                    target, target, List.of("target"), List.of("target"));
        }

        if ("gust".equals(skill.moveName)) {
            spawnParticles(level, "GUST", x(target), y(target) + 0.8D, z(target),
                    4, 0.30D, 0.35D, 0.30D, 0.04D);
        }

        switch (skill.moveName) {
            case "flashcannon" ->
                    spawnParticles(level, "ELECTRIC_SPARK", x(target), y(target) + 0.8D, z(target),
                            10, 0.25D, 0.32D, 0.25D, 0.08D);
            case "sing" ->
                    spawnParticles(level, "NOTE", x(target), y(target) + 1.0D, z(target),
                            7, 0.42D, 0.50D, 0.42D, 0.04D);
            default -> {
            }
        }

        // This matches on the display name, so only that named variant gets the extra soul-fire
        // burst.
        if ("Blue Flamethrower".equals(skill.displayName)) {
            spawnParticles(level, "SOUL_FIRE_FLAME", x(target), y(target) + 0.8D, z(target),
                    12, 0.32D, 0.42D, 0.32D, 0.05D);
        }
    }


    private void spawnDirectedFlameStream(Object level, Object actor, Object target) throws Exception {
        double actorHeight = entityHeight(actor);
        double targetHeight = entityHeight(target);
        double sx = x(actor);
        // The stream leaves at 78% of the actor's height and aims at 55% of the target's. For a
        // 2.0-tall actor that is 1.56 above its feet.
        double sy = y(actor) + actorHeight * 0.78D;
        double sz = z(actor);
        double tx = x(target);
        double ty = y(target) + targetHeight * 0.55D;
        double tz = z(target);
        // Points run from t = 1/18 to t = 1. The first point sits one step past the actor and the
        // last lands exactly on the target. Every third point, 6 of 18, is a small flame.
        for (int i = 1; i <= 18; i++) {
            double t = i / 18.0D;
            spawnParticles(level, (i % 3 == 0) ? "SMALL_FLAME" : "FLAME",
                    sx + (tx - sx) * t, sy + (ty - sy) * t, sz + (tz - sz) * t,
                    2, 0.035D, 0.035D, 0.035D, 0.005D);
        }
    }

    private void spawnDirectedCombatStream(Object level, Object actor, Object target,
            String primaryParticle, String secondaryParticle) throws Exception {
        double sx = x(actor);
        double sy = y(actor) + entityHeight(actor) * 0.72D;
        double sz = z(actor);
        double tx = x(target);
        double ty = y(target) + entityHeight(target) * 0.55D;
        double tz = z(target);
        // There are 16 steps from just past the actor to the target. Every fourth step, 4 of 16,
        // uses the secondary particle.
        for (int i = 1; i <= 16; i++) {
            double t = i / 16.0D;
            spawnParticles(level, (i % 4 == 0) ? secondaryParticle : primaryParticle,
                    sx + (tx - sx) * t, sy + (ty - sy) * t, sz + (tz - sz) * t,
                    1, 0.025D, 0.025D, 0.025D, 0.01D);
        }
    }

    private double entityHeight(Object entity) {
        try {
            // Height is floored at 0.5 so tiny hitboxes still give a visible offset. If the lookup
            // fails, 1.5 is used.
            return Math.max(0.5D, ((Number) invokeNoArgs(entity, "getBbHeight")).doubleValue());
        } catch (Throwable ignored) {
            return 1.5D;
        }
    }

    private void playCombatRangedBodyAnimation(Object actor, Object combatant, RangedCombatSkill skill) {
        // Charmander and Charmeleon always play the charmander model's special animation for
        // Flamethrower, before any hook is consulted.
        if ("flamethrower".equals(skill.moveName)
                && (isSpecies(combatant, "charmander") || isSpecies(combatant, "charmeleon"))) {
            playRawBedrockAnimation(actor, "charmander", "special");
            return;
        }

        FieldAnimationHooks.Hook specialHook = FieldAnimationHooks.get(
                bareSpeciesId(combatant), "special");
        // A hook whose animation is literally "special" falls through to the generic candidate
        // list, which already covers the packaged special animation.
        if (specialHook != null && !"special".equals(specialHook.animation())) {
            String model = bareSpeciesId(combatant);
            String animation = specialHook.animation();
            // A hook animation may name another model as "model:animation".
            int separator = animation.indexOf(':');
            // The check is separator > 0 so that a leading colon is not read as an empty model
            // name. For example, "charizard:flare" plays animation "flare" from model "charizard".
            if (separator > 0) {
                model = animation.substring(0, separator);
                animation = animation.substring(separator + 1);
            }
            playRawBedrockAnimation(actor, model, animation);
            return;
        }

        playAnimation(actor, "field combat " + skill.moveName,
                FieldCombatAnimationRules.rangedCandidates(skill.moveName,
                        hasPackagedSpecialAnimation(combatant)));
    }

    private void playRawBedrockAnimation(Object entity, String model, String animation) {
        try {
            Class<?> packetClass = Class.forName(
                    "com.cobblemon.mod.common.net.messages.client.animation.PlayPosableAnimationPacket");
            int entityId = ((Number) invokeNoArgs(entity, "getId")).intValue();
            // Model and animation are spliced into the MoLang call as single-quoted strings. The
            // packet's animation set is left empty and the expression alone drives playback.
            String molang = "q.play_animation(q.bedrock_stateful('" + model + "', '"
                    + animation + "'));";
            Object packet = packetClass.getConstructor(int.class, Set.class, List.class)
                    .newInstance(entityId, Set.of(), List.of(molang));
            Object players = invokeNoArgs(level(entity), "players");
            // sendToPlayers is resolved against the runtime type of the players collection.
            Method send = findCompatibleOneArgMethod(packetClass, "sendToPlayers", players);
            send.invoke(packet, players);
        } catch (Throwable ignored) {
        }
    }

    private void tickScheduledCombatSounds(Object actor, Object target,
            StandaloneActionTasks.NativeTask task) {
        // drainDue yields the events due at or before the current tick counter. Both actor
        // channels sound on the actor entity.
        for (FieldCombatSoundTimeline.Event event : task.combatSounds.drainDue(tickCounter)) {
            switch (event.channel()) {
                case ACTOR, SECOND_ACTOR -> playCobblemonMolangSound(actor, event.sound());
                case TARGET -> playCobblemonMolangSound(target, event.sound());
                case VANILLA_LAUNCH -> playSound(actor, "minecraft:block.stone.break", 0.80F, 1.15F);
                case VANILLA_IMPACT -> playSound(target, "minecraft:block.stone.hit", 1.0F, 0.85F);
                default -> {
                }
            }
        }
    }

    private MeleeCombatSkill meleeCombatSkill(Object pokemon) {
        try {
            FieldCombatProfiles.Melee profile = FieldCombatProfiles.melee(
                    bareSpeciesId(pokemon), CobblemonFieldAccess.types(pokemon),
                    hasPackagedPhysicalAnimation(pokemon));
            return new MeleeCombatSkill(profile.displayName(), profile.moveName(),
                    profile.soundName());
        } catch (Throwable ignored) {
            // If the profile lookup fails, the skill falls back to plain Tackle.
            return new MeleeCombatSkill("Tackle", "tackle", "move.tackle.actor");
        }
    }

    private void applyMeleeImpactEffects(Object actor, Object target,
            MeleeCombatSkill skill) throws Exception {
        FieldCombatImpactRules.Effect effect = FieldCombatImpactRules.meleeEffect(skill.moveName);
        // A move with no impact effect gets neither particles nor status effects.
        if (effect == null) return;
        Object level = level(actor);
        for (String particle : FieldCombatImpactRules.meleeParticles(skill.moveName)) {
            spawnCobblemonTargetedParticle(level, particle, target, target,
                    List.of("target"), List.of("target"));
        }
        FieldCombatImpactExecutor.applyMeleeEffects(skill.moveName, target);
    }

    private boolean hasCombatLineOfSight(Object actor, Object target) {
        return FieldCombatCoordinator.hasLineOfSight(actor, target);
    }


    private RangedCombatSkill rangedCombatSkill(Object pokemon) {
        try {
            FieldCombatProfiles.Ranged profile = FieldCombatProfiles.ranged(
                    bareSpeciesId(pokemon), CobblemonFieldAccess.types(pokemon),
                    hasPackagedSpecialAnimation(pokemon));
            // This is null when no ranged profile exists or the lookup throws, and callers must
            // treat null as "no ranged skill".
            return profile == null ? null : new RangedCombatSkill(profile.displayName(),
                    profile.moveName(), profile.stream(), profile.actorParticle(),
                    profile.targetParticle(), profile.soundName(), profile.travelSeconds());
        } catch (Throwable ignored) {
            return null;
        }
    }

    private boolean isSpecies(Object pokemon, String speciesPath) {
        String id = CobblemonFieldAccess.speciesId(pokemon);
        int colon = id.indexOf(':');
        // Only the namespace before the first colon is stripped, so "cobblemon:pikachu" matches
        // "pikachu".
        if (colon >= 0) id = id.substring(colon + 1);
        return speciesPath.equals(id);
    }

    private boolean hasPackagedPhysicalAnimation(Object pokemon) {
        return FieldAnimationHooks.get(bareSpeciesId(pokemon), "physical") != null;
    }

    private boolean hasPackagedSpecialAnimation(Object pokemon) {
        return FieldAnimationHooks.get(bareSpeciesId(pokemon), "special") != null;
    }

    private boolean isFightingType(Object pokemon) {
        try {
            return CobblemonFieldAccess.types(pokemon).contains("fighting");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private String bareSpeciesId(Object pokemon) {
        String id = CobblemonFieldAccess.speciesId(pokemon);
        int colon = id.indexOf(':');
        return colon >= 0 ? id.substring(colon + 1) : id;
    }

    private void applyCombatDamage(Object owner, Object combatant, Object target,
            double intervalScale) {
        // These defaults apply if the lookups throw. Both lookups share one try block, so a
        // failure reading the level also leaves fightingType false even when types would have
        // worked.
        int level = 1;
        boolean fightingType = false;
        try {
            level = CobblemonFieldAccess.level(combatant);
            fightingType = CobblemonFieldAccess.types(combatant).contains("fighting");
        } catch (Throwable ignored) {
        }

        FieldCombatImpactExecutor.damage(owner, target, FieldCombatDamageRules.damage(
                level, fightingType,
                FieldProgressionConfig.get().combatFightingDamageMultiplier, intervalScale));
    }

    private void spawnCloseCombatHit(Object actor, Object target, int hit) throws Exception {
        Object level = level(actor);

        // Hit 0 and hit 1 each have their own particle, and every later hit uses the impact
        // particle. Only hit 2 adds sparks.
        String targetParticle = hit == 0
                ? "closecombat_target"
                : hit == 1 ? "closecombat_target2" : "closecombat_targetimpact";

        spawnCobblemonTargetedParticle(
                level,
                "cobblemon:" + targetParticle,
                target,
                target,
                java.util.List.of("target"),
                java.util.List.of("target")
        );

        if (hit == 2) {
            spawnCobblemonTargetedParticle(
                    level,
                    "cobblemon:closecombat_targetsparks",
                    target,
                    target,
                    java.util.List.of("target"),
                    java.util.List.of("target")
            );
        }

        playCobblemonMolangSound(target, "move.closecombat.target");
    }

    private boolean validHostile(Object entity) {
        // A hostile target must pass the general combat-target check and also be a vanilla
        // Monster.
        return validCombatTarget(entity)
                && entity instanceof Monster;
    }

    private boolean isItemEntity(Object entity) {
        return entity instanceof ItemEntity;
    }

    private List<Object> entities(Object level, Object actor, double radius, Predicate<Object> accepted) {
        // On a server level the box is the actor's bounding box grown by the radius. The sphere
        // test then uses distance from the actor's position, and the actor itself is excluded. A
        // negative radius is clamped to zero.
        if (level instanceof ServerLevel serverLevel && actor instanceof Entity entityActor) {
            double queryRadius = Math.max(0.0D, radius);
            AABB box = entityActor.getBoundingBox().inflate(queryRadius);
            double radiusSq = queryRadius * queryRadius;
            return new ArrayList<>(serverLevel.getEntities(entityActor, box,
                    candidate -> entityActor.distanceToSqr(candidate) <= radiusSq
                            && accepted.test(candidate)));
        }

        // This reflective fallback covers levels or actors that are not the vanilla types. Any
        // failure returns whatever was collected so far, which may be an empty list.
        List<Object> result = new ArrayList<>();

        try {
            Object raw = invokeNoArgs(level, "getAllEntities");

            if (raw instanceof Iterable<?> entities) {
                double radiusSq = radius * radius;

                for (Object e : entities) {
                    if (e == actor) continue;

                    if (distanceSquared(actor, e) <= radiusSq && accepted.test(e)) {
                        result.add(e);
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        return result;
    }

    private List<Object> entitiesAroundPoint(
            Object level,
            double x,
            double y,
            double z,
            double radius,
            Predicate<Object> accepted
    ) {
        double queryRadius = Math.max(0.0D, radius);
        double radiusSq = queryRadius * queryRadius;

        if (level instanceof ServerLevel serverLevel) {
            AABB box = new AABB(x - queryRadius, y - queryRadius, z - queryRadius,
                    x + queryRadius, y + queryRadius, z + queryRadius);
            // A null excluded entity means nothing at the point is skipped. Distance is measured
            // from each candidate's position to the point, not to its box.
            return new ArrayList<>(serverLevel.getEntities((Entity) null, box,
                    candidate -> candidate.distanceToSqr(x, y, z) <= radiusSq
                            && accepted.test(candidate)));
        }

        List<Object> result = new ArrayList<>();

        try {
            Object raw = invokeNoArgs(level, "getAllEntities");

            if (raw instanceof Iterable<?> entities) {
                for (Object e : entities) {
                    if (distanceSquaredToPoint(e, x, y, z) <= radiusSq && accepted.test(e)) {
                        result.add(e);
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        return result;
    }

    private Object nearestEntity(Object level, Object actor, double radius, Predicate<Object> accepted) {
        Object best = null;
        // The search starts at radius squared and only accepts a strictly smaller distance. An
        // entity exactly on the radius is therefore never returned, even though entities()
        // includes it. On a tie the earlier entity wins.
        double bestDistance = radius * radius;

        for (Object e : entities(level, actor, radius, accepted)) {
            try {
                double d = distanceSquared(actor, e);

                if (d < bestDistance) {
                    bestDistance = d;
                    best = e;
                }
            } catch (Throwable ignored) {
            }
        }

        return best;
    }

    private void applyEffect(Object target, String mobEffectsField, int duration, int amplifier) {
        try {
            Object effect = Class.forName("net.minecraft.world.effect.MobEffects")
                    .getField(mobEffectsField)
                    .get(null);

            Class<?> mobEffectInstance =
                    Class.forName("net.minecraft.world.effect.MobEffectInstance");

            Object instance = null;

            // This takes the first public constructor whose first three parameters are (effect,
            // int, int), in whatever order reflection lists them. Any extra parameter that is a
            // non-boolean primitive makes newInstance throw, and the effect is then not applied at
            // all.
            for (Constructor<?> c : mobEffectInstance.getConstructors()) {
                Class<?>[] params = c.getParameterTypes();

                if (params.length < 3) continue;
                if (!params[0].isAssignableFrom(effect.getClass())) continue;
                if (params[1] != int.class) continue;
                if (params[2] != int.class) continue;

                Object[] typedArgs = new Object[params.length];
                typedArgs[0] = effect;
                typedArgs[1] = duration;
                typedArgs[2] = amplifier;

                // First extra boolean is false, any later ones true.
                for (int i = 3; i < params.length; i++) {
                    if (params[i] == boolean.class) {
                        typedArgs[i] = i != 3;
                    } else {
                        typedArgs[i] = null;
                    }
                }

                instance = c.newInstance(typedArgs);
                break;
            }

            if (instance != null) {
                findCompatibleOneArgMethod(target.getClass(), "addEffect", instance).invoke(target, instance);
            }
        } catch (Throwable ignored) {
        }
    }

    private void removeCleanseableDebuffs(Object target) {
        // Each effect is removed on its own. A field missing from MobEffects only skips that
        // entry.
        for (String field : List.of(
                "POISON",
                "WITHER",
                "HUNGER",
                "CONFUSION",
                "BLINDNESS",
                "DARKNESS",
                "WEAKNESS",
                "MOVEMENT_SLOWDOWN",
                "DIG_SLOWDOWN",
                "BAD_OMEN"
        )) {
            try {
                Object effect = Class.forName("net.minecraft.world.effect.MobEffects")
                        .getField(field)
                        .get(null);

                findCompatibleOneArgMethod(target.getClass(), "removeEffect", effect).invoke(target, effect);
            } catch (Throwable ignored) {
            }
        }
    }

    private void playActionStart(Object entity, String action) {
        // Each alias list is tried in order, with "special" as the usual last resort. Unknown
        // actions play nothing.
        switch (action) {
            case "attack" ->
                    playAnimation(entity, "attack", List.of(
                            "tackle",
                            "physical",
                            "special"
                    ));

            case "protect" ->
                    playAnimation(entity, "protect", List.of(
                            "protect",
                            "status",
                            "special"
                    ));

            case "eat" ->
                    playAnimation(entity, "eat", List.of(
                            "eat",
                            "bite",
                            "special"
                    ));

            case "cook" ->
                    playAnimation(entity, "cook", List.of(
                            "ember",
                            "special"
                    ));

            case "fill water" ->
                    playAnimation(entity, "fill water", List.of(
                            "watergun",
                            "status",
                            "special"
                    ));

            case "grow" ->
                    playAnimation(entity, "grow", List.of(
                            "growth",
                            "status",
                            "special"
                    ));

            case "repair" ->
                    playAnimation(entity, "repair", List.of(
                            "metalclaw",
                            "physical",
                            "special"
                    ));

            case "fish" ->
                    playAnimation(entity, "fish", List.of(
                            "status",
                            "special"
                    ));

            case "scout" ->
                    playAnimation(entity, "scout", List.of(
                            "fly",
                            "special"
                    ));

            case "nightmare" ->
                    playAnimation(entity, "nightmare", List.of(
                            "nightmare",
                            "special"
                    ));

            case "light" ->
                    playAnimation(entity, "light", List.of(
                            "flash",
                            "status",
                            "special"
                    ));

            default -> {
            }
        }
    }

    void playAnimation(Object entity, String actionName, List<String> aliases) {
        try {
            // Null or empty aliases return before any reflection work.
            if (aliases == null || aliases.isEmpty()) {
                return;
            }

            Class<?> packetClass = Class.forName(
                    "com.cobblemon.mod.common.net.messages.client.animation.PlayPosableAnimationPacket"
            );

            Object id = invokeNoArgs(entity, "getId");

            // LinkedHashSet keeps the alias priority order and drops duplicates.
            Set<String> animations = new LinkedHashSet<>(aliases);

            Constructor<?> ctor = packetClass.getConstructor(
                    int.class,
                    Set.class,
                    List.class
            );

            Object packet = ctor.newInstance(
                    ((Number) id).intValue(),
                    animations,
                    List.of()
            );

            Object players = invokeNoArgs(level(entity), "players");

            Method send = findCompatibleOneArgMethod(
                    packetClass,
                    "sendToPlayers",
                    players
            );

            send.invoke(packet, players);
        } catch (Throwable ignored) {
        }
    }

    void playSound(Object entity, String soundId, float volume, float pitch) {
        try {
            Object soundRegistry = Class.forName("net.minecraft.core.registries.BuiltInRegistries")
                    .getField("SOUND_EVENT")
                    .get(null);

            Object id = resourceLocation(soundId);

            Object sound = findCompatibleOneArgMethod(
                    soundRegistry.getClass(),
                    "get",
                    id
            ).invoke(soundRegistry, id);

            // The first playSound overload with at least three parameters and a compatible first
            // parameter is used. Extra arguments are passed as null. A missing sound makes
            // getClass throw, and that is swallowed.
            for (Method m : entity.getClass().getMethods()) {
                if (!m.getName().equals("playSound")) continue;

                int count = m.getParameterCount();

                if (count < 3) continue;

                Class<?>[] params = m.getParameterTypes();

                if (!params[0].isAssignableFrom(sound.getClass())) continue;

                Object[] args = new Object[count];
                args[0] = sound;
                args[1] = volume;
                args[2] = pitch;

                for (int i = 3; i < args.length; i++) {
                    args[i] = null;
                }

                m.invoke(entity, args);
                return;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Purely visual. For radius 2, spread is 2.35 blocks around the block centre, 18 composter and
     * dirt particles, 11 happy-villager particles and 22 leaf particles.
     */
    private void spawnGrowthAreaEffect(Object level, int blockX, int blockY, int blockZ, int radius) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        double centerX = blockX + 0.5;
        double centerY = blockY + 0.15;
        double centerZ = blockZ + 0.5;
        double spread = radius + 0.35;
        int particleScale = 8 + radius * 5;

        spawnParticles(level, "COMPOSTER", centerX, centerY + 0.35, centerZ, particleScale, spread, 0.55, spread, 0.10);
        spawnParticles(level, "HAPPY_VILLAGER", centerX, centerY + 0.75, centerZ,
                5 + radius * 3, spread, 0.45, spread, 0.06);

        // Dirt bits start within 0.45 above the centre and drift upward 0.08 to 0.16 per tick,
        // with slight sideways jitter.
        for (int i = 0; i < particleScale; i++) {
            double x = centerX + random.nextDouble(-spread, spread);
            double z = centerZ + random.nextDouble(-spread, spread);
            double y = centerY + random.nextDouble(0.0, 0.45);
            spawnBlockParticle(level, "DIRT", x, y, z,
                    random.nextDouble(-0.02, 0.02), random.nextDouble(0.08, 0.16), random.nextDouble(-0.02, 0.02));
        }

        // Leaves spawn higher, between 0.2 and 1.0, and move a bit faster than the dirt, so the
        // two layers look separate.
        for (int i = 0; i < particleScale + 4; i++) {
            double x = centerX + random.nextDouble(-spread, spread);
            double z = centerZ + random.nextDouble(-spread, spread);
            double y = centerY + random.nextDouble(0.2, 1.0);
            spawnBlockParticle(level, "OAK_LEAVES", x, y, z,
                    random.nextDouble(-0.035, 0.035), random.nextDouble(0.10, 0.20), random.nextDouble(-0.035, 0.035));
        }
    }

    private void spawnBlockParticle(Object level, String blockField,
                                    double x, double y, double z,
                                    double velocityX, double velocityY,
                                    double velocityZ) {
        // Everything is looked up by reflection and any failure is swallowed, so a missing
        // particle, block or overload just shows nothing.
        try {
            Object particleType = Class.forName("net.minecraft.core.particles.ParticleTypes")
                    .getField("BLOCK")
                    .get(null);
            Object block = Class.forName("net.minecraft.world.level.block.Blocks")
                    .getField(blockField)
                    .get(null);
            Object state = invokeNoArgs(block, "defaultBlockState");
            Class<?> optionClass = Class.forName("net.minecraft.core.particles.BlockParticleOption");
            Object option = null;
            // Picks the first public two-argument constructor that accepts the particle type and
            // the block state, whatever order getConstructors returns.
            for (Constructor<?> constructor : optionClass.getConstructors()) {
                if (constructor.getParameterCount() == 2) {
                    Class<?>[] p = constructor.getParameterTypes();
                    if (p[0].isAssignableFrom(particleType.getClass())
                            && p[1].isAssignableFrom(state.getClass())) {
                        option = constructor.newInstance(particleType, state);
                        break;
                    }
                }
            }
            // With no matching constructor there is nothing to send, so it returns quietly.
            if (option == null) {
                return;
            }
            // Only the nine-argument sendParticles whose first parameter accepts this option is
            // used, which skips other overloads with the same name.
            for (Method method : level.getClass().getMethods()) {
                if (method.getName().equals("sendParticles") && method.getParameterCount() == 9) {
                    Class<?>[] p = method.getParameterTypes();
                    if (p[0].isAssignableFrom(option.getClass())) {
                        // With a count of 0, Minecraft treats the three offsets as a motion vector
                        // scaled by the last argument, so each call emits one particle moving at
                        // the given velocity.
                        method.invoke(level, option, x, y, z, 0, velocityX, velocityY, velocityZ, 1.0);
                        return;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    void spawnParticles(Object level, String particleField, double x, double y, double z,
                        int count, double spreadX, double spreadY, double spreadZ, double speed) {
        ServerParticleDispatcher.send(level, particleField, x, y, z, count, spreadX, spreadY, spreadZ, speed);
    }

    /**
     * Navigation errors are swallowed, so a failed path request leaves the entity where it is.
     */
    void moveToEntity(Object entity, Object target, double speed) {
        try {
            navigation.moveToEntity(entity, target, speed, tickCounter, 8L);
        } catch (Throwable ignored) {
        }
    }

    void moveTo(Object entity, double x, double y, double z, double speed) {
        try {
            navigation.moveToPoint(entity, x, y, z, speed, tickCounter, 8L);
        } catch (Throwable ignored) {
        }
    }

    void stopNavigation(Object entity) {
        navigation.stop(entity);
    }

    private void teleport(Object entity, double x, double y, double z) {
        try {
            // Uses whichever three-argument teleportTo or setPos getMethods lists first. Both take
            // x, y, z.
            for (Method method : entity.getClass().getMethods()) {
                if ((method.getName().equals("teleportTo") || method.getName().equals("setPos"))
                    && method.getParameterCount() == 3) {
                    method.invoke(entity, x, y, z);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private Object copyStackWithCount(Object stack, int count) throws Exception {
        Object copy = invokeNoArgs(stack, "copy");
        copy.getClass().getMethod("setCount", int.class).invoke(copy, count);
        return copy;
    }

    private void shrinkStack(Object stack, int amount) {
        try {
            stack.getClass().getMethod("shrink", int.class).invoke(stack, amount);
        } catch (Throwable ignored) {
        }
    }

    /**
     * If the count can't be read, the stack is treated as holding one item.
     */
    private int stackCount(Object stack) {
        try {
            return ((Number) invokeNoArgs(stack, "getCount")).intValue();
        } catch (Throwable ignored) {
            return 1;
        }
    }

    /**
     * A null stack always counts as empty, even when isEmpty can't be called.
     */
    private boolean isEmptyStack(Object stack) {
        try {
            return stack == null || Boolean.TRUE.equals(invokeNoArgs(stack, "isEmpty"));
        } catch (Throwable ignored) {
            return stack == null;
        }
    }

    private void discard(Object entity) {
        try {
            invokeNoArgs(entity, "discard");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Spawns the item half a block above the source. On failure it only logs, and the caller still
     * sees no error.
     */
    void dropStack(Object level, Object source, Object stack) {
        try {
            Class<?> itemEntityClass = Class.forName("net.minecraft.world.entity.item.ItemEntity");
            Object itemEntity = null;
            for (Constructor<?> constructor : itemEntityClass.getConstructors()) {
                Class<?>[] p = constructor.getParameterTypes();
                // Only a five-argument constructor whose first parameter accepts this level is
                // tried. The rest are position x, y, z and the stack.
                if (p.length == 5 && p[0].isAssignableFrom(level.getClass())) {
                    itemEntity = constructor.newInstance(level, x(source), y(source) + 0.5, z(source), stack);
                    break;
                }
            }
            if (itemEntity != null) {
                findCompatibleOneArgMethod(level.getClass(), "addFreshEntity", itemEntity).invoke(level, itemEntity);
            }
        } catch (Throwable error) {
            System.err.println("[Cobblemon Survival] Could not drop native-action loot.");
        }
    }

    private Object findPlayer(Object server, UUID uuid) {
        try {
            Object list = invokeNoArgs(server, "getPlayerList");
            return list.getClass().getMethod("getPlayer", UUID.class).invoke(list, uuid);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Only entities sent out from this player's party can match, so a UUID of someone else's
     * Pokémon gives null.
     */
    private Object findOwnedEntity(Object player, UUID entityUuid) {
        try {
            for (Object pokemon : playerParty(player)) {
                Object entity = invokeNoArgs(pokemon, "getEntity");
                if (entity != null && entityUuid.equals(uuid(entity))) {
                    return entity;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private Iterable<?> playerParty(Object player) throws Exception {
        return CobblemonFieldAccess.playerParty(player);
    }

    /**
     * Type names are compared without regard to case. If getTypes isn't iterable, the result is
     * false.
     */
    private boolean hasType(Object pokemon, String expected) throws Exception {
        Object types = invokeNoArgs(pokemon, "getTypes");
        if (types instanceof Iterable<?> iterable) {
            for (Object type : iterable) {
                Object name = invokeNoArgs(type, "getName");
                if (expected.equalsIgnoreCase(String.valueOf(name))) {
                    return true;
                }
            }
        }
        return false;
    }

    private Object entityByUuid(Object level, UUID uuid) {
        try {
            return level.getClass().getMethod("getEntity", UUID.class).invoke(level, uuid);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private boolean isAlive(Object entity) {
        try {
            return Boolean.TRUE.equals(invokeNoArgs(entity, "isAlive"));
        } catch (Throwable ignored) {
            return false;
        }
    }

    Object level(Object entity) throws Exception {
        return invokeNoArgs(entity, "level");
    }

    private boolean sameLevel(Object a, Object b) throws Exception {
        return ActionNavigation.sameLevel(a, b);
    }

    private UUID uuid(Object entity) throws Exception {
        return (UUID) invokeNoArgs(entity, "getUUID");
    }

    double x(Object entity) throws Exception {
        return ActionGeometry.x(entity);
    }

    double y(Object entity) throws Exception {
        return ActionGeometry.y(entity);
    }

    double z(Object entity) throws Exception {
        return ActionGeometry.z(entity);
    }

    double distanceSquared(Object a, Object b) throws Exception {
        return ActionGeometry.distanceSquared(a, b);
    }

    private double distanceSquaredToPoint(Object a, double bx, double by, double bz) throws Exception {
        return ActionGeometry.distanceSquaredToPoint(a, bx, by, bz);
    }

    double distanceSquaredToBlock(Object a, int bx, int by, int bz) throws Exception {
        // Measures to the block's centre, e.g. block (10, 64, -3) becomes point (10.5, 64.5,
        // -2.5).
        return distanceSquaredToPoint(a, bx + 0.5, by + 0.5, bz + 0.5);
    }

    private Object blockPos(int x, int y, int z) throws Exception {
        Class<?> clazz = Class.forName("net.minecraft.core.BlockPos");
        return clazz.getConstructor(int.class, int.class, int.class).newInstance(x, y, z);
    }

    private String blockId(Object block) {
        try {
            Object registry = Class.forName("net.minecraft.core.registries.BuiltInRegistries")
                    .getField("BLOCK")
                    .get(null);
            return String.valueOf(findCompatibleOneArgMethod(registry.getClass(), "getKey", block).invoke(registry, block));
        } catch (Throwable ignored) {
            // An empty id means the registry lookup failed.
            return "";
        }
    }

    private Object resourceLocation(String id) throws Exception {
        Class<?> clazz = Class.forName("net.minecraft.resources.ResourceLocation");
        // Prefers parse and falls back to fromNamespaceAndPath when that method doesn't exist.
        try {
            return clazz.getMethod("parse", String.class).invoke(null, id);
        } catch (NoSuchMethodException ignored) {
            // An id without a colon gets the "minecraft" namespace, so "stone" becomes
            // minecraft:stone. Splitting at most once keeps "a:b:c" as namespace "a" and path
            // "b:c".
            String[] split = id.split(":", 2);
            return clazz.getMethod("fromNamespaceAndPath", String.class, String.class)
                    .invoke(null, split.length == 2 ? split[0] : "minecraft", split.length == 2 ? split[1] : split[0]);
        }
    }

    private String dimensionId(Object level) {
        try {
            Object key = invokeNoArgs(level, "dimension");
            return String.valueOf(invokeNoArgs(key, "location"));
        } catch (Throwable ignored) {
            // Falls back to the level's own string form, so ids from different levels can still be
            // told apart.
            return String.valueOf(level);
        }
    }

    String name(Object entity) {
        try {
            Object component = invokeNoArgs(entity, "getName");
            return String.valueOf(invokeNoArgs(component, "getString"));
        } catch (Throwable ignored) {
            // Generic fallback so messages still read sensibly when the name can't be read.
            return "Pokémon";
        }
    }

    void send(Object recipient, String text) {
        ActionFeedbackService.message(recipient, text);
    }

    void grantTutorial(Object player, String path) {
        if (player instanceof ServerPlayer serverPlayer) {
            TutorialAdvancements.grantTutorial(serverPlayer, path);
        }
    }

    private void sendKey(Object recipient, String key, Object... arguments) {
        ActionFeedbackService.message(recipient, Component.translatable(key, arguments));
    }

    private void actionBar(Object recipient, String text) {
        ActionFeedbackService.actionBar(recipient, text);
    }

    void actionStatus(Object recipient, Object entity, Object pokemon, String state) {
        try {
            // Real players get the structured payload. Any other recipient gets a plain action-bar
            // line.
            if (recipient instanceof ServerPlayer player) {
                PacketDistributor.sendToPlayer(player,
                        new StaminaStatusPayload(name(entity), state, stamina(pokemon),
                                maximumStamina(pokemon), 30),
                        new CustomPacketPayload[0]);
                return;
            }
            // Example line: "Bulbasaur • Resting • Stamina 12.5/40.0".
            actionBar(recipient, name(entity) + " • " + state + " • Stamina "
                    + format(stamina(pokemon)) + "/" + format(maximumStamina(pokemon)));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Throttled per task. The tick and state are recorded before sending, so the next check
     * compares against this update.
     */
    private void combatStatus(Object recipient, Object entity, Object pokemon,
                              StandaloneActionTasks.NativeTask task, String state) {
        if (!FieldCombatStatusRules.shouldSend(tickCounter, task.lastCombatStatusTick,
                state, task.lastCombatStatus)) {
            return;
        }
        task.lastCombatStatusTick = tickCounter;
        task.lastCombatStatus = state;
        actionStatus(recipient, entity, pokemon, state);
    }

    private static Method findCompatibleMethod(Class<?> owner, String name, Object... arguments)
            throws NoSuchMethodException {
        return ActionReflection.compatibleMethod(owner, name, arguments);
    }

    private static Method findCompatibleOneArgMethod(Class<?> owner, String name, Object argument)
            throws NoSuchMethodException {
        return ActionReflection.compatibleOneArgMethod(owner, name, argument);
    }

    private static Object invokeNoArgs(Object target, String name) throws Exception {
        return ActionReflection.invokeNoArgs(target, name);
    }

    private static boolean invokeBoolean(Object target, String name) throws Exception {
        return ActionReflection.invokeBoolean(target, name);
    }

    private static String normalizeAction(String action) {
        return StandaloneActionCommandRules.normalize(action);
    }

    private static String display(String action) {
        return StandaloneActionCommandRules.display(action);
    }

    /**
     * Locale.ROOT keeps a '.' decimal separator on every server locale, e.g. 12.345 becomes
     * "12.3".
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Hooks used by the stamina-recovery controller. Exceptions from these methods go back to the
     * controller.
     */
    private final class StaminaRecoveryRuntime implements StaminaRecoveryActionController.Runtime {
        @Override
        public StaminaRecoveryActionController.Plan plan(Object pokemon) {
            StaminaRecoveryScaling.Values values = staminaRecoveryValues(pokemon);
            return new StaminaRecoveryActionController.Plan(values.recovery(), values.cost());
        }

        @Override
        public boolean spendStamina(Object pokemon, double amount) throws Exception {
            return spend(pokemon, amount);
        }

        @Override
        public void insufficientStamina(Object player, Object entity, double cost) {
            send(player, name(entity) + " needs " + format(cost) + " stamina to restore the team.");
        }

        /**
         * The player cooldown is committed before any feedback. If a later step throws, the
         * cooldown still holds.
         */
        @Override
        public void started(Object player, Object entity) throws Exception {
            UUID playerUuid = uuid(player);
            int cooldownTicks = ActiveCooldownConfig.get().staminaRecovery.maximumTicks();
            cooldowns.commit(ActionCooldownManager.player("stamina_recovery", playerUuid),
                    tickCounter, cooldownTicks);
            if (player instanceof ServerPlayer serverPlayer) {
                // The client is told the cooldown in seconds, converted from the same tick value
                // that was committed.
                PacketDistributor.sendToPlayer(serverPlayer, new ActionCooldownPayload(
                        "stamina_recovery",
                        playerUuid.toString(),
                        ActionCooldownManager.secondsFromTicks(cooldownTicks)),
                        new CustomPacketPayload[0]);
            }
            playAnimation(entity, "stamina recovery",
                    List.of("aromatherapy", "healbell", "wish", "status", "special"));
            playSound(entity, "minecraft:block.amethyst_block.resonate", 1.0F, 1.15F);
            send(player, name(entity) + " began restoring nearby Pokémon's stamina.");
        }

        @Override
        public Set<Object> applyPulse(Object player, Object entity, double amount, double radius)
                throws Exception {
            // Returns only teammates whose stamina actually rose, so ones already at their cap are
            // not counted.
            Set<Object> affected = new HashSet<>();
            for (Object nearby : playerParty(player)) {
                // Fainted party members and ones that aren't sent out are skipped.
                if (nearby == null || invokeBoolean(nearby, "isFainted")) {
                    continue;
                }
                Object nearbyEntity = invokeNoArgs(nearby, "getEntity");
                // The healer itself is excluded. The range test uses squared distances, so radius
                // 6 allows up to 36.
                if (nearbyEntity == null
                        || !sameLevel(entity, nearbyEntity)
                        || uuid(nearbyEntity).equals(uuid(entity))
                        || distanceSquared(entity, nearbyEntity) > radius * radius) {
                    continue;
                }
                double before = PokemonStaminaAccess.current(nearby);
                PokemonStaminaAccess.set(nearby, before + amount);
                // The small margin keeps floating-point noise from counting as a gain when the
                // stored value was clamped.
                if (PokemonStaminaAccess.current(nearby) > before + 0.000000001) {
                    affected.add(nearby);
                }
                // In-range teammates get the particle cue even when their stamina was already
                // full.
                spawnParticles(level(entity), "END_ROD", x(nearbyEntity),
                        y(nearbyEntity) + 0.7, z(nearbyEntity), 3, 0.25, 0.35, 0.25, 0.02);
            }
            spawnParticles(level(entity), "HAPPY_VILLAGER", x(entity), y(entity) + 0.8, z(entity),
                    6, 0.6, 0.5, 0.6, 0.03);
            // The tutorial is granted only when the pulse actually restored someone.
            if (!affected.isEmpty()) {
                grantTutorial(player, "action_stamina_recovery");
            }
            return affected;
        }

        @Override
        public void completed(Object player, Object entity, double total, int affected) {
            send(player, name(entity) + " restored up to " + format(total)
                    + " stamina to " + affected + " nearby Pokémon.");
        }
    }
}

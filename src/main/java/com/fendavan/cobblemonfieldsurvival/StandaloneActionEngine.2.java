package com.fendavan.cobblemonfieldsurvival;
import com.fendavan.cobblemonfieldsurvival.action.ActionCooldownManager;
import com.fendavan.cobblemonfieldsurvival.action.ActionNavigation;
import com.fendavan.cobblemonfieldsurvival.action.CobwebWallJobService;
import com.fendavan.cobblemonfieldsurvival.action.PingCommandState;
import com.fendavan.cobblemonfieldsurvival.action.PingEntityMark;
import com.fendavan.cobblemonfieldsurvival.action.PokemonTaskRegistry;
import com.fendavan.cobblemonfieldsurvival.action.WaterWorkJobService;
import com.fendavan.cobblemonfieldsurvival.berrybloom.BerryBloomConfig;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.PassiveProviderTracker;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.field.TemperTrustManager;
import com.fendavan.cobblemonfieldsurvival.food.PokemonFoodRegistry;
import com.fendavan.cobblemonfieldsurvival.lifecycle.TimedEntityStateService;
import com.fendavan.cobblemonfieldsurvival.mobility.MovementDispositionService;
import com.fendavan.cobblemonfieldsurvival.network.ActionCooldownPayload;
import com.fendavan.cobblemonfieldsurvival.synergy.BerryBloomSynergy;
import com.fendavan.cobblemonfieldsurvival.synergy.HeatWaveSynergy;
import com.fendavan.cobblemonfieldsurvival.synergy.StormcallSynergy;
import com.fendavan.cobblemonfieldsurvival.synergy.SynergyCoordinator;
import com.fendavan.cobblemonfieldsurvival.woodcutting.TreeSearchRules;
import com.fendavan.cobblemonfieldsurvival.woodcutting.WoodcuttingJobService;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Central server-side store for Pokémon actions, pings, jobs and synergies. Tasks are keyed by
 * Pokémon UUID and grouped by owner UUID; tickCounter is the clock that all timed state is
 * measured against.
 */
public final class StandaloneActionEngine {
    private final PokemonTaskRegistry<StandaloneActionTasks.NativeTask> tasks = new PokemonTaskRegistry<>(task -> task.ownerUuid, task -> task.pokemonUuid);
    private final PingCommandState<PingTarget, PingEntityMark> pingCommands = new PingCommandState<>();
    private final MovementDispositionService movementCommands = new MovementDispositionService();
    private final CobwebWallJobService<StandaloneActionTasks.CobwebWallTask> cobwebWallJobs = new CobwebWallJobService<>(task -> task.pokemonUuid);
    private final SynergyCoordinator<PingTarget> synergies = new SynergyCoordinator<>();
    private final StormcallSynergy stormcalls = new StormcallSynergy();
    private final HeatWaveSynergy heatWaves = new HeatWaveSynergy();
    private final BerryBloomSynergy berryBlooms = new BerryBloomSynergy();
    /**
     * Volatile, so a value replaced by reloadConfigs is seen by any thread that reads it
     * afterwards.
     */
    private volatile BerryBloomConfig berryBloomConfig = BerryBloomConfig.load();
    private final WaterWorkJobService<FillBlockTask> waterWorkJobs = new WaterWorkJobService<>(FillBlockTask::pokemonUuid);
    private final WoodcuttingJobService<StandaloneActionTasks.TreeHarvestJob, StandaloneActionTasks.TreeSearchMode> woodcuttingJobs = new WoodcuttingJobService<>();
    private final ActionCooldownManager cooldowns = new ActionCooldownManager();
    private final TimedEntityStateService closeCombatProtection = new TimedEntityStateService();
    private final ActionNavigation navigation = new ActionNavigation();
    private final PassiveProviderTracker passiveProviders = new PassiveProviderTracker();
    /**
     * Tick clock used for Close Combat protection, Temper/Trust checks, job start ticks and search
     * scan scheduling.
     */
    private long tickCounter;
    private StandaloneActionConfig config = StandaloneActionConfig.load();
    private BridgeConfig bridgeConfig = BridgeConfig.load();
    private ProgressionConfig progression = ProgressionConfig.load();
    private WoodcuttingConfig woodcutting = WoodcuttingConfig.load();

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
        for (StandaloneActionTasks.BuildCampfireTask task : synergies.activeSnapshot(SynergyCoordinator.Type.CAMPFIRE)) {
            if (owner.equals(task.ownerUuid) || owner.equals(task.fireOwnerUuid) || owner.equals(task.grassOwnerUuid)) {
                discardEntity(entityByUuid(world, task.effectTargetUuid));
                synergies.stop(SynergyCoordinator.Type.CAMPFIRE, task.ownerUuid);
            }
        }
        for (StandaloneActionTasks.ImprovisedBedTask task : synergies.activeSnapshot(SynergyCoordinator.Type.IMPROVISED_BED)) {
            if (owner.equals(task.ownerUuid) || owner.equals(task.bugOwnerUuid) || owner.equals(task.grassOwnerUuid)) {
                discardEntity(entityByUuid(world, task.effectTargetUuid));
                synergies.stop(SynergyCoordinator.Type.IMPROVISED_BED, task.ownerUuid);
            }
        }
        for (StandaloneActionTasks.EarthRefugeTask task : synergies.activeSnapshot(SynergyCoordinator.Type.EARTH_REFUGE)) {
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
            PacketDistributor.sendToPlayer(player, new ActionCooldownPayload("reset_all", "", 0));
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
                for (int inspected = 0; inspected < 64; inspected++) {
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

    /**
     * direction is always one of UP, DOWN, NORTH, SOUTH, EAST or WEST, as setPing guarantees.
     */
    private record PingTarget(String dimension, int x, int y, int z, String direction) {}

    private record FillBlockTask(UUID ownerUuid, UUID pokemonUuid, UUID effectTargetUuid, BlockPos place,
            long startedTick) {}
}

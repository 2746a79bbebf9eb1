package com.fendavan.cobblemonfieldsurvival;

import com.fendavan.cobblemonfieldsurvival.action.MiningTypeRules;
import com.fendavan.cobblemonfieldsurvival.tunnel.OreExcavationPlanner;
import com.fendavan.cobblemonfieldsurvival.tunnel.OrePassagePlanner;
import com.fendavan.cobblemonfieldsurvival.tunnel.OreRoutePhase;
import com.fendavan.cobblemonfieldsurvival.tunnel.OreRouteRules;
import com.fendavan.cobblemonfieldsurvival.tunnel.OreVeinRules;
import com.fendavan.cobblemonfieldsurvival.tunnel.PokemonSpatialProfile;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelCycleRules;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelJobService;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelMode;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelPlanRules;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Both settings are volatile so that a replaced config or tuning object is seen by the thread that
 * reads it on each tick.
 */
public final class SurvivalActionBridge {
    private volatile BridgeConfig config;
    private volatile ActionTuningConfig tuning;
    private long tickCounter;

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
        directions.sort(Comparator.comparingInt(direction1 -> {
            if (direction1 == task.escapeDirection) return Integer.MIN_VALUE;
            BlockPos column = worker.relative(direction1);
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
}

package com.fendavan.cobblemonfieldsurvival;
import com.fendavan.cobblemonfieldsurvival.diagnostics.FailureReportTracker;
import com.fendavan.cobblemonfieldsurvival.field.PerformanceMonitor;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.tunnel.OreExcavationPlanner;
import com.fendavan.cobblemonfieldsurvival.tunnel.OreMiningLifecycleRules;
import com.fendavan.cobblemonfieldsurvival.tunnel.OreRoutePhase;
import com.fendavan.cobblemonfieldsurvival.tunnel.OreRouteRules;
import com.fendavan.cobblemonfieldsurvival.tunnel.OreStandSelector;
import com.fendavan.cobblemonfieldsurvival.tunnel.OreTargetScan;
import com.fendavan.cobblemonfieldsurvival.tunnel.OreVeinRules;
import com.fendavan.cobblemonfieldsurvival.tunnel.OreVeinSearch;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelJobService;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelMode;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelPlanRules;
import com.fendavan.cobblemonfieldsurvival.worker.WorkerChunkTicketService;
import com.fendavan.cobblemonfieldsurvival.worker.WorkerConfig;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

public final class SurvivalActionBridge {
    private final TunnelJobService<SurvivalActionTasks.TunnelTask> tunnelJobs = new TunnelJobService<>(
        task -> task.ownerUuid,
        task -> task.pokemonUuid
    );
    private final WorkerConfig workerConfig = WorkerConfig.load();
    private volatile BridgeConfig config;
    private volatile ActionTuningConfig tuning;
    private long tickCounter;
    private final boolean enhancedLargePokemonNavigation;
    private final FailureReportTracker failureReports = new FailureReportTracker();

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

}

package com.fendavan.cobblemonfieldsurvival;
import com.fendavan.cobblemonfieldsurvival.combat.FieldAnimationCatalog;
import com.fendavan.cobblemonfieldsurvival.combat.FieldAnimationHooks;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.LoggingQualityHandler;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.integration.TreeChopIntegration;
import com.fendavan.cobblemonfieldsurvival.synergy.SynergyCoordinator;
import com.fendavan.cobblemonfieldsurvival.woodcutting.TreeSearchRules;
import com.fendavan.cobblemonfieldsurvival.woodcutting.WoodcuttingJobService;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class StandaloneActionEngine {
    private final SynergyCoordinator<PingTarget> synergies = new SynergyCoordinator<>();
    private final WoodcuttingJobService<StandaloneActionTasks.TreeHarvestJob, StandaloneActionTasks.TreeSearchMode> woodcuttingJobs = new WoodcuttingJobService<>();
    private long tickCounter;
    private WoodcuttingConfig woodcutting = WoodcuttingConfig.load();

    private record PingTarget(String dimension, int x, int y, int z, String direction) {}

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
}

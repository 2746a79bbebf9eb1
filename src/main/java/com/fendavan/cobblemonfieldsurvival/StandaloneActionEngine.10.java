package com.fendavan.cobblemonfieldsurvival;

import com.fendavan.cobblemonfieldsurvival.action.PingCommandState;
import com.fendavan.cobblemonfieldsurvival.action.PingEntityMark;
import com.fendavan.cobblemonfieldsurvival.action.PokemonTaskRegistry;
import com.fendavan.cobblemonfieldsurvival.action.WaterWorkJobService;
import com.fendavan.cobblemonfieldsurvival.combat.FieldAnimationHooks;
import com.fendavan.cobblemonfieldsurvival.field.FieldRole;
import com.fendavan.cobblemonfieldsurvival.synergy.SynergyCoordinator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class StandaloneActionEngine {
    private static final ConstructionConfig CONSTRUCTION_CONFIG = ConstructionConfig.load();
    private final PokemonTaskRegistry<StandaloneActionTasks.NativeTask> tasks =
            new PokemonTaskRegistry<>(task -> task.ownerUuid, task -> task.pokemonUuid);
    private final PingCommandState<PingTarget, PingEntityMark> pingCommands = new PingCommandState<>();
    private final SynergyCoordinator<PingTarget> synergies = new SynergyCoordinator<>();
    private final WaterWorkJobService<FillBlockTask> waterWorkJobs =
            new WaterWorkJobService<>(FillBlockTask::pokemonUuid);
    /**
     * Every startedTick, windup schedule and mark window in this class is measured against this
     * counter, not world time.
     */
    private long tickCounter;
    private StandaloneActionConfig config = StandaloneActionConfig.load();

    private record PingTarget(String dimension, int x, int y, int z, String direction) {}

    // A pending Water Gun fill: the invisible armor stand is only the particle target.
    private record FillBlockTask(UUID ownerUuid, UUID pokemonUuid, UUID effectTargetUuid, BlockPos place,
            long startedTick) {}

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
        for (StandaloneActionTasks.BuildCampfireTask task : synergies.activeSnapshot(SynergyCoordinator.Type.CAMPFIRE)) {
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
        for (StandaloneActionTasks.EarthRefugeTask task : synergies.activeSnapshot(SynergyCoordinator.Type.EARTH_REFUGE)) {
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
                // Each Pokemon has its own standing spot and must be within 1.35 blocks of it.
                boolean groundReady = distanceSquaredToPoint(ground, gx, gy, gz) <= 1.35D * 1.35D;
                boolean psychicReady = distanceSquaredToPoint(psychic, px, py, pz) <= 1.35D * 1.35D;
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

}

package com.fendavan.cobblemonfieldsurvival;
import com.fendavan.cobblemonfieldsurvival.action.ActionCooldownManager;
import com.fendavan.cobblemonfieldsurvival.action.PingCommandState;
import com.fendavan.cobblemonfieldsurvival.action.PingEntityMark;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.field.TemperTrustManager;
import com.fendavan.cobblemonfieldsurvival.network.ActionCooldownPayload;
import com.fendavan.cobblemonfieldsurvival.synergy.SynergyCoordinator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Runs the standalone Build Campfire and Improvised Bed synergies: it checks the ping, party,
 * stamina and cooldowns when a task starts, then advances the active bed tasks one step per call.
 */
public final class StandaloneActionEngine {
    private static final ConstructionConfig CONSTRUCTION_CONFIG = ConstructionConfig.load();

    private record PingTarget(String dimension, int x, int y, int z, String direction) {
    }

    private final PingCommandState<PingTarget, PingEntityMark> pingCommands = new PingCommandState<>();

    private final SynergyCoordinator<PingTarget> synergies = new SynergyCoordinator<>();

    private final ActionCooldownManager cooldowns = new ActionCooldownManager();

    /**
     * The shared clock for cooldowns, task start ticks and timeouts. Start ticks and cooldowns are
     * compared against this counter, not against world time.
     */
    private long tickCounter;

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
        for (StandaloneActionTasks.ImprovisedBedTask task : synergies.activeSnapshot(SynergyCoordinator.Type.IMPROVISED_BED)) {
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

}

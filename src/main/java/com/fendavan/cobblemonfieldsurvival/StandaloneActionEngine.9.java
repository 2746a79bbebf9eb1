package com.fendavan.cobblemonfieldsurvival;
import com.fendavan.cobblemonfieldsurvival.action.ActionCooldownManager;
import com.fendavan.cobblemonfieldsurvival.action.ActiveCooldownConfig;
import com.fendavan.cobblemonfieldsurvival.action.CobwebWallJobService;
import com.fendavan.cobblemonfieldsurvival.action.PingCommandState;
import com.fendavan.cobblemonfieldsurvival.action.PingEntityMark;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldRole;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.field.TemperTrustManager;
import com.fendavan.cobblemonfieldsurvival.network.ActionCooldownPayload;
import com.fendavan.cobblemonfieldsurvival.synergy.SynergyCoordinator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class StandaloneActionEngine {
    /**
     * Loaded once when the class initialises; every job reads these values, so config changes take
     * effect only on a fresh load.
     */
    private static final ConstructionConfig CONSTRUCTION_CONFIG = ConstructionConfig.load();

    private final PingCommandState<PingTarget, PingEntityMark> pingCommands = new PingCommandState<>();
    private final CobwebWallJobService<StandaloneActionTasks.CobwebWallTask> cobwebWallJobs = new CobwebWallJobService<>(task -> task.pokemonUuid);
    private final SynergyCoordinator<PingTarget> synergies = new SynergyCoordinator<>();
    private final ActionCooldownManager cooldowns = new ActionCooldownManager();

    /**
     * Cooldowns, timeouts and task start ticks are all measured against this counter.
     */
    private long tickCounter;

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
        if (((BlockEvent.BreakEvent) NeoForge.EVENT_BUS.post(event)).isCanceled()) return false;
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

    private record PingTarget(String dimension, int x, int y, int z, String direction) {
    }
}

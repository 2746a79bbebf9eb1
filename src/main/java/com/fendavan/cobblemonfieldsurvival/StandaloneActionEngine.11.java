package com.fendavan.cobblemonfieldsurvival;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.fendavan.cobblemonfieldsurvival.action.ActionCooldownManager;
import com.fendavan.cobblemonfieldsurvival.action.ActionNavigation;
import com.fendavan.cobblemonfieldsurvival.action.JobLifecycleRules;
import com.fendavan.cobblemonfieldsurvival.action.PingCommandState;
import com.fendavan.cobblemonfieldsurvival.action.PingEntityMark;
import com.fendavan.cobblemonfieldsurvival.action.PokemonTaskRegistry;
import com.fendavan.cobblemonfieldsurvival.action.StandaloneActionCommandRules;
import com.fendavan.cobblemonfieldsurvival.action.WaterWorkJobService;
import com.fendavan.cobblemonfieldsurvival.advancement.TutorialAdvancements;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatMovementRules;
import com.fendavan.cobblemonfieldsurvival.diagnostics.FailureDiagnostics;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.integration.FoodSpoilIntegration;
import com.fendavan.cobblemonfieldsurvival.mobility.MovementCommandExecutor;
import com.fendavan.cobblemonfieldsurvival.mobility.MovementCommandTargets;
import com.fendavan.cobblemonfieldsurvival.mobility.MovementDispositionService;
import com.fendavan.cobblemonfieldsurvival.scout.ScoutTargetRules;
import com.fendavan.cobblemonfieldsurvival.woodcutting.WoodcuttingJobService;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Runs commanded Pokemon actions, ping following, movement dispositions and their per-tick
 * processing. The entity and Pokemon are reached through reflective helpers, and most failures
 * drop the affected task instead of propagating.
 */
public final class StandaloneActionEngine {
    private record PingTarget(String dimension, int x, int y, int z, String direction) {}

    /**
     * One NativeTask per Pokemon entity, indexed by owner UUID and Pokemon entity UUID.
     */
    private final PokemonTaskRegistry<StandaloneActionTasks.NativeTask> tasks = new PokemonTaskRegistry<>(
        task -> task.ownerUuid,
        task -> task.pokemonUuid);
    private final PingCommandState<PingTarget, PingEntityMark> pingCommands =
        new PingCommandState<>();
    private final MovementDispositionService movementCommands =
        new MovementDispositionService();
    private final WaterWorkJobService<FillBlockTask> waterWorkJobs =
        new WaterWorkJobService<>(FillBlockTask::pokemonUuid);
    private final WoodcuttingJobService<StandaloneActionTasks.TreeHarvestJob, StandaloneActionTasks.TreeSearchMode> woodcuttingJobs =
        new WoodcuttingJobService<>();
    private final ActionCooldownManager cooldowns =
        new ActionCooldownManager();
    private final ActionNavigation navigation =
        new ActionNavigation();
    /**
     * Shared clock for cooldown checks and for the once-per-20-ticks status messages.
     */
    private long tickCounter;
    private StandaloneActionConfig config =
        StandaloneActionConfig.load();
    private WoodcuttingConfig woodcutting =
        WoodcuttingConfig.load();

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
            @Override public void moveTo(double x, double y, double z, double speed) {
                StandaloneActionEngine.this.moveTo(entity, x, y, z, speed);
            }
            @Override public void followOwner(double speed) {
                StandaloneActionEngine.this.moveToEntity(entity, player, speed);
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
            // Zero also results when every target was fainted or on cooldown, not only when all
            // were exhausted.
            if (started == 0) {
                send(player, "Eligible Pokémon are too exhausted to perform " + display(action) + ".");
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

}

/*
 * Keeps a per-level set of brewing stand positions, filled on chunk load and block placement and
 * pruned on chunk unload, block break, level unload and server stop. Every configured number of
 * level ticks it drops stale positions and finds, for each stand, the party Pokemon giving the
 * highest brewing multiplier. It then replays the vanilla stand tick as many extra times as that
 * multiplier earns. Fractional extra ticks carry over per stand, and a per-level budget bounds how
 * many replays one check may spend across all stands.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Speeds up brewing stands near the strongest eligible Alchemy Pokemon, within a per-level budget
 * of extra ticks.
 *
 * <p>Extra progress is supplied only by replaying the full server block-entity brewing tick,
 * so all fuel, ingredient, and recipe processing remains vanilla behaviour.</p>
 */
public final class AlchemyBrewingHandler {
    /**
     * Weak keys let an unreachable level drop out, though unload events also remove entries
     * explicitly.
     */
    private final Map<ServerLevel, Set<BlockPos>> standsByLevel = new WeakHashMap<>();
    /**
     * Counts the post-ticks seen per level; only its remainder against the interval matters.
     */
    private final Map<ServerLevel, Long> ticksByLevel = new WeakHashMap<>();
    /**
     * Unspent fractional extra ticks per stand, capped at 40, so a speed-up below one tick per
     * check still builds up.
     */
    private final Map<StandKey, Double> extraTickRemainders = new HashMap<>();

    @SubscribeEvent
    public void onLevelUnload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        standsByLevel.remove(level);
        ticksByLevel.remove(level);
        // StandKey holds the level itself, so its entries are matched here by identity.
        extraTickRemainders.keySet().removeIf(key -> key.level == level);
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        standsByLevel.clear();
        ticksByLevel.clear();
        extraTickRemainders.clear();
    }

    @SubscribeEvent
    public void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }
        Set<BlockPos> positions = standsByLevel.computeIfAbsent(level, ignored -> new HashSet<>());
        chunk.getBlockEntities().forEach((pos, blockEntity) -> {
            if (blockEntity instanceof BrewingStandBlockEntity) {
                // Stored immutable so later changes to a reused position object cannot move the
                // entry.
                positions.add(pos.immutable());
            }
        });
    }

    @SubscribeEvent
    public void onChunkUnload(ChunkEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Set<BlockPos> positions = standsByLevel.get(level);
        if (positions == null) {
            return;
        }
        int chunkX = event.getChunk().getPos().x;
        int chunkZ = event.getChunk().getPos().z;
        // Shifting by 4 maps block to chunk coordinates and floors negatives, so block x -1
        // belongs to chunk -1.
        positions.removeIf(pos -> pos.getX() >> 4 == chunkX && pos.getZ() >> 4 == chunkZ);
        extraTickRemainders.keySet().removeIf(key -> key.level == level
                && key.pos.getX() >> 4 == chunkX && key.pos.getZ() >> 4 == chunkZ);
    }

    @SubscribeEvent
    public void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && level.getBlockEntity(event.getPos()) instanceof BrewingStandBlockEntity) {
            standsByLevel.computeIfAbsent(level, ignored -> new HashSet<>())
                    .add(event.getPos().immutable());
        }
    }

    @SubscribeEvent
    public void onBlockBroken(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Set<BlockPos> positions = standsByLevel.get(level);
        if (positions != null) {
            positions.remove(event.getPos());
        }
        // The remainder is dropped for any broken block, stand or not.
        extraTickRemainders.remove(new StandKey(level, event.getPos()));
    }

    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        FieldProgressionConfig config = FieldProgressionConfig.get();
        // At least 1 so the modulo below never divides by zero; with 20, checks run on counts 20,
        // 40, 60 and so on.
        int interval = Math.max(1, config.poisonBrewingCheckIntervalTicks);
        long ticks = ticksByLevel.merge(level, 1L, Long::sum);
        if (ticks % interval != 0) {
            return;
        }
        Set<BlockPos> stands = standsByLevel.get(level);
        if (stands == null || stands.isEmpty()) {
            return;
        }
        // Removing positions that are in unloaded chunks or no longer hold a stand also keeps the
        // later cast from seeing another block entity type.
        stands.removeIf(pos -> !level.hasChunkAt(pos)
                || !(level.getBlockEntity(pos) instanceof BrewingStandBlockEntity));

        // The budget is shared across stands in set iteration order. Once it is spent, the
        // remaining stands get nothing this check and keep their remainders.
        int remainingExtraTicks = Math.max(0, config.poisonBrewingExtraTickBudgetPerLevel);
        for (BlockPos pos : stands) {
            if (remainingExtraTicks <= 0) {
                break;
            }
            Support support = strongestNear(level, pos, config);
            double multiplier = support == null ? 1.0 : support.multiplier;
            if (multiplier <= 1.0) {
                continue;
            }
            // Runs before the remainder and budget are applied, so the supporting Pokemon is
            // activated even when this check grants zero extra ticks.
            PassiveStaminaDrain.activatePokemon(
                    support.owner, support.pokemonUuid, interval + 1L, config.poisonPassiveStaminaPerSecond);
            BrewingStandBlockEntity stand =
                    (BrewingStandBlockEntity) level.getBlockEntity(pos);
            if (stand == null) {
                continue;
            }
            StandKey key = new StandKey(level, pos.immutable());
            // E.g. multiplier 1.5, interval 20 and a stored 0.3 give 10.3: 10 ticks are requested
            // and 0.3 carries. With only 4 left in the budget, 4 run and 6.3 carries.
            double accumulated = extraTickRemainders.getOrDefault(key, 0.0)
                    + (multiplier - 1.0) * interval;
            // Both the per-check request and the stored remainder are capped at 40, so a starved
            // stand cannot build an unbounded backlog.
            int requestedTicks = Math.min(40, (int) Math.floor(accumulated));
            int extraTicks = Math.min(requestedTicks, remainingExtraTicks);
            extraTickRemainders.put(key, Math.min(40.0, accumulated - extraTicks));
            for (int i = 0; i < extraTicks; i++) {
                // Each replay is the full vanilla server tick with the current block state, so
                // fuel, ingredients and recipes advance as normal.
                BrewingStandBlockEntity.serverTick(
                        level, pos, level.getBlockState(pos), stand);
            }
            remainingExtraTicks -= extraTicks;
        }
    }

    /**
     * Checks every player's party in this level, keeping only active Pokemon whose entity is in
     * the same level, within range of the stand's centre and with positive Alchemy competence. The
     * highest multiplier wins, and ties keep the first found. An exception skips only the rest of
     * that player's party.
     */
    private Support strongestNear(ServerLevel level, BlockPos stand, FieldProgressionConfig config) {
        Support best = null;
        // Squared range avoids a square root; range 8 compares against 64.
        double range2 = config.poisonBrewingRange * config.poisonBrewingRange;
        for (ServerPlayer owner : level.players()) {
            try {
                for (Object pokemon : CobblemonFieldAccess.tickParty(owner)) {
                    if (!PassiveEligibility.active(pokemon)) {
                        continue;
                    }
                    Object entity = CobblemonFieldAccess.entity(pokemon);
                    if (entity == null
                            || CobblemonFieldAccess.invokeNoArgs(entity, "level") != level) {
                        continue;
                    }
                    double dx = CobblemonFieldAccess.x(entity) - (stand.getX() + 0.5);
                    double dy = CobblemonFieldAccess.y(entity) - (stand.getY() + 0.5);
                    double dz = CobblemonFieldAccess.z(entity) - (stand.getZ() + 0.5);
                    if (dx * dx + dy * dy + dz * dz > range2) {
                        continue;
                    }
                    double competence = FieldSkillScaling.individual(
                            pokemon, FieldRole.ALCHEMY, level.getGameTime());
                    if (competence <= 0.0) {
                        continue;
                    }
                    // Clamped to at least 1 so a weak Pokemon never slows brewing, and to at most
                    // the configured maximum.
                    double multiplier = clamp(
                            FieldSkillScaling.scale(competence, config.poisonBrewingMinimumMultiplier,
                                    config.poisonBrewingMaximumMultiplier,
                                    config.poisonBrewingMaximumMultiplier),
                            1.0, config.poisonBrewingMaximumMultiplier);
                    if (best == null || multiplier > best.multiplier) {
                        best = new Support(owner, CobblemonFieldAccess.uuid(pokemon), multiplier);
                    }
                }
            } catch (Throwable ignored) {
                // A single party adapter must not disable all brewing support.
            }
        }
        return best;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private record StandKey(ServerLevel level, BlockPos pos) {
    }

    private record Support(ServerPlayer owner, UUID pokemonUuid, double multiplier) {
    }
}

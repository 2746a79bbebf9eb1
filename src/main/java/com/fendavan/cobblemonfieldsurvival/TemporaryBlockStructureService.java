/*
 * Tracks blocks placed for a limited time and clears them to air once their lifetime ends. The
 * records live in overworld saved data so they survive restarts. register stores the distinct
 * packed positions with an expiry game time and the expected block id. tick clears expired
 * positions whose block still matches, within a per-pass budget from ConstructionConfig. An entry
 * is removed once its position list is empty.
 */
package com.fendavan.cobblemonfieldsurvival;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;

public final class TemporaryBlockStructureService {
    private static final String DATA_NAME = "cobblemon_field_survival_temporary_blocks";
    /**
     * The config is loaded once, when the class is initialised.
     */
    private static final ConstructionConfig CONFIG = ConstructionConfig.load();
    private TemporaryBlockStructureService() {}

    public static UUID register(ServerLevel level, String type, UUID owner, List<BlockPos> positions,
                                Block expectedBlock, long lifetimeTicks) {
        UUID id = UUID.randomUUID();
        // A null or empty list still returns a new id, but nothing is stored under it.
        if (positions == null || positions.isEmpty()) return id;
        String expected = BuiltInRegistries.BLOCK.getKey(expectedBlock).toString();
        // Expiry is at least one tick ahead, so a lifetime of 0 at game time 1000 expires at 1001.
        // Duplicate positions are collapsed.
        Entry entry = new Entry(id, owner, type, level.dimension().location().toString(), expected,
                level.getGameTime() + Math.max(1L, lifetimeTicks), positions.stream().map(BlockPos::asLong).distinct().toList());
        data(level).put(entry);
        return id;
    }

    public static void tick(MinecraftServer server) {
        if (server == null || server.overworld() == null) return;
        // Entries for every dimension are kept in the overworld's storage, but expiry is compared
        // against each entry's own level game time.
        Data data = data(server.overworld());
        // The budget counts positions processed across all entries in one pass.
        int budget = CONFIG.temporaryCleanupBlocksPerPass();
        // The loop iterates a copy because data.remove changes the map during the loop.
        for (Entry entry : new ArrayList<>(data.entries.values())) {
            if (budget <= 0) break;
            ServerLevel level = findLevel(server, entry.dimension);
            // Entries whose dimension is not loaded, or that have not yet expired, are kept
            // untouched for a later pass.
            if (level == null || level.getGameTime() < entry.expiresAtGameTime) continue;
            // If the stored id no longer resolves, only air matches, so no other block is cleared.
            Block expected = BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(entry.expectedBlock)).orElse(Blocks.AIR);
            Iterator<Long> positions = entry.positions.iterator();
            while (positions.hasNext() && budget > 0) {
                BlockPos pos = BlockPos.of(positions.next());
                // Positions in unloaded chunks are skipped without being removed or spending
                // budget, so they are retried on later passes.
                if (!level.hasChunkAt(pos)) continue;
                // A position that now holds a different block is left alone but is still dropped
                // from the entry.
                if (level.getBlockState(pos).is(expected)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                positions.remove();
                budget--;
                data.setDirty();
            }
            if (entry.positions.isEmpty()) data.remove(entry.id);
        }
    }

    private static ServerLevel findLevel(MinecraftServer server, String dimension) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().location().toString().equals(dimension)) return level;
        }
        return null;
    }

    private static Data data(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Data::new, Data::load, DataFixTypes.LEVEL), DATA_NAME);
    }

    private static final class Entry {
        final UUID id; final UUID owner; final String type; final String dimension; final String expectedBlock;
        final long expiresAtGameTime; final List<Long> positions;
        Entry(UUID id, UUID owner, String type, String dimension, String expectedBlock,
              long expiresAtGameTime, List<Long> positions) {
            this.id = id; this.owner = owner; this.type = type; this.dimension = dimension;
            this.expectedBlock = expectedBlock; this.expiresAtGameTime = expiresAtGameTime;
            // The list is copied into a mutable ArrayList because tick removes positions from it,
            // and the list built in register is unmodifiable.
            this.positions = new ArrayList<>(positions);
        }
    }

    private static final class Data extends SavedData {
        final Map<UUID, Entry> entries = new HashMap<>();
        void put(Entry entry) { entries.put(entry.id, entry); setDirty(); }
        void remove(UUID id) { if (entries.remove(id) != null) setDirty(); }

        @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            for (Entry entry : entries.values()) {
                CompoundTag value = new CompoundTag();
                value.putUUID("id", entry.id); value.putUUID("owner", entry.owner); value.putString("type", entry.type);
                value.putString("dimension", entry.dimension); value.putString("expected_block", entry.expectedBlock);
                value.putLong("expires_at", entry.expiresAtGameTime);
                value.putLongArray("positions", entry.positions.stream().mapToLong(Long::longValue).toArray());
                list.add(value);
            }
            tag.put("structures", list);
            return tag;
        }

        static Data load(CompoundTag tag, HolderLookup.Provider registries) {
            Data data = new Data();
            // Type 10 is the NBT compound tag, so only compound elements are read.
            ListTag list = tag.getList("structures", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag value = list.getCompound(i);
                // Records missing an id or owner UUID are skipped on load.
                if (!value.hasUUID("id") || !value.hasUUID("owner")) continue;
                List<Long> positions = new ArrayList<>(); for (long pos : value.getLongArray("positions")) positions.add(pos);
                Entry entry = new Entry(value.getUUID("id"), value.getUUID("owner"), value.getString("type"),
                        value.getString("dimension"), value.getString("expected_block"), value.getLong("expires_at"), positions);
                data.entries.put(entry.id, entry);
            }
            return data;
        }
    }
}

/*
 * Records, per dimension, the block positions that entities placed, in two separate sets:
 * discovery-host stones and logs. The static methods all resolve one SavedData instance kept in
 * the overworld's data storage. Positions are keyed by the dimension id string and packed with
 * BlockPos.asLong. A mark adds a position. A consume removes it and reports whether it was there,
 * so each mark is reported once. Every real change calls setDirty so the game writes the data on
 * its next save, and load rebuilds both maps from the lists that save writes.
 */
package com.fendavan.cobblemonfieldsurvival;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;

public final class PlacedDiscoveryBlockData {
    /**
     * Name of the storage file. Both sets live under this single name, so changing it makes
     * existing worlds start with no tracked blocks.
     */
    private static final String DATA_NAME = "cobblemon_field_survival_placed_stone";

    private PlacedDiscoveryBlockData() {
    }

    /**
     * Marking the same position twice keeps one entry. One later consume clears it.
     */
    public static void markStone(final ServerLevel level, final BlockPos pos) {
        data(level).addStone(dimension(level), pos.asLong());
    }

    public static void markLog(final ServerLevel level, final BlockPos pos) {
        data(level).addLog(dimension(level), pos.asLong());
    }

    /**
     * Returns true once for a marked position, then false until the position is marked again.
     */
    public static boolean consumeStone(final ServerLevel level, final BlockPos pos) {
        return data(level).removeStone(dimension(level), pos.asLong());
    }

    public static boolean consumeLog(final ServerLevel level, final BlockPos pos) {
        return data(level).removeLog(dimension(level), pos.asLong());
    }

    /**
     * Read-only check. Unlike consumeLog, it leaves the entry in place.
     */
    public static boolean isPlacedLog(final ServerLevel level, final BlockPos pos) {
        return data(level).containsLog(dimension(level), pos.asLong());
    }

    /**
     * The full namespaced id, such as minecraft:the_nether. Identical coordinates in different
     * dimensions therefore stay in separate sets.
     */
    private static String dimension(final ServerLevel level) {
        return level.dimension().location().toString();
    }

    /**
     * Always goes through the overworld's storage, so every dimension shares one Data.
     * computeIfAbsent reads it from disk, or builds an empty Data on first access, and caches it
     * after that.
     */
    private static Data data(final ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(Data::new, Data::load, null),
            DATA_NAME
        );
    }

    private static final class Data extends SavedData {
        /**
         * Stone positions. They are saved under the "dimensions" key, not under this field's name.
         */
        private final Map<String, Set<Long>> positions = new HashMap<>();
        private final Map<String, Set<Long>> placedLogs = new HashMap<>();

        private void addStone(final String dimension, final long pos) {
            // Set.add returns false for a duplicate, so re-marking a position does not dirty the
            // data.
            if (this.positions.computeIfAbsent(dimension, ignored -> new HashSet<>()).add(pos)) {
                this.setDirty();
            }
        }

        private void addLog(final String dimension, final long pos) {
            if (this.placedLogs.computeIfAbsent(dimension, ignored -> new HashSet<>()).add(pos)) {
                this.setDirty();
            }
        }

        private boolean removeStone(final String dimension, final long pos) {
            return remove(this.positions, dimension, pos);
        }

        private boolean removeLog(final String dimension, final long pos) {
            return remove(this.placedLogs, dimension, pos);
        }

        /**
         * A dimension with no set counts as absent. The data is dirtied only when a position was
         * really removed. Emptied sets stay in the map and are saved as empty arrays.
         */
        private boolean remove(final Map<String, Set<Long>> source, final String dimension, final long pos) {
            final Set<Long> values = source.get(dimension);
            final boolean removed = values != null && values.remove(pos);
            if (removed) {
                this.setDirty();
            }
            return removed;
        }

        private boolean containsLog(final String dimension, final long pos) {
            final Set<Long> values = this.placedLogs.get(dimension);
            return values != null && values.contains(pos);
        }

        @Override
        public CompoundTag save(final CompoundTag tag, final HolderLookup.Provider registries) {
            // These key names must match the ones load reads, or the data is lost on the next
            // load.
            tag.put("dimensions", saveMap(this.positions));
            tag.put("placed_logs", saveMap(this.placedLogs));
            return tag;
        }

        /**
         * Writes one compound per dimension, holding the dimension string and its positions as a
         * long array.
         */
        private static ListTag saveMap(final Map<String, Set<Long>> source) {
            final ListTag result = new ListTag();
            source.forEach((dimension, positions) -> {
                final CompoundTag entry = new CompoundTag();
                entry.putString("dimension", dimension);
                entry.putLongArray("positions", positions.stream().mapToLong(Long::longValue).toArray());
                result.add(entry);
            });
            return result;
        }

        /**
         * getList returns an empty list when a key is missing, so a save with no "placed_logs"
         * loads with no tracked logs.
         */
        private static Data load(final CompoundTag tag, final HolderLookup.Provider registries) {
            final Data data = new Data();
            loadMap(tag.getList("dimensions", Tag.TAG_COMPOUND), data.positions);
            loadMap(tag.getList("placed_logs", Tag.TAG_COMPOUND), data.placedLogs);
            return data;
        }

        /**
         * put replaces any earlier set, so if two entries name the same dimension, the later one
         * wins.
         */
        private static void loadMap(final ListTag entries, final Map<String, Set<Long>> target) {
            for (int i = 0; i < entries.size(); i++) {
                final CompoundTag entry = entries.getCompound(i);
                final Set<Long> positions = new HashSet<>();
                for (final long pos : entry.getLongArray("positions")) {
                    positions.add(pos);
                }
                target.put(entry.getString("dimension"), positions);
            }
        }
    }
}

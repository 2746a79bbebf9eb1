// Stand-in for FoodSpoil: freshness data kept in a food stack's custom data (creation time, snapshot, cold-storage times, state).
package com.elcuruxa.foodspoil.data;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public final class FoodData {
    public static final String CREATION_TIME = "CreationTime";
    public static final String FOOD_STATE = "FoodState";
    public static final String FREEZE_TIME = "FreezeTime";
    public static final String THAW_START = "ThawStart";
    public static final String LAST_ICE_CHECK = "LastIceCheck";
    public static final String SNAPSHOT_FRESHNESS = "SnapshotFreshness";
    public static final String SNAPSHOT_TIME = "SnapshotTime";

    // A mod the loader did not list is not on the class path: its classes cannot be loaded.
    static {
        if (!net.neoforged.fml.ModList.get().isLoaded("foodspoil")) throw new NoClassDefFoundError("com/elcuruxa/foodspoil/data/FoodData (foodspoil is not installed)");
    }

    private FoodData() {}

    public static boolean hasData(ItemStack stack) {
        CompoundTag tag = tag(stack);
        return tag.contains(CREATION_TIME) || tag.contains(SNAPSHOT_TIME);
    }

    public static void initializeFreshFood(ItemStack stack, long gameTime) {
        edit(stack, tag -> {
            tag.putLong(CREATION_TIME, gameTime);
            tag.remove(SNAPSHOT_FRESHNESS);
            tag.remove(SNAPSHOT_TIME);
            tag.putString(FOOD_STATE, FreshnessState.FRESH.name());
        });
    }

    // Freshness from the last snapshot (or creation) minus the decay since; frozen food does not decay, thawing food at half rate.
    public static float calculateFreshness(ItemStack stack, long gameTime, float decayRate, Level level) {
        CompoundTag tag = tag(stack);
        float start;
        long since;
        if (tag.contains(SNAPSHOT_TIME)) {
            start = tag.getFloat(SNAPSHOT_FRESHNESS);
            since = tag.getLong(SNAPSHOT_TIME);
        } else if (tag.contains(CREATION_TIME)) {
            start = 100F;
            since = tag.getLong(CREATION_TIME);
        } else {
            return 100F;
        }
        FreshnessState state = getState(stack);
        if (state == FreshnessState.FROZEN) return start;
        long elapsed = Math.max(0L, gameTime - since);
        if (state == FreshnessState.THAWING && tag.contains(THAW_START)) {
            long frozenPart = Math.max(0L, Math.min(gameTime, tag.getLong(THAW_START)) - since);
            elapsed = elapsed - frozenPart + frozenPart / 2;
        }
        return Math.max(0F, Math.min(100F, start - elapsed * decayRate));
    }

    public static void saveSnapshot(ItemStack stack, float freshness, long gameTime) {
        edit(stack, tag -> {
            tag.putFloat(SNAPSHOT_FRESHNESS, freshness);
            tag.putLong(SNAPSHOT_TIME, gameTime);
        });
    }

    public static FreshnessState getState(ItemStack stack) {
        CompoundTag tag = tag(stack);
        if (!tag.contains(FOOD_STATE)) return FreshnessState.FRESH;
        try { return FreshnessState.valueOf(tag.getString(FOOD_STATE)); } catch (IllegalArgumentException error) { return FreshnessState.FRESH; }
    }

    public static void setState(ItemStack stack, FreshnessState state) { edit(stack, tag -> tag.putString(FOOD_STATE, state.name())); }
    public static void setFreezeTime(ItemStack stack, long time) { edit(stack, tag -> tag.putLong(FREEZE_TIME, time)); }
    public static void setThawStart(ItemStack stack, long time) { edit(stack, tag -> tag.putLong(THAW_START, time)); }
    public static void setLastIceCheck(ItemStack stack, long time) { edit(stack, tag -> tag.putLong(LAST_ICE_CHECK, time)); }

    private static CompoundTag tag(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? new CompoundTag() : data.copyTag();
    }

    private static void edit(ItemStack stack, java.util.function.Consumer<CompoundTag> change) {
        CompoundTag tag = tag(stack);
        change.accept(tag);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
}

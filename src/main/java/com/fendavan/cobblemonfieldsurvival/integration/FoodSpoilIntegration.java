/*
 * Bridges to an optional food spoilage mod entirely through reflection, so this code runs whether
 * or not that mod is present. api() resolves the mod's classes, static methods, decay-rate field
 * and state enum constants once and caches them in an Api record, or marks the bridge unavailable
 * for good. Each public method starts from api() and turns reflective failures into a neutral
 * result such as false, 100 freshness, -1 or an empty state name. Freshness edits keep FROZEN and
 * THAWING stacks cold and switch other stacks to FRESH.
 */
package com.fendavan.cobblemonfieldsurvival.integration;

import com.fendavan.cobblemonfieldsurvival.platform.PlatformServices;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/** Compatibility bridge to Food Spoilage's API, accessed by reflection. */
public final class FoodSpoilIntegration {
    /**
     * Class names resolved by api(); if any of them can't be loaded, the whole bridge is
     * unavailable.
     */
    private static final String FOOD_DATA = "com.elcuruxa.foodspoil.data.FoodData";
    private static final String FRESHNESS_STATE = "com.elcuruxa.foodspoil.data.FreshnessState";
    private static final String FOOD_DETECTOR = "com.elcuruxa.foodspoil.util.FoodDetector";

    /**
     * Custom-data keys stripped by clearStackVariantMetadata when a stack is reset; other keys in
     * the tag are kept.
     */
    private static final String[] STACK_VARIANT_KEYS = {
            "CreationTime", "FoodState", "FreezeTime", "ThawStart", "ContainerBlock",
            "LastIceCheck", "StoragePos", "SnapshotFreshness", "SnapshotTime"
    };

    /**
     * Every handle is used with a null receiver, so the mod's methods and the config field must be
     * static.
     */
    private record Api(Method isSpoilable, Method hasData, Method getState,
                       Method initializeFresh, Method calculateFreshness, Method saveSnapshot,
                       Method setState, Method setFreezeTime, Method setThawStart,
                       Method setLastIceCheck, Field baseDecayRateField, Object frozenState,
                       Object thawingState, Object freshState) {
    }

    private static volatile Api api;
    /**
     * api is written only on success and this flag only after a failure, so neither case repeats
     * the reflective lookup.
     */
    private static volatile boolean unavailable;

    private FoodSpoilIntegration() {}

    public static boolean available() { return api() != null; }

    public static boolean isSpoilable(ItemStack stack) {
        Api api = api();
        if (api == null || stack == null || stack.isEmpty()) return false;
        try { return Boolean.TRUE.equals(api.isSpoilable.invoke(null, stack)); }
        catch (Throwable ignored) { return false; }
    }

    public static boolean isSpoiled(ItemStack stack) {
        Api api = api();
        if (api == null || !isSpoilable(stack)) return false;
        try {
            if (!Boolean.TRUE.equals(api.hasData.invoke(null, stack))) return false;
            String state = stateName(stack);
            // FROZEN and THAWING also count here, so a cold stack with spoilage data reports true.
            return "SPOILING".equals(state) || "ROTTEN".equals(state)
                    || preservesColdState(state);
        } catch (Throwable ignored) { return false; }
    }

    public static boolean isFreezable(ItemStack stack) {
        // True for spoilable stacks in any state but FROZEN, THAWING included.
        return isSpoilable(stack) && !"FROZEN".equals(stateName(stack));
    }
    public static boolean isRotten(ItemStack stack, net.minecraft.world.level.Level level,
            long gameTime) {
        // A stack that isn't spoilable, including any stack when the API is unavailable, counts as
        // rotten, as does one whose computed freshness is 0 or less.
        return !isSpoilable(stack) || "ROTTEN".equals(stateName(stack))
                || freshness(stack, level, gameTime) <= 0.0F;
    }

    public static boolean restoreFresh(ItemStack stack, long gameTime) {
        Api api = api();
        if (api == null || !isSpoilable(stack)) return false;
        // True only when the mod's fresh initialisation ran without throwing.
        try { api.initializeFresh.invoke(null, stack, gameTime); return true; }
        catch (Throwable ignored) { return false; }
    }
    /**
     * Returns the new freshness, or -1 when the bridge or stack doesn't apply, freshness is at 0,
     * the state is ROTTEN or a call fails; 70 current plus 45 gives min(100, 115) = 100, and a
     * negative amount adds nothing.
     */
    public static float restoreFreshness(ItemStack stack, net.minecraft.world.level.Level level,
            long gameTime, float amount) {
        Api api = api(); if (api == null || !isSpoilable(stack)) return -1F;
        try {
            float current = freshness(stack, level, gameTime);
            if (current <= 0F || "ROTTEN".equals(stateName(stack))) return -1F;
            float restored = Math.min(100F, current + Math.max(0F, amount));
            if (!preservesColdState(stateName(stack))) api.setState.invoke(null, stack, api.freshState);
            api.saveSnapshot.invoke(null, stack, restored, gameTime);
            return restored;
        } catch (Throwable ignored) { return -1F; }
    }
    public static boolean setFreshness(ItemStack stack, long gameTime, float freshness) {
        Api api=api(); if(api==null||!isSpoilable(stack)) return false;
        try {
            // Clamped to 0.01..100, so 0 is stored as 0.01 and 150 as 100; freshness is never
            // stored as zero.
            float normalized=Math.max(0.01F,Math.min(100F,freshness));
            String state=stateName(stack);
            if(!preservesColdState(state)) {
                clearStackVariantMetadata(stack); api.setState.invoke(null,stack,api.freshState);
            }
            api.saveSnapshot.invoke(null,stack,normalized,gameTime); return true;
        } catch(Throwable ignored){return false;}
    }

    private static void clearStackVariantMetadata(ItemStack stack) {
        CustomData customData=stack.get(DataComponents.CUSTOM_DATA); if(customData==null) return;
        // Edits a copy of the tag and writes it back; if no keys remain, the component is removed
        // rather than stored empty.
        CompoundTag tag=customData.copyTag();
        for(String key:STACK_VARIANT_KEYS) tag.remove(key);
        if(tag.isEmpty()) stack.remove(DataComponents.CUSTOM_DATA);
        else stack.set(DataComponents.CUSTOM_DATA,CustomData.of(tag));
    }

    public static float freshness(ItemStack stack, net.minecraft.world.level.Level level,
            long gameTime) {
        Api api = api(); if (api == null || !isSpoilable(stack)) return 100F;
        try {
            // The static field holds an object with a no-argument get(); its value is unboxed to
            // the float rate passed to the mod's calculation, and a null holder or any failure
            // yields 100.
            Object rateValue = api.baseDecayRateField.get(null);
            Object rate = rateValue.getClass().getMethod("get").invoke(rateValue);
            return ((Number) api.calculateFreshness.invoke(null, stack, gameTime,
                    ((Number) rate).floatValue(), level)).floatValue();
        } catch (Throwable ignored) { return 100F; }
    }

    public static boolean freezeSnapshot(ItemStack stack, net.minecraft.world.level.Level level,
            long gameTime) {
        Api api = api(); if (api == null || !isSpoilable(stack)) return false;
        try {
            if (!Boolean.TRUE.equals(api.hasData.invoke(null, stack))) {
                api.initializeFresh.invoke(null, stack, gameTime);
            }
            // Freshness is captured before the state switches to FROZEN, so the snapshot holds the
            // value at freezing time; a throw partway leaves the earlier calls applied and returns
            // false.
            float freshness = freshness(stack, level, gameTime);
            api.saveSnapshot.invoke(null, stack, freshness, gameTime);
            api.setState.invoke(null, stack, api.frozenState);
            api.setFreezeTime.invoke(null, stack, gameTime);
            // Thaw start is stored as at least 1, so a game time of 0 records 1.
            api.setThawStart.invoke(null, stack, Math.max(1L, gameTime));
            api.setLastIceCheck.invoke(null, stack, gameTime);
            return true;
        } catch (Throwable ignored) { return false; }
    }

    /** Switches the stack to Food Spoilage's thawing state, starting at the given time. */
    public static boolean beginThaw(ItemStack stack, long gameTime) {
        Api api = api(); if (api == null || !isSpoilable(stack)) return false;
        try {
            api.setState.invoke(null, stack, api.thawingState);
            api.setThawStart.invoke(null, stack, gameTime);
            return true;
        } catch (Throwable ignored) { return false; }
    }

    public static boolean clearColdState(ItemStack stack,
            net.minecraft.world.level.Level level, long gameTime) {
        Api api = api();
        if (api == null || !isSpoilable(stack)) return false;
        String state = stateName(stack);
        // Only cold stacks are handled; stateName traps its own failures, so this check needs no
        // try.
        if (!"FROZEN".equals(state) && !"THAWING".equals(state)) return false;
        try {
            // Read before the keys are stripped and the state changes, so the value reflects the
            // cold state; it is then stored as at least 0.01.
            float retainedFreshness = freshness(stack, level, gameTime);
            clearStackVariantMetadata(stack);
            api.setState.invoke(null, stack, api.freshState);
            api.saveSnapshot.invoke(null, stack,
                    Math.max(0.01F, retainedFreshness), gameTime);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static String stateName(ItemStack stack) {
        Api api = api(); if (api == null || stack == null || stack.isEmpty()) return "";
        try {
            Object state = api.getState.invoke(null, stack);
            // Enum states yield their constant name; any other object goes through String.valueOf,
            // so a null state gives "null".
            return state instanceof Enum<?> value ? value.name() : String.valueOf(state);
        } catch (Throwable ignored) { return ""; }
    }

    public static boolean preservesColdState(String state) {
        // Plain string test on stateName output; an empty or null name is not cold.
        return "FROZEN".equals(state) || "THAWING".equals(state);
    }

    private static Api api() {
        // Double-checked: the cached record or the unavailable flag answers without locking, and
        // both are re-read under the class lock so concurrent first callers resolve only once.
        Api local = api; if (local != null) return local; if (unavailable) return null;
        synchronized (FoodSpoilIntegration.class) {
            if (api != null) return api; if (unavailable) return null;
            try {
                Class<?> data = Class.forName(FOOD_DATA);
                Class<?> states = Class.forName(FRESHNESS_STATE);
                Class<?> detector = Class.forName(FOOD_DETECTOR);
                // asSubclass throws if the state class isn't an enum, and valueOf throws for a
                // missing constant; both land in the catch below.
                Object frozen = Enum.valueOf(states.asSubclass(Enum.class), "FROZEN");
                Object thawing = Enum.valueOf(states.asSubclass(Enum.class), "THAWING");
                Object fresh = Enum.valueOf(states.asSubclass(Enum.class), "FRESH");
                Class<?> config = Class.forName("com.elcuruxa.foodspoil.config.FoodSpoilConfig");
                Field baseDecay = config.getField("BASE_DECAY_RATE");
                // Parameter types must match the mod's signatures exactly, primitives included, or
                // getMethod throws; api is assigned only after every lookup succeeds, so no
                // partial record is published.
                api = new Api(detector.getMethod("isSpoilableFood", ItemStack.class),
                        data.getMethod("hasData", ItemStack.class),
                        data.getMethod("getState", ItemStack.class),
                        data.getMethod("initializeFreshFood", ItemStack.class, long.class),
                        data.getMethod("calculateFreshness", ItemStack.class, long.class,
                                float.class, net.minecraft.world.level.Level.class),
                        data.getMethod("saveSnapshot", ItemStack.class, float.class, long.class),
                        data.getMethod("setState", ItemStack.class, states),
                        data.getMethod("setFreezeTime", ItemStack.class, long.class),
                        data.getMethod("setThawStart", ItemStack.class, long.class),
                        data.getMethod("setLastIceCheck", ItemStack.class, long.class),
                        baseDecay, frozen, thawing, fresh);
                return api;
            } catch (Throwable error) {
                unavailable = true;
                // The error is logged only when the mod id is loaded, so an absent mod stays
                // silent.
                if (PlatformServices.environment().isModLoaded("foodspoil")) {
                    System.err.println("[Cobblemon Field Survival] Food Spoilage is installed but its API is incompatible; preservation integration was disabled: "
                            + error.getClass().getSimpleName() + ": " + error.getMessage());
                }
                return null;
            }
        }
    }
}

/*
 * Holds string rules for water containers. Vanilla bottle and bucket ids map to their filled ids,
 * legendary canteens are checked by capacity and hydration type, and the purified bottle id
 * depends on which survival mod is loaded.
 */
package com.fendavan.cobblemonfieldsurvival.integration;

public final class WaterContainerRules {
    private static final String PURIFIED = "PURIFIED";

    private WaterContainerRules() {
    }

    public static boolean isVanillaFillable(String itemId) {
        return "minecraft:glass_bottle".equals(itemId) || "minecraft:bucket".equals(itemId);
    }

    public static String vanillaFilledResultId(String itemId) {
        if ("minecraft:glass_bottle".equals(itemId)) {
            return "minecraft:potion";
        }
        if ("minecraft:bucket".equals(itemId)) {
            return "minecraft:water_bucket";
        }
        return null;
    }

    /**
     * A canteen can be filled only when its maximum is positive, it has room left and its water is
     * not purified. For example, 3 of 4 with type "NORMAL" gives true, and 4 of 4 gives false.
     */
    public static boolean canFillLegendaryCanteen(int capacity, int maximum, String hydrationType) {
        return maximum > 0 && capacity < maximum && !isPurified(hydrationType);
    }

    public static boolean canPurifyLegendaryCanteen(int capacity, String hydrationType) {
        return capacity > 0 && !isPurified(hydrationType);
    }

    /**
     * The legendary id wins when both mods are loaded. The result is null when neither is loaded.
     */
    public static String purifiedBottleResultId(boolean legendaryLoaded, boolean toughAsNailsLoaded) {
        if (legendaryLoaded) {
            return "legendarysurvivaloverhaul:purified_water_bottle";
        }
        if (toughAsNailsLoaded) {
            return "toughasnails:purified_water_bottle";
        }
        return null;
    }

    private static boolean isPurified(String hydrationType) {
        // The comparison ignores case, and a null type counts as not purified.
        return PURIFIED.equalsIgnoreCase(hydrationType == null ? "" : hydrationType);
    }
}

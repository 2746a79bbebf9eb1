/*
 * Maps Tough As Nails canteen item ids along a fixed chain for six materials: a dirty water
 * canteen becomes a water canteen, and a water canteen becomes a purified one. isCanteen accepts
 * every stage of the chain.
 */
package com.fendavan.cobblemonfieldsurvival.integration;

import java.util.List;

public final class ToughAsNailsWaterRules {
    private static final List<String> MATERIALS = List.of(
            "leather", "copper", "iron", "gold", "diamond", "netherite");

    private ToughAsNailsWaterRules() {
    }

    public static boolean isCanteen(String id) {
        // A purified canteen has no next result, so it is matched by prefix and suffix alone.
        return resultId(id) != null
                || id != null && id.startsWith("toughasnails:") && id.endsWith("_purified_water_canteen");
    }

    public static String resultId(String id) {
        if (id == null || !id.startsWith("toughasnails:")) {
            return null;
        }
        for (String material : MATERIALS) {
            if (id.equals("toughasnails:" + material + "_dirty_water_canteen")) {
                return "toughasnails:" + material + "_water_canteen";
            }
            if (id.equals("toughasnails:" + material + "_water_canteen")) {
                return "toughasnails:" + material + "_purified_water_canteen";
            }
        }
        return null;
    }
}

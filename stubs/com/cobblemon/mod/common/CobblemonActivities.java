// Stand-in for Cobblemon: the brain activities Cobblemon adds (sleeping).
package com.cobblemon.mod.common;

import net.minecraft.world.entity.schedule.Activity;

public final class CobblemonActivities {
    public static final Activity POKEMON_SLEEPING_ACTIVITY = new Activity("cobblemon:pokemon_sleeping");

    private CobblemonActivities() {}
}

/*
 * Mixin accessor interface giving read and write access to FishingHook's timeUntilLured and
 * timeUntilHooked fields; code casts a FishingHook to this interface to call them.
 */
package com.fendavan.cobblemonfieldsurvival.mixin;

import net.minecraft.world.entity.projectile.FishingHook;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FishingHook.class)
public interface FishingHookTimerAccess {
    @Accessor("timeUntilLured")
    int cfs$getTimeUntilLured();

    @Accessor("timeUntilLured")
    void cfs$setTimeUntilLured(int value);

    @Accessor("timeUntilHooked")
    int cfs$getTimeUntilHooked();

    @Accessor("timeUntilHooked")
    void cfs$setTimeUntilHooked(int value);
}

/*
 * Lets this mod's auto-feeder upgrade item into Sophisticated Core storage upgrade slots by
 * forcing mayPlace to true for that exact registry key at the head of the slot's check; every
 * other stack falls through to the slot's own logic.
 */
package com.fendavan.cobblemonfieldsurvival.mixin;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pseudo and require = 0 let the game load when the target class or method is absent instead of
 * failing the mixin.
 */
@Pseudo
@Mixin(
        targets = "net.p3pp3rf1y.sophisticatedcore.common.gui.StorageContainerMenuBase$StorageUpgradeSlot",
        remap = false)
public abstract class SophisticatedUpgradeSlotMixin {
    private static final ResourceLocation CFS_AUTO_FEEDER = ResourceLocation.fromNamespaceAndPath(
            "cobblemonfieldsurvival",
            "sophisticated_autofeeder_upgrade"
    );

    @Inject(method = "mayPlace", at = @At("HEAD"), cancellable = true, require = 0)
    private void cfs$allowPokemonAutoFeeder(ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        if (CFS_AUTO_FEEDER.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()))) {
            cir.setReturnValue(true);
        }
    }
}

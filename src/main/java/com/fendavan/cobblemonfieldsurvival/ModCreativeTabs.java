/*
 * Builds the mod's creative tab through a deferred register, with the stamina pill as icon and
 * items listed in the order they are accepted. The two upgrade entries are looked up by id when
 * the tab is filled, so the tab works whether or not those items exist.
 */
package com.fendavan.cobblemonfieldsurvival;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "cobblemonfieldsurvival");

    /**
     * Icon and displayItems are lambdas, so ModItems holders are read only when the tab is drawn
     * or filled, after item registration.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> FIELD_SURVIVAL = TABS.register(
            "field_survival",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.cobblemonfieldsurvival"))
                    .icon(() -> ModItems.STAMINA_PILL.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        output.accept(ModItems.STAMINA_PILL.get());
                        output.accept(ModItems.EXHAUSTION_PILL.get());
                        output.accept(ModItems.SPLIT_PILL.get());
                        output.accept(ModItems.PERSONALITY_PILL.get());
                        output.accept(ModItems.TASTE_CANDY.get());
                        output.accept(ModItems.TEMPER_PILL.get());
                        output.accept(ModItems.FRIENDSHIP_PILL.get());
                        output.accept(ModItems.SURVIVAL_SWEET_BERRIES.get());
                        output.accept(ModItems.AUTOFEEDER_PASTE.get());
                        output.accept(ModItems.ENRICHED_AUTOFEEDER_PASTE.get());
                        // Optional upgrade items are listed only when they are registered.
                        acceptOptional(output, "autofeeder_upgrade");
                        acceptOptional(output, "sophisticated_autofeeder_upgrade");
                    })
                    .build());

    private ModCreativeTabs() {
    }

    /**
     * Must be called with the mod event bus during setup for the tab to be registered.
     */
    public static void register(IEventBus bus) {
        TABS.register(bus);
    }

    /**
     * Looks up the id without failing; an absent id adds nothing, and the air filter keeps an air
     * item out of the list.
     */
    private static void acceptOptional(CreativeModeTab.Output output, String path) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("cobblemonfieldsurvival", path);
        BuiltInRegistries.ITEM.getOptional(id)
                .filter(item -> item != Items.AIR)
                .ifPresent(output::accept);
    }
}

/*
 * Registers every item this mod adds under the "cobblemonfieldsurvival" namespace through one
 * deferred item register. Seven entries are PillItem variants that differ only in their Kind and
 * stack size, one is a food item and two are AutoFeederItem pastes. Each static field holds a
 * DeferredItem handle; the item object is built by its supplier only when the register is attached
 * to the mod event bus and the game fires item registration. Other code, such as the pill
 * interaction handler, compares held stacks against these handles with get().
 */
package com.fendavan.cobblemonfieldsurvival;

import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    /**
     * Holds every entry below; the namespace string becomes the prefix of each registry id, such
     * as "cobblemonfieldsurvival:stamina_pill".
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("cobblemonfieldsurvival");

    public static final DeferredItem<Item> STAMINA_PILL = ITEMS.register(
            "stamina_pill", () -> new PillItem(PillItem.Kind.STAMINA, new Item.Properties().stacksTo(16))
    );
    /**
     * The only pill capped at 8 per stack; every other pill and candy stacks to 16.
     */
    public static final DeferredItem<Item> EXHAUSTION_PILL = ITEMS.register(
            "exhaustion_pill", () -> new PillItem(PillItem.Kind.EXHAUSTION, new Item.Properties().stacksTo(8))
    );
    public static final DeferredItem<Item> SPLIT_PILL = ITEMS.register(
            "split_pill", () -> new PillItem(PillItem.Kind.SPLIT, new Item.Properties().stacksTo(16))
    );
    public static final DeferredItem<Item> PERSONALITY_PILL = ITEMS.register("personality_pill", () -> new PillItem(PillItem.Kind.PERSONALITY, new Item.Properties().stacksTo(16)));

    public static final DeferredItem<Item> TASTE_CANDY = ITEMS.register("taste_candy", () -> new PillItem(PillItem.Kind.TASTE, new Item.Properties().stacksTo(16)));

    public static final DeferredItem<Item> TEMPER_PILL = ITEMS.register("temper_pill", () -> new PillItem(PillItem.Kind.TEMPER, new Item.Properties().stacksTo(16)));

    public static final DeferredItem<Item> FRIENDSHIP_PILL = ITEMS.register(
            "friendship_pill", () -> new PillItem(PillItem.Kind.FRIENDSHIP, new Item.Properties().stacksTo(16))
    );

    /**
     * Plain food properties: 3 nutrition and a 0.2 saturation modifier, with no stack size set, so
     * the default stack limit applies.
     */
    public static final DeferredItem<Item> SURVIVAL_SWEET_BERRIES =
            ITEMS.register("survival_sweet_berries", () -> new SurvivalSweetBerriesItem(
                    new Item.Properties().food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.2f).build())));

    /**
     * The boolean is passed straight to AutoFeederItem; both pastes pass false and differ only in
     * the tooltip key prefix below.
     */
    public static final DeferredItem<Item> AUTOFEEDER_PASTE = ITEMS.register(
            "autofeeder_paste",
            () -> new AutoFeederItem(new Item.Properties().stacksTo(64), false)
    );

    public static final DeferredItem<Item> ENRICHED_AUTOFEEDER_PASTE = ITEMS.register(
            "enriched_autofeeder_paste",
            () -> new AutoFeederItem(
                    new Item.Properties().stacksTo(64),
                    false,
                    "item.cobblemonfieldsurvival.enriched_autofeeder_paste.tooltip."
            )
    );

    private ModItems() {
    }

    /**
     * Must run during mod setup with the mod event bus, otherwise none of the DeferredItem handles
     * above ever resolve and get() fails.
     */
    public static void register(IEventBus bus) {
        ITEMS.register(bus);
    }
}

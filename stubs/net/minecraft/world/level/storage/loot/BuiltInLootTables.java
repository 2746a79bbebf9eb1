// Stand-in for Minecraft: the vanilla loot tables the mod rolls (fishing), held as small weighted item lists.
package net.minecraft.world.level.storage.loot;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;

public final class BuiltInLootTables {
    public static final ResourceKey<LootTable> FISHING = key("gameplay/fishing");
    public static final ResourceKey<LootTable> FISHING_FISH = key("gameplay/fishing/fish");
    public static final ResourceKey<LootTable> FISHING_JUNK = key("gameplay/fishing/junk");
    public static final ResourceKey<LootTable> FISHING_TREASURE = key("gameplay/fishing/treasure");
    public static final ResourceKey<LootTable> DESERT_WELL_ARCHAEOLOGY = key("archaeology/desert_well");

    private BuiltInLootTables() {}

    private static ResourceKey<LootTable> key(String path) {
        return ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.withDefaultNamespace(path));
    }

    public static Registry<LootTable> createRegistry() {
        Registry<LootTable> registry = new Registry<>(Registries.LOOT_TABLE);
        LootTable fish = table(item("cod", 60, 0), item("salmon", 25, 0), item("tropical_fish", 2, 0), item("pufferfish", 13, 0));
        // Minecraft's junk table gives ten ink sacs per roll and allows bamboo only in jungle
        // biomes; here both are single unconditioned items.
        LootTable junk = table(item("lily_pad", 17, 0), damaged("leather_boots", 10), item("leather", 10, 0), item("bone", 10, 0),
                new LootTable.Entry(random -> PotionContents.createItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace("potion")), Potions.WATER), null, 10, 0),
                item("string", 5, 0), damaged("fishing_rod", 2), item("bowl", 10, 0), item("stick", 5, 0), item("ink_sac", 1, 0),
                item("tripwire_hook", 10, 0), item("rotten_flesh", 10, 0), item("bamboo", 10, 0));
        // In Minecraft the bow and fishing rod are enchanted and damaged, the book is enchanted,
        // and treasure rolls only in open water; here all are plain items.
        LootTable treasure = table(item("bow", 1, 0), item("enchanted_book", 1, 0), item("fishing_rod", 1, 0),
                item("name_tag", 1, 0), item("nautilus_shell", 1, 0), item("saddle", 1, 0));
        Registry.register(registry, FISHING_FISH, fish);
        Registry.register(registry, FISHING_JUNK, junk);
        Registry.register(registry, FISHING_TREASURE, treasure);
        Registry.register(registry, FISHING, table(new LootTable.Entry(null, junk, 10, -2), new LootTable.Entry(null, treasure, 5, 2), new LootTable.Entry(null, fish, 85, -1)));
        Registry.register(registry, DESERT_WELL_ARCHAEOLOGY, table(item("emerald", 1, 0), item("string", 1, 0), item("coal", 1, 0), item("stick", 1, 0)));
        return registry;
    }

    private static LootTable table(LootTable.Entry... entries) { return new LootTable(List.of(entries)); }

    private static LootTable.Entry item(String id, int weight, int quality) {
        return new LootTable.Entry(random -> new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(id))), null, weight, quality);
    }

    private static LootTable.Entry damaged(String id, int weight) {
        return new LootTable.Entry(random -> {
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(id)));
            if (stack.isDamageableItem()) stack.set(DataComponents.DAMAGE, (int) (stack.getMaxDamage() * (0.1F + random.nextFloat() * 0.8F)));
            return stack;
        }, null, weight, 0);
    }
}

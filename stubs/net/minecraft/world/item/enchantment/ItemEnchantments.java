// Stand-in for Minecraft: the enchantments on an item stack, by holder with levels.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

/**
 * Lacks the tooltip flag, and getLevel takes a key where the game takes a holder.
 */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    private final Map<Holder<Enchantment>, Integer> levels;

    private ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) {
        this.levels = Map.copyOf(levels);
    }

    public ItemEnchantments with(Holder<Enchantment> enchantment, int level) {
        Map<Holder<Enchantment>, Integer> changed = new LinkedHashMap<>(levels);
        if (level <= 0) changed.remove(enchantment);
        else changed.put(enchantment, Math.min(255, level));
        return new ItemEnchantments(changed);
    }

    public int getLevel(ResourceKey<Enchantment> key) {
        for (Map.Entry<Holder<Enchantment>, Integer> entry : levels.entrySet()) if (entry.getKey().is(key)) return entry.getValue();
        return 0;
    }

    @Override
    public boolean equals(Object o) { return o instanceof ItemEnchantments e && e.levels.equals(levels); }

    @Override
    public int hashCode() { return levels.hashCode(); }

    @Override
    public String toString() { return "ItemEnchantments" + levels; }
}

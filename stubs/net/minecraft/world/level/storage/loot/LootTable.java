// Stand-in for Minecraft: a loot table of one weighted roll; luck adds each entry's quality to its weight.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private final List<Entry> entries;

    public LootTable(List<Entry> entries) {
        this.entries = List.copyOf(entries);
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        return roll(params, params.getLevel().getRandom());
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, long seed) {
        return roll(params, RandomSource.create(seed));
    }

    /**
     * One weighted pick per call; Minecraft tables hold pools, each with its own roll count,
     * conditions and item functions.
     */
    private ObjectArrayList<ItemStack> roll(LootParams params, RandomSource random) {
        ObjectArrayList<ItemStack> result = new ObjectArrayList<>();
        int total = 0;
        for (Entry entry : entries) total += entry.weight(params.getLuck());
        if (total <= 0) return result;
        int pick = random.nextInt(total);
        for (Entry entry : entries) {
            pick -= entry.weight(params.getLuck());
            if (pick < 0) {
                if (entry.nested() != null) {
                    result.addAll(entry.nested().roll(params, random));
                } else {
                    ItemStack stack = entry.stack().apply(random);
                    if (!stack.isEmpty()) result.add(stack);
                }
                break;
            }
        }
        return result;
    }

    public record Entry(Function<RandomSource, ItemStack> stack, LootTable nested, int weight, int quality) {
        public int weight(float luck) { return Math.max(0, (int) Math.floor(weight + quality * luck)); }
    }
}

// Stand-in for Minecraft: an ore-like block that drops another item (raw ore, gem, cobblestone); Fortune multiplies, Silk Touch keeps the block.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.function.Supplier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft, whose DropExperienceBlock takes an experience range and drops through loot
 * tables, this stub rolls its drop count in code and gives no experience.
 */
public class DropExperienceBlock extends Block {
    private final Supplier<Item> drop;
    private final int minCount;
    private final int maxCount;
    private final boolean fortuneApplies;

    public DropExperienceBlock(Properties properties, Supplier<Item> drop, int minCount, int maxCount, boolean fortuneApplies) {
        super(properties);
        this.drop = drop;
        this.minCount = minCount;
        this.maxCount = maxCount;
        this.fortuneApplies = fortuneApplies;
    }

    @Override
    protected List<ItemStack> dropsFor(BlockState state, RandomSource random, ItemStack tool) {
        if (tool.getEnchantments().getLevel(Enchantments.SILK_TOUCH) > 0) return List.of(new ItemStack(asItem()));
        int count = minCount + random.nextInt(maxCount - minCount + 1);
        int fortune = fortuneApplies ? tool.getEnchantments().getLevel(Enchantments.FORTUNE) : 0;
        if (fortune > 0) count *= Math.max(0, random.nextInt(fortune + 2) - 1) + 1;
        return List.of(new ItemStack(drop.get(), count));
    }
}

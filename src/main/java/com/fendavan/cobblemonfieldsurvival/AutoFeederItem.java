/*
 * An item that adds four grey, translated lines to its hover tooltip after the base item's lines.
 * The translation-key prefix comes from an explicit constructor argument when one is given, and
 * otherwise from the upgrade flag.
 */
package com.fendavan.cobblemonfieldsurvival;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class AutoFeederItem extends Item {
    private final boolean upgrade;
    private final String tooltipPrefix;

    public AutoFeederItem(Item.Properties properties, boolean upgrade) {
        // A null prefix means the upgrade flag alone picks the tooltip key set when the item is
        // hovered.
        this(properties, upgrade, null);
    }

    public AutoFeederItem(Item.Properties properties, boolean upgrade, String tooltipPrefix) {
        super(properties);
        this.upgrade = upgrade;
        this.tooltipPrefix = tooltipPrefix;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // The explicit prefix wins over the flag. Keys are the prefix plus 1 to 4, so a
        // non-upgrade item reads "...autofeeder_paste.tooltip.1" through ".4", and each of those
        // keys needs a translation entry.
        String prefix = tooltipPrefix != null
                ? tooltipPrefix
                : upgrade
                ? "item.cobblemonfieldsurvival.autofeeder_upgrade.tooltip."
                : "item.cobblemonfieldsurvival.autofeeder_paste.tooltip.";
        for (int i = 1; i <= 4; i++) {
            tooltip.add(Component.translatable(prefix + i).withStyle(ChatFormatting.GRAY));
        }
    }
}

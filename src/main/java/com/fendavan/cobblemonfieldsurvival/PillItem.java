/*
 * Adds the pill's effect text to its tooltip. Each instance holds one Kind, set when it is built,
 * and appendHoverText adds fixed coloured lines for that kind after any lines the base item adds.
 * The class has no use behaviour of its own; the lines only describe effects. Keep their wording
 * in step with whatever applies each pill.
 */
package com.fendavan.cobblemonfieldsurvival;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class PillItem extends Item {
    /**
     * Chooses which tooltip branch runs. FRIENDSHIP has no branch of its own and is reached
     * through the final else.
     */
    public enum Kind {
        STAMINA,
        EXHAUSTION,
        SPLIT,
        PERSONALITY,
        TASTE,
        TEMPER,
        FRIENDSHIP
    }

    /**
     * Set once per instance, so each registered pill item stands for one kind for its whole life.
     */
    private final Kind kind;

    public PillItem(final Kind kind, final Properties properties) {
        super(properties);
        this.kind = kind;
    }

    @Override
    public void appendHoverText(
        final ItemStack stack,
        final TooltipContext context,
        final List<Component> tooltip,
        final TooltipFlag flag
    ) {
        // The base lines go in first so the pill's lines always come after anything the parent
        // adds.
        super.appendHoverText(stack, context, tooltip, flag);
        // The branches compare kinds by identity and each kind matches at most one. A new Kind
        // constant without its own branch would fall into the else and show the friendship text.
        if (this.kind == Kind.STAMINA) {
            tooltip.add(Component.literal("Restores 20 Pokémon stamina.").withStyle(ChatFormatting.AQUA));
            tooltip.add(Component.literal("Costs 1 friendship.").withStyle(ChatFormatting.RED));
            tooltip.add(Component.literal("More than 3 consecutive doses causes overdose.")
                .withStyle(ChatFormatting.DARK_RED));
            tooltip.add(Component.literal("Overdose requires revival and sheltered camp rest.")
                .withStyle(ChatFormatting.GRAY));
        } else if (this.kind == Kind.EXHAUSTION) {
            tooltip.add(Component.literal("Removes ordinary exhaustion and restores 10 stamina.")
                .withStyle(ChatFormatting.AQUA));
            tooltip.add(Component.literal("Costs 5 friendship.").withStyle(ChatFormatting.RED));
            tooltip.add(Component.literal("Cannot cure an overdose.").withStyle(ChatFormatting.DARK_RED));
        } else if (this.kind == Kind.SPLIT) {
            tooltip.add(Component.literal("Randomly changes a Pokémon's personality.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
            tooltip.add(Component.literal("The new personality is always different.")
                .withStyle(ChatFormatting.GRAY));
        } else if (this.kind == Kind.PERSONALITY) {
            tooltip.add(Component.literal("Lets you choose a Pokémon's personality.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
            tooltip.add(Component.literal("Consumed after a personality is selected.")
                .withStyle(ChatFormatting.GRAY));
        } else if (this.kind == Kind.TASTE) {
            tooltip.add(Component.literal("Randomizes a Pokémon's favorite food.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
            tooltip.add(Component.literal("The new favorite always belongs to its type diet.")
                .withStyle(ChatFormatting.GRAY));
        } else if (this.kind == Kind.TEMPER) {
            tooltip.add(Component.literal("Lowers a Pokémon's Temper by one level.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
            // Temper levels from highest to lowest. One pill moves a Pokémon one step to the
            // right, so Docile is the floor.
            tooltip.add(Component.literal("Distrustful -> Stubborn -> Docile").withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.literal("Cannot be used on a Docile Pokémon.")
                .withStyle(ChatFormatting.DARK_GRAY));
        } else {
            tooltip.add(Component.literal("Sets Friendship to 50 when it is below 50.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
            tooltip.add(Component.literal("Cannot be used at 50 Friendship or higher.")
                .withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}

/*
 * Rolls extra drops for a log break when the logging bonus is positive, handing each stack to the
 * output consumer. One rare multiplier, built from the bonus and config, scales the nest roll (egg
 * or feather) and four separate apple rolls through RareLootProbability. A second, linear chance
 * gives one quality reward picked from the broken block: a matching sapling, an apple for oak
 * families, or sticks. Configured items are id strings looked up in the item registry, and an id
 * that does not resolve gives nothing.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import com.fendavan.cobblemonfieldsurvival.loot.RareLootProbability;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

/** Uncommon logging rewards whose chances scale with the logging bonus. */
public final class LoggingQualityRewards {
    private LoggingQualityRewards() {}

    public static void roll(ServerLevel level, BlockState state,
            double loggingBonus, Consumer<ItemStack> output) {
        // A zero or negative bonus skips every roll, so no random draws are used.
        if (loggingBonus <= 0.0) return;
        FieldProgressionConfig config = FieldProgressionConfig.get();
        // Multiplier is 1 + bonus*100/divisor, capped at the configured cap, which is raised to at
        // least 1; the divisor floor avoids dividing by zero. Example: bonus 0.2, divisor 40, cap
        // 3 gives 1 + 20/40 = 1.5.
        double rareMultiplier = Math.min(
                Math.max(1.0, config.loggingRareChanceMultiplierCap),
                1.0 + Math.max(0.0, loggingBonus) * 100.0
                        / Math.max(0.000001, config.loggingRareChanceMultiplierDivisor));
        if (level.getRandom().nextDouble() < scaledChance(config.loggingNestFindChance, rareMultiplier)) {
            // The egg share is clamped to 0..1, so 0 always gives a feather and 1 always gives an
            // egg.
            boolean egg = level.getRandom().nextDouble() < Math.max(0.0, Math.min(1.0, config.loggingNestEggShare));
            ItemStack nestReward = configuredStack(egg ? config.loggingEggItem : config.loggingFeatherItem);
            // An egg id that does not resolve falls back to the feather item.
            if (nestReward.isEmpty() && egg) nestReward = configuredStack(config.loggingFeatherItem);
            if (!nestReward.isEmpty()) output.accept(nestReward);
        }
        // Each apple is rolled on its own draw, so several apples can drop from a single break.
        rollIndependent(level, config.loggingTartAppleChance, rareMultiplier,
                config.loggingTartAppleItem, output);
        rollIndependent(level, config.loggingSweetAppleChance, rareMultiplier,
                config.loggingSweetAppleItem, output);
        rollIndependent(level, config.loggingSyrupyAppleChance, rareMultiplier,
                config.loggingSyrupyAppleItem, output);
        rollIndependent(level, config.loggingEnchantedGoldenAppleChance, rareMultiplier,
                config.loggingEnchantedGoldenAppleItem, output);
        // Quality chance is bonus times per-bonus chance, capped at the maximum. Example: bonus
        // 0.5, per-bonus 0.2, maximum 0.3 gives 0.1.
        double chance = Math.min(Math.max(0.0, config.loggingQualityChanceMaximum),
                Math.max(0.0, loggingBonus * config.loggingQualityChancePerBonus));
        if (chance > 0.0 && level.getRandom().nextDouble() < chance) {
            ItemStack reward = selectReward(level, state);
            if (!reward.isEmpty()) output.accept(reward);
        }
    }

    private static void rollIndependent(ServerLevel level, double chance, double multiplier, String itemId,
            Consumer<ItemStack> output) {
        // A draw at or above the scaled chance means no drop.
        if (level.getRandom().nextDouble() >= scaledChance(chance, multiplier)) return;
        ItemStack reward = configuredStack(itemId);
        if (!reward.isEmpty()) output.accept(reward);
    }

    private static double scaledChance(double chance, double multiplier) {
        return RareLootProbability.scaled(chance, multiplier);
    }

    /**
     * A malformed id, an unregistered id or air all give EMPTY, so callers only need to check
     * isEmpty.
     */
    private static ItemStack configuredStack(String id) {
        ResourceLocation location = ResourceLocation.tryParse(id);
        if (location == null) return ItemStack.EMPTY;
        return BuiltInRegistries.ITEM.getOptional(location)
                .filter(item -> item != Items.AIR)
                .map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    /**
     * One 0..99 roll decides all outcomes. Under 25 tries a sapling. If no sapling is found, the
     * same roll under 40 gives an apple for any family containing "oak" (30 on dark_oak_log gives
     * "dark_oak", so an apple). Anything else gives 1 or 2 sticks.
     */
    private static ItemStack selectReward(ServerLevel level, BlockState state) {
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String family = treeFamily(blockId.getPath());
        int roll = level.getRandom().nextInt(100);
        if (roll < 25) {
            Optional<Item> sapling = matchingSapling(blockId.getNamespace(), family);
            if (sapling.isPresent()) return new ItemStack(sapling.get());
        }
        if (roll < 40 && family.contains("oak")) return new ItemStack(Items.APPLE);
        return new ItemStack(Items.STICK, 1 + level.getRandom().nextInt(2));
    }

    /**
     * The sapling is looked up in the block's own namespace; three families use item names other
     * than "<family>_sapling". It is empty when that item is not registered.
     */
    private static Optional<Item> matchingSapling(String namespace, String family) {
        String path = switch (family) {
            case "mangrove" -> "mangrove_propagule";
            case "crimson" -> "crimson_fungus";
            case "warped" -> "warped_fungus";
            default -> family + "_sapling";
        };
        return BuiltInRegistries.ITEM.getOptional(
                ResourceLocation.fromNamespaceAndPath(namespace, path)).filter(item -> item != Items.AIR);
    }

    /**
     * Removes a "stripped_" prefix and the first matching wood suffix, so "stripped_spruce_wood"
     * becomes "spruce". Paths with none of these suffixes stay whole, and the sapling lookup then
     * usually finds nothing.
     */
    private static String treeFamily(String path) {
        String family = path.startsWith("stripped_") ? path.substring("stripped_".length()) : path;
        for (String suffix : new String[]{"_log", "_wood", "_stem", "_hyphae"}) {
            if (family.endsWith(suffix)) return family.substring(0, family.length() - suffix.length());
        }
        return family;
    }
}

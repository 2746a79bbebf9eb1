/*
 * Adds Pokémon-driven extra drops when a player breaks a log, gated by the logging bonus from the
 * player's cached team result. With a positive bonus, natural logs also roll a nest find and
 * several apple items, each at a configured chance raised by a bonus-derived multiplier. Every log
 * also gets one chance-gated tree reward (sapling, apple or sticks) chosen from the block's tree
 * family. rollPokemonHarvest hands the same bonus to a separate reward roller. Config item ids
 * that do not resolve yield no drop rather than an error.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import com.fendavan.cobblemonfieldsurvival.PlacedDiscoveryBlockTracker;
import com.fendavan.cobblemonfieldsurvival.loot.RareLootProbability;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

/** Adds configurable Pokémon-scaled lumber rewards to log breaks; rare rewards only for natural logs. */
public final class LoggingQualityHandler {
    @SubscribeEvent
    public void onBlockDrops(BlockDropsEvent event) {
        // Only player-broken blocks tagged as logs are handled.
        if (!(event.getBreaker() instanceof Player player)) {
            return;
        }
        BlockState state = event.getState();
        if (!state.is(BlockTags.LOGS)) {
            return;
        }
        ServerLevel level = event.getLevel();
        // Called before the bonus check, so it runs for every player-broken log whether or not any
        // reward follows.
        boolean playerPlaced = PlacedDiscoveryBlockTracker.consumePlacedLog(
                level, event.getPos());
        FieldTeamResult result =
                FieldEfficiencyCache.get(player, FieldRole.LOGGING);
        if (result.pokemonBonus() <= 0.0D) {
            return;
        }
        FieldProgressionConfig config = FieldProgressionConfig.get();
        if (!playerPlaced) {
            addRareRewards(event, level, result.pokemonBonus(), config);
        }
        // The chance is the bonus times the chance per bonus, clamped to [0, maximum]. For
        // example, a bonus of 0.4 at 0.5 per bonus gives 0.2, cut to 0.15 if that is the maximum.
        double chance = Math.min(
                Math.max(0.0D, config.loggingQualityChanceMaximum),
                Math.max(
                        0.0D,
                        result.pokemonBonus() * config.loggingQualityChancePerBonus));
        // nextDouble is in [0,1), so a zero chance can never win.
        if (chance <= 0.0D || level.getRandom().nextDouble() >= chance) {
            return;
        }
        ItemStack reward = selectReward(level, state);
        if (reward.isEmpty()) {
            return;
        }
        BlockPos pos = event.getPos();
        // The drop spawns at the block's centre with the default pickup delay.
        ItemEntity drop = new ItemEntity(
                level,
                pos.getX() + 0.5D,
                pos.getY() + 0.5D,
                pos.getZ() + 0.5D,
                reward);
        drop.setDefaultPickUpDelay();
        event.getDrops().add(drop);
    }

    /** Rolls Logging's Pokémon-owned rewards for a harvested log. */
    public static void rollPokemonHarvest(
            ServerLevel level,
            Player owner,
            BlockPos pos,
            BlockState state,
            Consumer<ItemStack> output) {
        if (!state.is(BlockTags.LOGS)) {
            return;
        }
        FieldTeamResult result =
                FieldEfficiencyCache.get(owner, FieldRole.LOGGING);
        // No bonus check is made here; the bonus is passed on as is, even when zero.
        LoggingQualityRewards.roll(level, state, result.pokemonBonus(), output);
    }

    /**
     * Rolls a single item independently of the nest branch, with its configured
     * chance scaled by the multiplier, and hands any reward to the output.
     */
    private static void rollIndependent(
            ServerLevel level,
            double baseChance,
            double multiplier,
            String itemId,
            Consumer<ItemStack> output) {
        // A reward is handed to the output only when the roll wins and the id resolves to a
        // non-empty stack.
        if (level.getRandom().nextDouble() >= scaledChance(baseChance, multiplier)) {
            return;
        }
        ItemStack reward = configuredStack(itemId);
        if (!reward.isEmpty()) {
            output.accept(reward);
        }
    }

    private static void addRareRewards(
            BlockDropsEvent event,
            ServerLevel level,
            double loggingBonus,
            FieldProgressionConfig config) {
        // The divisor is floored to avoid division by zero. The multiplier is 1 +
        // bonus×100/divisor, bounded to [1, cap]; for example, a bonus of 0.3 with divisor 10
        // gives 4, limited to 3 by a cap of 3.
        double divisor =
                Math.max(0.000001D, config.loggingRareChanceMultiplierDivisor);
        double multiplier =
                1.0D + Math.max(0.0D, loggingBonus) * 100.0D / divisor;
        multiplier = Math.min(
                Math.max(1.0D, config.loggingRareChanceMultiplierCap),
                multiplier);
        double nestChance =
                scaledChance(config.loggingNestFindChance, multiplier);
        if (level.getRandom().nextDouble() < nestChance) {
            // The egg share is clamped to [0,1]. An unresolvable egg id falls back to the feather,
            // and if that is empty too nothing is added.
            double eggShare =
                    Math.max(0.0D, Math.min(1.0D, config.loggingNestEggShare));
            boolean egg = level.getRandom().nextDouble() < eggShare;
            ItemStack nestDrop = configuredStack(
                    egg ? config.loggingEggItem : config.loggingFeatherItem);
            if (nestDrop.isEmpty() && egg) {
                nestDrop = configuredStack(config.loggingFeatherItem);
            }
            addDrop(event, level, nestDrop);
        }
        // Each apple rolls independently of the nest and of the others with the same multiplier,
        // so several can drop from one log.
        rollIndependent(event, level, config.loggingTartAppleChance, multiplier,
                config.loggingTartAppleItem);
        rollIndependent(event, level, config.loggingSweetAppleChance, multiplier,
                config.loggingSweetAppleItem);
        rollIndependent(event, level, config.loggingSyrupyAppleChance, multiplier,
                config.loggingSyrupyAppleItem);
        rollIndependent(event, level, config.loggingEnchantedGoldenAppleChance,
                multiplier, config.loggingEnchantedGoldenAppleItem);
    }

    private static void rollIndependent(
            BlockDropsEvent event,
            ServerLevel level,
            double baseChance,
            double multiplier,
            String itemId) {
        if (level.getRandom().nextDouble()
                < scaledChance(baseChance, multiplier)) {
            addDrop(event, level, configuredStack(itemId));
        }
    }

    private static double scaledChance(double baseChance, double multiplier) {
        return RareLootProbability.scaled(baseChance, multiplier);
    }

    /**
     * Unparseable ids, unknown items and air all map to an empty stack, which addDrop ignores.
     */
    private static ItemStack configuredStack(String rawId) {
        ResourceLocation id = ResourceLocation.tryParse(rawId);
        if (id == null) {
            return ItemStack.EMPTY;
        }
        return BuiltInRegistries.ITEM
                .getOptional(id)
                .filter(item -> item != Items.AIR)
                .map(ItemStack::new)
                .orElse(ItemStack.EMPTY);
    }

    private static void addDrop(
            BlockDropsEvent event, ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        BlockPos pos = event.getPos();
        ItemEntity drop = new ItemEntity(
                level,
                pos.getX() + 0.5D,
                pos.getY() + 0.5D,
                pos.getZ() + 0.5D,
                stack);
        drop.setDefaultPickUpDelay();
        event.getDrops().add(drop);
    }

    private static ItemStack selectReward(ServerLevel level, BlockState state) {
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String family = treeFamily(blockId.getPath());
        // Roll 0–99: below 25 tries the matching sapling. If there is none, or the roll is 25–39,
        // any family containing "oak" gets an apple. Otherwise the reward is 1–2 sticks.
        int roll = level.getRandom().nextInt(100);
        if (roll < 25) {
            Optional<Item> sapling = matchingSapling(blockId.getNamespace(), family);
            if (sapling.isPresent()) {
                return new ItemStack(sapling.get());
            }
        }
        if (roll < 40 && family.contains("oak")) {
            return new ItemStack(Items.APPLE);
        }
        return new ItemStack(Items.STICK, 1 + level.getRandom().nextInt(2));
    }

    /**
     * The sapling is looked up in the block's own namespace. Three families map to item names that
     * are not saplings.
     */
    private static Optional<Item> matchingSapling(String namespace, String family) {
        String itemPath = switch (family) {
            case "mangrove" -> "mangrove_propagule";
            case "crimson" -> "crimson_fungus";
            case "warped" -> "warped_fungus";
            default -> family + "_sapling";
        };
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                namespace, itemPath);
        return BuiltInRegistries.ITEM
                .getOptional(id)
                .filter(item -> item != Items.AIR);
    }

    /**
     * Strips a leading "stripped_" and the first matching wood suffix. For example,
     * "stripped_dark_oak_wood" becomes "dark_oak", giving "dark_oak_sapling" and apple
     * eligibility.
     */
    private static String treeFamily(String path) {
        String family =
                path.startsWith("stripped_")
                        ? path.substring("stripped_".length())
                        : path;
        for (String suffix : new String[] {"_log", "_wood", "_stem", "_hyphae"}) {
            if (family.endsWith(suffix)) {
                return family.substring(0, family.length() - suffix.length());
            }
        }
        return family;
    }
}

/*
 * Adds bonus drops when a player breaks a fully grown crop block and their farming team has a
 * positive bonus. Two independent rolls, one for extra produce and one for an extra seed, each
 * copy a single item from a matching stack already in the drop list, so nothing is added when no
 * such stack exists.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

public final class FarmingHarvestHandler {
    /**
     * Common item tags used to tell produce from seeds among the drops.
     */
    private static final TagKey<Item> CROPS = TagKey.create(
            Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", "crops"));
    private static final TagKey<Item> SEEDS = TagKey.create(
            Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", "seeds"));

    @SubscribeEvent
    public void onBlockDrops(BlockDropsEvent event) {
        // Only player-broken blocks qualify; any other breaker gets the normal drops.
        if (!(event.getBreaker() instanceof Player player)) {
            return;
        }
        BlockState state;
        state = event.getState();
        // Only blocks in the crops block tag count, and only once their age is at its maximum.
        if (!state.is(BlockTags.CROPS) || !isMature(state)) {
            return;
        }

        FieldTeamResult result = FieldEfficiencyCache.get(player, FieldRole.FARMING);
        if (result.pokemonBonus() <= 0.0) {
            return;
        }
        FieldProgressionConfig config = FieldProgressionConfig.get();
        ServerLevel level = event.getLevel();

        // Both rolls use the same bonus but separate rates and caps, so a harvest can gain a crop,
        // a seed, both or neither.
        if (roll(level, result.pokemonBonus(), config.farmingExtraCropChancePerBonus,
                config.farmingExtraCropChanceMaximum)) {
            addOneMatchingDrop(event.getDrops(), level, event.getPos(), FarmingHarvestHandler::isProduce);
        }
        if (roll(level, result.pokemonBonus(), config.farmingSeedPreservationChancePerBonus,
                config.farmingSeedPreservationChanceMaximum)) {
            addOneMatchingDrop(event.getDrops(), level, event.getPos(), FarmingHarvestHandler::isSeed);
        }
    }

    /**
     * Uses the first integer property named age and compares it with its largest possible value,
     * so age 7 of 0..7 is mature. Crop blocks without such a property count as mature.
     */
    private static boolean isMature(BlockState state) {
        for (Property<?> property : state.getProperties()) {
            if ("age".equals(property.getName()) && property instanceof IntegerProperty age) {
                int maximum = age.getPossibleValues().stream().max(Comparator.naturalOrder()).orElse(0);
                return state.getValue(age) >= maximum;
            }
        }
        return true;
    }

    private static boolean isProduce(ItemStack stack) {
        // Seeds are excluded, so an item in both tags counts only as a seed.
        return stack.is(CROPS) && !isSeed(stack);
    }

    private static boolean isSeed(ItemStack stack) {
        if (stack.is(SEEDS)) {
            return true;
        }
        // Items outside the seeds tag still count when their registry path ends in _seeds or
        // _seed.
        ResourceLocation id = stack.getItemHolder().getKey().location();
        String path = id.getPath();
        return path.endsWith("_seeds") || path.endsWith("_seed");
    }

    private static void addOneMatchingDrop(
            List<ItemEntity> drops,
            ServerLevel level,
            BlockPos pos,
            Predicate<ItemStack> predicate) {
        // Takes the first non-empty matching stack in drop order.
        ItemStack source = drops.stream()
                .map(ItemEntity::getItem)
                .filter(stack -> !stack.isEmpty() && predicate.test(stack))
                .findFirst()
                .orElse(ItemStack.EMPTY);
        if (source.isEmpty()) {
            return;
        }

        // Only one item is copied, whatever the source stack's count, and it spawns at the block
        // centre with the default pickup delay.
        ItemStack reward = source.copyWithCount(1);
        ItemEntity entity = new ItemEntity(
                level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, reward);
        entity.setDefaultPickUpDelay();
        drops.add(entity);
    }

    /**
     * The chance is bonus times rate, kept between 0 and the non-negative maximum; a zero chance
     * never draws a random number.
     */
    private static boolean roll(ServerLevel level, double bonus, double chancePerBonus, double maximum) {
        double chance = Math.min(Math.max(0.0, maximum), Math.max(0.0, bonus * chancePerBonus));
        return chance > 0.0 && level.getRandom().nextDouble() < chance;
    }
}

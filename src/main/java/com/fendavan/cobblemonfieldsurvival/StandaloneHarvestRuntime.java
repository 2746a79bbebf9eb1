/*
 * Adapts the harvest action controller's runtime callbacks to a live server world. Entity
 * positions, levels, stamina, navigation, sounds and messages are delegated to the shared
 * StandaloneActionEngine, while crop checks and block breaking are done here. A harvest first
 * posts a block break event so other handlers can cancel it. It then takes the block's normal
 * drops and replants by resetting the age property when a drop matches the block's item.
 * Skill-scaled rolls may add doubled produce and one extra seed, and the drops go into the cargo
 * list up to capacity, with any overflow dropped at the entity.
 */
package com.fendavan.cobblemonfieldsurvival;

import com.fendavan.cobblemonfieldsurvival.action.CollectionJobService;
import com.fendavan.cobblemonfieldsurvival.action.HarvestActionController;
import com.fendavan.cobblemonfieldsurvival.action.HarvestJobState;
import com.fendavan.cobblemonfieldsurvival.field.FieldProgressionConfig;
import com.fendavan.cobblemonfieldsurvival.field.FieldRole;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

final class StandaloneHarvestRuntime implements HarvestActionController.Runtime {
    /**
     * The "c" item tags sort drops into seeds and produce for the bonus rolls, and the cobblemon
     * block tag widens the crop check beyond the vanilla crops tag.
     */
    private static final TagKey<Item> COMMON_CROPS = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("c", "crops"));
    private static final TagKey<Item> COMMON_SEEDS = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("c", "seeds"));
    private static final TagKey<Block> COBBLEMON_CROPS = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("cobblemon", "crops"));

    private final StandaloneActionEngine engine;

    StandaloneHarvestRuntime(StandaloneActionEngine engine) {
        this.engine = engine;
    }

    @Override
    public long currentTick() {
        return engine.currentActionTick();
    }

    @Override
    public HarvestActionController.Position position(Object entity) throws Exception {
        return new HarvestActionController.Position(engine.x(entity), engine.y(entity), engine.z(entity));
    }

    @Override
    public boolean chunkLoaded(Object entity, HarvestJobState.Target target) throws Exception {
        Object level = this.engine.level(entity);
        // If the entity's level is not a ServerLevel, the chunk counts as unloaded, so later block
        // reads never run against an unknown level.
        return level instanceof ServerLevel serverLevel && serverLevel.hasChunkAt(position(target));
    }

    @Override
    public long packedPosition(HarvestJobState.Target target) {
        return position(target).asLong();
    }

    @Override
    public boolean matureCrop(Object entity, HarvestJobState.Target target) throws Exception {
        Object level = this.engine.level(entity);
        if (level instanceof ServerLevel serverLevel) {
            BlockState state = serverLevel.getBlockState(position(target));
            // A block must be in one of the two crop tags and also be at full age, so a tagged
            // block without an "age" property never counts as mature.
            return isHarvestableCrop(state) && isMatureCrop(state);
        }
        return false;
    }

    @Override
    public double distanceToCrop(Object entity, HarvestJobState.Target target) throws Exception {
        return this.engine.distanceSquaredToBlock(entity, target.x(), target.y(), target.z());
    }

    @Override
    public double efficiency(Object pokemon) throws Exception {
        return this.engine.actionEfficiency(pokemon, "harvest");
    }

    @Override
    public void moveToCrop(Object entity, HarvestJobState.Target target, double speed) {
        // Adding 0.5 to x and z aims at the block's centre rather than its corner; y is left
        // unchanged.
        this.engine.moveTo(entity, target.x() + 0.5, target.y(), target.z() + 0.5, speed);
    }

    @Override
    public void stopNavigation(Object entity) {
        this.engine.stopNavigation(entity);
    }

    @Override
    public double farmingSkill(Object pokemon) {
        return this.engine.normalizedRoleProficiency(pokemon, FieldRole.FARMING);
    }

    @Override
    public double staminaCost(Object pokemon, double configuredCost) throws Exception {
        return this.engine.actionCost(pokemon, "harvest", configuredCost);
    }

    @Override
    public boolean spendStamina(Object pokemon, double amount) throws Exception {
        return this.engine.spend(pokemon, amount);
    }

    @Override
    public boolean harvestCrop(Object player, Object entity, Object pokemon, HarvestJobState.Target target,
                               int capacity, double farmingSkill, HarvestActionController.Cargo cargo)
            throws Exception {
        // Nothing in the world is touched unless the player is a ServerPlayer and the entity's
        // level is a ServerLevel. The player is needed for the break event and for the drop
        // context.
        if (player instanceof ServerPlayer serverPlayer
                && this.engine.level(entity) instanceof ServerLevel serverLevel) {
            BlockPos cropPos = position(target);
            BlockState state = serverLevel.getBlockState(cropPos);
            return harvestCrop(serverPlayer, entity, cargo.items(), serverLevel, cropPos, state,
                    capacity, farmingSkill, FieldProgressionConfig.get());
        }
        return false;
    }

    @Override
    public void refundStamina(Object pokemon, double amount) throws Exception {
        // The refund adds to the current value through setStamina, and no upper bound is applied
        // here.
        this.engine.setStamina(pokemon, this.engine.stamina(pokemon) + amount);
    }

    @Override
    public void harvestSucceeded(Object player, Object pokemon) {
        FieldMastery.award(pokemon, FieldMastery.Type.HARVESTING, 4.0D);
        this.engine.grantTutorial(player, "action_harvest");
    }

    @Override
    public void followOwner(Object entity, Object player, double speed) {
        engine.moveToEntity(entity, player, speed);
    }

    @Override
    public boolean ownerReached(Object entity, Object player, double maximumDistanceSquared) throws Exception {
        return engine.distanceSquared(entity, player) <= maximumDistanceSquared;
    }

    @Override
    public void deliver(Object player, Object entity, HarvestJobState state, HarvestActionController.Cargo cargo)
            throws Exception {
        this.engine.releaseHarvestCargo(cargo, this.engine.level(entity), player);
        this.engine.playSound(entity, "minecraft:entity.item.pickup", 0.75F, 1.1F);
        // With no report the message reads, for example, "<name> returned with the harvest. Crops
        // harvested: 3."; a report replaces only the middle text.
        this.engine.send(player,
                this.engine.name(entity) + (state.report() == null ? " returned with the harvest." : state.report())
                        + " Crops harvested: " + state.harvestedCount() + ".");
    }

    private static BlockPos position(HarvestJobState.Target target) {
        return new BlockPos(target.x(), target.y(), target.z());
    }

    private boolean harvestCrop(ServerPlayer player, Object entity, List<ItemStack> carriedItems, ServerLevel level,
                                BlockPos pos, BlockState state, int capacity, double farmingSkill,
                                FieldProgressionConfig settings) {
        BlockEvent.BreakEvent breakEvent = new BlockEvent.BreakEvent(level, pos, state, player);
        NeoForge.EVENT_BUS.post(breakEvent);
        // It returns false only when a listener cancels the break or the block has a negative
        // destroy speed, which marks an unbreakable block. In both cases the world is left
        // unchanged.
        if (breakEvent.isCanceled() || state.getDestroySpeed(level, pos) < 0.0F) {
            return false;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // The drops are copied into an ArrayList because later steps shrink, append and remove
        // entries. They are computed with an empty tool.
        List<ItemStack> drops = new ArrayList<>(Block.getDrops(state, level, pos, blockEntity, player,
                ItemStack.EMPTY));
        // Replant by resetting the age when one of the drops can be spent as the seed.
        IntegerProperty age = ageProperty(state);
        Item replantItem = state.getBlock().asItem();
        // Because of the short-circuit, consumeOne runs only when an age property exists, so no
        // drop is spent on blocks that cannot be reset.
        boolean replanted = age != null && consumeOne(drops, replantItem);
        // A replant sets age to its smallest allowed value, for example 0 for a 0 to 7 crop.
        // Without a replant the block becomes air. Flag 3 notifies neighbours and sends the change
        // to clients.
        level.setBlock(pos,
                replanted
                        ? state.setValue(age, age.getPossibleValues().stream().min(Integer::compareTo).orElse(0))
                        : Blocks.AIR.defaultBlockState(), 3);
        // Skill is clamped to the range 0 to 1.25. Example: maximum 0.4 and skill 0.5 give a
        // normal chance of 0.2, and with multiplier 1.5 the double-yield chance is 0.3. Skill 1.25
        // would give 0.5, which is capped at the 0.4 maximum.
        double bonus = Math.max(0.0D, Math.min(1.25D, farmingSkill));
        double normalExtraChance = Math.min(settings.farmingExtraCropChanceMaximum,
                settings.farmingExtraCropChanceMaximum * bonus);
        double doubleYieldChance = Math.min(1.0D,
                normalExtraChance * Math.max(0.0D, settings.harvestDoubleYieldChanceMultiplier));
        // At zero skill the roll is skipped entirely, and no random number is drawn.
        if (bonus > 0.0D && ThreadLocalRandom.current().nextDouble() < doubleYieldChance) {
            duplicateProduceDrops(drops);
        }
        // This is scaled the same way as the extra-crop chance and capped at the seed-preservation
        // maximum.
        double seedChance = Math.min(settings.farmingSeedPreservationChanceMaximum,
                settings.farmingSeedPreservationChanceMaximum * bonus);
        if (bonus > 0.0D && ThreadLocalRandom.current().nextDouble() < seedChance) {
            duplicateMatchingDrop(drops, true);
        }
        // Each drop, including the doubled and extra ones, passes through the capacity check one
        // by one, so the later drops are the first to overflow.
        for (ItemStack drop : drops) {
            addCarried(carriedItems, drop, capacity, level, entity);
        }
        // Event 2001 plays the block-break particles and sound for the state that was removed.
        level.levelEvent(2001, pos, Block.getId(state));
        this.engine.playAnimation(entity, "harvest", List.of("scratch", "physical", "status", "special", "growth"));
        return true;
    }

    /**
     * Maturity means the current age equals the largest allowed value, so an age range of 0 to 7
     * is mature only at 7.
     */
    private static boolean isMatureCrop(BlockState state) {
        IntegerProperty age = ageProperty(state);
        return age != null && state.getValue(age)
                .equals(age.getPossibleValues().stream().max(Integer::compareTo).orElse(0));
    }

    private static boolean isHarvestableCrop(BlockState state) {
        return state.is(BlockTags.CROPS) || state.is(COBBLEMON_CROPS);
    }

    /**
     * Only an IntegerProperty named exactly "age" is returned, and it is the first one found.
     * Blocks that track growth under any other property name give null.
     */
    private static IntegerProperty ageProperty(BlockState state) {
        for (Property<?> property : state.getProperties()) {
            if (property instanceof IntegerProperty integer && "age".equals(property.getName())) {
                return integer;
            }
        }
        return null;
    }

    /**
     * This shrinks the first non-empty stack of the item by one and returns true. A stack shrunk
     * to zero stays in the list, because empty stacks are pruned only on the no-match path.
     */
    private static boolean consumeOne(List<ItemStack> drops, Item item) {
        for (ItemStack stack : drops) {
            if (!stack.isEmpty() && stack.is(item)) {
                stack.shrink(1);
                return true;
            }
        }
        drops.removeIf(ItemStack::isEmpty);
        return false;
    }

    /**
     * When seed is true, the first seed-tagged stack matches. Otherwise the first crop-tagged
     * stack that is not also a seed matches. Only one single-count copy is appended.
     */
    private static void duplicateMatchingDrop(List<ItemStack> drops, boolean seed) {
        for (ItemStack stack : drops) {
            boolean matches = seed ? stack.is(COMMON_SEEDS) : stack.is(COMMON_CROPS) && !stack.is(COMMON_SEEDS);
            if (matches) {
                ItemStack extra = stack.copy();
                extra.setCount(1);
                drops.add(extra);
                return;
            }
        }
    }

    /**
     * Every non-empty, non-seed stack is copied at its full count, whatever its tags. For example,
     * [3 wheat, 2 seeds] becomes [3 wheat, 2 seeds, 3 wheat].
     */
    private static void duplicateProduceDrops(List<ItemStack> drops) {
        List<ItemStack> extraProduce = new ArrayList<>();
        for (ItemStack stack : drops) {
            if (!stack.isEmpty() && !stack.is(COMMON_SEEDS)) {
                extraProduce.add(stack.copy());
            }
        }
        drops.addAll(extraProduce);
    }

    /**
     * CollectionJobService returns whatever did not fit within capacity, and a non-empty remainder
     * is dropped into the world at the source entity.
     */
    private void addCarried(List<ItemStack> carriedItems, ItemStack input, int capacity, Object level,
                            Object source) {
        ItemStack overflow = CollectionJobService.addCarried(carriedItems, input, capacity);
        if (!overflow.isEmpty()) {
            this.engine.dropStack(level, source, overflow);
        }
    }
}

/*
 * Adapts StandaloneActionEngine to the callbacks of FishingActionController.Runtime, so the
 * fishing controller can drive a job without touching the world itself. Each callback forwards to
 * the engine, to FishingWaterSearch for finding water, or to CollectionJobService for stamina and
 * bonus-roll math. The adapter keeps no state besides the engine reference. Randomness comes from
 * ThreadLocalRandom. Entity positions are turned into block coordinates by flooring.
 */
package com.fendavan.cobblemonfieldsurvival;

import com.fendavan.cobblemonfieldsurvival.action.CollectionJobService;
import com.fendavan.cobblemonfieldsurvival.action.FishingActionController;
import com.fendavan.cobblemonfieldsurvival.action.FishingWaterSearch;
import com.fendavan.cobblemonfieldsurvival.field.FieldRole;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.world.item.ItemStack;

final class StandaloneFishingRuntime implements FishingActionController.Runtime {
    private final StandaloneActionEngine engine;

    StandaloneFishingRuntime(StandaloneActionEngine engine) {
        this.engine = engine;
    }

    @Override
    public long currentTick() {
        return engine.currentActionTick();
    }

    @Override
    public double efficiency(Object pokemon) throws Exception {
        return engine.actionEfficiency(pokemon, "fish");
    }

    @Override
    public FishingWaterSearch.Spot findFishingSpot(Object mob, int radius, int minimumWaterBlocks) throws Exception {
        Object level = engine.level(mob);
        // Math.floor is applied before the cast so negative coordinates land in the right block:
        // -3.2 floors to -4, while a plain cast would give -3.
        int baseX = (int) Math.floor(engine.x(mob));
        int baseY = (int) Math.floor(engine.y(mob));
        int baseZ = (int) Math.floor(engine.z(mob));
        return FishingWaterSearch.bestSpot(baseX, baseY, baseZ, radius, minimumWaterBlocks,
                (x, y, z) -> engine.isWaterSource(level, x, y, z));
    }

    @Override
    public void followOwner(Object mob, Object player, double speed) throws Exception {
        engine.moveToEntity(mob, player, speed);
    }

    @Override
    public void status(Object player, Object mob, Object pokemon, String message) {
        engine.actionStatus(player, mob, pokemon, message);
    }

    @Override
    public double staminaCostPerTick(Object pokemon) throws Exception {
        // The engine adjusts the configured per-second fishing stamina for this Pokémon, and the
        // service then converts that adjusted cost to a per-tick amount.
        return CollectionJobService.continuousStaminaPerTick(
                engine.actionCost(pokemon, "fish", engine.fishingStaminaPerSecond()));
    }

    @Override
    public boolean spendStamina(Object pokemon, double amount) throws Exception {
        return engine.spend(pokemon, amount);
    }

    @Override
    public void outOfStamina(Object player, Object mob) {
        engine.send(player, engine.name(mob) + " stopped fishing because it ran out of stamina.");
    }

    @Override
    public boolean isWater(Object mob, FishingWaterSearch.Spot spot) throws Exception {
        return engine.isWater(engine.level(mob), spot.x(), spot.y(), spot.z());
    }

    @Override
    public void moveTo(Object mob, FishingWaterSearch.Spot spot, double speed) throws Exception {
        // Adding 0.5 to x and z aims at the centre of the block; y is left at the block's base.
        engine.moveTo(mob, spot.x() + 0.5D, spot.y(), spot.z() + 0.5D, speed);
    }

    @Override
    public boolean reachedWater(Object mob, FishingWaterSearch.Spot spot,
                                double squaredDistanceThreshold) throws Exception {
        // Counts as arrived when the mob is in or beside water, or when it is strictly closer than
        // the threshold to the spot.
        return engine.isEntityInOrBesideWater(engine.level(mob), mob)
                || engine.distanceSquaredToBlock(mob, spot.x(), spot.y(), spot.z()) < squaredDistanceThreshold;
    }

    @Override
    public int waitTicks(Object pokemon) {
        return engine.randomFishWait(pokemon);
    }

    @Override
    public void animateFishing(Object mob) {
        engine.playAnimation(mob, "fish", List.of("swim", "special", "status"));
    }

    @Override
    public FishingWaterSearch.Spot nearbyWater(Object mob, FishingWaterSearch.Spot spot,
                                               int radius) throws Exception {
        Object level = engine.level(mob);
        var random = ThreadLocalRandom.current();
        // The random spot is taken around the current spot, using the supplied radius and a fixed
        // 12. The first predicate checks for water source blocks and the second for any water,
        // both in the mob's level.
        return FishingWaterSearch.randomNearby(spot.x(), spot.y(), spot.z(), radius, 12, random::nextInt,
                (x, y, z) -> engine.isWaterSource(level, x, y, z),
                (x, y, z) -> engine.isWater(level, x, y, z));
    }

    @Override
    public int movementInterval(int minimum, int maximum) {
        // The upper bound is exclusive, so maximum + 1 makes the range [minimum, maximum]. Taking
        // the max with minimum + 1 keeps the bound above the origin, so nextInt cannot throw: (20,
        // 40) gives 20 to 40, while (30, 10) always gives 30.
        return ThreadLocalRandom.current().nextInt(minimum, Math.max(minimum + 1, maximum + 1));
    }

    @Override
    public void waitingEffects(Object mob, int remainingTicks, boolean splash, boolean animation) throws Exception {
        if (splash) {
            engine.spawnParticles(engine.level(mob), "SPLASH", engine.x(mob),
                    engine.y(mob) + 0.25D, engine.z(mob), 2, 0.2D, 0.1D, 0.2D, 0.0D);
        }
        if (animation) {
            animateFishing(mob);
        }
    }

    @Override
    public void collectCatch(Object mob, Object pokemon, double efficiency,
                             List<ItemStack> target) throws Exception {
        double waterPower = engine.rawRoleProficiency(pokemon, FieldRole.FISHING);
        // Role proficiency is scaled down by 1.5 and capped at 1.25. For example, 1.2 gives 0.8,
        // and 2.4 gives 1.6, which is capped to 1.25.
        double fishingPower = Math.min(1.25D, waterPower / 1.5D);
        int rolls = CollectionJobService.bonusRolls(fishingPower,
                engine.fishingMaximumBonusRolls(), efficiency);
        // Clears the list before adding, so the new roll replaces any earlier catch instead of
        // adding to it.
        target.clear();
        target.addAll(StandaloneFishingLootTable.rollFishing(
                rolls, waterPower, engine.level(mob), mob));
    }

    @Override
    public void stopNavigation(Object mob) {
        engine.stopNavigation(mob);
    }

    @Override
    public void catchEffects(Object player, Object mob, Object pokemon) throws Exception {
        Object level = engine.level(mob);
        engine.playSound(mob, "minecraft:entity.fishing_bobber.splash", 0.85F, 1.0F);
        engine.spawnParticles(level, "SPLASH", engine.x(mob), engine.y(mob) + 0.35D, engine.z(mob),
                8, 0.35D, 0.2D, 0.35D, 0.05D);
        engine.actionStatus(player, mob, pokemon, "Returning with a catch");
    }

    @Override
    public boolean ownerReached(Object mob, Object player, double squaredDistanceThreshold) throws Exception {
        // Unlike reachedWater, this check is inclusive: being exactly at the threshold counts as
        // arrived.
        return engine.distanceSquared(mob, player) <= squaredDistanceThreshold;
    }

    @Override
    public void deliverCatch(Object player, Object mob, Object pokemon,
                             List<ItemStack> carried) throws Exception {
        Object level = engine.level(mob);
        for (ItemStack stack : carried) {
            // Empty stacks are not dropped, but the mastery award below still counts them in
            // carried.size().
            if (!stack.isEmpty()) {
                engine.dropStack(level, mob, stack);
            }
        }
        // Awards 8 mastery plus 2 per carried stack, capped at 15: 3 stacks give 14, and 4 stacks
        // give 16, which is capped to 15.
        FieldMastery.award(pokemon, FieldMastery.Type.FISHING,
                Math.min(15.0D, 8.0D + carried.size() * 2.0D));
        engine.grantTutorial(player, "action_fish");
        engine.playSound(mob, "minecraft:entity.item.pickup", 0.7F, 1.15F);
        engine.actionStatus(player, mob, pokemon, "Delivered fishing loot");
    }
}

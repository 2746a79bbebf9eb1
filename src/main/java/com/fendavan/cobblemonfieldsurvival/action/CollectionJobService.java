/*
 * Stateless tuning math and carry-inventory rules for collection jobs. Power inputs are clamped to
 * 0–1.25, allowing up to 25% beyond full power, and the fishing, bonus-roll and inspection timings
 * draw from ThreadLocalRandom. addCarried merges items into a caller-owned list up to a total
 * capacity and returns the leftover.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.world.item.ItemStack;

/** Pure tuning and inventory rules for Collection jobs. */
public final class CollectionJobService {
    private CollectionJobService() {}

    /**
     * Converts per second to per tick at 20 ticks per second; negative rates become 0.
     */
    public static double continuousStaminaPerTick(double effectivePerSecond) {
        return Math.max(0.0D, effectivePerSecond) / 20.0D;
    }

    public static int fishingWaitTicks(int minimumTicks, int maximumTicks,
                                       double effectiveFishingPower, double maximumSpeedMultiplier,
                                       double teamMultiplier) {
        int minimum = minimumTicks;
        // The exclusive bound is at least minimum + 1, so when maximum is below minimum the base
        // is simply minimum.
        int maximum = Math.max(minimum + 1, maximumTicks + 1);
        int base = ThreadLocalRandom.current().nextInt(minimum, maximum);
        // Speed multiplier 2, power 1 and team 1 give speed 2, halving a base of 400 to 200; the
        // result never drops below 20 ticks.
        double speed = (1.0D + (maximumSpeedMultiplier - 1.0D)
                * clampOvercap(effectiveFishingPower)) * Math.max(0.05D, teamMultiplier);
        return Math.max(20, (int) Math.round(base / Math.max(0.05D, speed)));
    }

    public static int bonusRolls(double normalizedActionPower, int maximumRolls, double multiplier) {
        if (maximumRolls <= 0) return 0;
        // The fractional part is the chance of one extra roll: power 0.5 and 3 maximum rolls give
        // exact 1.5, so 1 roll plus a 50% chance of 2.
        double exact = clampOvercap(normalizedActionPower) * (double) maximumRolls;
        int rolls = (int) Math.floor(exact);
        if (rolls < maximumRolls && ThreadLocalRandom.current().nextDouble() < exact - rolls) rolls++;
        // The epsilon keeps products such as 1.9999999 from flooring down a whole roll; the result
        // stays within 0 and maximumRolls.
        return Math.max(0, Math.min(maximumRolls, (int) Math.floor(rolls * Math.max(0.0D, multiplier) + 1.0E-9D)));
    }

    /** Farming power adds 16 items of carry space per unit, capped at the maximum capacity. */
    public static int harvestCapacity(int baseCapacity, int maximumCapacity, double normalizedFarmingPower) {
        // Example: base 32 and power 0.5 give 40 unless the maximum is lower; the result is never
        // below 1.
        return Math.max(1, Math.min(maximumCapacity,
                baseCapacity + (int) Math.floor(Math.max(0.0D, normalizedFarmingPower) * 16.0D)));
    }

    public static int harvestInterval(int configuredInteractionTicks, double workMultiplier, double teamBonus) {
        // Interaction 40, work 1 and bonus 0.5 give 40 / 1.5, rounded to 27; the 0.35 divisor
        // floor caps the slowdown, and the interval never drops below 5.
        return Math.max(5, (int) Math.round(configuredInteractionTicks
                / Math.max(0.35D, workMultiplier * (1.0D + Math.max(0.0D, teamBonus)))));
    }

    public static double forageWorkSpeed(double effectiveForagingPower, double teamBonus) {
        // Ranges from 0.65 at power 0 to 2.75 at power 1, then the team bonus multiplies it and
        // the result is capped at 3.0.
        double professionalSpeed = 0.65D + 2.10D * clampOvercap(effectiveForagingPower);
        return Math.max(0.65D, Math.min(3.00D, professionalSpeed * teamBonus));
    }

    /** Maps work speed to a movement multiplier clamped to 0.85–1.35. */
    public static double forageMoveMultiplier(double workSpeed) {
        // Work speed 2.1 gives 0.85 + 1.6 × 0.25 = 1.25.
        return Math.max(0.85D, Math.min(1.35D, 0.85D + (workSpeed - 0.5D) * 0.25D));
    }

    public static int inspectionTicks(int minimum, int maximum, double workSpeed) {
        // Base is uniform over minimum..maximum inclusive, or just minimum when maximum is lower;
        // it is divided by speed with a 12-tick floor.
        int base = minimum + ThreadLocalRandom.current().nextInt(Math.max(1, maximum - minimum + 1));
        return Math.max(12, (int) Math.round(base / Math.max(0.05D, workSpeed)));
    }

    public static int carriedCount(List<ItemStack> carried) {
        return carried.stream().filter(stack -> !stack.isEmpty()).mapToInt(ItemStack::getCount).sum();
    }

    /**
     * Works on a copy of input and mutates carried. Accepted items are capped by free capacity:
     * capacity 64, carried 60 and input 10 accept 4 and return 6.
     */
    public static ItemStack addCarried(List<ItemStack> carried, ItemStack input, int capacity) {
        ItemStack remaining = input.copy();
        int accepted = Math.min(Math.max(0, capacity - carriedCount(carried)), remaining.getCount());
        while (accepted > 0) {
            // Fills the first matching stack that still has room before starting a new one.
            ItemStack target = carried.stream()
                    .filter(stack -> ItemStack.isSameItemSameComponents(stack, remaining)
                            && stack.getCount() < stack.getMaxStackSize())
                    .findFirst().orElse(null);
            if (target == null) {
                // A zero-count copy keeps the item and its components so the new stack can grow
                // from 0.
                target = remaining.copy();
                target.setCount(0);
                carried.add(target);
            }
            int moved = Math.min(accepted, target.getMaxStackSize() - target.getCount());
            target.grow(moved);
            remaining.shrink(moved);
            accepted -= moved;
        }
        return remaining;
    }

    private static double clamp01(double value) { return Math.max(0.0D, Math.min(1.0D, value)); }
    private static double clampOvercap(double value) { return Math.max(0.0D, Math.min(1.25D, value)); }
}

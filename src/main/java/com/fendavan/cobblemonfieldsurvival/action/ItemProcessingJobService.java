/*
 * Pure helpers for a tick-driven item-processing job. They throttle how often a target search
 * runs, check range with squared distances, count elapsed ticks and give up navigation after a
 * limit. They also build a Plan of required ticks, stamina and item count through
 * FoodProcessingService. A caller gates searches with searchAllowed, stores the result of
 * nextSearchTick, advances its timer each tick and asks the Plan whether the work is complete.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import com.fendavan.cobblemonfieldsurvival.food.FoodProcessingService;

/** Framework-free timing and scheduling rules for progressive item-processing actions. */
public final class ItemProcessingJobService {

    private ItemProcessingJobService() {
    }

    public record Plan(int requiredTicks, double staminaCost, int itemCount) {

        public boolean complete(int elapsedTicks) {
            return elapsedTicks >= requiredTicks;
        }

    }

    public static boolean searchAllowed(long currentTick, long nextSearchTick) {
        return currentTick >= nextSearchTick;
    }

    public static long nextSearchTick(long currentTick, int intervalTicks) {
        // The interval is floored at 1, so a zero or negative setting still moves the next search
        // at least one tick ahead.
        return currentTick + Math.max(1, intervalTicks);
    }

    public static boolean inRange(double squaredDistance, double range) {
        double safeRange = Math.max(0.0, range);
        return squaredDistance <= safeRange * safeRange;
    }

    public static int advanceTimer(int elapsedTicks) {
        // Saturates at Integer.MAX_VALUE instead of wrapping to a negative count, so a
        // long-running job never looks freshly started.
        return elapsedTicks == Integer.MAX_VALUE ? elapsedTicks : elapsedTicks + 1;
    }

    public static boolean navigationExpired(int elapsedTicks, int maximumTicks) {
        return elapsedTicks > Math.max(0, maximumTicks);
    }

    public static Plan plan(
            int baseTicks,
            double speedMultiplier,
            int minimumTicks,
            double staminaPerItem,
            int itemCount,
            double staminaMultiplier) {
        // An item count of zero or less is planned as one item, so the plan always covers at least
        // one item.
        int safeCount = Math.max(1, itemCount);
        return new Plan(
                FoodProcessingService.processingTicks(baseTicks, speedMultiplier, minimumTicks),
                FoodProcessingService.batchStamina(staminaPerItem, safeCount, staminaMultiplier),
                safeCount
        );
    }

}

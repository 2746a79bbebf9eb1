/*
 * Decides how many items to cook and at what stamina cost. The per-item cost is the stack cost
 * when two or more items are available, otherwise the single cost; non-finite or negative costs
 * count as 0, which makes every item free. Invalid or negative stamina, or no items, yields an
 * empty plan.
 */
package com.fendavan.cobblemonfieldsurvival.action;

/**
 * Pure stamina budgeting for cooking as many of the available items as the current stamina allows.
 */
public final class CookingBatchRules {
    private CookingBatchRules() {}

    public record Plan(int items, double costPerItem, double totalCost) {}

    public static Plan plan(int availableItems, double currentStamina,
                            double singleStaminaCost, double stackStaminaCost) {
        int available = Math.max(0, availableItems);
        if (available == 0 || !Double.isFinite(currentStamina) || currentStamina < 0.0D) {
            return new Plan(0, 0.0D, 0.0D);
        }

        // Chosen by items available, not by items affordable, so five available items are charged
        // the stack cost even if only one is affordable.
        double unitCost = available >= 2
                ? sanitize(stackStaminaCost)
                : sanitize(singleStaminaCost);
        if (unitCost <= 0.0D) return new Plan(available, unitCost, 0.0D);

        // Stamina 10 at cost 3 affords 3 items for a total of 9.
        int affordable = Math.max(0, (int) Math.floor(currentStamina / unitCost));
        int items = Math.min(available, affordable);
        return new Plan(items, unitCost, items * unitCost);
    }

    private static double sanitize(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }
}

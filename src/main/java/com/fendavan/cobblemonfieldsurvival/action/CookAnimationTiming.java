package com.fendavan.cobblemonfieldsurvival.action;

/** Extra animation ticks when cooking a batch of two or more items. */
public final class CookAnimationTiming {
    private CookAnimationTiming() {}

    public static int extraTicks(int processedItems) {
        if (processedItems < 2) return 0;
        // 2 items -> 40 ticks, 64 or more -> 80. Example: 33 items -> 40 + round(31/62 * 40) = 60.
        double progress = Math.min(1.0D, (Math.max(2, processedItems) - 2.0D) / 62.0D);
        return 40 + (int) Math.round(progress * 40.0D);
    }
}

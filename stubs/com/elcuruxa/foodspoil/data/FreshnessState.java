// Stand-in for FoodSpoil: the freshness states of a food stack.
package com.elcuruxa.foodspoil.data;

public enum FreshnessState {
    FRESH, STALE, SPOILING, ROTTEN, FROZEN, THAWING;

    // The state a freshness value (0 to 100) gives outside the cold states.
    public static FreshnessState forFreshness(float freshness) {
        if (freshness <= 0F) return ROTTEN;
        if (freshness < 25F) return SPOILING;
        if (freshness < 60F) return STALE;
        return FRESH;
    }
}

// Stand-in for FoodSpoil: the freshness states of a food stack.
package com.elcuruxa.foodspoil.data;

public enum FreshnessState {
    FRESH, STALE, SPOILING, ROTTEN, FROZEN, THAWING;
}

/*
 * Immutable harvest counter: harvest returns the next state along with the berries it yields, and
 * discard empties it.
 */
package com.fendavan.cobblemonfieldsurvival.berrybloom;

public record BerryBloomHarvestState(int remaining, int berriesPerHarvest) {
    public BerryBloomHarvestState {
        // Negative inputs clamp to 0, so a harvest from such a state yields no berries.
        remaining = Math.max(0, remaining); berriesPerHarvest = Math.max(0, berriesPerHarvest);
    }

    public Harvest harvest() {
        if (remaining == 0) return new Harvest(this, 0);
        return new Harvest(new BerryBloomHarvestState(remaining - 1, berriesPerHarvest), berriesPerHarvest);
    }
    /**
     * E.g. 3 left at 2 each gives 6.
     */
    public int remainingYield() { return remaining * berriesPerHarvest; }
    public BerryBloomHarvestState discard() { return new BerryBloomHarvestState(0, berriesPerHarvest); }
    public record Harvest(BerryBloomHarvestState state, int berries) {}
}

/*
 * Holds the phase, chosen water target, countdowns and stamina remainder for one fishing Pokémon,
 * mutated by the controller's tick in the order search, travel, fish, return. Phases change only
 * through beginTravel, abandonTarget, beginFishing, beginReturn and completeDelivery, and
 * advanceFishingTick throws outside FISHING. The stamina accumulator carries fractional costs
 * across ticks regardless of phase.
 */
package com.fendavan.cobblemonfieldsurvival.action;

/** Mutable server-side state for one fishing assignment. */
public final class FishingJobState {
    private Phase phase = Phase.SEARCHING;
    private FishingWaterSearch.Spot target;
    /**
     * Zero means the first search is due once currentTick itself reaches the interval.
     */
    private long lastSearchTick;
    private int remainingTicks;
    /**
     * Countdown to the next idle swim; zero or below means movement is due on the next fishing
     * tick.
     */
    private int movementTicks;
    private double staminaRemainder;

    public Phase phase() {
        return phase;
    }

    public FishingWaterSearch.Spot target() {
        return target;
    }

    public boolean searchDue(long currentTick, int intervalTicks) {
        // Also false outside SEARCHING, whatever the time since the last attempt.
        return phase == Phase.SEARCHING && currentTick - lastSearchTick >= intervalTicks;
    }

    public void markSearchAttempt(long currentTick) {
        lastSearchTick = currentTick;
    }

    public void beginTravel(FishingWaterSearch.Spot selectedTarget) {
        // A null target is rejected so TRAVELLING always starts with a spot.
        if (selectedTarget == null) {
            throw new IllegalArgumentException("selectedTarget");
        }
        target = selectedTarget;
        phase = Phase.TRAVELLING;
        movementTicks = 0;
    }

    public void abandonTarget() {
        target = null;
        // lastSearchTick is left as is, so the next search waits out the interval from the last
        // attempt.
        phase = Phase.SEARCHING;
    }

    public void beginFishing(int waitTicks) {
        phase = Phase.FISHING;
        remainingTicks = waitTicks;
        movementTicks = 0;
    }

    public FishingTick advanceFishingTick() {
        if (phase != Phase.FISHING) {
            throw new IllegalStateException("Cannot advance Fishing while in " + phase);
        }
        remainingTicks--;
        movementTicks--;
        // Values are decremented before the checks, e.g. remainingTicks 1 becomes 0 and catchReady
        // is true on that tick.
        return new FishingTick(remainingTicks, movementTicks <= 0, remainingTicks <= 0);
    }

    public void scheduleMovement(int ticks) {
        movementTicks = ticks;
    }

    /** Accumulates small costs and returns the whole amount once it reaches the charge threshold. */
    public double addStaminaCost(double cost, double chargeThreshold) {
        staminaRemainder += cost;
        // Below the threshold nothing is charged and the remainder keeps growing.
        if (staminaRemainder < chargeThreshold) {
            return 0.0D;
        }
        double charge = staminaRemainder;
        // The whole total, not just the threshold, is returned, and accrual restarts from zero.
        staminaRemainder = 0.0D;
        return charge;
    }

    public void beginReturn() {
        phase = Phase.RETURNING;
    }

    public void completeDelivery() {
        target = null;
        phase = Phase.SEARCHING;
        // Make water search eligible on the next server tick after returning.
        lastSearchTick = 0L;
    }

    public enum Phase {
        SEARCHING,
        TRAVELLING,
        FISHING,
        RETURNING
    }

    public record FishingTick(int remainingTicks, boolean movementDue, boolean catchReady) {
    }
}

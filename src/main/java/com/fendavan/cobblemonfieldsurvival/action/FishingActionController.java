/*
 * Drives one fishing Pokémon through a per-tick cycle of searching for water, travelling there,
 * fishing until a catch, and walking back to hand it to the owner, with all world effects
 * delegated to a Runtime callback. tick reads and mutates the caller's FishingJobState and appends
 * to the caller-owned loot list, so the same state, list and Runtime must be passed on every tick.
 * Stamina accrues on every tick outside searching, plus the tick a target is found, and a refused
 * charge is the only way tick returns false.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** Shared runtime policy for finding, travelling to, and fishing at nearby water. */
public final class FishingActionController {
    /**
     * Compared as a squared distance, so arrival means within 1.5 blocks (1.5 * 1.5 = 2.25).
     */
    private static final double WATER_ARRIVAL_DISTANCE_SQUARED = 2.25D;
    /**
     * Floor for idle-swim speed so a low-efficiency Pokémon still moves.
     */
    private static final double MINIMUM_SWIM_SPEED = 0.35D;
    /**
     * The animation flag fires when remainingTicks is a multiple of 60, e.g. at 120 and 60 ticks
     * left.
     */
    private static final int FISHING_ANIMATION_INTERVAL_TICKS = 60;

    /**
     * Every world and entity operation goes through here; owner, entity and pokemon are opaque
     * objects passed through unchanged.
     */
    public interface Runtime {
        long currentTick() throws Exception;

        double efficiency(Object pokemon) throws Exception;

        FishingWaterSearch.Spot findFishingSpot(Object entity, int searchRadius, int minimumWaterBlocks) throws Exception;

        void followOwner(Object entity, Object owner, double moveSpeed) throws Exception;

        void status(Object owner, Object entity, Object pokemon, String message) throws Exception;

        double staminaCostPerTick(Object pokemon) throws Exception;

        boolean spendStamina(Object pokemon, double amount) throws Exception;

        void outOfStamina(Object owner, Object entity) throws Exception;

        boolean isWater(Object entity, FishingWaterSearch.Spot spot) throws Exception;

        void moveTo(Object entity, FishingWaterSearch.Spot spot, double moveSpeed) throws Exception;

        boolean reachedWater(Object entity, FishingWaterSearch.Spot spot, double distanceSquared) throws Exception;

        int waitTicks(Object pokemon) throws Exception;

        void animateFishing(Object entity) throws Exception;

        FishingWaterSearch.Spot nearbyWater(Object entity, FishingWaterSearch.Spot target, int swimRadius) throws Exception;

        int movementInterval(int moveMinimumTicks, int moveMaximumTicks) throws Exception;

        void waitingEffects(Object entity, int remainingTicks, boolean splash, boolean trail) throws Exception;

        void collectCatch(Object entity, Object pokemon, double efficiency, List<ItemStack> loot) throws Exception;

        void stopNavigation(Object entity) throws Exception;

        void catchEffects(Object owner, Object entity, Object pokemon) throws Exception;

        boolean ownerReached(Object entity, Object owner, double distanceSquared) throws Exception;

        void deliverCatch(Object owner, Object entity, Object pokemon, List<ItemStack> loot) throws Exception;
    }

    /**
     * splashIntervalTicks is used as a modulus and must be nonzero; returnDistance is a plain
     * distance that tick squares; staminaChargeThreshold batches stamina charges.
     */
    public record Settings(
            int searchIntervalTicks,
            int searchRadius,
            int minimumWaterBlocks,
            double moveSpeed,
            double staminaChargeThreshold,
            int swimRadius,
            int moveMinimumTicks,
            int moveMaximumTicks,
            int splashIntervalTicks,
            double returnDistance
    ) {
    }

    /** Advances one server tick; returns false when the job must stop because stamina ran out. */
    public boolean tick(
            Object owner,
            Object entity,
            Object pokemon,
            FishingJobState state,
            List<ItemStack> loot,
            Settings settings,
            Runtime runtime
    ) throws Exception {
        // Read once per tick and used for travel speed, swim speed and the catch.
        double efficiency = runtime.efficiency(pokemon);

        if (state.phase() == FishingJobState.Phase.SEARCHING) {
            // Between scans the tick ends here with no stamina spent.
            if (!state.searchDue(runtime.currentTick(), settings.searchIntervalTicks())) {
                return true;
            }
            // Stamped before searching, so a failed search also waits a full interval before the
            // next try.
            state.markSearchAttempt(runtime.currentTick());
            FishingWaterSearch.Spot target = runtime.findFishingSpot(
                    entity,
                    settings.searchRadius(),
                    settings.minimumWaterBlocks()
            );
            // With no water found the Pokémon trails its owner and stays in SEARCHING.
            if (target == null) {
                runtime.followOwner(entity, owner, settings.moveSpeed());
                runtime.status(owner, entity, pokemon, "Searching for a body of water");
                return true;
            }
            // Falls through, so the stamina charge and first travel step happen on this same tick.
            state.beginTravel(target);
            runtime.status(owner, entity, pokemon, "Swimming to fishing water");
        }

        // Accrues this tick's cost and gets back a nonzero amount only once the running total
        // reaches the threshold, e.g. 0.4 per tick with threshold 1.0 charges about 1.2 on the
        // third tick.
        double staminaCost = state.addStaminaCost(runtime.staminaCostPerTick(pokemon), settings.staminaChargeThreshold());
        // A refused charge ends the job; the accumulated amount has already been cleared from the
        // state.
        if (staminaCost > 0.0D && !runtime.spendStamina(pokemon, staminaCost)) {
            runtime.outOfStamina(owner, entity);
            return false;
        }

        if (state.phase() == FishingJobState.Phase.TRAVELLING) {
            FishingWaterSearch.Spot target = state.target();
            // If the target is no longer water the state drops it and returns to SEARCHING, which
            // then waits for searchDue.
            if (target == null || !runtime.isWater(entity, target)) {
                state.abandonTarget();
                return true;
            }
            // Travel speed is never below 65% of moveSpeed, e.g. 1.0 * max(0.65, 0.4) = 0.65.
            runtime.moveTo(entity, target, settings.moveSpeed() * Math.max(0.65D, efficiency));
            if (runtime.reachedWater(entity, target, WATER_ARRIVAL_DISTANCE_SQUARED)) {
                // waitTicks sets the countdown to a catch; movementTicks is zeroed, so an idle
                // swim is due on the first fishing tick.
                state.beginFishing(runtime.waitTicks(pokemon));
                runtime.animateFishing(entity);
                runtime.status(owner, entity, pokemon, "Fishing");
            }
            return true;
        }

        if (state.phase() == FishingJobState.Phase.FISHING) {
            FishingWaterSearch.Spot target = state.target();
            if (target == null || !runtime.isWater(entity, target)) {
                state.abandonTarget();
                return true;
            }
            // Decrements both countdowns; movementDue and catchReady turn true once each reaches
            // zero or below.
            FishingJobState.FishingTick tick = state.advanceFishingTick();
            if (tick.movementDue()) {
                FishingWaterSearch.Spot nearby = runtime.nearbyWater(entity, target, settings.swimRadius());
                if (nearby != null) {
                    // Swim speed is 60% of moveSpeed scaled by efficiency, floored at 0.35, e.g.
                    // 1.0 * 0.6 * 0.5 = 0.3 becomes 0.35.
                    runtime.moveTo(entity, nearby, Math.max(MINIMUM_SWIM_SPEED, settings.moveSpeed() * 0.60D * efficiency));
                }
                // Rescheduled even when no nearby water was found, so the next try waits a full
                // interval.
                state.scheduleMovement(runtime.movementInterval(settings.moveMinimumTicks(), settings.moveMaximumTicks()));
            }
            // Splash timing follows the global tick, while the animation flag follows the catch
            // countdown.
            runtime.waitingEffects(
                    entity,
                    tick.remainingTicks(),
                    runtime.currentTick() % settings.splashIntervalTicks() == 0L,
                    tick.remainingTicks() % FISHING_ANIMATION_INTERVAL_TICKS == 0
            );
            if (!tick.catchReady()) {
                return true;
            }
            // The catch goes into loot now and is only handed over once the owner is reached.
            runtime.collectCatch(entity, pokemon, efficiency, loot);
            state.beginReturn();
            runtime.stopNavigation(entity);
            runtime.catchEffects(owner, entity, pokemon);
            return true;
        }

        // Reached only in RETURNING, since every other phase returns above.
        runtime.followOwner(entity, owner, settings.moveSpeed());
        // Squared to match ownerReached, e.g. returnDistance 3 gives 9.
        double returnDistanceSquared = settings.returnDistance() * settings.returnDistance();
        if (runtime.ownerReached(entity, owner, returnDistanceSquared)) {
            runtime.stopNavigation(entity);
            if (!loot.isEmpty()) {
                runtime.deliverCatch(owner, entity, pokemon, loot);
            }
            // Loot is cleared even when it was empty, and completeDelivery makes a new search due
            // at once.
            loot.clear();
            state.completeDelivery();
        }
        return true;
    }
}

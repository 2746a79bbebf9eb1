/*
 * Runs one harvesting Pokémon per tick: scans a square around a fixed anchor for the nearest
 * mature crop in budgeted chunks, walks to it, harvests at a rate set by interval and skill, and
 * finally walks back to deliver. World work goes through the Runtime callbacks and all progress
 * lives in the caller's HarvestJobState, so the same state and cargo must be passed every tick.
 * After each harvest attempt the scan restarts from index zero, so the next target is chosen
 * fresh. tick returns false only once the cargo has been delivered.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** Shared runtime policy for deterministic crop scanning, movement, harvesting, and return. */
public final class HarvestActionController {
    /**
     * 2.5 blocks squared (6.25); distanceToCrop is compared against it directly.
     */
    private static final double CROP_REACH_DISTANCE_SQUARED = 2.5D * 2.5D;
    /**
     * 3 blocks squared (9), passed to ownerReached.
     */
    private static final double OWNER_RETURN_DISTANCE_SQUARED = 3.0D * 3.0D;

    public interface Runtime {
        long currentTick() throws Exception;

        Position position(Object entity) throws Exception;

        boolean chunkLoaded(Object entity, HarvestJobState.Target target) throws Exception;

        long packedPosition(HarvestJobState.Target target) throws Exception;

        boolean matureCrop(Object entity, HarvestJobState.Target target) throws Exception;

        double distanceToCrop(Object entity, HarvestJobState.Target target) throws Exception;

        double efficiency(Object pokemon) throws Exception;

        void moveToCrop(Object entity, HarvestJobState.Target target, double moveSpeed) throws Exception;

        void stopNavigation(Object entity) throws Exception;

        double farmingSkill(Object pokemon) throws Exception;

        double staminaCost(Object pokemon, double baseCost) throws Exception;

        boolean spendStamina(Object pokemon, double amount) throws Exception;

        boolean harvestCrop(
                Object owner,
                Object entity,
                Object pokemon,
                HarvestJobState.Target target,
                int capacity,
                double farmingSkill,
                Cargo carriedLoot
        ) throws Exception;

        void refundStamina(Object pokemon, double amount) throws Exception;

        void harvestSucceeded(Object owner, Object pokemon) throws Exception;

        void followOwner(Object entity, Object owner, double moveSpeed) throws Exception;

        boolean ownerReached(Object entity, Object owner, double distanceSquared) throws Exception;

        void deliver(Object owner, Object entity, HarvestJobState state, Cargo carriedLoot) throws Exception;
    }

    /**
     * Capacity is checked against CollectionJobService.carriedCount of these items.
     */
    public interface Cargo {
        List<ItemStack> items();
    }

    public record Position(double x, double y, double z) {
    }

    public record Settings(
            int radius,
            int scanBudget,
            int capacity,
            double moveSpeed,
            int harvestIntervalTicks,
            double staminaPerCrop
    ) {
    }

    public boolean tick(
            Object owner,
            Object entity,
            Object pokemon,
            HarvestJobState state,
            Cargo carriedLoot,
            Settings settings,
            Runtime runtime
    ) throws Exception {
        // The anchor is taken from the first tick's position and then stays fixed, so every scan
        // covers the same square.
        if (state.anchor() == null) {
            Position position = runtime.position(entity);
            state.setAnchorIfMissing(position.x(), position.y(), position.z());
        }

        if (state.phase() == HarvestJobState.Phase.SCANNING) {
            // Scanning uses the whole tick, even when it finishes and picks a target.
            scan(entity, state, settings, runtime);
            return true;
        }

        if (state.phase() == HarvestJobState.Phase.TRAVELLING) {
            HarvestJobState.Target target = state.target();
            // A target that is missing or no longer mature triggers a fresh scan.
            if (target == null || !runtime.matureCrop(entity, target)) {
                state.resetScan();
                return true;
            }
            // Checked before moving, so a full basket heads home without harvesting again.
            if (CollectionJobService.carriedCount(carriedLoot.items()) >= settings.capacity()) {
                state.beginReturn(" filled its harvest basket.");
                return true;
            }
            // Speed never drops below 60% of moveSpeed.
            runtime.moveToCrop(entity, target, settings.moveSpeed() * Math.max(0.60D, runtime.efficiency(pokemon)));
            // Keeps walking until within reach.
            if (runtime.distanceToCrop(entity, target) > CROP_REACH_DISTANCE_SQUARED) {
                return true;
            }

            runtime.stopNavigation(entity);
            double farmingSkill = runtime.farmingSkill(pokemon);
            // The interval is derived by CollectionJobService from the base interval, efficiency
            // and farming skill.
            int harvestInterval = CollectionJobService.harvestInterval(
                    settings.harvestIntervalTicks(), runtime.efficiency(pokemon), farmingSkill);
            // The first harvest at a new target is immediate, because finishScan zeroes
            // lastHarvestTick.
            if (!state.harvestDue(runtime.currentTick(), harvestInterval)) {
                return true;
            }
            double staminaCost = runtime.staminaCost(pokemon, settings.staminaPerCrop());
            // Stamina is spent before harvesting; failing to pay sends the Pokémon home with
            // whatever it carries.
            if (!runtime.spendStamina(pokemon, staminaCost)) {
                state.beginReturn(" ran out of stamina.");
                return true;
            }
            state.markHarvestAttempt(runtime.currentTick());
            if (!runtime.harvestCrop(owner, entity, pokemon, target, settings.capacity(), farmingSkill, carriedLoot)) {
                // A failed harvest refunds the stamina and adds the position to the ignored set so
                // later scans skip it.
                runtime.refundStamina(pokemon, staminaCost);
                state.ignore(runtime.packedPosition(target));
            } else {
                state.recordHarvest();
                runtime.harvestSucceeded(owner, pokemon);
            }
            // Success or failure, the next tick rescans from the anchor.
            state.resetScan();
            return true;
        }

        // Reached only in RETURNING, since the other phases return above.
        runtime.followOwner(entity, owner, settings.moveSpeed());
        if (runtime.ownerReached(entity, owner, OWNER_RETURN_DISTANCE_SQUARED)) {
            runtime.stopNavigation(entity);
            runtime.deliver(owner, entity, state, carriedLoot);
            // false tells the caller the job is over once delivery has run.
            return false;
        }
        return true;
    }

    private void scan(Object entity, HarvestJobState state, Settings settings, Runtime runtime) throws Exception {
        HarvestScanPlan plan = new HarvestScanPlan(settings.radius());
        HarvestJobState.Anchor anchor = state.anchor();
        int checked = 0;
        // Checks at most scanBudget positions per tick, resuming from the stored scanIndex, e.g.
        // radius 4 gives 9 * 9 * 5 = 405 positions, taking 7 ticks at a budget of 64.
        while (checked < settings.scanBudget() && !state.scanComplete(plan.totalPositions())) {
            HarvestScanPlan.Offset offset = plan.offset(state.takeScanIndex());
            // Anchor coordinates are floored to block coordinates before the offset is added.
            HarvestJobState.Target target = new HarvestJobState.Target(
                    (int) Math.floor(anchor.x()) + offset.x(),
                    (int) Math.floor(anchor.y()) + offset.y(),
                    (int) Math.floor(anchor.z()) + offset.z()
            );
            // && short-circuits, so matureCrop is not called for unloaded chunks or ignored
            // positions.
            if (runtime.chunkLoaded(entity, target)
                    && !state.isIgnored(runtime.packedPosition(target))
                    && runtime.matureCrop(entity, target)) {
                state.consider(target.x(), target.y(), target.z(), runtime.distanceToCrop(entity, target));
            }
            checked++;
        }
        // finishScan picks the closest candidate or starts the return.
        if (state.scanComplete(plan.totalPositions())) {
            state.finishScan();
        }
    }
}

/*
 * Holds the progress of one harvesting Pokémon between ticks: the fixed anchor, a resumable scan
 * cursor with the best candidate found so far, the current target, harvest timing and count, and a
 * set of crop positions to skip. The controller advances the cursor with takeScanIndex, feeds
 * candidates to consider, and calls finishScan once the cursor passes the plan's total, which
 * either selects the target or starts the return. resetScan clears the cursor and candidate but
 * keeps the anchor, count and ignored set.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import java.util.HashSet;
import java.util.Set;

/** Incremental anchor scan state for one harvesting Pokemon. */
public final class HarvestJobState {
    private Phase phase = Phase.SCANNING;
    private Anchor anchor;
    private Target target;
    private int scanIndex;
    /**
     * MAX_VALUE so the first considered crop becomes the best.
     */
    private double bestDistance = Double.MAX_VALUE;
    private Target bestTarget;
    /**
     * Zero means no harvest attempt yet at the current target.
     */
    private long lastHarvestTick;
    private int harvestedCount;
    private String report;
    /**
     * Packed positions of crops that failed to harvest; nothing here removes entries.
     */
    private final Set<Long> ignoredCropPositions = new HashSet<>();

    public Phase phase() {
        return phase;
    }

    public Anchor anchor() {
        return anchor;
    }

    public Target target() {
        return target;
    }

    public int scanIndex() {
        return scanIndex;
    }

    public int harvestedCount() {
        return harvestedCount;
    }

    public String report() {
        return report;
    }

    public void setAnchorIfMissing(double x, double y, double z) {
        if (anchor == null) {
            anchor = new Anchor(x, y, z);
        }
    }

    public int takeScanIndex() {
        // Post-increment hands out the current index, then advances the cursor.
        return scanIndex++;
    }

    public boolean scanComplete(int totalPositions) {
        return scanIndex >= totalPositions;
    }

    public boolean isIgnored(long packedPosition) {
        return ignoredCropPositions.contains(packedPosition);
    }

    public void ignore(long packedPosition) {
        ignoredCropPositions.add(packedPosition);
    }

    public void consider(int x, int y, int z, double distanceSquared) {
        // Strict < keeps the earliest-scanned crop on an equal distance.
        if (distanceSquared < bestDistance) {
            bestDistance = distanceSquared;
            bestTarget = new Target(x, y, z);
        }
    }

    public void finishScan() {
        if (bestTarget != null) {
            target = bestTarget;
            phase = Phase.TRAVELLING;
            lastHarvestTick = 0L;
        } else {
            // The report is a sentence fragment starting with a space, chosen by whether anything
            // was harvested.
            beginReturn(harvestedCount == 0 ? " found no mature crops." : " finished harvesting.");
        }
    }

    public boolean harvestDue(long currentTick, int intervalTicks) {
        // Zero is a due-now sentinel; otherwise e.g. last 100 with interval 20 is due from tick
        // 120.
        return lastHarvestTick == 0L || currentTick - lastHarvestTick >= intervalTicks;
    }

    public void markHarvestAttempt(long currentTick) {
        lastHarvestTick = currentTick;
    }

    public void recordHarvest() {
        harvestedCount++;
    }

    /**
     * Leaves the target and scan cursor as they are; only the phase and report change.
     */
    public void beginReturn(String reason) {
        phase = Phase.RETURNING;
        report = reason;
    }

    /**
     * Keeps the anchor, harvestedCount, report and ignored positions.
     */
    public void resetScan() {
        phase = Phase.SCANNING;
        target = null;
        scanIndex = 0;
        bestDistance = Double.MAX_VALUE;
        bestTarget = null;
    }

    public enum Phase {
        SCANNING,
        TRAVELLING,
        RETURNING
    }

    public record Anchor(double x, double y, double z) {
    }

    public record Target(int x, int y, int z) {
    }
}

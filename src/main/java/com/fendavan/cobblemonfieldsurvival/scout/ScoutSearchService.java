/*
 * Holds the timing and geometry of a scout's flight and search. It caps takeoff height and
 * duration, scales speed and scan time by efficiency, and decides hover correction and return
 * completion from squared distances. probe turns an operation counter into a chunk probe: the
 * counter walks a square spiral outward from the origin, and every tag is tried at one spot before
 * the next spot. When the probe cap is smaller than the full square, the spiral is stretched so
 * its outer ring still reaches the requested radius.
 */
package com.fendavan.cobblemonfieldsurvival.scout;

import net.minecraft.core.BlockPos;

public final class ScoutSearchService {
    public record TakeoffPlan(double speed, boolean complete) {}
    public record Probe(BlockPos center, int tagIndex) {}

    public static final int MAX_CHUNK_PROBES = 128;
    public static final int LOCAL_LOCATE_RADIUS_CHUNKS = 1;
    public static final int MAX_SEARCH_TICKS = 1_800;
    public static final int MAX_LOADING_PROBES = 1;
    public static final int LOADING_PROBE_INTERVAL_TICKS = 100;
    public static final long SLOW_PROBE_NANOS = 50_000_000L;

    private static final double MAX_TAKEOFF_HEIGHT = 8.0;
    private static final double MIN_TAKEOFF_EFFICIENCY = 0.60;
    private static final int MAX_TAKEOFF_TICKS = 80;
    private static final int MIN_SCAN_TICKS = 20;
    private static final double TAKEOFF_COMPLETE_DISTANCE_SQUARED = 9.0;
    private static final double HOVER_CORRECTION_DISTANCE_SQUARED = 2.25;
    private static final int HOVER_ANIMATION_INTERVAL_TICKS = 50;

    public double takeoffHeightOffset(double configuredHeight) { return Math.min(configuredHeight, MAX_TAKEOFF_HEIGHT); }

    public TakeoffPlan takeoff(double baseMoveSpeed, double efficiency, double distanceSquared, long elapsedTicks,
            int configuredTimeoutTicks) {
        // Efficiency is floored at 0.60 before scaling; e.g. base 0.3, efficiency 0.5 gives 0.3 ×
        // 1.30 × 0.60 = 0.234.
        return new TakeoffPlan(
                baseMoveSpeed * 1.30 * Math.max(MIN_TAKEOFF_EFFICIENCY, efficiency),
                distanceSquared < TAKEOFF_COMPLETE_DISTANCE_SQUARED
                        || elapsedTicks >= Math.min(configuredTimeoutTicks, MAX_TAKEOFF_TICKS));
    }

    public int scanDurationTicks(int configuredDurationTicks, double efficiency) {
        // Lower efficiency lengthens the scan: 100 configured ticks at efficiency 0.5 gives 200,
        // never below 20.
        return Math.max(MIN_SCAN_TICKS, (int) Math.round(configuredDurationTicks / efficiency));
    }

    public boolean shouldCorrectHover(double distanceSquared) {
        // Squared 2.25 means drifting more than 1.5 blocks triggers a correction.
        return distanceSquared > HOVER_CORRECTION_DISTANCE_SQUARED;
    }

    public boolean hoverAnimationDue(int remainingTicks) {
        // True whenever the remaining count is a multiple of 50, including 0.
        return remainingTicks % HOVER_ANIMATION_INTERVAL_TICKS == 0;
    }

    public boolean returnComplete(double distanceSquared) { return distanceSquared < TAKEOFF_COMPLETE_DISTANCE_SQUARED; }

    public Probe probe(BlockPos origin, int operation, int requestedRadius, int tagCount) {
        if (requestedRadius <= 0 || tagCount <= 0 || operation < 0) return null;

        int probeLimit = probeLimit(requestedRadius);
        // Integer division gives the spiral index, and the remainder below gives the tag, so each
        // spot takes tagCount operations.
        int chunkProbe = operation / tagCount;
        if (chunkProbe >= probeLimit) return null;

        int[] offset = spiralOffset(chunkProbe);
        int sampledRing = Math.max(Math.abs(offset[0]), Math.abs(offset[1]));
        // The outermost ring the capped probe count reaches. Example radius 10: a 21×21 square has
        // 441 cells, capped to 128, so the ring is ceil((√128 − 1) / 2) = 6 and spread is 10 / 6 ≈
        // 1.67. For radius 2, 25 probes give ring 2 and spread 1, an exact grid.
        int maximumSampledRing = Math.max(1, (int) Math.ceil((Math.sqrt(probeLimit) - 1.0) / 2.0));
        double spread = (double) requestedRadius / maximumSampledRing;

        int chunkX = sampledRing == 0 ? 0 : (int) Math.round(offset[0] * spread);
        int chunkZ = sampledRing == 0 ? 0 : (int) Math.round(offset[1] * spread);
        // Clamping keeps rounded offsets inside the requested square.
        chunkX = Math.max(-requestedRadius, Math.min(requestedRadius, chunkX));
        chunkZ = Math.max(-requestedRadius, Math.min(requestedRadius, chunkZ));
        // Chunk offsets become block offsets (16 per chunk) with Y unchanged.
        return new Probe(origin.offset(chunkX * 16, 0, chunkZ * 16), operation % tagCount);
    }

    public boolean timedOut(long searchStartedTick, long currentTick) {
        // A start tick of 0 or below counts as no search running.
        return searchStartedTick > 0 && currentTick - searchStartedTick >= MAX_SEARCH_TICKS;
    }

    public int probeLimit(int requestedRadius) {
        int width = Math.max(0, requestedRadius) * 2 + 1;
        return Math.min(MAX_CHUNK_PROBES, width * width);
    }

    // Maps an index to a square spiral offset {x, z} walking outwards ring by ring.
    private static int[] spiralOffset(int index) {
        if (index == 0) return new int[] {0, 0};
        // Ring r covers indexes (2r−1)² to (2r+1)² − 1, and delta counts back from the last index
        // along the four sides. Index 8 gives delta 0 and {1, −1}; index 1 gives delta 7 and,
        // after three sides, {1, 0}.
        int ring = (int) Math.ceil((Math.sqrt(index + 1.0) - 1.0) / 2.0);
        int side = ring * 2;
        int maximum = (ring * 2 + 1) * (ring * 2 + 1) - 1;
        int delta = maximum - index;
        if (delta < side) return new int[] {ring - delta, -ring};
        delta -= side;
        if (delta < side) return new int[] {-ring, -ring + delta};
        delta -= side;
        if (delta < side) return new int[] {-ring + delta, ring};
        delta -= side;
        return new int[] {ring, ring - delta};
    }
}

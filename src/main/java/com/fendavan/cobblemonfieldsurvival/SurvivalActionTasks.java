/*
 * Holds the mutable per-job state and the small value types shared by the survival actions. The
 * forage and tunnel task classes keep each job's phase, counters, scan cursors and targets in
 * package-private fields that other code in this package reads and writes directly. The records
 * carry timed cast data for the pending cast service, along with injury and progression values.
 * The enums name the results and tiers. The only logic is the tunnel task's constructors and its
 * reset helper, plus the capability record's two forwarding methods.
 */
package com.fendavan.cobblemonfieldsurvival;

import com.fendavan.cobblemonfieldsurvival.action.PendingCastService;
import com.fendavan.cobblemonfieldsurvival.forage.ForageJobService;
import com.fendavan.cobblemonfieldsurvival.tunnel.OreRoutePhase;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelCapabilityService;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelExcavationPlan;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelJobService;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelMode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

final class SurvivalActionTasks {
    /**
     * The private constructor means this class only holds nested types and is never instantiated.
     */
    private SurvivalActionTasks() {
    }

    /**
     * Per-forage job state. The pokemon UUID is fixed, while the phase, timers and scan progress
     * are changed in place.
     */
    static final class ForageTask {
        final UUID pokemonUuid;
        ForageJobService.Phase state;
        Object targetPos;
        Object loot;
        int timer;
        int particleTimer;
        int animationTimer;
        int retryTicks;
        int spotsInspected;
        boolean noSpotAnnounced;
        /**
         * It starts at half of Long.MIN_VALUE so that subtracting it from any non-negative tick
         * still fits in a long and gives a very large gap, whereas Long.MIN_VALUE would overflow
         * to a negative value.
         */
        long lastNavigationTick = Long.MIN_VALUE / 2;
        int forageScanIndex;
        int forageEligibleCount;
        Object forageSelected;
        Object forageScanCenter;
        boolean forageScanComplete;
        /**
         * Membership relies on the equals method of whatever target objects are stored.
         */
        final Set<Object> visitedTargets = new HashSet<>();

        ForageTask(UUID pokemonUuid, ForageJobService.Phase state) {
            this.pokemonUuid = pokemonUuid;
            this.state = state;
        }
    }

    /**
     * Per-tunnel job state. Owner, pokemon, shape, tool, cycle size and mode are fixed, while the
     * plan, ore family, directions and progress fields can change during the job.
     */
    static final class TunnelTask {
        final UUID ownerUuid;
        final UUID pokemonUuid;
        Object startPos;
        int directionX;
        int directionZ;
        int sideX;
        int sideZ;
        final int width;
        final int height;
        final String toolItemId;
        final String toolDisplayName;
        final int blocksPerCycle;
        final TunnelMode mode;
        TunnelExcavationPlan plan;
        String oreFamily;
        final List<Object> carriedLoot = new ArrayList<>();
        /**
         * BlockPos compares by coordinates, so the same block is stored once in each set.
         */
        final Set<BlockPos> oreTargets = new HashSet<>();
        final Set<BlockPos> visitedOre = new HashSet<>();
        int oreAccessWidth = 2;
        int oreImpactRadius;
        OreRoutePhase oreRoutePhase = OreRoutePhase.SEARCH_VEIN;
        BlockPos miningStand;
        BlockPos miningStandOre;
        final Set<BlockPos> failedMiningStands = new HashSet<>();
        BlockPos escapeStand;
        int escapeAttempts;
        Direction escapeDirection;
        boolean returning;
        boolean accessPassagePrepared;
        int accessPassageWidth;
        int accessPassageSteps;
        String returnReason;
        BlockPos scanCenter;
        int scanCursor;
        BlockPos scanBest;
        /**
         * Starting at Double.MAX_VALUE means the first scanned candidate always becomes the best.
         */
        double scanBestDistance = Double.MAX_VALUE;
        /**
         * Each new tunnel job starts in the MOVE_TO_FACE phase.
         */
        TunnelJobService.Phase state = TunnelJobService.Phase.MOVE_TO_FACE;
        int sliceIndex;
        int blockIndex;
        int blocksBroken;
        double hitsRemaining;
        int hitTimer;
        int hitIntervalTicks;
        int approachTicks;
        int stagnantApproachTicks;
        /**
         * NaN marks that no approach position has been recorded yet, and any comparison against
         * NaN is false.
         */
        double lastApproachX = Double.NaN;
        double lastApproachZ = Double.NaN;
        int sliceClearTicks;
        boolean clearingApproach;
        Object currentPos;
        double currentHardness;
        double currentStaminaCost;

        TunnelTask(UUID ownerUuid, UUID pokemonUuid, Object startPos, int directionX, int directionZ,
                   int sideX, int sideZ, int width, int height, String toolItemId, int blocksPerCycle,
                   TunnelMode mode, TunnelExcavationPlan plan) {
            // This delegates with a null ore family.
            this(ownerUuid, pokemonUuid, startPos, directionX, directionZ, sideX, sideZ,
                    width, height, toolItemId, blocksPerCycle, mode, plan, null);
        }

        TunnelTask(UUID ownerUuid, UUID pokemonUuid, Object startPos, int directionX, int directionZ,
                   int sideX, int sideZ, int width, int height, String toolItemId, int blocksPerCycle,
                   TunnelMode mode, TunnelExcavationPlan plan, String oreFamily) {
            this.ownerUuid = ownerUuid;
            this.pokemonUuid = pokemonUuid;
            this.startPos = startPos;
            this.directionX = directionX;
            this.directionZ = directionZ;
            this.sideX = sideX;
            this.sideZ = sideZ;
            this.width = width;
            this.height = height;
            this.toolItemId = toolItemId;
            this.blocksPerCycle = blocksPerCycle;
            this.mode = mode;
            this.plan = plan;
            this.oreFamily = oreFamily;
            // The namespace and underscores are removed, so "minecraft:iron_pickaxe" becomes "iron
            // pickaxe". An id without a colon gives indexOf of -1, so substring starts at 0 and
            // the whole id is kept.
            this.toolDisplayName = toolItemId.substring(toolItemId.indexOf(':') + 1).replace('_', ' ');
        }

        /**
         * This clears the approach counters and returns the last approach coordinates to NaN, the
         * "no sample yet" value.
         */
        void resetApproachTracking() {
            this.approachTicks = 0;
            this.stagnantApproachTicks = 0;
            this.lastApproachX = Double.NaN;
            this.lastApproachZ = Double.NaN;
        }
    }

    enum WarmResult {
        ACTIVE,
        OUT_OF_RANGE,
        EXHAUSTED,
        INVALID
    }

    enum DryResult {
        ACTIVE,
        OUT_OF_RANGE,
        EXHAUSTED,
        BLOCKED,
        INVALID
    }

    /**
     * Each pending cast record carries the triggerTick that PendingCastService.TimedCast requires,
     * plus the UUIDs it acts on.
     */
    record PendingWarmCast(
            UUID pokemonUuid,
            UUID targetUuid,
            long triggerTick
    ) implements PendingCastService.TimedCast {
    }

    record PendingShadeCast(
            UUID pokemonUuid,
            long triggerTick
    ) implements PendingCastService.TimedCast {
    }

    record PendingUpdraft(
            UUID pokemonUuid,
            long triggerTick
    ) implements PendingCastService.TimedCast {
    }

    record PendingMendCast(
            UUID pokemonUuid,
            long triggerTick,
            boolean partyHealing
    ) implements PendingCastService.TimedCast {
    }

    /**
     * Besides its trigger, the spray also carries its duration, a wetness amount and a cooling
     * amount.
     */
    record PendingWaterSpray(
            UUID pokemonUuid,
            UUID targetUuid,
            long triggerTick,
            long durationTicks,
            int wetness,
            double coolingAmount
    ) implements PendingCastService.TimedCast {
    }

    record InjuryCandidate(Object bodyPart, double healthRatio, double untreatedMissing, String displayName) {
    }

    enum EvolutionStage {
        BASE,
        MIDDLE,
        FINAL,
        SINGLE
    }

    enum RarityTier {
        COMMON,
        UNCOMMON,
        RARE,
        ULTRA_RARE,
        LEGENDARY
    }

    record PokemonProgression(
            double actionPower,
            double staminaMultiplier,
            double costMultiplier,
            EvolutionStage evolutionStage,
            RarityTier rarityTier
    ) {
    }

    /**
     * Wraps the shared tunnel capability, forwarding the size check and blocks-per-cycle to it and
     * adding the tool's id and display name.
     */
    record TunnelCapability(
            TunnelCapabilityService.Capability shared,
            String toolItemId,
            String toolDisplayName
    ) {
        boolean supports(int width, int height) {
            return shared.supports(width, height);
        }

        int blocksPerCycle() {
            return shared.blocksPerCycle();
        }
    }
}

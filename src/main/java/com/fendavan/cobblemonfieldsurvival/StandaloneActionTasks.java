/*
 * Holds the mutable per-job state for standalone field actions: campfire building, earth refuges,
 * improvised beds, cobweb walls, tree harvesting and tree searching, plus a general task record
 * for other native actions. Each record is built from owner and Pokémon UUIDs and a start tick.
 * Its remaining fields (windup counters, phases, timers, animation ticks, carried items) begin at
 * Java defaults or the initial values shown, and the code that drives the job updates them tick by
 * tick. Apart from NativeTask's position helpers and its cargo accessor, the types carry no logic
 * of their own.
 */
package com.fendavan.cobblemonfieldsurvival;

import com.fendavan.cobblemonfieldsurvival.action.FishingJobState;
import com.fendavan.cobblemonfieldsurvival.action.HarvestActionController;
import com.fendavan.cobblemonfieldsurvival.action.HarvestJobState;
import com.fendavan.cobblemonfieldsurvival.action.StaminaRecoveryJobState;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatJobState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

final class StandaloneActionTasks {
    private StandaloneActionTasks() {}

    /**
     * Immutable result of a structure lookup: the structure name, its integer block coordinates,
     * and its distance from the search origin.
     */
    static final class StructureResult {
        final String name;
        final int x;
        final int y;
        final int z;
        final double distance;

        StructureResult(String name, int x, int y, int z, double distance) {
            this.name = name;
            this.x = x;
            this.y = y;
            this.z = z;
            this.distance = distance;
        }
    }

    /**
     * State for a campfire build that involves a fire Pokémon and a grass Pokémon, each with its
     * own owner UUID, and a separate effect target. Only windup changes after construction; it
     * starts at 0 and is advanced by the driving code.
     */
    static final class BuildCampfireTask {
        final UUID ownerUuid;
        final UUID fireOwnerUuid;
        final UUID grassOwnerUuid;
        final UUID fireUuid;
        final UUID grassUuid;
        final UUID effectTargetUuid;
        final BlockPos place;
        final long startedTick;
        int windup;

        BuildCampfireTask(UUID owner, UUID fireOwner, UUID grassOwner, UUID fire, UUID grass, UUID effectTarget,
                BlockPos place, long started) {
            ownerUuid = owner;
            fireOwnerUuid = fireOwner;
            grassOwnerUuid = grassOwner;
            fireUuid = fire;
            grassUuid = grass;
            effectTargetUuid = effectTarget;
            this.place = place;
            startedTick = started;
        }
    }

    /**
     * State for an earth refuge built by a ground Pokémon and a psychic Pokémon standing at their
     * own positions around a base, with an entrance side and the list of blocks to place. The
     * blocks list is stored as passed rather than copied, so later changes by the caller show
     * through here.
     */
    static final class EarthRefugeTask {
        final UUID ownerUuid;
        final UUID groundUuid;
        final UUID psychicUuid;
        final UUID groundOwnerUuid;
        final UUID psychicOwnerUuid;
        final BlockPos base;
        final BlockPos groundStand;
        final BlockPos psychicStand;
        final Direction entrance;
        final List<EarthRefugeManager.RefugeBlock> blocks;
        final long startedTick;
        int windup;
        /**
         * Starts false and both animation ticks start at 0, so a check of the current tick against
         * either animation tick is already due on the first tick.
         */
        boolean begun;
        long nextGroundAnimation;
        long nextPsychicAnimation;
        /**
         * Not set by the constructor, so it stays null until the driving code assigns it.
         */
        UUID effectTargetUuid;

        EarthRefugeTask(UUID owner, UUID groundOwner, UUID psychicOwner, UUID ground, UUID psychic, BlockPos
        base, BlockPos groundStandPos, BlockPos psychicStandPos, Direction entranceSide,
                List<EarthRefugeManager.RefugeBlock> refugeBlocks, long started) {
            ownerUuid = owner;
            groundUuid = ground;
            psychicUuid = psychic;
            groundOwnerUuid = groundOwner;
            psychicOwnerUuid = psychicOwner;
            this.base = base;
            groundStand = groundStandPos;
            psychicStand = psychicStandPos;
            entrance = entranceSide;
            blocks = refugeBlocks;
            startedTick = started;
        }
    }

    /**
     * State for an improvised bed made by a bug Pokémon and a grass Pokémon, covering a foot and a
     * head position with a facing and the block to place.
     */
    static final class ImprovisedBedTask {
        final UUID ownerUuid;
        final UUID bugUuid;
        final UUID grassUuid;
        final UUID effectTargetUuid;
        final BlockPos foot;
        final BlockPos head;
        final Direction facing;
        /**
         * Both display UUIDs are mutable and start null; they are filled in only once the driving
         * code records a display for each half.
         */
        UUID footDisplayUuid;
        UUID headDisplayUuid;
        final UUID bugOwnerUuid;
        final UUID grassOwnerUuid;
        final Block block;
        final long startedTick;
        int windup;

        ImprovisedBedTask(UUID owner, UUID bugOwner, UUID grassOwner, UUID bug, UUID grass, UUID effectTarget, BlockPos foot, BlockPos head, Direction facing, Block block, long started) {
            ownerUuid = owner;
            bugUuid = bug;
            grassUuid = grass;
            effectTargetUuid = effectTarget;
            bugOwnerUuid = bugOwner;
            grassOwnerUuid = grassOwner;
            this.foot = foot;
            this.head = head;
            this.facing = facing;
            this.block = block;
            startedTick = started;
        }
    }

    /**
     * State for a cobweb wall laid over a list of cells by a single Pokémon; the cells list is
     * kept by reference.
     */
    static final class CobwebWallTask {
        final UUID ownerUuid;
        final UUID pokemonUuid;
        final UUID effectTargetUuid;
        final List<BlockPos> cells;
        /**
         * Starts empty and maps each cell to a display UUID as the driving code records them.
         */
        final Map<BlockPos, UUID> displays = new HashMap<>();
        final long startedTick;
        int windup;

        CobwebWallTask(UUID owner, UUID pokemon, UUID target, List<BlockPos> cells, long started) {
            this.ownerUuid = owner;
            this.pokemonUuid = pokemon;
            this.effectTargetUuid = target;
            this.cells = cells;
            this.startedTick = started;
        }
    }

    /**
     * State for chopping one tree: the log positions, their original block states, an approach
     * point, and counters for progress, impacts and animation timing.
     */
    static final class TreeHarvestJob {

        final UUID ownerUuid;
        final UUID pokemonUuid;
        final String dimension;
        final List<BlockPos> logs;
        final Map<BlockPos, BlockState> originalStates;
        final BlockPos approach;
        /**
         * Unlike the other positions, this field is not final, so the chop target can be moved
         * while the job runs.
         */
        BlockPos chopTarget;
        final boolean nativeTreeChop;
        final boolean continuous;
        final long startedTick;
        int logIndex;
        int pathTicks;
        double impacts;
        double progressCarry;
        /**
         * Starts at 0.03 rather than the default 0.
         */
        double qualityChance = 0.03;
        /**
         * Starts at -1, below any non-negative tick, unlike the other tick fields, which start at
         * 0.
         */
        long animationStart = -1L;
        long impactTick;
        long animationEnd;
        long nextAttackTick;
        boolean impacted;
        boolean bonusGranted;
        boolean nativeComplete;
        boolean masteryGranted;

        TreeHarvestJob(UUID owner, UUID pokemon, String dimension, List<BlockPos> logs, Map<BlockPos, BlockState> originalStates, BlockPos approach, BlockPos chopTarget, boolean nativeTreeChop, boolean continuous, long startedTick) {
            this.ownerUuid = owner;
            this.pokemonUuid = pokemon;
            this.dimension = dimension;
            // List.copyOf and Map.copyOf make unmodifiable snapshots and throw
            // NullPointerException on null elements, keys or values, so a caller's later edits
            // cannot change the job.
            this.logs = List.copyOf(logs);
            this.originalStates = Map.copyOf(originalStates);
            this.approach = approach;
            this.chopTarget = chopTarget;
            this.nativeTreeChop = nativeTreeChop;
            this.continuous = continuous;
            this.startedTick = startedTick;
        }
    }

    /**
     * Scanning state for tree search: a cursor and the tick at which the next scan is allowed.
     */
    static final class TreeSearchMode {
        final UUID ownerUuid;
        final UUID pokemonUuid;
        int cursor;
        long nextScanTick;

        TreeSearchMode(UUID owner, UUID pokemon) {
            this.ownerUuid = owner;
            this.pokemonUuid = pokemon;
        }
    }

    /**
     * General record for any other action, named by the action string. It reuses the combat job
     * fields it inherits and holds separate fishing, harvest and stamina-recovery sub-states, so
     * one task object can back any of those controllers.
     */
    static final class NativeTask extends FieldCombatJobState implements HarvestActionController.Cargo {
        final UUID ownerUuid;
        final UUID pokemonUuid;
        final String action;
        final long startedTick;
        final FishingJobState fishing = new FishingJobState();
        final HarvestJobState harvest = new HarvestJobState();
        final StaminaRecoveryJobState staminaRecovery = new StaminaRecoveryJobState();
        UUID visualTargetUuid;
        int phase;
        int timer;
        /**
         * The x, y and z fields are meaningful only while hasPosition is true. The anchor
         * coordinates follow the same rule with hasAnchor.
         */
        boolean hasPosition;
        int x;
        int y;
        int z;
        int auxiliary;
        int moveTimer;
        Object carriedStack;
        final List<ItemStack> carriedItems = new ArrayList<>();
        String report;
        /**
         * Defaults to "all" rather than null.
         */
        String scoutTarget = "all";
        StructureResult scoutBest;
        boolean hasAnchor;
        double anchorX;
        double anchorY;
        double anchorZ;
        int scoutLoadingProbes;
        long scoutNextLoadingProbeTick;
        boolean scoutSearchAborted;

        NativeTask(UUID owner, UUID pokemon, String action, long startedAt) {
            this.ownerUuid = owner;
            this.pokemonUuid = pokemon;
            this.action = action;
            startedTick = startedAt;
        }

        void setPosition(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            hasPosition = true;
        }

        /**
         * Only lowers the flag and leaves the old coordinates in place, so readers must check
         * hasPosition first.
         */
        void clearPosition() {
            hasPosition = false;
        }

        /**
         * Returns the live carriedItems list, so a controller that adds to or clears it changes
         * this task's cargo directly.
         */
        @Override public List<ItemStack> items() {
            return carriedItems;
        }
    }
}

/*
 * Connects to the TreeChop mod on NeoForge through reflection. detect() asks the mod's API for the
 * tree at a position and returns its log positions if the mod judges it a proper tree. chop()
 * reuses detect(), records the block state of every log, has the mod perform a chop with a
 * temporary wooden axe in the owner's main hand, and compares the states afterwards to decide
 * whether the tree fell. The owner's held item is restored whatever the outcome, and the first
 * failure from either method is printed once.
 */
package com.fendavan.cobblemonfieldsurvival.integration;

import com.fendavan.cobblemonfieldsurvival.platform.PlatformServices;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class TreeChopIntegration {
    /**
     * Computed on the first call and then reused for the rest of the process.
     */
    private static Boolean available;
    private static boolean failureReported;

    private TreeChopIntegration() {
    }

    public static boolean available() {
        if (available == null) {
            // Requires both the NeoForge loader and the treechop mod.
            available = "NeoForge".equals(PlatformServices.environment().loaderName())
                    && PlatformServices.environment().isModLoaded("treechop");
        }
        return available;
    }

    public static Result detect(ServerLevel level, BlockPos target) {
        if (!available()) {
            return Result.unavailable();
        }
        try {
            // Passing false loads the class without running its static initialisers.
            var root = Class.forName("ht.treechop.TreeChop", false, TreeChopIntegration.class.getClassLoader());
            var apiField = root.getField("api");
            var api = apiField.get(null);
            // A null static api field is reported as invalid, with the API counted as available.
            if (api == null) {
                return Result.invalid("TreeChop API is not initialized");
            }
            var apiType = Class.forName("ht.treechop.api.TreeChopAPI", false,
                    TreeChopIntegration.class.getClassLoader());
            var getTree = apiType.getMethod("getTree", Level.class, BlockPos.class);
            var tree = getTree.invoke(api, level, target);
            if (tree == null) {
                return Result.invalid("TreeChop found no tree");
            }
            var treeType = Class.forName("ht.treechop.api.TreeDataImmutable", false,
                    TreeChopIntegration.class.getClassLoader());
            var proper = treeType.getMethod("isAProperTree", boolean.class);
            // isAProperTree is called with true, and only an exact Boolean.TRUE is accepted.
            if (!Boolean.TRUE.equals(proper.invoke(tree, true))) {
                return Result.invalid("TreeChop rejected this as a natural tree");
            }
            var raw = treeType.getMethod("getLogBlocksOrEmpty").invoke(tree);
            if (!(raw instanceof Iterable<?> iterable)) {
                return Result.invalid("TreeChop returned no logs");
            }
            // The set keeps the mod's iteration order and drops duplicates. immutable() stops
            // later changes to a mutable position from altering the set.
            var logs = new LinkedHashSet<BlockPos>();
            for (var value : iterable) {
                if (value instanceof BlockPos pos) {
                    logs.add(pos.immutable());
                }
            }
            return logs.isEmpty() ? Result.invalid("TreeChop returned no logs") : Result.valid(logs);
        } catch (Throwable error) {
            if (!failureReported) {
                failureReported = true;
                System.err.println("[Cobblemon Field Survival] TreeChop API detection failed; using fallback: " + error);
            }
            // Built exactly like unavailable(): apiAvailable is false, which signals the caller to
            // use its own fallback.
            return Result.error();
        }
    }

    /**
     * Returns CONTINUE when the mod reports the chop is still in progress, FELLED when any
     * recorded log changed, and REFUSED otherwise, including on errors.
     */
    public static Impact chop(ServerPlayer owner, ServerLevel level, BlockPos target, Object pokemonSource,
            int progress) {
        if (!available()) {
            return Impact.REFUSED;
        }
        // The copy is taken before anything else, so the finally block can always put it back.
        var original = owner.getMainHandItem().copy();
        try {
            var util = Class.forName("ht.treechop.common.chop.ChopUtil", false,
                    TreeChopIntegration.class.getClassLoader());
            // The target's state is read before chopping and passed to the mod as the broken
            // block's state.
            var beforeState = level.getBlockState(target);
            var detected = detect(level, target);
            if (!detected.valid()) {
                return Impact.REFUSED;
            }
            var beforeTree = new HashMap<BlockPos, BlockState>();
            for (var pos : detected.logs()) {
                beforeTree.put(pos, level.getBlockState(pos));
            }
            // A fresh wooden axe means the mod sees an axe whatever the owner is holding. It
            // leaves the hand when the original item is restored.
            var axe = new ItemStack(Items.WOODEN_AXE);
            owner.setItemInHand(InteractionHand.MAIN_HAND, axe);
            var nativeChop = util.getMethod("chop", ServerPlayer.class, ServerLevel.class, BlockPos.class,
                    BlockState.class, ItemStack.class, Object.class, int.class, boolean.class);
            boolean continuing = Boolean.TRUE.equals(nativeChop.invoke(null, owner, level, target, beforeState,
                    axe, pokemonSource, Math.max(1, progress), true));
            if (continuing) {
                return Impact.CONTINUE;
            }
            boolean treeChanged = false;
            // A single changed log is enough to count the tree as felled.
            for (var entry : beforeTree.entrySet()) {
                if (!level.getBlockState(entry.getKey()).equals(entry.getValue())) {
                    treeChanged = true;
                    break;
                }
            }
            if (!treeChanged) {
                return Impact.REFUSED;
            }
            // If the target block itself is still standing, it is broken with drops and the break
            // is attributed to the owner.
            if (!level.getBlockState(target).isAir()) {
                level.destroyBlock(target, true, owner);
            }
            return Impact.FELLED;
        } catch (Throwable error) {
            if (!failureReported) {
                failureReported = true;
                System.err.println("[Cobblemon Field Survival] Native TreeChop impact failed: " + error);
            }
            return Impact.REFUSED;
        } finally {
            owner.setItemInHand(InteractionHand.MAIN_HAND, original);
        }
    }

    public enum Impact { CONTINUE, FELLED, REFUSED }

    /**
     * When apiAvailable is false, the caller should use its own logic. reason is empty except for
     * invalid results, and valid() copies the logs into an unmodifiable set.
     */
    public record Result(boolean apiAvailable, boolean valid, Set<BlockPos> logs, String reason) {
        static Result unavailable() {
            return new Result(false, false, Set.of(), "");
        }

        static Result error() {
            return new Result(false, false, Set.of(), "");
        }

        static Result invalid(String reason) {
            return new Result(true, false, Set.of(), reason);
        }

        static Result valid(Set<BlockPos> logs) {
            return new Result(true, true, Set.copyOf(logs), "");
        }
    }
}

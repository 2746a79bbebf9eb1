package com.fendavan.cobblemonfieldsurvival;
import com.fendavan.cobblemonfieldsurvival.field.FieldContribution;
import com.fendavan.cobblemonfieldsurvival.field.FieldRole;
import com.fendavan.cobblemonfieldsurvival.field.ProfessionEngine;
import com.fendavan.cobblemonfieldsurvival.tunnel.OreExcavationPlanner;
import com.fendavan.cobblemonfieldsurvival.tunnel.OreRoutePhase;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelExcavationPlan;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelJobService;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelMode;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelPlanRules;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelSafetyRules;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelStaircaseConfig;
import com.fendavan.cobblemonfieldsurvival.worker.WorkerChunkTicketService;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class SurvivalActionBridge {
    private final TunnelJobService<SurvivalActionTasks.TunnelTask> tunnelJobs = new TunnelJobService<>(task -> task.ownerUuid, task -> task.pokemonUuid);

    private final TunnelStaircaseConfig tunnelStaircases = TunnelStaircaseConfig.load();

    private volatile BridgeConfig config;
    private volatile ActionTuningConfig tuning;
    private long tickCounter;

    private void advanceTunnelBlock(SurvivalActionTasks.TunnelTask task) {
        task.blockIndex++;
        task.currentPos = null;
        task.hitsRemaining = 0.0D;
        task.hitTimer = 0;
        if (task.mode == TunnelMode.ORE_MINING) {
            task.miningStand = null;
            task.miningStandOre = null;
            task.oreRoutePhase = OreRoutePhase.SELECT_STAND;
        }

        if (task.blockIndex >= TunnelPlanRules.blockCount(task.plan, task.sliceIndex, task.width, task.height)) {
            task.blockIndex = 0;
            task.sliceClearTicks = 0;
            task.state = TunnelJobService.Phase.VERIFY_SLICE;
        } else {
            task.state = TunnelJobService.Phase.PREPARE_BLOCK;
        }
    }

    private void rollTunnelDiscovery(Object player, Object pokemonEntity, Object pokemon, SurvivalActionTasks.TunnelTask task, Object pos, Object minedState) {
        try {
            String host = blockId(minedState);
            if (!TunnelDiscoveryLootTable.eligibleHost(host)) {
                return;
            }
            if (!(invokeNoArgs(pokemonEntity, "level") instanceof ServerLevel level) || !(pos instanceof BlockPos blockPos)) {
                return;
            }
            FieldContribution miningContribution = ProfessionEngine.contribution(pokemon, FieldRole.MINING, level.getGameTime());
            double miningSkill = miningContribution == null ? 0.0D
                    : Math.max(0.0D, miningContribution.conditionedBeforeTeam());
            TunnelDiscoveryLootTable.Result result =
                    TunnelDiscoveryLootTable.roll(miningSkill, level, blockPos, tunnelBlocksPerCycle(pokemon));
            if (result != null) {
                boolean carry = task != null && task.mode == TunnelMode.ORE_MINING;
                if (carry) {
                    task.carriedLoot.add(result.stack());
                }
                revealTunnelDiscovery(player, pokemonEntity, pos, result.stack(), result.rarity(), !carry);
            }
        } catch (Throwable error) {
            System.err.println("[Cobblemon Field Survival] Tunnel discovery roll failed: " + error);
        }
    }

    private int tunnelBlocksPerCycle(Object pokemon) {
        try {
            return tunnelCapability(pokemon).blocksPerCycle();
        } catch (Throwable ignored) {
            return 1;
        }
    }

    private void revealTunnelDiscovery(Object player, Object pokemonEntity, Object pos,
                                              Object stack, String rarity, boolean deliverNow) throws Exception {
        if (deliverNow) {
            deliverForageLoot(player, pokemonEntity, stack);
        }
        double px = ((Number) invokeNoArgs(pos, "getX")).doubleValue() + 0.5D;
        double py = ((Number) invokeNoArgs(pos, "getY")).doubleValue() + 0.6D;
        double pz = ((Number) invokeNoArgs(pos, "getZ")).doubleValue() + 0.5D;
        spawnParticles(pokemonEntity, "END_ROD", px, py, pz, 10, 0.3D, 0.3D, 0.3D, 0.035D);
        playTunnelDiscoverySound(pokemonEntity);
        safeSendMessage(player, pokemonName(pokemonEntity) + " uncovered "
                + itemStackName(stack) + "! (" + rarity + ")");
    }

    private void playTunnelDiscoverySound(Object pokemonEntity) {
        try {
            Object level = invokeNoArgs(pokemonEntity, "level");
            Object sound = Class.forName("net.minecraft.sounds.SoundEvents")
                    .getField("AMETHYST_BLOCK_CHIME").get(null);
            Class<?> soundSourceClass = Class.forName("net.minecraft.sounds.SoundSource");
            Object source = Enum.valueOf(soundSourceClass.asSubclass(Enum.class), "BLOCKS");
            for (Method method : level.getClass().getMethods()) {
                if (!method.getName().equals("playSound") || method.getParameterCount() != 8) {
                    continue;
                }
                method.invoke(level, null, invokeDouble(pokemonEntity, "getX"), invokeDouble(pokemonEntity, "getY"),
                        invokeDouble(pokemonEntity, "getZ"), sound, source, 0.9F, 1.2F);
                return;
            }
        } catch (Throwable ignored) {
            // The sound is optional; failures are ignored.
        }
    }

    private void processTunnelSliceVerification(Object player, Object pokemonEntity, Object pokemon, SurvivalActionTasks.TunnelTask task) throws Exception {
        Object level = invokeNoArgs(pokemonEntity, "level");
        int refilledIndex = firstNonAirTunnelBlockIndex(level, task, task.sliceIndex);
        if (refilledIndex >= 0) {
            task.blockIndex = refilledIndex;
            task.sliceClearTicks = 0;
            task.state = TunnelJobService.Phase.PREPARE_BLOCK;
            facePokemonTowardBlock(pokemonEntity, tunnelCurrentBlockPosition(task));
            return;
        }

        task.sliceClearTicks++;
        if (task.sliceClearTicks < tuning.tunnelSliceClearConfirmationTicks()) {
            if (tickCounter % 4L == 0L) {
                safeSendActionBar(player, staminaLine(pokemonEntity, "Checking tunnel slice " + (task.sliceIndex + 1), getSurvivalStamina(pokemon)));
            }
            return;
        }

        if (task.mode == TunnelMode.ORE_MINING
                && task.accessPassagePrepared
                && task.sliceIndex + 1 >= task.accessPassageSteps) {
            ServerLevel serverLevel = (ServerLevel) level;
            BlockPos worker = ((BlockPos) invokeNoArgs(pokemonEntity, "blockPosition")).immutable();
            List<BlockPos> ore = new ArrayList<>(task.oreTargets);
            ore.sort(Comparator.comparingDouble(pos -> pos.distSqr(worker)));
            task.plan = OreExcavationPlanner.vein(
                    serverLevel, worker, (BlockPos) task.startPos, ore, task.directionX, task.directionZ,
                    task.sideX, task.sideZ);
            task.sliceIndex = 0;
            task.blockIndex = 0;
            task.sliceClearTicks = 0;
            task.accessPassagePrepared = false;
            task.accessPassageSteps = 0;
            if (task.escapeStand != null && !task.plan.steps().isEmpty()) {
                task.miningStand = task.escapeStand;
                task.miningStandOre = (BlockPos) tunnelBlockPosition(task, 0, 0);
                task.escapeStand = null;
                task.oreRoutePhase = OreRoutePhase.FOLLOW_PATH;
            } else {
                task.miningStand = null;
                task.miningStandOre = null;
                task.oreRoutePhase = OreRoutePhase.SELECT_STAND;
            }
            task.resetApproachTracking();
            task.state = TunnelJobService.Phase.MOVE_TO_FACE;
            return;
        }

        task.sliceIndex++;
        task.blockIndex = 0;
        task.sliceClearTicks = 0;
        task.resetApproachTracking();
        task.state = TunnelJobService.Phase.MOVE_TO_FACE;
    }

    private void stopTunnelTask(UUID playerUuid, Object player, Object pokemonEntity, String message) {
        SurvivalActionTasks.TunnelTask removed = null;
        if (pokemonEntity != null) {
            try {
                UUID worker = (UUID) invokeNoArgs(pokemonEntity, "getUUID");
                removed = tunnelJobs.remove(worker);
                WorkerChunkTicketService.release(worker);
            } catch (Throwable ignored) {
                // If the worker cannot be resolved, nothing is removed.
            }
        } else {
            SurvivalActionTasks.TunnelTask task = firstTunnelTask(playerUuid);
            if (task != null) {
                removed = tunnelJobs.remove(task.pokemonUuid);
                WorkerChunkTicketService.release(task.pokemonUuid);
            }
        }
        emergencyDeliverOreLoot(player, removed);

        if (pokemonEntity != null) {
            stopNavigationSafely(pokemonEntity);
        }
        if (player != null && message != null && !message.isBlank()) {
            safeSendMessage(player, message);
        }
    }

    private Object tunnelStandPosition(SurvivalActionTasks.TunnelTask task) throws Exception {
        if (task.plan == null || task.sliceIndex < 0 || task.sliceIndex >= task.plan.steps().size()) {
            return offsetBlockPos(task.startPos,
                    task.directionX * task.sliceIndex - task.directionX, 0,
                    task.directionZ * task.sliceIndex - task.directionZ);
        }
        return staircaseOffsetPosition(task, task.plan.steps().get(task.sliceIndex).stand());
    }

    private Object tunnelCurrentBlockPosition(SurvivalActionTasks.TunnelTask task) throws Exception {
        return tunnelBlockPosition(task, task.sliceIndex, task.blockIndex);
    }

    private Object tunnelBlockPosition(SurvivalActionTasks.TunnelTask task, int sliceIndex, int blockIndex) throws Exception {
        if (task.plan == null || sliceIndex < 0 || sliceIndex >= task.plan.steps().size()) {
            int sideOffset = blockIndex % task.width;
            int heightOffset = blockIndex / task.width;
            return offsetBlockPos(task.startPos,
                    task.directionX * sliceIndex + task.sideX * sideOffset, heightOffset,
                    task.directionZ * sliceIndex + task.sideZ * sideOffset);
        }
        List<TunnelExcavationPlan.Offset> blocks = task.plan.steps().get(sliceIndex).blocks();
        if (blockIndex < 0 || blockIndex >= blocks.size()) {
            return staircaseOffsetPosition(task, blocks.get(0));
        }
        return staircaseOffsetPosition(task, blocks.get(blockIndex));
    }

    private int firstNonAirTunnelBlockIndex(Object level, SurvivalActionTasks.TunnelTask task, int sliceIndex) throws Exception {
        if (sliceIndex < 0) {
            return -1;
        }
        for (int index = 0;
             index < TunnelPlanRules.blockCount(task.plan, sliceIndex, task.width, task.height);
             index++) {
            Object pos = tunnelBlockPosition(task, sliceIndex, index);
            Object state = getBlockState(level, pos);
            if (!Boolean.TRUE.equals(invokeNoArgs(state, "isAir"))) {
                return index;
            }
        }
        return -1;
    }

    private Object staircaseOffsetPosition(SurvivalActionTasks.TunnelTask task, TunnelExcavationPlan.Offset offset)
            throws Exception {
        return offsetBlockPos(task.startPos,
                task.directionX * offset.forward() + task.sideX * offset.side(),
                -offset.down(),
                task.directionZ * offset.forward() + task.sideZ * offset.side());
    }

    private String tunnelUnsafeReason(Object level, Object pos, Object state) throws Exception {
        Object blockEntity = invokeCompatibleOneArg(level, "getBlockEntity", pos);
        String id = blockId(state);
        String directReason = TunnelSafetyRules.unsafeReason(blockEntity != null, id);
        if (directReason != null) {
            return directReason;
        }

        for (int[] offset : List.of(new int[]{1, 0, 0}, new int[]{-1, 0, 0}, new int[]{0, 1, 0},
                new int[]{0, -1, 0}, new int[]{0, 0, 1}, new int[]{0, 0, -1})) {
            Object neighborPos = offsetBlockPos(pos, offset[0], offset[1], offset[2]);
            Object neighborState = getBlockState(level, neighborPos);
            String neighborId = blockId(neighborState).toLowerCase(Locale.ROOT);
            if (neighborId.endsWith(":lava") || neighborId.contains("flowing_lava")) {
                return "breaking this block would expose lava.";
            }
        }
        return null;
    }

    private String staircaseUnsafeReason(Object level, SurvivalActionTasks.TunnelTask task) throws Exception {
        Object floor = tunnelBlockPosition(task, task.sliceIndex, 0);
        int floorY = ((Number) invokeNoArgs(floor, "getY")).intValue();
        int minimumY = ((Number) invokeNoArgs(level, "getMinBuildHeight")).intValue();
        if (floorY - 1 < minimumY) {
            return "the route reached the world's minimum build height.";
        }

        Object border = invokeNoArgs(level, "getWorldBorder");
        Object withinBorder = border == null ? Boolean.TRUE : invokeCompatibleOneArg(border, "isWithinBounds", floor);
        if (Boolean.FALSE.equals(withinBorder)) {
            return "the next step lies outside the world border.";
        }

        for (int block = 0;
             block < TunnelPlanRules.blockCount(task.plan, task.sliceIndex, task.width, task.height);
             block++) {
            Object planned = tunnelBlockPosition(task, task.sliceIndex, block);
            int[][] neighbours = {{0, 0, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, 1, 0}, {0, -1, 0}};
            for (int[] delta : neighbours) {
                Object nearby = offsetBlockPos(planned, delta[0], delta[1], delta[2]);
                String nearbyId = blockId(getBlockState(level, nearby));
                if (nearbyId.contains("lava")) {
                    return "lava was detected beside the planned route.";
                }
                if (nearbyId.equals("minecraft:water") || nearbyId.contains("waterlogged")) {
                    return "water was detected beside the planned route.";
                }
            }
        }

        boolean supportFound = false;
        for (int drop = 1; drop <= tunnelStaircases.unsafeDropHeight() + 1; drop++) {
            Object below = offsetBlockPos(floor, 0, -drop, 0);
            Object belowState = getBlockState(level, below);
            if (Boolean.TRUE.equals(invokeNoArgs(belowState, "isAir"))) {
                continue;
            }
            String id = blockId(belowState);
            if (!id.contains("water") && !id.contains("lava")) {
                supportFound = true;
            }
            break;
        }
        return supportFound ? null : "the next step opens above an unsafe drop.";
    }

    private boolean canPlayerBreakTunnelBlock(Object player, Object level, Object pos, Object state) {
        try {
            for (Method method : level.getClass().getMethods()) {
                if (!method.getName().equals("mayInteract") || method.getParameterCount() != 2) {
                    continue;
                }
                Class<?>[] parameters = method.getParameterTypes();
                if (parameters[0].isAssignableFrom(player.getClass()) && parameters[1].isAssignableFrom(pos.getClass())) {
                    Object allowed = method.invoke(level, player, pos);
                    if (allowed instanceof Boolean value && !value) {
                        return false;
                    }
                    break;
                }
            }
        } catch (Throwable ignored) {
            // The break event is still consulted below.
        }
        try {
            Class<?> eventClass = Class.forName("net.neoforged.neoforge.event.level.BlockEvent$BreakEvent");
            Object event = null;
            for (Constructor<?> constructor : eventClass.getConstructors()) {
                Class<?>[] parameters = constructor.getParameterTypes();
                if (parameters.length != 4) {
                    continue;
                }
                Object[] arguments = {level, pos, state, player};
                boolean compatible = true;
                for (int index = 0; index < parameters.length; index++) {
                    if (arguments[index] != null && !parameters[index].isAssignableFrom(arguments[index].getClass())) {
                        compatible = false;
                        break;
                    }
                }
                if (compatible) {
                    event = constructor.newInstance(arguments);
                    break;
                }
            }
            if (event == null) {
                return true;
            }

            Class<?> neoForgeClass = Class.forName("net.neoforged.neoforge.common.NeoForge");
            Object eventBus = neoForgeClass.getField("EVENT_BUS").get(null);
            Method post = findCompatibleOneArgMethod(eventBus.getClass(), "post", event);
            post.invoke(eventBus, event);
            try {
                return !Boolean.TRUE.equals(invokeNoArgs(event, "isCanceled"));
            } catch (Throwable noCancelableFlag) {
                return true;
            }
        } catch (Throwable ignored) {
            return true;
        }
    }

    private double tunnelStaminaCost(Object pokemon, double hardness) throws Exception {
        double base = DestructiveJobService.tunnelBaseStamina(hardness,
                tuning.tunnelStaminaPerHardness(), tuning.tunnelMinimumStaminaCost(),
                tuning.tunnelMaximumStaminaCost());
        return effectiveStaminaCost(pokemon, base);
    }

    private Object createBlockPos(int x, int y, int z) throws Exception {
        Class<?> blockPosClass = Class.forName("net.minecraft.core.BlockPos");
        return blockPosClass.getConstructor(int.class, int.class, int.class).newInstance(x, y, z);
    }

    private Object offsetBlockPos(Object pos, int x, int y, int z) throws Exception {
        return pos.getClass().getMethod("offset", int.class, int.class, int.class).invoke(pos, x, y, z);
    }

    private Object getBlockState(Object level, Object pos) throws Exception {
        return findCompatibleOneArgMethod(level.getClass(), "getBlockState", pos).invoke(level, pos);
    }

    private Object invokeCompatibleOneArg(Object target, String methodName, Object argument) throws Exception {
        Method method = findCompatibleOneArgMethod(target.getClass(), methodName, argument);
        return method.invoke(target, argument);
    }

    private double getBlockDestroySpeed(Object state, Object level, Object pos) throws Exception {
        for (Method method : state.getClass().getMethods()) {
            if (!method.getName().equals("getDestroySpeed") || method.getParameterCount() != 2) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters[0].isAssignableFrom(level.getClass()) && parameters[1].isAssignableFrom(pos.getClass())) {
                return ((Number) method.invoke(state, level, pos)).doubleValue();
            }
        }
        throw new NoSuchMethodException("BlockState.getDestroySpeed(level,pos)");
    }

    private String blockId(Object state) throws Exception {
        Object block = invokeNoArgs(state, "getBlock");
        Class<?> registries = Class.forName("net.minecraft.core.registries.BuiltInRegistries");
        Object blockRegistry = registries.getField("BLOCK").get(null);
        Method getKey = findCompatibleOneArgMethod(blockRegistry.getClass(), "getKey", block);
        return String.valueOf(getKey.invoke(blockRegistry, block)).toLowerCase(Locale.ROOT);
    }

    private void playTunnelBlockHitEffectSafely(Object pokemonEntity, Object level, Object pos, Object state) {
        if (!config.enableParticles() && !config.enableSound()) {
            return;
        }
        try {
            Class<?> blockClass = Class.forName("net.minecraft.world.level.block.Block");
            Method getStateId = null;
            for (Method method : blockClass.getMethods()) {
                if (!method.getName().equals("getId") || method.getParameterCount() != 1) {
                    continue;
                }
                if (method.getParameterTypes()[0].isAssignableFrom(state.getClass())) {
                    getStateId = method;
                    break;
                }
            }
            if (getStateId == null) {
                throw new NoSuchMethodException("Block.getId(BlockState)");
            }

            int stateId = ((Number) getStateId.invoke(null, state)).intValue();
            for (Method method : level.getClass().getMethods()) {
                if (!method.getName().equals("levelEvent") || method.getParameterCount() != 4) {
                    continue;
                }
                Class<?>[] parameters = method.getParameterTypes();
                if ((parameters[1] == int.class || parameters[1] == Integer.class)
                        && parameters[2].isAssignableFrom(pos.getClass())
                        && (parameters[3] == int.class || parameters[3] == Integer.class)) {
                    method.invoke(level, null, 2001, pos, stateId);
                    return;
                }
            }
        } catch (Throwable ignored) {
            try {
                double x = ((Number) invokeNoArgs(pos, "getX")).doubleValue() + 0.5D;
                double y = ((Number) invokeNoArgs(pos, "getY")).doubleValue() + 0.5D;
                double z = ((Number) invokeNoArgs(pos, "getZ")).doubleValue() + 0.5D;
                spawnParticles(pokemonEntity, "POOF", x, y, z, 4, 0.25D, 0.25D, 0.25D, 0.02D);
            } catch (Throwable ignored2) {
                // Hit feedback is best-effort; failures are ignored.
            }
        }
    }

}

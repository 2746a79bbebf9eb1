package com.fendavan.cobblemonfieldsurvival;
import com.fendavan.cobblemonfieldsurvival.action.ActionCooldownManager;
import com.fendavan.cobblemonfieldsurvival.action.ActiveCooldownConfig;
import com.fendavan.cobblemonfieldsurvival.action.CollectionJobService;
import com.fendavan.cobblemonfieldsurvival.action.FishingActionController;
import com.fendavan.cobblemonfieldsurvival.action.HarvestActionController;
import com.fendavan.cobblemonfieldsurvival.action.ItemProcessingJobService;
import com.fendavan.cobblemonfieldsurvival.action.RepairStaminaRules;
import com.fendavan.cobblemonfieldsurvival.action.StaminaRecoveryActionController;
import com.fendavan.cobblemonfieldsurvival.action.StaminaRecoveryScaling;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldProgressionConfig;
import com.fendavan.cobblemonfieldsurvival.field.FieldRole;
import com.fendavan.cobblemonfieldsurvival.network.ActionCooldownPayload;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Drives the per-tick standalone Pokémon actions (freeze, grow, repair, fish, harvest, stamina
 * recovery). tickCounter is the clock for all search throttles, action intervals and cooldowns
 * below.
 */
public final class StandaloneActionEngine {
    private final ActionCooldownManager cooldowns = new ActionCooldownManager();
    private long tickCounter;
    private StandaloneActionConfig config = StandaloneActionConfig.load();
    private BridgeConfig bridgeConfig = BridgeConfig.load();
    private ProgressionConfig progression = ProgressionConfig.load();
    private final FishingActionController fishingController = new FishingActionController();
    /**
     * Receives the engine while field initializers are still running. Fields declared later in the
     * class are not yet set at that point.
     */
    private final FishingActionController.Runtime fishingRuntime = new StandaloneFishingRuntime(this);
    private final StaminaRecoveryActionController staminaRecoveryController = new StaminaRecoveryActionController();
    private final StaminaRecoveryActionController.Runtime staminaRecoveryRuntime = new StaminaRecoveryRuntime();

    /**
     * Returns false only when stamina cannot be paid. Every other path returns true, including
     * when there is no target, the target is out of range, or the target was lost.
     */
    private boolean tickFreeze(Object player, Object entity, Object pokemon, StandaloneActionTasks.NativeTask task) throws Exception {
        Object level = level(entity); Object item = task.targetUuid == null ? null : entityByUuid(level, task.targetUuid);
        if (!isFreezableFoodEntity(item)) {
            resetProcessingTarget(task, false);
            // Searching is throttled: after a failed or stale lookup the next scan waits 10 ticks
            // instead of scanning every tick.
            if (!ItemProcessingJobService.searchAllowed(tickCounter, task.nextSearchTick)) return true;
            task.nextSearchTick = ItemProcessingJobService.nextSearchTick(tickCounter, 10);
            item = nearestEntity(level, entity, config.searchRadius, this::isFreezableFoodEntity); task.targetUuid = item == null ? null : uuid(item); }
        if (item == null) return true;
        if (!ItemProcessingJobService.inRange(distanceSquared(entity, item), 5.0)) { moveToEntity(entity, item, config.moveSpeed); return true; }
        // The animation and message play only on the first tick at the target, while the timer is
        // still 0.
        stopNavigation(entity); WaterActionPatch.forceLookAt(entity, item); if (task.timer == 0) { playAnimation(entity, "freeze", List.of("icebeam", "special", "status")); actionBar(player, name(entity) + " aimed Ice Beam at " + itemDisplayName(invokeNoArgs(item, "getItem")) + "."); }
        task.timer = ItemProcessingJobService.advanceTimer(task.timer);
        if (task.timer == 20) {
            spawnCobblemonTargetedParticle(level, "cobblemon:icebeam_actorpilot", entity, item, List.of("special", "target"), List.of("target"));
            playCobblemonMolangSound(entity, "move.icebeam.actor"); }
        FieldProgressionConfig settings = FieldProgressionConfig.get();
        // A stack reporting 0 items is still treated as a batch of 1, so the plan never computes a
        // zero-item job.
        int batchSize = Math.max(1, stackCount(invokeNoArgs(item, "getItem")));
        ItemProcessingJobService.Plan freezePlan = ItemProcessingJobService.plan(settings.freezeDurationTicks, processingSpeedMultiplier(pokemon, FieldRole.COOLING), 20, settings.freezeStaminaPerItem, batchSize, processingStaminaMultiplier(pokemon, FieldRole.COOLING));
        if (!freezePlan.complete(task.timer)) return true;
        // The item is checked again after the wait, because the entity's stack may have changed
        // while the timer ran. Stamina is charged only after this check, and costs 0 when stamina
        // is disabled in the bridge config.
        Object input = invokeNoArgs(item, "getItem"); if (!isFoodFreezable(input)) { resetProcessingTarget(task, false); return true; } double cost = bridgeConfig.staminaEnabled() ? freezePlan.staminaCost() : 0.0; if (!spend(pokemon, cost)) { send(player, name(entity) + " ran out of stamina while freezing food."); return false; }
        Object output = copyStackWithCount(input, batchSize); if (!freezeFoodSpoilage(output, level)) { resetProcessingTarget(task, false); return true; }; findCompatibleOneArgMethod(item.getClass(), "setItem", output).invoke(item, output); spawnCobblemonTargetedParticle(level, "cobblemon:icebeam_target", item, item, List.of("target"), List.of("target"));
        spawnCobblemonTargetedParticle(level, "cobblemon:icebeam_targetburst", item, item, List.of("target"), List.of("target")); spawnCobblemonTargetedParticle(level, "cobblemon:icebeam_targetfrost", item, item, List.of("target"), List.of("target")); playCobblemonMolangSound(entity, "move.icebeam.target_2");
        // The target is cleared after success, so the next tick searches for a fresh item instead
        // of refreezing this one.
        actionBar(player, name(entity) + " froze a batch of " + batchSize + " food item" + (batchSize == 1 ? "" : "s") + " • -" + format(cost) + " stamina"); grantTutorial(player, "action_freeze"); resetProcessingTarget(task, false); return true; }


    private boolean tickStaminaRecovery(Object player, Object entity, Object pokemon,
            StandaloneActionTasks.NativeTask task) throws Exception {
        FieldProgressionConfig settings = FieldProgressionConfig.get();
        return staminaRecoveryController.tick(player, entity, pokemon, task.staminaRecovery,
                new StaminaRecoveryActionController.Settings(
                        settings.staminaRecoveryDurationTicks, settings.staminaRecoveryRadius),
                staminaRecoveryRuntime);
    }

    /**
     * Proficiency is capped at 1.0, so the values never go past the max-skill endpoints.
     */
    private StaminaRecoveryScaling.Values staminaRecoveryValues(Object pokemon) {
        FieldProgressionConfig settings = FieldProgressionConfig.get();
        return StaminaRecoveryScaling.values(
                Math.min(1.0, normalizedRoleProficiency(pokemon, FieldRole.PRESERVATION)),
                settings.staminaRecoveryRecoveryAtZeroSkill,
                settings.staminaRecoveryRecoveryAtMaxSkill,
                settings.staminaRecoveryCostAtZeroSkill,
                settings.staminaRecoveryCostAtMaxSkill);
    }

    /**
     * Cobblemon packets are reached by reflection. Any failure (class absent, constructor changed,
     * null id) is swallowed, so the visual is skipped and the action itself still runs.
     */
    private void spawnCobblemonTargetedParticle(Object level, String effectId, Object source, Object target, List<String> sourceLocators, List<String> targetLocators) {
        try { Class<?> packetClass = Class.forName("com.cobblemon.mod.common.net.messages.client.effect.SpawnSnowstormEntityParticlePacket"); Object id = resourceLocation(effectId); int sourceId = ((Number) invokeNoArgs(source, "getId")).intValue(); int targetId = ((Number) invokeNoArgs(target, "getId")).intValue(); Object packet = packetClass.getConstructor(id.getClass(), int.class, List.class, Integer.class, List.class).newInstance(id, sourceId, sourceLocators, targetId, targetLocators); Object players = invokeNoArgs(level, "players"); findCompatibleOneArgMethod(packetClass, "sendToPlayers", players).invoke(packet, players); }
        catch (Throwable ignored) { } }

    private void playCobblemonMolangSound(Object entity, String soundName) {
        // The packet carries a Molang expression that only plays the named sound on clients. No
        // animation is attached (empty set).
        try { Class<?> packetClass = Class.forName("com.cobblemon.mod.common.net.messages.client.animation.PlayPosableAnimationPacket"); int entityId = ((Number) invokeNoArgs(entity, "getId")).intValue(); Object packet = packetClass.getConstructor(int.class, Set.class, List.class).newInstance(entityId, Set.of(), List.of("q.sound('" + soundName + "');")); Object players = invokeNoArgs(level(entity), "players"); findCompatibleOneArgMethod(packetClass, "sendToPlayers", players).invoke(packet, players); }
        catch (Throwable ignored) { } }

    private void playCobblemonGenericMoveAnimation(Object entity, String moveName) {
        try { Class<?> packetClass = Class.forName("com.cobblemon.mod.common.net.messages.client.animation.PlayPosableAnimationPacket"); int entityId = ((Number) invokeNoArgs(entity, "getId")).intValue(); String expression = "q.play_animation(q.bedrock_stateful('" + moveName + "', 'actor'));"; Object packet = packetClass.getConstructor(int.class, Set.class, List.class).newInstance(entityId, Set.of(), List.of(expression)); Object players = invokeNoArgs(level(entity), "players"); findCompatibleOneArgMethod(packetClass, "sendToPlayers", players).invoke(packet, players); }
        catch (Throwable ignored) { } }

    private void playMegaDrainCleanse(Object entity, Object target) throws Exception { playAnimation(entity, "cleanse_poison", List.of("megadrain", "grass", "special")); Object effectLevel = level(entity); spawnCobblemonTargetedParticle(effectLevel, "cobblemon:megadrain_actorhit", entity, target, List.of("target"), List.of("target")); spawnCobblemonTargetedParticle(effectLevel, "cobblemon:megadrain_actor", entity, target, List.of("special", "target"), List.of("target")); spawnCobblemonTargetedParticle(effectLevel, "cobblemon:megadrain_actordrainaccent", entity, target, List.of("special", "target"), List.of("target")); spawnCobblemonTargetedParticle(effectLevel, "cobblemon:megadrain_actorhealtimer", entity, target, List.of("middle"), List.of("target")); playCobblemonMolangSound(entity, "move.megadrain.actor"); }

    private boolean tickGrow(Object player, Object entity, Object pokemon, StandaloneActionTasks.NativeTask task) throws Exception {
        // A stored position is reused while it stays growable. Otherwise a new one is searched
        // within 10 blocks, and nothing happens this tick if none is found.
        if (!task.hasPosition || !isGrowable(level(entity), task.x, task.y, task.z)) { int[] pos = findGrowable(level(entity), entity, 10); if (pos == null) return true; task.setPosition(pos[0], pos[1], pos[2]); }
        // 9.0 is a squared distance, so the Pokémon must be within 3 blocks of the block to act.
        if (distanceSquaredToBlock(entity, task.x, task.y, task.z) > 9.0) { moveTo(entity, task.x + 0.5, task.y, task.z + 0.5, config.moveSpeed); return true; } stopNavigation(entity);
        int growCooldownTicks = ActiveCooldownConfig.get().grow.scaled(normalizedRoleProficiency(pokemon, FieldRole.FARMING));
        // The cooldown is checked before spending, so stamina is only taken on ticks that actually
        // grow.
        if (tickCounter - task.lastActionTick < growCooldownTicks) return true; double cost = actionCost(pokemon, "grow", config.growStaminaCost); if (!spend(pokemon, cost)) return false;
        playAnimation(entity, "grow", List.of("growth", "synthesis", "status", "special"));
        // The area radius follows evolution depth, clamped to 1..3. Depth 0 gives 1, depth 2 gives
        // 2, and depth 5 gives 3.
        Object growLevel = level(entity); int radius = Math.max(1, Math.min(3, CobblemonFieldAccess.evolutionDepth(pokemon))); int grown = performBonemealArea(growLevel, player, task.x, task.y, task.z, radius); spawnGrowthAreaEffect(growLevel, task.x, task.y, task.z, radius); playSound(entity, "minecraft:item.bone_meal.use", 1.0F, 0.95F); playSound(entity, "minecraft:block.grass.place", 0.65F, 1.15F);
        // The position is dropped when nothing grew or the block stopped being growable, forcing a
        // new search. The cooldown restarts even when nothing grew.
        if (grown <= 0 || !isGrowable(growLevel, task.x, task.y, task.z)) task.clearPosition(); task.lastActionTick = tickCounter; if (grown > 0) { actionBar(player, name(entity) + " encouraged growth across " + grown + " plant" + (grown == 1 ? "" : "s") + " • -" + format(cost) + " stamina"); grantTutorial(player, "action_grow"); } return true; }

    private boolean tickRepair(Object player, Object entity, Object pokemon, StandaloneActionTasks.NativeTask task) throws Exception {
        Object level = level(entity); Object item = task.targetUuid == null ? null : entityByUuid(level, task.targetUuid);
        // An invalid or vanished target is forgotten, and rescans are limited to one every 10
        // ticks.
        if (!isRepairableItemEntity(item)) { task.targetUuid = null; if (tickCounter < task.nextSearchTick) return true; task.nextSearchTick = tickCounter + 10; item = nearestEntity(level, entity, config.searchRadius, this::isRepairableItemEntity); task.targetUuid = item == null ? null : uuid(item); }
        // 6.25 is 2.5 blocks squared. Repairs also wait repairIntervalTicks since the last cycle.
        if (item == null) return true; if (distanceSquared(entity, item) > 6.25) { moveToEntity(entity, item, config.moveSpeed); return true; } stopNavigation(entity); if (tickCounter - task.lastActionTick < config.repairIntervalTicks) return true;
        // An undamaged item is dropped as a target without spending stamina.
        Object stack = invokeNoArgs(item, "getItem"); int damage = ((Number) invokeNoArgs(stack, "getDamageValue")).intValue(); if (damage <= 0) { task.targetUuid = null; return true; }
        double smithing = normalizedRoleProficiency(pokemon, FieldRole.SMITHING); int repaired = RepairStaminaRules.plannedDurability(damage, config.repairDurabilityPerCycle); double cost = RepairStaminaRules.cycleCost(damage, config.repairDurabilityPerCycle, smithing); if (!spend(pokemon, cost)) return false;
        // Each call repairs one cycle and then returns false. The cooldown is committed per
        // Pokémon UUID, and the client is sent that cooldown in seconds.
        stack.getClass().getMethod("setDamageValue", int.class).invoke(stack, damage - repaired); playAnimation(entity, "repair", List.of("metalclaw", "physical", "special")); playSound(entity, "minecraft:block.anvil.use", 0.55F, 1.35F); task.lastActionTick = tickCounter; UUID repairPokemonId = CobblemonFieldAccess.uuid(pokemon); int repairCooldownTicks = ActiveCooldownConfig.get().repair.scaled(smithing); ActionCooldownManager.Key repairKey = ActionCooldownManager.pokemon("repair", repairPokemonId); cooldowns.commit(repairKey, tickCounter, repairCooldownTicks); if (player instanceof ServerPlayer serverPlayer) PacketDistributor.sendToPlayer(serverPlayer, new ActionCooldownPayload("repair", repairPokemonId.toString(), ActionCooldownManager.secondsFromTicks(repairCooldownTicks))); actionBar(player, name(entity) + " repaired " + repaired + " durability • -" + format(cost) + " stamina"); grantTutorial(player, "action_repair"); return false; }

    private boolean tickFish(Object player, Object entity, Object pokemon, StandaloneActionTasks.NativeTask task) throws Exception {
        return fishingController.tick(player, entity, pokemon, task.fishing, task.carriedItems,
                fishingSettings(), fishingRuntime); }

    private FishingActionController.Settings fishingSettings() {
        return new FishingActionController.Settings(20, config.fishSearchRadius,
                config.fishMinimumWaterBlocks, config.moveSpeed, 0.05,
                config.fishSwimRadius, config.fishMoveMinimumTicks,
                config.fishMoveMaximumTicks, config.fishSplashIntervalTicks,
                config.fishReturnDistance); }

    /**
     * These package-level accessors expose engine state to the fishing runtime, which holds a
     * reference to this engine.
     */
    long currentActionTick() { return tickCounter; }
    double fishingStaminaPerSecond() { return config.fishStaminaPerSecond; }
    int fishingMaximumBonusRolls() { return progression.fishingMaximumBonusRolls(); }


    private boolean tickHarvest(Object playerObject, Object entity, Object pokemon, StandaloneActionTasks.NativeTask task) throws Exception {
        // Harvest only runs with a server player and a server level. Otherwise the task stops
        // immediately.
        if (!(playerObject instanceof ServerPlayer player) || !(level(entity) instanceof ServerLevel level)) return false;
        FieldProgressionConfig settings = FieldProgressionConfig.get();
        // Harvesting breaks blocks, so it is refused and ended when the mobGriefing game rule is
        // off.
        if (!level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) { send(player, "Harvest requires mobGriefing to be enabled."); return false; }
        // Config values are clamped before use. A search radius of 64 becomes 32, and a scan
        // budget of 0 becomes 1 block per tick.
        HarvestActionController.Settings controllerSettings = new HarvestActionController.Settings(
                Math.max(2, Math.min(32, settings.harvestSearchRadius)),
                Math.max(1, Math.min(512, settings.harvestScanBlocksPerTick)),
                harvestCapacity(pokemon, settings), config.moveSpeed,
                settings.harvestIntervalTicks, settings.harvestStaminaPerCrop);
        return harvestController.tick(player, entity, pokemon, task.harvest, task,
                controllerSettings, harvestRuntime); }

    private final HarvestActionController harvestController = new HarvestActionController();

    private final HarvestActionController.Runtime harvestRuntime = new StandaloneHarvestRuntime(this);

    /**
     * Carry capacity scales with farming proficiency between the configured base and maximum.
     */
    private int harvestCapacity(Object pokemon, FieldProgressionConfig settings) {
        double bonus = normalizedRoleProficiency(pokemon, FieldRole.FARMING);
        return CollectionJobService.harvestCapacity(settings.harvestBaseCarryCapacity,
                settings.harvestMaximumCarryCapacity, bonus);
    }

    private void releaseCarriedItems(StandaloneActionTasks.NativeTask task, Object level, Object source) {
        // Any null argument makes this a no-op, so the cargo stays on the task.
        if (task == null || level == null || source == null) return; // Discard the visual-only item entity before dropping the real cargo.
        // A failed discard is ignored so the real cargo is still dropped. The visual UUID is
        // cleared either way.
        if (task.visualTargetUuid != null) { try { discardEntity(entityByUuid(level, task.visualTargetUuid)); } catch (Throwable ignored) { } task.visualTargetUuid = null; }
        // Empty stacks are skipped, and both the stack and the list are cleared, so a second call
        // drops nothing.
        if (task.carriedStack != null) dropStack(level, source, task.carriedStack); task.carriedStack = null; for (ItemStack stack : task.carriedItems) if (!stack.isEmpty()) dropStack(level, source, stack); task.carriedItems.clear(); }

    /**
     * Only NativeTask cargo is released. Any other Cargo implementation is left untouched.
     */
    void releaseHarvestCargo(HarvestActionController.Cargo cargo, Object level, Object source) {
        if (cargo instanceof StandaloneActionTasks.NativeTask task) {
            releaseCarriedItems(task, level, source); } }

}

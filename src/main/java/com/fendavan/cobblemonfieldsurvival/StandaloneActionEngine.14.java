package com.fendavan.cobblemonfieldsurvival;

import com.fendavan.cobblemonfieldsurvival.action.ActionCooldownManager;
import com.fendavan.cobblemonfieldsurvival.action.CookAnimationTiming;
import com.fendavan.cobblemonfieldsurvival.action.CookingBatchRules;
import com.fendavan.cobblemonfieldsurvival.action.FairyHealingVisuals;
import com.fendavan.cobblemonfieldsurvival.action.ItemProcessingJobService;
import com.fendavan.cobblemonfieldsurvival.advancement.TutorialAdvancements;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldProgressionConfig;
import com.fendavan.cobblemonfieldsurvival.field.FieldRole;
import com.fendavan.cobblemonfieldsurvival.food.FoodProcessingService;
import com.fendavan.cobblemonfieldsurvival.network.ActionCooldownPayload;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Runs the per-tick logic of native Pokémon field actions. Each tick method returns false to end
 * the task (out of stamina, or a one-shot cleanse) and true to keep it running, including while
 * idle, searching or cooling down.
 */
public final class StandaloneActionEngine {
    private final ActionCooldownManager cooldowns = new ActionCooldownManager();

    private long tickCounter;
    private StandaloneActionConfig config = StandaloneActionConfig.load();
    private BridgeConfig bridgeConfig = BridgeConfig.load();

    /**
     * Finds the nearest cookable item entity, walks within range 2.5 of it, then cooks the stack
     * once the timer completes. The timer restarts after every completed attempt, so one task can
     * cook several stacks in turn.
     */
    private boolean tickCook(Object player, Object entity, Object pokemon, StandaloneActionTasks.NativeTask t) throws Exception {
        Object level = level(entity);
        Object target = t.targetUuid == null ? null : entityByUuid(level, t.targetUuid);
        if (!isCookTarget(level, target)) {
            resetProcessingTarget(t, false);
            // Throttle the nearby-entity search.
            if (!ItemProcessingJobService.searchAllowed(tickCounter, t.nextSearchTick)) return true;
            // Searches run at most once every 10 ticks, so a Pokémon with nothing to cook does not
            // scan the area every tick.
            t.nextSearchTick = ItemProcessingJobService.nextSearchTick(tickCounter, 10);
            target = nearestEntity(level, entity, config.searchRadius, e -> isCookTarget(level, e));
            t.targetUuid = target == null ? null : uuid(target);
        }
        if (target == null) return true;
        if (!ItemProcessingJobService.inRange(distanceSquared(entity, target), 2.5)) {
            moveToEntity(entity, target, config.moveSpeed);
            return true;
        }
        stopNavigation(entity);
        WaterActionPatch.forceLookAt(entity, target);

        Object stack = invokeNoArgs(target, "getItem");
        boolean isWaterContainer = isPurifiableWaterContainer(stack);
        // The opening effects play only on the first tick of a cycle. The timer is reset to 0 once
        // a plan completes, so each new cycle replays them.
        if (t.timer == 0) {
            playAnimation(entity, "cook", List.of("special", "flamethrower", "ember"));
            spawnCobblemonTargetedParticle(level, "cobblemon:flamethrower_actor", entity, target, List.of("special", "target"), List.of("target"));
            playCobblemonMolangSound(entity, "move.flamethrower.actor");
            if (isWaterContainer) {
                spawnParticles(level, "CLOUD", x(target), y(target) + 0.45, z(target), 12, 0.2, 0.25, 0.2, 0.03);
                playSound(entity, "minecraft:block.fire.extinguish", 0.85F, 1.25F);
            }
        }
        t.timer = ItemProcessingJobService.advanceTimer(t.timer);
        // A zero or unreadable count still counts as one item, so cook timing never uses an empty
        // batch.
        int cookAnimationBatch = Math.max(1, stackCount(stack));
        // Repeat the flamethrower effect periodically while a larger batch cooks.
        if (cookAnimationBatch >= 2 && t.timer % 40 == 0) {
            playAnimation(entity, "cook", List.of("special", "flamethrower", "ember"));
            spawnCobblemonTargetedParticle(level, "cobblemon:flamethrower_actor", entity, target, List.of("special", "target"), List.of("target"));
            playCobblemonMolangSound(entity, "move.flamethrower.actor");
        }
        // Cook time grows with the stack size through the extra animation ticks. Item speed still
        // comes from the COOKING role multiplier.
        int cookDuration = config.cookTicksPerItem + CookAnimationTiming.extraTicks(cookAnimationBatch);

        ItemProcessingJobService.Plan cookPlan = ItemProcessingJobService.plan(
            cookDuration,
            processingSpeedMultiplier(pokemon, FieldRole.COOKING),
            1,
            0.0,
            1,
            1.0);
        if (!cookPlan.complete(t.timer)) return true;
        // The timer is reset before the outcome is known, so every branch below, including a
        // retry, starts a full new cycle.
        t.timer = 0;

        Object result = cookingResult(level, stack);
        // Cold-preserved food without a cooking result is warmed instead of cooked.
        if ((result == null || isEmptyStack(result)) && isColdPreservedFood(stack)) {
            int thawItems = Math.max(1, stackCount(stack));
            double thawCost = actionCost(pokemon, "cook", 1.25)
                * processingStaminaMultiplier(pokemon, FieldRole.COOKING);
            // The plan can cap the number of items to what current stamina affords. Zero
            // affordable items ends the task.
            CookingBatchRules.Plan thawPlan = CookingBatchRules.plan(thawItems, stamina(pokemon), thawCost, thawCost);
            if (thawPlan.items() <= 0 || !spend(pokemon, thawPlan.totalCost())) {
                send(player, name(entity) + " ran out of stamina while thawing food.");
                return false;
            }
            // If the cold state cannot be cleared, the stamina already spent is refunded and the
            // target is dropped so a fresh search runs.
            if (!clearCookColdState(stack, level)) {
                setStamina(pokemon, stamina(pokemon) + thawPlan.totalCost());
                t.targetUuid = null;
                return true;
            }

            actionBar(player, name(entity) + " warmed " + thawItems + " food item"
                + (thawItems == 1 ? "" : "s") + " • -" + format(thawPlan.totalCost()) + " stamina");
            t.targetUuid = null;
            FieldMastery.award(pokemon, FieldMastery.Type.COOKING, 4.0);
            return true;
        }
        // Items with no cooking result and no cold state are skipped without any stamina cost.
        if (result == null || isEmptyStack(result)) {
            t.targetUuid = null;
            return true;
        }

        double unitCost = isPurifiableCanteenStack(stack)
            ? config.cookStaminaPerCanteen
            : isWaterContainer ? config.cookStaminaPerWaterBottle : config.cookStaminaPerItem;
        int stackSize = Math.max(1, stackCount(stack));
        // Multi-item stacks of ordinary food use a fixed unit cost of 2.0 instead of the
        // configured one. For example, 4 items at a multiplier of 1.0 cost 8.0 stamina, or fewer
        // if stamina caps the batch.
        if (!isWaterContainer && !isPurifiableCanteenStack(stack) && stackSize >= 2) unitCost = 2.0;
        // Stamina is spent before the stack is consumed.
        double scaledUnitCost = actionCost(pokemon, "cook", unitCost)
            * processingStaminaMultiplier(pokemon, FieldRole.COOKING);
        CookingBatchRules.Plan cookBatch = CookingBatchRules.plan(stackSize, stamina(pokemon), scaledUnitCost, scaledUnitCost);
        if (cookBatch.items() <= 0 || !spend(pokemon, cookBatch.totalCost())) {
            send(player, name(entity) + " ran out of stamina while cooking.");
            return false;
        }
        // Build the batch output before consuming the inputs.
        int resultPerInput = Math.max(1, stackCount(result));
        Object resultStack = copyStackWithCount(result, resultPerInput * cookBatch.items());
        shrinkStack(stack, cookBatch.items());
        dropStack(level, target, resultStack);
        // The source entity is removed only when the whole stack was consumed.
        if (isEmptyStack(stack)) discard(target);

        FieldMastery.award(pokemon, FieldMastery.Type.COOKING, 8.0);
        if (player instanceof ServerPlayer serverPlayer) {
            TutorialAdvancements.grant(serverPlayer, TutorialAdvancements.SUCCESSFUL_COOK);
        }
        t.targetUuid = null;
        if (isWaterContainer) {
            spawnParticles(level, "CLOUD", x(entity), y(entity) + 0.75, z(entity), 18, 0.35, 0.35, 0.35, 0.05);
            playSound(entity, "minecraft:block.brewing_stand.brew", 0.9F, 1.15F);
            actionBar(player, name(entity) + " boiled and purified the water • -" + format(cookBatch.totalCost()) + " stamina");
        } else {
            actionBar(player, name(entity) + " cooked " + cookBatch.items() + " item"
                + (cookBatch.items() == 1 ? "" : "s") + " • -" + format(cookBatch.totalCost()) + " stamina");
        }
        return true;
    }

    /**
     * Uses Water Gun to fill one container per cast from a nearby item entity. Phase 0 is a
     * wind-up tick that ends before the timer advances.
     */
    private boolean tickFillWater(Object player, Object entity, Object pokemon, StandaloneActionTasks.NativeTask t) throws Exception {
        Object level = level(entity);
        Object target = t.targetUuid == null ? null : entityByUuid(level, t.targetUuid);
        if (!isFillableWaterContainerEntity(level, target)) {
            resetProcessingTarget(t, true);
            // Throttle the nearby-entity search.
            if (!ItemProcessingJobService.searchAllowed(tickCounter, t.nextSearchTick)) return true;
            t.nextSearchTick = ItemProcessingJobService.nextSearchTick(tickCounter, 10);
            target = nearestEntity(level, entity, config.searchRadius, e -> isFillableWaterContainerEntity(level, e));
            t.targetUuid = target == null ? null : uuid(target);
        }
        if (target == null) return true;
        if (!ItemProcessingJobService.inRange(distanceSquared(entity, target), 3.0)) {
            moveToEntity(entity, target, config.moveSpeed);
            return true;
        }
        stopNavigation(entity);
        WaterActionPatch.forceLookAt(entity, target);
        if (t.phase == 0) {
            t.phase = 1;
            t.timer = 0;
            WaterActionPatch.playGenericWaterWindup(entity);
            actionBar(player, name(entity) + " is aiming Water Gun at " + itemDisplayName(invokeNoArgs(target, "getItem")) + ".");
            return true;
        }

        t.timer = ItemProcessingJobService.advanceTimer(t.timer);
        // Water Gun effects fire twice during the cast.
        if (t.timer == 12) {
            playAnimation(entity, "fill water", List.of("watergun", "spray", "special"));
            spawnCobblemonTargetedParticle(level, "cobblemon:watergun_spray", entity, target, List.of("special", "target"), List.of("target"));
            spawnCobblemonTargetedParticle(level, "cobblemon:watergun_actor", entity, target, List.of("special", "target"), List.of("target"));
            playCobblemonMolangSound(entity, "move.watergun.actor");
        }
        if (t.timer == 32) {
            playAnimation(entity, "fill water", List.of("watergun", "spray", "special"));
            spawnCobblemonTargetedParticle(level, "cobblemon:watergun_spray", entity, target, List.of("special", "target"), List.of("target"));
            spawnCobblemonTargetedParticle(level, "cobblemon:watergun_actor", entity, target, List.of("special", "target"), List.of("target"));
            playCobblemonMolangSound(entity, "move.watergun.actor");
        }
        // Cast length is the configured ticks per charge divided by WATERWORK effectiveness,
        // rounded, at least 1, with the wind-up added. For example, 40 ticks at effectiveness 2.0
        // gives 20 plus the wind-up.
        int baseTicks = WaterActionPatch.addFillWaterWindup(Math.max(1,
            (int) Math.round(config.fillWaterTicksPerCharge
                / FieldMastery.effectiveness(pokemon, FieldMastery.Type.WATERWORK))));
        // Only the completion check of this plan is used. The stamina actually charged is computed
        // separately below with the WATER_WORK multiplier.
        ItemProcessingJobService.Plan fillPlan = ItemProcessingJobService.plan(
            baseTicks,
            1.0,
            1,
            config.fillWaterStaminaPerAction,
            1,
            1.0);
        if (!fillPlan.complete(t.timer)) return true;
        Object stack = invokeNoArgs(target, "getItem");
        Object filled = filledWaterContainerResult(level, stack);
        // Nothing is charged when the stack has no filled form.
        if (filled == null || isEmptyStack(filled)) {
            resetProcessingTarget(t, true);
            return true;
        }

        double cost = config.fillWaterStaminaPerAction * processingStaminaMultiplier(pokemon, FieldRole.WATER_WORK);
        // Stamina is checked only after the full cast, so a failed spend still uses up the cast
        // time.
        if (!spend(pokemon, cost)) {
            send(player, name(entity) + " ran out of stamina; Fill Water stopped.");
            return false;
        }
        spawnCobblemonTargetedParticle(level, "cobblemon:watergun_target", target, target, List.of("target"), List.of("target"));
        spawnCobblemonTargetedParticle(level, "cobblemon:watergun_targetfoam", target, target, List.of("target"), List.of("target"));
        playCobblemonMolangSound(entity, "move.watergun.target");
        // Fill one container from the stack.
        shrinkStack(stack, 1);
        dropStack(level, target, filled);
        FieldMastery.award(pokemon, FieldMastery.Type.WATERWORK, 4.0);
        grantTutorial(player, "action_fill_water");
        if (isEmptyStack(stack)) discard(target);
        actionBar(player, name(entity) + " filled " + itemDisplayName(filled) + " with Water Gun • -" + format(cost) + " stamina");
        resetProcessingTarget(t, true);
        return true;
    }

    private boolean tickCleanse(Object player, Object entity, Object pokemon, StandaloneActionTasks.NativeTask t) throws Exception {
        // The cooldown is tracked per Pokémon UUID. While it runs, the task idles instead of
        // ending.
        if (!cooldowns.ready(ActionCooldownManager.pokemon("cleanse", CobblemonFieldAccess.uuid(pokemon)), tickCounter)) {
            return true;
        }

        // Without spoilage support only harmful status effects are cleansed.
        if (!FoodProcessingService.spoilageAvailable()) {
            return performStatusOnlyCleanse(player, entity, pokemon);
        }

        Object level = level(entity);
        Object target = t.targetUuid == null ? null : entityByUuid(level, t.targetUuid);
        if (!isCleanseableFoodEntity(target)) {
            resetProcessingTarget(t, false);
            // Throttle the nearby-entity search.
            if (!ItemProcessingJobService.searchAllowed(tickCounter, t.nextSearchTick)) return true;
            t.nextSearchTick = ItemProcessingJobService.nextSearchTick(tickCounter, 10);
            target = nearestEntity(level, entity, config.searchRadius, this::isCleanseableFoodEntity);
            t.targetUuid = target == null ? null : uuid(target);
        }
        // With no food in reach, Pokémon without a Fairy or Poison type keep waiting. Those types
        // instead cleanse the player's inventory once and end the task.
        if (target == null) {
            if (typeSlot(pokemon, "fairy") < 0 && typeSlot(pokemon, "poison") < 0) return true;
            cleanseAndConsolidateInventory(player, entity, pokemon);
            return false;
        }
        if (!ItemProcessingJobService.inRange(distanceSquared(entity, target), 2.75)) {
            moveToEntity(entity, target, config.moveSpeed);
            return true;
        }
        stopNavigation(entity);
        WaterActionPatch.forceLookAt(entity, target);

        boolean fairy = typeSlot(pokemon, "fairy") >= 0;
        double sourceX = x(entity);
        double sourceY = y(entity) + 0.65;
        double sourceZ = z(entity);
        if (t.timer == 0) {
            if (fairy) {
                FairyHealingVisuals.beginSharedCast(
                    () -> playAnimation(entity, "cleanse", FairyHealingVisuals.castingAnimations()),
                    () -> spawnParticles(level, FairyHealingVisuals.primaryParticle(), sourceX, sourceY, sourceZ, 6, 0.35, 0.40, 0.35, 0.02)
                );
                playSound(entity, "minecraft:block.amethyst_block.chime", 0.85F, 1.25F);
            } else {
                playMegaDrainCleanse(entity, target);
            }
            actionBar(player, name(entity) + " began cleansing " + itemDisplayName(invokeNoArgs(target, "getItem")) + ".");
        }
        t.timer = ItemProcessingJobService.advanceTimer(t.timer);
        // The effect cadence follows the engine-wide tick counter, not the task timer.
        if (tickCounter % 4L == 0L) {
            spawnParticles(level, fairy ? FairyHealingVisuals.primaryParticle() : "WITCH", x(target), y(target) + 0.35, z(target), 4, 0.28, 0.30, 0.28, 0.03);
            if (fairy) FairyHealingVisuals.finishSharedCast(
                () -> spawnParticles(level, FairyHealingVisuals.releaseParticle(), sourceX, sourceY, sourceZ, 2, 0.30, 0.35, 0.30, 0.02)
            );
        }
        FieldProgressionConfig progression = FieldProgressionConfig.get();
        int cleanseBatch = Math.max(1, stackCount(invokeNoArgs(target, "getItem")));
        // Efficiency is floored at 0.5 so a weak Pokémon cannot stretch the duration without
        // limit. The whole stack count is passed as the batch.
        ItemProcessingJobService.Plan cleansePlan = ItemProcessingJobService.plan(
            progression.cleanseDurationTicks,
            Math.max(0.5, actionEfficiency(pokemon, "cleanse")),
            20,
            cleanseBaseStamina(pokemon, progression),
            cleanseBatch,
            1.0);
        if (!cleansePlan.complete(t.timer)) return true;
        Object input = invokeNoArgs(target, "getItem");
        // The stack is read again after the cast because the item entity may have changed or
        // stopped being cleanseable meanwhile.
        if (!(input instanceof ItemStack stack) || !(level instanceof Level levelWorld)) {
            resetProcessingTarget(t, false);
            return true;
        }
        if (!FoodProcessingService.isCleanseable(stack, levelWorld)) {
            resetProcessingTarget(t, false);
            return true;
        }
        // With stamina disabled the cost is 0.0, and the spend still runs through the same check.
        double cleanseCost = bridgeConfig.staminaEnabled() ? cleansePlan.staminaCost() : 0.0;
        if (!spend(pokemon, cleanseCost)) {
            send(player, name(entity) + " ran out of stamina while cleansing food.");
            return false;
        }
        cleanseProgressionBonus(pokemon, level);
        // Cleansing works on a copy, so a failed cleanse leaves the entity's stack untouched.
        Object cleansed = copyStackWithCount(stack, cleanseBatch);
        if (!cleanseFoodSpoilage(
            cleansed,
            level,
            cleanseRestorationPercent(pokemon, level, fairy)
        )) {
            resetProcessingTarget(t, false);
            return true;
        }

        // Replace the item entity's stack with the cleansed copy.
        findCompatibleOneArgMethod(target.getClass(), "setItem", cleansed).invoke(target, cleansed);
        spawnParticles(level, "END_ROD", x(entity), y(entity) + 0.75, z(entity), 12, 0.4, 0.45, 0.4, 0.04);
        playSound(entity, "minecraft:block.brewing_stand.brew", 0.85F, 1.25F);
        actionBar(player, name(entity) + " cleansed a batch of " + cleanseBatch + " food item"
            + (cleanseBatch == 1 ? "" : "s") + " • -" + format(cleanseCost) + " stamina");
        removeCleanseableDebuffs(player);
        UUID persistentPokemonUuid = CobblemonFieldAccess.uuid(pokemon);
        int persistentCooldown = cleanseCooldownTicks(pokemon);
        // The cooldown is committed only after a successful cleanse. The client receives it
        // converted to seconds.
        cooldowns.commit(
            ActionCooldownManager.pokemon("cleanse", persistentPokemonUuid),
            tickCounter,
            persistentCooldown
        );
        if (player instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(serverPlayer, new ActionCooldownPayload(
                "cleanse",
                persistentPokemonUuid.toString(),
                ActionCooldownManager.secondsFromTicks(persistentCooldown)
            ));
        }
        grantTutorial(player, "action_cleanse");
        resetProcessingTarget(t, false);
        return true;
    }

    /**
     * Cleanses only the player's harmful effects, with no item target. It charges the base cleanse
     * stamina and always returns false, so each task use acts once. The cooldown check is done by
     * the caller.
     */
    private boolean performStatusOnlyCleanse(Object player, Object entity, Object pokemon)
        throws Exception {
        FieldProgressionConfig status = FieldProgressionConfig.get();
        double statusCost = bridgeConfig.staminaEnabled()
            ? cleanseBaseStamina(pokemon, status)
            : 0.0;
        if (!spend(pokemon, statusCost)) {
            send(player, name(entity) + " needs " + format(statusCost)
                + " stamina to purify harmful effects.");
            return false;
        }

        boolean fairy = typeSlot(pokemon, "fairy") >= 0;
        if (fairy) {
            playAnimation(entity, "cleanse_status", List.of("sing", "aromatherapy", "healbell", "status", "special"));
            playCobblemonMolangSound(entity, "move.sing.actor");
        } else {
            // Without Fairy typing, the Mega Drain effect is aimed at the player rather than at an
            // item.
            playMegaDrainCleanse(entity, player);
        }
        removeCleanseableDebuffs(player);
        UUID persistentPokemonUuid = CobblemonFieldAccess.uuid(pokemon);
        int persistentCooldown = cleanseCooldownTicks(pokemon);
        cooldowns.commit(
            ActionCooldownManager.pokemon("cleanse", persistentPokemonUuid),
            tickCounter,
            persistentCooldown
        );
        if (player instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(serverPlayer, new ActionCooldownPayload(
                "cleanse",
                persistentPokemonUuid.toString(),
                ActionCooldownManager.secondsFromTicks(persistentCooldown)
            ));
        }
        actionBar(player, name(entity) + " purified harmful status effects • -"
            + format(statusCost) + " stamina");
        grantTutorial(player, "action_cleanse");
        return false;
    }

}

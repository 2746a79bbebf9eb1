package com.fendavan.cobblemonfieldsurvival;
import com.fendavan.cobblemonfieldsurvival.action.ItemProcessingJobService;
import com.fendavan.cobblemonfieldsurvival.action.WaterWorkJobService;
import com.fendavan.cobblemonfieldsurvival.field.FieldProgressionConfig;
import com.fendavan.cobblemonfieldsurvival.field.FieldRole;
import com.fendavan.cobblemonfieldsurvival.field.FieldSkillScaling;
import com.fendavan.cobblemonfieldsurvival.field.PassiveEligibility;
import com.fendavan.cobblemonfieldsurvival.field.PassiveProviderTracker;
import com.fendavan.cobblemonfieldsurvival.field.PassiveStaminaDrain;
import com.fendavan.cobblemonfieldsurvival.field.PassiveValueRules;
import com.fendavan.cobblemonfieldsurvival.food.FoodConsumptionRules;
import com.fendavan.cobblemonfieldsurvival.food.PokemonFoodRegistry;
import com.fendavan.cobblemonfieldsurvival.integration.FoodSpoilIntegration;
import com.fendavan.cobblemonfieldsurvival.network.FeedFeedbackPayload;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Drives the standalone passive assists and the native action tasks. tickCounter paces the
 * particle intervals and the target search throttles.
 */
public final class StandaloneActionEngine {
    private static final ResourceLocation WATER_SWIM_ASSIST_ID = ResourceLocation.fromNamespaceAndPath(
            "cobblemonfieldsurvival", "water_swimming_assist");
    private static final ResourceLocation ELECTRIC_SPEED_ASSIST_ID = ResourceLocation.fromNamespaceAndPath(
            "cobblemonfieldsurvival", "electric_speed_assist");

    private final PassiveProviderTracker passiveProviders = new PassiveProviderTracker();
    private long tickCounter;
    private StandaloneActionConfig config = StandaloneActionConfig.load();
    private ProgressionConfig progression = ProgressionConfig.load();

    /**
     * Applies the Water-type swimming speed assist to players in water. The
     * bonus scales with the team's Water Work progress and is provided by the
     * best individual eligible Water-type Pokemon in the party; a single
     * modifier is used, so multiple Water types do not stack.
     */
    private void processWaterSwimmingAssist(MinecraftServer server) {
        try {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                AttributeInstance attribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
                if (attribute == null) continue;
                // The modifier is removed on every pass before any check, so leaving the water,
                // losing the provider or hitting an early continue never leaves a stale boost
                // behind, and the add below never meets a modifier with the same id.
                attribute.removeModifier(WATER_SWIM_ASSIST_ID);
                if (!player.isInWater()) {
                    passiveProviders.stop(player.getUUID(), "water");
                    continue;
                }
                double bestProgress = FieldSkillScaling.team(
                        player, FieldRole.WATER_WORK, player.level().getGameTime());
                Object bestPokemon = null;
                double bestIndividual = -1.0;
                for (Object pokemon : playerParty(player)) {
                    if (PassiveEligibility.activeForTrainer(pokemon, player) && hasType(pokemon, "water")) {
                        double individual = FieldSkillScaling.individual(
                                pokemon, FieldRole.WATER_WORK, player.level().getGameTime());
                        if (individual > bestIndividual) {
                            bestIndividual = individual;
                            bestPokemon = pokemon;
                        }
                    }
                }
                // Both a fielded eligible Water Pokemon and positive team progress are needed. The
                // bonus size comes from team progress, and the individual score only picks which
                // Pokemon is announced as the provider.
                if (bestPokemon == null || bestProgress <= 0.0) {
                    passiveProviders.stop(player.getUUID(), "water");
                    continue;
                }
                announcePassiveActivation(player.getUUID(), "water",
                        invokeNoArgs(bestPokemon, "getEntity"), "SPLASH");
                PassiveStaminaDrain.activateBestFielded(player, FieldRole.WATER_WORK, 20L,
                        FieldProgressionConfig.get().movementPassiveStaminaPerSecond);
                double percent = PassiveValueRules.between(
                        config.swimmingAssistMinimumPercent,
                        config.swimmingAssistMaximumPercent,
                        bestProgress);
                // Percent is turned into a fraction of the total speed, e.g. 20 percent gives 0.2,
                // which under ADD_MULTIPLIED_TOTAL multiplies final speed by 1.2.
                attribute.addTransientModifier(new AttributeModifier(
                        WATER_SWIM_ASSIST_ID,
                        percent / 100.0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        } catch (Throwable error) {
            System.err.println("[Cobblemon Survival] Water swimming assist tick failed: " + error);
        }
    }

    /**
     * Applies the Electric-type movement speed assist, scaled by the best
     * eligible Electric-type Pokemon in the party, and emits sparks around
     * players who are moving. Spectating, riding and gliding players get no
     * assist.
     */
    private void processElectricSpeedAssist(MinecraftServer server) {
        // Clamped to at least 1 so a zero or negative config value cannot cause a modulo by zero.
        // The whole assist, modifier refresh included, runs only once per interval, and the
        // transient modifier stays in place between runs.
        int interval = Math.max(1, config.electricSpeedParticleIntervalTicks);
        if (tickCounter % interval != 0L) return;
        try {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                AttributeInstance attribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
                if (attribute == null) continue;
                attribute.removeModifier(ELECTRIC_SPEED_ASSIST_ID);
                if (player.isSpectator() || player.isPassenger() || player.isFallFlying()) {
                    passiveProviders.stop(player.getUUID(), "electric");
                    continue;
                }
                // The -1 sentinel means no candidate yet. Any eligible Electric Pokemon with
                // non-negative progress replaces it, so zero progress still grants the assist,
                // unlike the Water assist.
                double bestProgress = -1.0;
                Object bestPokemon = null;
                for (Object pokemon : playerParty(player)) {
                    if (PassiveEligibility.activeForTrainer(pokemon, player) && hasType(pokemon, "electric")) {
                        double progress = PassiveValueRules.progress(progression.actionPower(pokemon));
                        if (progress > bestProgress) {
                            bestProgress = progress;
                            bestPokemon = pokemon;
                        }
                    }
                }
                if (bestProgress < 0.0) {
                    passiveProviders.stop(player.getUUID(), "electric");
                    continue;
                }
                announcePassiveActivation(player.getUUID(), "electric",
                        invokeNoArgs(bestPokemon, "getEntity"), "ELECTRIC_SPARK");
                double percent = PassiveValueRules.between(
                        config.electricSpeedMinimumPercent,
                        config.electricSpeedMaximumPercent,
                        bestProgress);
                attribute.addTransientModifier(new AttributeModifier(
                        ELECTRIC_SPEED_ASSIST_ID,
                        percent / 100.0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                // 0.0025 is 0.05 squared, so the player counts as moving at 0.05 blocks per tick
                // or more horizontally. Stamina drains and sparks appear only then, while the
                // speed modifier applies even when standing still.
                boolean moving = player.getDeltaMovement().horizontalDistanceSqr() >= 0.0025;
                if (moving) {
                    PassiveStaminaDrain.activateBestFielded(player, "electric", 20L,
                            FieldProgressionConfig.get().movementPassiveStaminaPerSecond);
                }
                if (moving && !player.isShiftKeyDown() && !player.isInvisible()) {
                    // Sprinting uses the configured count and a wider spread. Walking emits a
                    // single tight spark.
                    int count = player.isSprinting() ? config.electricSpeedSprintParticleCount : 1;
                    spawnParticles(level(player), "ELECTRIC_SPARK",
                            x(player), y(player) + 0.12, z(player), count,
                            player.isSprinting() ? 0.38 : 0.2, 0.08,
                            player.isSprinting() ? 0.38 : 0.2, 0.035);
                }
            }
        } catch (Throwable error) {
            System.err.println("[Cobblemon Survival] Electric speed assist tick failed: " + error);
        }
    }

    private void announcePassiveActivation(UUID playerUuid, String passive,
                                           Object provider, String particle) {
        try {
            if (provider == null) return;
            UUID providerUuid = uuid(provider);
            // Particles play only when the tracker accepts this activation. A false result skips
            // them, so they are not repeated on every pass for the same provider.
            if (!passiveProviders.activate(playerUuid, passive, providerUuid)) return;
            spawnParticles(level(provider), particle,
                    x(provider), y(provider) + 0.8, z(provider), 10,
                    0.35, 0.45, 0.35, 0.04);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sprays Watergun effects at the nearest burning entity or fire block and
     * puts the fire out once the stream completes. A fire block is targeted
     * through an invisible armor stand that carries the particle effects.
     */
    private boolean tickExtinguish(Object playerObject, Object pokemonEntity, Object pokemon,
                                   StandaloneActionTasks.NativeTask task) throws Exception {
        // Returning false ends the task, and returning true keeps it running and retries next
        // tick.
        if (!(playerObject instanceof ServerPlayer player)
                || !(level(pokemonEntity) instanceof ServerLevel world)) {
            return false;
        }
        Object burning = task.targetUuid == null ? null : entityByUuid(world, task.targetUuid);
        // A target that stopped burning is dropped. The reset also discards any armor stand and
        // clears the stored fire block position.
        if (burning != null && !invokeBoolean(burning, "isOnFire")) {
            resetExtinguishTarget(world, task);
            burning = null;
        }
        // Searches run only with no entity target and no stored fire block, and at most once per
        // search interval.
        if (burning == null && !task.hasPosition
                && WaterWorkJobService.searchDue(tickCounter, task.nextSearchTick)) {
            task.nextSearchTick = WaterWorkJobService.nextSearchTick(tickCounter);
            Entity source = (Entity) pokemonEntity;
            // Burning entities always win over fire blocks regardless of distance, because blocks
            // are scanned only when no entity was found.
            double best = Double.MAX_VALUE;
            for (LivingEntity candidate : world.getEntitiesOfClass(LivingEntity.class,
                    source.getBoundingBox().inflate(12.0), Entity::isOnFire)) {
                if (candidate == source) continue;
                double d = source.distanceToSqr(candidate);
                if (d < best) {
                    best = d;
                    burning = candidate;
                    // targetUuid is overwritten on each closer hit, so it ends up holding the
                    // nearest burning entity.
                    task.targetUuid = candidate.getUUID();
                }
            }
            if (burning == null) {
                BlockPos center = source.blockPosition();
                BlockPos bestPos = null;
                // Scans 17 x 9 x 17 = 2601 positions around the Pokemon. immutable() is needed
                // because betweenClosed reuses one mutable position.
                for (BlockPos pos : BlockPos.betweenClosed(center.offset(-8, -4, -8),
                        center.offset(8, 4, 8))) {
                    BlockState state = world.getBlockState(pos);
                    if (!state.is(Blocks.FIRE) && !state.is(Blocks.SOUL_FIRE)) continue;
                    double d = pos.distSqr(center);
                    if (d < best) {
                        best = d;
                        bestPos = pos.immutable();
                    }
                }
                if (bestPos != null) task.setPosition(bestPos.getX(), bestPos.getY(), bestPos.getZ());
            }
        }
        double tx;
        double ty;
        double tz;
        if (burning != null) {
            tx = x(burning);
            ty = y(burning) + 0.7;
            tz = z(burning);
        } else if (task.hasPosition) {
            BlockPos pos = new BlockPos(task.x, task.y, task.z);
            BlockState state = world.getBlockState(pos);
            // The fire went out or was replaced, so the target is cleared and the next tick
            // searches again.
            if (!state.is(Blocks.FIRE) && !state.is(Blocks.SOUL_FIRE)) {
                resetExtinguishTarget(world, task);
                return true;
            }
            // Aims at the block centre, slightly above its base.
            tx = task.x + 0.5;
            ty = task.y + 0.4;
            tz = task.z + 0.5;
        } else {
            return true;
        }
        // The Pokemon walks to the target and the stream timer does not advance until it is in
        // range.
        if (!WaterWorkJobService.withinExtinguishRange(distanceSquaredToPoint(pokemonEntity, tx, ty, tz))) {
            moveTo(pokemonEntity, tx, ty, tz, 1.1);
            return true;
        }
        stopNavigation(pokemonEntity);
        WaterActionPatch.forceLookAtPoint(pokemonEntity, tx, ty, tz);
        // Stamina, the animation, the sound and the spray particles happen once per stream, on the
        // first in-range tick.
        boolean starting = task.timer == 0;
        task.timer = WaterWorkJobService.advanceElapsed(task.timer);
        if (starting) {
            if (!spend(pokemon, config.fillWaterStaminaPerAction
                    * processingStaminaMultiplier(pokemon, FieldRole.WATER_WORK))) return false;
            Object effectTarget = burning;
            if (effectTarget == null) {
                // A fire block has no entity for the targeted particles, so an invisible,
                // invulnerable, gravity-free stand stands in as the aim point. Its UUID is kept so
                // the reset can discard it.
                ArmorStand target = new ArmorStand(world, tx, ty, tz);
                target.setInvisible(true);
                target.setInvulnerable(true);
                target.setNoGravity(true);
                world.addFreshEntity(target);
                task.visualTargetUuid = target.getUUID();
                effectTarget = target;
            }
            playAnimation(pokemonEntity, "extinguish", List.of("watergun", "spray", "special"));
            playCobblemonMolangSound(pokemonEntity, "move.watergun.actor");
            spawnCobblemonTargetedParticle(world, "cobblemon:watergun_spray",
                    pokemonEntity, effectTarget, List.of("special", "target"), List.of("middle"));
            spawnCobblemonTargetedParticle(world, "cobblemon:watergun_actor",
                    pokemonEntity, effectTarget, List.of("special", "target"), List.of("middle"));
        }
        // Until the stream finishes the task just keeps ticking, and the fire is put out only at
        // the end.
        if (!WaterWorkJobService.streamComplete(task.timer)) return true;
        if (burning != null) {
            invokeNoArgs(burning, "clearFire");
            playSound(burning, "minecraft:block.fire.extinguish", 1.0F, 1.0F);
        } else {
            BlockPos pos = new BlockPos(task.x, task.y, task.z);
            // The removal is posted as a break by the player so protection handlers can cancel it.
            // The block is removed only if nothing cancels, but the sound and tutorial still
            // follow.
            BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(world, pos,
                    world.getBlockState(pos), player);
            NeoForge.EVENT_BUS.post(event);
            if (!event.isCanceled()) world.removeBlock(pos, false);
            playSound(player, "minecraft:block.fire.extinguish", 1.0F, 1.0F);
        }
        // The stand is looked up again here, before the reset below discards it, so the final
        // splash particles still have a target.
        Object effectTarget = burning != null ? burning : entityByUuid(world, task.visualTargetUuid);
        if (effectTarget != null) {
            spawnCobblemonTargetedParticle(world, "cobblemon:watergun_target",
                    effectTarget, effectTarget, List.of("special", "target"), List.of("middle"));
            spawnCobblemonTargetedParticle(world, "cobblemon:watergun_targetfoam",
                    effectTarget, effectTarget, List.of("special", "target"), List.of("middle"));
        }
        playCobblemonMolangSound(pokemonEntity, "move.watergun.target");
        grantTutorial(player, "action_extinguish");
        resetExtinguishTarget(world, task);
        return true;
    }

    private void resetExtinguishTarget(ServerLevel world, StandaloneActionTasks.NativeTask task) {
        discardExtinguishTarget(world, task);
        task.targetUuid = null;
        task.clearPosition();
        task.timer = 0;
    }

    private void discardExtinguishTarget(ServerLevel world, StandaloneActionTasks.NativeTask task) {
        if (task.visualTargetUuid == null) return;
        discardEntity(entityByUuid(world, task.visualTargetUuid));
        task.visualTargetUuid = null;
    }

    private boolean tickEat(Object player, Object entity, Object pokemon,
                            StandaloneActionTasks.NativeTask task) throws Exception {
        // Checked before any searching so a full Pokemon stops at once instead of walking to food.
        if (isPokemonFull(pokemon)) {
            stopNavigation(entity);
            send(player, name(entity) + " is completely full and cannot eat more; Eat stopped.");
            return false;
        }
        Object level = level(entity);
        FieldProgressionConfig feedingConfig = FieldProgressionConfig.get();
        long feedingTime = ((Number) invokeNoArgs(level, "getGameTime")).longValue();
        // The feed limit counts meals inside the configured rolling window. Zero or fewer
        // remaining stops the task.
        if (PokemonFoodRegistry.remainingFeeds(pokemon, feedingTime,
                feedingConfig.feedingMaximumFoods, feedingConfig.feedingWindowTicks) <= 0) {
            stopNavigation(entity);
            send(player, name(entity) + " has already eaten "
                    + feedingConfig.feedingMaximumFoods
                    + " times in the current feeding window.");
            return false;
        }
        Object item = task.targetUuid == null ? null : entityByUuid(level, task.targetUuid);
        // The cached target is revalidated every tick, because the item may have been picked up,
        // despawned or changed.
        if (!isEdibleItemEntity(player, pokemon, item)) {
            task.targetUuid = null;
            // Throttled: with no valid item the task idles and stays alive until the next allowed
            // search.
            if (!ItemProcessingJobService.searchAllowed(tickCounter, task.nextSearchTick)) return true;
            task.nextSearchTick = ItemProcessingJobService.nextSearchTick(tickCounter, 10);
            // The search radius is capped at 12 even if the config allows more.
            item = nearestEntity(level, entity, Math.min(12.0, config.searchRadius),
                    candidate -> isEdibleItemEntity(player, pokemon, candidate));
            task.targetUuid = item == null ? null : uuid(item);
            task.timer = 0;
        }
        if (item == null) return true;
        if (!ItemProcessingJobService.inRange(distanceSquared(entity, item), 2.0)) {
            moveToEntity(entity, item, config.moveSpeed);
            // While walking, the timer counts navigation ticks. After 160 ticks, or 8 seconds at
            // 20 ticks per second, the target is dropped so another can be found.
            if (ItemProcessingJobService.navigationExpired(++task.timer, 160)) {
                resetProcessingTarget(task, false);
            }
            return true;
        }
        stopNavigation(entity);
        // Rechecked on arrival because fullness may have risen while the Pokemon walked.
        if (isPokemonFull(pokemon)) {
            send(player, name(entity) + " reached 100 Hunger and cannot eat "
                    + itemDisplayName(invokeNoArgs(item, "getItem")) + ".");
            return false;
        }
        Object stack = invokeNoArgs(item, "getItem");
        // The stack may have been emptied by another pickup during the walk.
        if (stack == null || isEmptyStack(stack)) {
            task.targetUuid = null;
            task.timer = 0;
            return true;
        }
        FoodConsumptionRules.Profile food = foodInfo(stack);
        String spoilState = stack instanceof ItemStack realStack
                ? FoodSpoilIntegration.stateName(realStack) : "";
        boolean icePreservedMeal = FoodConsumptionRules.coldPreservedFallback(
                typeSlot(pokemon, "ice") >= 0, food.edible(), spoilState);
        PokemonFoodRegistry.FoodEntry meal = PokemonFoodRegistry.match(
                pokemon, itemId(stack), food.edible());
        // Ice types may eat cold-preserved food that has no registry entry, through a fallback
        // entry built from the item id.
        if (meal == null && icePreservedMeal) {
            meal = new PokemonFoodRegistry.FoodEntry(itemId(stack), 10, 1, null);
        }
        if (meal == null) {
            task.targetUuid = null;
            task.timer = 0;
            return true;
        }
        int fullnessBefore = currentFullness(pokemon);
        int stackBefore = stackCount(stack);
        int nativeMode = pokemonItemApplicationMode(stack);
        // A native item that cannot be applied is skipped before any stamina is spent.
        if (nativeMode != 0 && !canApplyPokemonItem(player, stack, pokemon, nativeMode)) {
            task.targetUuid = null;
            task.timer = 0;
            return true;
        }
        double actionCost = effectiveCost(pokemon, config.eatActionStaminaCost);
        if (!spend(pokemon, actionCost)) {
            send(player, name(entity) + " is too exhausted to eat another item.");
            return false;
        }
        boolean consumedByNative = false;
        if (nativeMode != 0) {
            consumedByNative = applyPokemonItemLikeRightClick(player, stack, pokemon, nativeMode);
            if (!consumedByNative) {
                // Refund the stamina spent when the item could not be applied.
                setStamina(pokemon, stamina(pokemon) + actionCost);
                task.targetUuid = null;
                task.timer = 0;
                return true;
            }
        }
        // A favorite match replaces the regular or fallback entry for fullness, friendship and
        // container.
        PokemonFoodRegistry.FoodEntry favoriteMeal = stack instanceof ItemStack itemStack
                ? PokemonFoodRegistry.favoriteMatch(pokemon, itemStack) : null;
        boolean favorite = favoriteMeal != null;
        if (favorite) meal = favoriteMeal;
        FoodConsumptionRules.MealBenefits benefits = FoodConsumptionRules.mealBenefits(
                meal.fullness(), meal.friendship(), favorite,
                FieldProgressionConfig.get().favoriteFoodFullnessMultiplier);
        int friendshipGain = benefits.friendshipGain();
        playAnimation(entity, "eat", List.of("eat", "bite", "physical", "special"));
        playEatingSound(level, entity, stack);
        spawnParticles(level, "ITEM_SLIME", x(entity), y(entity) + 0.8, z(entity), 5, 0.25, 0.25, 0.25, 0.03);
        spawnParticles(level, "HEART", x(entity), y(entity) + 1.0, z(entity), 4, 0.35, 0.35, 0.35, 0.02);
        applyFoodBenefits(entity, pokemon, food, friendshipGain);
        // fullnessBefore was read before the native application, so the meal percent builds on the
        // pre-meal value.
        applyMealFullnessPercent(pokemon, fullnessBefore, benefits.fullnessPercent());
        // Consume one item unless the native application already shrank the stack.
        if (!consumedByNative) shrinkStack(stack, 1);
        else if (stackCount(stack) >= stackBefore) shrinkStack(stack, 1);
        // An emptied item entity is removed so it does not linger in the world.
        if (isEmptyStack(stack)) discard(item);
        if (meal.container() != null && !meal.container().isBlank()) {
            Object container = createItemStackById(meal.container(), 1);
            if (container != null) dropStack(level, entity, container);
        }
        // A feed is recorded only after a successful meal, so skipped or refunded items do not
        // count toward the window limit.
        PokemonFoodRegistry.recordFeed(pokemon, feedingTime, feedingConfig.feedingWindowTicks);
        // The net stamina change of a meal is eatStaminaGain minus the action cost spent earlier.
        setStamina(pokemon, stamina(pokemon) + config.eatStaminaGain);
        task.targetUuid = null;
        task.timer = 0;
        int friendship = currentFriendship(pokemon);
        int currentFullness = currentFullness(pokemon);
        int maximumFullness = maximumFullness(pokemon);
        String firstLine = name(entity) + " ate " + food.displayName()
                + (favorite ? " (favorite!)" : "");
        String secondLine = "Hunger " + currentFullness + "/" + maximumFullness
                + " ~ Friendship +" + friendshipGain
                + (friendship >= 0 ? " (" + friendship + ")" : "");
        double currentStamina = stamina(pokemon);
        double maximumStamina = maximumStamina(pokemon);
        // Server players get the feedback payload, and any other player object gets the same text
        // on the action bar.
        if (player instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(serverPlayer, new FeedFeedbackPayload(
                    name(entity), firstLine, secondLine, currentStamina,
                    maximumStamina, feedingConfig.feedingFeedbackDurationTicks));
        } else {
            actionBar(player, firstLine + " | " + secondLine + " | Stamina "
                    + Math.round(currentStamina) + "/" + Math.round(maximumStamina));
        }
        grantTutorial(player, "action_eat");
        return true;
    }

    /**
     * resetPhase false keeps the current phase and drops only the target and timer.
     */
    private void resetProcessingTarget(StandaloneActionTasks.NativeTask task, boolean resetPhase) {
        task.targetUuid = null;
        task.timer = 0;
        if (resetPhase) task.phase = 0;
    }

}

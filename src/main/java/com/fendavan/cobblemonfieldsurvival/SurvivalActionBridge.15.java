package com.fendavan.cobblemonfieldsurvival;
import com.fendavan.cobblemonfieldsurvival.action.CollectionJobService;
import com.fendavan.cobblemonfieldsurvival.diagnostics.FailureDiagnostics;
import com.fendavan.cobblemonfieldsurvival.diagnostics.FailureReportTracker;
import com.fendavan.cobblemonfieldsurvival.field.FieldContribution;
import com.fendavan.cobblemonfieldsurvival.field.FieldRole;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.field.ProfessionEngine;
import com.fendavan.cobblemonfieldsurvival.forage.ForageJobService;
import com.fendavan.cobblemonfieldsurvival.forage.ForageTargetRules;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

public final class SurvivalActionBridge {
    private final ForageJobService<SurvivalActionTasks.ForageTask> forageJobs =
            new ForageJobService<>(task -> task.pokemonUuid);
    /**
     * These config references are volatile, so a reload from another thread is seen on the next
     * read. Each use reads the current value.
     */
    private volatile BridgeConfig config;
    private volatile ActionTuningConfig tuning;
    private volatile ProgressionConfig progression;
    private long tickCounter;

    private final FailureReportTracker failureReports = new FailureReportTracker();

    private boolean breakTunnelBlockWithVirtualPickaxe(Object level, Object pos, Object state, Object pokemonEntity, Object player, String toolItemId) {
        // This overload mines without Fortune and with no carried list, so drops are spawned at
        // the block.
        return breakTunnelBlockWithVirtualPickaxe(level, pos, state, pokemonEntity, player, toolItemId, 0, null);
    }

    private boolean breakTunnelBlockWithVirtualPickaxe(Object level, Object pos, Object state, Object pokemonEntity, Object player, String toolItemId, int fortuneLevel, List<Object> carriedLoot) {
        try {
            Object blockEntity = invokeCompatibleOneArg(level, "getBlockEntity", pos);
            Object toolStack = createItemStackById(toolItemId, 1);
            // The enchantment goes onto the virtual tool before getDrops runs, so Fortune can
            // change the drop count.
            if (fortuneLevel > 0) applyFortuneToTool(level, toolStack, fortuneLevel);

            Object drops = null;
            Class<?> blockClass = Class.forName("net.minecraft.world.level.block.Block");
            for (Method method : blockClass.getMethods()) {
                // Only the static six-argument getDrops overload is used. An
                // IllegalArgumentException means the argument types don't fit that overload, so
                // the next one is tried. If none fits, drops stays null and the block is still
                // removed with nothing dropped.
                if (!method.getName().equals("getDrops") || method.getParameterCount() != 6 || (method.getModifiers() & Modifier.STATIC) == 0) {
                    continue;
                }
                try {
                    drops = method.invoke(null, state, level, pos, blockEntity, player, toolStack);
                    break;
                } catch (IllegalArgumentException ignored) {
                }
            }

            // Passing false to destroyBlock stops the level from spawning its own drops. The drops
            // were already computed from the state and block entity read before removal, so the
            // block is not looted twice.
            boolean destroyed = false;
            for (Method method : level.getClass().getMethods()) {
                if (!method.getName().equals("destroyBlock") || method.getParameterCount() < 2) continue;
                Class<?>[] parameters = method.getParameterTypes();
                if (!parameters[0].isAssignableFrom(pos.getClass()) || !(parameters[1] == boolean.class || parameters[1] == Boolean.class)) {
                    continue;
                }
                Object result;
                // The three-argument form is used only when the Pokemon entity fits the third
                // parameter. Other three-argument overloads are skipped rather than called with a
                // mismatched argument.
                if (method.getParameterCount() == 3 && parameters[2].isAssignableFrom(pokemonEntity.getClass())) {
                    result = method.invoke(level, pos, false, pokemonEntity);
                } else if (method.getParameterCount() == 2) {
                    result = method.invoke(level, pos, false);
                } else {
                    continue;
                }
                // A destroyBlock result that is not a Boolean counts as success. Only an explicit
                // false aborts before any drops are handled.
                destroyed = !(result instanceof Boolean value) || value;
                break;
            }
            if (!destroyed) return false;

            if (drops instanceof Iterable<?> iterable) {
                // With a carried-loot list, non-empty drops are collected for later delivery
                // instead of being popped into the world at the block position.
                if (carriedLoot != null) {
                    for (Object stack : iterable) {
                        if (stack != null && !isItemStackEmpty(stack)) carriedLoot.add(stack);
                    }
                    return true;
                }
                Method popResource = null;
                for (Method method : blockClass.getMethods()) {
                    if (method.getName().equals("popResource")
                            && method.getParameterCount() == 3
                            && (method.getModifiers() & Modifier.STATIC) != 0) {
                        popResource = method;
                        break;
                    }
                }
                if (popResource != null) {
                    for (Object stack : iterable) {
                        if (stack != null && !isItemStackEmpty(stack)) popResource.invoke(null, level, pos, stack);
                    }
                }
            }
            return true;
        } catch (Throwable error) {
            System.err.println("[Cobblemon Field Survival] Could not mine a tunnel block safely.");
            error.printStackTrace();
            return false;
        }
    }

    private void applyFortuneToTool(Object level, Object toolStack, int fortuneLevel) {
        try {
            Object registryAccess = invokeNoArgs(level, "registryAccess");
            Class<?> registries = Class.forName("net.minecraft.core.registries.Registries");
            Object enchantmentRegistryKey = registries.getField("ENCHANTMENT").get(null);
            Object lookup = invokeCompatibleOneArg(registryAccess, "lookupOrThrow", enchantmentRegistryKey);
            Class<?> enchantments = Class.forName("net.minecraft.world.item.enchantment.Enchantments");
            Object fortuneKey = enchantments.getField("FORTUNE").get(null);
            Object holder = invokeCompatibleOneArg(lookup, "getOrThrow", fortuneKey);
            for (Method method : toolStack.getClass().getMethods()) {
                if (method.getName().equals("enchant") && method.getParameterCount() == 2) {
                    method.invoke(toolStack, holder, fortuneLevel);
                    return;
                }
            }
        } catch (Throwable error) {
            FailureDiagnostics.warn("ore-fortune-tool", "Applying Ore Mining Fortune", error);
        }
    }

    private Object createItemStackById(String itemId, int count) throws Exception {
        Class<?> resourceClass = Class.forName("net.minecraft.resources.ResourceLocation");
        Object id;
        try {
            id = resourceClass.getMethod("parse", String.class).invoke(null, itemId);
        } catch (NoSuchMethodException missingParse) {
            String[] split = itemId.split(":", 2);
            id = resourceClass.getMethod("fromNamespaceAndPath", String.class, String.class)
                    .invoke(null, split.length == 2 ? split[0] : "minecraft", split.length == 2 ? split[1] : split[0]);
        }
        Class<?> registries = Class.forName("net.minecraft.core.registries.BuiltInRegistries");
        Object registry = registries.getField("ITEM").get(null);
        Object item = findCompatibleOneArgMethod(registry.getClass(), "get", id).invoke(registry, id);
        Class<?> stackClass = Class.forName("net.minecraft.world.item.ItemStack");
        for (Constructor<?> constructor : stackClass.getConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            if (parameters.length == 2 && parameters[0].isAssignableFrom(item.getClass())
                    && (parameters[1] == int.class || parameters[1] == Integer.class)) {
                return constructor.newInstance(item, count);
            }
        }
        // Reached only when no (item, int) constructor accepts the looked-up item. Callers must
        // handle the exception.
        throw new NoSuchMethodException("ItemStack(ItemLike-compatible,int)");
    }

    // ------------------------------------------------------------------
    // Field-action tasks
    // ------------------------------------------------------------------

    private void processForageTasksSafely(Object server) {
        if (forageJobs.isEmpty()) {
            return;
        }

        // Iterate over a snapshot so jobs can be removed inside the loop.
        try {
        for (ForageJobService.OwnedJob<SurvivalActionTasks.ForageTask> jobEntry : forageJobs.ownedSnapshot()) {
            UUID playerUuid = jobEntry.ownerUuid();
            SurvivalActionTasks.ForageTask task = jobEntry.job();
            try {
            Object player = findPlayerByUuid(server, playerUuid);
            if (player == null) {
                // An owner who is offline cannot receive a message, so the job is dropped
                // silently.
                forageJobs.remove(playerUuid);
                continue;
            }

            Object pokemonEntity = findOwnedPartyPokemonEntity(player, task.pokemonUuid);
            if (pokemonEntity == null || !sameLevel(player, pokemonEntity)) {
                forageJobs.remove(playerUuid);
                if (task.loot != null && !isItemStackEmpty(task.loot)) {
                    // Carried loot is handed over from the player's own position because the
                    // Pokemon entity is gone or in another level.
                    deliverForageLoot(player, player, task.loot);
                    task.loot = null;
                }
                safeSendMessage(player, "Foraging stopped because the Pokemon is no longer sent out nearby.");
                continue;
            }

            Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
            if (pokemon == null || invokeBoolean(pokemon, "isFainted") || PokemonStaminaAccess.exhausted(pokemon) || !isForageType(pokemon)) {
                forageJobs.remove(playerUuid);
                safeSendMessage(player, "Foraging stopped because the Pokemon can no longer continue.");
                continue;
            }

            // Stop the job once the Pokemon is too far from its owner and hand
            // any carried loot straight to the owner.
            final double forageDistanceCap = 48.0;
            // The check compares squared distances, so the 48-block cap is 2304 here.
            if (distanceSquared(player, pokemonEntity) > forageDistanceCap * forageDistanceCap) {
                forageJobs.remove(playerUuid);
                stopNavigationSafely(pokemonEntity);
                if (task.loot != null && !isItemStackEmpty(task.loot)) {
                    deliverForageLoot(player, player, task.loot);
                    task.loot = null;
                }
                safeSendMessage(player,
                        pokemonName(pokemonEntity) + " wandered too far away, so Forage was stopped.");
                continue;
            }

            switch (task.state) {
                case SEARCH_SPOT -> processForageSearch(player, pokemonEntity, task);
                case GO_SPOT -> processForageMove(player, pokemonEntity, pokemon, task);
                case FORAGING -> processForageGather(player, pokemonEntity, pokemon, task);
                case RETURN_OWNER -> processForageReturn(playerUuid, player, pokemonEntity, pokemon, task);
                default -> {
                }
            }
            } catch (Throwable taskError) {
                // Isolate a single broken forage task so it cannot stop the
                // loop for every other active forage job.
                forageJobs.remove(playerUuid);
                // The player and Pokemon are looked up again here because the references from the
                // try block are out of scope. The job is removed first, so a task that keeps
                // throwing is not retried every tick.
                Object failedPlayer = findPlayerByUuid(server, playerUuid);
                Object failedPokemon = failedPlayer == null ? null : findOwnedPartyPokemonEntity(failedPlayer, task.pokemonUuid);
                if (failedPokemon != null) stopNavigationSafely(failedPokemon);
                // The stack trace is printed only when the tracker reports the first failure on
                // the integration channel, so repeated failures don't flood the log.
                if (failureReports.first(FailureReportTracker.Channel.INTEGRATION)) {
                    System.err.println("[Cobblemon Field Survival] A forage task failed and was stopped safely.");
                    taskError.printStackTrace();
                }
            }
        }
        } catch (Throwable error) {
            if (failureReports.first(FailureReportTracker.Channel.INTEGRATION)) {
                System.err.println("[Cobblemon Field Survival] Forage loop failed.");
                error.printStackTrace();
            }
        }
    }

    private void processForageSearch(Object player, Object pokemonEntity, SurvivalActionTasks.ForageTask task) throws Exception {
        // While waiting between searches, the Pokemon follows the owner only beyond 10 blocks, so
        // it doesn't hover right next to the player.
        if (task.retryTicks > 0) {
            task.retryTicks--;
            if (distanceSquared(player, pokemonEntity) > 10.0 * 10.0) {
                moveForageTowardEntity(task, pokemonEntity, player, 0.8);
            }
            return;
        }

        Object target = findForageSpot(player, pokemonEntity, task, tuning.forageSearchRadius());
        // A null target while the scan is still incomplete means the search is not finished. It
        // resumes next tick, and nothing counts as a failure yet.
        if (target == null && !task.forageScanComplete) return;
        if (target == null) {
            // The scan flag is cleared and the search waits 40 ticks before scanning again. The
            // "nothing nearby" message is sent once per streak and reset when a spot is found.
            task.forageScanComplete = false;
            task.retryTicks = 40;
            if (!task.noSpotAnnounced) {
                task.noSpotAnnounced = true;
                safeSendMessage(player, pokemonName(pokemonEntity) + " cannot find flowers, bushes, crops, mushrooms, or other forage nearby. No stamina will be spent while searching.");
            }
            if (distanceSquared(player, pokemonEntity) > 6.0 * 6.0) movePokemonTowardEntity(pokemonEntity, player, 0.8);
            else stopNavigationSafely(pokemonEntity);
            return;
        }
        task.noSpotAnnounced = false;
        task.forageScanComplete = false;
        task.targetPos = target;
        task.state = ForageJobService.Phase.GO_SPOT;
        moveForageTowardBlock(task, pokemonEntity, target,
                (tuning.forageMoveSpeed() * forageMoveMultiplier(invokeNoArgs(pokemonEntity, "getPokemon"))));
        // The patch number shown is one-based: with 0 patches inspected and 3 per trip it reads
        // "1/3".
        safeSendActionBar(player, staminaLine(pokemonEntity, "Walking to forage patch " + (task.spotsInspected + 1) + "/" + tuning.forageSpotsPerTrip(), getSurvivalStamina(invokeNoArgs(pokemonEntity, "getPokemon"))));
    }

    private void processForageMove(Object player, Object pokemonEntity, Object pokemon, SurvivalActionTasks.ForageTask task) throws Exception {
        Object level = invokeNoArgs(pokemonEntity, "level");
        // If the target block is gone or no longer forageable, the task returns to searching after
        // a short 10-tick delay instead of walking to a dead spot.
        if (task.targetPos == null || !isForageCandidate(level, task.targetPos)) {
            task.targetPos = null;
            task.state = ForageJobService.Phase.SEARCH_SPOT;
            task.retryTicks = 10;
            return;
        }

        moveForageTowardBlock(task, pokemonEntity, task.targetPos,
                (tuning.forageMoveSpeed() * forageMoveMultiplier(pokemon)));
        // The reach distance is squared to match distanceSquaredToBlock.
        if (distanceSquaredToBlock(pokemonEntity, task.targetPos) <= tuning.forageReachedDistance() * tuning.forageReachedDistance()) {
            stopNavigationSafely(pokemonEntity);
            facePokemonTowardBlock(pokemonEntity, task.targetPos);
            task.state = ForageJobService.Phase.FORAGING;
            int inspectMin = tuning.forageInspectMinTicks();
            int inspectMax = tuning.forageInspectMaxTicks();
            // The inspection length is drawn between the configured minimum and maximum and scaled
            // by the Pokemon's work speed.
            task.timer = CollectionJobService.inspectionTicks(inspectMin, inspectMax, forageWorkSpeed(pokemon));
            task.particleTimer = 0;
            task.animationTimer = 0;
            // The reached spot is recorded as visited before foraging starts.
            task.visitedTargets.add(task.targetPos);
            // Animation failures are ignored so a model without these animations can still forage.
            try { playMoveModelAnimation(pokemonEntity, List.of("forage", "eat", "physical", "status", "special")); } catch (Throwable ignored) {}
            double stamina = getSurvivalStamina(pokemon);
            safeSendActionBar(player, staminaLine(pokemonEntity, "Inspecting patch " + (task.spotsInspected + 1) + "/" + tuning.forageSpotsPerTrip(), stamina));
        }
    }

    private void processForageGather(Object player, Object pokemonEntity, Object pokemon, SurvivalActionTasks.ForageTask task) throws Exception {
        stopNavigationSafely(pokemonEntity);
        if (task.targetPos != null) {
            facePokemonTowardBlock(pokemonEntity, task.targetPos);
        }
        task.timer = ForageJobService.tickTimer(task.timer);
        task.particleTimer = ForageJobService.incrementTimer(task.particleTimer);
        task.animationTimer = ForageJobService.incrementTimer(task.animationTimer);
        // The move animation replays every 30 ticks while gathering, and particles appear every 8
        // ticks when enabled.
        if (task.animationTimer >= 30) {
            task.animationTimer = 0;
            try { playMoveModelAnimation(pokemonEntity, List.of("forage", "eat", "physical", "status", "special")); } catch (Throwable ignored) {}
        }

        if (config.enableParticles() && task.particleTimer >= 8) {
            task.particleTimer = 0;
            double x;
            double y;
            double z;
            if (task.targetPos != null) {
                // Particles sit at the block's horizontal centre (+0.5) and just above its base
                // (+0.65).
                x = ((Number) invokeNoArgs(task.targetPos, "getX")).doubleValue() + 0.5;
                y = ((Number) invokeNoArgs(task.targetPos, "getY")).doubleValue() + 0.65;
                z = ((Number) invokeNoArgs(task.targetPos, "getZ")).doubleValue() + 0.5;
            } else {
                x = invokeDouble(pokemonEntity, "getX");
                y = invokeDouble(pokemonEntity, "getY") + entityHeight(pokemonEntity) * 0.35;
                z = invokeDouble(pokemonEntity, "getZ");
            }
            spawnParticles(pokemonEntity, "COMPOSTER", x, y, z, 3, 0.25, 0.2, 0.25, 0.015);
            if (ThreadLocalRandom.current().nextInt(4) == 0) {
                spawnParticles(pokemonEntity, "HAPPY_VILLAGER", x, y + 0.15, z, 1, 0.18, 0.18, 0.18, 0.0);
            }
        }

        if (task.timer > 0) return;

        task.spotsInspected++;
        // Loot is rolled only after the last patch of the trip. Earlier patches just lead to the
        // next search 8 ticks later.
        if (task.spotsInspected < tuning.forageSpotsPerTrip()) {
            task.targetPos = null;
            task.state = ForageJobService.Phase.SEARCH_SPOT;
            task.retryTicks = 8;
            safeSendActionBar(player, staminaLine(pokemonEntity, "Searching for patch " + (task.spotsInspected + 1) + "/" + tuning.forageSpotsPerTrip(), getSurvivalStamina(pokemon)));
            return;
        }

        FieldContribution forageContribution = ProfessionEngine.contribution(pokemon, FieldRole.FARMING, tickCounter);
        // A missing or negative farming contribution counts as zero skill for the loot roll.
        double forageSkill = forageContribution == null ? 0.0 : Math.max(0.0, forageContribution.conditionedBeforeTeam());
        task.loot = ForagingLootTable.roll(progressionBonusRolls(pokemon, progression.forageMaximumBonusRolls()),
                forageSkill);
        // An empty roll resets the whole trip without charging stamina, and the next search waits
        // 40 ticks.
        if (task.loot == null || isItemStackEmpty(task.loot)) {
            task.loot = null;
            task.targetPos = null;
            task.spotsInspected = 0;
            task.visitedTargets.clear();
            task.state = ForageJobService.Phase.SEARCH_SPOT;
            task.retryTicks = 40;
            safeSendMessage(player, pokemonName(pokemonEntity) + " searched successfully, but the forage loot table could not create an item. No stamina was spent. Check latest.log or the foraging loot JSON.");
            safeSendActionBar(player, staminaLine(pokemonEntity, "Loot-table error — no stamina spent", getSurvivalStamina(pokemon)));
            return;
        }

        double stamina = getSurvivalStamina(pokemon);
        double forageCost = effectiveStaminaCost(pokemon, tuning.forageStaminaCost())
                * FieldMastery.staminaMultiplier(pokemon, FieldMastery.Type.FORAGING);
        // The 1e-9 tolerance lets stamina exactly equal to the cost pass despite floating-point
        // rounding. The check runs before any deduction, so a failed trip costs nothing.
        if (config.staminaEnabled() && stamina + 1.0e-9 < forageCost) {
            UUID playerUuid = (UUID) invokeNoArgs(player, "getUUID");
            forageJobs.remove(playerUuid);
            safeSendMessage(player, pokemonName(pokemonEntity) + " found forage, but became too tired to carry it back. No stamina was removed.");
            safeSendActionBar(player, staminaLine(pokemonEntity, "Exhausted", stamina));
            return;
        }
        if (config.staminaEnabled()) {
            // Stamina is clamped at zero after the deduction.
            stamina = Math.max(0.0, stamina - forageCost);
            setSurvivalStamina(pokemon, stamina);
        }
        task.state = ForageJobService.Phase.RETURN_OWNER;
        moveForageTowardEntity(task, pokemonEntity, player, 1.0);
        safeSendActionBar(player, staminaLine(pokemonEntity, "Returning with forage", stamina));
    }

    private void processForageReturn(UUID playerUuid, Object player, Object pokemonEntity, Object pokemon, SurvivalActionTasks.ForageTask task) throws Exception {
        moveForageTowardEntity(task, pokemonEntity, player, 1.0);
        // Loot is delivered only within 3 blocks of the owner. Until then the Pokemon keeps
        // pathing back each tick.
        if (distanceSquared(player, pokemonEntity) <= 3.0 * 3.0) {
            stopNavigationSafely(pokemonEntity);
            String itemName = task.loot == null ? "nothing" : itemStackName(task.loot);
            if (task.loot != null && !isItemStackEmpty(task.loot)) {
                deliverForageLoot(player, pokemonEntity, task.loot);
                Object companion = forageCompanionSeed(foragingStackId(task.loot));
                // The companion seed is an extra stack on top of the rolled loot, given only when
                // the harvested item maps to a seed.
                if (companion != null && !isItemStackEmpty(companion)) deliverForageLoot(player, pokemonEntity, companion);
                FieldMastery.award(pokemon, FieldMastery.Type.FORAGING, 18.0);
                grantTutorial(player, "action_forage");
                playForageLootSound(pokemonEntity);
                safeSendMessage(player, pokemonName(pokemonEntity) + " searched " + tuning.forageSpotsPerTrip() + " vegetation patches and brought back " + itemName + ".");
                System.out.println("[Cobblemon Field Survival] Forage delivered " + itemName + " for player " + playerUuid + ".");
            } else {
                safeSendMessage(player, pokemonName(pokemonEntity) + " returned without usable forage. No additional stamina was spent.");
            }

            // Stamina was already charged when the loot was found. This check only decides whether
            // another trip may start.
            double stamina = getSurvivalStamina(pokemon);
            double forageCost = effectiveStaminaCost(pokemon, tuning.forageStaminaCost())
                    * FieldMastery.staminaMultiplier(pokemon, FieldMastery.Type.FORAGING);
            if (config.staminaEnabled() && stamina + 1.0e-9 < forageCost) {
                forageJobs.remove(playerUuid);
                safeSendMessage(player, pokemonName(pokemonEntity) + " is too tired to begin another forage trip.");
                safeSendActionBar(player, staminaLine(pokemonEntity, "Forage complete", stamina));
                return;
            }

            task.loot = null;
            task.targetPos = null;
            task.spotsInspected = 0;
            task.visitedTargets.clear();
            task.state = ForageJobService.Phase.SEARCH_SPOT;
            // A fresh trip starts from zero patches with a cleared visited set after 20 ticks.
            task.retryTicks = 20;
            safeSendActionBar(player, staminaLine(pokemonEntity, "Searching again", stamina));
        }
    }

    private Object forageCompanionSeed(String harvestedId) {
        String seedId = ForageTargetRules.companionSeedId(harvestedId);
        // Returns null when the item has no companion seed or the seed stack cannot be built.
        if (seedId == null) return null;
        try {
            return createItemStackById(seedId, 1);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private String foragingStackId(Object stack) {
        if (stack instanceof ItemStack itemStack) {
            return BuiltInRegistries.ITEM.getKey(itemStack.getItem()).toString();
        }
        // A non-ItemStack yields an empty id rather than throwing.
        return "";
    }

}

package com.fendavan.cobblemonfieldsurvival;
import com.fendavan.cobblemonfieldsurvival.action.ActionCooldownManager;
import com.fendavan.cobblemonfieldsurvival.action.ActionCostRules;
import com.fendavan.cobblemonfieldsurvival.action.ActionDefinition;
import com.fendavan.cobblemonfieldsurvival.action.ActionDefinitions;
import com.fendavan.cobblemonfieldsurvival.action.ActionEligibilityRules;
import com.fendavan.cobblemonfieldsurvival.action.ActiveCooldownConfig;
import com.fendavan.cobblemonfieldsurvival.action.CollectionJobService;
import com.fendavan.cobblemonfieldsurvival.action.FieldCapability;
import com.fendavan.cobblemonfieldsurvival.action.PingCommandState;
import com.fendavan.cobblemonfieldsurvival.action.PingEntityMark;
import com.fendavan.cobblemonfieldsurvival.action.PokemonCapabilityResolver;
import com.fendavan.cobblemonfieldsurvival.action.PokemonTaskRegistry;
import com.fendavan.cobblemonfieldsurvival.action.ProcessingProgressionRules;
import com.fendavan.cobblemonfieldsurvival.action.RepairStaminaRules;
import com.fendavan.cobblemonfieldsurvival.action.ShiftBalanceRules;
import com.fendavan.cobblemonfieldsurvival.action.StandaloneActionCostCalculator;
import com.fendavan.cobblemonfieldsurvival.action.StandaloneActionProgressionRules;
import com.fendavan.cobblemonfieldsurvival.action.StandaloneActionTypeRules;
import com.fendavan.cobblemonfieldsurvival.action.TrustActionRules;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatProfiles;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatStaminaRules;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldContribution;
import com.fendavan.cobblemonfieldsurvival.field.FieldProgressionConfig;
import com.fendavan.cobblemonfieldsurvival.field.FieldRole;
import com.fendavan.cobblemonfieldsurvival.field.FieldSkillScaling;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.field.ProfessionEngine;
import com.fendavan.cobblemonfieldsurvival.field.TemperTrustManager;
import com.fendavan.cobblemonfieldsurvival.mobility.MovementDispositionService;
import com.fendavan.cobblemonfieldsurvival.network.ActionCooldownPayload;
import com.fendavan.cobblemonfieldsurvival.woodcutting.WoodcuttingJobService;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class StandaloneActionEngine {

    private final PokemonTaskRegistry<StandaloneActionTasks.NativeTask> tasks = new PokemonTaskRegistry<>(task -> task.ownerUuid, task -> task.pokemonUuid);

    private final PingCommandState<PingTarget, PingEntityMark> pingCommands = new PingCommandState<>();
    private final MovementDispositionService movementCommands = new MovementDispositionService();

    private final WoodcuttingJobService<StandaloneActionTasks.TreeHarvestJob, StandaloneActionTasks.TreeSearchMode> woodcuttingJobs = new WoodcuttingJobService<>();

    private final ActionCooldownManager cooldowns = new ActionCooldownManager();

    /**
     * The tick clock shared by cooldown checks, cooldown commits and trust validation.
     */
    private long tickCounter;

    private StandaloneActionConfig config = StandaloneActionConfig.load();
    private BridgeConfig bridgeConfig = BridgeConfig.load();
    private ProgressionConfig progression = ProgressionConfig.load();
    private WoodcuttingConfig woodcutting = WoodcuttingConfig.load();


    private boolean castShift(Object player, Object entity, Object pokemon) throws Exception {
        UUID playerUuid = uuid(player);
        ActionCooldownManager.Key shiftKey = ActionCooldownManager.player("shift", playerUuid);
        // The cooldown is checked before any stamina is spent, so a cast refused for cooldown
        // costs nothing.
        if (!cooldowns.ready(shiftKey, tickCounter)) {
            long seconds = cooldowns.remainingSeconds(shiftKey, tickCounter);
            send(player, "Shift is on cooldown for " + seconds + " more second(s).");
            return false;
        }
        // The calculated cost passes through a pool floor with a one-third minimum share. The
        // result is the amount spend charges and the amount the message reports, so both always
        // agree.
        double cost = poolFloorCost(pokemon, actionCost(pokemon, "shift", config.shiftStaminaCost), 0.3333333333333333);
        if (!spend(pokemon, cost)) return false;
        playAnimation(entity, "shift", List.of("phantomforce", "shadowforce", "teleport", "special"));
        playSound(entity, "minecraft:block.portal.travel", 1.0F, 1.0F);
        int duration = ShiftBalanceRules.durationTicks(config.shiftDurationTicks, progression.actionPower(pokemon), actionEfficiency(pokemon, "shift"));
        applyEffect(player, "INVISIBILITY", duration, config.shiftInvisibilityAmplifier);
        applyEffect(player, "JUMP", duration, config.shiftJumpAmplifier);
        if (config.shiftSlowFalling) applyEffect(player, "SLOW_FALLING", duration, 0);
        applyEffect(player, "WEAKNESS", duration, config.shiftWeaknessAmplifier);
        applyEffect(player, "MOVEMENT_SPEED", duration, config.shiftSpeedAmplifier);
        int cooldownTicks = ActiveCooldownConfig.get().shift.scaled(FieldCombatProfiles.normalizedPower(progression.actionPower(pokemon)));
        // The cooldown is committed only after stamina was spent and every effect applied. A cast
        // that fails on stamina leaves no cooldown behind.
        cooldowns.commit(shiftKey, tickCounter, cooldownTicks);
        if (player instanceof ServerPlayer serverPlayer) {
            // Only a ServerPlayer gets the client cooldown payload. Other player objects still get
            // the server cooldown, just without the update.
            PacketDistributor.sendToPlayer(serverPlayer, new ActionCooldownPayload("shift", playerUuid.toString(), ActionCooldownManager.secondsFromTicks(cooldownTicks)));
        }
        // Duration is in ticks at 20 per second, so 200 ticks reads as 10 seconds, and 210 rounds
        // to 11.
        send(player, name(entity) + " shifted you into a ghostly state for " + Math.round(duration / 20.0) + " seconds • -" + format(cost) + " stamina.");
        return true;
    }


    private boolean teleportPlayer(Object player, double x, double y, double z) {
        try {
            Object serverLevel = invokeNoArgs(player, "serverLevel");
            float yRot = ((Number) invokeNoArgs(player, "getYRot")).floatValue();
            float xRot = ((Number) invokeNoArgs(player, "getXRot")).floatValue();
            for (Method method : player.getClass().getMethods()) {
                Class<?>[] p = method.getParameterTypes();
                // The first teleportTo taking (level, x, y, z, yaw, pitch) is used, with the
                // player's current rotation. Any failure here falls through to the generic
                // teleport.
                if (!method.getName().equals("teleportTo") || p.length != 6 || !p[0].isAssignableFrom(serverLevel.getClass())
                        || p[1] != double.class || p[2] != double.class || p[3] != double.class || p[4] != float.class || p[5] != float.class) continue;
                method.invoke(player, serverLevel, x, y, z, yRot, xRot);
                return true;
            }
        } catch (Throwable ignored) {
        }
        // Fallback: generic teleport, verified by the resulting horizontal position.
        try {
            teleport(player, x, y, z);
            // The fallback counts as success only if the player ends up within 1.5 blocks of the
            // target on both x and z. Height is not checked.
            return Math.abs(x(player) - x) < 1.5 && Math.abs(z(player) - z) < 1.5;
        } catch (Throwable ignored) {
            return false;
        }
    }


    private boolean isCollisionEmpty(Object level, int x, int y, int z) {
        try {
            Object pos = blockPos(x, y, z);
            Object state = findCompatibleOneArgMethod(level.getClass(), "getBlockState", pos).invoke(level, pos);
            // The block's collision shape is preferred. isAir is used only when no two-argument
            // getCollisionShape fits this level and position.
            for (Method method : state.getClass().getMethods()) {
                if (!method.getName().equals("getCollisionShape") || method.getParameterCount() != 2) continue;
                Class<?>[] p = method.getParameterTypes();
                if (!p[0].isAssignableFrom(level.getClass()) || !p[1].isAssignableFrom(pos.getClass())) continue;
                Object shape = method.invoke(state, level, pos);
                return Boolean.TRUE.equals(invokeNoArgs(shape, "isEmpty"));
            }
            Object isAir = invokeNoArgs(state, "isAir");
            return Boolean.TRUE.equals(isAir);
        } catch (Throwable ignored) {
            // Any reflection failure counts as not empty, so an unreadable position is treated as
            // blocked.
            return false;
        }
    }


    private List<Object> resolveTargets(Object player, String scope, String action) throws Exception {
        List<Object> result = new ArrayList<>();
        UUID exact = null;
        // "all" and "auto" match in any case. Any other scope is read as an entity UUID. A scope
        // that is not a valid UUID leaves exact null and behaves like "all".
        if (!scope.equalsIgnoreCase("all") && !scope.equalsIgnoreCase("auto")) {
            try {
                exact = UUID.fromString(scope);
            } catch (IllegalArgumentException ignored) {
            }
        }
        for (Object pokemon : playerParty(player)) {
            if (pokemon == null) continue;
            Object entity = invokeNoArgs(pokemon, "getEntity");
            if (entity == null || !sameLevel(player, entity) || exact != null && !exact.equals(uuid(entity))) continue;
            boolean correctType = eligible(pokemon, action);
            // Conditions this method does not check are passed as true, and the required stamina
            // is 0.0. The filter rejects only wrong type, fainted, exhausted or battle-locked
            // Pokémon, and low current stamina.
            ActionEligibilityRules.Inputs eligibility = new ActionEligibilityRules.Inputs(true, true, true, true, correctType, invokeBoolean(pokemon, "isFainted"),
                    PokemonStaminaAccess.exhausted(pokemon),
                    SurvivalActionBridge.isRestingBattleLocked(uuid(entity)), true, stamina(pokemon), 0.0, true);
            if (!ActionEligibilityRules.eligible(eligibility)) continue;
            // The trust check runs only for ServerPlayer callers and only for actions that require
            // trust.
            if (TrustActionRules.requiresTrust(action)
                    && player instanceof ServerPlayer serverPlayer
                    && !TemperTrustManager.validate(serverPlayer, entity, pokemon, tickCounter)) continue;
            result.add(entity);
        }
        // Targets are sorted nearest first. A distance that cannot be read sorts last instead of
        // aborting the sort.
        result.sort(Comparator.comparingDouble(entity -> {
            try {
                return distanceSquared(player, entity);
            } catch (Throwable ignored) {
                return Double.MAX_VALUE;
            }
        }));
        // "auto" keeps only the nearest eligible target. An empty result stays empty.
        if (scope.equalsIgnoreCase("auto") && !result.isEmpty()) return List.of(result.get(0));
        return result;
    }


    private boolean eligible(Object pokemon, String action) throws Exception {
        Optional<ActionDefinition> definition = ActionDefinitions.find(action);
        // Capability-based definitions decide eligibility directly, except CHOP_TREES. "tree chop"
        // then uses the woodcutting species list, and everything else falls back to type rules.
        if (definition.isPresent() && definition.get().capability() != FieldCapability.CHOP_TREES) {
            return PokemonCapabilityResolver.has(pokemon, definition.get().capability());
        }
        if (action.equals("tree chop")) return woodcutting.capable(CobblemonFieldAccess.speciesId(pokemon));
        String expected = expectedType(action);
        return StandaloneActionTypeRules.typeEligible(action, CobblemonFieldAccess.types(pokemon), expected);
    }


    private int stopScope(Object player, String scope) throws Exception {
        UUID exact = null;
        if (!scope.equalsIgnoreCase("all") && !scope.equalsIgnoreCase("auto")) {
            try {
                exact = UUID.fromString(scope);
            } catch (IllegalArgumentException ignored) {
            }
        }
        int count = 0;
        for (Object pokemon : playerParty(player)) {
            if (pokemon == null) continue;
            Object entity = invokeNoArgs(pokemon, "getEntity");
            if (entity == null) continue;
            UUID id = uuid(entity);
            if (exact != null && !exact.equals(id)) continue;
            // Carried items are released before the removed task is counted. One Pokémon can add
            // up to four to the count: task, harvest, search and movement command.
            StandaloneActionTasks.NativeTask removed = tasks.remove(id);
            if (removed != null) {
                releaseCarriedItems(removed, level(entity), entity);
                count++;
            }
            if (woodcuttingJobs.stopHarvest(id) != null) count++;
            if (woodcuttingJobs.stopSearch(id) != null) count++;
            if (movementCommands.remove(id) != null) count++;
            // Ping following and navigation are stopped for every matched Pokémon but never
            // counted.
            pingCommands.stopFollowing(id);
            stopNavigation(entity);
        }
        return count;
    }


    private boolean isImmediate(String action) {
        return StandaloneActionProgressionRules.isImmediate(action);
    }


    private double startingRequirement(Object player, Object entity, Object pokemon, String action) throws Exception {
        return switch (action) {
            case "cook" -> actionCost(pokemon, action, config.cookStaminaPerItem);
            case "teleport" -> actionCost(pokemon, action, config.teleportStaminaCost);
            case "shift" -> actionCost(pokemon, action, config.shiftStaminaCost);
            // Attack passes false and a proficiency of 0.0, then goes through effectiveCost.
            // Protect passes true with its protection proficiency and is returned as computed.
            case "attack" -> effectiveCost(pokemon,
                    FieldCombatStaminaRules.startingBase(
                            false,
                            config.attackStaminaPerHit,
                            config.attackStaminaPerSecond,
                            config.guardStaminaPerHit,
                            config.guardStaminaPerSecond,
                            0.0));
            case "protect" -> FieldCombatStaminaRules.startingBase(
                    true,
                    config.attackStaminaPerHit,
                    config.attackStaminaPerSecond,
                    config.guardStaminaPerHit,
                    config.guardStaminaPerSecond,
                    normalizedRoleProficiency(pokemon, FieldRole.PROTECTION));
            case "repair" -> plannedRepairCost(entity, pokemon);
            // Fill water scales its configured cost by the water-work stamina multiplier instead
            // of going through actionCost.
            case "fill water" -> config.fillWaterStaminaPerAction
                    * processingStaminaMultiplier(pokemon, FieldRole.WATER_WORK);
            case "water breathing" -> actionCost(pokemon, action, config.waterBreathingStaminaCost);
            case "grow" -> actionCost(pokemon, action, config.growStaminaCost);
            case "harvest" -> actionCost(pokemon, action, FieldProgressionConfig.get().harvestStaminaPerCrop);
            // These three actions cost nothing while stamina is disabled.
            case "stamina recovery" -> bridgeConfig.staminaEnabled() ? staminaRecoveryValues(pokemon).cost() : 0.0;
            case "cleanse" -> bridgeConfig.staminaEnabled() ? cleanseBaseStamina(pokemon, FieldProgressionConfig.get()) : 0.0;
            case "freeze" -> bridgeConfig.staminaEnabled() ? FieldProgressionConfig.get().freezeStaminaPerItem : 0.0;
            // An action with no listed case requires 0.5.
            default -> 0.5;
        };
    }


    private double plannedRepairCost(Object entity, Object pokemon) {
        try {
            Object item = nearestEntity(level(entity), entity, config.searchRadius, this::isRepairableItemEntity);
            // With no repairable item within the search radius, or on any failure, the planned
            // cost is 0.0.
            if (item == null) return 0.0;
            Object stack = invokeNoArgs(item, "getItem");
            int damage = ((Number) invokeNoArgs(stack, "getDamageValue")).intValue();
            return RepairStaminaRules.cycleCost(damage, config.repairDurabilityPerCycle, normalizedRoleProficiency(pokemon, FieldRole.SMITHING));
        } catch (Throwable ignored) {
            return 0.0;
        }
    }


    int randomFishWait(Object pokemon) {
        try {
            return CollectionJobService.fishingWaitTicks(
                    config.fishMinimumWaitTicks,
                    config.fishMaximumWaitTicks,
                    normalizedRoleProficiency(pokemon, FieldRole.FISHING),
                    progression.fishingMaximumSpeedMultiplier(),
                    actionEfficiency(pokemon, "fish"));
        } catch (Throwable ignored) {
            // On failure the wait is the configured minimum, but never below 20 ticks (one
            // second).
            return Math.max(20, config.fishMinimumWaitTicks);
        }
    }


    private String expectedType(String action) {
        return StandaloneActionProgressionRules.requiredType(action);
    }


    private String primaryTypeName(Object pokemon) throws Exception {
        List<String> types = CobblemonFieldAccess.types(pokemon);
        // A Pokémon with no types is treated as "normal".
        return types.isEmpty() ? "normal" : types.getFirst();
    }


    private int typeSlot(Object pokemon, String expected) throws Exception {
        return StandaloneActionTypeRules.typeSlot(CobblemonFieldAccess.types(pokemon), expected);
    }


    double actionEfficiency(Object pokemon, String action) throws Exception {
        String expected = expectedType(action);
        // An action with no required type runs at full efficiency, 1.0.
        if (expected == null) return 1.0;
        return StandaloneActionTypeRules.efficiency(action,
                CobblemonFieldAccess.types(pokemon),
                expected,
                config.secondaryTypeEfficiencyMultiplier,
                masteryEffectiveness(pokemon, action));
    }

    private double processingSpeedMultiplier(Object pokemon, FieldRole role) {
        return ProcessingProgressionRules.speed(normalizedRoleProficiency(pokemon, role), 0.15);
    }

    private double processingStaminaMultiplier(Object pokemon, FieldRole role) {
        return ProcessingProgressionRules.stamina(normalizedRoleProficiency(pokemon, role), 0.15);
    }


    double normalizedRoleProficiency(Object pokemon, FieldRole role) {
        try {
            Object entity = CobblemonFieldAccess.entity(pokemon);
            // A Pokémon without a spawned entity is scored at game time 0. Any failure yields a
            // proficiency of 0.0.
            long gameTime = entity == null ? 0L : ((Number) invokeNoArgs(level(entity), "getGameTime")).longValue();
            return FieldSkillScaling.individual(pokemon, role, gameTime);
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    private int cleanseCooldownTicks(Object pokemon) throws Exception {
        // A fairy type in any slot scales the cleanse cooldown by preservation. Every other type
        // uses alchemy.
        FieldRole role = typeSlot(pokemon, "fairy") >= 0 ? FieldRole.PRESERVATION : FieldRole.ALCHEMY;
        return ActiveCooldownConfig.get().cleanse.scaled(normalizedRoleProficiency(pokemon, role));
    }


    double rawRoleProficiency(Object pokemon, FieldRole role) {
        try {
            Object entity = CobblemonFieldAccess.entity(pokemon);
            long gameTime = entity == null ? 0L : ((Number) invokeNoArgs(level(entity), "getGameTime")).longValue();
            FieldContribution contribution = ProfessionEngine.contribution(pokemon, role, gameTime);
            // A missing contribution counts as 0.0, and negative values are clamped to 0.0.
            return contribution == null ? 0.0 : Math.max(0.0, contribution.conditionedBeforeTeam());
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    private double woodcuttingUtilityPower(Object pokemon, long gameTime) {
        double power = progression.actionPower(pokemon);
        FieldContribution contribution = ProfessionEngine.contribution(pokemon, FieldRole.LOGGING, gameTime);
        return DestructiveJobService.woodcuttingUtilityPower(power, contribution);
    }


    double actionCost(Object pokemon, String action, double base) throws Exception {
        FieldMastery.Type mastery = StandaloneActionProgressionRules.masteryType(action);
        return StandaloneActionCostCalculator.action(pokemon,
                action,
                expectedType(action),
                base,
                config.secondaryTypeStaminaMultiplier,
                mastery == null ? 1.0 : FieldMastery.staminaMultiplier(pokemon, mastery),
                bridgeConfig.staminaEnabled());
    }


    private static double masteryEffectiveness(Object pokemon, String action) {
        FieldMastery.Type type = StandaloneActionProgressionRules.masteryType(action);
        return type == null ? 1.0 : FieldMastery.effectiveness(pokemon, type);
    }

    private double effectiveCost(Object pokemon, double base) throws Exception {
        return StandaloneActionCostCalculator.effective(pokemon, base, bridgeConfig.staminaEnabled());
    }

    private double poolFloorCost(Object pokemon, double calculatedCost, double minimumShare) throws Exception {
        return StandaloneActionCostCalculator.withPoolFloor(pokemon, calculatedCost, minimumShare, bridgeConfig.staminaEnabled());
    }


    private double maximumStamina(Object pokemon) throws Exception {
        return PokemonStaminaAccess.maximum(pokemon);
    }


    double stamina(Object pokemon) throws Exception {
        // While stamina is disabled, the maximum is reported, so eligibility and affordability
        // checks always see a full pool.
        if (!bridgeConfig.staminaEnabled()) return maximumStamina(pokemon);
        return PokemonStaminaAccess.current(pokemon);
    }


    void setStamina(Object pokemon, double value) throws Exception {
        PokemonStaminaAccess.setFromAction(pokemon, value);
    }


    boolean spend(Object pokemon, double amount) throws Exception {
        // A disabled stamina system or a non-positive amount succeeds without changing anything.
        if (!bridgeConfig.staminaEnabled() || amount <= 0.0) return true;
        double current = stamina(pokemon);
        // Affordability is checked before deducting, so a refused spend leaves stamina untouched.
        if (!ActionCostRules.canAfford(current, amount)) return false;
        setStamina(pokemon, current - amount);
        return true;
    }


    private void restoreStamina(Object pokemon, double amount) throws Exception {
        // Restoring while stamina is disabled, or with a non-positive amount, does nothing.
        if (!bridgeConfig.staminaEnabled() || amount <= 0.0) return;
        setStamina(pokemon, stamina(pokemon) + amount);
    }
}

package com.fendavan.cobblemonfieldsurvival;

import com.fendavan.cobblemonfieldsurvival.action.ActionGeometry;
import com.fendavan.cobblemonfieldsurvival.action.ActionNavigation;
import com.fendavan.cobblemonfieldsurvival.action.ActionReflection;
import com.fendavan.cobblemonfieldsurvival.action.PendingCastService;
import com.fendavan.cobblemonfieldsurvival.action.TelekinesisSessionService;
import com.fendavan.cobblemonfieldsurvival.diagnostics.FailureReportTracker;
import com.fendavan.cobblemonfieldsurvival.forage.ForageJobService;
import com.fendavan.cobblemonfieldsurvival.healing.HealingPlanRules;
import com.fendavan.cobblemonfieldsurvival.integration.PlayerHealthProvider;
import com.fendavan.cobblemonfieldsurvival.integration.PlayerHealthProviders;
import com.fendavan.cobblemonfieldsurvival.integration.SurvivalNeeds;
import com.fendavan.cobblemonfieldsurvival.mobility.FlyingMobilityService;
import com.fendavan.cobblemonfieldsurvival.rest.PokemonRestService;
import com.fendavan.cobblemonfieldsurvival.rest.RestEnvironmentRules;
import com.fendavan.cobblemonfieldsurvival.temperature.SupportVisualService;
import com.fendavan.cobblemonfieldsurvival.temperature.TemperatureSupportService;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelJobService;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;

public final class SurvivalActionBridge {
    private final TemperatureSupportService temperatureSupport = new TemperatureSupportService();
    private final PokemonRestService restService = new PokemonRestService();
    private final PendingCastService<SurvivalActionTasks.PendingWaterSpray> pendingWaterSprays = new PendingCastService<>();
    private final PendingCastService<SurvivalActionTasks.PendingWarmCast> pendingWarmCasts = new PendingCastService<>();
    private final PendingCastService<SurvivalActionTasks.PendingShadeCast> pendingShadeCasts = new PendingCastService<>();
    private final ForageJobService<SurvivalActionTasks.ForageTask> forageJobs = new ForageJobService<>(task -> task.pokemonUuid);
    private final TunnelJobService<SurvivalActionTasks.TunnelTask> tunnelJobs = new TunnelJobService<>(task -> task.ownerUuid, task -> task.pokemonUuid);
    private final FlyingMobilityService flyingMobility = new FlyingMobilityService();
    private final PendingCastService<SurvivalActionTasks.PendingUpdraft> pendingUpdrafts = new PendingCastService<>();
    private final PendingCastService<SurvivalActionTasks.PendingMendCast> pendingMendCasts = new PendingCastService<>();
    private final SupportVisualService supportVisuals = new SupportVisualService();
    private final TelekinesisSessionService
            telekinesisSessions = new TelekinesisSessionService();
    /**
     * Replaced as whole objects. They are volatile so ticking code reads the latest reference.
     */
    private volatile BridgeConfig config;
    private volatile ActionTuningConfig tuning;
    /**
     * Recorded as the start tick when a Pokémon begins resting.
     */
    private long tickCounter;
    private final FailureReportTracker failureReports = new FailureReportTracker();

    /**
     * The first setMemory in getMethods() order whose parameters accept the arguments is used. A
     * null value matches any second parameter type. If nothing matches, NoSuchMethodException is
     * thrown.
     */
    private void setBrainMemory(Object brain, Object memoryType, Object value) throws Exception {
        // Scan for a two-argument setMemory whose parameter types accept the given memory type and value.
        for (Method method : brain.getClass().getMethods()) {
            if (method.getName().equals("setMemory") && method.getParameterCount() == 2) {
                Class<?>[] types = method.getParameterTypes();
                if (types[0].isAssignableFrom(memoryType.getClass())
                        && (value == null || types[1].isAssignableFrom(value.getClass()) || types[1] == Object.class)) {
                    method.invoke(brain, memoryType, value);
                    return;
                }
            }
        }
        throw new NoSuchMethodException("Brain.setMemory(MemoryModuleType,Object)");
    }

    private void eraseBrainMemory(Object brain, Object memoryType) throws Exception {
        Method erase = findCompatibleOneArgMethod(brain.getClass(), "eraseMemory", memoryType);
        erase.invoke(brain, memoryType);
    }

    /**
     * Any Throwable is swallowed, so a missing delegate or pose method leaves the pose unchanged.
     */
    private void updatePoseTypeSafely(Object pokemonEntity) {
        try {
            Object delegate = invokeNoArgs(pokemonEntity, "getDelegate");
            invokeNoArgs(delegate, "updatePoseType");
        } catch (Throwable ignored) {
        }
    }

    private boolean hasValidRestConditions(Object pokemonEntity) throws Exception {
        return restEnvironmentStatus(pokemonEntity) == RestEnvironmentRules.Status.VALID;
    }

    private String restFailureReason(Object pokemonEntity) {
        try {
            return RestEnvironmentRules.failureReason(restEnvironmentStatus(pokemonEntity));
        } catch (Throwable error) {
            // Any error in shelter or campfire checks becomes this fixed message instead of
            // propagating.
            return "the refuge could not be validated; check latest.log.";
        }
    }

    /**
     * An exposed Pokémon returns before the campfire scan runs. When shelter is not required, the
     * shelter argument is passed as true.
     */
    private RestEnvironmentRules.Status restEnvironmentStatus(Object pokemonEntity) throws Exception {
        boolean shelterRequired = config.requireShelterForRest();
        boolean sheltered = !shelterRequired || isSheltered(pokemonEntity);
        if (!sheltered) {
            return RestEnvironmentRules.Status.EXPOSED;
        }
        return RestEnvironmentRules.status(
                shelterRequired, true, hasNearbyLitCampfire(pokemonEntity));
    }

    private boolean isSheltered(Object entity) throws Exception {
        Object level = invokeNoArgs(entity, "level");
        // Sky visibility is tested one block above the feet. A result that is not Boolean.TRUE
        // counts as sheltered.
        Object blockPos = blockPosContaining(invokeDouble(entity, "getX"), invokeDouble(entity, "getY") + 1.0, invokeDouble(entity, "getZ"));
        Method canSeeSky = level.getClass().getMethod("canSeeSky", blockPos.getClass());
        return !Boolean.TRUE.equals(canSeeSky.invoke(level, blockPos));
    }

    private boolean hasNearbyLitCampfire(Object entity) throws Exception {
        try {
            Object level = invokeNoArgs(entity, "level");
            double radius = config.restHeatScanRadius();
            int blockRadius = (int) Math.ceil(radius);
            Object center = blockPosContaining(invokeDouble(entity, "getX"), invokeDouble(entity, "getY"), invokeDouble(entity, "getZ"));
            Method offset = center.getClass().getMethod("offset", int.class, int.class, int.class);
            Method getBlockState = level.getClass().getMethod("getBlockState", center.getClass());
            for (int x = -blockRadius; x <= blockRadius; x++) {
                for (int y = -blockRadius; y <= blockRadius; y++) {
                    for (int z = -blockRadius; z <= blockRadius; z++) {
                        // The scan walks a cube of side 2*ceil(radius)+1 and keeps only cells
                        // inside the sphere. For example, a radius of 2.5 gives blockRadius 3, so
                        // 343 cells are visited and those with x²+y²+z² ≤ 6.25 are tested.
                        if (x * x + y * y + z * z > radius * radius) {
                            continue;
                        }
                        Object pos = offset.invoke(center, x, y, z);
                        Object state = getBlockState.invoke(level, pos);
                        // When shelter is required, the campfire must itself be under cover,
                        // judged from the block above it; an open-air fire does not count.
                        if (isLitCampfireState(state) && (!config.requireShelterForRest() || isShelteredAt(level, pos))) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Throwable error) {
            // Only the first failure on this channel is logged. The error is still rethrown, so
            // restFailureReason turns it into a message and hasValidRestConditions propagates it.
            if (failureReports.first(FailureReportTracker.Channel.HEAT_SOURCE)) {
                System.err.println("[Cobblemon Field Survival] Campfire scanning failed.");
                error.printStackTrace();
            }
            throw error;
        }
    }

    private boolean isLitCampfireState(Object blockState) throws Exception {
        Object block = invokeNoArgs(blockState, "getBlock");
        Class<?> builtInRegistries = Class.forName("net.minecraft.core.registries.BuiltInRegistries");
        Object blockRegistry = builtInRegistries.getField("BLOCK").get(null);
        Method getKey = findCompatibleOneArgMethod(blockRegistry.getClass(), "getKey", block);
        Object blockId = getKey.invoke(blockRegistry, block);
        String id = String.valueOf(blockId);
        // The state's string form is passed along with the registry id, so state properties can be
        // checked as well as the block.
        return RestEnvironmentRules.isLitCampfire(
                id, String.valueOf(blockState));
    }

    private boolean isShelteredAt(Object level, Object blockPos) throws Exception {
        Method offset = blockPos.getClass().getMethod("offset", int.class, int.class, int.class);
        Object above = offset.invoke(blockPos, 0, 1, 0);
        Method canSeeSky = level.getClass().getMethod("canSeeSky", blockPos.getClass());
        return !Boolean.TRUE.equals(canSeeSky.invoke(level, above));
    }

    private Object blockPosContaining(double x, double y, double z) throws Exception {
        Class<?> blockPos = Class.forName("net.minecraft.core.BlockPos");
        return blockPos.getMethod("containing", double.class, double.class, double.class).invoke(null, x, y, z);
    }

    private boolean sameLevel(Object first, Object second) throws Exception {
        return ActionNavigation.sameLevel(first, second);
    }

    private double distanceSquared(Object first, Object second) throws Exception {
        return ActionGeometry.distanceSquared(first, second);
    }

    /**
     * Returns null when drying may proceed. The water check runs before the precipitation check,
     * so its reason wins when both apply.
     */
    private String dryingBlockedReason(Object player) {
        try {
            if (config.blockDryingWhileInWater() && isPlayerInWater(player)) {
                return "you are in or submerged in water.";
            }
            if (config.blockDryingInPrecipitation() && isDirectlyExposedToPrecipitation(player)) {
                return "you are directly exposed to rain or snow.";
            }
            return null;
        } catch (Throwable error) {
            if (failureReports.first(FailureReportTracker.Channel.ENVIRONMENT_CHECK)) {
                System.err.println("[Cobblemon Field Survival] Could not fully check water/precipitation state.");
                error.printStackTrace();
            }
            // An environment check that throws leaves drying allowed rather than blocked.
            return null;
        }
    }

    /**
     * Only a missing method is skipped; an exception thrown by an existing method propagates.
     */
    private boolean isPlayerInWater(Object player) throws Exception {
        // Any of these checks reporting true counts; missing methods are skipped.
        for (String methodName : new String[]{"isUnderWater", "isInWaterOrBubble", "isInWater"}) {
            try {
                Method method = player.getClass().getMethod(methodName);
                Object result = method.invoke(player);
                if (Boolean.TRUE.equals(result)) {
                    return true;
                }
            } catch (NoSuchMethodException ignored) {
            }
        }
        return false;
    }

    private boolean isDirectlyExposedToPrecipitation(Object player) throws Exception {
        Object level = invokeNoArgs(player, "level");
        Object blockPos = invokeNoArgs(player, "blockPosition");
        try {
            Method rainingAt = findCompatibleOneArgMethod(level.getClass(), "isRainingAt", blockPos);
            return Boolean.TRUE.equals(rainingAt.invoke(level, blockPos));
        } catch (NoSuchMethodException ignored) {
            try {
                // Without isRainingAt, exposure means "wet from rain or bubbles but not in water".
                // With neither method, the player is treated as unexposed.
                return invokeBoolean(player, "isInWaterRainOrBubble") && !isPlayerInWater(player);
            } catch (NoSuchMethodException fallbackMissing) {
                return false;
            }
        }
    }

    private void applyWetnessSafely(Object player, int wetnessAmount) {
        if (!SurvivalNeeds.wetnessAvailable()) {
            return;
        }
        // Non-positive amounts are ignored, so this method only ever adds wetness.
        if (wetnessAmount <= 0) {
            return;
        }
        try {
            Class<?> utilClass = Class.forName("sfiomn.legendarysurvivaloverhaul.api.wetness.WetnessUtil");
            Method target = null;
            for (Method method : utilClass.getMethods()) {
                // The first two-argument addWetness whose second parameter is int or Integer is
                // taken. The first parameter type is not checked.
                if (method.getName().equals("addWetness") && method.getParameterCount() == 2 && (method.getParameterTypes()[1] == int.class || method.getParameterTypes()[1] == Integer.class)) {
                    target = method;
                    break;
                }
            }
            if (target == null) {
                throw new NoSuchMethodException("WetnessUtil.addWetness(Player,int)");
            }
            target.invoke(null, player, wetnessAmount);
        } catch (Throwable error) {
            // Wetness increases and reductions share one channel, so only the first failure of
            // either kind is logged.
            if (failureReports.first(FailureReportTracker.Channel.WETNESS)) {
                System.err.println("[Cobblemon Field Survival] LSO wetness increase failed; cooling will continue.");
                error.printStackTrace();
            }
        }
    }

    private void applyDryingSafely(Object player, double wetnessPerSecond, double elapsedSeconds) {
        if (!SurvivalNeeds.wetnessAvailable()) {
            return;
        }
        if (wetnessPerSecond <= 0.0 || elapsedSeconds <= 0.0) {
            return;
        }
        try {
            UUID playerUuid = (UUID) invokeNoArgs(player, "getUUID");
            // Drying is passed as a fractional amount, for example 0.4 per second over 1.5 seconds
            // gives 0.6. Only the integer returned is applied, so a result of zero changes nothing
            // this call.
            int wholeWetness = temperatureSupport.accumulateDrying(playerUuid, wetnessPerSecond * elapsedSeconds);
            if (wholeWetness <= 0) {
                return;
            }
            Class<?> utilClass = Class.forName("sfiomn.legendarysurvivaloverhaul.api.wetness.WetnessUtil");
            Method target = null;
            for (Method method : utilClass.getMethods()) {
                if (method.getName().equals("addWetness") && method.getParameterCount() == 2 && (method.getParameterTypes()[1] == int.class || method.getParameterTypes()[1] == Integer.class)) {
                    target = method;
                    break;
                }
            }
            if (target == null) {
                throw new NoSuchMethodException("WetnessUtil.addWetness(Player,int)");
            }
            // A negative amount passed to addWetness lowers wetness.
            target.invoke(null, player, -wholeWetness);
        } catch (Throwable error) {
            if (failureReports.first(FailureReportTracker.Channel.WETNESS)) {
                System.err.println("[Cobblemon Field Survival] LSO wetness reduction failed; temperature tasks will continue.");
                error.printStackTrace();
            }
        }
    }

    /**
     * A pending spray is cancelled even when no cooling is active. The temperature modifier is
     * reset to 0.0 only if water cooling was running.
     */
    private void cancelWaterCooling(UUID playerUuid, Object player) throws Exception {
        cancelPendingWaterSpray(playerUuid);
        if (temperatureSupport.hasWater(playerUuid)) {
            temperatureSupport.stopWater(playerUuid);
            applyTemperatureModifier(player, 0.0);
        }
    }

    private void cancelPendingWaterSpray(UUID playerUuid) {
        SurvivalActionTasks.PendingWaterSpray pending = pendingWaterSprays.remove(playerUuid);
        if (pending == null) {
            return;
        }
        UUID pokemonUuid = pending.pokemonUuid();
        supportVisuals.cancel(pokemonUuid);
    }

    /**
     * Same order as water cooling: drop the pending cast and its visual first, then reset the
     * modifier only if shade was active.
     */
    private void cancelShadeCooling(UUID playerUuid, Object player) throws Exception {
        SurvivalActionTasks.PendingShadeCast pending = pendingShadeCasts.remove(playerUuid);
        if (pending != null) {
            supportVisuals.cancel(pending.pokemonUuid());
        }
        if (temperatureSupport.hasShade(playerUuid)) {
            temperatureSupport.stopShade(playerUuid);
            applyTemperatureModifier(player, 0.0);
        }
    }

    private boolean isPokemonResting(UUID playerUuid, UUID pokemonUuid) {
        // Null UUIDs are treated as not resting instead of reaching the rest service.
        if (playerUuid == null || pokemonUuid == null) {
            return false;
        }
        return restService.isResting(playerUuid, pokemonUuid);
    }

    private void addRestingPokemon(UUID playerUuid, UUID pokemonUuid) {
        restService.add(playerUuid, pokemonUuid, tickCounter);
    }

    private boolean removeRestingPokemon(UUID playerUuid, UUID pokemonUuid) {
        return restService.remove(playerUuid, pokemonUuid);
    }

    private Set<UUID> restingPokemonSnapshot(UUID playerUuid) {
        return restService.resting(playerUuid);
    }

    private boolean isForagingWithPokemon(UUID playerUuid, UUID pokemonUuid) {
        return forageJobs.belongsTo(playerUuid, pokemonUuid);
    }

    private boolean isTunnelingWithPokemon(UUID playerUuid, UUID pokemonUuid) {
        return tunnelTask(playerUuid, pokemonUuid) != null;
    }

    private SurvivalActionTasks.TunnelTask tunnelTask(UUID playerUuid, UUID pokemonUuid) {
        return tunnelJobs.owned(playerUuid, pokemonUuid);
    }

    private SurvivalActionTasks.TunnelTask firstTunnelTask(UUID playerUuid) {
        return tunnelJobs.firstForOwner(playerUuid);
    }

    private boolean hasTunnelTask(UUID playerUuid) {
        return tunnelJobs.hasOwner(playerUuid);
    }

    /**
     * pokemonUuid must be non-null, since equals is called on it. allowCatchReady exempts only the
     * Pokémon held for the flying catch; every other task still counts as busy.
     */
    private boolean isPokemonBusyWithSurvivalTask(UUID playerUuid, UUID pokemonUuid, boolean allowCatchReady) {
        if (pokemonUuid.equals(temperatureSupport.warmProvider(playerUuid))
                || pokemonUuid.equals(temperatureSupport.dryProvider(playerUuid))
                || isPokemonResting(playerUuid, pokemonUuid)
                || pokemonUuid.equals(temperatureSupport.waterProvider(playerUuid))
                || pokemonUuid.equals(temperatureSupport.shadeProvider(playerUuid))) {
            return true;
        }
        // Only one forage task exists per player, looked up by player UUID.
        SurvivalActionTasks.ForageTask forage = forageJobs.get(playerUuid);
        if (forage != null && pokemonUuid.equals(forage.pokemonUuid)) {
            return true;
        }
        SurvivalActionTasks.TunnelTask tunnel = tunnelTask(playerUuid, pokemonUuid);
        if (tunnel != null) {
            return true;
        }
        if (pendingWarmCasts.belongsTo(playerUuid, pokemonUuid)
                || pendingWaterSprays.belongsTo(playerUuid, pokemonUuid)
                || pendingShadeCasts.belongsTo(playerUuid, pokemonUuid)
                || pendingUpdrafts.belongsTo(playerUuid, pokemonUuid)
                || pendingMendCasts.belongsTo(playerUuid, pokemonUuid)) {
            return true;
        }
        if (telekinesisSessions.belongsTo(playerUuid, pokemonUuid)) {
            return true;
        }
        return !allowCatchReady && pokemonUuid.equals(flyingMobility.catchPokemon(playerUuid));
    }

    private List<HealingPlanRules.Target<Object>> buildAutomaticHealingPlan(Object player, Object pokemon) throws Exception {
        Class<?> bodyPartClass = Class.forName("sfiomn.legendarysurvivaloverhaul.api.bodydamage.BodyPartEnum");
        Class<?> utilClass = Class.forName("sfiomn.legendarysurvivaloverhaul.api.bodydamage.BodyDamageUtil");
        Object[] bodyParts = (Object[]) bodyPartClass.getMethod("values").invoke(null);
        Method getRatio = ActionReflection.methodByNameAndCount(utilClass, "getHealthRatio", 2);
        Method getMax = ActionReflection.methodByNameAndCount(utilClass, "getMaxHealth", 2);
        Method getRemaining = ActionReflection.methodByNameAndCount(utilClass, "getTotalRemainingHealing", 2);
        List<SurvivalActionTasks.InjuryCandidate> injuries = new ArrayList<>();
        for (Object bodyPart : bodyParts) {
            double ratio = ((Number) getRatio.invoke(null, player, bodyPart)).doubleValue();
            double maxHealth = ((Number) getMax.invoke(null, player, bodyPart)).doubleValue();
            double alreadyScheduled = ((Number) getRemaining.invoke(null, player, bodyPart)).doubleValue();
            // Untreated loss is the missing health minus healing already scheduled, floored at
            // zero. For example, max 20 and ratio 0.25 give 15 missing; with 4 scheduled, 11
            // remains.
            double untreatedMissing = Math.max(0.0, maxHealth * Math.max(0.0, 1.0 - ratio) - alreadyScheduled);
            // The 0.01 margin drops parts whose remaining loss is only floating-point residue.
            if (untreatedMissing > 0.01) {
                String enumName = String.valueOf(bodyPart);
                injuries.add(new SurvivalActionTasks.InjuryCandidate(bodyPart, ratio, untreatedMissing, HealingPlanRules.friendlyPartName(enumName)));
            }
        }
        // The most injured parts come first, and the list is handed to allocation in that order.
        // List.sort is stable, so tied ratios keep the enum order.
        injuries.sort((left, right) -> Double.compare(left.healthRatio(), right.healthRatio()));
        double capacity = calculateMendHealingCapacity(pokemon);
        List<HealingPlanRules.Candidate<Object>> candidates = new ArrayList<>();
        for (SurvivalActionTasks.InjuryCandidate injury : injuries) {
            candidates.add(new HealingPlanRules.Candidate<>(injury.bodyPart(), injury.untreatedMissing(), injury.displayName()));
        }
        return HealingPlanRules.allocate(candidates, capacity);
    }

    /**
     * Precedence order: the body-part plan when legendarysurvivaloverhaul is loaded, then a
     * localized health provider, then plain health. Full health yields an empty list.
     */
    private List<HealingPlanRules.Target<Object>> healingPlan(Object player, Object pokemon) throws Exception {
        if (ModList.get().isLoaded("legendarysurvivaloverhaul")) {
            return buildAutomaticHealingPlan(player, pokemon);
        }
        if (PlayerHealthProviders.current().localized() && player instanceof Player actualPlayer) {
            double capacity = calculateMendHealingCapacity(pokemon);
            List<HealingPlanRules.Candidate<Object>> candidates = new ArrayList<>();
            for (PlayerHealthProvider.Injury injury : PlayerHealthProviders.current().injuries(actualPlayer)) {
                candidates.add(new HealingPlanRules.Candidate<>(injury.part(), injury.missingHealth(), injury.displayName()));
            }
            return HealingPlanRules.allocate(candidates, capacity);
        }
        // The 0.01F margin avoids a plan for rounding-level loss. This target has a null part,
        // carries the whole missing health, and does not go through allocation.
        if (player instanceof LivingEntity living && living.getHealth() < living.getMaxHealth() - 0.01F) {
            return List.of(new HealingPlanRules.Target<>(null, living.getMaxHealth() - living.getHealth(), "wounds"));
        }
        return List.of();
    }

    private void applyVanillaWarmth(Object player) {
        if (player instanceof LivingEntity living) {
            // Clear the frozen state and add a short visible fire-resistance effect.
            living.setTicksFrozen(0);
            // Duration is 60 ticks, which is 3 seconds at 20 ticks per second. Amplifier is 0,
            // ambient is false, and particles are visible.
            living.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 60, 0, false, true));
        }
    }

    private void applyVanillaHeatProtection(Object player) {
        // This protection is applied only when the survival-needs integration is unavailable.
        if (SurvivalNeeds.available()) {
            return;
        }
        if (player instanceof LivingEntity living) {
            living.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 60, 0, false, true));
        }
    }

    private void clearVanillaFreezing(Object player) {
        if (player instanceof LivingEntity living) {
            living.setTicksFrozen(0);
        }
    }

    /**
     * Capacity is base healing scaled by action power. For example, a base of 4 with power 1.5
     * gives 6.
     */
    private double calculateMendHealingCapacity(Object pokemon) throws Exception {
        return tuning.mendBaseHealing() * pokemonProgression(pokemon).actionPower();
    }
}

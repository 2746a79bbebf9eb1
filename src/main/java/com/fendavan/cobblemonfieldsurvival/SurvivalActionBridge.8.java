package com.fendavan.cobblemonfieldsurvival;
import com.fendavan.cobblemonfieldsurvival.action.ActionCostRules;
import com.fendavan.cobblemonfieldsurvival.action.ActionEligibilityRules;
import com.fendavan.cobblemonfieldsurvival.action.ActionNavigation;
import com.fendavan.cobblemonfieldsurvival.action.CollectionJobService;
import com.fendavan.cobblemonfieldsurvival.action.FieldCapability;
import com.fendavan.cobblemonfieldsurvival.action.PokemonCapabilityResolver;
import com.fendavan.cobblemonfieldsurvival.action.SurvivalProgressionRules;
import com.fendavan.cobblemonfieldsurvival.diagnostics.FailureReportTracker;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.field.SpeciesRarity;
import com.fendavan.cobblemonfieldsurvival.temperature.PassiveTemperatureRules;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public final class SurvivalActionBridge {
    private volatile BridgeConfig config;
    private volatile ProgressionConfig progression;
    private final ActionNavigation navigation = new ActionNavigation();
    private final FailureReportTracker failureReports = new FailureReportTracker();

    /**
     * Resolves the Pokemon to rest. An explicit UUID never falls back to the nearest search: a
     * malformed, unowned, ineligible or already resting target yields null.
     */
    private Object resolveRequestedRestPokemonEntity(ServerPlayer player, UUID playerUuid, String requestedEntityUuid) throws Exception {
        if (requestedEntityUuid != null && !requestedEntityUuid.isBlank()) {
            try {
                UUID parsedUuid = UUID.fromString(requestedEntityUuid.trim());
                Object pokemonEntity = findOwnedPartyPokemonEntity(player, parsedUuid);
                if (pokemonEntity == null) {
                    return null;
                }

                // A Pokemon that is already resting is refused here, even though it passes the
                // general eligibility check.
                return isEligiblePokemonEntity(player, pokemonEntity, false)
                        && !isPokemonResting(playerUuid, parsedUuid)
                        ? pokemonEntity
                        : null;
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }

        Object nearest = null;
        // The squared range is the starting bound, so only entities within range can win, and sqrt
        // is avoided. For example, 16 blocks gives a bound of 256.
        double nearestDistance = config.commandSearchRangeBlocks()
                * config.commandSearchRangeBlocks();

        for (Object pokemon : playerParty(player)) {
            if (pokemon == null || invokeBoolean(pokemon, "isFainted")) {
                continue;
            }

            Object entity = invokeNoArgs(pokemon, "getEntity");
            if (entity == null || !sameLevel(player, entity)) {
                continue;
            }

            UUID entityUuid = (UUID) invokeNoArgs(entity, "getUUID");
            if (isPokemonResting(playerUuid, entityUuid)) {
                continue;
            }

            double distance = distanceSquared(player, entity);
            // With <= on equal distances, the later party member replaces the earlier one.
            if (distance <= nearestDistance) {
                nearest = entity;
                nearestDistance = distance;
            }
        }

        return nearest;
    }

    private Object resolveRequestedPokemonEntity(ServerPlayer player, String requestedEntityUuid, boolean requireFireType) throws Exception {
        if (requestedEntityUuid != null && !requestedEntityUuid.isBlank()) {
            try {
                UUID parsedUuid = UUID.fromString(requestedEntityUuid.trim());
                Object pokemonEntity = findOwnedPartyPokemonEntity(player, parsedUuid);
                if (pokemonEntity == null || !isEligiblePokemonEntity(player, pokemonEntity, requireFireType)) {
                    return null;
                }

                return pokemonEntity;
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }

        return findNearestOwnedPokemon(
                player,
                config.commandSearchRangeBlocks() * config.commandSearchRangeBlocks(),
                requireFireType
        );
    }

    /**
     * Unlike the other resolvers, a supplied UUID does not short-circuit. It only narrows the same
     * loop, so the type, fainted, dimension and range filters still apply to it.
     */
    private Object resolveRequestedTypePokemonEntity(
            ServerPlayer player,
            String requestedEntityUuid,
            String requiredType
    ) throws Exception {
        UUID parsedUuid = null;
        if (requestedEntityUuid != null && !requestedEntityUuid.isBlank()) {
            try {
                parsedUuid = UUID.fromString(requestedEntityUuid.trim());
            } catch (IllegalArgumentException ignored) {
                // A malformed UUID returns null rather than searching for the nearest Pokemon.
                return null;
            }
        }

        Object nearest = null;
        double nearestDistance = config.commandSearchRangeBlocks()
                * config.commandSearchRangeBlocks();

        for (Object pokemon : playerParty(player)) {
            if (pokemon == null
                    || invokeBoolean(pokemon, "isFainted")
                    || !hasPokemonType(pokemon, requiredType)) {
                continue;
            }

            Object entity = invokeNoArgs(pokemon, "getEntity");
            if (entity == null || !sameLevel(player, entity)) {
                continue;
            }

            UUID entityUuid = (UUID) invokeNoArgs(entity, "getUUID");
            if (parsedUuid != null && !parsedUuid.equals(entityUuid)) {
                continue;
            }

            double distance = distanceSquared(player, entity);
            if (distance <= nearestDistance) {
                nearest = entity;
                nearestDistance = distance;
            }
        }

        return nearest;
    }

    private Object findNearestOwnedPokemon(Object player, double maxRangeSquared, boolean requireFireType) throws Exception {
        Object nearest = null;
        double nearestDistance = maxRangeSquared;

        for (Object pokemon : playerParty(player)) {
            if (pokemon == null || invokeBoolean(pokemon, "isFainted")) {
                continue;
            }

            // The fire filter applies only when the caller asks for it and the config also
            // requires it. Either one being false admits any type.
            if (requireFireType && config.requireFireType() && !isFireType(pokemon)) {
                continue;
            }

            Object pokemonEntity = invokeNoArgs(pokemon, "getEntity");
            if (pokemonEntity == null || !sameLevel(player, pokemonEntity)) {
                continue;
            }

            double distance = distanceSquared(player, pokemonEntity);
            if (distance <= nearestDistance) {
                nearest = pokemonEntity;
                nearestDistance = distance;
            }
        }

        return nearest;
    }

    /**
     * Each flag depends on the one before it. A non-PokemonEntity is never the same dimension, and
     * a different dimension is never in range. The checks are combined by ActionEligibilityRules,
     * not here.
     */
    private boolean isEligiblePokemonEntity(Object player, Object pokemonEntity, boolean requireFireType) throws Exception {
        boolean pokemonEntityType = isCobblemonPokemonEntity(pokemonEntity);
        boolean sameDimension = pokemonEntityType && sameLevel(player, pokemonEntity);
        boolean inRange = sameDimension
                && distanceSquared(player, pokemonEntity)
                <= config.commandSearchRangeBlocks() * config.commandSearchRangeBlocks();
        Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
        boolean owned = pokemon != null
                && invokeNoArgs(player, "getUUID").equals(invokeNoArgs(pokemon, "getOwnerUUID"));
        boolean correctType = pokemon != null
                && (!requireFireType || !config.requireFireType() || isFireType(pokemon));
        UUID playerUuid = (UUID) invokeNoArgs(player, "getUUID");
        UUID pokemonUuid = (UUID) invokeNoArgs(pokemonEntity, "getUUID");
        return ActionEligibilityRules.eligible(new ActionEligibilityRules.Inputs(
                owned,
                pokemonEntityType && pokemon != null,
                sameDimension,
                inRange,
                correctType,
                pokemon != null && invokeBoolean(pokemon, "isFainted"),
                pokemon != null && PokemonStaminaAccess.exhausted(pokemon),
                isPokemonResting(playerUuid, pokemonUuid),
                true,
                pokemon == null ? 0.0D : getSurvivalStamina(pokemon),
                0.0D,
                true
        ));
    }

    /**
     * Party membership is the ownership test here. Only Pokemon currently sent out, with an
     * entity, can match.
     */
    private Object findOwnedPartyPokemonEntity(Object player, UUID pokemonEntityUuid) throws Exception {
        for (Object pokemon : playerParty(player)) {
            if (pokemon == null) {
                continue;
            }

            Object pokemonEntity = invokeNoArgs(pokemon, "getEntity");
            if (pokemonEntity == null) {
                continue;
            }

            Object entityUuid = invokeNoArgs(pokemonEntity, "getUUID");
            if (pokemonEntityUuid.equals(entityUuid)) {
                return pokemonEntity;
            }
        }

        return null;
    }

    /**
     * Cobblemon is reached through reflection on every call. If the party is not Iterable, it is
     * treated as empty, so callers find nothing instead of failing.
     */
    private Iterable<?> playerParty(Object player) throws Exception {
        Class<?> cobblemonClass = Class.forName("com.cobblemon.mod.common.Cobblemon");
        Field instanceField = cobblemonClass.getField("INSTANCE");
        Object cobblemon = instanceField.get(null);
        Object storage = invokeNoArgs(cobblemon, "getStorage");
        // The overload is chosen to fit the player's runtime class, so it works for any player
        // object the storage accepts.
        Method getParty = findCompatibleOneArgMethod(storage.getClass(), "getParty", player);
        Object party = getParty.invoke(storage, player);

        return party instanceof Iterable<?> iterable ? iterable : java.util.List.of();
    }

    private Iterable<?> onlinePlayers(Object server) throws Exception {
        Object playerList = invokeNoArgs(server, "getPlayerList");
        Object players = invokeNoArgs(playerList, "getPlayers");
        return players instanceof Iterable<?> iterable ? iterable : java.util.List.of();
    }

    /**
     * Searches every loaded level and returns the first match. Null means no level holds the UUID.
     */
    private Object findEntityByUuid(Object server, UUID entityUuid) throws Exception {
        Object levels = invokeNoArgs(server, "getAllLevels");
        if (!(levels instanceof Iterable<?> levelIterable)) {
            return null;
        }

        for (Object level : levelIterable) {
            Method getEntity = level.getClass().getMethod("getEntity", UUID.class);
            Object entity = getEntity.invoke(level, entityUuid);
            if (entity != null) {
                return entity;
            }
        }

        return null;
    }

    private Object findPlayerByUuid(Object server, UUID playerUuid) throws Exception {
        Object playerList = invokeNoArgs(server, "getPlayerList");
        return playerList.getClass().getMethod("getPlayer", UUID.class).invoke(playerList, playerUuid);
    }

    private boolean isCobblemonPokemonEntity(Object entity) throws Exception {
        Class<?> pokemonEntityClass = Class.forName("com.cobblemon.mod.common.entity.pokemon.PokemonEntity");
        return pokemonEntityClass.isInstance(entity);
    }

    private boolean isFireType(Object pokemon) throws Exception {
        return hasPokemonType(pokemon, "fire");
    }

    private boolean isWaterType(Object pokemon) throws Exception {
        return hasPokemonType(pokemon, "water");
    }

    private boolean isGrassType(Object pokemon) throws Exception {
        return hasPokemonType(pokemon, "grass");
    }

    /**
     * Foraging is decided by capability, not by type name, so it can differ from the elemental
     * type checks.
     */
    private boolean isForageType(Object pokemon) throws Exception {
        return PokemonCapabilityResolver.has(pokemon, FieldCapability.FORAGE);
    }

    private boolean isFlyingType(Object pokemon) throws Exception {
        return hasPokemonType(pokemon, "flying");
    }

    private boolean isFairyType(Object pokemon) throws Exception {
        return hasPokemonType(pokemon, "fairy");
    }

    private boolean isPsychicType(Object pokemon) throws Exception {
        return hasPokemonType(pokemon, "psychic");
    }

    /**
     * Type names are compared case-insensitively. A non-iterable result, or no match, counts as
     * false.
     */
    private boolean hasPokemonType(Object pokemon, String expectedTypeName) throws Exception {
        Object typesObject = invokeNoArgs(pokemon, "getTypes");
        if (!(typesObject instanceof Iterable<?> typeIterable)) {
            return false;
        }

        for (Object type : typeIterable) {
            Object name = invokeNoArgs(type, "getName");
            if (name != null && expectedTypeName.equalsIgnoreCase(name.toString())) {
                return true;
            }
        }

        return false;
    }

    /**
     * This is the Pokemon data UUID (getUuid), not the entity UUID (getUUID). The two come from
     * different objects and are not interchangeable.
     */
    private UUID pokemonDataUuid(Object pokemon) throws Exception {
        return (UUID) invokeNoArgs(pokemon, "getUuid");
    }

    private SurvivalActionTasks.PokemonProgression pokemonProgression(Object pokemon) throws Exception {
        // The volatile field is read once into a local so a config reload mid-call cannot mix old
        // and new multipliers within one profile.
        ProgressionConfig settings = progression;
        if (!settings.enabled()) {
            // With progression off, every multiplier is neutral (1.0) and the tier is reported as
            // BASE/COMMON.
            return new SurvivalActionTasks.PokemonProgression(
                    1.0D,
                    1.0D,
                    1.0D,
                    SurvivalActionTasks.EvolutionStage.BASE,
                    SurvivalActionTasks.RarityTier.COMMON
            );
        }

        SurvivalActionTasks.EvolutionStage evolutionStage = evolutionStage(pokemon);
        // These switch expressions must stay exhaustive. Adding an enum constant will not compile
        // until it gets a multiplier here.
        double evolutionMultiplier = switch (evolutionStage) {
            case BASE -> settings.evolutionBaseMultiplier();
            case MIDDLE -> settings.evolutionMiddleMultiplier();
            case FINAL -> settings.evolutionFinalMultiplier();
            case SINGLE -> settings.evolutionSingleMultiplier();
        };
        SurvivalActionTasks.RarityTier rarityTier = rarityTier(pokemon);
        double rarityMultiplier = switch (rarityTier) {
            case COMMON -> settings.commonMultiplier();
            case UNCOMMON -> settings.uncommonMultiplier();
            case RARE -> settings.rareMultiplier();
            case ULTRA_RARE -> settings.ultraRareMultiplier();
            case LEGENDARY -> settings.legendaryMultiplier();
        };
        boolean shiny = false;
        // If the shiny lookup fails, the Pokemon is treated as not shiny instead of aborting the
        // progression calculation.
        try {
            shiny = CobblemonFieldAccess.shiny(pokemon);
        } catch (Throwable ignored) {
        }
        SurvivalProgressionRules.Profile profile = SurvivalProgressionRules.profile(
                true,
                ((Number) invokeNoArgs(pokemon, "getLevel")).intValue(),
                evolutionMultiplier,
                rarityMultiplier,
                shiny,
                SurvivalProgressionRules.Curves.from(settings)
        );
        return new SurvivalActionTasks.PokemonProgression(
                profile.actionPower(),
                profile.staminaMultiplier(),
                profile.costMultiplier(),
                evolutionStage,
                rarityTier
        );
    }

    /**
     * Stage comes from both links. Pre-evolution plus evolutions gives MIDDLE, only pre-evolution
     * gives FINAL, only evolutions gives BASE, and neither gives SINGLE. An empty or non-iterable
     * evolutions value counts as no evolution.
     */
    private SurvivalActionTasks.EvolutionStage evolutionStage(Object pokemon) throws Exception {
        Object preEvolution = invokeNoArgs(pokemon, "getPreEvolution");
        Object evolutionsObject = invokeNoArgs(pokemon, "getEvolutions");
        boolean hasEvolution = evolutionsObject instanceof Iterable<?> evolutions
                && evolutions.iterator().hasNext();

        if (preEvolution != null && hasEvolution) {
            return SurvivalActionTasks.EvolutionStage.MIDDLE;
        }
        if (preEvolution != null) {
            return SurvivalActionTasks.EvolutionStage.FINAL;
        }
        return hasEvolution ? SurvivalActionTasks.EvolutionStage.BASE : SurvivalActionTasks.EvolutionStage.SINGLE;
    }

    /**
     * Maps the rarity enum one-to-one onto the task enum. A new SpeciesRarity tier needs a case
     * here.
     */
    private SurvivalActionTasks.RarityTier rarityTier(Object pokemon) throws Exception {
        return switch (SpeciesRarity.tier(pokemon)) {
            case LEGENDARY -> SurvivalActionTasks.RarityTier.LEGENDARY;
            case ULTRA_RARE -> SurvivalActionTasks.RarityTier.ULTRA_RARE;
            case RARE -> SurvivalActionTasks.RarityTier.RARE;
            case UNCOMMON -> SurvivalActionTasks.RarityTier.UNCOMMON;
            case COMMON -> SurvivalActionTasks.RarityTier.COMMON;
        };
    }

    private double maximumStamina(Object pokemon) throws Exception {
        return PokemonStaminaAccess.maximum(pokemon);
    }

    /**
     * The progression profile is recomputed on each call. Nothing is cached between actions.
     */
    private double effectiveStaminaCost(Object pokemon, double baseCost) throws Exception {
        return ActionCostRules.cost(
                config.staminaEnabled(),
                baseCost,
                pokemonProgression(pokemon).costMultiplier()
        );
    }

    private double poolFloorStaminaCost(Object pokemon, double effectiveCost, double shareOfMaximum) throws Exception {
        return ActionCostRules.withPoolFloor(
                config.staminaEnabled(),
                effectiveCost,
                maximumStamina(pokemon),
                shareOfMaximum
        );
    }

    private int progressionBonusRolls(Object pokemon, int maximumBonusRolls) throws Exception {
        return CollectionJobService.bonusRolls(
                pokemonProgression(pokemon).actionPower(),
                maximumBonusRolls,
                1.0D
        );
    }

    private double forageWorkSpeed(Object pokemon) throws Exception {
        return CollectionJobService.forageWorkSpeed(
                pokemonProgression(pokemon).actionPower(),
                FieldMastery.effectiveness(pokemon, FieldMastery.Type.FORAGING)
        );
    }

    private double forageMoveMultiplier(Object pokemon) throws Exception {
        return CollectionJobService.forageMoveMultiplier(forageWorkSpeed(pokemon));
    }

    private double getSurvivalStamina(Object pokemon) throws Exception {
        // With stamina disabled, the Pokemon reports full stamina, so stamina checks never block
        // an action.
        if (!config.staminaEnabled()) {
            return maximumStamina(pokemon);
        }

        return PokemonStaminaAccess.current(pokemon);
    }

    private void setSurvivalStamina(Object pokemon, double value) throws Exception {
        PokemonStaminaAccess.setFromAction(pokemon, value);
    }

    private double warmthStaminaMultiplier(Object pokemon, double stamina) throws Exception {
        // The tiredness scaling applies only when stamina and scaleWarmthWhenTired are both
        // enabled. Otherwise output is unchanged.
        if (!config.staminaEnabled() || !config.scaleWarmthWhenTired()) {
            return 1.0D;
        }

        return PassiveTemperatureRules.tiredOutputMultiplier(true, true, stamina, maximumStamina(pokemon));
    }

    /**
     * Returns false when the species cannot sleep or any step fails. The caller then uses the
     * animation fallback named in the log message.
     */
    private boolean enterCobblemonSleepStateSafely(Object pokemonEntity) {
        try {
            Object behaviour = invokeNoArgs(pokemonEntity, "getBehaviour");
            Object resting = invokeNoArgs(behaviour, "getResting");
            if (!invokeBoolean(resting, "getCanSleep")) {
                return false;
            }

            Object brain = invokeNoArgs(pokemonEntity, "getBrain");
            Class<?> memories = Class.forName("com.cobblemon.mod.common.CobblemonMemories");
            Object drowsyMemory = memories.getField("POKEMON_DROWSY").get(null);
            Object sleepingMemory = memories.getField("POKEMON_SLEEPING").get(null);

            // Drowsy is set before sleeping, matching the order the two memories are checked again
            // in maintainCobblemonSleepStateSafely.
            setBrainMemory(brain, drowsyMemory, Boolean.TRUE);
            setBrainMemory(brain, sleepingMemory, Boolean.TRUE);

            // Clearing the walk target is best effort. A failure here must not stop the remaining
            // sleep steps.
            try {
                Class<?> vanillaMemories = Class.forName("net.minecraft.world.entity.ai.memory.MemoryModuleType");
                Object walkTarget = vanillaMemories.getField("WALK_TARGET").get(null);
                eraseBrainMemory(brain, walkTarget);
            } catch (Throwable ignored) {
            }

            // This local shadows the navigation field. It is the entity's own path navigation,
            // stopped so the Pokemon does not keep walking while asleep.
            Object navigation = invokeNoArgs(pokemonEntity, "getNavigation");
            invokeNoArgs(navigation, "stop");

            try {
                pokemonEntity.getClass().getMethod("setPokemonWalking", boolean.class).invoke(pokemonEntity, false);
            } catch (Throwable ignored) {
            }

            Class<?> activities = Class.forName("com.cobblemon.mod.common.CobblemonActivities");
            Object sleepingActivity = activities.getField("POKEMON_SLEEPING_ACTIVITY").get(null);
            Method setActivity = brain.getClass().getMethod("setActiveActivityToFirstValid", java.util.List.class);
            // The activity is switched only after the memories are set, so the sleeping activity
            // starts with its memories already present.
            setActivity.invoke(brain, java.util.List.of(sleepingActivity));

            // Pose is refreshed last, after memories and activity, so it reflects the sleep state.
            updatePoseTypeSafely(pokemonEntity);
            return true;
        } catch (Throwable error) {
            // Failures are written to stderr only when the tracker reports the first one on this
            // channel, to avoid repeated logging.
            if (failureReports.first(FailureReportTracker.Channel.SLEEP_STATE)) {
                System.err.println("[Cobblemon Field Survival] Could not enter Cobblemon sleep state; using animation fallback.");
                error.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Called repeatedly while resting. Memories are written only when the sleeping memory has been
     * lost, but navigation is stopped every time. All failures are ignored silently.
     */
    private void maintainCobblemonSleepStateSafely(Object pokemonEntity) {
        try {
            Object brain = invokeNoArgs(pokemonEntity, "getBrain");
            Class<?> memories = Class.forName("com.cobblemon.mod.common.CobblemonMemories");
            Object sleepingMemory = memories.getField("POKEMON_SLEEPING").get(null);
            if (!brainHasMemoryValue(brain, sleepingMemory)) {
                Object drowsyMemory = memories.getField("POKEMON_DROWSY").get(null);
                setBrainMemory(brain, drowsyMemory, Boolean.TRUE);
                setBrainMemory(brain, sleepingMemory, Boolean.TRUE);
            }

            stopNavigationSafely(pokemonEntity);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Any reflection failure returns false. In the maintain path, that leads to setting the
     * memories again, which is harmless.
     */
    private boolean brainHasMemoryValue(Object brain, Object memoryType) {
        try {
            // A public hasMemoryValue is preferred when its parameter accepts this memory type's
            // runtime class.
            for (Method method : brain.getClass().getMethods()) {
                if (method.getName().equals("hasMemoryValue")
                        && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isAssignableFrom(memoryType.getClass())) {
                    return Boolean.TRUE.equals(method.invoke(brain, memoryType));
                }
            }

            // Fall back to checking whether the memory's Optional holds a value.
            Object optional = findCompatibleOneArgMethod(brain.getClass(), "getMemory", memoryType).invoke(brain, memoryType);
            return optional != null && Boolean.TRUE.equals(invokeNoArgs(optional, "isPresent"));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Erases both sleep memories and restores the default activity before refreshing pose. It
     * shares the SLEEP_STATE report channel with entering sleep.
     */
    private void exitCobblemonSleepStateSafely(Object pokemonEntity) {
        try {
            Object brain = invokeNoArgs(pokemonEntity, "getBrain");
            Class<?> memories = Class.forName("com.cobblemon.mod.common.CobblemonMemories");
            eraseBrainMemory(brain, memories.getField("POKEMON_SLEEPING").get(null));
            eraseBrainMemory(brain, memories.getField("POKEMON_DROWSY").get(null));
            invokeNoArgs(brain, "useDefaultActivity");
            updatePoseTypeSafely(pokemonEntity);
        } catch (Throwable error) {
            if (failureReports.first(FailureReportTracker.Channel.SLEEP_STATE)) {
                System.err.println("[Cobblemon Field Survival] Could not clear Cobblemon sleep state.");
                error.printStackTrace();
            }
        }
    }
}

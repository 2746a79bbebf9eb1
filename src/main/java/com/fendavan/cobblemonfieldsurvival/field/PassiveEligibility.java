/*
 * Decides whether a party Pokémon can power passive effects: not fainted, not exhausted, in
 * Cobblemon's sent-out state, and its entity not holding the sleeping memory. active returns the
 * yes/no answer, state returns player text using the same check order, and activeForTrainer adds a
 * check that the Pokémon is in the trainer's dimension. Reflection reads the sent-out dimension
 * and calls the brain's memory query. The memory key and the found method are cached, and errors
 * count as ineligible except in the trainer dimension check.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import com.cobblemon.mod.common.pokemon.activestate.SentOutState;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Fielded and awake checks for passive field effects. */
public final class PassiveEligibility {
    /**
     * Caches the one-argument hasMemoryValue method per brain class; an empty Optional records
     * classes without it, so the search is not repeated.
     */
    private static final Map<Class<?>, Optional<Method>> HAS_SLEEP_MEMORY = new ConcurrentHashMap<>();
    /**
     * Resolved once when the class loads; if it is null, sleeping is always false.
     */
    private static final Object SLEEPING_MEMORY = resolveSleepingMemory();

    private PassiveEligibility() {}

    public static boolean active(Object pokemon) {
        try {
            if (pokemon == null || CobblemonFieldAccess.fainted(pokemon)
                    || PokemonStaminaAccess.exhausted(pokemon)) return false;
            Object state = CobblemonFieldAccess.invokeNoArgs(pokemon, "getState");
            if (!isFieldedState(state)) return false;
            Object entity = CobblemonFieldAccess.entity(pokemon);
            // A fielded Pokémon with no entity still counts as active.
            return entity == null || !sleeping(entity);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Concise player-facing source status, including the distinct exhaustion gate. */
    public static String state(Object pokemon) {
        try {
            if (pokemon == null) return "Unavailable";
            // Checks run in the same order as active, so the text names the first gate that fails.
            if (CobblemonFieldAccess.fainted(pokemon)) return "Fainted";
            if (PokemonStaminaAccess.exhausted(pokemon)) return "Blocked by exhaustion";
            Object state = CobblemonFieldAccess.invokeNoArgs(pokemon, "getState");
            if (!isFieldedState(state)) return "Recalled";
            Object entity = CobblemonFieldAccess.entity(pokemon);
            return sleeping(entity) ? "Sleeping" : "Active while fielded";
        } catch (Throwable ignored) {
            return "Unavailable";
        }
    }

    /** Only a sent-out state counts as fielded. */
    public static boolean isFieldedState(Object state) {
        return state instanceof SentOutState;
    }

    /** Active and sent out in the same dimension as the trainer. */
    public static boolean activeForTrainer(Object pokemon, Object trainer) {
        boolean baseActive = active(pokemon);
        // The dimension is only read for Pokémon that pass the base check.
        if (!baseActive || trainer == null) return false;
        try {
            Object state = CobblemonFieldAccess.invokeNoArgs(pokemon, "getState");
            ResourceKey<Level> sentDimension = sentOutDimension(state);
            Object trainerLevel = CobblemonFieldAccess.invokeNoArgs(trainer, "level");
            Object trainerDimension = CobblemonFieldAccess.invokeNoArgs(trainerLevel, "dimension");
            return trainerSupportEligible(baseActive, sentDimension,
                    trainerDimension instanceof ResourceKey<?> key ? (ResourceKey<Level>) key : null);
        } catch (Throwable ignored) {
            // Dimension could not be verified; treat as eligible.
            return true;
        }
    }

    /**
     * Eligible when base-active and either the sent-out dimension is unknown or equal to the
     * trainer's. A known sent-out dimension with a null trainer dimension fails.
     */
    static boolean trainerSupportEligible(boolean baseActive, ResourceKey<Level> sentDimension,
            ResourceKey<Level> trainerDimension) {
        return baseActive && (sentDimension == null || sentDimension.equals(trainerDimension));
    }

    /**
     * Reads the state's "dimension" field by reflection on every call. Other states or read
     * failures give null, which trainerSupportEligible treats as a match.
     */
    static ResourceKey<Level> sentOutDimension(Object state) {
        if (!(state instanceof SentOutState)) return null;
        try {
            Field field = SentOutState.class.getDeclaredField("dimension");
            field.setAccessible(true);
            Object value = field.get(state);
            return value instanceof ResourceKey<?> key ? (ResourceKey<Level>) key : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Returns false when there is no brain method, no memory key, or any error, so a Pokémon whose
     * sleep cannot be checked counts as awake.
     */
    private static boolean sleeping(Object entity) {
        if (entity == null) return false;
        try {
            Object brain = CobblemonFieldAccess.invokeNoArgs(entity, "getBrain");
            if (SLEEPING_MEMORY == null) return false;
            Optional<Method> method = HAS_SLEEP_MEMORY.computeIfAbsent(brain.getClass(), type -> {
                for (Method candidate : type.getMethods()) {
                    if (candidate.getName().equals("hasMemoryValue") && candidate.getParameterCount() == 1) {
                        return Optional.of(candidate);
                    }
                }
                return Optional.empty();
            });
            // Only a Boolean TRUE result counts as sleeping.
            return method.isPresent() && Boolean.TRUE.equals(method.get().invoke(brain, SLEEPING_MEMORY));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Looked up by name, so an absent class or field gives null instead of a load error.
     */
    private static Object resolveSleepingMemory() {
        try {
            Class<?> memories = Class.forName("com.cobblemon.mod.common.CobblemonMemories");
            return memories.getField("POKEMON_SLEEPING").get(null);
        } catch (Throwable ignored) {
            return null;
        }
    }
}

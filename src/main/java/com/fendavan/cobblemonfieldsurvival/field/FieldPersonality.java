/*
 * Assigns each Pokémon one of ten field personalities, each giving a flat bonus to a fixed set of
 * roles. forPokemon resolves the personality from a synchronized override, then from a name stored
 * in the Pokémon's persistent data, then from a stable hash of its UUID. set writes the stored
 * name and updates the override map. synchronize fills that map from values received as strings.
 * Any failure while resolving gives DILIGENT.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public enum FieldPersonality {
    /**
     * DILIGENT gives a smaller bonus to every role; the others give 0.05 to one to three roles.
     */
    DILIGENT(0.03, EnumSet.allOf(FieldRole.class)),
    HARDY(0.05, EnumSet.of(FieldRole.MINING, FieldRole.EXCAVATION)),
    RESOURCEFUL(0.05, EnumSet.of(FieldRole.LOGGING)),
    GENTLE(0.05, EnumSet.of(FieldRole.FARMING, FieldRole.PRESERVATION)),
    PATIENT(0.05, EnumSet.of(FieldRole.FISHING, FieldRole.WATER_WORK, FieldRole.COOLING)),
    ADVENTUROUS(0.05, EnumSet.of(FieldRole.EXPLORATION)),
    CURIOUS(0.05, EnumSet.of(FieldRole.COOKING, FieldRole.WARMTH)),
    METHODICAL(0.05, EnumSet.of(FieldRole.ALCHEMY, FieldRole.ENCHANTING)),
    PROTECTIVE(0.05, EnumSet.of(FieldRole.PROTECTION)),
    ENERGETIC(0.05, EnumSet.of(FieldRole.SMITHING));

    private final double bonus;
    private static final String OVERRIDE_KEY = "cobblemonfieldsurvival_personality";
    /**
     * Overrides keyed by Pokémon UUID, filled by set and synchronize. They take priority over
     * stored data until clearTransientState.
     */
    private static final Map<UUID, FieldPersonality> SYNCHRONIZED_OVERRIDES = new ConcurrentHashMap<>();

    private final EnumSet<FieldRole> roles;

    FieldPersonality(double bonus, EnumSet<FieldRole> roles) {
        this.bonus = bonus;
        this.roles = roles;
    }

    /**
     * Returns 0 for roles outside this personality's set.
     */
    public double bonus(FieldRole role) { return roles.contains(role) ? bonus : 0.0; }
    public double bonus() { return bonus; }
    /**
     * Returns a copy so callers cannot change the constant's shared set.
     */
    public EnumSet<FieldRole> roles() { return EnumSet.copyOf(roles); }

    /**
     * Folds the 128 UUID bits into an int, so the same UUID always maps to the same personality.
     * floorMod keeps the index inside the constants even when the int is negative.
     */
    public static FieldPersonality fromUuid(UUID uuid) {
        long mixed = uuid.getMostSignificantBits() ^ Long.rotateLeft(uuid.getLeastSignificantBits(), 17);
        return values()[Math.floorMod((int) (mixed ^ (mixed >>> 32)), values().length)];
    }

    public static FieldPersonality forPokemon(Object pokemon) {
        try {
            UUID uuid = CobblemonFieldAccess.uuid(pokemon);
            FieldPersonality synchronizedValue = SYNCHRONIZED_OVERRIDES.get(uuid);
            if (synchronizedValue != null) return synchronizedValue;
            Object tag = CobblemonFieldAccess.persistentData(pokemon);
            // The data is read through reflection. A stored name that matches no constant makes
            // valueOf throw, and the catch below gives DILIGENT.
            String stored = String.valueOf(tag.getClass().getMethod("getString", String.class).invoke(tag, OVERRIDE_KEY));
            if (!stored.isBlank()) return FieldPersonality.valueOf(stored);
            return fromUuid(uuid);
        } catch (Throwable ignored) { return DILIGENT; }
    }

    /**
     * Writes the data before the override, so a failed write throws and leaves the override
     * unchanged.
     */
    public static void set(Object pokemon, FieldPersonality personality) throws Exception {
        Object tag = CobblemonFieldAccess.persistentData(pokemon);
        tag.getClass().getMethod("putString", String.class, String.class).invoke(tag, OVERRIDE_KEY, personality.name());
        SYNCHRONIZED_OVERRIDES.put(CobblemonFieldAccess.uuid(pokemon), personality);
    }

    public static void synchronize(String pokemonUuid, String personality) {
        // A malformed UUID or an unknown personality name is ignored.
        try { SYNCHRONIZED_OVERRIDES.put(UUID.fromString(pokemonUuid), FieldPersonality.valueOf(personality)); }
        catch (RuntimeException ignored) {}
    }

    public static void clearTransientState() { SYNCHRONIZED_OVERRIDES.clear(); }
}

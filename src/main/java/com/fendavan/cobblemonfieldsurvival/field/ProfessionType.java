/*
 * Lists the professions with a display name and the field roles each one covers.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import java.util.List;

public enum ProfessionType {
    MINER("Miner", List.of(FieldRole.MINING, FieldRole.EXCAVATION)),
    LUMBERJACK("Lumberjack", List.of(FieldRole.LOGGING)),
    FARMER("Farmer", List.of(FieldRole.FARMING)),
    FISHER("Fisher", List.of(FieldRole.FISHING, FieldRole.WATER_WORK)),
    COOK("Cook", List.of(FieldRole.COOKING, FieldRole.WARMTH)),
    EXPLORER("Explorer", List.of(FieldRole.EXPLORATION)),
    ALCHEMIST("Alchemist", List.of(FieldRole.ALCHEMY)),
    SCHOLAR("Scholar", List.of(FieldRole.ENCHANTING)),
    GUARDIAN("Guardian", List.of(FieldRole.PROTECTION)),
    /**
     * MINING appears under both BLACKSMITH and MINER, so a role can belong to more than one
     * profession.
     */
    BLACKSMITH("Blacksmith", List.of(FieldRole.SMITHING, FieldRole.MINING)),
    PRESERVER("Preserver", List.of(FieldRole.PRESERVATION, FieldRole.COOLING)),
    /**
     * SENTINEL, PHANTOM and COMMANDER cover no roles; ProfessionEngine assigns them from types
     * alone.
     */
    SENTINEL("Sentinel", List.of()),
    PHANTOM("Phantom", List.of()),
    COMMANDER("Commander", List.of()),
    /**
     * HELPER covers every role, taken from FieldRole.values() when this enum initializes.
     */
    HELPER("Helper", List.of(FieldRole.values()));

    private final String displayName;
    private final List<FieldRole> roles;

    ProfessionType(String displayName, List<FieldRole> roles) {
        this.displayName = displayName;
        this.roles = roles;
    }

    public String displayName() {
        return displayName;
    }

    public List<FieldRole> roles() {
        return roles;
    }
}

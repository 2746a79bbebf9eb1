/*
 * Maps a command action identifier to the channel its cooldown is tracked on. Matching is exact
 * and case-sensitive, and null or any unlisted identifier gives NONE.
 */
package com.fendavan.cobblemonfieldsurvival.client;

/**
 * Canal de cooldown associé à chaque identifiant d'action de commande.
 */
public enum FieldCommandCooldownChannel {
    NONE,
    BUFF,
    DEBUFF,
    SHIFT,
    WATER_SPRAY,
    UPDRAFT,
    MEND_WOUNDS,
    STAMINA_RECOVERY,
    POKEMON_HEAL,
    CLEANSE,
    REPAIR,
    WATER_BREATHING,
    TELEPORT,
    WEB_WALL,
    BUILD_CAMPFIRE,
    IMPROVISED_BED,
    EARTH_REFUGE,
    STORMCALL,
    HEAT_WAVE,
    BERRY_BLOOM;

    /**
     * Some identifiers differ from the constant names ('spray_me' → WATER_SPRAY, 'heatwave' →
     * HEAT_WAVE), so valueOf on the identifier would not find them.
     */
    public static FieldCommandCooldownChannel forAction(String actionId) {
        if (actionId == null) return NONE;
        return switch (actionId) {
            case "buff" -> BUFF;
            case "debuff" -> DEBUFF;
            case "shift" -> SHIFT;
            case "spray_me" -> WATER_SPRAY;
            case "updraft" -> UPDRAFT;
            case "mend_wounds" -> MEND_WOUNDS;
            case "stamina_recovery" -> STAMINA_RECOVERY;
            case "pokemon_heal" -> POKEMON_HEAL;
            case "cleanse" -> CLEANSE;
            case "repair" -> REPAIR;
            case "water_breathing" -> WATER_BREATHING;
            case "teleport" -> TELEPORT;
            case "web_wall" -> WEB_WALL;
            case "build_campfire" -> BUILD_CAMPFIRE;
            case "improvised_bed" -> IMPROVISED_BED;
            case "earth_refuge" -> EARTH_REFUGE;
            case "stormcall" -> STORMCALL;
            case "heatwave" -> HEAT_WAVE;
            case "berry_bloom" -> BERRY_BLOOM;
            default -> NONE;
        };
    }
}

/*
 * Wheel pages; PARTY is the root that FieldCommandNavigation.reset pushes and back never pops.
 */
package com.fendavan.cobblemonfieldsurvival.client;

/** Pages de navigation de la roue commune. */
public enum FieldCommandPage {
    PARTY,
    POKEMON_COMMAND,
    POKEMON_COMBAT,
    POKEMON_MOVEMENT,
    POKEMON_SPECIFIC,
    POKEMON_CARE,
    POKEMON_SYNERGIES,
    GENERAL,
    GENERAL_COMBAT,
    GENERAL_MOVEMENT,
    GENERAL_ACTIVE_ACTIONS,
    PROVIDER_SELECT,
    TUNNEL_SIZE,
    STAIRCASE_SIZE,
    SCOUT_TARGETS
}

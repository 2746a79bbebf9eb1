/*
 * FieldActionCatalog checks FISH, FORAGE and MINE through PokemonCapabilityResolver to add actions
 * whatever the types.
 */
package com.fendavan.cobblemonfieldsurvival.action;

public enum FieldCapability {
    FISH,
    FORAGE,
    MINE,
    SCOUT,
    CHOP_TREES,
    BUILD_WEBS
}

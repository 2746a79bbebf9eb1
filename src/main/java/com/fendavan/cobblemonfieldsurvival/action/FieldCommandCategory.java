/*
 * FieldCommandCatalog filters presented commands and aggregated providers by these values.
 */
package com.fendavan.cobblemonfieldsurvival.action;

public enum FieldCommandCategory {
    COMBAT,
    MOVEMENT,
    CARE,
    SPECIFIC,
    SYNERGY
}

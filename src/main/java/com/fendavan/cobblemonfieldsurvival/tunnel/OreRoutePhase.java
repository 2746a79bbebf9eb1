/*
 * Eight named stages of an ore-mining route, from vein search to return.
 */
package com.fendavan.cobblemonfieldsurvival.tunnel;

public enum OreRoutePhase {
    SEARCH_VEIN,
    SELECT_STAND,
    FOLLOW_PATH,
    PLAN_EXCAVATION_SLICE,
    CLEAR_EXCAVATION_SLICE,
    ESCAPE_UPWARD,
    MINE_VEIN,
    RETURN_TO_OWNER
}

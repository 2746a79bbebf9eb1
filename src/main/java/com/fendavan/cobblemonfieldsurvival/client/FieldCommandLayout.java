/*
 * Fixed compass positions for the eight-sector command wheel. The entry lists use six slots and
 * leave WEST and EAST for back/close and general/next. The Pokémon command page fills all eight,
 * with back and next in those same two slots.
 */
package com.fendavan.cobblemonfieldsurvival.client;

import java.util.List;
import java.util.Map;

/**
 * Positions stables dans la roue commune. Les listes d'entrées laissent libres
 * les slots de retour/fermer et de suivant.
 */
public final class FieldCommandLayout {
    public enum Slot { NORTH, NORTHEAST, EAST, SOUTHEAST, SOUTH, SOUTHWEST, WEST, NORTHWEST }

    /**
     * Top row left to right, then bottom row left to right.
     */
    public static final List<Slot> PARTY_SLOTS = List.of(
            Slot.NORTHWEST, Slot.NORTH, Slot.NORTHEAST, Slot.SOUTHWEST, Slot.SOUTH, Slot.SOUTHEAST);
    /**
     * Clockwise from north, skipping east and west.
     */
    public static final List<Slot> ACTION_SLOTS = List.of(
            Slot.NORTH, Slot.NORTHEAST, Slot.SOUTHEAST, Slot.SOUTH, Slot.SOUTHWEST, Slot.NORTHWEST);
    public static final Slot BACK_OR_CLOSE = Slot.WEST;
    public static final Slot GENERAL_OR_NEXT = Slot.EAST;
    public static final Map<String, Slot> POKEMON_COMMAND = Map.of(
            "combat", Slot.NORTH,
            "movement", Slot.SOUTH,
            "specific", Slot.NORTHEAST,
            "care", Slot.SOUTHEAST,
            "synergies", Slot.SOUTHWEST,
            "stop_all", Slot.NORTHWEST,
            "back", Slot.WEST,
            "next", Slot.EAST
    );

    private FieldCommandLayout() {}
}

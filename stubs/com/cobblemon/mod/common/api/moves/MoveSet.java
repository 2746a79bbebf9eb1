// Stand-in for Cobblemon: the up to four moves of a Pokémon.
package com.cobblemon.mod.common.api.moves;

import java.util.ArrayList;
import java.util.List;

public class MoveSet {
    private final List<Move> moves = new ArrayList<>();

    public List<Move> getMoves() { return new ArrayList<>(moves); }
}

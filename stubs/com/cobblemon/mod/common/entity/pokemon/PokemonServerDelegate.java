// Stand-in for Cobblemon: the server side of a Pokémon entity; works out its pose from its state.
package com.cobblemon.mod.common.entity.pokemon;

import com.cobblemon.mod.common.CobblemonMemories;

public class PokemonServerDelegate {
    private final PokemonEntity entity;
    private String poseType = "STAND";

    public PokemonServerDelegate(PokemonEntity entity) {
        this.entity = entity;
    }

    public void updatePoseType() {
        if (entity.getBrain().hasMemoryValue(CobblemonMemories.POKEMON_SLEEPING)) poseType = "SLEEP";
        else if (entity.isPokemonFlying()) poseType = "HOVER";
        else if (entity.isInWater()) poseType = "FLOAT";
        else if (entity.getDeltaMovement().horizontalDistanceSqr() > 1.0E-4) poseType = "WALK";
        else poseType = "STAND";
    }
}

// Stand-in for Cobblemon: the state of a Pokémon sent out as an entity, with the dimension it was sent to.
package com.cobblemon.mod.common.pokemon.activestate;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class SentOutState extends PokemonState {
    private final PokemonEntity entity;
    private final int entityId;
    private final ResourceKey<Level> dimension;

    public SentOutState(PokemonEntity entity) {
        this.entity = entity;
        this.entityId = entity.getId();
        this.dimension = entity.level().dimension();
    }

    public PokemonEntity getEntity() { return entity; }
}

// Stand-in for Cobblemon: an item used on one move of a chosen Pokémon (ethers).
package com.cobblemon.mod.common.api.item;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public interface PokemonAndMoveSelectingItem {
    boolean canUseOnPokemon(ItemStack stack, Pokemon pokemon);

    boolean canUseOnMove(ItemStack stack, Pokemon pokemon, Move move);

    void applyToPokemon(ServerPlayer player, ItemStack stack, Pokemon pokemon, Move move);
}

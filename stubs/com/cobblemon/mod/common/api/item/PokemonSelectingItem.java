// Stand-in for Cobblemon: an item used on a chosen Pokémon (potions, candies).
package com.cobblemon.mod.common.api.item;

import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;

public interface PokemonSelectingItem {
    boolean canUseOnPokemon(ItemStack stack, Pokemon pokemon);

    InteractionResult applyToPokemon(ServerPlayer player, ItemStack stack, Pokemon pokemon);
}

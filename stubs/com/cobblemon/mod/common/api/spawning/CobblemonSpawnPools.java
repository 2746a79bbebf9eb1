// Stand-in for Cobblemon: the world spawn pool, filled with a small table of species and buckets.
package com.cobblemon.mod.common.api.spawning;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.spawning.detail.PokemonSpawnDetail;

public final class CobblemonSpawnPools {
    // species:bucket for each spawn; a species may appear in several buckets.
    private static final String[] WORLD_SPAWNS = {
        "pidgey:common", "bulbasaur:uncommon", "charmander:uncommon", "squirtle:uncommon", "pikachu:uncommon",
        "clefairy:uncommon", "vulpix:common", "diglett:common", "abra:uncommon", "machop:common", "geodude:common",
        "magnemite:common", "gastly:common", "gastly:uncommon", "scyther:rare", "eevee:rare", "dratini:ultra-rare",
        "snorunt:common", "umbreon:rare", "charizard:ultra-rare"
    };

    // Declared after the table, which the constructor reads.
    public static final CobblemonSpawnPools INSTANCE = new CobblemonSpawnPools();

    private final SpawnPool worldSpawnPool = new SpawnPool();

    private CobblemonSpawnPools() {
        for (String entry : WORLD_SPAWNS) {
            String[] parts = entry.split(":");
            worldSpawnPool.addDetail(new PokemonSpawnDetail(parts[0] + "-" + parts[1], PokemonProperties.parse(parts[0]), parts[1]));
        }
    }

    public SpawnPool getWORLD_SPAWN_POOL() { return worldSpawnPool; }
}

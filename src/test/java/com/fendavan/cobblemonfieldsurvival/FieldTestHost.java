package com.fendavan.cobblemonfieldsurvival;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import example.ExampleHost;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.world.phys.Vec3;

/**
 * The tests' shared fixture: the mod started the way the example host starts it (mod bus, the
 * mod's constructor, registration events, an integrated server with one level, one op player and
 * a sent-out party), in a temporary config folder. The mod loads once per JVM, and surefire gives
 * each test class a JVM of its own.
 */
final class FieldTestHost {
    private static ExampleHost host;
    private static Path configDir;

    private FieldTestHost() {}

    static synchronized ExampleHost host() {
        if (host == null) {
            try {
                configDir = Files.createTempDirectory("cfs-config");
            } catch (IOException error) {
                throw new IllegalStateException(error);
            }
            host = ExampleHost.start(configDir);
        }
        return host;
    }

    static Path configDir() {
        host();
        return configDir;
    }

    /** Types one script line as the example host does; returns what the player received and the screen drew. */
    static String run(String line) {
        return host().runLine(line);
    }

    static void tick(int ticks) {
        host().tick(ticks);
    }

    /**
     * Adds a Pokémon of the given species to the player's party, in place of the last member when
     * the party is full, and sends it out beside the player.
     */
    static PokemonEntity sendOut(String species, int level) {
        ExampleHost host = host();
        Pokemon pokemon = new Pokemon(PokemonSpecies.getByName(species), level);
        pokemon.setFriendship(ExampleHost.PARTY_FRIENDSHIP);
        if (!host.party.add(host.player, pokemon)) {
            host.party.remove(host.party.get(host.party.size() - 1));
            host.party.add(host.player, pokemon);
        }
        return pokemon.sendOut(host.level, new Vec3(host.player.getX() + 1.5D, host.player.getY(), host.player.getZ()));
    }
}

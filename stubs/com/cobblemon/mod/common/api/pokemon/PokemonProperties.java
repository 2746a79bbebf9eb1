// Stand-in for Cobblemon: a property set describing a Pokémon ("pikachu level=10 shiny").
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import java.util.Locale;

public class PokemonProperties {
    private String species;
    private Integer level;
    private Boolean shiny;

    public String getSpecies() { return species; }
    public void setSpecies(String species) { this.species = species; }
    public Integer getLevel() { return level; }
    public void setLevel(Integer level) { this.level = level; }
    public Boolean getShiny() { return shiny; }
    public void setShiny(Boolean shiny) { this.shiny = shiny; }

    public static PokemonProperties parse(String text) {
        PokemonProperties properties = new PokemonProperties();
        for (String token : text.trim().split("\\s+")) {
            String lower = token.toLowerCase(Locale.ROOT);
            if (lower.startsWith("level=") || lower.startsWith("lvl=")) properties.level = Integer.parseInt(lower.substring(lower.indexOf('=') + 1));
            else if (lower.equals("shiny") || lower.equals("shiny=yes") || lower.equals("shiny=true")) properties.shiny = true;
            else if (!lower.isEmpty() && properties.species == null) properties.species = lower;
        }
        return properties;
    }

    public Pokemon create() {
        Species found = species == null ? null : PokemonSpecies.getByName(species);
        if (found == null) throw new IllegalArgumentException("Unknown species: " + species);
        Pokemon pokemon = new Pokemon(found, level == null ? 10 : level);
        if (shiny != null) pokemon.setShiny(shiny);
        return pokemon;
    }

    @Override
    public String toString() { return species == null ? "" : species; }
}

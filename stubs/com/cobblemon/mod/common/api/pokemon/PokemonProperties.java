// Stand-in for Cobblemon: a property set describing a Pokémon ("pikachu level=10 shiny").
package com.cobblemon.mod.common.api.pokemon;

import java.util.Locale;

public class PokemonProperties {
    private String species;
    private Integer level;
    private Boolean shiny;

    public String getSpecies() { return species; }
    public Integer getLevel() { return level; }
    public Boolean getShiny() { return shiny; }

    /**
     * Only level or lvl, shiny and the first other token as species are read here, unlike
     * Cobblemon's parser, which understands many more keys.
     */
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

    @Override
    public String toString() { return species == null ? "" : species; }
}

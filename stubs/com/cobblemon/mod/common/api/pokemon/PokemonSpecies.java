// Stand-in for Cobblemon: the species registry, holding a small table of species and evolution lines.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.api.pokemon.evolution.Evolution;
import com.cobblemon.mod.common.api.pokemon.evolution.PreEvolution;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.pokemon.Species;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Only the species in TABLE exist in this stub, unlike Cobblemon, which loads its full species
 * list from data.
 */
public final class PokemonSpecies {
    public static final PokemonSpecies INSTANCE = new PokemonSpecies();
    private static final Map<String, Species> BY_NAME = new LinkedHashMap<>();

    // name, dex, primary, secondary (- for none), base hp, catch rate, weight (hg), evolves into (comma list or -), labels
    private static final String[] TABLE = {
        "bulbasaur 1 grass poison 45 45 69 ivysaur -", "ivysaur 2 grass poison 60 45 130 venusaur -", "venusaur 3 grass poison 80 45 1000 - -",
        "charmander 4 fire - 39 45 85 charmeleon -", "charmeleon 5 fire - 58 45 190 charizard -", "charizard 6 fire flying 78 45 905 - -",
        "squirtle 7 water - 44 45 90 wartortle -", "wartortle 8 water - 59 45 225 blastoise -", "blastoise 9 water - 79 45 855 - -",
        "pidgey 16 normal flying 40 255 18 pidgeotto -", "pidgeotto 17 normal flying 63 120 300 pidgeot -", "pidgeot 18 normal flying 83 45 395 - -",
        "pikachu 25 electric - 35 190 60 raichu -", "raichu 26 electric - 60 75 300 - -",
        "clefairy 35 fairy - 70 150 75 clefable -", "clefable 36 fairy - 95 25 400 - -",
        "vulpix 37 fire - 38 190 99 ninetales -", "ninetales 38 fire - 73 75 199 - -",
        "diglett 50 ground - 10 255 8 dugtrio -", "dugtrio 51 ground - 35 50 333 - -",
        "abra 63 psychic - 25 200 195 kadabra -", "kadabra 64 psychic - 40 100 565 alakazam -", "alakazam 65 psychic - 55 50 480 - -",
        "machop 66 fighting - 70 180 195 machoke -", "machoke 67 fighting - 80 90 705 machamp -", "machamp 68 fighting - 90 45 1300 - -",
        "geodude 74 rock ground 40 255 200 graveler -", "graveler 75 rock ground 55 120 1050 golem -", "golem 76 rock ground 80 45 3000 - -",
        "magnemite 81 electric steel 25 190 60 magneton -", "magneton 82 electric steel 50 60 600 - -",
        "gastly 92 ghost poison 30 190 1 haunter -", "haunter 93 ghost poison 45 90 1 gengar -", "gengar 94 ghost poison 60 45 405 - -",
        "scyther 123 bug flying 70 45 560 scizor -", "scizor 212 bug steel 70 25 1180 - -",
        "eevee 133 normal - 55 45 65 vaporeon,flareon,umbreon -", "vaporeon 134 water - 130 45 290 - -", "flareon 136 fire - 65 45 250 - -",
        "umbreon 197 dark - 95 45 270 - -",
        "dratini 147 dragon - 41 45 33 dragonair -", "dragonair 148 dragon - 61 45 165 dragonite -", "dragonite 149 dragon flying 91 45 2100 - -",
        "mewtwo 150 psychic - 106 3 1220 - legendary",
        "snorunt 361 ice - 50 190 168 glalie -", "glalie 362 ice - 80 75 2565 - -"
    };

    static {
        for (String row : TABLE) {
            String[] f = row.split(" ");
            Species species = new Species(f[0], Integer.parseInt(f[1]), ElementalTypes.get(f[2]),
                    "-".equals(f[3]) ? null : ElementalTypes.get(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5]), Float.parseFloat(f[6]));
            if (!"-".equals(f[8])) for (String label : f[8].split(",")) species.getLabels().add(label);
            register(species);
        }
        for (String row : TABLE) {
            String[] f = row.split(" ");
            if ("-".equals(f[7])) continue;
            for (String next : f[7].split(",")) addEvolution(f[0], next);
        }
    }

    private PokemonSpecies() {}

    public static void register(Species species) {
        BY_NAME.put(species.getName().toLowerCase(Locale.ROOT), species);
    }

    public static void addEvolution(String from, String to) {
        Species source = getByName(from);
        Species target = getByName(to);
        if (source == null || target == null) throw new IllegalArgumentException(from + " -> " + to);
        // Evolutions made here carry no requirements, unlike Cobblemon's, which have conditions
        // such as a level to reach.
        source.getEvolutions().add(new Evolution(from + "_" + to, PokemonProperties.parse(to)));
        target.setPreEvolution(new PreEvolution(source.getName()));
    }

    public static Species getByName(String name) {
        if (name == null) return null;
        String key = name.toLowerCase(Locale.ROOT).trim();
        int colon = key.indexOf(':');
        return BY_NAME.get(colon >= 0 ? key.substring(colon + 1) : key);
    }
}

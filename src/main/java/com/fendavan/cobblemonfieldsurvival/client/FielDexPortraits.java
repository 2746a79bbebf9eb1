/*
 * Finds the texture used as a FielDex portrait for a Pokémon and reads its pixel size from the PNG
 * header. resolve(Pokemon) normalises species, form and gender into a Key, and each distinct Key
 * is resolved once through the shared concurrent CACHE. candidatePaths builds texture paths from
 * most to least specific, metadata tries each one against the client resource manager, and the
 * first readable PNG wins. If none can be read, the missing texture is used instead.
 */
package com.fendavan.cobblemonfieldsurvival.client;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class FielDexPortraits {
    private static final String ROOT = "textures/fielddex/pokemon/";
    private static final ResourceLocation MISSING =
            ResourceLocation.fromNamespaceAndPath("cobblemonfieldsurvival", "textures/fielddex/missing.png");
    /**
     * Holds fallbacks as well as found portraits, so a texture that was absent stays on the
     * fallback until clearCache runs.
     */
    private static final Map<Key, FielDexPortrait> CACHE = new ConcurrentHashMap<>();
    /**
     * Keys are species names as clean produces them, and values are the hyphenated file names; for
     * example 'Nidoran♀' cleans to 'nidoranf' and becomes 'nidoran-f'.
     */
    private static final Map<String, String> SPECIES_ALIASES = Map.ofEntries(
            Map.entry("nidoranf", "nidoran-f"), Map.entry("nidoranm", "nidoran-m"),
            Map.entry("mrmime", "mr-mime"), Map.entry("mimejr", "mime-jr"),
            Map.entry("porygonz", "porygon-z"), Map.entry("hooh", "ho-oh"),
            Map.entry("jangmoo", "jangmo-o"), Map.entry("hakamoo", "hakamo-o"),
            Map.entry("kommoo", "kommo-o"), Map.entry("greattusk", "great-tusk"),
            Map.entry("screamtail", "scream-tail"), Map.entry("brutebonnet", "brute-bonnet"),
            Map.entry("fluttermane", "flutter-mane"), Map.entry("slitherwing", "slither-wing"),
            Map.entry("sandyshocks", "sandy-shocks"), Map.entry("irontreads", "iron-treads"),
            Map.entry("ironbundle", "iron-bundle"), Map.entry("ironhands", "iron-hands"),
            Map.entry("ironjugulis", "iron-jugulis"), Map.entry("ironmoth", "iron-moth"),
            Map.entry("ironthorns", "iron-thorns"), Map.entry("roaringmoon", "roaring-moon"),
            Map.entry("ironvaliant", "iron-valiant"), Map.entry("walkingwake", "walking-wake"),
            Map.entry("ironleaves", "iron-leaves"), Map.entry("gougingfire", "gouging-fire"),
            Map.entry("ragingbolt", "raging-bolt"), Map.entry("ironboulder", "iron-boulder"),
            Map.entry("ironcrown", "iron-crown")
    );
    /**
     * Form suffix tried as the last candidate name for a species; keys are already cleaned and
     * aliased species names.
     */
    private static final Map<String, String> DEFAULT_FORMS = Map.ofEntries(
            Map.entry("unown", "a"), Map.entry("deoxys", "normal"), Map.entry("burmy", "plant"),
            Map.entry("wormadam", "plant"), Map.entry("cherrim", "overcast"), Map.entry("shellos", "west"),
            Map.entry("gastrodon", "west"), Map.entry("giratina", "altered"), Map.entry("shaymin", "land"),
            Map.entry("arceus", "normal"), Map.entry("basculin", "red-striped"), Map.entry("darmanitan", "standard"),
            Map.entry("deerling", "spring"), Map.entry("sawsbuck", "spring"), Map.entry("tornadus", "incarnate"),
            Map.entry("thundurus", "incarnate"), Map.entry("landorus", "incarnate"), Map.entry("keldeo", "ordinary"),
            Map.entry("meloetta", "aria"), Map.entry("vivillon", "fancy"), Map.entry("pyroar", "male"),
            Map.entry("flabebe", "red"), Map.entry("floette", "red"), Map.entry("florges", "red"),
            Map.entry("furfrou", "natural"), Map.entry("meowstic", "male"), Map.entry("aegislash", "shield"),
            Map.entry("pumpkaboo", "average"), Map.entry("gourgeist", "average"), Map.entry("zygarde", "50"),
            Map.entry("hoopa", "confined"), Map.entry("oricorio", "baile"), Map.entry("lycanroc", "midday"),
            Map.entry("wishiwashi", "solo"), Map.entry("silvally", "normal"), Map.entry("minior", "meteor"),
            Map.entry("toxtricity", "amped"), Map.entry("alcremie", "vanilla-cream"), Map.entry("eiscue", "ice"),
            Map.entry("indeedee", "male"), Map.entry("morpeko", "full-belly"), Map.entry("zacian", "hero"),
            Map.entry("zamazenta", "hero"), Map.entry("basculegion", "male"), Map.entry("enamorus", "incarnate"),
            Map.entry("oinkologne", "male"), Map.entry("maushold", "family4"),
            Map.entry("squawkabilly", "green"), Map.entry("palafin", "zero"),
            Map.entry("tatsugiri", "curly"), Map.entry("gimmighoul", "chest"),
            Map.entry("ogerpon", "teal"), Map.entry("terapagos", "normal")
    );

    private FielDexPortraits() {}

    /**
     * A null Pokémon gets the fallback without touching the cache. Other inputs are cleaned before
     * the Key is built, so spellings that differ only in case, spacing or punctuation share one
     * entry.
     */
    public static FielDexPortrait resolve(Pokemon pokemon) {
        if (pokemon == null) return fallback();
        Key key = new Key(
                cleanSpecies(pokemon.getSpecies().getName()),
                clean(pokemon.getForm().getName()),
                clean(pokemon.getGender().name()),
                pokemon.getShiny()
        );
        // candidatePaths cleans the Key fields again, which changes nothing: clean output holds
        // only lower-case letters, digits and single inner hyphens.
        return CACHE.computeIfAbsent(key, FielDexPortraits::resolve);
    }

    /**
     * Empties the portrait cache, then PokemonSpriteRenderer's texture state, so the next resolve
     * reads resources again.
     */
    public static void clearCache() { CACHE.clear(); PokemonSpriteRenderer.clearTextureState(); }

    /**
     * A LinkedHashSet drops duplicate names but keeps first-seen order: form names with gender,
     * plain form names, species with gender, bare species, then the default form. Species
     * 'Vulpix', form 'Alola', gender 'FEMALE' gives vulpix-alola-f, vulpix-alola-female,
     * vulpix-alola, vulpix-alolan-f, vulpix-alolan-female, vulpix-alolan, vulpix-f, vulpix-female,
     * vulpix.
     */
    static List<String> candidatePaths(String rawSpecies, String rawForm, String rawGender, boolean shiny) {
        String species = cleanSpecies(rawSpecies);
        String form = clean(rawForm);
        String gender = clean(rawGender);
        LinkedHashSet<String> names = new LinkedHashSet<>();
        // A blank form or 'standard' adds no form candidates.
        if (!form.isBlank() && !"standard".equals(form)) {
            for (String formName : formAliases(form)) {
                addGenderCandidates(names, species + "-" + formName, gender);
                names.add(species + "-" + formName);
            }
        }
        addGenderCandidates(names, species, gender);
        names.add(species);
        String defaultForm = DEFAULT_FORMS.get(species);
        // The default form comes after the bare species, so a plain file takes precedence. For
        // 'darmanitan' this still yields darmanitan-standard, even though a 'standard' form is
        // skipped above.
        if (defaultForm != null) names.add(species + "-" + defaultForm);
        List<String> paths = new ArrayList<>();
        // A shiny request tries each name's shiny file and then its normal file before moving to
        // the next name. A more specific normal texture therefore beats a less specific shiny one;
        // the Vulpix example gives 18 paths.
        for (String name : names) {
            if (shiny) paths.add(ROOT + "shiny/" + name + ".png");
            paths.add(ROOT + "normal/" + name + ".png");
        }
        return List.copyOf(paths);
    }

    /**
     * A stream shorter than 24 bytes, or one whose first bytes don't match the PNG signature,
     * throws IOException; metadata treats that as a skipped candidate.
     */
    static int[] readPngSize(InputStream stream) throws IOException {
        byte[] header = stream.readNBytes(24);
        if (header.length != 24 || header[0] != (byte) 0x89
                || header[1] != 'P' || header[2] != 'N' || header[3] != 'G') {
            throw new IOException("Invalid PNG header");
        }
        // Largeur et hauteur lues dans le bloc IHDR.
        int width = readInt(header, 16);
        int height = readInt(header, 20);
        // Sizes are read as signed ints, so a stored value of 2^31 or more comes out negative and
        // is rejected together with zero.
        if (width <= 0 || height <= 0) throw new IOException("Invalid PNG dimensions");
        return new int[] {width, height};
    }

    private static FielDexPortrait resolve(Key key) {
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        for (String path : candidatePaths(key.species, key.form, key.gender, key.shiny)) {
            ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("cobblemonfieldsurvival", path);
            FielDexPortrait portrait = metadata(resources, texture);
            if (portrait != null) return portrait;
        }
        return fallback(resources);
    }

    private static FielDexPortrait fallback() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a client instance no resources can be read, so a 16×16 missing portrait is built
        // directly.
        return minecraft == null ? new FielDexPortrait(MISSING, 16, 16) : fallback(minecraft.getResourceManager());
    }

    private static FielDexPortrait fallback(ResourceManager resources) {
        FielDexPortrait portrait = metadata(resources, MISSING);
        // 16×16 is used only when the missing texture file itself is absent or unreadable.
        return portrait == null ? new FielDexPortrait(MISSING, 16, 16) : portrait;
    }

    /**
     * Returns null for an absent resource or for any IOException, including header errors, so
     * callers move on to the next path. The stream is closed in every case.
     */
    private static FielDexPortrait metadata(ResourceManager resources, ResourceLocation texture) {
        try {
            Resource resource = resources.getResource(texture).orElse(null);
            if (resource == null) return null;
            try (InputStream stream = resource.open()) {
                int[] size = readPngSize(stream);
                return new FielDexPortrait(texture, size[0], size[1]);
            }
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Genders other than female and male add nothing, so the plain name comes next.
     */
    private static void addGenderCandidates(LinkedHashSet<String> names, String base, String gender) {
        if ("female".equals(gender)) {
            names.add(base + "-f");
            names.add(base + "-female");
        } else if ("male".equals(gender)) {
            names.add(base + "-m");
            names.add(base + "-male");
        }
    }

    /**
     * The given form always comes first. Some forms get one extra spelling: the adjectival
     * regional name ('alola' → 'alolan'), 'gigantamax' for 'gmax', or the mask name without
     * '-mask' ('teal-mask' → 'teal').
     */
    private static List<String> formAliases(String form) {
        List<String> aliases = new ArrayList<>();
        aliases.add(form);
        switch (form) {
            case "alola" -> aliases.add("alolan");
            case "galar" -> aliases.add("galarian");
            case "hisui" -> aliases.add("hisuian");
            case "paldea" -> aliases.add("paldean");
            case "gmax" -> aliases.add("gigantamax");
            case "teal-mask" -> aliases.add("teal");
            case "wellspring-mask" -> aliases.add("wellspring");
            case "hearthflame-mask" -> aliases.add("hearthflame");
            case "cornerstone-mask" -> aliases.add("cornerstone");
            default -> {
            }
        }
        return aliases;
    }

    private static String cleanSpecies(String value) {
        String clean = clean(value);
        return SPECIES_ALIASES.getOrDefault(clean, clean);
    }

    /**
     * Lower-cases first, then maps accents and gender symbols, turns spaces and underscores into
     * hyphens and drops every other character outside a-z, 0-9 and '-'. Runs of hyphens then
     * collapse and edge hyphens are trimmed: ' Mr. Mime ' becomes 'mr-mime'.
     */
    private static String clean(String value) {
        if (value == null) return "";
        return value.toLowerCase(Locale.ROOT).trim()
                .replace('é', 'e').replace('♀', 'f').replace('♂', 'm')
                .replace('_', '-').replace(' ', '-')
                .replaceAll("[^a-z0-9-]", "").replaceAll("-+", "-").replaceAll("^-|-$", "");
    }

    /**
     * Big-endian: the bytes 00 00 01 00 give 256. Masking with 0xff stops sign extension of
     * negative bytes.
     */
    private static int readInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
                | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }

    /**
     * Equality covers all four fields, so shiny, non-shiny and each gender of one species are
     * cached separately.
     */
    private record Key(String species, String form, String gender, boolean shiny) {}
}

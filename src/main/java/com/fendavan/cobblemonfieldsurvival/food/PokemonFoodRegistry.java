/*
 * Loads per-type Pokemon diets from JSON files in the config directory, creates and migrates them
 * from built-in defaults, and decides how much fullness and friendship an offered item gives a
 * Pokemon. reload() swaps in a fresh immutable type-to-foods map, which match(), favorite
 * selection and the eligibility checks read without locking. Each Pokemon also gets a favorite
 * non-berry food, picked by a UUID-seeded weighted roll and kept in its persistent data, and a
 * fixed favorite berry for its primary type. An in-memory map of synchronized favorites is
 * consulted before the persistent data. Feeding limits are tracked per Pokemon as a window start
 * tick and a count in that same persistent data, all read and written through reflection.
 */
package com.fendavan.cobblemonfieldsurvival.food;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.fendavan.cobblemonfieldsurvival.ConfigPathResolver;
import com.fendavan.cobblemonfieldsurvival.diagnostics.FailureDiagnostics;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldProgressionConfig;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.ItemStack;

/**
 * Static-only holder: all state lives in the static fields below, and the private constructor
 * prevents instances.
 */
public final class PokemonFoodRegistry {
    /**
     * Pretty printing keeps the rewritten JSON files readable and hand-editable.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Captures the generic List<FoodEntry> type so Gson deserializes a file into records rather
     * than raw maps.
     */
    private static final Type LIST_TYPE = new TypeToken<List<FoodEntry>>() {}.getType();
    /**
     * Maps a lowercase type id such as "fire" to its normalized entries. It is only ever replaced
     * by a whole new immutable map in reload(), so readers see either the old diet set or the new
     * one, never a half-built one. It stays empty until the first reload().
     */
    private static volatile Map<String, List<FoodEntry>> foods = Map.of();
    /**
     * Keys in each Pokemon's persistent data; renaming any of them orphans the values already
     * saved on existing Pokemon.
     */
    private static final String FAVORITE_KEY = "cobblemonfieldsurvival_favorite_food";
    private static final String FEED_WINDOW_KEY = "cobblemonfieldsurvival_feed_window";
    private static final String FEED_COUNT_KEY = "cobblemonfieldsurvival_feed_count";

    // Favorite state can be centrally synchronized. The Pokemon's saved persistent
    // data is still the fallback and permanent storage.
    private static final Map<UUID, String> SYNCHRONIZED_FAVORITES = new ConcurrentHashMap<>();
    // Maps a prepared food to the lower-tier foods it can stand in for when one
    // of them is the favorite.
    private static final Map<String, List<String>> FOOD_FAMILIES = foodFamilies();

    // Favorite berry per primary type; unknown types fall back to the normal entry.
    private static final Map<String, String> FAVORITE_BERRIES_BY_TYPE = favoriteBerriesByType();
    /**
     * Fixed nutrition returned whenever the offered item is the Pokemon's favorite berry, whatever
     * any JSON entry says about that berry.
     */
    private static final int FAVORITE_BERRY_HUNGER = 20;
    private static final int FAVORITE_BERRY_FRIENDSHIP = 3;
    private PokemonFoodRegistry() {
    }

    /**
     * Synchronized so two reloads cannot interleave their file rewrites. For each type in
     * defaults() it makes sure <type>.json exists, reads it, runs the migrations, writes the
     * result back and keeps the entries that have an item, in normalized form.
     */
    public static synchronized void reload() {
        Path directory = ConfigPathResolver.configDirectory().resolve("cobblemonfieldsurvival").resolve("foods");
        // The legacy directory is moved only when the new one does not exist yet, so an existing
        // new directory is never replaced.
        Path legacyDirectory = ConfigPathResolver.configDirectory().resolve("cobblebrainsurvival").resolve("foods");
        Map<String, List<FoodEntry>> loaded = new HashMap<>();

        try {
            if (Files.notExists(directory) && Files.exists(legacyDirectory)) {
                Files.createDirectories(directory.getParent());
                Files.move(legacyDirectory, directory, StandardCopyOption.REPLACE_EXISTING);
                System.out.println("[Cobblemon Field Survival] Migrated legacy food configuration directory.");
            }
            Files.createDirectories(directory);
            // The marker files make the stock rebalance and the rock mineral addition one-shot.
            // Each step runs only while its marker is missing. A marker is created only after
            // every type has been processed, so a failure midway leaves it absent and the step
            // runs again on the next reload.
            Path balanceMarker = directory.resolve(".nutrition-tier-6");
            Path rockMineralsMarker = directory.resolve(".rock-minerals-1");
            boolean rebalanceStockEntries = Files.notExists(balanceMarker);
            boolean addRockMinerals = Files.notExists(rockMineralsMarker);

            // Only types present in defaults() are ever loaded; other JSON files in the directory
            // are ignored.
            for (Map.Entry<String, List<FoodEntry>> defaults : defaults().entrySet()) {
                Path file = directory.resolve(defaults.getKey() + ".json");
                if (Files.notExists(file)) {
                    // CREATE_NEW throws if the file appeared in the meantime, which lands in the
                    // catch block instead of overwriting the file.
                    Files.writeString(file, GSON.toJson(defaults.getValue()), StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
                }
                // Gson returns null for an empty file or one holding "null";
                // migrateGenericNutrition then substitutes the defaults.
                List<FoodEntry> entries = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), LIST_TYPE);
                // Runs on every reload, but it only changes entries still at the generic 10/1
                // values.
                entries = migrateGenericNutrition(entries, defaults.getValue());
                if (rebalanceStockEntries) {
                    entries = applyStockNutrition(entries, defaults.getValue());
                }
                // Adds only the listed rock ids, and only when the file lacks them, so a user's
                // removal of other stock rock foods survives.
                if (addRockMinerals && "rock".equals(defaults.getKey())) {
                    entries = addMissingEntries(entries, defaults.getValue(), Set.of(
                            "cobblemon:tumblestone", "cobblemon:black_tumblestone", "cobblemon:sky_tumblestone",
                            "minecraft:amethyst_shard", "minecraft:amethyst_block"));
                }
                // The migrated list is written back on every reload, so the file on disk matches
                // what was loaded, including any defaults that were re-added.
                Files.writeString(file, GSON.toJson(entries), StandardCharsets.UTF_8,
                        StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
                if (entries != null) {
                    // Entries without an item are dropped from memory but stay in the file written
                    // above. Normalization lowercases and trims the ids and clamps negative
                    // numbers to zero.
                    loaded.put(defaults.getKey(), entries.stream()
                            .filter(entry -> entry != null && entry.item != null && !entry.item.isBlank())
                            .map(FoodEntry::normalized).toList());
                }
            }
            if (rebalanceStockEntries) {
                Files.writeString(balanceMarker, "Stock diet nutrition updated to tier 2.\n",
                        StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
            }
            if (addRockMinerals) {
                Files.writeString(rockMineralsMarker, "Rock mineral foods added.\n",
                        StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
            }
        } catch (Throwable error) {
            // An exception stops the loop. Types already placed in loaded keep their new lists,
            // and the rest are filled from the current map below.
            System.err.println("[Cobblemon Field Survival] Could not load Pokemon food files: " + error);
            // Types that could not be loaded keep their previous foods.
            foods.forEach(loaded::putIfAbsent);
        }
        // Map.copyOf makes the published map immutable before the volatile write.
        foods = Map.copyOf(loaded);
    }

    /**
     * Returns the entry that gives the nutrition for feeding itemId to the Pokemon, or null when
     * the Pokemon won't eat it or a lookup fails. The favorite berry is checked first. Types are
     * then tried in the order CobblemonFieldAccess.types returns them, and the first hit wins.
     * Example: with types [fire, normal], a vanilla-edible cooked_beef hits the fire list and
     * returns 14/2, but with [normal, fire] the normal shortcut returns 10/1 before any list is
     * read.
     */
    public static FoodEntry match(Object pokemon, String itemId, boolean vanillaEdible) {
        String id = normalizeId(itemId);
        try {
            if (id.equals(favoriteBerry(pokemon))) {
                return new FoodEntry(id, FAVORITE_BERRY_HUNGER, FAVORITE_BERRY_FRIENDSHIP, null);
            }
            for (String type : CobblemonFieldAccess.types(pokemon)) {
                if ("normal".equals(type) && vanillaEdible) {
                    // Normal types accept any vanilla food at base nutrition.
                    return new FoodEntry(id, 10, 1, null);
                }
                // The lists hold normalized ids, so an exact comparison against the normalized id
                // is enough.
                for (FoodEntry entry : foods.getOrDefault(type, List.of())) {
                    if (entry.item.equals(id)) {
                        return entry;
                    }
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Reads the Pokemon's saved favorite, assigning one on first access. */
    public static String favoriteFood(Object pokemon) {
        try {
            // Berries never become the favorite. A Pokemon whose types offer no non-berry food
            // gets "", and nothing is stored.
            List<FoodEntry> choices = favoriteFoodChoices(pokemon);
            if (choices.isEmpty()) {
                return "";
            }
            UUID uuid = CobblemonFieldAccess.uuid(pokemon);
            String synchronizedFavorite = SYNCHRONIZED_FAVORITES.get(uuid);
            // A synchronized value only counts while it is still an eligible choice, so a diet
            // edit that removes it falls through to the stored value.
            if (synchronizedFavorite != null && choices.stream().anyMatch(entry -> entry.favoriteId().equals(synchronizedFavorite))) {
                return synchronizedFavorite;
            }
            Object tag = CobblemonFieldAccess.persistentData(pokemon);
            // The tag's methods are found reflectively on its runtime class. A stored value is
            // also accepted only if it is still among the choices, otherwise a new roll replaces
            // it.
            Method getString = tag.getClass().getMethod("getString", String.class);
            String stored = normalizeId(String.valueOf(getString.invoke(tag, FAVORITE_KEY)));
            if (choices.stream().anyMatch(entry -> entry.favoriteId().equals(stored))) {
                return stored;
            }

            // Derived from the UUID, so the same Pokemon always rolls the same favorite.
            String selected = weightedFavorite(choices, uuid, FieldProgressionConfig.get().favoriteFoodCheapWeightExponent).favoriteId();
            // Only the persistent tag is written here; the synchronized map is left as it is, so
            // later calls read this stored value back.
            tag.getClass().getMethod("putString", String.class, String.class).invoke(tag, FAVORITE_KEY, selected);
            return selected;
        } catch (Throwable error) {
            FailureDiagnostics.warn("favorite-food-read", "Reading or assigning Favorite Food", error);
            return "";
        }
    }

    /**
     * Replaces a Pokemon's previous favorite with a deterministic alternative.
     * Returns the newly selected food id, or the existing favorite when no
     * different eligible food is available.
     */
    public static String rerollFavorite(Object pokemon, long salt) {
        try {
            // This call may itself assign and store a first favorite before the reroll replaces
            // it.
            String current = favoriteFood(pokemon);
            List<FoodEntry> choices = favoriteFoodChoices(pokemon).stream()
                    .filter(entry -> !entry.favoriteId().equals(current)).toList();
            if (choices.isEmpty()) {
                return current;
            }
            UUID uuid = CobblemonFieldAccess.uuid(pokemon);
            // The salt is XORed into both halves, rotated for the low half, which gives a
            // different but repeatable roll for each salt: the same Pokemon and salt always land
            // on the same food.
            UUID salted = new UUID(uuid.getMostSignificantBits() ^ salt,
                    uuid.getLeastSignificantBits() ^ Long.rotateLeft(salt, 29));
            String selected = weightedFavorite(choices, salted, FieldProgressionConfig.get().favoriteFoodCheapWeightExponent).favoriteId();
            Object tag = CobblemonFieldAccess.persistentData(pokemon);
            tag.getClass().getMethod("putString", String.class, String.class).invoke(tag, FAVORITE_KEY, selected);
            // Unlike favoriteFood, the reroll also records the value in the synchronized map, so
            // it immediately replaces any older synchronized value.
            SYNCHRONIZED_FAVORITES.put(uuid, selected);
            return selected;
        } catch (Throwable error) {
            FailureDiagnostics.warn("favorite-food-reroll", "Rerolling Favorite Food", error);
            return "";
        }
    }

    /**
     * Records a favorite pushed in by UUID string. A malformed or null UUID throws a
     * RuntimeException that is swallowed, which leaves the map unchanged. The value is not checked
     * here; favoriteFood ignores it unless it is an eligible choice.
     */
    public static void synchronizeFavorite(String pokemonUuid, String favorite) {
        try { SYNCHRONIZED_FAVORITES.put(UUID.fromString(pokemonUuid), normalizeId(favorite)); }
        catch (RuntimeException ignored) { }
    }

    /**
     * Drops every synchronized favorite, so favorites come only from each Pokemon's persistent
     * data until new ones are synchronized.
     */
    public static void clearTransientState() {
        SYNCHRONIZED_FAVORITES.clear();
    }

    /**
     * Resolves the favorite id back to its FoodEntry among the current choices. Returns null when
     * there is no favorite or it is no longer listed.
     */
    public static FoodEntry favoriteEntry(Object pokemon) {
        String favorite = favoriteFood(pokemon);
        if (favorite.isBlank()) return null;
        try {
            return favoriteFoodChoices(pokemon).stream()
                    .filter(entry -> entry.favoriteId().equals(favorite)).findFirst().orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the entry for the offered stack when it is the Pokemon's favorite
     * berry, or an eligible food that satisfies the favorite food's tier.
     */
    public static FoodEntry favoriteMatch(Object pokemon, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        FoodEntry favorite = favoriteEntry(pokemon);
        // The item's toString() is normalized and used as the item id.
        String consumedId = normalizeId(stack.getItem().toString());
        try {
            // The favorite berry is accepted even when no type list contains it.
            if (consumedId.equals(favoriteBerry(pokemon))) {
                return new FoodEntry(consumedId, FAVORITE_BERRY_HUNGER, FAVORITE_BERRY_FRIENDSHIP, null);
            }
            // Eligible foods include berries, so a berry other than the favorite berry still has
            // to pass the tier check below.
            FoodEntry consumed = eligibleFoods(pokemon).stream()
                    .filter(entry -> entry.item.equals(consumedId)).findFirst().orElse(null);
            if (consumed == null) return null;
            // Example: with favorite cooked_rabbit, an offered rabbit_stew is returned, because
            // the rabbit_stew family lists cooked_rabbit. Raw rabbit has no family entry and is
            // rejected.
            boolean foodFamily = favorite != null && acceptsFavoriteFoodTier(favorite.item, consumedId);
            return foodFamily ? consumed : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static String favoriteBerry(Object pokemon) {
        try {
            // Returns "" when the types cannot be read.
            return favoriteBerryForTypes(CobblemonFieldAccess.types(pokemon));
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Only the first (primary) type decides. A null or empty list, a null primary, and types
     * without an entry all fall back to the normal berry.
     */
    public static String favoriteBerryForTypes(List<String> types) {
        if (types == null || types.isEmpty()) return FAVORITE_BERRIES_BY_TYPE.get("normal");
        String primary = types.getFirst() == null ? "normal" : types.getFirst().toLowerCase(Locale.ROOT);
        return FAVORITE_BERRIES_BY_TYPE.getOrDefault(primary, FAVORITE_BERRIES_BY_TYPE.get("normal"));
    }

    /**
     * Decides by the suffix of the path after the namespace. Ids such as sweet_berries and
     * glow_berries therefore count as berries and are left out of the favorite choices.
     * candied_berry is explicitly not a berry, so it can be a favorite.
     */
    public static boolean isBerryItem(String itemId) {
        String id = normalizeId(itemId);
        if ("cobblemon:candied_berry".equals(id)) return false;
        int separator = id.indexOf(':');
        String path = separator >= 0 ? id.substring(separator + 1) : id;
        return path.endsWith("_berry") || path.endsWith("_berries");
    }

    /**
     * Lists the prepared foods that also satisfy the favorite, sorted by id. Example: a potato
     * favorite gives baked_potato and leek_and_potato_stew; a favorite that appears in no family
     * gives an empty list.
     */
    public static List<String> favoriteFoodFamily(Object pokemon) {
        String favorite = favoriteFood(pokemon);
        if (favorite.isBlank()) return List.of();
        return FOOD_FAMILIES.entrySet().stream()
                .filter(entry -> entry.getValue().contains(favorite))
                .map(Map.Entry::getKey).sorted().toList();
    }

    /**
     * Accepts the favorite itself, or an offered food whose family lists it. The relation only
     * goes upward, so a raw item never stands in for its cooked favorite.
     */
    public static boolean acceptsFavoriteFoodTier(String favoriteId, String offeredId) {
        String favorite = normalizeId(favoriteId);
        String offered = normalizeId(offeredId);
        return favorite.equals(offered) || FOOD_FAMILIES.getOrDefault(offered, List.of()).contains(favorite);
    }

    /**
     * Uses fullness as a proxy for cost: cheaper foods get more weight, scaled
     * by the exponent, and the UUID picks one deterministically.
     */
    private static FoodEntry weightedFavorite(List<FoodEntry> choices, UUID uuid, double exponent) {
        // Highest fullness among the choices. The orElse only covers an empty list, which the
        // callers have already ruled out.
        int highestFullness = choices.stream().mapToInt(FoodEntry::fullness).max().orElse(1);
        double total = 0.0;
        double[] weights = new double[choices.size()];
        for (int i = 0; i < choices.size(); i++) {
            // A fullness below 1 is treated as 1 to avoid division by zero. Example with exponent
            // 1 and fullness values 8, 14 and 20: the weights are 2.5, about 1.43 and 1.0, for a
            // total of about 4.93, so the 8-fullness food wins about half of the rolls.
            double relativeCost = (double) highestFullness / Math.max(1, choices.get(i).fullness);
            // A negative exponent is clamped to zero, which gives every choice weight 1 and a
            // uniform pick.
            weights[i] = Math.pow(relativeCost, Math.max(0.0, exponent));
            total += weights[i];
        }
        // Both UUID halves feed the seed.
        long mixed = uuid.getMostSignificantBits() ^ Long.rotateLeft(uuid.getLeastSignificantBits(), 23);
        // The top 53 bits of the mixed value become a double in [0, 1), so the roll lands in [0,
        // total).
        double unit = (mix64(mixed) >>> 11) * (1.0 / (1L << 53));
        double roll = unit * total;
        // Walks the cumulative weights. The choices arrive sorted by item id, so the same UUID and
        // diet always select the same entry.
        for (int i = 0; i < choices.size(); i++) {
            roll -= weights[i];
            if (roll <= 0.0) return choices.get(i);
        }
        // Reached only when rounding leaves the roll slightly above zero after the last
        // subtraction.
        return choices.get(choices.size() - 1);
    }

    /**
     * Xor-shift and multiply rounds spread the input bits across the whole result, so UUIDs that
     * differ in only a few bits still give unrelated rolls.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    /**
     * acceptsFavoriteFoodTier looks up just one level, so every food further down a chain must be
     * listed explicitly, as rabbit_stew does with both cooked_rabbit and rabbit.
     */
    private static Map<String, List<String>> foodFamilies() {
        Map<String, List<String>> result = new HashMap<>();
        result.put("minecraft:rabbit_stew", List.of("minecraft:cooked_rabbit", "minecraft:rabbit"));
        result.put("minecraft:cooked_rabbit", List.of("minecraft:rabbit"));
        result.put("minecraft:cooked_beef", List.of("minecraft:beef"));
        result.put("minecraft:cooked_porkchop", List.of("minecraft:porkchop"));
        result.put("minecraft:cooked_chicken", List.of("minecraft:chicken"));
        result.put("minecraft:cooked_mutton", List.of("minecraft:mutton"));
        result.put("minecraft:cooked_cod", List.of("minecraft:cod"));
        result.put("minecraft:cooked_salmon", List.of("minecraft:salmon"));
        result.put("minecraft:baked_potato", List.of("minecraft:potato"));
        result.put("minecraft:bread", List.of("minecraft:wheat"));
        result.put("minecraft:beetroot_soup", List.of("minecraft:beetroot"));
        result.put("minecraft:pumpkin_pie", List.of("minecraft:pumpkin"));
        result.put("minecraft:golden_carrot", List.of("minecraft:carrot"));
        result.put("minecraft:golden_apple", List.of("minecraft:apple"));
        result.put("minecraft:enchanted_golden_apple", List.of("minecraft:golden_apple", "minecraft:apple"));
        result.put("cobblemon:roasted_leek", List.of("cobblemon:medicinal_leek"));
        result.put("cobblemon:vivichoke_dip", List.of("cobblemon:vivichoke"));
        result.put("cobblemon:leek_and_potato_stew", List.of(
                "cobblemon:roasted_leek", "cobblemon:medicinal_leek",
                "minecraft:baked_potato", "minecraft:potato"));
        return Map.copyOf(result);
    }

    /**
     * Map.copyOf drops the insertion order, which is fine because the map is only used for lookups
     * by type. Normal and fighting share a berry, as do grass and rock.
     */
    private static Map<String, String> favoriteBerriesByType() {
        Map<String, String> result = new LinkedHashMap<>();
        result.put("normal", "cobblemon:pomeg_berry");
        result.put("fire", "cobblemon:spelon_berry");
        result.put("water", "cobblemon:pamtre_berry");
        result.put("electric", "cobblemon:tamato_berry");
        result.put("grass", "cobblemon:durin_berry");
        result.put("fighting", "cobblemon:pomeg_berry");
        result.put("poison", "cobblemon:hondew_berry");
        result.put("ground", "cobblemon:qualot_berry");
        result.put("flying", "cobblemon:grepa_berry");
        result.put("bug", "cobblemon:kelpsy_berry");
        result.put("rock", "cobblemon:durin_berry");
        result.put("fairy", "cobblemon:watmel_berry");
        result.put("dark", "cobblemon:custap_berry");
        result.put("steel", "cobblemon:ganlon_berry");
        result.put("dragon", "cobblemon:liechi_berry");
        result.put("ghost", "cobblemon:rowap_berry");
        result.put("psychic", "cobblemon:petaya_berry");
        result.put("ice", "cobblemon:apicot_berry");
        return Map.copyOf(result);
    }

    /**
     * Returns how many feeds are left in the current window, or maximum when no window is active
     * or the data can't be read. Example: with maximum 5, windowTicks 24000, and a window started
     * at tick 1000 with count 3, tick 20000 gives 2. At tick 25000, the 24000 elapsed ticks close
     * the window and it gives 5.
     */
    public static int remainingFeeds(Object pokemon, long gameTime, int maximum, long windowTicks) {
        try {
            Object tag = CobblemonFieldAccess.persistentData(pokemon);
            long started = ((Number) tag.getClass().getMethod("getLong", String.class)
                    .invoke(tag, FEED_WINDOW_KEY)).longValue();
            int count = Math.max(0, ((Number) tag.getClass().getMethod("getInt", String.class)
                    .invoke(tag, FEED_COUNT_KEY)).intValue());
            // A start at or below zero means no window was recorded. A game time before the start
            // also counts as expired, and windowTicks is treated as at least 1. This condition
            // must stay identical to the one in recordFeed.
            if (started <= 0L || gameTime - started >= Math.max(1L, windowTicks) || gameTime < started) return maximum;
            // Never negative, even when the stored count is above a lowered maximum.
            return Math.max(0, maximum - count);
        } catch (Throwable ignored) {
            return maximum;
        }
    }

    /**
     * Counts one feed and opens a new window at gameTime when the old one has expired or none
     * exists. A failure is only logged, so a failed write uses up no feed.
     */
    public static void recordFeed(Object pokemon, long gameTime, long windowTicks) {
        try {
            Object tag = CobblemonFieldAccess.persistentData(pokemon);
            long started = ((Number) tag.getClass().getMethod("getLong", String.class)
                    .invoke(tag, FEED_WINDOW_KEY)).longValue();
            int count = Math.max(0, ((Number) tag.getClass().getMethod("getInt", String.class)
                    .invoke(tag, FEED_COUNT_KEY)).intValue());
            // Example: with a window started at tick 1000 and windowTicks 24000, a feed at tick
            // 25000 moves the start to 25000 and resets the count, so it is stored as 1.
            if (started <= 0L || gameTime - started >= Math.max(1L, windowTicks) || gameTime < started) {
                started = gameTime;
                count = 0;
            }
            tag.getClass().getMethod("putLong", String.class, long.class).invoke(tag, FEED_WINDOW_KEY, started);
            // Stops at Integer.MAX_VALUE instead of wrapping to a negative count.
            tag.getClass().getMethod("putInt", String.class, int.class)
                    .invoke(tag, FEED_COUNT_KEY, count == Integer.MAX_VALUE ? count : count + 1);
        } catch (Throwable error) {
            FailureDiagnostics.warn("feeding-window-write", "Recording the feeding limit window", error);
        }
    }

    /**
     * Builds a readable name from an item id. Example: "minecraft:cooked_beef@quality:2" loses the
     * quality suffix and the namespace and becomes "Cooked Beef". A null or empty id gives "None".
     */
    public static String displayName(String itemId) {
        String id = normalizeId(itemId);
        int qualityAt = id.indexOf("@quality:");
        if (qualityAt >= 0) id = id.substring(0, qualityAt);
        int colon = id.indexOf(':');
        String name = colon >= 0 ? id.substring(colon + 1) : id;
        String[] words = name.replace('_', ' ').split(" ");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            // Skips the empty pieces that consecutive underscores produce.
            if (word.isBlank()) continue;
            if (!result.isEmpty()) result.append(' ');
            result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return result.isEmpty() ? "None" : result.toString();
    }

    /**
     * Merges the lists of all the Pokemon's types and keeps the first entry for each item, so the
     * nutrition kept for a shared food follows the type order. Sorting by item id makes the list
     * order independent of the type order.
     */
    private static List<FoodEntry> eligibleFoods(Object pokemon) throws Exception {
        Map<String, FoodEntry> unique = new LinkedHashMap<>();
        for (String type : CobblemonFieldAccess.types(pokemon)) {
            for (FoodEntry entry : foods.getOrDefault(type, List.of())) {
                unique.putIfAbsent(entry.favoriteId(), entry);
            }
        }
        List<FoodEntry> choices = new ArrayList<>(unique.values());
        choices.sort(Comparator.comparing(FoodEntry::item));
        return choices;
    }

    /**
     * The favorite pool: the eligible foods without berries.
     */
    private static List<FoodEntry> favoriteFoodChoices(Object pokemon) throws Exception {
        return eligibleFoods(pokemon).stream().filter(entry -> !isBerryItem(entry.item)).toList();
    }

    /**
     * Null becomes "", so callers can compare ids without null checks.
     */
    private static String normalizeId(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Each spec reads "item|fullness|friendship", with an optional fourth field stored as the
     * entry's container. Insertion order fixes the order in which reload processes the types.
     */
    private static Map<String, List<FoodEntry>> defaults() {
        Map<String, List<FoodEntry>> result = new LinkedHashMap<>();
        result.put("normal", list("minecraft:apple|8|1", "minecraft:wheat|8|1", "minecraft:potato|8|1",
                "minecraft:carrot|8|1", "minecraft:beetroot|8|1", "minecraft:pumpkin|8|1",
                "minecraft:melon_slice|8|1", "minecraft:beef|8|1", "minecraft:porkchop|8|1",
                "minecraft:chicken|8|1", "minecraft:mutton|8|1", "minecraft:rabbit|8|1",
                "minecraft:cod|8|1", "minecraft:salmon|8|1", "minecraft:tropical_fish|8|1",
                "minecraft:bread|14|2", "minecraft:baked_potato|14|2", "minecraft:beetroot_soup|14|2",
                "minecraft:melon|14|2", "minecraft:cooked_beef|14|2", "minecraft:cooked_porkchop|14|2",
                "minecraft:cooked_chicken|14|2", "minecraft:cooked_mutton|14|2", "minecraft:cooked_rabbit|14|2",
                "minecraft:cooked_cod|14|2", "minecraft:cooked_salmon|14|2", "cobblemon:moomoo_milk|14|2",
                "minecraft:golden_apple|20|3", "minecraft:enchanted_golden_apple|20|3",
                "minecraft:golden_carrot|20|3", "minecraft:pumpkin_pie|20|3", "minecraft:cake|20|3",
                "minecraft:rabbit_stew|20|3", "cobblemon:casteliacone|20|3", "cobblemon:big_malasada|20|3",
                "cobblemon:poke_cake|20|3", "cobblemon:chilan_berry|20|3"));
        result.put("fire", list("minecraft:coal|8|1", "minecraft:charcoal|8|1", "minecraft:potato|8|1",
                "minecraft:beef|8|1", "minecraft:porkchop|8|1", "minecraft:chicken|8|1", "minecraft:mutton|8|1",
                "minecraft:rabbit|8|1", "cobblemon:medicinal_leek|8|1", "minecraft:blaze_powder|8|1",
                "minecraft:coal_block|14|2", "minecraft:baked_potato|14|2", "minecraft:cooked_beef|14|2",
                "minecraft:cooked_porkchop|14|2", "minecraft:cooked_chicken|14|2", "minecraft:cooked_mutton|14|2",
                "minecraft:cooked_rabbit|14|2", "cobblemon:roasted_leek|14|2", "minecraft:blaze_rod|14|2",
                "minecraft:magma_cream|14|2", "cobblemon:leek_and_potato_stew|20|3", "minecraft:magma_block|20|3",
                "minecraft:fire_charge|20|3", "cobblemon:lava_cookie|20|3", "cobblemon:fire_stone|20|3",
                "cobblemon:fire_gem|20|3", "cobblemon:flame_orb|20|3", "cobblemon:occa_berry|20|3"));
        result.put("water", list("minecraft:cod|8|1", "minecraft:salmon|8|1", "minecraft:tropical_fish|8|1",
                "minecraft:pufferfish|8|1", "minecraft:kelp|8|1", "minecraft:melon_slice|8|1",
                "minecraft:cooked_cod|14|2", "minecraft:cooked_salmon|14|2", "minecraft:dried_kelp|14|2",
                "minecraft:melon|14|2", "minecraft:prismarine_shard|14|2", "minecraft:dried_kelp_block|20|3",
                "minecraft:prismarine_crystals|20|3", "minecraft:sea_lantern|20|3",
                "cobblemon:smoked_tail_curry|20|3", "cobblemon:water_stone|20|3",
                "cobblemon:mystic_water|20|3", "cobblemon:water_gem|20|3", "cobblemon:passho_berry|20|3"));
        result.put("electric", list("minecraft:redstone|8|1", "minecraft:glowstone_dust|8|1",
                "minecraft:raw_copper|8|1", "minecraft:glow_berries|8|1", "minecraft:redstone_block|14|2",
                "minecraft:glowstone|14|2", "minecraft:copper_ingot|14|2",
                "minecraft:honey_bottle|14|2|minecraft:glass_bottle", "minecraft:copper_block|20|3",
                "minecraft:lightning_rod|20|3", "cobblemon:thunder_stone|20|3", "cobblemon:electric_gem|20|3",
                "cobblemon:magnet|20|3", "cobblemon:electirizer|20|3", "cobblemon:light_ball|20|3",
                "cobblemon:wacan_berry|20|3"));
        result.put("grass", list("minecraft:wheat_seeds|8|1", "minecraft:pumpkin_seeds|8|1",
                "minecraft:melon_seeds|8|1", "minecraft:beetroot_seeds|8|1", "minecraft:apple|8|1",
                "minecraft:carrot|8|1", "minecraft:potato|8|1", "minecraft:beetroot|8|1",
                "minecraft:melon_slice|8|1", "minecraft:sweet_berries|8|1", "cobblemon:medicinal_leek|8|1",
                "cobblemon:vivichoke|8|1", "minecraft:bamboo|8|1", "minecraft:moss_block|8|1",
                "minecraft:vine|8|1", "minecraft:wheat|14|2", "minecraft:melon|14|2",
                "minecraft:baked_potato|14|2", "minecraft:beetroot_soup|14|2", "cobblemon:roasted_leek|14|2",
                "cobblemon:vivichoke_dip|14|2", "cobblemon:hearty_grains|14|2", "minecraft:bread|20|3",
                "minecraft:golden_carrot|20|3", "minecraft:golden_apple|20|3", "minecraft:pumpkin_pie|20|3",
                "cobblemon:leek_and_potato_stew|20|3", "cobblemon:hearty_grain_bale|20|3",
                "cobblemon:leaf_stone|20|3", "cobblemon:miracle_seed|20|3", "cobblemon:grass_gem|20|3",
                "cobblemon:rindo_berry|20|3"));
        result.put("ice", list("minecraft:snowball|8|1", "minecraft:ice|8|1", "minecraft:cod|8|1",
                "minecraft:salmon|8|1", "minecraft:tropical_fish|8|1", "cobblemon:moomoo_milk|8|1",
                "minecraft:snow_block|14|2", "minecraft:packed_ice|14|2", "cobblemon:casteliacone|14|2",
                "minecraft:blue_ice|20|3", "cobblemon:ice_stone|20|3", "cobblemon:never_melt_ice|20|3",
                "cobblemon:ice_gem|20|3", "cobblemon:icy_rock|20|3", "cobblemon:yache_berry|20|3"));
        result.put("fighting", list("minecraft:beef|8|1", "minecraft:porkchop|8|1", "minecraft:chicken|8|1",
                "minecraft:mutton|8|1", "minecraft:rabbit|8|1", "minecraft:egg|8|1", "minecraft:wheat|8|1",
                "minecraft:cooked_beef|14|2", "minecraft:cooked_porkchop|14|2", "minecraft:cooked_chicken|14|2",
                "minecraft:cooked_mutton|14|2", "minecraft:cooked_rabbit|14|2", "minecraft:bread|14|2",
                "cobblemon:hearty_grains|14|2", "minecraft:rabbit_stew|20|3", "cobblemon:ponigiri|20|3",
                "cobblemon:big_malasada|20|3", "cobblemon:protein|20|3", "cobblemon:black_belt|20|3",
                "cobblemon:muscle_band|20|3", "cobblemon:fighting_gem|20|3", "cobblemon:chople_berry|20|3"));
        result.put("poison", list("minecraft:spider_eye|8|1", "minecraft:rotten_flesh|8|1",
                "minecraft:potato|8|1", "minecraft:nether_wart|8|1", "minecraft:brown_mushroom|8|1",
                "minecraft:red_mushroom|8|1", "minecraft:pufferfish|8|1",
                "minecraft:fermented_spider_eye|14|2", "minecraft:baked_potato|14|2",
                "minecraft:suspicious_stew|14|2", "minecraft:nether_wart_block|14|2",
                "minecraft:poisonous_potato|20|3", "cobblemon:black_sludge|20|3",
                "cobblemon:toxic_orb|20|3", "cobblemon:poison_barb|20|3", "cobblemon:poison_gem|20|3",
                "cobblemon:kebia_berry|20|3"));
        result.put("ground", list("minecraft:dirt|8|1", "minecraft:coarse_dirt|8|1", "minecraft:rooted_dirt|8|1",
                "minecraft:sand|8|1", "minecraft:red_sand|8|1", "minecraft:gravel|8|1",
                "minecraft:clay_ball|8|1", "minecraft:potato|8|1", "minecraft:carrot|8|1",
                "minecraft:beetroot|8|1", "minecraft:mud|14|2", "minecraft:sandstone|14|2",
                "minecraft:red_sandstone|14|2", "minecraft:clay|14|2", "minecraft:flint|14|2",
                "minecraft:baked_potato|14|2", "minecraft:golden_carrot|14|2",
                "minecraft:beetroot_soup|14|2", "minecraft:packed_mud|20|3",
                "minecraft:smooth_sandstone|20|3", "minecraft:smooth_red_sandstone|20|3",
                "minecraft:terracotta|20|3", "cobblemon:ground_gem|20|3", "cobblemon:soft_sand|20|3",
                "cobblemon:smooth_rock|20|3", "cobblemon:shuca_berry|20|3"));
        result.put("flying", list("minecraft:wheat_seeds|8|1", "minecraft:pumpkin_seeds|8|1",
                "minecraft:melon_seeds|8|1", "minecraft:beetroot_seeds|8|1", "minecraft:rabbit|8|1",
                "minecraft:chicken|8|1", "minecraft:cod|8|1", "minecraft:salmon|8|1",
                "minecraft:tropical_fish|8|1", "minecraft:egg|8|1", "minecraft:sweet_berries|8|1",
                "minecraft:wheat|14|2", "cobblemon:hearty_grains|14|2", "minecraft:cooked_rabbit|14|2",
                "minecraft:cooked_chicken|14|2", "minecraft:cooked_cod|14|2", "minecraft:cooked_salmon|14|2",
                "minecraft:rabbit_stew|20|3", "minecraft:bread|20|3", "cobblemon:ponigiri|20|3",
                "cobblemon:sharp_beak|20|3", "cobblemon:flying_gem|20|3", "cobblemon:float_stone|20|3",
                "cobblemon:coba_berry|20|3"));
        result.put("psychic", list("minecraft:amethyst_shard|8|1", "minecraft:sculk_vein|8|1",
                "minecraft:chorus_fruit|8|1", "minecraft:ender_pearl|8|1", "minecraft:lapis_lazuli|8|1",
                "minecraft:glow_berries|8|1", "minecraft:amethyst_block|14|2", "minecraft:sculk|14|2",
                "minecraft:popped_chorus_fruit|14|2", "minecraft:ender_eye|14|2",
                "minecraft:lapis_block|14|2", "minecraft:amethyst_cluster|20|3",
                "minecraft:sculk_sensor|20|3", "minecraft:calibrated_sculk_sensor|20|3",
                "minecraft:echo_shard|20|3", "cobblemon:psychic_gem|20|3",
                "cobblemon:twisted_spoon|20|3", "cobblemon:dawn_stone|20|3",
                "cobblemon:payapa_berry|20|3"));
        result.put("bug", list("minecraft:oak_leaves|8|1", "minecraft:oak_sapling|8|1",
                "minecraft:dandelion|8|1", "minecraft:moss_block|8|1", "minecraft:vine|8|1",
                "minecraft:bamboo|8|1", "minecraft:brown_mushroom|8|1", "minecraft:red_mushroom|8|1",
                "minecraft:sweet_berries|8|1", "minecraft:honeycomb|8|1", "cobblemon:red_apricorn|8|1",
                "cobblemon:vivichoke|8|1", "minecraft:mushroom_stew|14|2",
                "minecraft:honey_bottle|14|2|minecraft:glass_bottle", "cobblemon:candied_berry|14|2",
                "cobblemon:hearty_grains|14|2", "minecraft:brown_mushroom_block|20|3",
                "minecraft:red_mushroom_block|20|3", "minecraft:honey_block|20|3",
                "cobblemon:bug_gem|20|3", "cobblemon:silver_powder|20|3", "cobblemon:shed_shell|20|3",
                "cobblemon:tanga_berry|20|3"));
        result.put("rock", list("minecraft:cobblestone|8|1", "minecraft:cobbled_deepslate|8|1",
                "minecraft:blackstone|8|1", "minecraft:granite|8|1", "minecraft:diorite|8|1",
                "minecraft:andesite|8|1", "minecraft:tuff|8|1", "minecraft:calcite|8|1",
                "minecraft:flint|8|1", "cobblemon:tumblestone|8|1",
                "cobblemon:black_tumblestone|8|1", "cobblemon:sky_tumblestone|8|1",
                "minecraft:amethyst_shard|8|1", "minecraft:quartz|8|1",
                "minecraft:stone|14|2", "minecraft:deepslate|14|2", "minecraft:polished_blackstone|14|2",
                "cobblemon:tumblestone_cluster|14|2", "cobblemon:black_tumblestone_cluster|14|2",
                "cobblemon:sky_tumblestone_cluster|14|2", "minecraft:amethyst_block|14|2",
                "minecraft:quartz_block|14|2", "minecraft:smooth_stone|20|3", "minecraft:polished_deepslate|20|3",
                "minecraft:gilded_blackstone|20|3", "cobblemon:tumblestone_block|20|3",
                "cobblemon:black_tumblestone_block|20|3", "cobblemon:sky_tumblestone_block|20|3",
                "minecraft:amethyst_cluster|20|3", "minecraft:smooth_quartz|20|3",
                "cobblemon:rock_gem|20|3", "cobblemon:hard_stone|20|3", "cobblemon:everstone|20|3",
                "cobblemon:kings_rock|20|3", "cobblemon:charti_berry|20|3"));
        result.put("ghost", list("minecraft:soul_sand|8|1", "minecraft:soul_soil|8|1",
                "minecraft:sculk_vein|8|1", "minecraft:rotten_flesh|8|1", "minecraft:bone|8|1",
                "minecraft:chorus_fruit|8|1", "minecraft:ender_pearl|8|1", "minecraft:sculk|14|2",
                "minecraft:popped_chorus_fruit|14|2", "minecraft:ender_eye|14|2",
                "minecraft:phantom_membrane|14|2", "cobblemon:sinister_tea|14|2",
                "minecraft:soul_torch|14|2", "minecraft:sculk_catalyst|20|3",
                "minecraft:sculk_shrieker|20|3", "minecraft:ghast_tear|20|3",
                "minecraft:soul_lantern|20|3", "cobblemon:reaper_cloth|20|3",
                "cobblemon:dusk_stone|20|3", "cobblemon:ghost_gem|20|3", "cobblemon:kasib_berry|20|3"));
        result.put("dragon", list("minecraft:beef|8|1", "minecraft:porkchop|8|1", "minecraft:chicken|8|1",
                "minecraft:mutton|8|1", "minecraft:rabbit|8|1", "minecraft:apple|8|1",
                "minecraft:gold_nugget|8|1", "minecraft:cooked_beef|14|2", "minecraft:cooked_porkchop|14|2",
                "minecraft:cooked_chicken|14|2", "minecraft:cooked_mutton|14|2",
                "minecraft:cooked_rabbit|14|2", "minecraft:golden_apple|14|2",
                "minecraft:gold_ingot|14|2", "minecraft:emerald|14|2", "minecraft:diamond|14|2",
                "minecraft:enchanted_golden_apple|20|3", "minecraft:gold_block|20|3",
                "minecraft:emerald_block|20|3", "minecraft:diamond_block|20|3",
                "cobblemon:dragon_fang|20|3", "cobblemon:dragon_scale|20|3",
                "cobblemon:dragon_gem|20|3", "cobblemon:haban_berry|20|3"));
        result.put("dark", list("minecraft:spider_eye|8|1", "minecraft:rotten_flesh|8|1",
                "minecraft:rabbit|8|1", "minecraft:chicken|8|1", "minecraft:cocoa_beans|8|1",
                "minecraft:nether_wart|8|1", "minecraft:crimson_fungus|8|1", "minecraft:warped_fungus|8|1",
                "minecraft:fermented_spider_eye|14|2", "minecraft:cookie|14|2", "minecraft:cooked_rabbit|14|2",
                "minecraft:cooked_chicken|14|2", "cobblemon:sinister_tea|14|2",
                "cobblemon:dusk_stone|20|3", "cobblemon:black_glasses|20|3",
                "cobblemon:dark_gem|20|3", "cobblemon:covert_cloak|20|3",
                "cobblemon:smoked_tail_curry|20|3", "cobblemon:colbur_berry|20|3"));
        result.put("steel", list("minecraft:iron_nugget|8|1", "minecraft:gold_nugget|8|1",
                "minecraft:raw_copper|8|1", "minecraft:netherite_scrap|8|1",
                "minecraft:iron_ingot|14|2", "minecraft:gold_ingot|14|2", "minecraft:copper_ingot|14|2",
                "minecraft:netherite_ingot|14|2", "minecraft:iron_block|20|3", "minecraft:gold_block|20|3",
                "minecraft:copper_block|20|3", "minecraft:netherite_block|20|3",
                "cobblemon:metal_coat|20|3", "cobblemon:protector|20|3", "cobblemon:steel_gem|20|3",
                "cobblemon:babiri_berry|20|3"));
        result.put("fairy", list("minecraft:sugar|8|1", "minecraft:sweet_berries|8|1",
                "minecraft:apple|8|1", "minecraft:dandelion|8|1", "minecraft:poppy|8|1",
                "minecraft:honeycomb|8|1", "minecraft:milk_bucket|8|1|minecraft:bucket",
                "minecraft:cookie|14|2", "cobblemon:candied_berry|14|2", "cobblemon:candied_apple|14|2",
                "minecraft:golden_apple|14|2", "minecraft:honey_bottle|14|2|minecraft:glass_bottle",
                "cobblemon:moomoo_milk|14|2", "minecraft:cake|20|3",
                "minecraft:enchanted_golden_apple|20|3", "minecraft:honey_block|20|3",
                "cobblemon:casteliacone|20|3", "cobblemon:big_malasada|20|3",
                "cobblemon:shiny_stone|20|3", "cobblemon:whipped_dream|20|3",
                "cobblemon:sachet|20|3", "cobblemon:fairy_gem|20|3",
                "cobblemon:strawberry_sweet|20|3", "cobblemon:roseli_berry|20|3"));
        return result;
    }

    /**
     * Upgrades entries still at the generic 10 fullness and 1 friendship to the default's values
     * when the default differs. Any other values are kept as a user choice. Example: a normal-file
     * entry apple at 10/1 becomes 8/1 and keeps a user-set container. Null or itemless entries and
     * items missing from defaults pass through unchanged, and ids are normalized on both sides
     * before lookup.
     */
    private static List<FoodEntry> migrateGenericNutrition(List<FoodEntry> existing, List<FoodEntry> defaults) {
        if (existing == null) return new ArrayList<>(defaults);
        Map<String, FoodEntry> desired = new HashMap<>();
        for (FoodEntry entry : defaults) desired.put(normalizeId(entry.item), entry);
        List<FoodEntry> migrated = new ArrayList<>(existing.size());
        for (FoodEntry entry : existing) {
            if (entry == null || entry.item == null) {
                migrated.add(entry);
                continue;
            }
            FoodEntry replacement = desired.get(normalizeId(entry.item));
            if (replacement == null || entry.fullness != 10 || entry.friendship != 1
                    || (replacement.fullness == 10 && replacement.friendship == 1)) {
                migrated.add(entry);
                continue;
            }
            migrated.add(new FoodEntry(entry.item, replacement.fullness, replacement.friendship,
                    entry.container == null ? replacement.container : entry.container));
        }
        return migrated;
    }

    /**
     * Forces stock fullness and friendship onto each entry whose item exactly matches a default,
     * keeping the user's container when one is set. Duplicate items collapse to their first
     * occurrence, null entries are dropped, and custom items are kept as they are. Unlike
     * migrateGenericNutrition, it matches on the raw item string without normalizing case or
     * whitespace.
     */
    private static List<FoodEntry> applyStockNutrition(List<FoodEntry> existing, List<FoodEntry> defaults) {
        if (existing == null) return new ArrayList<>(defaults);
        Map<String, FoodEntry> desired = new LinkedHashMap<>();
        for (FoodEntry entry : defaults) desired.put(entry.favoriteId(), entry);
        Map<String, FoodEntry> result = new LinkedHashMap<>();
        Set<String> found = new HashSet<>();
        for (FoodEntry entry : existing) {
            FoodEntry stock = entry == null ? null : desired.get(entry.favoriteId());
            if (entry == null) continue;
            found.add(entry.favoriteId());
            result.putIfAbsent(entry.favoriteId(), stock == null ? entry : new FoodEntry(
                    entry.item, stock.fullness, stock.friendship,
                    entry.container == null ? stock.container : entry.container));
        }
        // Defaults missing from the file are appended after the existing entries, in defaults
        // order.
        for (FoodEntry stock : defaults) {
            if (!found.contains(stock.favoriteId())) result.put(stock.favoriteId(), stock);
        }
        return new ArrayList<>(result.values());
    }

    /**
     * Appends only the listed defaults whose item is absent and leaves everything else untouched;
     * a null list starts out empty. itemIds are compared against each default's raw item.
     */
    private static List<FoodEntry> addMissingEntries(List<FoodEntry> existing, List<FoodEntry> defaults,
            Set<String> itemIds) {
        List<FoodEntry> result = existing == null ? new ArrayList<>() : new ArrayList<>(existing);
        Set<String> found = new HashSet<>();
        for (FoodEntry entry : result) {
            if (entry != null) {
                found.add(entry.favoriteId());
            }
        }
        for (FoodEntry entry : defaults) {
            if (itemIds.contains(entry.item) && !found.contains(entry.favoriteId())) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Splits each spec on a literal '|', escaped because split takes a regex. Missing fields
     * default to 10 fullness, 1 friendship and no container, and a non-numeric field throws
     * NumberFormatException.
     */
    private static List<FoodEntry> list(String... specifications) {
        List<FoodEntry> result = new ArrayList<>();
        for (String specification : specifications) {
            String[] parts = specification.split("\\|");
            result.add(new FoodEntry(parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : 10,
                    parts.length > 2 ? Integer.parseInt(parts[2]) : 1,
                    parts.length > 3 && !parts[3].isBlank() ? parts[3] : null));
        }
        return result;
    }

    /**
     * One diet line as stored in JSON. Values read from files stay un-normalized until reload
     * applies normalized().
     */
    public record FoodEntry(String item, int fullness, int friendship, String container) {
        /**
         * Lowercases and trims the ids, clamps negative numbers to zero and turns a blank
         * container into null.
         */
        FoodEntry normalized() {
            return new FoodEntry(normalizeId(item), Math.max(0, fullness), Math.max(0, friendship),
                    container == null || container.isBlank() ? null : normalizeId(container));
        }

        /**
         * Key used to deduplicate entries and to compare against stored favorites; it is the item
         * id unchanged.
         */
        String favoriteId() {
            return item;
        }
    }

}

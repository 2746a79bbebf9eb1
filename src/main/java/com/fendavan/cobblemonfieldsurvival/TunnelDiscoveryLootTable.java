/*
 * Decides what item, if any, a player digs up while tunnelling, using a JSON config file that it
 * creates, patches in place with regex rewrites and parses with regexes rather than a JSON parser.
 * roll() calls settings(), which calls ensureDefaultFile() on every call and then re-parses only
 * when the file's modification time differs from the one stored in the volatile fields. A roll
 * passes through a multi-block cycle gate, independent rare-item draws, a power-scaled discovery
 * chance, and finally a weighted pick among entries of one rarity tier capped by depth and
 * dimension. reload() clears the stored time and Settings so the next settings() call parses
 * again.
 */
package com.fendavan.cobblemonfieldsurvival;

import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelCapabilityService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public final class TunnelDiscoveryLootTable {
    private static final String FILE = "cobblemonfieldsurvival-tunnel-discoveries.json";
    /**
     * Group 1 is the item id and group 2 is the rest of the object up to its closing brace; the
     * brace exclusion means an object must have "item" as its first key and contain no nested
     * object to match, and it matches such objects anywhere in the text.
     */
    private static final Pattern ENTRY = Pattern.compile("\\{\\s*\\\"item\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"([^{}]*)}", Pattern.DOTALL);
    /**
     * Modification time of the file the cached Settings came from; Long.MIN_VALUE never equals a
     * real time, so it forces the next settings() call to re-parse.
     */
    private static volatile long modified = Long.MIN_VALUE;
    private static volatile Settings cached;

    public static void reload() { modified = Long.MIN_VALUE; cached = null; LootConfigCache.invalidate(path()); }

    /**
     * rarity is a display label such as "Rare" or "Legendary Temper Pill", not the numeric tier.
     */
    public record Result(ItemStack stack, String rarity) {}
    /**
     * After parsing, weight is held in 1..1,000,000 and rarity in 0..3.
     */
    private record Entry(String item, int weight, int rarity, String dimension) {}
    private record Settings(double baseChance, double maximumChance, double goldenChance, double fossilChance, double typeGemChance, double temperPillChance, double friendshipPillChance, double cyclePenalty, double cycleMinimumMultiplier, int uncommonY, int rareY, int ultraY, List<Entry> entries) {}

    /**
     * Each call rereads the whole file, so it runs on every roll; the file is written back only if
     * a rewrite changed the text.
     */
    public static void ensureDefaultFile() {
        try {
            Path path = path(); Files.createDirectories(path.getParent());
            if (!Files.exists(path)) Files.writeString(path, defaults(), StandardCharsets.UTF_8);
            else {
                String existing = Files.readString(path, StandardCharsets.UTF_8), original = existing;
                // The replacement also resets golden_cap_chance to 0.00025; this must run before
                // the next steps, which use the fossil_chance line as their anchor.
                if (!existing.contains("\"fossil_chance\"")) existing = existing.replaceFirst("\"golden_cap_chance\"\\s*:\\s*[0-9.]+\\s*,", "\"golden_cap_chance\": 0.00025,\n  \"fossil_chance\": 0.00050,");
                if (!existing.contains("\"temper_pill_chance\"")) existing = existing.replaceFirst("\"fossil_chance\"\\s*:\\s*[0-9.]+\\s*,", "$0\n  \"temper_pill_chance\": 0.00015,");
                if (!existing.contains("\"friendship_pill_chance\"")) existing = existing.replaceFirst("\"temper_pill_chance\"\\s*:\\s*[0-9.]+\\s*,", "$0\n  \"friendship_pill_chance\": 0.00100,");
                // Inserted directly after fossil_chance, so it lands before any temper_pill_chance
                // line added above.
                if (!existing.contains("\"type_gem_chance\"")) existing = existing.replaceFirst("\"fossil_chance\"\\s*:\\s*[0-9.]+\\s*,", "$0\n  \"type_gem_chance\": 0.00150,");
                // These five rewrites run unconditionally, so every call sets these keys back to
                // the fixed numbers whatever the file held.
                existing = existing.replaceFirst("\"base_discovery_chance\"\\s*:\\s*[0-9.]+", "\"base_discovery_chance\": 0.08");
                existing = existing.replaceFirst("\"temper_pill_chance\"\\s*:\\s*[0-9.]+", "\"temper_pill_chance\": 0.00015");
                existing = existing.replaceFirst("\"maximum_discovery_chance\"\\s*:\\s*[0-9.]+", "\"maximum_discovery_chance\": 0.16");
                existing = existing.replaceFirst("\"uncommon_max_y\"\\s*:\\s*-?[0-9]+", "\"uncommon_max_y\": 32");
                existing = existing.replaceFirst("\"ultra_rare_max_y\"\\s*:\\s*-?[0-9]+", "\"ultra_rare_max_y\": -41");
                // Needs the lapis entry in the compact no-space form with a trailing comma; any
                // other spacing leaves the amethyst entry out.
                if (!existing.contains("minecraft:amethyst_shard")) existing = existing.replaceFirst("(\\{\"item\":\"minecraft:lapis_lazuli\"[^}]*},)", "$1\n    {\"item\":\"minecraft:amethyst_shard\",\"weight\":10,\"rarity\":2,\"dimension\":\"overworld\"},");
                // The four candy entries are placed at the start of the entries array, keyed on
                // the pool entry's absence.
                if (!existing.contains("cobblemon:ultra_candy_pool")) existing = existing.replaceFirst("(\"entries\"\\s*:\\s*\\[)", "$1\n    {\"item\":\"cobblemon:exp_candy_xs\",\"weight\":5,\"rarity\":0,\"dimension\":\"any\"},\n    {\"item\":\"cobblemon:exp_candy_s\",\"weight\":4,\"rarity\":1,\"dimension\":\"any\"},\n    {\"item\":\"cobblemon:exp_candy_m\",\"weight\":2,\"rarity\":2,\"dimension\":\"any\"},\n    {\"item\":\"cobblemon:ultra_candy_pool\",\"weight\":2,\"rarity\":3,\"dimension\":\"any\"},");
                // (?m) lets ^ match each line start; the trailing \R means only a sherd entry
                // followed by a line break is removed.
                existing = existing.replaceAll("(?m)^\\s*,?\\s*\\{\"item\":\"cobblemon:[^\"]+_sherd\"[^}]*}\\s*,?\\s*\\R", "");
                if (!existing.contains("\"multi_block_cycle_penalty_per_extra_block\"")) existing = existing.replaceFirst("\"maximum_discovery_chance\"\\s*:\\s*[0-9.]+\\s*,", "$0\n  \"multi_block_cycle_penalty_per_extra_block\": 0.10,\n  \"multi_block_cycle_minimum_multiplier\": 0.50,");
                // Only an exact tumblestone entry with weight 16 is renamed to the pool, while the
                // black and sky tumblestone entries are removed whenever the pool id is absent.
                if (!existing.contains("cobblemon:tumblestone_pool")) { existing = existing.replace("{\"item\":\"cobblemon:tumblestone\",\"weight\":16,\"rarity\":0,\"dimension\":\"any\"}", "{\"item\":\"cobblemon:tumblestone_pool\",\"weight\":16,\"rarity\":0,\"dimension\":\"any\"}"); existing = existing.replaceAll("\\s*\\{\"item\":\"cobblemon:(black|sky)_tumblestone\"[^}]*}\\s*,?", ""); }
                // Runs on every call, so these three entries are always rewritten as rarity 3 with
                // these weights.
                existing = moveToUltraRare(existing, "cobblemon:hard_stone", 5); existing = moveToUltraRare(existing, "cobblemon:metal_coat", 4); existing = moveToUltraRare(existing, "cobblemon:smooth_rock", 3);
                // Resetting modified makes the next settings() call re-parse even if the file's
                // timestamp reads unchanged.
                if (!existing.equals(original)) { Files.writeString(path, existing, StandardCharsets.UTF_8); modified = Long.MIN_VALUE; }
            }
        } catch (Throwable error) { System.err.println("[Cobblemon Field Survival] Could not create Tunnel discovery table: " + error); }
    }

    /**
     * Removes every entry for the item, then inserts one rarity-3 "any" entry just before the
     * diamond entry; if no compact diamond entry exists, the item ends up absent from the table.
     */
    private static String moveToUltraRare(String json, String item, int weight) {
        // Quoting keeps the colon, underscore and any other characters of the id literal inside
        // the regex.
        String quoted = java.util.regex.Pattern.quote(item);
        String entryPattern = "\\s*\\{\\s*\\\"item\\\"\\s*:\\s*\\\"" + quoted + "\\\"[^}]*}\\s*,?";
        json = json.replaceAll(entryPattern, "");
        String entry = "    {\"item\":\"" + item + "\",\"weight\":" + weight + ",\"rarity\":3,\"dimension\":\"any\"},\n";
        int anchor = json.indexOf("{\"item\":\"minecraft:diamond\"");
        return anchor >= 0 ? json.substring(0, anchor) + entry + json.substring(anchor) : json;
    }

    /**
     * Plain substring tests with exclusions first, e.g. "minecraft:sandstone" contains "stone" but
     * is rejected for "sand", while "minecraft:cobblestone" passes.
     */
    public static boolean eligibleHost(String id) {
        return id != null && !id.contains("dirt") && !id.contains("grass") && !id.contains("sand") && !id.contains("gravel") && !id.contains("clay")
                && (id.contains("stone") || id.contains("deepslate") || id.contains("tuff") || id.contains("andesite") || id.contains("diorite") || id.contains("granite") || id.contains("basalt") || id.contains("netherrack") || id.contains("end_stone"));
    }

    /**
     * Returns null whenever nothing is found; every random draw is independent.
     */
    public static Result roll(double power, ServerLevel level, BlockPos pos, int blocksPerCycle) {
        Settings settings = settings();
        // This check comes before any random draw, so a true result ends the roll with no chance
        // of a find.
        if (PlacedDiscoveryBlockData.consumeStone(level, pos)) return null;
        double cycleMultiplier = TunnelCapabilityService.discoveryMultiplier(blocksPerCycle, settings.cyclePenalty, settings.cycleMinimumMultiplier);
        // The multiplier is used as a pass probability, e.g. 0.7 ends 30% of rolls here.
        if (ThreadLocalRandom.current().nextDouble() >= cycleMultiplier) return null;
        // The pill and gem draws bypass the power-based chance; an unregistered item gives an
        // empty stack and falls through to the next check instead of ending the roll.
        if (ThreadLocalRandom.current().nextDouble() < settings.temperPillChance) { ItemStack pill = stack("cobblemonfieldsurvival:temper_pill"); if (!pill.isEmpty()) return new Result(pill, "Legendary Temper Pill"); }
        if (ThreadLocalRandom.current().nextDouble() < settings.friendshipPillChance) { ItemStack pill = stack("cobblemonfieldsurvival:friendship_pill"); if (!pill.isEmpty()) return new Result(pill, "Rare Friendship Pill"); }
        if (ThreadLocalRandom.current().nextDouble() < settings.typeGemChance) { ItemStack gem = SharedRareLoot.typeGem(); if (!gem.isEmpty()) return new Result(gem, "Ultra-rare Type Gem"); }
        // Power is scaled so 1.5 gives full quality; with defaults, power 0.75 gives quality 0.5
        // and chance 0.08 + 0.5 × 0.08 = 0.12, and any negative power gives 0.08.
        double quality = Math.max(0, Math.min(1, power / 1.50));
        double chance = settings.baseChance + quality * (settings.maximumChance - settings.baseChance);
        if (ThreadLocalRandom.current().nextDouble() >= chance) return null;
        // Reached only after the discovery draw succeeds, so the effective golden cap rate is
        // chance × goldenChance, e.g. 0.12 × 0.00025 = 0.00003.
        if (ThreadLocalRandom.current().nextDouble() < settings.goldenChance) { ItemStack cap = stack("cobblemon_utility:goldencap"); if (!cap.isEmpty()) return new Result(cap, "Legendary"); }
        if (ThreadLocalRandom.current().nextDouble() < settings.fossilChance) { ItemStack fossil = SharedRareLoot.fossil(); if (!fossil.isEmpty()) return new Result(fossil, "Ultra-rare fossil"); }
        String dimension = level.dimension().location().toString();
        // Thresholds are tested from deepest up; with defaults y=-50 gives 3, y=10 gives 2, y=20
        // gives 1 and y=40 gives 0.
        int cap = pos.getY() <= settings.ultraY ? 3 : pos.getY() <= settings.rareY ? 2 : pos.getY() <= settings.uncommonY ? 1 : 0;
        // The Nether raises the cap by one within 1..3, so surface Nether digging still reaches
        // tier 1; the End lifts it to at least 2.
        if (dimension.contains("the_nether")) cap = Math.max(1, Math.min(3, cap + 1)); if (dimension.contains("the_end")) cap = Math.max(2, cap);
        // The cap can only lower the power-based tier, never raise it.
        int rarity = ProfessionLootCurve.miningRarity(power); rarity = Math.min(rarity, cap);
        // Only the exact tier is searched, with no fallback to lower tiers; endsWith lets
        // "overworld" match "minecraft:overworld", and fossil ids are skipped because fossils come
        // only from the draw above.
        List<Entry> candidates = new ArrayList<>(); for (Entry entry : settings.entries) if (!entry.item.contains("fossil") && entry.rarity == rarity && (entry.dimension.equals("any") || dimension.endsWith(entry.dimension))) candidates.add(entry);
        // Weighted pick: overworld tier 0 defaults total 5+25+22+18+16 = 86; a choice of 40 goes
        // 35, 10, -12 and selects coal. The last candidate is the fallback if the loop never goes
        // negative.
        if (candidates.isEmpty()) return null; int total = candidates.stream().mapToInt(e -> Math.max(0, e.weight)).sum(); if (total <= 0) return null; int choice = ThreadLocalRandom.current().nextInt(total); Entry selected = candidates.getLast(); for (Entry entry : candidates) { choice -= Math.max(0, entry.weight); if (choice < 0) { selected = entry; break; } }
        // The label follows the capped rarity, not the power-based tier.
        ItemStack stack = stack(selected.item); if (stack.isEmpty()) return null; String label = switch (rarity) { case 1 -> "Uncommon"; case 2 -> "Rare"; case 3 -> "Ultra-rare"; default -> "Common"; }; return new Result(stack, label);
    }

    /**
     * On any failure the last parsed Settings is kept, or built-in defaults with no entries, in
     * which case only the pill, gem, golden cap and fossil draws can yield items.
     */
    private static Settings settings() {
        ensureDefaultFile();
        // Entries stop at 2048; a missing weight defaults to 1 and a missing dimension to "any".
        try { Path path = path(); long time = Files.getLastModifiedTime(path).toMillis(); if (cached != null && time == modified) return cached; String json = LootConfigCache.read(path); List<Entry> entries = new ArrayList<>(); Matcher matcher = ENTRY.matcher(json); while (matcher.find() && entries.size() < 2048) { String body = matcher.group(2); entries.add(new Entry(matcher.group(1), bounded(integer(body, "weight", 1), 1, 1_000_000), bounded(integer(body, "rarity", 0), 0, 3), text(body, "dimension", "any"))); }
            // Each key is taken from its first occurrence anywhere in the text, and every double,
            // including the cycle penalty and minimum multiplier, is held in 0..1.
            cached = new Settings(chance(json, "base_discovery_chance", 0.08), chance(json, "maximum_discovery_chance", 0.16), chance(json, "golden_cap_chance", 0.00025), chance(json, "fossil_chance", 0.0005), chance(json, "type_gem_chance", 0.0015), chance(json, "temper_pill_chance", 0.00015), chance(json, "friendship_pill_chance", 0.001), chance(json, "multi_block_cycle_penalty_per_extra_block", 0.10), chance(json, "multi_block_cycle_minimum_multiplier", 0.50), integer(json, "uncommon_max_y", 32), integer(json, "rare_max_y", 16), integer(json, "ultra_rare_max_y", -41), List.copyOf(entries)); modified = time; return cached;
        } catch (Throwable error) { return cached != null ? cached : new Settings(.08, .16, .00025, .0005, .0015, .00015, .001, .10, .50, 32, 16, -41, List.of()); }
    }

    /**
     * The key is not regex-quoted and the search covers the whole given text, returning the first
     * match.
     */
    private static int integer(String s, String k, int d) { Matcher m = Pattern.compile("\\\"" + k + "\\\"\\s*:\\s*(-?\\d+)").matcher(s); return m.find() ? Integer.parseInt(m.group(1)) : d; }
    /**
     * A minus sign does not match, so a negative value falls back to the default; a run like
     * "1.2.3" throws, which settings() catches.
     */
    private static double decimal(String s, String k, double d) { Matcher m = Pattern.compile("\\\"" + k + "\\\"\\s*:\\s*([0-9.]+)").matcher(s); return m.find() ? Double.parseDouble(m.group(1)) : d; }
    private static double chance(String s, String k, double d) { return clamp(decimal(s, k, d)); }
    private static int bounded(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    /**
     * Stops at the first double quote, so a value holding an escaped quote is cut short.
     */
    private static String text(String s, String k, String d) { Matcher m = Pattern.compile("\\\"" + k + "\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"").matcher(s); return m.find() ? m.group(1) : d; }
    /**
     * Pool ids expand to a shared-loot item or to one of three tumblestones with equal odds; an
     * unparseable id gives an empty stack.
     */
    private static ItemStack stack(String id) { if ("cobblemon:type_gem_pool".equals(id)) return SharedRareLoot.typeGem(); if ("cobblemon:ultra_candy_pool".equals(id)) return SharedRareLoot.ultraCandy(); if ("cobblemon:tumblestone_pool".equals(id)) { String[] variants = {"cobblemon:tumblestone", "cobblemon:black_tumblestone", "cobblemon:sky_tumblestone"}; id = variants[ThreadLocalRandom.current().nextInt(variants.length)]; } ResourceLocation key = ResourceLocation.tryParse(id); return key == null ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(key)); }
    private static double clamp(double value) { return Math.max(0, Math.min(1, value)); }

    private static Path path() { return ConfigPathResolver.configFile(FILE, "cobblebrainsurvival-tunnel-discoveries.json"); }
    /**
     * The migration anchors in ensureDefaultFile depend on the compact {"item":"..." form used in
     * these entries.
     */
    private static String defaults() { return """
        {
          "comment": "Tunnel discoveries. Rarity is depth-gated; dimension may be any, overworld, the_nether, or the_end.",
          "base_discovery_chance": 0.08,
          "maximum_discovery_chance": 0.16,
          "multi_block_cycle_penalty_per_extra_block": 0.10,
          "multi_block_cycle_minimum_multiplier": 0.50,
          "golden_cap_chance": 0.00025,
          "fossil_chance": 0.00050,
          "type_gem_chance": 0.00150,
          "temper_pill_chance": 0.00015,
          "friendship_pill_chance": 0.00100,
          "uncommon_max_y": 32,
          "rare_max_y": 16,
          "ultra_rare_max_y": -41,
          "entries": [
            {"item":"cobblemon:exp_candy_xs","weight":5,"rarity":0,"dimension":"any"},
            {"item":"cobblemon:exp_candy_s","weight":4,"rarity":1,"dimension":"any"},
            {"item":"cobblemon:exp_candy_m","weight":2,"rarity":2,"dimension":"any"},
            {"item":"cobblemon:ultra_candy_pool","weight":2,"rarity":3,"dimension":"any"},
            {"item":"minecraft:flint","weight":25,"rarity":0,"dimension":"any"},
            {"item":"minecraft:coal","weight":22,"rarity":0,"dimension":"any"},
            {"item":"minecraft:raw_copper","weight":18,"rarity":0,"dimension":"overworld"},
            {"item":"cobblemon:tumblestone_pool","weight":16,"rarity":0,"dimension":"any"},
            {"item":"minecraft:raw_iron","weight":20,"rarity":1,"dimension":"overworld"},
            {"item":"minecraft:redstone","weight":16,"rarity":1,"dimension":"overworld"},
            {"item":"cobblemon:ancient_poke_ball","weight":8,"rarity":1,"dimension":"any"},
            {"item":"minecraft:quartz","weight":20,"rarity":1,"dimension":"the_nether"},
            {"item":"minecraft:raw_gold","weight":15,"rarity":2,"dimension":"any"},
            {"item":"minecraft:emerald","weight":8,"rarity":2,"dimension":"overworld"},
            {"item":"minecraft:lapis_lazuli","weight":12,"rarity":2,"dimension":"overworld"},
            {"item":"minecraft:amethyst_shard","weight":10,"rarity":2,"dimension":"overworld"},
            {"item":"cobblemon:ancient_great_ball","weight":8,"rarity":2,"dimension":"any"},
            {"item":"minecraft:netherite_scrap","weight":2,"rarity":2,"dimension":"the_nether"},
            {"item":"minecraft:ender_pearl","weight":8,"rarity":2,"dimension":"the_end"},
            {"item":"minecraft:diamond","weight":14,"rarity":3,"dimension":"overworld"},
            {"item":"cobblemon:hard_stone","weight":5,"rarity":3,"dimension":"any"},
            {"item":"cobblemon:metal_coat","weight":4,"rarity":3,"dimension":"any"},
            {"item":"cobblemon:smooth_rock","weight":3,"rarity":3,"dimension":"any"},
            {"item":"cobblemon:ancient_ultra_ball","weight":7,"rarity":3,"dimension":"any"},
            {"item":"cobblemon:ability_capsule","weight":3,"rarity":3,"dimension":"any"},
            {"item":"minecraft:netherite_scrap","weight":8,"rarity":3,"dimension":"the_nether"},
            {"item":"minecraft:echo_shard","weight":5,"rarity":3,"dimension":"overworld"},
            {"item":"minecraft:dragon_breath","weight":5,"rarity":3,"dimension":"the_end"}
          ]
        }
        """; }
}

/*
 * Supplies one forage drop per call from a JSON table in the config folder that players may edit.
 * roll first gives each rare special item its own chance, then picks a rarity tier from the
 * proficiency value and makes a weighted pick among the entries of that tier. It steps down a tier
 * whenever nothing usable comes out. ensureDefaultFile runs before every roll: it creates the file
 * when it is missing and rewrites older layouts step by step, resetting loadedModifiedTime
 * whenever it writes so that loadEntries parses again. Parsed entries are cached by file
 * modification time in two volatile fields, while special chances are read from the file text on
 * each call through LootConfigCache.
 */
package com.fendavan.cobblemonfieldsurvival;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Player-editable forage loot table plus rare special drops. */
public final class ForagingLootTable {
    /**
     * File name handed to ConfigPathResolver; it is package-visible so other classes in this
     * package can refer to the same file.
     */
    static final String FILE_NAME = "cobblemonfieldsurvival-foraging-loot.json";

    /**
     * Matches one entry object whose first key is "item"; group 1 is the id and group 2 is the
     * rest of the object up to the closing brace, which holds the number keys. The body may not
     * contain braces, so an entry with a nested object does not match. Matching ignores case and
     * lets an object span lines.
     */
    private static final Pattern ENTRY_PATTERN =
            Pattern.compile(
                    "\\{\\s*\\\"item\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"([^{}]*)}",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL
            );

    /**
     * One pattern per numeric entry key, built by numberPattern; each reads only the first integer
     * after its key inside an entry body.
     */
    private static final Pattern WEIGHT_PATTERN = numberPattern("weight");
    private static final Pattern MIN_PATTERN = numberPattern("min");
    private static final Pattern MAX_PATTERN = numberPattern("max");
    private static final Pattern RARITY_PATTERN = numberPattern("rarity");

    /**
     * Modification time of the file the cache was parsed from. Long.MIN_VALUE never equals a real
     * timestamp, so storing it forces the next loadEntries call to parse again.
     */
    private static volatile long loadedModifiedTime = Long.MIN_VALUE;

    /**
     * Immutable list from the last successful parse; it is returned unchanged when a later read
     * fails, so a broken edit keeps the previous table in use.
     */
    private static volatile List<Entry> cachedEntries = List.of();

    private ForagingLootTable() {
    }

    /**
     * Clears both cache fields and invalidates the LootConfigCache entry for this path, so the
     * next roll reparses the entries and rereads the special chances.
     */
    static void reload() {
        loadedModifiedTime = Long.MIN_VALUE;
        cachedEntries = List.of();
        LootConfigCache.invalidate(path());
    }

    /**
     * Resolves the table location through ConfigPathResolver, passing a second file name beside
     * FILE_NAME; the choice between the two names is made in that class.
     */
    static Path path() {
        return ConfigPathResolver.configFile(FILE_NAME, "cobblebrainsurvival-foraging-loot.json");
    }

    /**
     * Creates or upgrades the table in place. A missing file gets defaultJson. A file at pool
     * version 2, or one that mentions neither a "_seed" key nor wheat seeds, is patched through a
     * fixed chain of text edits; any other file is replaced with the default. Every check is an
     * exact substring match, so a table reformatted with other spacing skips the matching edit.
     * Errors are logged and swallowed, and roll then works from whatever file exists.
     */
    static void ensureDefaultFile() {
        Path path = path();
        try {
            // Creates the config folder first, so the write below cannot fail on a missing parent
            // directory.
            Files.createDirectories(path.getParent());

            if (!Files.exists(path)) {
                Files.writeString(path, defaultJson(), StandardCharsets.UTF_8);
                System.out.println(
                        "[Cobblemon Field Survival] Created foraging loot table: "
                                + path
                );
                return;
            }

            String existing = Files.readString(
                    path,
                    StandardCharsets.UTF_8
            );

            if (
                    existing.contains("\"foraging_pool_version\": 2")
                            || (
                            !existing.contains("_seed\"")
                                    && !existing.contains("minecraft:wheat_seeds")
                    )
            ) {
                // The two texts differ only in their opening sentence; a table still carrying the
                // first one has just that sentence swapped, and the write resets
                // loadedModifiedTime.
                String attribution = "Active Forage pool inspired by CobbleBase Forager, Botanist and Pharmacist jobs. Weight is relative; rarity drives progression access and bonus rolls.";
                String neutralComment = "Active Forage pool containing food, botanical, medicinal, and rare field discoveries. Weight is relative; rarity drives progression access and bonus rolls.";
                if (existing.contains(attribution)) {
                    existing = existing.replace(attribution, neutralComment);
                    Files.writeString(path, existing, StandardCharsets.UTF_8);
                    loadedModifiedTime = Long.MIN_VALUE;
                }
                // Tables that still have a stick but no vivichoke entry (vivichoke_seeds in the
                // CobbleBase-inspired pool, vivichoke in the current default), or that carry the
                // attribution text without golden_cap_chance, are overwritten with the full
                // default table instead of being patched.
                if (
                        (
                                existing.contains("\"minecraft:stick\"")
                                        && !existing.contains("\"cobblemon:vivichoke")
                        )
                                || (
                                existing.contains("CobbleBase Forager, Botanist and Pharmacist")
                                        && !existing.contains("golden_cap_chance")
                        )
                ) {
                    Files.writeString(
                            path,
                            defaultJson(),
                            StandardCharsets.UTF_8
                    );
                    loadedModifiedTime = Long.MIN_VALUE;
                    System.out.println(
                            "[Cobblemon Field Survival] Upgraded the original forage table to the CobbleBase-inspired pool."
                    );
                } else if (!existing.contains("mutated_berry_chance") && !existing.contains("fossil_chance")) {
                    // Runs only when neither mutated_berry_chance nor fossil_chance is present. It
                    // lowers a golden cap chance of exactly 0.005 to 0.00025 and inserts four
                    // special-chance keys in front of "entries", so the new keys sit at the top
                    // level beside the others.
                    existing = existing.replace("\"golden_cap_chance\": 0.005", "\"golden_cap_chance\": 0.00025")
                            .replaceFirst("\"entries\"\\s*:", "\"fossil_chance\": 0.00050,\n  \"mutated_berry_chance\": 0.01,\n  \"stamina_pill_chance\": 0.0025,\n  \"exhaustion_pill_chance\": 0.0005,\n  \"entries\":");
                    Files.writeString(path, existing, StandardCharsets.UTF_8);
                    loadedModifiedTime = Long.MIN_VALUE;
                }
                // Each later step rereads the file so its check sees what the previous step wrote.
                // The $0 in the replacement keeps the matched golden_cap_chance pair and its
                // comma, placing the new keys right after it; if no such pair exists, replaceFirst
                // changes nothing and the same text is written back.
                existing = Files.readString(path, StandardCharsets.UTF_8);
                if (!existing.contains("split_pill_chance")) {
                    existing = existing.replaceFirst("\"golden_cap_chance\"\\s*:\\s*[0-9.]+\\s*,", "$0\n  \"split_pill_chance\": 0.00050,\n  \"personality_pill_chance\": 0.00025,");
                    Files.writeString(path, existing, StandardCharsets.UTF_8);
                    loadedModifiedTime = Long.MIN_VALUE;
                } else if (!existing.contains("personality_pill_chance")) {
                    existing = existing.replaceFirst("\"split_pill_chance\"\\s*:\\s*[0-9.]+\\s*,", "$0\n  \"personality_pill_chance\": 0.00025,");
                    Files.writeString(path, existing, StandardCharsets.UTF_8);
                    loadedModifiedTime = Long.MIN_VALUE;
                }
                existing = Files.readString(path, StandardCharsets.UTF_8);
                // Uses the same anchoring: taste_candy_chance goes after personality_pill_chance,
                // temper after taste, and friendship after temper, so each step relies on the one
                // before it having run.
                if (!existing.contains("taste_candy_chance")) {
                    existing = existing.replaceFirst("\"personality_pill_chance\"\\s*:\\s*[0-9.]+\\s*,", "$0\n  \"taste_candy_chance\": 0.00020,");
                    Files.writeString(path, existing, StandardCharsets.UTF_8);
                    loadedModifiedTime = Long.MIN_VALUE;
                }
                existing = Files.readString(path, StandardCharsets.UTF_8);
                if (!existing.contains("temper_pill_chance")) {
                    existing = existing.replaceFirst("\"taste_candy_chance\"\\s*:\\s*[0-9.]+\\s*,", "$0\n  \"temper_pill_chance\": 0.00015,");
                    Files.writeString(path, existing, StandardCharsets.UTF_8);
                    loadedModifiedTime = Long.MIN_VALUE;
                }
                existing = Files.readString(path, StandardCharsets.UTF_8);
                if (!existing.contains("friendship_pill_chance")) {
                    existing = existing.replaceFirst("\"temper_pill_chance\"\\s*:\\s*[0-9.]+\\s*,", "$0\n  \"friendship_pill_chance\": 0.00100,");
                    Files.writeString(path, existing, StandardCharsets.UTF_8);
                    loadedModifiedTime = Long.MIN_VALUE;
                }
                existing = Files.readString(path, StandardCharsets.UTF_8);
                // The reroll keys are inserted ahead of "entries" rather than after a chance key,
                // so this step works even when none of the chance anchors exist.
                if (!existing.contains("bonus_reroll_chance_per_quality_roll")) {
                    existing = existing.replaceFirst("\"entries\"\\s*:", "\"bonus_reroll_chance_per_quality_roll\": 0.10,\n  \"bonus_reroll_maximum_chance\": 0.30,\n  \"entries\":");
                    Files.writeString(path, existing, StandardCharsets.UTF_8);
                    loadedModifiedTime = Long.MIN_VALUE;
                }
                // Moves a version 2 table to version 3 by replacing known default entry texts
                // exactly. For example, oran berry becomes the natural berry pool plus cabbage,
                // and pecha becomes the generation 2-3 pool at rarity 2. Only entries typed
                // exactly as the old defaults change; edited entries are left alone.
                if (!existing.contains("\"foraging_pool_version\": 3")) {
                    existing = existing
                            .replace(
                                    "\"foraging_pool_version\": 2",
                                    "\"foraging_pool_version\": 3"
                            )
                            .replace(
                                    "{\"item\":\"minecraft:wheat\",\"weight\":12,\"min\":1,\"max\":3,\"rarity\":0}",
                                    "{\"item\":\"minecraft:wheat\",\"weight\":12,\"min\":2,\"max\":3,\"rarity\":0}"
                            )
                            .replace(
                                    "{\"item\":\"cobblemon:oran_berry\",\"weight\":10,\"min\":1,\"max\":2,\"rarity\":0}",
                                    "{\"item\":\"cobblemon:natural_berry_pool\",\"weight\":10,\"min\":1,\"max\":2,\"rarity\":0},\n    {\"item\":\"farmersdelight:cabbage\",\"weight\":8,\"min\":1,\"max\":2,\"rarity\":0}"
                            )
                            .replace(
                                    "{\"item\":\"minecraft:potato\",\"weight\":8,\"min\":1,\"max\":2,\"rarity\":1}",
                                    "{\"item\":\"minecraft:potato\",\"weight\":8,\"min\":1,\"max\":2,\"rarity\":1},\n    {\"item\":\"cobblemon:gen1_berry_pool\",\"weight\":7,\"min\":1,\"max\":1,\"rarity\":1},\n    {\"item\":\"farmersdelight:tomato\",\"weight\":6,\"min\":1,\"max\":2,\"rarity\":1}"
                            )
                            .replace(
                                    "{\"item\":\"cobblemon:pecha_berry\",\"weight\":6,\"min\":1,\"max\":1,\"rarity\":1}",
                                    "{\"item\":\"cobblemon:gen2_3_berry_pool\",\"weight\":7,\"min\":1,\"max\":1,\"rarity\":2}"
                            );
                    // Drops cheri, rawst and nether wart entries together with an optional leading
                    // comma, because pool entries take their place. A revive entry at rarity 4 is
                    // split into revive at rarity 2 and max revive at rarity 3.
                    existing = existing
                            .replaceAll("\\s*,?\\s*\\{\"item\":\"cobblemon:(cheri|rawst)_berry\"[^}]*}", "")
                            .replaceAll("\\s*,?\\s*\\{\"item\":\"minecraft:nether_wart\"[^}]*}", "")
                            .replace(
                                    "{\"item\":\"cobblemon:chesto_berry\",\"weight\":4,\"min\":1,\"max\":1,\"rarity\":3}",
                                    "{\"item\":\"cobblemon:gen4_berry_pool\",\"weight\":4,\"min\":1,\"max\":1,\"rarity\":3}"
                            )
                            .replace(
                                    "{\"item\":\"cobblemon:revive\",\"weight\":1,\"min\":1,\"max\":1,\"rarity\":4}",
                                    "{\"item\":\"cobblemon:revive\",\"weight\":3,\"min\":1,\"max\":1,\"rarity\":2},\n    {\"item\":\"cobblemon:max_revive\",\"weight\":1,\"min\":1,\"max\":1,\"rarity\":3}"
                            );
                    // The edits are written only when the version string now reads 3, which
                    // happens only if a version 2 marker was replaced above; otherwise they are
                    // discarded.
                    if (existing.contains("\"foraging_pool_version\": 3")) { Files.writeString(path, existing, StandardCharsets.UTF_8); loadedModifiedTime = Long.MIN_VALUE; }
                }
                // Every table below version 4 goes through migrateToUnifiedRarityPools; the file
                // is rewritten and the message printed only when that call changed the text.
                existing = Files.readString(path, StandardCharsets.UTF_8);
                if (!existing.contains("\"foraging_pool_version\": 4")) {
                    String migrated = migrateToUnifiedRarityPools(existing);
                    if (!migrated.equals(existing)) {
                        Files.writeString(path, migrated, StandardCharsets.UTF_8);
                        loadedModifiedTime = Long.MIN_VALUE;
                        System.out.println("[Cobblemon Field Survival] Migrated Foraging to unified rarity pools (v4).");
                    }
                }
                // Applies three exact-text rebalances of the potion, super potion and revive
                // entries, moving each to a rarer tier with a lower weight; the text is written
                // back only if it changed.
                existing = Files.readString(path, StandardCharsets.UTF_8);
                String rebalanced = existing
                    .replace("{\"item\":\"cobblemon:potion\",\"weight\":10,\"min\":1,\"max\":1,\"rarity\":0}", "{\"item\":\"cobblemon:potion\",\"weight\":2,\"min\":1,\"max\":1,\"rarity\":2}")
                    .replace("{\"item\":\"cobblemon:super_potion\",\"weight\":6,\"min\":1,\"max\":1,\"rarity\":1}", "{\"item\":\"cobblemon:super_potion\",\"weight\":1,\"min\":1,\"max\":1,\"rarity\":3}")
                    .replace("{\"item\":\"cobblemon:revive\",\"weight\":4,\"min\":1,\"max\":1,\"rarity\":3}", "{\"item\":\"cobblemon:revive\",\"weight\":1,\"min\":1,\"max\":1,\"rarity\":4}");
                if (!rebalanced.equals(existing)) { Files.writeString(path, rebalanced, StandardCharsets.UTF_8); loadedModifiedTime = Long.MIN_VALUE; }
            } else {
                // Reached when the table mentions a seed key or wheat seeds and is not at version
                // 2, so the whole file is replaced with the seed-free default.
                Files.writeString(
                        path,
                        defaultJson(),
                        StandardCharsets.UTF_8
                );
                loadedModifiedTime = Long.MIN_VALUE;
                System.out.println(
                        "[Cobblemon Field Survival] Migrated Foraging to the seed-free useful-food pool."
                );
            }

        } catch (Throwable error) {
            System.err.println(
                    "[Cobblemon Field Survival] Could not create foraging loot table: "
                            + path
            );
            error.printStackTrace();
        }
    }

    /**
     * Rolls with no bonus rolls, which gives a proficiency of 0.
     */
    static ItemStack roll() {
        return roll(0);
    }

    static ItemStack roll(int bonusRolls) {
        // Derives proficiency as half the bonus rolls, clamped to 0..1.5: one bonus roll gives
        // 0.5, two give 1.0, and three or more give 1.5.
        return roll(bonusRolls, Math.min(1.5D, Math.max(0D, bonusRolls * 0.5D)));
    }

    public static ItemStack roll(int bonusRolls, double proficiency) {
        // bonusRolls is clamped to 0..16, and the file is checked and upgraded before any chance
        // is read from it.
        bonusRolls = Math.max(0, Math.min(16, bonusRolls));
        ensureDefaultFile();
        // Special drops are tried in this fixed order, each with its own draw against a chance
        // taken from the file or the default shown. The first hit returns at once, so a later item
        // is reached only when every earlier draw missed. With the default chances, the draws
        // together hit on roughly 0.58% of rolls, about one roll in 170.
        if (ThreadLocalRandom.current().nextDouble() < specialChance("temper_pill_chance", 0.00015D)) return createQuietly("cobblemonfieldsurvival:temper_pill");
        if (ThreadLocalRandom.current().nextDouble() < specialChance("friendship_pill_chance", 0.001D)) return createQuietly("cobblemonfieldsurvival:friendship_pill");
        // Golden cap and fossil hits return only a non-empty stack; when creation throws or yields
        // nothing, the roll goes on with the remaining chances and then the table.
        if (ThreadLocalRandom.current().nextDouble() < specialChance("golden_cap_chance", 0.00025D)) try { ItemStack cap = createItemStack("cobblemon_utility:goldencap", 1); if (cap != null && !isEmptyStack(cap)) return cap; } catch (Throwable ignored) { }
        if (ThreadLocalRandom.current().nextDouble() < specialChance("personality_pill_chance", 0.00025D)) return createQuietly("cobblemonfieldsurvival:personality_pill");
        if (ThreadLocalRandom.current().nextDouble() < specialChance("taste_candy_chance", 0.0002D)) return createQuietly("cobblemonfieldsurvival:taste_candy");
        if (ThreadLocalRandom.current().nextDouble() < specialChance("split_pill_chance", 0.0005D)) return createQuietly("cobblemonfieldsurvival:split_pill");
        if (ThreadLocalRandom.current().nextDouble() < specialChance("fossil_chance", 0.0005D)) { ItemStack fossil = SharedRareLoot.fossil(); if (fossil != null && !isEmptyStack(fossil)) return fossil; }
        if (ThreadLocalRandom.current().nextDouble() < specialChance("exhaustion_pill_chance", 0.0005D)) return createQuietly("cobblemonfieldsurvival:exhaustion_pill");
        if (ThreadLocalRandom.current().nextDouble() < specialChance("stamina_pill_chance", 0.0025D)) return createQuietly("cobblemonfieldsurvival:stamina_pill");

        // Uses the cached entries unless the file's modification time has changed.
        List<Entry> entries = loadEntries();

        // An empty table returns null without trying the fallback items below.
        if (entries.isEmpty()) {
            return null;
        }

        // The starting tier comes from ProfessionLootCurve. Only entries whose rarity equals it
        // are eligible, so lower tiers are not mixed into the first pick.
        int selectedRarity = ProfessionLootCurve.foragingRarity(proficiency);
        List<Entry> accessible = entriesAtRarity(entries, selectedRarity);
        RolledStack best = weightedRoll(accessible);
        // Steps down one tier at a time until a pick succeeds or tier 0 also fails. For example,
        // at tier 3 where every entry yields nothing, the loop tries tier 2, then 1, then 0.
        while (best == null && selectedRarity > 0) {
            selectedRarity--;
            best = weightedRoll(entriesAtRarity(entries, selectedRarity));
        }

        if (best != null) return best.stack();

        // Last resort when every tier failed: each id is tried in order, and the first that yields
        // a non-empty stack is returned with a warning.
        for (
                String fallback : List.of(
                "minecraft:wheat_seeds",
                "minecraft:stick"
        )
        ) {
            try {
                ItemStack stack = createItemStack(fallback, 1);
                if (stack == null || isEmptyStack(stack)) continue;
                System.err.println("[Cobblemon Field Survival] Forage loot table had no usable entries; using " + fallback + " as a safety fallback.");
                return stack;
            } catch (Throwable ignored) { }
        }
        return null;
    }

    /**
     * Keeps only entries whose rarity equals the requested tier exactly.
     */
    private static List<Entry> entriesAtRarity(List<Entry> entries, int rarity) { return entries.stream().filter(entry -> entry.rarity() == rarity).toList(); }

    /**
     * Weighted pick without replacement. It picks an entry by weight and builds its stack; on
     * failure it removes that entry and picks again from the rest. It returns null once the list
     * runs out or the remaining weights sum to zero or less.
     */
    private static RolledStack weightedRoll(List<Entry> entries) {
        List<Entry> remaining = new ArrayList<>(entries);
        while (!remaining.isEmpty()) {
            int remainingWeight = remaining.stream().mapToInt(entry -> Math.max(0, entry.weight())).sum();
            if (remainingWeight <= 0) return null;
            // Walks the list subtracting weights until the draw goes negative. For example,
            // weights 14, 12 and 11 sum to 37; a draw of 20 becomes 6 after the first entry and -6
            // after the second, which selects the second entry. The last entry is preset as the
            // choice in case the walk ends without a pick.
            int roll = ThreadLocalRandom.current().nextInt(remainingWeight);
            Entry selected = remaining.get(remaining.size() - 1);
            for (Entry entry : remaining) { roll -= Math.max(0, entry.weight()); if (roll < 0) { selected = entry; break; } }
            // The minimum is at least 1 and the maximum at least the minimum. nextInt's upper
            // bound is exclusive, so min 1 and max 3 give 1, 2 or 3 with equal chance.
            int minimum = Math.max(1, selected.minimum());
            int maximum = Math.max(minimum, selected.maximum());
            int count = minimum == maximum ? minimum : ThreadLocalRandom.current().nextInt(minimum, maximum + 1);
            try {
                // Pool ids ask SharedRareLoot for an item from that group instead of looking up
                // the registry; all other ids go to createItemStack with the rolled count.
                ItemStack stack = switch (selected.itemId()) {
                    case "cobblemon:natural_berry_pool" -> SharedRareLoot.naturalBerry();
                    case "cobblemon:gen1_berry_pool" -> SharedRareLoot.generationOneBerry();
                    case "cobblemon:gen2_3_berry_pool" -> SharedRareLoot.generationTwoThreeBerry();
                    case "cobblemon:gen4_berry_pool" -> SharedRareLoot.generationFourBerry();
                    case "cobblemon:apricorn_pool" -> SharedRareLoot.apricorn();
                    case "cobblemon:mint_leaf_pool" -> SharedRareLoot.mintLeaf();
                    case "cobblemon:ultra_candy_pool" -> SharedRareLoot.ultraCandy();
                    default -> createItemStack(selected.itemId(), count);
                };
                // Pool results get the rolled count applied afterwards. A count of 1 leaves the
                // stack as SharedRareLoot returned it, while apricorn_pool, with min and max both
                // 2, always ends up with 2 items.
                if (stack != null && count > 1 && !isEmptyStack(stack)) stack.setCount(count);
                // The tier of the chosen entry is kept with the stack in RolledStack.
                if (stack != null && !isEmptyStack(stack)) return new RolledStack(stack, selected.rarity());
            } catch (Throwable error) { System.err.println("[Cobblemon Field Survival] Invalid foraging item '" + selected.itemId() + "' in " + path()); error.printStackTrace(); }
            // Each pass removes one entry, so the loop ends after at most as many passes as there
            // are entries.
            remaining.remove(selected);
        }
        return null;
    }

    /**
     * Returns the parsed table, reparsing only when the modification time differs from
     * loadedModifiedTime or the cache is empty; an empty cache therefore leads to a fresh parse on
     * every call. On any error the previous cache is returned.
     */
    private static List<Entry> loadEntries() {
        Path path = path();

        try {
            long modified = Files.getLastModifiedTime(path).toMillis();

            if (
                    modified == loadedModifiedTime
                            && !cachedEntries.isEmpty()
            ) {
                return cachedEntries;
            }

            // The text comes through LootConfigCache, the same source specialChance reads.
            String json = LootConfigCache.read(path);

            List<Entry> parsed = new ArrayList<>();
            Matcher matcher = ENTRY_PATTERN.matcher(json);

            // Parsing stops after 2048 accepted entries; rejected matches do not count toward that
            // limit.
            while (
                    matcher.find()
                            && parsed.size() < 2048
            ) {
                String itemId = matcher.group(1).trim();
                String body = matcher.group(2);
                // Missing or unparsable numbers take the defaults shown and are then clamped:
                // weight to 1..1,000,000, min to 1..64, max to min..64 (defaulting to min), and
                // rarity to 0..4. For example, min 0 and max 100 become 1 and 64, and a weight of
                // -5 becomes 1.
                int weight = bounded(
                        readInt(WEIGHT_PATTERN, body, 1),
                        1,
                        1_000_000
                );
                int minimum = bounded(
                        readInt(MIN_PATTERN, body, 1),
                        1,
                        64
                );
                int maximum = bounded(
                        readInt(
                                MAX_PATTERN,
                                body,
                                minimum
                        ),
                        minimum,
                        64
                );
                int rarity = bounded(
                        readInt(RARITY_PATTERN, body, 0), 0, 4
                );

                // Ids containing fossil or seed, or ending in pitcher_pod, _sherd or _berry, are
                // dropped even when listed, so single berries can only come through the pool
                // entries. A name such as sweet_berries does not end in _berry and is kept.
                if (
                        !itemId.isEmpty()
                                && weight > 0
                                && !itemId.contains("fossil")
                                && !itemId.contains("seed")
                                && !itemId.endsWith("pitcher_pod")
                                && !itemId.endsWith("_sherd")
                                && !itemId.endsWith("_berry")
                ) {
                    parsed.add(
                            new Entry(
                                    itemId,
                                    weight,
                                    minimum,
                                    maximum,
                                    rarity
                            )
                    );
                }
            }

            // Stores an immutable copy and records the modification time it was parsed from, so
            // the next call with an unchanged file returns the cache.
            cachedEntries = List.copyOf(parsed);
            loadedModifiedTime = modified;

            System.out.println(
                    "[Cobblemon Field Survival] Loaded "
                            + parsed.size()
                            + " foraging loot entries from "
                            + path
            );

            return cachedEntries;

        } catch (Throwable error) {
            System.err.println(
                    "[Cobblemon Field Survival] Could not read foraging loot table: "
                            + path
            );
            error.printStackTrace();
            return cachedEntries;
        }
    }

    /**
     * Returns the first integer found for the key in the body, or the fallback when the key is
     * absent or the digits overflow an int.
     */
    private static int readInt(
            Pattern pattern,
            String body,
            int fallback
    ) {
        Matcher matcher = pattern.matcher(body);

        if (!matcher.find()) {
            return fallback;
        }

        try {
            return Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Builds a case-insensitive pattern for the quoted key, a colon and an integer that may be
     * negative; a decimal such as 2.5 matches only its integer part, 2.
     */
    private static Pattern numberPattern(
            String key
    ) {
        return Pattern.compile(
                "\\\"" + Pattern.quote(key)
                        + "\\\"\\s*:\\s*(-?\\d+)",
                Pattern.CASE_INSENSITIVE
        );
    }

    /**
     * Reads a top-level chance from the file text on each call, compiling the pattern anew each
     * time. Only unsigned decimals match, so a negative value falls back to the default, and
     * values above 1 are clamped, so 2 becomes 1. Any read or parse error also gives the fallback.
     */
    private static double specialChance(String key, double fallback) {
        try {
            String json = LootConfigCache.read(path());
            Matcher matcher = Pattern.compile("\\\"" + Pattern.quote(key) + "\\\"\\s*:\\s*([0-9]+(?:\\.[0-9]+)?)", Pattern.CASE_INSENSITIVE).matcher(json);
            if (!matcher.find()) return fallback;
            return Math.max(0D, Math.min(1D, Double.parseDouble(matcher.group(1))));
        } catch (Throwable ignored) { return fallback; }
    }

    private static int bounded(
            int value,
            int min,
            int max
    ) {
        // Clamps the value into min..max; when min exceeds max, the result is min.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Returns null instead of throwing when the id cannot be parsed; a well-formed id with no
     * registered item still gives ItemStack.EMPTY.
     */
    private static ItemStack createQuietly(String id) {
        try {
            return createItemStack(id, 1);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Looks the id up in the item registry. ResourceLocation.parse throws on a malformed id, and
     * callers catch that; a well-formed id with no registered item yields ItemStack.EMPTY.
     */
    private static ItemStack createItemStack(
            String itemId,
            int count
    ) {
        Item item = BuiltInRegistries.ITEM
                .getOptional(
                        ResourceLocation.parse(itemId)
                )
                .orElse(null);

        return item == null
                ? ItemStack.EMPTY
                : new ItemStack(item, count);
    }

    private static boolean isEmptyStack(
            ItemStack stack
    ) {
        // Checks for emptiness without failing on null; used for both registry results and pool
        // results.
        return stack == null || stack.isEmpty();
    }

    @SuppressWarnings("unused")
    private static Path resolveConfigDirectory() {
        return ConfigPathResolver.configDirectory();
    }

    /** Moves older tables to version 4 and appends any missing rarity-pool entries. */
    static String migrateToUnifiedRarityPools(String json) {
        // Text-only migration to version 4. It bumps the version marker, sets the wheat minimum to
        // 2, and deletes nether wart, single cobblemon berry and sherd entry lines along with
        // three retired chance keys. These deletions are line-anchored, so they remove only
        // entries that sit alone on their own line, together with a comma next to them.
        String migrated = json.replace("\"foraging_pool_version\": 2", "\"foraging_pool_version\": 4")
                .replace("\"foraging_pool_version\": 3", "\"foraging_pool_version\": 4")
                .replace("{\"item\":\"minecraft:wheat\",\"weight\":12,\"min\":1,\"max\":3,\"rarity\":0}", "{\"item\":\"minecraft:wheat\",\"weight\":12,\"min\":2,\"max\":3,\"rarity\":0}")
                .replaceAll("(?m)^\\s*,?\\s*\\{\"item\":\"minecraft:nether_wart\"[^}]*}\\s*,?\\s*\\R", "")
                .replaceAll("(?m)^\\s*\"(mutated_berry|mint_leaf|apricorn)_chance\"\\s*:\\s*[0-9.]+\\s*,?\\s*\\R", "")
                .replaceAll("(?m)^\\s*,?\\s*\\{\"item\":\"cobblemon:[^\"]+_berry\"[^}]*}\\s*,?\\s*\\R", "")
                .replaceAll("(?m)^\\s*,?\\s*\\{\"item\":\"cobblemon:[^\"]+_sherd\"[^}]*}\\s*,?\\s*\\R", "")
                .replaceAll("\"temper_pill_chance\"\\s*:\\s*[0-9.]+", "\"temper_pill_chance\": 0.00015");
        // Collects the pool and candy entries the table does not mention yet, each with its
        // default weight, count range and rarity.
        StringBuilder additions = new StringBuilder();
        appendEntryIfMissing(migrated, additions, "cobblemon:natural_berry_pool", 10, 1, 2, 0);
        appendEntryIfMissing(migrated, additions, "cobblemon:gen1_berry_pool", 7, 1, 1, 1);
        appendEntryIfMissing(migrated, additions, "cobblemon:gen2_3_berry_pool", 7, 1, 1, 2);
        appendEntryIfMissing(migrated, additions, "cobblemon:gen4_berry_pool", 4, 1, 1, 3);
        appendEntryIfMissing(migrated, additions, "cobblemon:apricorn_pool", 8, 2, 2, 1);
        appendEntryIfMissing(migrated, additions, "cobblemon:mint_leaf_pool", 3, 1, 1, 2);
        appendEntryIfMissing(migrated, additions, "cobblemon:exp_candy_xs", 5, 1, 1, 0);
        appendEntryIfMissing(migrated, additions, "cobblemon:exp_candy_s", 4, 1, 1, 1);
        appendEntryIfMissing(migrated, additions, "cobblemon:exp_candy_m", 2, 1, 1, 2);
        appendEntryIfMissing(migrated, additions, "cobblemon:ultra_candy_pool", 2, 1, 1, 3);
        // Inserts the additions just before the last ']' in the text, which in this layout closes
        // "entries". A comma goes in front unless the nearest non-space character before the
        // bracket is '[', which means the array is empty. For example, ...rarity":3}\n  ] becomes
        // ...rarity":3},\n    {...}\n  ].
        int end = migrated.lastIndexOf(']');
        if (end >= 0 && !additions.isEmpty()) {
            int previous = end - 1; while (previous >= 0 && Character.isWhitespace(migrated.charAt(previous))) previous--;
            String comma = previous >= 0 && migrated.charAt(previous) == '[' ? "" : ",";
            migrated = migrated.substring(0, end) + comma + additions.substring(additions.charAt(0) == ',' ? 1 : 0) + migrated.substring(end);
        }
        return migrated;
    }
    private static void appendEntryIfMissing(String json, StringBuilder additions, String item, int weight, int min, int max, int rarity) {
        // An item counts as present only when written with no space or one space after the colon
        // of "item"; each entry after the first in the buffer is preceded by a comma.
        if (json.contains("\"item\":\"" + item + "\"") || json.contains("\"item\": \"" + item + "\"")) return;
        if (!additions.isEmpty()) additions.append(',');
        additions.append("\n    {\"item\":\"").append(item).append("\",\"weight\":").append(weight).append(",\"min\":").append(min).append(",\"max\":").append(max).append(",\"rarity\":").append(rarity).append('}');
    }

    /**
     * The full current table at version 4. Weights compete only within one rarity tier, because
     * roll filters by tier first. For example, tier 3 holds super_potion 1, gen4 pool 4,
     * max_revive 1, ultra candy pool 2 and leaf_stone 2, so the gen4 pool takes 4 of 10.
     */
    private static String defaultJson() {
        return """
        {
          "comment": "Active Forage pool containing food, botanical, medicinal, and rare field discoveries. Weight is relative; rarity drives progression access and bonus rolls.",
          "foraging_pool_version": 4,
          "golden_cap_chance": 0.00025,
          "split_pill_chance": 0.00050,
          "personality_pill_chance": 0.00025,
          "taste_candy_chance": 0.00020,
          "temper_pill_chance": 0.00015,
          "friendship_pill_chance": 0.00100,
          "fossil_chance": 0.00050,
          "stamina_pill_chance": 0.0025,
          "exhaustion_pill_chance": 0.0005,
          "bonus_reroll_chance_per_quality_roll": 0.10,
          "bonus_reroll_maximum_chance": 0.30,
          "entries": [
            {"item":"minecraft:stick","weight":14,"min":1,"max":3,"rarity":0},
            {"item":"minecraft:wheat","weight":12,"min":2,"max":3,"rarity":0},
            {"item":"minecraft:carrot","weight":11,"min":1,"max":2,"rarity":0},
            {"item":"minecraft:egg","weight":8,"min":1,"max":2,"rarity":0},
            {"item":"minecraft:honeycomb","weight":7,"min":1,"max":2,"rarity":0},
            {"item":"minecraft:honey_bottle","weight":5,"min":1,"max":1,"rarity":0},
            {"item":"minecraft:bread","weight":10,"min":1,"max":2,"rarity":0},
            {"item":"minecraft:cookie","weight":10,"min":1,"max":3,"rarity":0},
            {"item":"cobblemon:exp_candy_xs","weight":5,"min":1,"max":1,"rarity":0},
            {"item":"cobblemon:potion","weight":2,"min":1,"max":1,"rarity":2},
            {"item":"cobblemon:natural_berry_pool","weight":10,"min":1,"max":2,"rarity":0},
            {"item":"farmersdelight:cabbage","weight":8,"min":1,"max":2,"rarity":0},
            {"item":"minecraft:beetroot","weight":8,"min":1,"max":2,"rarity":1},
            {"item":"minecraft:potato","weight":8,"min":1,"max":2,"rarity":1},
            {"item":"cobblemon:gen1_berry_pool","weight":7,"min":1,"max":1,"rarity":1},
            {"item":"farmersdelight:tomato","weight":6,"min":1,"max":2,"rarity":1},
            {"item":"cobblemon:apricorn_pool","weight":8,"min":2,"max":2,"rarity":1},
            {"item":"cobblemon:exp_candy_s","weight":4,"min":1,"max":1,"rarity":1},
            {"item":"cobblemon:super_potion","weight":1,"min":1,"max":1,"rarity":3},
            {"item":"cobblemon:remedy","weight":7,"min":1,"max":1,"rarity":1},
            {"item":"cobblemon:gen2_3_berry_pool","weight":7,"min":1,"max":1,"rarity":2},
            {"item":"minecraft:sweet_berries","weight":8,"min":1,"max":3,"rarity":2},
            {"item":"minecraft:glow_berries","weight":6,"min":1,"max":2,"rarity":2},
            {"item":"cobblemon:vivichoke","weight":5,"min":1,"max":1,"rarity":2},
            {"item":"cobblemon:revival_herb","weight":4,"min":1,"max":1,"rarity":2},
            {"item":"cobblemon:energy_root","weight":4,"min":1,"max":1,"rarity":2},
            {"item":"cobblemon:hearty_grains","weight":5,"min":1,"max":2,"rarity":2},
            {"item":"cobblemon:revive","weight":3,"min":1,"max":1,"rarity":2},
            {"item":"cobblemon:mint_leaf_pool","weight":3,"min":1,"max":1,"rarity":2},
            {"item":"cobblemon:exp_candy_m","weight":2,"min":1,"max":1,"rarity":2},
            {"item":"cobblemon:gen4_berry_pool","weight":4,"min":1,"max":1,"rarity":3},
            {"item":"cobblemon:max_revive","weight":1,"min":1,"max":1,"rarity":3},
            {"item":"cobblemon:ultra_candy_pool","weight":2,"min":1,"max":1,"rarity":3}
            ,{"item":"cobblemon:big_root","weight":4,"min":1,"max":1,"rarity":2}
            ,{"item":"cobblemon:leaf_stone","weight":2,"min":1,"max":1,"rarity":3}
          ]
        }
        """;
    }

    /**
     * One parsed row after clamping; rarity is the tier that roll filters on.
     */
    private record Entry(
            String itemId,
            int weight,
            int minimum,
            int maximum,
            int rarity
    ) { }
    /**
     * A built stack paired with the tier of the entry that produced it.
     */
    private record RolledStack(ItemStack stack, int rarity) { }
}

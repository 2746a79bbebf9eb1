/*
 * Produces fishing catches: a roll on one of the server's vanilla fishing subtables, then separate
 * low-probability special items, then a proficiency-scaled extra item drawn from a weighted bonus
 * pool defined in a JSON config file. ensureDefaultFile creates that file or upgrades older
 * contents by plain text substitution, and it runs before any draw from the pool. loadEntries
 * parses pool entries with regular expressions and caches them in two shared volatile fields keyed
 * on the file's modification time; specialChance reads single numeric keys from the same file
 * through LootConfigCache. Items are built by reflection from string ids, so the pool can name
 * items from any loaded mod, and an id that fails to build is dropped from that draw.
 */
package com.fendavan.cobblemonfieldsurvival;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * Datapack-free fishing loot backend: vanilla fishing subtables plus a
 * configurable bonus pool read from a JSON file in the config directory.
 */
public final class StandaloneFishingLootTable {
    /**
     * Passed to ConfigPathResolver as the first of two file names.
     */
    static final String FILE_NAME = "cobblemonfieldsurvival-fishing-loot.json";

    /**
     * Matches one object literal whose first key is "item". Group 1 is the id and group 2 is the
     * rest of the object up to the closing brace, which may hold no nested braces. For {"item":
     * "cobblemon:dive_ball", "weight": 10} group 1 is cobblemon:dive_ball and group 2 is ,
     * "weight": 10. An object whose "item" key is not first is not matched.
     */
    private static final Pattern ENTRY_PATTERN = Pattern.compile(
        "\\{\\s*\\\"item\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"([^{}]*)}",
        Pattern.DOTALL | Pattern.CASE_INSENSITIVE
    );
    /**
     * Each of these captures an optional minus sign and digits only, so "weight": 2.5 reads as 2.
     */
    private static final Pattern WEIGHT_PATTERN = numberPattern("weight");
    private static final Pattern MIN_PATTERN = numberPattern("min");
    private static final Pattern MAX_PATTERN = numberPattern("max");
    private static final Pattern RARITY_PATTERN = numberPattern("rarity");

    /**
     * Long.MIN_VALUE is a sentinel for "no parse done". Setting it back forces the next
     * loadEntries call to reparse even when the file's timestamp is unchanged.
     */
    private static volatile long loadedModifiedTime = Long.MIN_VALUE;
    /**
     * Replaced as a whole by an immutable list and never edited in place, so a reader never sees a
     * half-built list.
     */
    private static volatile List<Entry> cachedEntries = List.of();

    private StandaloneFishingLootTable() {
    }

    /**
     * Clears both cache fields and the shared text cache for this path, so the next read goes back
     * to disk.
     */
    static void reload() {
        loadedModifiedTime = Long.MIN_VALUE;
        cachedEntries = List.of();
        LootConfigCache.invalidate(path());
    }

    static Path path() {
        return ConfigPathResolver.configFile(FILE_NAME, "cobblebrainsurvival-fishing-loot.json");
    }

    /**
     * Runs a fixed chain of upgrade steps. Each step rereads the file, so later checks see earlier
     * writes. Each step tests for a key it adds itself, so once it has run it does not apply
     * again. Insertions use the text of an existing key as an anchor, so a key that a user renamed
     * or removed changes where a new key lands. Any I/O failure is logged, and the roll goes on
     * with whatever file is present.
     */
    static void ensureDefaultFile() {
        Path path = path();
        try {
            Files.createDirectories(path.getParent());
            if (!Files.exists(path)) {
                Files.writeString(path, defaultJson(), java.nio.charset.StandardCharsets.UTF_8);
                System.out.println("[Cobblemon Field Survival] Created fishing loot table: " + path);
            } else {
                String existing = Files.readString(path, java.nio.charset.StandardCharsets.UTF_8);
                // Older tables that listed cod without relic_coin, or that carry the diving-loot
                // comment without golden_cap_chance, are replaced outright with the default text
                // instead of being patched.
                if ((existing.contains("\"minecraft:cod\"") && !existing.contains("\"cobblemon:relic_coin\""))
                    || (existing.contains("CobbleBase diving loot") && !existing.contains("golden_cap_chance"))) {
                    Files.writeString(path, defaultJson(), java.nio.charset.StandardCharsets.UTF_8);
                    loadedModifiedTime = Long.MIN_VALUE;
                    System.out.println("[Cobblemon Field Survival] Converted the original fishing table into the Cobblemon bonus pool.");
                } else if (existing.contains("\"golden_cap_chance\": 0.005")) {
                    String migrated = existing
                        .replace("\"golden_cap_chance\": 0.005", "\"golden_cap_chance\": 0.00025")
                        .replaceFirst("\"entries\"\\s*:", "\"bonus_pool_base_chance\": 0.04,\n  \"bonus_pool_per_quality_roll\": 0.02,\n  \"entries\":");
                    Files.writeString(path, migrated, java.nio.charset.StandardCharsets.UTF_8);
                    loadedModifiedTime = Long.MIN_VALUE;
                    System.out.println("[Cobblemon Field Survival] Rebalanced the existing fishing loot chances.");
                } else if (!existing.contains("\"fossil_chance\"")) {
                    existing = existing.replaceFirst("\"golden_cap_chance\"\\s*:\\s*[0-9.]+\\s*,",
                        "\"golden_cap_chance\": 0.00025,\n  \"fossil_chance\": 0.00050,");
                    Files.writeString(path, existing, java.nio.charset.StandardCharsets.UTF_8);
                    loadedModifiedTime = Long.MIN_VALUE;
                }
                existing = Files.readString(path, java.nio.charset.StandardCharsets.UTF_8);
                if (!existing.contains("split_pill_chance")) {
                    // $0 puts back the whole matched golden_cap_chance pair, including its comma,
                    // so the new keys follow it and the old value is kept.
                    existing = existing.replaceFirst("\"golden_cap_chance\"\\s*:\\s*[0-9.]+\\s*,",
                        "$0\n  \"split_pill_chance\": 0.00050,\n  \"personality_pill_chance\": 0.00025,");
                    Files.writeString(path, existing, java.nio.charset.StandardCharsets.UTF_8);
                    loadedModifiedTime = Long.MIN_VALUE;
                } else if (!existing.contains("personality_pill_chance")) {
                    // Handles a file that already has split_pill_chance but not
                    // personality_pill_chance, anchoring on split_pill_chance.
                    existing = existing.replaceFirst("\"split_pill_chance\"\\s*:\\s*[0-9.]+\\s*,",
                        "$0\n  \"personality_pill_chance\": 0.00025,");
                    Files.writeString(path, existing, java.nio.charset.StandardCharsets.UTF_8);
                    loadedModifiedTime = Long.MIN_VALUE;
                }
                existing = Files.readString(path, java.nio.charset.StandardCharsets.UTF_8);
                if (!existing.contains("taste_candy_chance")) {
                    existing = existing.replaceFirst("\"personality_pill_chance\"\\s*:\\s*[0-9.]+\\s*,",
                        "$0\n  \"taste_candy_chance\": 0.00010,");
                    Files.writeString(path, existing, java.nio.charset.StandardCharsets.UTF_8);
                    loadedModifiedTime = Long.MIN_VALUE;
                }
                existing = Files.readString(path, java.nio.charset.StandardCharsets.UTF_8);
                if (!existing.contains("temper_pill_chance")) {
                    existing = existing.replaceFirst("\"taste_candy_chance\"\\s*:\\s*[0-9.]+\\s*,",
                        "$0\n  \"temper_pill_chance\": 0.00015,");
                    Files.writeString(path, existing, java.nio.charset.StandardCharsets.UTF_8);
                    loadedModifiedTime = Long.MIN_VALUE;
                }
                existing = Files.readString(path, java.nio.charset.StandardCharsets.UTF_8);
                if (!existing.contains("friendship_pill_chance")) {
                    existing = existing.replaceFirst("\"temper_pill_chance\"\\s*:\\s*[0-9.]+\\s*,",
                        "$0\n  \"friendship_pill_chance\": 0.00100,");
                    Files.writeString(path, existing, java.nio.charset.StandardCharsets.UTF_8);
                    loadedModifiedTime = Long.MIN_VALUE;
                }
                existing = Files.readString(path, java.nio.charset.StandardCharsets.UTF_8);
                // For example, a file holding base 0.04 and per-roll 0.02 becomes base 0.03,
                // per-roll 0.01 and maximum 0.08 here. The step below then moves it to base 0.04,
                // maximum 0.25 and quadratic 0.21, the defaults that rollFishing also falls back
                // to.
                if (!existing.contains("bonus_pool_maximum_chance")) {
                    existing = existing
                        .replace("\"bonus_pool_base_chance\": 0.04", "\"bonus_pool_base_chance\": 0.03")
                        .replace("\"bonus_pool_per_quality_roll\": 0.02", "\"bonus_pool_per_quality_roll\": 0.01")
                        .replaceFirst("\"entries\"\\s*:", "\"bonus_pool_maximum_chance\": 0.08,\n  \"entries\":");
                    Files.writeString(path, existing, java.nio.charset.StandardCharsets.UTF_8);
                    loadedModifiedTime = Long.MIN_VALUE;
                }
                existing = Files.readString(path, java.nio.charset.StandardCharsets.UTF_8);
                // replaceAll sets base and maximum to fixed values whatever they held. The
                // quadratic key is then inserted after the maximum pair, so it needs the maximum
                // key added by the step above.
                if (!existing.contains("bonus_pool_quadratic_chance")) {
                    existing = existing
                        .replaceAll("\"bonus_pool_base_chance\"\\s*:\\s*[0-9.]+", "\"bonus_pool_base_chance\": 0.04")
                        .replaceAll("\"bonus_pool_maximum_chance\"\\s*:\\s*[0-9.]+", "\"bonus_pool_maximum_chance\": 0.25")
                        .replaceFirst("\"bonus_pool_maximum_chance\"\\s*:\\s*[0-9.]+\\s*,",
                            "$0\n  \"bonus_pool_quadratic_chance\": 0.21,");
                    Files.writeString(path, existing, java.nio.charset.StandardCharsets.UTF_8);
                    loadedModifiedTime = Long.MIN_VALUE;
                }
                existing = Files.readString(path, java.nio.charset.StandardCharsets.UTF_8);
                // The anchor needs {"item" with no space after the brace and a comma after the
                // nautilus_shell object. The new scute entry goes directly after that object.
                if (!existing.contains("minecraft:turtle_scute")) {
                    existing = existing.replaceFirst(
                        "(\\{\"item\"\\s*:\\s*\"minecraft:nautilus_shell\"[^}]*},)",
                        "$1\n    {\"item\": \"minecraft:turtle_scute\",     \"weight\": 2,  \"min\": 1, \"max\": 1, \"rarity\": 3},"
                    );
                    Files.writeString(path, existing, java.nio.charset.StandardCharsets.UTF_8);
                    loadedModifiedTime = Long.MIN_VALUE;
                }
                existing = Files.readString(path, java.nio.charset.StandardCharsets.UTF_8);
                // Every pass strips cobblemon *_sherd entry lines. temper_pill_chance is set to
                // 0.00015 only together with the candy insertion below. The result is written only
                // when the text changed.
                String professionLoot = existing.replaceAll(
                    "(?m)^\\s*,?\\s*\\{\"item\"\\s*:\\s*\"cobblemon:[^\"]+_sherd\"[^}]*}\\s*,?\\s*\\R", "");
                // Inserts the four candy entries at the start of the entries array, so the array's
                // existing first element follows them after the trailing comma.
                if (!professionLoot.contains("cobblemon:ultra_candy_pool")) {
                    professionLoot = professionLoot
                        .replaceAll("\"temper_pill_chance\"\\s*:\\s*[0-9.]+", "\"temper_pill_chance\": 0.00015")
                        .replaceFirst("(\"entries\"\\s*:\\s*\\[)",
                        "$1\n    {\"item\":\"cobblemon:exp_candy_xs\",\"weight\":5,\"min\":1,\"max\":1,\"rarity\":0},\n    {\"item\":\"cobblemon:exp_candy_s\",\"weight\":4,\"min\":1,\"max\":1,\"rarity\":1},\n    {\"item\":\"cobblemon:exp_candy_m\",\"weight\":2,\"min\":1,\"max\":1,\"rarity\":2},\n    {\"item\":\"cobblemon:ultra_candy_pool\",\"weight\":2,\"min\":1,\"max\":1,\"rarity\":3},");
                }
                if (!professionLoot.equals(existing)) {
                    Files.writeString(path, professionLoot, java.nio.charset.StandardCharsets.UTF_8);
                    loadedModifiedTime = Long.MIN_VALUE;
                }
            }
        } catch (Throwable ex) {
            System.err.println("[Cobblemon Field Survival] Could not create fishing loot table: " + path);
            ex.printStackTrace();
        }
    }

    /**
     * Draws from the bonus pool with no extra attempts and no level, so any enchanted book stays
     * as created.
     */
    static Object roll() {
        return roll(0);
    }

    static Object roll(int bonusRolls) {
        return roll(bonusRolls, null);
    }

    /**
     * Bonus rolls are clamped to 0..16, so there are 1 to 17 attempts; bonusRolls 20 gives 17. The
     * highest-rarity result is kept. On a tie the newer candidate replaces the kept one half the
     * time, so later ties are favoured over earlier ones.
     */
    static Object roll(int bonusRolls, Object level) {
        int clampedBonusRolls = Math.max(0, Math.min(16, bonusRolls));
        ensureDefaultFile();
        List<Entry> entries = loadEntries();
        // Empty when the file could not be read or held no usable entries.
        if (entries.isEmpty()) {
            return null;
        }

        RolledStack best = null;
        int attempts = 1 + Math.max(0, clampedBonusRolls);
        for (int attempt = 0; attempt < attempts; attempt++) {
            RolledStack candidate = weightedRoll(entries);
            if (candidate == null) {
                continue;
            }
            if (best == null
                || candidate.rarity() > best.rarity()
                || (candidate.rarity() == best.rarity() && ThreadLocalRandom.current().nextBoolean())) {
                best = candidate;
            }
        }

        if (best != null) {
            // Only an enchanted book is changed, and only when level is a ServerLevel.
            return enchantBookIfNeeded(best.stack(), level);
        }

        // Reached when entries exist but every attempt returned null, for example when none of the
        // ids resolves to an item. Cod is tried first and string second; any failure in building
        // one moves on to the next.
        for (String fallbackId : List.of("minecraft:cod", "minecraft:string")) {
            try {
                Object fallback = createItemStack(fallbackId, 1);
                if (fallback != null && !isEmptyStack(fallback)) {
                    System.err.println("[Cobblemon Field Survival] Fishing loot table had no usable entries; using "
                        + fallbackId + " as a safety fallback.");
                    return fallback;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Preserve Minecraft/Cobblemon's own fishing subtables first, then add the
     * separately configurable bonus-pool rolls.
     */
    static List<ItemStack> rollFishing(int bonusRolls, Object level, Object fisher) {
        // Derives proficiency as half the bonus rolls, clamped to 0..1.5: 1 roll gives 0.5, 2 give
        // 1.0, and 3 or more give 1.5.
        return rollFishing(bonusRolls, Math.min(1.5, Math.max(0.0, bonusRolls * 0.5)), level, fisher);
    }

    /**
     * The results list starts with the vanilla catch, or the pool fallback when that is empty. The
     * independent special items and the proficiency bonus item follow, so one call can return
     * several stacks or none.
     */
    public static List<ItemStack> rollFishing(int bonusRolls, double proficiency, Object level, Object fisher) {
        int clampedBonusRolls = Math.max(0, Math.min(16, bonusRolls));
        List<ItemStack> results = new ArrayList<>();

        // Pick a vanilla fishing subtable by a fixed 85/10/5 fish/junk/treasure split,
        // then roll it with a synthetic fishing rod and luck capped at 2.
        if (level instanceof ServerLevel serverLevel && fisher instanceof Entity fisherEntity) {
            try {
                // Loot luck is the clamped bonus roll count, capped at 2.
                int rollLuck = Math.max(0, Math.min(2, clampedBonusRolls));
                int fishWeight = 85, junkWeight = 10, treasureWeight = 5;
                // nextInt(100) gives 0..99; 0-84 picks fish, 85-94 junk and 95-99 treasure, so a
                // roll of 90 picks junk.
                int subtableRoll = ThreadLocalRandom.current().nextInt(fishWeight + junkWeight + treasureWeight);
                String subtable = subtableRoll < fishWeight ? "gameplay/fishing/fish"
                    : subtableRoll < fishWeight + junkWeight ? "gameplay/fishing/junk" : "gameplay/fishing/treasure";
                ResourceKey<LootTable> fishingTable =
                    ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.withDefaultNamespace(subtable));
                LootTable vanillaTable =
                    serverLevel.getServer().reloadableRegistries().getLootTable(fishingTable);

                LootParams params = new LootParams.Builder(serverLevel)
                    .withParameter(LootContextParams.ORIGIN, fisherEntity.position())
                    .withParameter(LootContextParams.THIS_ENTITY, fisherEntity)
                    .withParameter(LootContextParams.TOOL, new ItemStack(Items.FISHING_ROD))
                    .withLuck(rollLuck)
                    .create(LootContextParamSets.FISHING);

                // Any exception, such as a missing table or parameter set, is logged and leaves
                // results empty, which the fallback below then covers.
                results.addAll(vanillaTable.getRandomItems(params));
            } catch (Throwable ex) {
                System.err.println("[Cobblemon Field Survival] Vanilla fishing loot roll failed: " + ex);
            }
        }

        // Covers calls without a ServerLevel and an Entity, a failed vanilla roll, and a subtable
        // that yielded nothing. The pool fallback uses no bonus rolls.
        if (results.isEmpty()) {
            Object fallback = roll(0, level);
            if (fallback instanceof ItemStack stack && !stack.isEmpty()) {
                results.add(stack);
            }
        }

        // Each special item below is tested on its own random draw, so several can be added at
        // once. Every specialChance call rereads and regex-searches the config text.
        if (ThreadLocalRandom.current().nextDouble() < specialChance("golden_cap_chance", 0.00025)) {
            try {
                Object goldenCap = createItemStack("cobblemon_utility:goldencap", 1);
                if (goldenCap instanceof ItemStack stack && !stack.isEmpty()) {
                    results.add(stack);
                }
            } catch (Throwable ignored) {
            }
        }

        if (ThreadLocalRandom.current().nextDouble() < specialChance("temper_pill_chance", 0.00015)) {
            try {
                Object temperPill = createItemStack("cobblemonfieldsurvival:temper_pill", 1);
                if (temperPill instanceof ItemStack stack && !stack.isEmpty()) {
                    results.add(stack);
                }
            } catch (Throwable ignored) {
            }
        }

        if (ThreadLocalRandom.current().nextDouble() < specialChance("friendship_pill_chance", 0.001)) {
            try {
                Object friendshipPill = createItemStack("cobblemonfieldsurvival:friendship_pill", 1);
                if (friendshipPill instanceof ItemStack stack && !stack.isEmpty()) {
                    results.add(stack);
                }
            } catch (Throwable ignored) {
            }
        }

        if (ThreadLocalRandom.current().nextDouble() < specialChance("personality_pill_chance", 0.00025)) {
            try {
                Object pill = createItemStack(
                    "cobblemonfieldsurvival:personality_pill", 1);
                if (pill instanceof ItemStack stack && !stack.isEmpty()) results.add(stack);
            } catch (Throwable ignored) {
            }
        }
        if (ThreadLocalRandom.current().nextDouble() < specialChance("taste_candy_chance", 0.0001)) {
            try {
                Object candy = createItemStack(
                    "cobblemonfieldsurvival:taste_candy", 1);
                if (candy instanceof ItemStack stack && !stack.isEmpty()) results.add(stack);
            } catch (Throwable ignored) {}
        }
        if (ThreadLocalRandom.current().nextDouble() < specialChance("split_pill_chance", 0.0005)) {
            try {
                Object pill = createItemStack(
                    "cobblemonfieldsurvival:split_pill", 1);
                if (pill instanceof ItemStack stack && !stack.isEmpty()) results.add(stack);
            } catch (Throwable ignored) {}
        }

        if (ThreadLocalRandom.current().nextDouble() < specialChance("fossil_chance", 0.0005)) {
            // This is the only place fossils can come from, because loadEntries drops any pool
            // entry whose id contains "fossil".
            ItemStack fossil = SharedRareLoot.fossil();
            if (!fossil.isEmpty()) results.add(fossil);
        }

        // Proficiency is scaled to 0..1 and squared. With the defaults, proficiency 0.75 gives n =
        // 0.5 and a chance of 0.04 + 0.21 * 0.25 = 0.0925. Proficiency 1.5 gives 0.04 + 0.21 =
        // 0.25, exactly the default maximum.
        double normalizedProficiency = Math.max(0.0, Math.min(1.0, proficiency / 1.5D));
        double bonusChance = Math.min(
            specialChance("bonus_pool_maximum_chance", 0.25),
            specialChance("bonus_pool_base_chance", 0.04)
                + specialChance("bonus_pool_quadratic_chance", 0.21)
                * normalizedProficiency * normalizedProficiency);
        if (ThreadLocalRandom.current().nextDouble() < bonusChance) {
            // Draws one item from only those entries in the tier that ProfessionLootCurve returns.
            Object bonus = rollRarity(ProfessionLootCurve.fishingRarity(proficiency), level);
            if (bonus instanceof ItemStack stack && !stack.isEmpty()) {
                results.add(stack);
            }
        }

        return results;
    }

    /**
     * Rolls the full fishing result and drops its first (primary) catch, so only
     * the supplemental items remain.
     */
    public static List<ItemStack> rollPlayerSupplemental(int bonusRolls, ServerLevel serverLevel, Entity fisher) {
        return rollPlayerSupplemental(
            bonusRolls, Math.min(1.5, Math.max(0.0, bonusRolls * 0.5)), serverLevel, fisher);
    }

    /**
     * Removes whatever ended up first. When the vanilla roll and the fallback both added nothing,
     * that is a special or bonus item instead of a primary catch.
     */
    public static List<ItemStack> rollPlayerSupplemental(int bonusRolls, double proficiency, ServerLevel serverLevel, Entity fisher) {
        List<ItemStack> all = rollFishing(bonusRolls, proficiency, serverLevel, fisher);
        if (!all.isEmpty()) {
            all.removeFirst();
        }
        return all;
    }

    /**
     * Tiers 0, 1 and 2 match exactly, while 3 and above are pooled, so asking for 3 can return
     * heart_of_the_sea at rarity 4. An empty tier gives null through weightedRoll.
     */
    private static Object rollRarity(int rarity, Object level) {
        ensureDefaultFile();
        List<Entry> allEntries = loadEntries();
        List<Entry> matchingEntries =
            allEntries.stream().filter(entry -> rarity < 3 ? entry.rarity() == rarity : entry.rarity() >= 3).toList();
        RolledStack rolled = weightedRoll(matchingEntries);
        return rolled == null ? null : enchantBookIfNeeded(rolled.stack(), level);
    }

    /**
     * Replaces the stack with a new book holding one enchantment picked uniformly from the level's
     * enchantment registry, using the level's own random source. The original stack's count and
     * other data are not carried over.
     */
    private static Object enchantBookIfNeeded(Object stack, Object level) {
        if (!(stack instanceof ItemStack itemStack) || !(level instanceof ServerLevel serverLevel)) {
            return stack;
        }
        if (!itemStack.is(Items.ENCHANTED_BOOK)) {
            return stack;
        }

        try {
            var enchantments = serverLevel.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
            RandomSource random = serverLevel.random;
            List<? extends Holder<Enchantment>> options = enchantments.listElements().toList();
            if (options.isEmpty()) {
                return stack;
            }

            Holder<Enchantment> enchantment = options.get(random.nextInt(options.size()));
            int maxLevel = Math.max(1, enchantment.value().getMaxLevel());
            // Level is drawn from 1 to max inclusive; a maximum of 3 gives nextInt(3) + 1, one of
            // 1, 2 or 3. A maximum below 1 is treated as 1.
            int enchantmentLevel = 1 + random.nextInt(maxLevel);
            return EnchantedBookItem.createForEnchantment(new EnchantmentInstance(enchantment, enchantmentLevel));
        } catch (Throwable ex) {
            System.err.println("[Cobblemon Field Survival] Could not assign a fishing-book enchantment: " + ex);
            return stack;
        }
    }

    /**
     * Picks by cumulative weight. With weights 5, 4 and 2 the total is 11, and a roll of 7 goes
     * 7-5=2, then 2-4=-2 < 0, so the second entry wins. An entry whose item cannot be built is
     * removed and the draw is repeated among the rest, so one bad id only costs a retry.
     */
    private static RolledStack weightedRoll(List<Entry> entries) {
        List<Entry> candidates = new ArrayList<>(entries);
        while (!candidates.isEmpty()) {
            int totalWeight = 0;
            for (Entry entry : candidates) {
                totalWeight += Math.max(0, entry.weight());
            }
            // Negative weights count as 0, so a list whose weights are all zero or negative yields
            // null rather than a pick.
            if (totalWeight <= 0) {
                return null;
            }

            int roll = ThreadLocalRandom.current().nextInt(totalWeight);
            Entry selected = candidates.get(candidates.size() - 1);
            for (Entry entry : candidates) {
                roll -= Math.max(0, entry.weight());
                if (roll < 0) {
                    selected = entry;
                    break;
                }
            }

            // The count is forced to at least 1, with max at least min. nextInt(min, max + 1)
            // makes max inclusive, so min 1 and max 2 gives 1 or 2.
            int min = Math.max(1, selected.minimum());
            int max = Math.max(min, selected.maximum());
            int count = min == max ? min : ThreadLocalRandom.current().nextInt(min, max + 1);
            try {
                // This reserved id builds its stack through SharedRareLoot and ignores the rolled
                // count.
                Object stack = "cobblemon:ultra_candy_pool".equals(selected.itemId())
                    ? SharedRareLoot.ultraCandy() : createItemStack(selected.itemId(), count);
                if (stack != null && !isEmptyStack(stack)) {
                    return new RolledStack(stack, selected.rarity());
                }
            } catch (Throwable ex) {
                System.err.println("[Cobblemon Field Survival] Invalid fishing item '" + selected.itemId()
                    + "' in " + path());
                ex.printStackTrace();
            }
            // Records compare by value, so this removes the first entry equal to the failed one.
            candidates.remove(selected);
        }
        return null;
    }


    /**
     * Reuses the cache only when the timestamp matches and at least one entry was parsed, so a
     * file that parses to nothing is reread on every call. A read error, including a missing file,
     * keeps the previous list. At most 2048 entries are taken.
     */
    private static List<Entry> loadEntries() {
        Path path = path();
        try {
            long modifiedTime = Files.getLastModifiedTime(path).toMillis();
            if (modifiedTime == loadedModifiedTime && !cachedEntries.isEmpty()) {
                return cachedEntries;
            }

            String json = LootConfigCache.read(path);
            List<Entry> parsed = new ArrayList<>();
            Matcher entryMatcher = ENTRY_PATTERN.matcher(json);
            while (entryMatcher.find() && parsed.size() < 2048) {
                String itemId = entryMatcher.group(1).trim();
                String body = entryMatcher.group(2);
                // Missing keys default to weight 1, min 1, max equal to min and rarity 0. Values
                // outside range are clamped; a weight of -5 becomes 1.
                int weight = bounded(readInt(WEIGHT_PATTERN, body, 1), 1, 1_000_000);
                int min = bounded(readInt(MIN_PATTERN, body, 1), 1, 64);
                // A max below min is raised to min; min 3 with max 2 gives a fixed count of 3.
                int max = bounded(readInt(MAX_PATTERN, body, min), min, 64);
                int rarity = bounded(readInt(RARITY_PATTERN, body, 0), 0, 4);
                // Ids containing "fossil" or ending in "_sherd" are skipped, so such entries in
                // the file have no effect.
                if (!itemId.isEmpty()
                    && weight > 0
                    && !itemId.contains("fossil")
                    && !itemId.endsWith("_sherd")) {
                    parsed.add(new Entry(itemId, weight, min, max, rarity));
                }
            }

            cachedEntries = List.copyOf(parsed);
            loadedModifiedTime = modifiedTime;
            System.out.println("[Cobblemon Field Survival] Loaded " + parsed.size() + " foraging loot entries from " + path);
            return cachedEntries;
        } catch (Throwable ex) {
            System.err.println("[Cobblemon Field Survival] Could not read fishing loot table: " + path);
            ex.printStackTrace();
            return cachedEntries;
        }
    }

    /**
     * Uses the first match only. A number too large for int falls back to the default instead of
     * failing the whole entry.
     */
    private static int readInt(Pattern pattern, String text, int fallback) {
        Matcher matcher = pattern.matcher(text);
        if (!matcher.find()) {
            return fallback;
        }
        try {
            return Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static Pattern numberPattern(String key) {
        // The closing quote after the key means "max" does not match a "maximum" key in the same
        // object.
        return Pattern.compile("\\\"" + Pattern.quote(key) + "\\\"\\s*:\\s*(-?\\d+)", Pattern.CASE_INSENSITIVE);
    }

    /**
     * Takes the first match anywhere in the file, and negative values are not matched, so they
     * fall back. Values are clamped to 0..1, so 1.5 acts as 1.0. Any read failure also returns the
     * fallback.
     */
    private static double specialChance(String key, double fallback) {
        try {
            String json = LootConfigCache.read(path());
            Matcher matcher = Pattern.compile("\\\"" + Pattern.quote(key)
                + "\\\"\\s*:\\s*([0-9]+(?:\\.[0-9]+)?)", Pattern.CASE_INSENSITIVE).matcher(json);
            if (!matcher.find()) return fallback;
            return Math.max(0.0, Math.min(1.0, Double.parseDouble(matcher.group(1))));
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static int bounded(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Calls ResourceLocation.parse when that method exists, otherwise fromNamespaceAndPath, with
     * "minecraft" as the namespace for ids without a colon. The item is looked up through the
     * first public one-argument get method that accepts the identifier, then wrapped with the
     * first public ItemStack constructor taking an item-compatible type and an int.
     */
    private static Object createItemStack(String id, int amount) throws Exception {
        Class<?> resourceLocationClass = Class.forName("net.minecraft.resources.ResourceLocation");
        Object identifier;
        try {
            Method parse = resourceLocationClass.getMethod("parse", String.class);
            identifier = parse.invoke(null, id);
        } catch (NoSuchMethodException ex) {
            String[] parts = id.split(":", 2);
            String namespace = parts.length == 2 ? parts[0] : "minecraft";
            String path = parts.length == 2 ? parts[1] : parts[0];
            Method create = resourceLocationClass.getMethod("fromNamespaceAndPath", String.class, String.class);
            identifier = create.invoke(null, namespace, path);
        }

        Class<?> builtInRegistriesClass = Class.forName("net.minecraft.core.registries.BuiltInRegistries");
        Object itemRegistry = builtInRegistriesClass.getField("ITEM").get(null);
        Method get = findCompatibleOneArgMethod(itemRegistry.getClass(), "get", identifier);
        Object item = get.invoke(itemRegistry, identifier);
        if (item == null) {
            return null;
        }

        Class<?> itemStackClass = Class.forName("net.minecraft.world.item.ItemStack");
        for (Constructor<?> constructor : itemStackClass.getConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            if (parameters.length == 2
                && parameters[0].isAssignableFrom(item.getClass())
                && (parameters[1] == int.class || parameters[1] == Integer.class)) {
                return constructor.newInstance(item, amount);
            }
        }
        throw new NoSuchMethodException("ItemStack(ItemLike-compatible,int)");
    }

    /**
     * If isEmpty cannot be called, any non-null stack counts as non-empty.
     */
    private static boolean isEmptyStack(Object stack) {
        try {
            Method isEmpty = stack.getClass().getMethod("isEmpty");
            return Boolean.TRUE.equals(isEmpty.invoke(stack));
        } catch (Throwable ignored) {
            return stack == null;
        }
    }

    /**
     * Returns the first method found whose single parameter type accepts the argument's runtime
     * class; getMethods gives no set order.
     */
    private static Method findCompatibleOneArgMethod(Class<?> type, String name, Object argument) throws NoSuchMethodException {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name)
                && method.getParameterCount() == 1
                && method.getParameterTypes()[0].isAssignableFrom(argument.getClass())) {
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name + "(compatible argument)");
    }

    private static Path resolveConfigDirectory() {
        // Delegates to ConfigPathResolver.
        return ConfigPathResolver.configDirectory();
    }

    /**
     * The chance values here equal the fallbacks passed to specialChance in rollFishing. The
     * nautilus_shell line has the format the scute upgrade step anchors on, and the damp_rock
     * entry carries its comma at the start of its line.
     */
    private static String defaultJson() {
        return "{\n"
            + "  \"comment\": \"Optional bonus pool added after live vanilla fishing subtables. Inspired by CobbleBase diving loot; rarity is used by progression bonus rolls.\",\n"
            + "  \"golden_cap_chance\": 0.00025,\n"
            + "  \"split_pill_chance\": 0.00050,\n"
            + "  \"personality_pill_chance\": 0.00025,\n"
            + "  \"taste_candy_chance\": 0.00010,\n"
            + "  \"temper_pill_chance\": 0.00015,\n"
            + "  \"friendship_pill_chance\": 0.00100,\n"
            + "  \"fossil_chance\": 0.00050,\n"
            + "  \"bonus_pool_base_chance\": 0.04,\n"
            + "  \"bonus_pool_quadratic_chance\": 0.21,\n"
            + "  \"bonus_pool_maximum_chance\": 0.25,\n"
            + "  \"entries\": [\n"
            + "    {\"item\": \"cobblemon:exp_candy_xs\",      \"weight\": 5,  \"min\": 1, \"max\": 1, \"rarity\": 0},\n"
            + "    {\"item\": \"cobblemon:exp_candy_s\",       \"weight\": 4,  \"min\": 1, \"max\": 1, \"rarity\": 1},\n"
            + "    {\"item\": \"cobblemon:exp_candy_m\",       \"weight\": 2,  \"min\": 1, \"max\": 1, \"rarity\": 2},\n"
            + "    {\"item\": \"cobblemon:ultra_candy_pool\",  \"weight\": 2,  \"min\": 1, \"max\": 1, \"rarity\": 3},\n"
            + "    {\"item\": \"cobblemon:relic_coin\",       \"weight\": 25, \"min\": 1, \"max\": 2, \"rarity\": 0},\n"
            + "    {\"item\": \"minecraft:prismarine_shard\", \"weight\": 12, \"min\": 1, \"max\": 2, \"rarity\": 0},\n"
            + "    {\"item\": \"cobblemon:water_gem\",        \"weight\": 12, \"min\": 1, \"max\": 1, \"rarity\": 1},\n"
            + "    {\"item\": \"cobblemon:dive_ball\",        \"weight\": 10, \"min\": 1, \"max\": 2, \"rarity\": 1},\n"
            + "    {\"item\": \"cobblemon:net_ball\",         \"weight\": 10, \"min\": 1, \"max\": 2, \"rarity\": 1},\n"
            + "    {\"item\": \"cobblemon:deep_sea_scale\",   \"weight\": 6,  \"min\": 1, \"max\": 1, \"rarity\": 2},\n"
            + "    {\"item\": \"cobblemon:deep_sea_tooth\",   \"weight\": 6,  \"min\": 1, \"max\": 1, \"rarity\": 2},\n"
            + "    {\"item\": \"cobblemon:mystic_water\",     \"weight\": 5,  \"min\": 1, \"max\": 1, \"rarity\": 2},\n"
            + "    {\"item\": \"cobblemon:lure_ball\",        \"weight\": 5,  \"min\": 1, \"max\": 1, \"rarity\": 2},\n"
            + "    {\"item\": \"cobblemon:prism_scale\",      \"weight\": 3,  \"min\": 1, \"max\": 1, \"rarity\": 3},\n"
            + "    {\"item\": \"cobblemon:shell_bell\",       \"weight\": 3,  \"min\": 1, \"max\": 1, \"rarity\": 3},\n"
            + "    {\"item\": \"cobblemon:water_stone\",      \"weight\": 3,  \"min\": 1, \"max\": 1, \"rarity\": 3},\n"
            + "    {\"item\": \"minecraft:nautilus_shell\",   \"weight\": 3,  \"min\": 1, \"max\": 1, \"rarity\": 3},\n"
            + "    {\"item\": \"minecraft:turtle_scute\",     \"weight\": 2,  \"min\": 1, \"max\": 1, \"rarity\": 3},\n"
            + "    {\"item\": \"minecraft:heart_of_the_sea\", \"weight\": 1,  \"min\": 1, \"max\": 1, \"rarity\": 4}\n"
            + "    ,{\"item\": \"cobblemon:damp_rock\",        \"weight\": 4,  \"min\": 1, \"max\": 1, \"rarity\": 2}\n"
            + "  ]\n"
            + "}\n";
    }

    /**
     * Minimum and maximum are stack counts, clamped to 1..64 when parsed, and rarity is clamped to
     * 0..4.
     */
    private record Entry(String itemId, int weight, int minimum, int maximum, int rarity) {
    }

    /**
     * The stack is held as Object because it may come from reflective construction.
     */
    private record RolledStack(Object stack, int rarity) {
    }

}

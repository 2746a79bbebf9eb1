/*
 * Builds the progression curve values from a properties file and turns a Pokémon object into an
 * action-power number. load() reads the file and parse fills in and clamps every key; the file is
 * written back only if parse added missing keys. get() lazily loads one shared instance with
 * double-checked locking on a volatile field, and reload() swaps in a fresh one. actionPower reads
 * stage, rarity, shininess and level by reflection and hands them, with this config's curves, to
 * SurvivalProgressionRules.
 */
package com.fendavan.cobblemonfieldsurvival;

import com.fendavan.cobblemonfieldsurvival.action.ActionReflection;
import com.fendavan.cobblemonfieldsurvival.action.SurvivalProgressionRules;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.SpeciesRarity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Level, evolution and rarity curves for action power and stamina, plus the limits that action
 * power unlocks, read from a properties file. load() gives a fresh instance; get() a shared one
 * that reload() refreshes.
 */
public record ProgressionConfig(
        boolean enabled,
        double levelMinimumMultiplier, double levelMaximumMultiplier,
        double evolutionBaseMultiplier, double evolutionMiddleMultiplier,
        double evolutionFinalMultiplier, double evolutionSingleMultiplier,
        double commonMultiplier, double uncommonMultiplier, double rareMultiplier,
        double ultraRareMultiplier, double legendaryMultiplier,
        double staminaLevelMinimumMultiplier, double staminaLevelMaximumMultiplier,
        double staminaEvolutionStrength, double staminaRarityStrength,
        double staminaCostMinimumMultiplier, double staminaCostPower,
        double tunnelIronRequirement, double tunnelDiamondRequirement, double tunnelNetheriteRequirement,
        double telekinesisRadius, double telekinesisStaminaPerItem,
        double telekinesisPullStrength, double telekinesisMaximumItemSpeed,
        double catchHeadForwardOffset, double catchHeadHeightOffset,
        double updraftPowerExponent, double updraftMaximumPower,
        int fishingMaximumBonusRolls, double fishingMaximumSpeedMultiplier, int forageMaximumBonusRolls
) {
    /**
     * Volatile, so a load finished on one thread is seen whole by readers on other threads; the
     * field is null until the first get().
     */
    private static volatile ProgressionConfig shared;

    public static ProgressionConfig get() {
        ProgressionConfig config = shared;
        // Re-checking under the class lock means concurrent first callers load the file only once;
        // later calls return the field without locking.
        if (config == null) synchronized (ProgressionConfig.class) { if (shared == null) shared = load(); config = shared; }
        return config;
    }

    /**
     * Replaces the shared instance without locking; readers that already hold the old record keep
     * using it.
     */
    public static void reload() { shared = load(); }

    public static ProgressionConfig load() {
        Path path = ConfigPathResolver.configFile(
                "cobblemonfieldsurvival-progression.properties",
                "cobblebrainsurvival-progression.properties");
        Properties p = new Properties();
        try {
            Files.createDirectories(path.getParent());
            // A missing file leaves the properties empty, so every key takes its default and all
            // of them are written out below.
            if (Files.exists(path)) try (InputStream in = Files.newInputStream(path)) { p.load(in); }
            // Each helper in parse adds its default for an absent key, so a larger map afterwards
            // means the file lacked keys.
            int known = p.size();
            ProgressionConfig config = parse(p);
            // store writes the whole map anew, so comments and key order in the existing file are
            // not kept.
            if (p.size() != known) try (OutputStream out = Files.newOutputStream(path)) { p.store(out, "Cobblemon Field Survival progression settings"); }
            return config;
        } catch (IOException error) {
            System.err.println("[Cobblemon Field Survival] Could not load progression config: " + error);
            // Parses whatever was loaded before the failure; if nothing was loaded, every value is
            // its default.
            return parse(p);
        }
    }

    /**
     * Action power runs from about 0.6 (level 1) to 3.35 (a level-100 legendary), the range the
     * passive and combat curves map to 0..1.
     */
    private static ProgressionConfig parse(Properties p) {
        // Component order must match the record header, and each decimal call gives key, default,
        // minimum and maximum, so level_minimum_multiplier = 0.01 reads as 0.1.
        return new ProgressionConfig(
                bool(p, "progression_enabled", true),
                decimal(p, "level_minimum_multiplier", 0.6, 0.1, 10),
                decimal(p, "level_maximum_multiplier", 2.0, 0.1, 10),
                decimal(p, "evolution_base_multiplier", 1.0, 0.1, 10),
                decimal(p, "evolution_middle_multiplier", 1.15, 0.1, 10),
                decimal(p, "evolution_final_multiplier", 1.3, 0.1, 10),
                decimal(p, "evolution_single_multiplier", 1.2, 0.1, 10),
                decimal(p, "common_multiplier", 1.0, 0.1, 10),
                decimal(p, "uncommon_multiplier", 1.05, 0.1, 10),
                decimal(p, "rare_multiplier", 1.1, 0.1, 10),
                decimal(p, "ultra_rare_multiplier", 1.15, 0.1, 10),
                decimal(p, "legendary_multiplier", 1.3, 0.1, 10),
                decimal(p, "stamina_level_minimum_multiplier", 0.5, 0.1, 10),
                decimal(p, "stamina_level_maximum_multiplier", 1.5, 0.1, 10),
                decimal(p, "stamina_evolution_strength", 0.5, 0, 1),
                decimal(p, "stamina_rarity_strength", 0.5, 0, 1),
                decimal(p, "stamina_cost_minimum_multiplier", 0.4, 0.01, 1),
                decimal(p, "stamina_cost_power", 0.5, 0, 4),
                decimal(p, "tunnel_iron_requirement", 1.2, 0, 10),
                decimal(p, "tunnel_diamond_requirement", 1.8, 0, 10),
                decimal(p, "tunnel_netherite_requirement", 2.5, 0, 10),
                decimal(p, "telekinesis_radius", 8.0, 1, 32),
                decimal(p, "telekinesis_stamina_per_item", 0.5, 0, 100),
                decimal(p, "telekinesis_pull_strength", 0.08, 0.01, 2),
                decimal(p, "telekinesis_maximum_item_speed", 0.6, 0.05, 4),
                decimal(p, "catch_head_forward_offset", 0.3, -2, 2),
                decimal(p, "catch_head_height_offset", 0.1, -2, 4),
                decimal(p, "updraft_power_exponent", 0.5, 0.1, 4),
                decimal(p, "updraft_maximum_power", 2.0, 0.1, 10),
                integer(p, "fishing_maximum_bonus_rolls", 2, 0, 16),
                decimal(p, "fishing_maximum_speed_multiplier", 2.0, 1, 10),
                integer(p, "forage_maximum_bonus_rolls", 2, 0, 16));
    }

    /**
     * The same profile SurvivalActionBridge computes (stage from the pre-evolution and evolution
     * links, rarity tier, shiny), by reflection only so the client can call it. Any failure reads
     * as the neutral 1.
     */
    public double actionPower(Object pokemon) {
        // With progression disabled the result is the neutral 1, and the Pokémon object is never
        // touched.
        if (!enabled) return 1.0D;
        try {
            Object pre = ActionReflection.invokeNoArgs(pokemon, "getPreEvolution");
            // Only a non-empty Iterable counts as evolving; null or any other return value reads
            // as having no further evolution.
            boolean evolves = ActionReflection.invokeNoArgs(pokemon, "getEvolutions") instanceof Iterable<?> evolutions
                    && evolutions.iterator().hasNext();
            // There are four cases. With a pre-evolution, evolving means middle (1.15 by default)
            // and not evolving means final (1.3). Without one, evolving means base (1.0) and not
            // evolving means single-stage (1.2).
            double evolution = pre != null
                    ? (evolves ? evolutionMiddleMultiplier : evolutionFinalMultiplier)
                    : (evolves ? evolutionBaseMultiplier : evolutionSingleMultiplier);
            // The switch covers all five tiers, so each tier maps to its own multiplier; for
            // example, RARE gives 1.1 by default.
            double rarity = switch (SpeciesRarity.tier(pokemon)) {
                case COMMON -> commonMultiplier;
                case UNCOMMON -> uncommonMultiplier;
                case RARE -> rareMultiplier;
                case ULTRA_RARE -> ultraRareMultiplier;
                case LEGENDARY -> legendaryMultiplier;
            };
            boolean shiny = false;
            // Shininess has its own catch, so a failure there only counts the Pokémon as not shiny
            // instead of dropping the whole result to 1.
            try { shiny = CobblemonFieldAccess.shiny(pokemon); } catch (Throwable ignored) { }
            // A null or non-Number level throws here, and the outer catch turns that into 1.
            int level = ((Number) ActionReflection.invokeNoArgs(pokemon, "getLevel")).intValue();
            return SurvivalProgressionRules.profile(true, level, evolution, rarity, shiny,
                    SurvivalProgressionRules.Curves.from(this)).actionPower();
        } catch (Throwable ignored) {
            return 1.0D;
        }
    }

    /** Missing keys get the default; unparsable text falls back to it, numbers are clamped. */
    private static int integer(Properties p, String k, int d, int min, int max){p.putIfAbsent(k,String.valueOf(d));try{return Math.max(min,Math.min(max,Integer.parseInt(p.getProperty(k).trim())));}catch(Exception e){return d;}}
    /**
     * NaN or infinite text returns the default rather than a bound, and a finite value outside the
     * range is pinned, so updraft_power_exponent = 9 reads as 4.
     */
    private static double decimal(Properties p, String k, double d, double min, double max){p.putIfAbsent(k,String.valueOf(d));try{double v=Double.parseDouble(p.getProperty(k).trim());return Double.isFinite(v)?Math.max(min,Math.min(max,v)):d;}catch(Exception e){return d;}}
    /**
     * Any text other than true, in any case, gives false rather than the default, so
     * progression_enabled = yes turns progression off.
     */
    private static boolean bool(Properties p, String k, boolean d){p.putIfAbsent(k,String.valueOf(d));return Boolean.parseBoolean(p.getProperty(k).trim());}
}

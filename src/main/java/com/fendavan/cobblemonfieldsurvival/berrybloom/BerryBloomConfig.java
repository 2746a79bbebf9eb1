/*
 * Reads the berry bloom settings from a properties file and writes the file back with every known
 * key, so missing keys appear at their defaults. load seeds a Properties object with the defaults,
 * lets the file's values override them, drops the quality-level key and stores the merged set. It
 * then parses each value through bool, integer or decimal with clamping.
 */
package com.fendavan.cobblemonfieldsurvival.berrybloom;

import com.fendavan.cobblemonfieldsurvival.ConfigPathResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public record BerryBloomConfig(boolean enabled, double waterCost, double grassCost, int cooldownTicks, int growthTicks,
                               int harvests, int berriesPerHarvest, int lifetimeTicks) {
    public static BerryBloomConfig defaults() {
        return new BerryBloomConfig(true, 30, 30, 12000, 60, 3, 2, 12000);
    }

    public static BerryBloomConfig load() {
        final Path path = ConfigPathResolver.configFile(
                "cobblemonfieldsurvival-berry-bloom.properties", "cobblebrainsurvival-berry-bloom.properties");
        final Properties p = new Properties();
        BerryBloomConfig d = defaults();
        p.setProperty("berry_bloom_enabled", String.valueOf(d.enabled()));
        p.setProperty("berry_bloom_water_stamina_cost", String.valueOf(d.waterCost()));
        p.setProperty("berry_bloom_grass_stamina_cost", String.valueOf(d.grassCost()));
        p.setProperty("berry_bloom_cooldown_ticks", String.valueOf(d.cooldownTicks()));
        p.setProperty("berry_bloom_growth_ticks", String.valueOf(d.growthTicks()));
        p.setProperty("berry_bloom_harvests", String.valueOf(d.harvests()));
        p.setProperty("berry_bloom_berries_per_harvest", String.valueOf(d.berriesPerHarvest()));
        p.remove("berry_bloom_quality_level");
        p.setProperty("berry_bloom_lifetime_ticks", String.valueOf(d.lifetimeTicks()));
        try {
            Files.createDirectories(path.getParent());
            if (Files.exists(path)) try (InputStream in = Files.newInputStream(path)) { p.load(in); }
            // Removed again after loading so a value in an existing file isn't written back.
            p.remove("berry_bloom_quality_level");
            try (OutputStream out = Files.newOutputStream(path)) { p.store(out, "Cobblemon Field Survival Berry Bloom settings"); }
        } catch (IOException error) {
            // On an I/O failure the properties still hold the defaults plus whatever was read, so
            // load still returns a usable config.
            System.err.println("[Cobblemon Field Survival] Could not load Berry Bloom config: " + error);
        }
        // Each key has its own bounds; e.g. harvests 100 clamps to 64 and growth 0 clamps to 1.
        return new BerryBloomConfig(
                bool(p, "berry_bloom_enabled", d.enabled()),
                decimal(p, "berry_bloom_water_stamina_cost", d.waterCost(), 0, 10000),
                decimal(p, "berry_bloom_grass_stamina_cost", d.grassCost(), 0, 10000),
                integer(p, "berry_bloom_cooldown_ticks", d.cooldownTicks(), 0, 288000),
                integer(p, "berry_bloom_growth_ticks", d.growthTicks(), 1, 1200),
                integer(p, "berry_bloom_harvests", d.harvests(), 1, 64),
                integer(p, "berry_bloom_berries_per_harvest", d.berriesPerHarvest(), 1, 64),
                integer(p, "berry_bloom_lifetime_ticks", d.lifetimeTicks(), 20, 288000));
    }
    /**
     * Any value other than a case-insensitive true, including a typo, turns the feature off.
     */
    private static boolean bool(Properties p, String k, boolean d){return Boolean.parseBoolean(p.getProperty(k,String.valueOf(d)));}
    /**
     * A value that doesn't parse, such as 3.5 for an integer key, falls back to the default
     * without clamping; a parsed value is clamped into min to max.
     */
    private static int integer(Properties p, String k, int d, int min, int max){try{return Math.max(min,Math.min(max,Integer.parseInt(p.getProperty(k,String.valueOf(d)))));}catch(Exception e){return d;}}
    private static double decimal(Properties p, String k, double d, double min, double max){try{return Math.max(min,Math.min(max,Double.parseDouble(p.getProperty(k,String.valueOf(d)))));}catch(Exception e){return d;}}
}

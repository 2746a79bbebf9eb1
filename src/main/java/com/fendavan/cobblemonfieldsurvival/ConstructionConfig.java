/*
 * Reads the construction limits from a properties file each time it is called, fills in any
 * missing keys with defaults and writes the full set back, so the file always lists every setting.
 * Each value is then parsed and clamped into its allowed range to build the record. Read or write
 * errors are logged rather than thrown, and affected values fall back to their defaults.
 */
package com.fendavan.cobblemonfieldsurvival;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Fields measured in ticks are game ticks, and the stamina costs are amounts per use or per
 * Pokémon, as the key names state. Width is always odd and between 3 and 15.
 */
public record ConstructionConfig(double cobwebStaminaCost,
        int cobwebCastTicks,
        int cobwebLifetimeTicks,
        int cobwebTimeoutTicks,
        int cobwebWidth,
        int cobwebHeight,
        int temporaryCleanupBlocksPerPass,
        double campfireStaminaCost,
        int campfireCooldownTicks,
        int campfireTimeoutTicks,
        double bedStaminaCost,
        int bedCooldownTicks,
        int bedTimeoutTicks) {
    public static ConstructionConfig load() {
        // configFile first renames the legacy file to the current name when only the legacy file
        // exists, so old settings carry over.
        Path path = ConfigPathResolver.configFile(
                "cobblemonfieldsurvival-construction.properties",
                "cobblebrainsurvival-construction.properties");
        Properties values = new Properties();
        try {
            Files.createDirectories(path.getParent());
            if (Files.exists(path)) {
                try (InputStream input = Files.newInputStream(path)) {
                    values.load(input);
                }
            }
            // putIfAbsent keeps user-edited values and only adds keys that are missing.
            values.putIfAbsent("cobweb_wall_stamina_cost", "35.0");
            values.putIfAbsent("cobweb_wall_cast_ticks", "50");
            values.putIfAbsent("cobweb_wall_lifetime_ticks", "2400");
            values.putIfAbsent("cobweb_wall_timeout_ticks", "400");
            values.putIfAbsent("cobweb_wall_width", "7");
            values.putIfAbsent("cobweb_wall_height", "2");
            values.putIfAbsent("temporary_cleanup_blocks_per_pass", "256");
            values.putIfAbsent("campfire_stamina_cost_per_pokemon", "35.0");
            values.putIfAbsent("campfire_cooldown_ticks", "12000");
            values.putIfAbsent("campfire_timeout_ticks", "600");
            values.putIfAbsent("improvised_bed_stamina_cost_per_pokemon", "35.0");
            values.putIfAbsent("improvised_bed_cooldown_ticks", "12000");
            values.putIfAbsent("improvised_bed_timeout_ticks", "600");
            // Properties.store rewrites the whole file, with keys in no guaranteed order.
            try (OutputStream output = Files.newOutputStream(path)) {
                values.store(output, "Cobblemon Field Survival construction and cleanup limits");
            }
        } catch (Exception error) {
            System.err.println("[Cobblemon Field Survival] Could not load construction config: " + error);
        }
        // Width is forced odd so the wall has a middle column. For example, 8 becomes 9, and 2 is
        // clamped to 3. Because the maximum 15 is odd, the bump can never push the width past it.
        int width = integer(values, "cobweb_wall_width", 7, 3, 15);
        if ((width & 1) == 0) {
            width++;
        }
        return new ConstructionConfig(
                decimal(values, "cobweb_wall_stamina_cost", 35.0, 0.0, 1000.0),
                integer(values, "cobweb_wall_cast_ticks", 50, 10, 400),
                integer(values, "cobweb_wall_lifetime_ticks", 2400, 20, 72000),
                integer(values, "cobweb_wall_timeout_ticks", 400, 20, 2400),
                width,
                integer(values, "cobweb_wall_height", 2, 1, 6),
                integer(values, "temporary_cleanup_blocks_per_pass", 256, 16, 4096),
                decimal(values, "campfire_stamina_cost_per_pokemon", 35.0, 0.0, 1000.0),
                integer(values, "campfire_cooldown_ticks", 12000, 0, 720000),
                integer(values, "campfire_timeout_ticks", 600, 20, 12000),
                decimal(values, "improvised_bed_stamina_cost_per_pokemon", 35.0, 0.0, 1000.0),
                integer(values, "improvised_bed_cooldown_ticks", 12000, 0, 720000),
                integer(values, "improvised_bed_timeout_ticks", 600, 20, 12000)
        );
    }

    /**
     * A value that parses is clamped, so "5" for cast ticks gives 10. A missing or non-numeric
     * value returns the fallback directly, not a clamped value.
     */
    private static int integer(Properties values, String key, int fallback, int minimum, int maximum) {
        try {
            return Math.max(minimum, Math.min(maximum, Integer.parseInt(values.getProperty(key))));
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Follows the same rule for decimals: a parse failure, including a missing key, returns the
     * fallback.
     */
    private static double decimal(Properties values, String key, double fallback, double minimum, double maximum) {
        try {
            return Math.max(minimum, Math.min(maximum, Double.parseDouble(values.getProperty(key))));
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}

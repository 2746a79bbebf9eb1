/*
 * Reads the Scout destination unlock levels from a properties file, adds default values for
 * missing keys, writes the file back, and returns the levels as a record. Any I/O error is printed
 * to stderr and the method carries on, so the game still gets levels, falling back to defaults for
 * keys that could not be read.
 */
package com.fendavan.cobblemonfieldsurvival;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public record ScoutUnlockConfig(
    int oceanMonumentLevel,
    int woodlandLevel,
    int netherStructuresLevel,
    int strongholdLevel,
    int endHighlandsLevel
) {
    public static ScoutUnlockConfig load() {
        final Path path = ConfigPathResolver.configFile(
            "cobblemonfieldsurvival-scout.properties",
            "cobblebrainsurvival-scout.properties"
        );
        final Properties values = new Properties();
        try {
            Files.createDirectories(path.getParent());
            if (Files.exists(path)) {
                try (InputStream input = Files.newInputStream(path)) {
                    values.load(input);
                }
            }
            // putIfAbsent keeps values the user set. Because the file is rewritten on every load,
            // missing keys appear on disk after the first run.
            values.putIfAbsent("ocean_monument_unlock_level", "30");
            values.putIfAbsent("woodland_mansion_unlock_level", "40");
            values.putIfAbsent("nether_structures_unlock_level", "50");
            values.putIfAbsent("stronghold_unlock_level", "60");
            values.putIfAbsent("end_highlands_unlock_level", "70");
            try (OutputStream output = Files.newOutputStream(path)) {
                values.store(output, "Cobblemon Field Survival Scout destination unlocks");
            }
        } catch (final Exception error) {
            System.err.println("[Cobblemon Field Survival] Could not load Scout unlock config: " + error);
        }
        return new ScoutUnlockConfig(
            level(values, "ocean_monument_unlock_level", 30),
            level(values, "woodland_mansion_unlock_level", 40),
            level(values, "nether_structures_unlock_level", 50),
            level(values, "stronghold_unlock_level", 60),
            level(values, "end_highlands_unlock_level", 70)
        );
    }

    /**
     * Parses the value and clamps it to 1–100, so "150" gives 100 and "0" gives 1. A missing key
     * passes null, and that or a non-numeric value makes parseInt throw NumberFormatException,
     * which returns the fallback.
     */
    private static int level(final Properties values, final String key, final int fallback) {
        try {
            return Math.max(1, Math.min(100, Integer.parseInt(values.getProperty(key))));
        } catch (final RuntimeException ignored) {
            return fallback;
        }
    }
}

/*
 * Loads the Fairy party healing settings from a properties file, fills missing keys with defaults,
 * drops the cooldown key and writes the merged set back, then parses the values into this record.
 * get() returns a cached record and loads it on first use, while reload() loads again and replaces
 * it; every load rewrites the file.
 */
package com.fendavan.cobblemonfieldsurvival.healing;

import com.fendavan.cobblemonfieldsurvival.ConfigPathResolver;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** Fairy party healing settings, read from the healing properties file and written back with defaults. */
public record FairyPartyHealingConfig(boolean enabled, double minimumFraction,
        double maximumFraction, double shinyMaximumFraction, double staminaCost) {
    /**
     * Volatile so a record stored by one thread is seen by other threads reading it in get()
     * without the lock.
     */
    private static volatile FairyPartyHealingConfig cached;

    /**
     * Double-checked: the field is read once into a local for the lock-free path, then re-checked
     * under the class lock so concurrent first callers run load() only once.
     */
    public static FairyPartyHealingConfig get() {
        FairyPartyHealingConfig result = cached;
        if (result != null) return result;
        synchronized (FairyPartyHealingConfig.class) {
            if (cached == null) cached = load();
            return cached;
        }
    }

    public static void reload() { cached = load(); }

    private static FairyPartyHealingConfig load() {
        Path path = ConfigPathResolver.configFile(
                "cobblemonfieldsurvival-healing.properties",
                "cobblebrainsurvival-healing.properties");
        Properties p = new Properties();
        try {
            // Any failure creating the folder, reading or writing lands in the catch; parsing
            // below still runs on whatever keys were loaded and falls back to defaults.
            Files.createDirectories(path.getParent());
            if (Files.exists(path)) try (InputStream in = Files.newInputStream(path)) {
                p.load(in);
            }
            // putIfAbsent keeps values already in the file, so only missing keys get defaults and
            // the rewritten file lists every setting.
            p.putIfAbsent("fairy_party_healing_enabled", "true");
            p.putIfAbsent("fairy_party_healing_minimum_fraction", "0.20");
            p.putIfAbsent("fairy_party_healing_maximum_fraction", "0.60");
            p.putIfAbsent("fairy_party_healing_shiny_maximum_fraction", "0.65");
            p.putIfAbsent("fairy_party_healing_stamina_cost", "50.0");
            p.remove("fairy_party_healing_cooldown_ticks");
            try (OutputStream out = Files.newOutputStream(path)) {
                p.store(out, "Cobblemon Field Survival healing settings");
            }
        } catch (Exception error) {
            System.err.println("[Cobblemon Field Survival] Could not load healing config: " + error);
        }
        return new FairyPartyHealingConfig(
                Boolean.parseBoolean(p.getProperty("fairy_party_healing_enabled", "true")),
                number(p, "fairy_party_healing_minimum_fraction", 0.20, 0.0, 1.0),
                number(p, "fairy_party_healing_maximum_fraction", 0.60, 0.0, 1.0),
                number(p, "fairy_party_healing_shiny_maximum_fraction", 0.65, 0.0, 1.0),
                number(p, "fairy_party_healing_stamina_cost", 50.0, 0.0, 10_000.0));
    }

    /**
     * Parses, then clamps: "1.5" becomes 1.0 for a fraction and "-3" becomes 0.0, while
     * non-numeric text or a missing key (null) throws and returns the fallback.
     */
    private static double number(Properties p, String key, double fallback,
            double min, double max) {
        try {
            return Math.max(min, Math.min(max, Double.parseDouble(p.getProperty(key))));
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}

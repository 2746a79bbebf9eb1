/*
 * Loads the vanilla processing balance from a properties file once, when the class is first
 * initialised, and get() returns that same record for the rest of the run. Missing keys are filled
 * with defaults and the whole set is written back, so the file always lists every setting after a
 * load. Each numeric value is then parsed and clamped into its allowed range; any bad value falls
 * back to its default.
 */
package com.fendavan.cobblemonfieldsurvival.processing;

import com.fendavan.cobblemonfieldsurvival.ConfigPathResolver;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public record OrdinaryProcessingConfig(boolean enabled, double baseSpeed, double normalMaximum, double shinyMaximum,
        double supportRange) {
    /**
     * Built during class initialisation, so edits to the file take effect only after a restart.
     */
    private static final OrdinaryProcessingConfig INSTANCE = load();
    public static OrdinaryProcessingConfig get() {
        return INSTANCE;
    }

    private static OrdinaryProcessingConfig load() {
        Path path = ConfigPathResolver.configFile("cobblemonfieldsurvival-processing.properties", "cobblebrainsurvival-processing.properties");
        Properties p = new Properties();
        try {
            Files.createDirectories(path.getParent());
            if (Files.exists(path))
                try (InputStream in = Files.newInputStream(path)) {
                    p.load(in);
                }
            // putIfAbsent keeps any value the user already set; only absent keys get the default
            // before the store below.
            p.putIfAbsent("ordinary_vanilla_processing_enabled", "true");
            p.putIfAbsent("ordinary_processing_base_speed", "0.67");
            p.putIfAbsent("ordinary_processing_normal_maximum", "1.00");
            p.putIfAbsent("ordinary_processing_shiny_maximum", "1.05");
            p.putIfAbsent("ordinary_processing_support_range", "16.0");
            try (OutputStream out = Files.newOutputStream(path)) {
                p.store(out, "Cobblemon Field Survival vanilla processing balance");
            }
        } catch (Exception error) {
            // Failures are only logged; whatever the properties hold at that point still feeds the
            // record below, and absent keys resolve to their fallbacks.
            System.err.println("[Cobblemon Field Survival] Could not load processing config: " + error);
        }
        return new OrdinaryProcessingConfig(Boolean.parseBoolean(p.getProperty("ordinary_vanilla_processing_enabled", "true")),
                clampedDouble(p, "ordinary_processing_base_speed", 0.67, 0, 2),
                clampedDouble(p, "ordinary_processing_normal_maximum", 1, 0, 2),
                clampedDouble(p, "ordinary_processing_shiny_maximum", 1.05, 0, 2),
                clampedDouble(p, "ordinary_processing_support_range", 16, 1, 128));
    }

    /**
     * Returns the parsed value clamped to [min, max], or the fallback when the key is absent or
     * unparsable (a null lookup also throws inside parseDouble). Example with range 0..2: "3.5"
     * gives 2, "abc" gives the fallback.
     */
    private static double clampedDouble(Properties properties, String key, double fallback, double min, double max) {
        try {
            return Math.max(min, Math.min(max, Double.parseDouble(properties.getProperty(key))));
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

}

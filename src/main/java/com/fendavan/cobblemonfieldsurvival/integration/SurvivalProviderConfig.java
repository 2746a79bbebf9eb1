/*
 * Determines which survival-needs provider mode was requested, first from a JVM system property
 * and otherwise from a small key-value file in the config directory. When that file is absent, it
 * is created from the default template. Every result passes through valid, so callers only see
 * AUTO, LEGENDARY_SURVIVAL_OVERHAUL, TOUGH_AS_NAILS or NONE.
 */
package com.fendavan.cobblemonfieldsurvival.integration;

import com.fendavan.cobblemonfieldsurvival.ConfigPathResolver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

final class SurvivalProviderConfig {
    private static final String FILE = "cobblemonfieldsurvival-compatibility.toml";
    private SurvivalProviderConfig() {}

    static String mode() {
        String override = System.getProperty("cobblemonfieldsurvival.survival_provider");
        // A non-blank system property overrides the file entirely.
        if (override != null && !override.isBlank()) return valid(override);
        Path path = ConfigPathResolver.configDirectory().resolve(FILE);
        try {
            // After creating the file it returns AUTO without reading it back, which matches the
            // template's value.
            if (!Files.exists(path)) { Files.createDirectories(path.getParent()); Files.writeString(path, template(), StandardCharsets.UTF_8); return "AUTO"; }
            for (String raw : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                // Text after '#' is dropped and the key match ignores case; the first key line
                // containing '=' decides, with quotes removed, so survival_needs_provider = "none"
                // yields NONE.
                String line = raw.split("#", 2)[0].trim();
                if (!line.toLowerCase(Locale.ROOT).startsWith("survival_needs_provider")) continue;
                int separator = line.indexOf('=');
                if (separator >= 0) return valid(line.substring(separator + 1).replace("\"", "").trim());
            }
        } catch (Exception error) {
            System.err.println("[Cobblemon Field Survival] Could not read survival provider config; using AUTO: " + error.getMessage());
        }
        return "AUTO";
    }

    static String valid(String value) {
        // Trims and uppercases, so " tough_as_nails " is accepted; any unknown value such as "tan"
        // becomes AUTO.
        String mode = value == null ? "AUTO" : value.trim().toUpperCase(Locale.ROOT);
        return switch (mode) { case "AUTO", "LEGENDARY_SURVIVAL_OVERHAUL", "TOUGH_AS_NAILS", "NONE" -> mode; default -> "AUTO"; };
    }

    static String template() {
        return "[survival_compatibility]\n"
                + "# AUTO, LEGENDARY_SURVIVAL_OVERHAUL, TOUGH_AS_NAILS, or NONE.\n"
                + "# AUTO priority: Legendary Survival Overhaul, Tough As Nails, then vanilla/no-op.\n"
                + "survival_needs_provider = \"AUTO\"\n";
    }
}

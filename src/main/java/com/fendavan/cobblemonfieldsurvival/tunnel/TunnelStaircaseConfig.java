/*
 * Reads the two staircase tuning values from the shared common config file and appends their
 * section with default values when the file lacks it. After any append, the file is read again
 * line by line, so the new defaults are parsed like any other entries. A missing file or any I/O
 * failure leaves the defaults of 12 steps and a drop height of 3.
 */
package com.fendavan.cobblemonfieldsurvival.tunnel;

import com.fendavan.cobblemonfieldsurvival.ConfigPathResolver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/** Additive migration for tunnel-only survival tuning. */
public record TunnelStaircaseConfig(int straightSteps, int unsafeDropHeight) {
    /**
     * Text appended to the file, matching the defaults set in load.
     */
    private static final String SECTION = "\n[tunnel_staircases]\nstraight_staircase_steps = 12\nstaircase_unsafe_drop_height = 3\n";

    public static TunnelStaircaseConfig load() {
        Path path = ConfigPathResolver.configFile("cobblemonfieldsurvival-common.toml",
                "cobblebrainsurvival-common.toml");
        int straight = 12;
        int drop = 3;
        try {
            if (Files.exists(path)) {
                String text = Files.readString(path, StandardCharsets.UTF_8);
                // The header check searches the whole text, so the section is appended at most
                // once per file.
                if (!text.contains("[tunnel_staircases]")) {
                    Files.writeString(path, text + SECTION, StandardCharsets.UTF_8);
                }
                for (String raw : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                    // Everything after the first '#' is treated as a comment and dropped.
                    String line = raw.split("#", 2)[0].trim();
                    int equals = line.indexOf('=');
                    // Skips lines with no '=' and lines starting with '=' that have no key.
                    if (equals < 1) continue;
                    // Section headers are not tracked, so a matching key anywhere in the file is
                    // read, and a later occurrence overrides an earlier one.
                    String key = line.substring(0, equals).trim().toLowerCase(Locale.ROOT);
                    int value;
                    // A value that is not an integer is ignored and the previous value stays.
                    try { value = Integer.parseInt(line.substring(equals + 1).trim()); }
                    catch (NumberFormatException ignored) { continue; }
                    switch (key) {
                        // Out-of-range values are clamped rather than rejected: 100 steps becomes
                        // 64, and 0 becomes 1.
                        case "straight_staircase_steps" -> straight = clamp(value, 1, 64);
                        case "staircase_unsafe_drop_height" -> drop = clamp(value, 1, 16);
                        default -> { }
                    }
                }
            }
        } catch (IOException error) {
            System.err.println("[Cobblemon Field Survival] Could not migrate staircase tunnel tuning; using defaults.");
        }
        return new TunnelStaircaseConfig(straight, drop);
    }

    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
}

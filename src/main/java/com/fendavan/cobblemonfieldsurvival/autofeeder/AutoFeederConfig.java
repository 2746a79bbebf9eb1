/*
 * Loads the auto-feeder settings from a flat key = value file in the mod's config directory,
 * writes defaults when the file is absent, and caches the parsed record for the whole process. get
 * loads lazily once, using double-checked locking on the volatile instance, and reload replaces it
 * unconditionally. Parsing is line-based rather than full TOML: each value is found by key prefix,
 * defaulted when missing or unparseable, and clamped into a range. Any I/O or parse failure yields
 * the hard-coded defaults instead.
 */
package com.fendavan.cobblemonfieldsurvival.autofeeder;

import com.fendavan.cobblemonfieldsurvival.ConfigPathResolver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public record AutoFeederConfig(boolean enabled,
        double threshold,
        double restore,
        int checkTicks,
        int emptyNotificationCooldownTicks,
        double basicPasteFriendshipCost) {
    private static volatile AutoFeederConfig instance;

    public static AutoFeederConfig get() {
        AutoFeederConfig current = instance;
        if (current != null) return current;
        synchronized (AutoFeederConfig.class) {
            if (instance == null) instance = load();
            return instance;
        }
    }

    public static void reload() {
        instance = load();
    }

    private static AutoFeederConfig load() {
        Path file = ConfigPathResolver.configDirectory()
                .resolve("cobblemonfieldsurvival-autofeeder.toml");
        String defaults = """
                # Pokemon Auto-Feeder server settings
                auto_feeder_enabled = true
                auto_feeder_threshold = 0.30
                auto_feeder_paste_restore = 0.10
                auto_feeder_check_ticks = 20
                auto_feeder_empty_notification_cooldown_ticks = 1200
                basic_paste_friendship_cost_per_unit = 0.33
                """;
        try {
            if (Files.notExists(file)) Files.writeString(file, defaults, StandardCharsets.UTF_8);
            String raw = Files.readString(file, StandardCharsets.UTF_8);
            // A file lacking the per-unit cost key gets it appended, seeded from the older
            // auto_feeder_friendship_loss_per_feed value (0.33 when that key is also absent). The
            // file is then rewritten, so the migration runs only once.
            if (!raw.contains("basic_paste_friendship_cost_per_unit")) {
                double legacy = number(raw, "auto_feeder_friendship_loss_per_feed", 0.33D);
                raw += "\n# Basic Paste only; Enriched Paste grants Friendship instead.\n"
                        + "basic_paste_friendship_cost_per_unit = " + legacy + "\n";
                Files.writeString(file, raw, StandardCharsets.UTF_8);
            }
            return new AutoFeederConfig(
                    bool(raw, "auto_feeder_enabled", true),
                    clamp(number(raw, "auto_feeder_threshold", 0.30D), 0D, 1D),
                    clamp(number(raw, "auto_feeder_paste_restore", 0.10D), 0.0001D, 1D),
                    boundedInt(number(raw, "auto_feeder_check_ticks", 20D), 1, 72000, 20),
                    boundedInt(number(raw, "auto_feeder_empty_notification_cooldown_ticks", 1200D), 20, 72000, 1200),
                    clamp(number(raw, "basic_paste_friendship_cost_per_unit", 0.33D), 0D, 255D));
        } catch (Throwable ignored) {
            // These match the written defaults; a file that exists but cannot be read or written
            // also ends up here.
            return new AutoFeederConfig(true, 0.30D, 0.10D, 20, 1200, 0.33D);
        }
    }

    /**
     * Text after '#' is dropped first. A line matches only if the key is followed by a space or
     * '=', so key "a_b" does not match a line "a_bc = 1". The first match wins, and a missing key
     * returns an empty string.
     */
    private static String value(String raw, String key) {
        for (String line : raw.split("\\R")) {
            String clean = line.split("#", 2)[0].trim();
            if (clean.startsWith(key + " ") || clean.startsWith(key + "=")) return clean.substring(clean.indexOf('=') + 1).trim();
        }
        return "";
    }

    private static boolean bool(String raw, String key, boolean fallback) {
        String value = value(raw, key);
        // Any non-empty value other than "true" (case-insensitive) reads as false.
        return value.isEmpty() ? fallback : Boolean.parseBoolean(value);
    }

    private static double number(String raw, String key, double fallback) {
        try {
            // A missing key gives "", which fails parsing and falls back to the default.
            return Double.parseDouble(value(raw, key));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static double clamp(double value, double min, double max) {
        // Double.parseDouble accepts "NaN" and "Infinity"; such non-finite values map to the lower
        // bound.
        return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : min;
    }

    private static int boundedInt(double value, int min, int max, int fallback) {
        // The cast truncates, so 20.9 becomes 20; a non-finite value gives the fallback rather
        // than min.
        return Double.isFinite(value) ? Math.max(min, Math.min(max, (int) value)) : fallback;
    }
}

/*
 * Reads the action tuning numbers from the shared common config file and builds one record of
 * clamped values, first making sure the file exists and has an [action_tuning] block. load()
 * strips the obsolete section through LegacyConfigMigration and writes the result back when it
 * changed. It appends SECTION when the header is missing, then scans every line of the resulting
 * text into a flat key-to-text map. integer and decimal then read each component from that map,
 * using the default for missing or bad text and clamping the rest. Nothing is cached, so each call
 * reads the file again.
 */
package com.fendavan.cobblemonfieldsurvival;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Tuning of the bridge's own actions (catch, forage, mend, shade, tunnel, updraft). It lives in the
 * common config file as an [action_tuning] section, appended when absent; the obsolete
 * [cobblebrain_stamina] section it replaces is removed on load.
 */
public record ActionTuningConfig(
        double catchStaminaPerSecond, double catchMinFallDistance, int flyingParticleTicks,
        int forageSearchRadius, double forageMoveSpeed, int forageSpotsPerTrip, double forageReachedDistance,
        int forageInspectMinTicks, int forageInspectMaxTicks, double forageStaminaCost, double forageMinTargetDistance,
        double mendStaminaCost, int mendWindupTicks, int mendHealDurationTicks, double mendBaseHealing,
        double shadeStaminaPerSecond, double shadeCoolingAmount,
        double tunnelMaxPlayerRange, double tunnelMinimumStaminaCost, double tunnelMaximumStaminaCost,
        double tunnelStaminaPerHardness, int tunnelMaxLength, double tunnelMoveSpeed, double tunnelReachedDistance,
        int tunnelApproachTimeoutTicks, int tunnelHitIntervalTicks, double tunnelMaximumBreakableHardness,
        int tunnelSliceClearConfirmationTicks,
        double updraftStaminaCost, int updraftWindupTicks, int updraftSafeDescentTicks, double updraftMinimumPower,
        double updraftMaximumPower, double updraftHorizontalVelocity, double updraftVerticalVelocity
) {
    /** Appended only when the section header is absent. It repeats the in-code defaults below. */
    private static final String SECTION = """

            [action_tuning]
            catch_stamina_per_second = 2.0
            catch_min_fall_distance = 3.0
            flying_particle_ticks = 60
            forage_search_radius = 12
            forage_move_speed = 1.0
            forage_spots_per_trip = 3
            forage_reached_distance = 1.75
            forage_inspect_min_ticks = 40
            forage_inspect_max_ticks = 80
            forage_stamina_cost = 6.0
            forage_min_target_distance = 3.0
            mend_stamina_cost = 15.0
            mend_windup_ticks = 30
            mend_heal_duration_ticks = 600
            mend_base_healing = 4.0
            shade_stamina_per_second = 0.5
            shade_cooling_amount = -4.0
            tunnel_max_player_range = 8.0
            tunnel_minimum_stamina_cost = 1.0
            tunnel_maximum_stamina_cost = 6.0
            tunnel_stamina_per_hardness = 1.0
            tunnel_max_length = 16
            tunnel_move_speed = 1.0
            tunnel_reached_distance = 2.5
            tunnel_approach_timeout_ticks = 300
            tunnel_hit_interval_ticks = 20
            tunnel_maximum_breakable_hardness = 50.0
            tunnel_slice_clear_confirmation_ticks = 10
            updraft_stamina_cost = 12.0
            updraft_windup_ticks = 20
            updraft_safe_descent_ticks = 120
            updraft_minimum_power = 0.5
            updraft_maximum_power = 2.0
            updraft_horizontal_velocity = 0.6
            updraft_vertical_velocity = 1.2
            """;

    /**
     * Builds a fresh record on every call; callers that want values from an edited file call it
     * again.
     */
    public static ActionTuningConfig load() {
        Path path = ConfigPathResolver.configFile("cobblemonfieldsurvival-common.toml",
                "cobblebrainsurvival-common.toml");
        Map<String, String> v = new HashMap<>();
        try {
            // Creating the directory first keeps the later append of SECTION from failing on a
            // missing parent, and a missing file reads as empty text.
            Files.createDirectories(path.getParent());
            String text = Files.exists(path) ? Files.readString(path, StandardCharsets.UTF_8) : "";
            // Stripping runs before the header check, so a file whose tuning lived only in the old
            // section still ends up with the new section appended.
            String migrated = LegacyConfigMigration.removeObsoleteActionBridgeSection(text);
            // The file is rewritten here only when the stripped text differs from what was read.
            if (!migrated.equals(text)) ConfigPathResolver.writeMigrated(path, migrated);
            // The += makes the scanned text include the appended block, so a file that just gained
            // the section yields exactly the in-code defaults; a file that already has the header
            // is not written here.
            if (!migrated.contains("[action_tuning]")) Files.writeString(path, migrated += SECTION, StandardCharsets.UTF_8);
            // Keys match no matter which section they sit in, and the last occurrence wins.
            for (String raw : migrated.split("\\R")) {
                // Everything after the first '#' is dropped, so trailing comments are ignored and
                // a value containing '#' is cut there; section headers and blank lines have no '='
                // and are skipped below.
                String line = raw.split("#", 2)[0].trim();
                int equals = line.indexOf('=');
                // equals >= 1 skips a line that starts with '=' (an empty key). Keys are
                // lowercased with the ROOT locale and values are trimmed but not unquoted, so
                // forage_search_radius = 20 stores "20", while a quoted value fails to parse later
                // and gives the default.
                if (equals >= 1) v.put(line.substring(0, equals).trim().toLowerCase(Locale.ROOT), line.substring(equals + 1).trim());
            }
        } catch (IOException error) {
            // The only IO steps come before the scan, so after a failure the map is empty and
            // every field below takes its default.
            System.err.println("[Cobblemon Field Survival] Could not load action tuning config: " + error);
        }
        // Argument order must match the record components, and each call passes key, default,
        // minimum and maximum: forage_search_radius = 100 reads as 64, and forage_search_radius =
        // 2.5 fails integer parsing and reads as 12.
        return new ActionTuningConfig(
                decimal(v, "catch_stamina_per_second", 2.0, 0, 1000),
                decimal(v, "catch_min_fall_distance", 3.0, 0, 256),
                integer(v, "flying_particle_ticks", 60, 0, 1200),
                integer(v, "forage_search_radius", 12, 2, 64),
                decimal(v, "forage_move_speed", 1.0, 0.1, 4),
                integer(v, "forage_spots_per_trip", 3, 1, 16),
                decimal(v, "forage_reached_distance", 1.75, 0.5, 8),
                integer(v, "forage_inspect_min_ticks", 40, 1, 1200),
                integer(v, "forage_inspect_max_ticks", 80, 1, 1200),
                decimal(v, "forage_stamina_cost", 6.0, 0, 1000),
                decimal(v, "forage_min_target_distance", 3.0, 0, 32),
                decimal(v, "mend_stamina_cost", 15.0, 0, 1000),
                integer(v, "mend_windup_ticks", 30, 0, 1200),
                integer(v, "mend_heal_duration_ticks", 600, 1, 12000),
                decimal(v, "mend_base_healing", 4.0, 0, 100),
                decimal(v, "shade_stamina_per_second", 0.5, 0, 1000),
                decimal(v, "shade_cooling_amount", -4.0, -100, 0),
                decimal(v, "tunnel_max_player_range", 8.0, 1, 64),
                decimal(v, "tunnel_minimum_stamina_cost", 1.0, 0, 1000),
                decimal(v, "tunnel_maximum_stamina_cost", 6.0, 0, 1000),
                decimal(v, "tunnel_stamina_per_hardness", 1.0, 0, 1000),
                integer(v, "tunnel_max_length", 16, 1, 256),
                decimal(v, "tunnel_move_speed", 1.0, 0.1, 4),
                decimal(v, "tunnel_reached_distance", 2.5, 0.5, 8),
                integer(v, "tunnel_approach_timeout_ticks", 300, 20, 12000),
                integer(v, "tunnel_hit_interval_ticks", 20, 1, 1200),
                decimal(v, "tunnel_maximum_breakable_hardness", 50.0, 0, 1000),
                integer(v, "tunnel_slice_clear_confirmation_ticks", 10, 0, 1200),
                decimal(v, "updraft_stamina_cost", 12.0, 0, 1000),
                integer(v, "updraft_windup_ticks", 20, 0, 1200),
                integer(v, "updraft_safe_descent_ticks", 120, 0, 12000),
                decimal(v, "updraft_minimum_power", 0.5, 0, 10),
                decimal(v, "updraft_maximum_power", 2.0, 0.1, 10),
                decimal(v, "updraft_horizontal_velocity", 0.6, 0, 4),
                decimal(v, "updraft_vertical_velocity", 1.2, 0, 4));
    }

    /** Missing or unparsable values give the default; numbers are clamped to [min, max]. */
    private static int integer(Map<String, String> v, String k, int d, int min, int max){try{return Math.max(min,Math.min(max,Integer.parseInt(v.get(k))));}catch(Exception e){return d;}}
    /**
     * A key absent from the map passes null to parseDouble, and the exception is caught to give
     * the default. NaN or infinite text also gives the default rather than a bound, while a finite
     * 5000 for a 0..1000 key becomes 1000.
     */
    private static double decimal(Map<String, String> v, String k, double d, double min, double max){try{double x=Double.parseDouble(v.get(k));return Double.isFinite(x)?Math.max(min,Math.min(max,x)):d;}catch(Exception e){return d;}}
}

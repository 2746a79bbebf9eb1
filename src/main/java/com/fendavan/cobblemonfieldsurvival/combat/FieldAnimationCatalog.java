/*
 * Loads two bundled CSV resources once, when the class initializes, into lookup maps keyed by
 * normalized names, then answers animation-duration and move-impact queries in game ticks. Species
 * rows give a species a set of named animations with durations, and move rows give a move an
 * impact time. Seconds become ticks at 20 per second, rounded, with a floor of one tick. Lookups
 * lowercase, trim and drop any namespace prefix, so "cobblemon:Pikachu" and "pikachu" find the
 * same entry. A missing resource, a read failure or a non-numeric time is skipped without error,
 * and such queries return the caller's fallback.
 */
package com.fendavan.cobblemonfieldsurvival.combat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Read-only view of animation durations and move impact timings loaded from bundled CSV files. */
public final class FieldAnimationCatalog {
    /**
     * Filled during class initialization, before any query. The outer key is a normalized species
     * and the inner key a normalized animation name.
     */
    private static final Map<String, Map<String, Integer>> SPECIES = loadSpecies();
    private static final Map<String, Integer> MOVE_IMPACTS = loadMoveImpacts();

    private FieldAnimationCatalog() {
    }

    public static boolean supports(String species, String animation) {
        // A fallback of -1 makes any unknown species or animation report false, while stored
        // durations are at least 1 tick, so every loaded entry reports true.
        return durationTicks(species, animation, -1) > 0;
    }

    public static int durationTicks(String species, String animation, int fallback) {
        Map<String, Integer> animations = SPECIES.get(normalize(species));
        if (animations == null) {
            return fallback;
        }
        return animations.getOrDefault(normalize(animation), fallback);
    }

    public static int moveImpactTicks(String move, int fallback) {
        return MOVE_IMPACTS.getOrDefault(normalize(move), fallback);
    }

    private static Map<String, Map<String, Integer>> loadSpecies() {
        Map<String, Map<String, Integer>> result = new HashMap<>();
        for (List<String> row : rows("/field_combat/pokemon_field_named_combat_animations.csv")) {
            // Skips the header row and any row too short to hold a duration in column 3.
            if (row.size() < 4 || "species_or_form".equals(row.get(0))) {
                continue;
            }
            try {
                // Column 3 is seconds: 1.26 becomes round(25.2) = 25 ticks, and 0.01 becomes
                // max(1, 0) = 1 tick. Column 2 names the animation, and a later row with the same
                // species and animation overwrites the earlier one.
                int ticks = Math.max(1, (int) Math.round(Double.parseDouble(row.get(3)) * 20.0D));
                result.computeIfAbsent(normalize(row.get(0)), ignored -> new HashMap<>())
                        .put(normalize(row.get(2)), ticks);
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    private static Map<String, Integer> loadMoveImpacts() {
        Map<String, Integer> result = new HashMap<>();
        for (List<String> row : rows("/field_combat/move_action_effects.csv")) {
            // A blank column 4 means the move has no impact time, so lookups for it return the
            // caller's fallback.
            if (row.size() < 5 || "move".equals(row.get(0)) || row.get(4).isBlank()) {
                continue;
            }
            try {
                result.put(normalize(row.get(0)),
                        Math.max(1, (int) Math.round(Double.parseDouble(row.get(4)) * 20.0D)));
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    private static List<List<String>> rows(String resource) {
        List<List<String>> result = new ArrayList<>();
        // An exception part way through still returns the rows already read, because the catch
        // falls through to the return below.
        try (InputStream stream = FieldAnimationCatalog.class.getResourceAsStream(resource)) {
            if (stream == null) {
                return result;
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    result.add(parseCsv(line));
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Splits on commas outside double quotes, drops the quote characters, and turns a doubled
     * quote inside quotes into one literal quote. Fields are trimmed, and a trailing comma adds an
     * empty last field, so "a,b," gives three fields and an empty line gives one empty field.
     */
    private static List<String> parseCsv(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (c == ',' && !quoted) {
                fields.add(field.toString().trim());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        fields.add(field.toString().trim());
        return fields;
    }

    private static String normalize(String value) {
        // Only the text after the first colon is kept, so "a:b:c" becomes "b:c".
        String normalized = value == null ? "" : value.toLowerCase(Locale.ROOT).trim();
        int namespace = normalized.indexOf(':');
        return namespace >= 0 ? normalized.substring(namespace + 1) : normalized;
    }
}

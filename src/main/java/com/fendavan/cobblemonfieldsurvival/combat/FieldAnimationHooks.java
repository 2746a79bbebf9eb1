/*
 * Reads a bundled JSON index once, when the class initializes, into an immutable map from species
 * to attack category to Hook, and answers tick lookups with the caller's fallback for unknown
 * species or categories. Each category entry gives an animation name, a key event time whose JSON
 * key depends on the category, optional sustain, recovery and end times, a source label, and bone
 * origins. Times in seconds become ticks at 20 per second with a one-tick floor. A malformed entry
 * stops loading, and only the species finished before it are kept.
 */
package com.fendavan.cobblemonfieldsurvival.combat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Resolves authored Pokémon animations to named trigger events. */
public final class FieldAnimationHooks {
    private static final Map<String, Map<String, Hook>> HOOKS = load();

    private FieldAnimationHooks() {
    }

    /**
     * Returns null when either the species or the category is unknown. Both keys are normalized,
     * so case, surrounding spaces and a namespace prefix do not matter.
     */
    public static Hook get(String species, String category) {
        Map<String, Hook> speciesHooks = HOOKS.get(normalize(species));
        return speciesHooks == null ? null : speciesHooks.get(normalize(category));
    }

    public static int eventTicks(String species, String category, int fallback) {
        Hook hook = get(species, category);
        return hook == null ? fallback : hook.eventTicks();
    }

    public static int durationTicks(String species, String category, int fallback) {
        Hook hook = get(species, category);
        // The duration is the animation end, which is 60 ticks when the entry has neither
        // animationEnd nor duration.
        return hook == null ? fallback : hook.animationEndTicks();
    }

    /**
     * Every tick value is an offset from the animation start and is at least 1. originBones holds,
     * in file order, only origins of type "bone" with a non-blank bone name, and alternateOrigins
     * is true only when originSelection is exactly "alternate".
     */
    public record Hook(
            String animation,
            int eventTicks,
            int sustainStartTicks,
            int recoveryStartTicks,
            int animationEndTicks,
            String source,
            List<String> originBones,
            boolean alternateOrigins) {
    }

    private static Map<String, Map<String, Hook>> load() {
        Map<String, Map<String, Hook>> result = new HashMap<>();
        String path = "/data/cobblemonfieldsurvival/field_animation_hooks/index.json";
        try (InputStream stream = FieldAnimationHooks.class.getResourceAsStream(path)) {
            if (stream == null) {
                return result;
            }
            // The root must be an object holding a "hooks" object of species, each mapping
            // category names to hook objects. Any other shape throws, and the catch below ends
            // loading.
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8))
                    .getAsJsonObject()
                    .getAsJsonObject("hooks");
            for (Map.Entry<String, JsonElement> speciesEntry : root.entrySet()) {
                Map<String, Hook> categories = new HashMap<>();
                for (Map.Entry<String, JsonElement> categoryEntry : speciesEntry.getValue()
                        .getAsJsonObject().entrySet()) {
                    JsonObject value = categoryEntry.getValue().getAsJsonObject();
                    String category = normalize(categoryEntry.getKey());
                    // "physical" reads impact, "status" reads effectRelease, and every other
                    // category reads launch. A missing key gives 0 seconds, which ticks() raises
                    // to 1.
                    String eventKey = switch (category) {
                        case "physical" -> "impact";
                        case "status" -> "effectRelease";
                        default -> "launch";
                    };
                    double event = number(value, eventKey, 0.0D);
                    ArrayList<String> origins = new ArrayList<>();
                    JsonElement originValues = value.get("origins");
                    if (originValues != null && originValues.isJsonArray()) {
                        for (JsonElement originValue : originValues.getAsJsonArray()) {
                            JsonObject origin = originValue.getAsJsonObject();
                            if ("bone".equals(string(origin, "type", ""))) {
                                String bone = string(origin, "bone", "");
                                if (!bone.isBlank()) {
                                    origins.add(bone);
                                }
                            }
                        }
                    }
                    // sustainStart and recoveryStart default to the event time. For example,
                    // launch 0.6 with nothing else gives event, sustain and recovery of 12 ticks
                    // and an end of 60. The animation name defaults to the category.
                    categories.put(category, new Hook(
                            string(value, "animation", category),
                            ticks(event),
                            ticks(number(value, "sustainStart", event)),
                            ticks(number(value, "recoveryStart", event)),
                            ticks(number(value, "animationEnd", number(value, "duration", 3.0D))),
                            string(value, "source", "unknown"),
                            List.copyOf(origins),
                            "alternate".equals(string(value, "originSelection", ""))));
                }
                // Two species keys that normalize alike leave only the later one, and the same
                // holds for category keys within a species.
                result.put(normalize(speciesEntry.getKey()), Map.copyOf(categories));
            }
        } catch (Exception ignored) {
        }
        return Map.copyOf(result);
    }

    private static double number(JsonObject object, String key, double fallback) {
        JsonElement value = object.get(key);
        // A string primitive is parsed as a number, and a non-numeric one throws, which ends
        // loading.
        return value != null && value.isJsonPrimitive() ? value.getAsDouble() : fallback;
    }

    private static String string(JsonObject object, String key, String fallback) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback;
    }

    private static int ticks(double seconds) {
        // For example, 0.35 seconds gives 7 ticks and 0.02 seconds gives 1.
        return Math.max(1, (int) Math.round(seconds * 20.0D));
    }

    private static String normalize(String value) {
        String normalized = value == null ? "" : value.toLowerCase(Locale.ROOT).trim();
        int namespace = normalized.indexOf(':');
        return namespace >= 0 ? normalized.substring(namespace + 1) : normalized;
    }
}

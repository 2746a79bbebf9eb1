/*
 * Loads active-ability cooldown bounds, in seconds, from a properties file once when the class
 * initializes, and exposes them per ability in game ticks. The load step reads the file if it
 * exists, then fills missing keys through defaults (which also upgrades two old default pairs),
 * then writes the merged set back. The constructor then parses each pair through bounds and
 * seconds. from runs the same defaults and parsing on supplied properties with no file access.
 * Bounds.scaled interpolates from the maximum down to the minimum by normalized progress.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import com.fendavan.cobblemonfieldsurvival.ConfigPathResolver;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** Configurable active ability cooldown bounds. */
public final class ActiveCooldownConfig {
    /**
     * Built during class initialization, so the file is read and rewritten once per class load;
     * every get call shares this instance.
     */
    private static final ActiveCooldownConfig INSTANCE = load();

    public final Bounds waterSpray;
    public final Bounds updraft;
    public final Bounds mendWounds;
    public final Bounds pokemonHeal;
    public final Bounds cleanse;
    public final Bounds repair;
    public final Bounds debuff;
    public final Bounds ghostBuff;
    public final Bounds otherBuff;
    public final Bounds shift;
    public final Bounds teleport;
    public final Bounds waterBreathing;
    public final Bounds grow;
    public final Bounds cobwebWall;
    public final Bounds staminaRecovery;

    public static ActiveCooldownConfig get() { return INSTANCE; }

    /**
     * The numbers here are only fallbacks for values that fail to parse, or for keys left absent
     * when loading failed before defaults ran.
     */
    private ActiveCooldownConfig(Properties p) {
        waterSpray = bounds(p, "water_spray", 8, 4);
        updraft = bounds(p, "updraft", 12, 6);
        mendWounds = bounds(p, "mend_wounds", 60, 30);
        pokemonHeal = bounds(p, "pokemon_heal", 300, 180);
        cleanse = bounds(p, "cleanse", 180, 75);
        repair = bounds(p, "repair", 90, 40);
        debuff = bounds(p, "debuff", 90, 60);
        ghostBuff = bounds(p, "ghost_buff", 600, 360);
        otherBuff = bounds(p, "other_buff", 840, 520);
        shift = bounds(p, "shift", 300, 180);
        teleport = bounds(p, "teleport", 20, 10);
        waterBreathing = bounds(p, "water_breathing", 180, 90);
        grow = bounds(p, "grow", 30, 10);
        cobwebWall = bounds(p, "cobweb_wall", 280, 120);
        // Maximum equals minimum, so this cooldown stays at 3600 ticks whatever the progress.
        staminaRecovery = bounds(p, "stamina_recovery", 180, 180);
    }

    /** Builds a config from the given properties without reading or writing the config file. */
    static ActiveCooldownConfig from(Properties properties) {
        defaults(properties);
        return new ActiveCooldownConfig(properties);
    }

    private static ActiveCooldownConfig load() {
        Path file = ConfigPathResolver.configFile("cobblemonfieldsurvival-active-cooldowns.properties",
                "cobblebrainsurvival-active-cooldowns.properties");
        Properties p = new Properties();
        try {
            // Any failure while reading or writing is caught below, and construction still goes
            // ahead with whatever keys p holds by then.
            Files.createDirectories(file.getParent());
            if (Files.exists(file)) { try (InputStream in = Files.newInputStream(file)) { p.load(in); } }
            defaults(p);
            // The file is rewritten on every load so that newly added keys appear for the user;
            // Properties.load drops comments, so hand-written comments do not survive.
            try (OutputStream out = Files.newOutputStream(file)) {
                p.store(out, "Cobblemon Field Survival active ability cooldown bounds (seconds)");
            }
        } catch (Exception error) {
            System.err.println("[Cobblemon Field Survival] Could not load active cooldown config: " + error);
        }
        return new ActiveCooldownConfig(p);
    }

    private static void defaults(Properties p) {
        put(p, "water_spray", 8, 4); put(p, "updraft", 12, 6); put(p, "mend_wounds", 60, 30);
        put(p, "pokemon_heal", 300, 180); put(p, "cleanse", 180, 75); put(p, "repair", 90, 40);
        // Example: a stored ghost_buff_maximum_seconds of "300" becomes "600", "450" is kept, and
        // a missing key is set to "600"; maximum and minimum are checked independently.
        replaceLegacy(p, "ghost_buff", 300, 180, 600, 360);
        replaceLegacy(p, "other_buff", 420, 260, 840, 520);
        put(p, "debuff", 90, 60); put(p, "shift", 300, 180); put(p, "teleport", 20, 10);
        put(p, "water_breathing", 180, 90); put(p, "grow", 30, 10); put(p, "cobweb_wall", 280, 120);
        put(p, "stamina_recovery", 180, 180);
    }

    /**
     * putIfAbsent keeps any existing value, even one that will not parse.
     */
    private static void put(Properties p, String key, int max, int min) {
        p.putIfAbsent(key + "_maximum_seconds", String.valueOf(max));
        p.putIfAbsent(key + "_minimum_seconds", String.valueOf(min));
    }

    /** Upgrade only the old default values, leaving other user values untouched. */
    private static void replaceLegacy(Properties p, String key, int oldMax, int oldMin, int max, int min) {
        String maximum = key + "_maximum_seconds";
        String minimum = key + "_minimum_seconds";
        // Only an exact string match on the old default counts as untouched.
        if (String.valueOf(oldMax).equals(p.getProperty(maximum))) p.setProperty(maximum, String.valueOf(max));
        else p.putIfAbsent(maximum, String.valueOf(max));
        if (String.valueOf(oldMin).equals(p.getProperty(minimum))) p.setProperty(minimum, String.valueOf(min));
        else p.putIfAbsent(minimum, String.valueOf(min));
    }

    private static Bounds bounds(Properties p, String key, int max, int min) {
        int maximum = seconds(p, key + "_maximum_seconds", max);
        // A minimum above the maximum is lowered to it: maximum 10 and minimum 20 yield 10 and 10.
        int minimum = Math.min(maximum, seconds(p, key + "_minimum_seconds", min));
        // Seconds become ticks at 20 per second; the 36000-second cap gives at most 720000 ticks,
        // so no overflow.
        return new Bounds(maximum * 20, minimum * 20);
    }

    private static int seconds(Properties p, String key, int fallback) {
        // Parsed values are clamped to 0–36000 seconds; a non-numeric value returns the fallback
        // unclamped.
        try { return Math.max(0, Math.min(36_000, Integer.parseInt(p.getProperty(key, String.valueOf(fallback))))); }
        catch (RuntimeException ignored) { return fallback; }
    }

    public Bounds ghostOrOtherBuff(boolean ghost) { return ghost ? ghostBuff : otherBuff; }

    /**
     * Holds ticks, with minimum never above maximum when built by bounds.
     */
    public record Bounds(int maximumTicks, int minimumTicks) {
        /**
         * CooldownScaling clamps progress to 0–1 (NaN counts as 0) and moves linearly from maximum
         * to minimum: water spray at 160/80 ticks and progress 0.5 gives 120.
         */
        public int scaled(double progress) {
            return CooldownScaling.ticks(maximumTicks, minimumTicks, progress);
        }
        public int seconds(double progress) { return ActionCooldownManager.secondsFromTicks(scaled(progress)); }
    }
}

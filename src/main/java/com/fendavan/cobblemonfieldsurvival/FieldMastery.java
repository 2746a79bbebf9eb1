/*
 * Tracks per-Pokémon experience for eight field skills as doubles in the Pokémon's persistent data
 * tag, reached by reflection so callers can pass a plain Object. Work goes through award, which
 * rate-limits XP per time window and adds the accepted part to the stored total. level maps that
 * total onto 0–100 along a quadratic curve, and effectiveness, staminaMultiplier, oreFortuneLevel
 * and title derive from the level. Tuning comes from a properties file loaded into an immutable
 * Settings record that reload replaces whole. The reading and awarding paths turn reflection
 * failures into zero instead of throwing.
 */
package com.fendavan.cobblemonfieldsurvival;

import com.fendavan.cobblemonfieldsurvival.diagnostics.FailureDiagnostics;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public final class FieldMastery {
    /**
     * Every stored key is this prefix plus the lowercased enum name, so renaming a Type constant
     * makes its previously saved progress unreachable.
     */
    private static final String PREFIX = "cobblemonfieldsurvival_mastery_";

    /**
     * Each constant's name() feeds the tag keys, and strongest maps elemental types onto subsets
     * of these constants.
     */
    public enum Type {
        TUNNEL,
        WOODCUTTING,
        FISHING,
        FORAGING,
        SCOUTING,
        COOKING,
        WATERWORK,
        HARVESTING
    }

    /**
     * Volatile so a reload on one thread is visible to readers on others; each read of the field
     * gets one complete record.
     */
    private static volatile Settings SETTINGS = Settings.load();

    private FieldMastery() {
    }

    public static void reload() {
        SETTINGS = Settings.load();
    }

    /**
     * Reads the stored total and repairs it in place: NaN or infinity becomes 0 and values outside
     * 0..maximumXp are clamped, so with the default cap a stored 9000 is rewritten as 8500. Any
     * failure, including a null pokemon, is logged and reported as 0.
     */
    public static double xp(Object pokemon, Type type) {
        try {
            Object tag = pokemon.getClass().getMethod("getPersistentData").invoke(pokemon);
            double stored = ((Number) tag.getClass().getMethod("getDouble", String.class).invoke(tag, xpKey(type)))
                    .doubleValue();
            double repaired = Double.isFinite(stored)
                    ? Math.max(0.0, Math.min(SETTINGS.maximumXp, stored))
                    : 0.0;
            // Double.compare also treats -0.0 as different from 0.0, so a stored negative zero is
            // rewritten as 0.0.
            if (Double.compare(stored, repaired) != 0) {
                tag.getClass().getMethod("putDouble", String.class, double.class).invoke(tag, xpKey(type), repaired);
            }
            return repaired;
        } catch (Throwable error) {
            FailureDiagnostics.warn("mastery-award-" + type.name(), "Persisting " + type + " mastery", error);
            return 0.0;
        }
    }

    /**
     * Inverts xp = 0.8·L² + 5·L with the quadratic formula and floors the root, so level 1 needs
     * 5.8 XP and level 33 needs 1036.2. The epsilon stops an exact threshold from flooring one
     * level low through rounding, and the clamp caps the level at 100 even if maximumXp is raised
     * above 8500.
     */
    public static int level(Object pokemon, Type type) {
        // Level 100 requires 8,500 accepted XP under the quadratic curve.
        double value = (-5.0 + Math.sqrt(25.0 + 3.2 * xp(pokemon, type))) / 1.6;
        return Math.max(0, Math.min(100, (int) Math.floor(value + 1.0e-9)));
    }

    /**
     * Linear from 1.0 at level 0 to 1 + maximumEffectivenessBonus at level 100; with the default
     * 0.20, level 50 gives 1.10.
     */
    public static double effectiveness(Object pokemon, Type type) {
        return 1.0 + (level(pokemon, type) / 100.0) * SETTINGS.maximumEffectivenessBonus;
    }

    /**
     * Falls linearly with level; with the default 0.15, level 50 gives 0.925 and level 100 gives
     * 0.85, and the 0.95 settings cap keeps it at or above 0.05.
     */
    public static double staminaMultiplier(Object pokemon, Type type) {
        return 1.0 - (level(pokemon, type) / 100.0) * SETTINGS.maximumStaminaReduction;
    }

    public static int oreFortuneLevel(Object pokemon) {
        return oreFortuneForMastery(level(pokemon, Type.TUNNEL));
    }

    /**
     * Input is clamped first; levels 0–32 give 0, 33–65 give 1, 66–99 give 2, and only 100 gives
     * 3.
     */
    public static int oreFortuneForMastery(int mastery) {
        int bounded = Math.max(0, Math.min(100, mastery));
        return bounded >= 100 ? 3 : bounded >= 66 ? 2 : bounded >= 33 ? 1 : 0;
    }

    /**
     * Within one window of rateWindowSeconds at most xpPerWindow XP is accepted in total, and the
     * accepted amount is returned. Null, non-finite or non-positive input and a Pokémon already at
     * level 100 get 0 without touching the tag, as does any reflection failure.
     */
    public static double award(Object pokemon, Type type, double rawXp) {
        if (pokemon == null || !Double.isFinite(rawXp) || rawXp <= 0.0 || level(pokemon, type) >= 100) {
            return 0.0;
        }
        try {
            Object tag = pokemon.getClass().getMethod("getPersistentData").invoke(pokemon);
            long now = System.currentTimeMillis();
            long window = ((Number) tag.getClass().getMethod("getLong", String.class).invoke(tag, windowKey(type)))
                    .longValue();
            double used = ((Number) tag.getClass().getMethod("getDouble", String.class).invoke(tag, rateKey(type)))
                    .doubleValue();
            if (!Double.isFinite(used) || used < 0.0) {
                used = 0.0;
            }
            // Starts a fresh window when none is stored, when the clock reads earlier than the
            // stored start, or once the window length has passed; with 60 s, a grant 61000 ms
            // after the start resets used to 0.
            if (window <= 0L || now < window || now - window >= SETTINGS.rateWindowSeconds * 1000L) {
                window = now;
                used = 0.0;
            }
            // Raw request and accepted amount are recorded before the zero check so debug can show
            // them even when the window is exhausted.
            tag.getClass().getMethod("putDouble", String.class, double.class).invoke(tag, rawKey(type), rawXp);
            // With 24 XP per window, used 20 and a request of 10 grants 4; used 24 grants 0.
            double granted = Math.max(0.0, Math.min(rawXp, SETTINGS.xpPerWindow - used));
            tag.getClass().getMethod("putDouble", String.class, double.class).invoke(tag, lastKey(type), granted);
            if (granted <= 0.0) {
                return 0.0;
            }
            // Adds to the repaired total from xp, capped at maximumXp; the window start and used
            // amount are saved only after a positive grant.
            double next = Math.min(SETTINGS.maximumXp, xp(pokemon, type) + granted);
            tag.getClass().getMethod("putDouble", String.class, double.class).invoke(tag, xpKey(type), next);
            tag.getClass().getMethod("putLong", String.class, long.class).invoke(tag, windowKey(type), window);
            tag.getClass().getMethod("putDouble", String.class, double.class).invoke(tag, rateKey(type), used + granted);
            return granted;
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    /**
     * Buckets hardness into work units and multiplies by the configured rate; hardness 2.0 gives
     * 1.0 × 1.15 = 1.15 XP with defaults, and zero or negative hardness gives nothing.
     */
    public static double tunnelXp(double hardness) {
        if (hardness <= 0.0) {
            return 0.0;
        }
        double units = hardness < 0.5 ? 0.25 : hardness < 1.5 ? 0.65 : hardness < 3.0 ? 1.0
                : hardness < 5.0 ? 1.25 : 1.5;
        return units * SETTINGS.tunnelXpPerWorkUnit;
    }

    /**
     * With defaults, 5 logs give 20 + 15 = 35 and 12 logs give 20 + min(25, 36) = 45.
     */
    public static double woodcuttingXp(int naturalLogs) {
        return naturalLogs <= 0 ? 0.0
                : SETTINGS.woodcuttingBaseXp + Math.min(SETTINGS.woodcuttingLogXpCap,
                        naturalLogs * SETTINGS.woodcuttingXpPerLog);
    }

    /**
     * raw/accepted are award's last request and grant; window is the amount used in the current
     * window against its limit.
     */
    static String debug(Object pokemon, Type type) {
        int mastery = level(pokemon, type);
        return type.name().toLowerCase(Locale.ROOT) + " mastery=" + mastery + " xp="
                + String.format(Locale.ROOT, "%.2f", xp(pokemon, type)) + " effectiveness="
                + String.format(Locale.ROOT, "%.3fx", effectiveness(pokemon, type)) + " stamina="
                + String.format(Locale.ROOT, "%.3fx", staminaMultiplier(pokemon, type)) + " raw/accepted="
                + stored(pokemon, rawKey(type))
                + "/" + stored(pokemon, lastKey(type)) + " window=" + stored(pokemon, rateKey(type)) + "/"
                + SETTINGS.xpPerWindow;
    }

    /**
     * Candidates come from the Pokémon's elemental types and the woodcutting species check, and
     * the highest level wins. Ties go to the earliest candidate, since only a strictly higher
     * level replaces the best. If lookups fail midway the candidates gathered so far are kept; if
     * none apply, all eight skills compete in enum order.
     */
    public static Type strongest(Object pokemon) {
        List<Type> relevant = new ArrayList<>();
        try {
            List<String> types = CobblemonFieldAccess.types(pokemon);
            if (types.contains("rock")) {
                relevant.add(Type.TUNNEL);
            }
            if (WoodcuttingConfig.isCapableSpecies(CobblemonFieldAccess.speciesId(pokemon))) {
                relevant.add(Type.WOODCUTTING);
            }
            if (types.contains("water")) {
                relevant.add(Type.FISHING);
                relevant.add(Type.WATERWORK);
            }
            if (types.contains("grass")) {
                relevant.add(Type.FORAGING);
                relevant.add(Type.HARVESTING);
            }
            if (types.contains("flying")) {
                relevant.add(Type.SCOUTING);
            }
            if (types.contains("fire")) {
                relevant.add(Type.COOKING);
            }
        } catch (Throwable ignored) {
        }
        if (relevant.isEmpty()) {
            relevant.addAll(List.of(Type.values()));
        }
        Type best = relevant.getFirst();
        int bestLevel = -1;
        for (Type type : relevant) {
            int level = level(pokemon, type);
            if (level > bestLevel) {
                best = type;
                bestLevel = level;
            }
        }
        return best;
    }

    public static String title(Object pokemon) {
        Type type = strongest(pokemon);
        int level = level(pokemon, type);
        // Level 60 in Fishing yields "Professional Fisher"; 75+ is Master, 25–49 Advanced, below
        // 25 Beginner.
        String rank = level >= 75 ? "Master" : level >= 50 ? "Professional" : level >= 25 ? "Advanced" : "Beginner";
        return rank + " " + noun(type);
    }

    public static String display(Type type) {
        return switch (type) {
            case TUNNEL -> "Tunneling";
            case WOODCUTTING -> "Woodcutting";
            case FISHING -> "Fishing";
            case FORAGING -> "Foraging";
            case SCOUTING -> "Scouting";
            case COOKING -> "Cooking";
            case WATERWORK -> "Waterwork";
            case HARVESTING -> "Harvesting";
        };
    }

    private static String noun(Type type) {
        return switch (type) {
            case TUNNEL -> "Tunneler";
            case WOODCUTTING -> "Lumberjack";
            case FISHING -> "Fisher";
            case FORAGING -> "Forager";
            case SCOUTING -> "Scout";
            case COOKING -> "Cook";
            case WATERWORK -> "Waterworker";
            case HARVESTING -> "Harvester";
        };
    }

    /**
     * Formats a raw tag value to two decimals for debug, falling back to "0.00" on any failure.
     */
    private static String stored(Object pokemon, String key) {
        try {
            Object tag = pokemon.getClass().getMethod("getPersistentData").invoke(pokemon);
            return String.format(Locale.ROOT, "%.2f",
                    ((Number) tag.getClass().getMethod("getDouble", String.class).invoke(tag, key)).doubleValue());
        } catch (Throwable ignored) {
            return "0.00";
        }
    }

    private static String xpKey(Type type) {
        return PREFIX + type.name().toLowerCase(Locale.ROOT) + "_xp";
    }

    private static String windowKey(Type type) {
        return PREFIX + type.name().toLowerCase(Locale.ROOT) + "_window";
    }

    private static String rateKey(Type type) {
        return PREFIX + type.name().toLowerCase(Locale.ROOT) + "_window_xp";
    }

    private static String lastKey(Type type) {
        return PREFIX + type.name().toLowerCase(Locale.ROOT) + "_last_xp";
    }

    private static String rawKey(Type type) {
        return PREFIX + type.name().toLowerCase(Locale.ROOT) + "_last_raw_xp";
    }

    private record Settings(
            double maximumEffectivenessBonus,
            double maximumStaminaReduction,
            double maximumXp,
            int rateWindowSeconds,
            double xpPerWindow,
            double tunnelXpPerWorkUnit,
            double woodcuttingBaseXp,
            double woodcuttingXpPerLog,
            double woodcuttingLogXpCap) {
        /**
         * Reads the file if present, parses and clamps each value, then writes every key back with
         * its clamped value, so the file is created on first run and normalised afterwards. Read
         * and write errors are logged and a result is still returned.
         */
        static Settings load() {
            Path path = ConfigPathResolver.configDirectory().resolve("cobblemonfieldsurvival-mastery.properties");
            Properties p = new Properties();
            if (Files.exists(path)) {
                try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    p.load(reader);
                } catch (IOException error) {
                    FailureDiagnostics.warn("mastery-config-read", "Reading Field Mastery config", error);
                }
            }
            Settings result = new Settings(
                    bounded(d(p, "maximum_effectiveness_bonus", 0.20), 0.0, 5.0, 0.20),
                    bounded(d(p, "maximum_stamina_reduction", 0.15), 0.0, 0.95, 0.15),
                    bounded(d(p, "maximum_xp", 8500.0), 1.0, 1_000_000.0, 8500.0),
                    Math.max(1, i(p, "xp_rate_window_seconds", 60)),
                    bounded(d(p, "xp_per_rate_window", 24.0), 0.0, 100_000.0, 24.0),
                    bounded(d(p, "tunnel_xp_per_work_unit", 1.15), 0.0, 10_000.0, 1.15),
                    bounded(d(p, "woodcutting_base_xp", 20.0), 0.0, 100_000.0, 20.0),
                    bounded(d(p, "woodcutting_xp_per_log", 3.0), 0.0, 10_000.0, 3.0),
                    bounded(d(p, "woodcutting_log_xp_cap", 25.0), 0.0, 100_000.0, 25.0));
            p.setProperty("maximum_effectiveness_bonus", String.valueOf(result.maximumEffectivenessBonus));
            p.setProperty("maximum_stamina_reduction", String.valueOf(result.maximumStaminaReduction));
            p.setProperty("maximum_xp", String.valueOf(result.maximumXp));
            p.setProperty("xp_rate_window_seconds", String.valueOf(result.rateWindowSeconds));
            p.setProperty("xp_per_rate_window", String.valueOf(result.xpPerWindow));
            p.setProperty("tunnel_xp_per_work_unit", String.valueOf(result.tunnelXpPerWorkUnit));
            p.setProperty("woodcutting_base_xp", String.valueOf(result.woodcuttingBaseXp));
            p.setProperty("woodcutting_xp_per_log", String.valueOf(result.woodcuttingXpPerLog));
            p.setProperty("woodcutting_log_xp_cap", String.valueOf(result.woodcuttingLogXpCap));

            try {
                Files.createDirectories(path.getParent());
                try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                    p.store(writer, "Persistent per-Pokemon Field Mastery tuning");
                }
            } catch (IOException error) {
                FailureDiagnostics.warn("mastery-config-write", "Writing Field Mastery config", error);
            }
            return result;
        }

        /**
         * Missing keys fall back through the default string and unparseable text returns the
         * fallback, while "NaN" or "Infinity" parse and are then replaced in bounded.
         */
        private static double d(Properties p, String key, double fallback) {
            try {
                return Double.parseDouble(p.getProperty(key, String.valueOf(fallback)));
            } catch (Exception e) {
                return fallback;
            }
        }

        private static int i(Properties p, String key, int fallback) {
            try {
                return Integer.parseInt(p.getProperty(key, String.valueOf(fallback)));
            } catch (Exception e) {
                return fallback;
            }
        }

        /**
         * A stamina reduction of 2.0 becomes 0.95; non-finite values take the fallback rather than
         * a bound.
         */
        private static double bounded(double value, double min, double max, double fallback) {
            return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback;
        }
    }
}

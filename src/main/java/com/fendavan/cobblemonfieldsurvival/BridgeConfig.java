/*
 * Loads the settings from a TOML-like text file into one object whose fields are all final. load()
 * first calls ensureDefaultFile, which creates the file from defaultFileContents or appends any
 * section header it lacks. It then reads the file line by line with a small hand-written parser.
 * Each known key is parsed, clamped to a fixed range and assigned to a local that starts at its
 * default; a bad value is logged and skipped, and an unreadable file leaves every default. The
 * private constructor copies the collections into unmodifiable ones, and callers read everything
 * through the accessors.
 */
package com.fendavan.cobblemonfieldsurvival;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Holds one loaded snapshot of the settings. Every field is final and the collections are wrapped
 * unmodifiable, and load() builds a new instance on each call instead of changing an existing one.
 */
public final class BridgeConfig {
    /**
     * Passed to ConfigPathResolver as the first of two file names; the resolver decides which path
     * is used.
     */
    static final String FILE_NAME = "cobblemonfieldsurvival-common.toml";

    /**
     * Defaults apply to any key that is absent or whose value fails to parse. defaultFileContents
     * and the appendix methods repeat these numbers as literal text, so changing a constant here
     * does not change what gets written to a new file.
     */
    private static final double DEFAULT_WARMTH_AMOUNT = 7.0D;
    private static final double DEFAULT_EFFECT_RANGE = 5.0D;
    private static final double DEFAULT_COMMAND_SEARCH_RANGE = 10.0D;
    /**
     * Tick-based intervals are in game ticks, 20 per second as the default file notes, so 20 is
     * one recheck per second.
     */
    private static final int DEFAULT_PROCESS_INTERVAL = 20;
    private static final int DEFAULT_ANIMATION_INTERVAL = 120;
    private static final boolean DEFAULT_ENABLE_ANIMATION = true;
    private static final boolean DEFAULT_REPEAT_ANIMATION = false;
    private static final boolean DEFAULT_REQUIRE_FIRE_TYPE = true;
    private static final boolean DEFAULT_ENABLE_PARTICLES = true;
    private static final int DEFAULT_PARTICLE_INTERVAL = 10;
    private static final int DEFAULT_POKEMON_PARTICLE_COUNT = 3;
    private static final int DEFAULT_PLAYER_PARTICLE_COUNT = 1;
    private static final boolean DEFAULT_SHOW_PLAYER_PARTICLES = true;
    private static final boolean DEFAULT_ENABLE_SOUND = true;
    private static final int DEFAULT_SOUND_INTERVAL = 100;
    private static final double DEFAULT_PARTICLE_SPREAD = 0.35D;
    private static final boolean DEFAULT_PASSIVE_DRYING_ENABLED = true;
    private static final double DEFAULT_WARMTH_PASSIVE_DRY_PER_SECOND = 1.0D;
    private static final double DEFAULT_ACTIVE_DRY_PER_SECOND = 4.0D;
    private static final double DEFAULT_ACTIVE_DRY_STAMINA_PER_SECOND = 1.25D;
    private static final double DEFAULT_DRY_WARMTH_AMOUNT = 3.0D;
    private static final boolean DEFAULT_BLOCK_DRYING_WHILE_IN_WATER = true;
    private static final boolean DEFAULT_BLOCK_DRYING_IN_PRECIPITATION = true;
    private static final boolean DEFAULT_REQUIRE_WATER_TYPE = true;
    private static final int DEFAULT_WATER_SPRAY_WETNESS = 80;
    /**
     * Cooling is negative by design; load clamps this key to the range -100..0, so a positive
     * value in the file such as 5 becomes 0.
     */
    private static final double DEFAULT_WATER_SPRAY_COOLING_AMOUNT = -7.0D;
    private static final double DEFAULT_WATER_SPRAY_DURATION_SECONDS = 20.0D;
    private static final double DEFAULT_WATER_SPRAY_STAMINA_COST = 8.0D;
    private static final double DEFAULT_WATER_SPRAY_COOLDOWN_SECONDS = 5.0D;
    private static final boolean DEFAULT_STAMINA_ENABLED = true;
    private static final double DEFAULT_MAX_STAMINA = 100.0D;
    private static final double DEFAULT_WARMTH_DRAIN_PER_SECOND = 0.75D;
    private static final double DEFAULT_SUMMONED_RECOVERY_PER_SECOND = 0.15D;
    private static final double DEFAULT_RECALLED_RECOVERY_PER_SECOND = 0.30D;
    private static final double DEFAULT_REST_RECOVERY_PER_SECOND = 1.0D;
    private static final double DEFAULT_MINIMUM_RESTART_STAMINA = 15.0D;
    private static final double DEFAULT_LOW_STAMINA_THRESHOLD = 20.0D;
    private static final boolean DEFAULT_SCALE_WARMTH_WHEN_TIRED = true;
    private static final boolean DEFAULT_SHOW_ACTION_BAR = true;
    private static final int DEFAULT_ACTION_BAR_SEGMENTS = 10;
    private static final double DEFAULT_REST_HEAT_SCAN_RADIUS = 6.0D;
    private static final boolean DEFAULT_REQUIRE_SHELTER_FOR_REST = true;
    private static final double DEFAULT_MINIMUM_HEAT_SOURCE_TEMPERATURE = 0.01D;
    /**
     * Default action names are already lowercase, matching the lowercasing that parseStringList
     * applies to values read from the file.
     */
    private static final Set<String> DEFAULT_WARM_ACTIONS = Set.of(
            "light",
            "warm",
            "heat",
            "warm_player",
            "warmplayer"
    );
    private static final List<String> DEFAULT_ANIMATION_FALLBACKS = List.of(
            "special",
            "status",
            "physical"
    );
    private static final List<String> DEFAULT_REST_ANIMATION_FALLBACKS = List.of("sleep", "status");
    private static final List<String> DEFAULT_DRY_ANIMATION_FALLBACKS = List.of("special", "status", "physical");

    /**
     * The resolved file location; it is kept so callers can get it through path().
     */
    private final Path path;
    private final double warmthAmount;
    private final double effectRangeBlocks;
    private final double commandSearchRangeBlocks;
    private final int processIntervalTicks;
    private final int animationIntervalTicks;
    private final boolean enableAnimation;
    private final boolean repeatAnimation;
    private final boolean requireFireType;
    private final boolean enableParticles;
    private final int particleIntervalTicks;
    private final int pokemonParticleCount;
    private final int playerParticleCount;
    private final boolean showPlayerParticles;
    private final boolean enableSound;
    private final int soundIntervalTicks;
    private final double particleSpread;
    private final boolean passiveDryingEnabled;
    private final double warmthPassiveDryPerSecond;
    private final double activeDryPerSecond;
    private final double activeDryStaminaPerSecond;
    private final double dryWarmthAmount;
    private final boolean blockDryingWhileInWater;
    private final boolean blockDryingInPrecipitation;
    private final boolean requireWaterType;
    private final int waterSprayWetness;
    private final double waterSprayCoolingAmount;
    private final double waterSprayDurationSeconds;
    private final double waterSprayStaminaCost;
    private final double waterSprayCooldownSeconds;
    private final boolean staminaEnabled;
    /**
     * Upper bound for stamina; load caps minimumRestartStamina and lowStaminaThreshold so neither
     * exceeds it.
     */
    private final double maxStamina;
    private final double warmthDrainPerSecond;
    private final double summonedRecoveryPerSecond;
    private final double recalledRecoveryPerSecond;
    private final double restRecoveryPerSecond;
    private final double minimumRestartStamina;
    private final double lowStaminaThreshold;
    private final boolean scaleWarmthWhenTired;
    private final boolean showActionBar;
    private final int actionBarSegments;
    private final double restHeatScanRadius;
    private final boolean requireShelterForRest;
    private final double minimumHeatSourceTemperature;
    /**
     * Entries read from the file are lowercased and de-duplicated in first-seen order by
     * parseStringSet.
     */
    private final Set<String> warmActions;
    /**
     * Order matters here, since the file describes these names as tried in order; a List keeps the
     * order given in the file.
     */
    private final List<String> animationFallbacks;
    private final List<String> restAnimationFallbacks;
    private final List<String> dryAnimationFallbacks;

    private BridgeConfig(
            Path path,
            double warmthAmount,
            double effectRangeBlocks,
            double commandSearchRangeBlocks,
            int processIntervalTicks,
            int animationIntervalTicks,
            boolean enableAnimation,
            boolean repeatAnimation,
            boolean requireFireType,
            boolean enableParticles,
            int particleIntervalTicks,
            int pokemonParticleCount,
            int playerParticleCount,
            boolean showPlayerParticles,
            boolean enableSound,
            int soundIntervalTicks,
            double particleSpread,
            boolean passiveDryingEnabled,
            double warmthPassiveDryPerSecond,
            double activeDryPerSecond,
            double activeDryStaminaPerSecond,
            double dryWarmthAmount,
            boolean blockDryingWhileInWater,
            boolean blockDryingInPrecipitation,
            boolean requireWaterType,
            int waterSprayWetness,
            double waterSprayCoolingAmount,
            double waterSprayDurationSeconds,
            double waterSprayStaminaCost,
            double waterSprayCooldownSeconds,
            boolean staminaEnabled,
            double maxStamina,
            double warmthDrainPerSecond,
            double summonedRecoveryPerSecond,
            double recalledRecoveryPerSecond,
            double restRecoveryPerSecond,
            double minimumRestartStamina,
            double lowStaminaThreshold,
            boolean scaleWarmthWhenTired,
            boolean showActionBar,
            int actionBarSegments,
            double restHeatScanRadius,
            boolean requireShelterForRest,
            double minimumHeatSourceTemperature,
            Set<String> warmActions,
            List<String> animationFallbacks,
            List<String> restAnimationFallbacks,
            List<String> dryAnimationFallbacks
    ) {
        this.path = path;
        this.warmthAmount = warmthAmount;
        this.effectRangeBlocks = effectRangeBlocks;
        this.commandSearchRangeBlocks = commandSearchRangeBlocks;
        this.processIntervalTicks = processIntervalTicks;
        this.animationIntervalTicks = animationIntervalTicks;
        this.enableAnimation = enableAnimation;
        this.repeatAnimation = repeatAnimation;
        this.requireFireType = requireFireType;
        this.enableParticles = enableParticles;
        this.particleIntervalTicks = particleIntervalTicks;
        this.pokemonParticleCount = pokemonParticleCount;
        this.playerParticleCount = playerParticleCount;
        this.showPlayerParticles = showPlayerParticles;
        this.enableSound = enableSound;
        this.soundIntervalTicks = soundIntervalTicks;
        this.particleSpread = particleSpread;
        this.passiveDryingEnabled = passiveDryingEnabled;
        this.warmthPassiveDryPerSecond = warmthPassiveDryPerSecond;
        this.activeDryPerSecond = activeDryPerSecond;
        this.activeDryStaminaPerSecond = activeDryStaminaPerSecond;
        this.dryWarmthAmount = dryWarmthAmount;
        this.blockDryingWhileInWater = blockDryingWhileInWater;
        this.blockDryingInPrecipitation = blockDryingInPrecipitation;
        this.requireWaterType = requireWaterType;
        this.waterSprayWetness = waterSprayWetness;
        this.waterSprayCoolingAmount = waterSprayCoolingAmount;
        this.waterSprayDurationSeconds = waterSprayDurationSeconds;
        this.waterSprayStaminaCost = waterSprayStaminaCost;
        this.waterSprayCooldownSeconds = waterSprayCooldownSeconds;
        this.staminaEnabled = staminaEnabled;
        this.maxStamina = maxStamina;
        this.warmthDrainPerSecond = warmthDrainPerSecond;
        this.summonedRecoveryPerSecond = summonedRecoveryPerSecond;
        this.recalledRecoveryPerSecond = recalledRecoveryPerSecond;
        this.restRecoveryPerSecond = restRecoveryPerSecond;
        this.minimumRestartStamina = minimumRestartStamina;
        this.lowStaminaThreshold = lowStaminaThreshold;
        this.scaleWarmthWhenTired = scaleWarmthWhenTired;
        this.showActionBar = showActionBar;
        this.actionBarSegments = actionBarSegments;
        this.restHeatScanRadius = restHeatScanRadius;
        this.requireShelterForRest = requireShelterForRest;
        this.minimumHeatSourceTemperature = minimumHeatSourceTemperature;
        // Copies each collection before wrapping it, so later changes to the caller's set or lists
        // do not reach this object, and the accessors hand out read-only views.
        this.warmActions = Collections.unmodifiableSet(new LinkedHashSet<>(warmActions));
        this.animationFallbacks = Collections.unmodifiableList(new ArrayList<>(animationFallbacks));
        this.restAnimationFallbacks = Collections.unmodifiableList(new ArrayList<>(restAnimationFallbacks));
        this.dryAnimationFallbacks = Collections.unmodifiableList(new ArrayList<>(dryAnimationFallbacks));
    }

    public static BridgeConfig load() {
        // The second argument is an alternative file name that the resolver may use when picking
        // the path.
        Path path = ConfigPathResolver.configFile(FILE_NAME, "cobblebrainsurvival-common.toml");
        // Runs before reading, so a first start reads the freshly written defaults and older files
        // already have any missing sections appended.
        ensureDefaultFile(path);

        // Each setting starts at its default, so a key missing from the file, or one whose line
        // fails to parse, keeps this value.
        double warmthAmount = DEFAULT_WARMTH_AMOUNT;
        double effectRange = DEFAULT_EFFECT_RANGE;
        double commandSearchRange = DEFAULT_COMMAND_SEARCH_RANGE;
        int processInterval = DEFAULT_PROCESS_INTERVAL;
        int animationInterval = DEFAULT_ANIMATION_INTERVAL;
        boolean enableAnimation = DEFAULT_ENABLE_ANIMATION;
        boolean repeatAnimation = DEFAULT_REPEAT_ANIMATION;
        boolean requireFireType = DEFAULT_REQUIRE_FIRE_TYPE;
        boolean enableParticles = DEFAULT_ENABLE_PARTICLES;
        int particleInterval = DEFAULT_PARTICLE_INTERVAL;
        int pokemonParticleCount = DEFAULT_POKEMON_PARTICLE_COUNT;
        int playerParticleCount = DEFAULT_PLAYER_PARTICLE_COUNT;
        boolean showPlayerParticles = DEFAULT_SHOW_PLAYER_PARTICLES;
        boolean enableSound = DEFAULT_ENABLE_SOUND;
        int soundInterval = DEFAULT_SOUND_INTERVAL;
        double particleSpread = DEFAULT_PARTICLE_SPREAD;
        boolean passiveDryingEnabled = DEFAULT_PASSIVE_DRYING_ENABLED;
        double warmthPassiveDryPerSecond = DEFAULT_WARMTH_PASSIVE_DRY_PER_SECOND;
        double activeDryPerSecond = DEFAULT_ACTIVE_DRY_PER_SECOND;
        double activeDryStaminaPerSecond = DEFAULT_ACTIVE_DRY_STAMINA_PER_SECOND;
        double dryWarmthAmount = DEFAULT_DRY_WARMTH_AMOUNT;
        boolean blockDryingWhileInWater = DEFAULT_BLOCK_DRYING_WHILE_IN_WATER;
        boolean blockDryingInPrecipitation = DEFAULT_BLOCK_DRYING_IN_PRECIPITATION;
        boolean requireWaterType = DEFAULT_REQUIRE_WATER_TYPE;
        int waterSprayWetness = DEFAULT_WATER_SPRAY_WETNESS;
        double waterSprayCoolingAmount = DEFAULT_WATER_SPRAY_COOLING_AMOUNT;
        double waterSprayDurationSeconds = DEFAULT_WATER_SPRAY_DURATION_SECONDS;
        double waterSprayStaminaCost = DEFAULT_WATER_SPRAY_STAMINA_COST;
        double waterSprayCooldownSeconds = DEFAULT_WATER_SPRAY_COOLDOWN_SECONDS;
        boolean staminaEnabled = DEFAULT_STAMINA_ENABLED;
        double maxStamina = DEFAULT_MAX_STAMINA;
        double warmthDrainPerSecond = DEFAULT_WARMTH_DRAIN_PER_SECOND;
        double summonedRecoveryPerSecond = DEFAULT_SUMMONED_RECOVERY_PER_SECOND;
        double recalledRecoveryPerSecond = DEFAULT_RECALLED_RECOVERY_PER_SECOND;
        double restRecoveryPerSecond = DEFAULT_REST_RECOVERY_PER_SECOND;
        double minimumRestartStamina = DEFAULT_MINIMUM_RESTART_STAMINA;
        double lowStaminaThreshold = DEFAULT_LOW_STAMINA_THRESHOLD;
        boolean scaleWarmthWhenTired = DEFAULT_SCALE_WARMTH_WHEN_TIRED;
        boolean showActionBar = DEFAULT_SHOW_ACTION_BAR;
        int actionBarSegments = DEFAULT_ACTION_BAR_SEGMENTS;
        double restHeatScanRadius = DEFAULT_REST_HEAT_SCAN_RADIUS;
        boolean requireShelterForRest = DEFAULT_REQUIRE_SHELTER_FOR_REST;
        double minimumHeatSourceTemperature = DEFAULT_MINIMUM_HEAT_SOURCE_TEMPERATURE;
        // Mutable copies of the defaults; a non-empty parsed list or set replaces them wholesale
        // rather than adding to them.
        Set<String> warmActions = new LinkedHashSet<>(DEFAULT_WARM_ACTIONS);
        List<String> animationFallbacks = new ArrayList<>(DEFAULT_ANIMATION_FALLBACKS);
        List<String> restAnimationFallbacks = new ArrayList<>(DEFAULT_REST_ANIMATION_FALLBACKS);
        List<String> dryAnimationFallbacks = new ArrayList<>(DEFAULT_DRY_ANIMATION_FALLBACKS);

        try {
            // readAllLines throws before the loop starts, so an IOException here leaves every
            // setting at its default.
            for (String rawLine : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                // Comments are removed before trimming, so a line such as "enable_sound = true #
                // note" yields the value "true".
                String line = stripComment(rawLine).trim();
                // Section headers are skipped and keys are matched regardless of section; if the
                // same key appears twice in any sections, the later line wins.
                if (line.isEmpty() || line.startsWith("[")) {
                    continue;
                }

                int separator = line.indexOf('=');
                // A result of -1 means there is no '=' and 0 means an empty key; both lines are
                // ignored silently without a log message.
                if (separator < 1) {
                    continue;
                }

                // Keys are lowercased with Locale.ROOT, so "Warmth_Amount" matches "warmth_amount"
                // whatever the default locale is.
                String key = line.substring(0, separator).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(separator + 1).trim();

                // A try per line means one bad value only skips that line; the remaining lines
                // still parse.
                try {
                    switch (key) {
                        // Values are unquoted before parsing, so "7.0" in quotes is accepted;
                        // out-of-range numbers are clamped, e.g. 250 becomes 100 and -300 becomes
                        // -100.
                        case "warmth_amount" -> warmthAmount =
                                clamp(Double.parseDouble(unquote(value)), -100.0D, 100.0D);
                        case "effect_range_blocks" -> effectRange =
                                clamp(Double.parseDouble(unquote(value)), 0.5D, 64.0D);
                        case "command_search_range_blocks" -> commandSearchRange =
                                clamp(Double.parseDouble(unquote(value)), 0.5D, 128.0D);
                        // Integer keys use parseInt, so "20.5" throws NumberFormatException; the
                        // line is logged and processInterval keeps its earlier value.
                        case "process_interval_ticks" -> processInterval =
                                clamp(Integer.parseInt(unquote(value)), 1, 1200);
                        case "animation_interval_ticks" -> animationInterval =
                                clamp(Integer.parseInt(unquote(value)), 1, 72000);
                        // parseBoolean unquotes the value itself, which is why value is passed
                        // without unquote here.
                        case "enable_animation" -> enableAnimation = parseBoolean(value);
                        case "repeat_animation" -> repeatAnimation = parseBoolean(value);
                        case "require_fire_type" -> requireFireType = parseBoolean(value);
                        case "enable_particles" -> enableParticles = parseBoolean(value);
                        case "particle_interval_ticks" -> particleInterval =
                                clamp(Integer.parseInt(unquote(value)), 1, 1200);
                        case "pokemon_particle_count" -> pokemonParticleCount =
                                clamp(Integer.parseInt(unquote(value)), 0, 100);
                        case "player_particle_count" -> playerParticleCount =
                                clamp(Integer.parseInt(unquote(value)), 0, 100);
                        case "show_player_particles" -> showPlayerParticles = parseBoolean(value);
                        case "enable_sound" -> enableSound = parseBoolean(value);
                        case "sound_interval_ticks" -> soundInterval =
                                clamp(Integer.parseInt(unquote(value)), 1, 72000);
                        case "particle_spread" -> particleSpread =
                                clamp(Double.parseDouble(unquote(value)), 0.0D, 4.0D);
                        case "passive_drying_enabled" -> passiveDryingEnabled = parseBoolean(value);
                        case "warmth_passive_dry_per_second" -> warmthPassiveDryPerSecond =
                                clamp(Double.parseDouble(unquote(value)), 0.0D, 1000.0D);
                        case "active_dry_per_second" -> activeDryPerSecond =
                                clamp(Double.parseDouble(unquote(value)), 0.0D, 1000.0D);
                        case "active_dry_stamina_per_second" -> activeDryStaminaPerSecond =
                                clamp(Double.parseDouble(unquote(value)), 0.0D, 10000.0D);
                        case "dry_warmth_amount" -> dryWarmthAmount =
                                clamp(Double.parseDouble(unquote(value)), -100.0D, 100.0D);
                        case "block_drying_while_in_water" -> blockDryingWhileInWater =
                                parseBoolean(value);
                        case "block_drying_in_precipitation" -> blockDryingInPrecipitation =
                                parseBoolean(value);
                        case "require_water_type" -> requireWaterType = parseBoolean(value);
                        // Integer range 0..400, so 500 in the file is stored as 400.
                        case "water_spray_wetness" -> waterSprayWetness =
                                clamp(Integer.parseInt(unquote(value)), 0, 400);
                        case "water_spray_cooling_amount" -> waterSprayCoolingAmount =
                                clamp(Double.parseDouble(unquote(value)), -100.0D, 0.0D);
                        case "water_spray_duration_seconds" -> waterSprayDurationSeconds =
                                clamp(Double.parseDouble(unquote(value)), 0.0D, 600.0D);
                        case "water_spray_stamina_cost" -> waterSprayStaminaCost =
                                clamp(Double.parseDouble(unquote(value)), 0.0D, 100000.0D);
                        case "stamina_enabled" -> staminaEnabled = parseBoolean(value);
                        // The lower bound of 1 keeps maxStamina positive, so it can serve as a
                        // divisor elsewhere.
                        case "max_stamina" -> maxStamina =
                                clamp(Double.parseDouble(unquote(value)), 1.0D, 100000.0D);
                        case "warmth_drain_per_second" -> warmthDrainPerSecond =
                                clamp(Double.parseDouble(unquote(value)), 0.0D, 10000.0D);
                        case "summoned_recovery_per_second" -> summonedRecoveryPerSecond =
                                clamp(Double.parseDouble(unquote(value)), 0.0D, 10000.0D);
                        case "recalled_recovery_per_second" -> recalledRecoveryPerSecond =
                                clamp(Double.parseDouble(unquote(value)), 0.0D, 10000.0D);
                        case "rest_recovery_per_second" -> restRecoveryPerSecond =
                                clamp(Double.parseDouble(unquote(value)), 0.0D, 10000.0D);
                        case "minimum_restart_stamina" -> minimumRestartStamina =
                                clamp(Double.parseDouble(unquote(value)), 0.0D, 100000.0D);
                        case "low_stamina_threshold" -> lowStaminaThreshold =
                                clamp(Double.parseDouble(unquote(value)), 0.0D, 100000.0D);
                        case "scale_warmth_when_tired" -> scaleWarmthWhenTired =
                                parseBoolean(value);
                        case "show_action_bar" -> showActionBar = parseBoolean(value);
                        // Segment count is clamped to 5..30, so 2 becomes 5 and 50 becomes 30.
                        case "action_bar_segments" -> actionBarSegments =
                                clamp(Integer.parseInt(unquote(value)), 5, 30);
                        // The key in the file is rest_heat_source_scan_radius, which differs from
                        // the field name restHeatScanRadius.
                        case "rest_heat_source_scan_radius" -> restHeatScanRadius =
                                clamp(Double.parseDouble(unquote(value)), 1.0D, 32.0D);
                        case "require_shelter_for_rest" -> requireShelterForRest =
                                parseBoolean(value);
                        case "minimum_heat_source_temperature" -> minimumHeatSourceTemperature =
                                clamp(Double.parseDouble(unquote(value)), 0.0D, 1000.0D);
                        // An empty list such as [] or "" parses to nothing and leaves the previous
                        // set in place rather than clearing it.
                        case "warm_actions" -> {
                            Set<String> parsed = parseStringSet(value);
                            if (!parsed.isEmpty()) {
                                warmActions = parsed;
                            }
                        }
                        // Same rule as warm_actions: a non-empty list replaces the default order
                        // entirely, and an empty one is ignored.
                        case "animation_fallbacks" -> {
                            List<String> parsed = parseStringList(value);
                            if (!parsed.isEmpty()) {
                                animationFallbacks = parsed;
                            }
                        }
                        case "rest_animation_fallbacks" -> {
                            List<String> parsed = parseStringList(value);
                            if (!parsed.isEmpty()) {
                                restAnimationFallbacks = parsed;
                            }
                        }
                        case "dry_animation_fallbacks" -> {
                            List<String> parsed = parseStringList(value);
                            if (!parsed.isEmpty()) {
                                dryAnimationFallbacks = parsed;
                            }
                        }
                        default -> {
                            // Unknown keys (and water_spray_cooldown_seconds) are ignored.
                        }
                    }
                } catch (RuntimeException badValue) {
                    // Prints the raw line, comment included, so the user can find it in the file.
                    System.err.println("[Cobblemon Field Survival] Ignoring invalid config value: " + rawLine);
                }
            }
        } catch (IOException error) {
            System.err.println("[Cobblemon Field Survival] Could not read config; using defaults: " + path);
            error.printStackTrace();
        }

        // Applied after the loop so the result is the same whichever order the keys appear in.
        // Example: max_stamina = 10 with minimum_restart_stamina = 15 stores 10.
        minimumRestartStamina = Math.min(minimumRestartStamina, maxStamina);
        lowStaminaThreshold = Math.min(lowStaminaThreshold, maxStamina);

        // Hands over the mutable working collections; the constructor copies them, so the locals
        // are not shared with the new object.
        BridgeConfig config = new BridgeConfig(
                path,
                warmthAmount,
                effectRange,
                commandSearchRange,
                processInterval,
                animationInterval,
                enableAnimation,
                repeatAnimation,
                requireFireType,
                enableParticles,
                particleInterval,
                pokemonParticleCount,
                playerParticleCount,
                showPlayerParticles,
                enableSound,
                soundInterval,
                particleSpread,
                passiveDryingEnabled,
                warmthPassiveDryPerSecond,
                activeDryPerSecond,
                activeDryStaminaPerSecond,
                dryWarmthAmount,
                blockDryingWhileInWater,
                blockDryingInPrecipitation,
                requireWaterType,
                waterSprayWetness,
                waterSprayCoolingAmount,
                waterSprayDurationSeconds,
                waterSprayStaminaCost,
                waterSprayCooldownSeconds,
                staminaEnabled,
                maxStamina,
                warmthDrainPerSecond,
                summonedRecoveryPerSecond,
                recalledRecoveryPerSecond,
                restRecoveryPerSecond,
                minimumRestartStamina,
                lowStaminaThreshold,
                scaleWarmthWhenTired,
                showActionBar,
                actionBarSegments,
                restHeatScanRadius,
                requireShelterForRest,
                minimumHeatSourceTemperature,
                warmActions,
                animationFallbacks,
                restAnimationFallbacks,
                dryAnimationFallbacks
        );

        // Logs only a few headline values as a quick check that the file was read.
        System.out.println("[Cobblemon Field Survival] Config loaded from " + path
                + " (warmth=" + warmthAmount
                + ", range=" + effectRange
                + ", stamina=" + staminaEnabled
                + ", particles=" + enableParticles + ")");
        return config;
    }

    /**
     * Creates the file if missing, otherwise migrates a legacy section name and appends each known
     * section whose header is absent. Any IOException is logged and swallowed, so load() still
     * goes on to read whatever file exists.
     */
    private static void ensureDefaultFile(Path path) {
        try {
            // Creates any missing parent directories before the file is written.
            Files.createDirectories(path.getParent());

            if (!Files.exists(path)) {
                // CREATE_NEW fails if the file appears between the exists check and the write;
                // that IOException lands in the catch below.
                Files.writeString(path, defaultFileContents(), StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
                System.out.println("[Cobblemon Field Survival] Created config: " + path);
                // Returns early, so no appendix is checked on this run; the default contents have
                // no [water_spray] header, so the next load appends that section.
                return;
            }

            // Each header check below tests this text as read, with the legacy rename applied, not
            // the file after earlier appends in this same call.
            String existing = Files.readString(path, StandardCharsets.UTF_8);

            // Older configs placed the standalone action settings in [cobblebrain];
            // rename that legacy section.
            if (existing.contains("[cobblebrain]")) {
                existing = LegacyConfigMigration.renameLegacyFieldActionSection(existing);
                // Writes the renamed text back before any appends, so the APPEND writes below go
                // onto the migrated file.
                ConfigPathResolver.writeMigrated(path, existing);
                System.out.println("[Cobblemon Field Survival] Migrated legacy action section in " + path);
            }

            // A plain substring test: the header text anywhere, even inside a comment, counts as
            // present and suppresses the append.
            if (!existing.contains("[warmth_visuals]")) {
                // APPEND adds to the end of the existing file and leaves earlier lines untouched.
                Files.writeString(
                        path,
                        visualConfigAppendix(),
                        StandardCharsets.UTF_8,
                        StandardOpenOption.APPEND
                );
            }

            // Same substring test as above, done for each section in turn; the appended text
            // starts with a blank line, so it does not run into the file's last line.
            if (!existing.contains("[survival_stamina]")) {
                Files.writeString(
                        path,
                        staminaConfigAppendix(),
                        StandardCharsets.UTF_8,
                        StandardOpenOption.APPEND
                );
                System.out.println("[Cobblemon Field Survival] Added 0.4.0 stamina settings to config: " + path);
            }

            // The appended block includes rest_animation_fallbacks, which load reads as a list.
            if (!existing.contains("[camp_rest]")) {
                Files.writeString(
                        path,
                        campRestConfigAppendix(),
                        StandardCharsets.UTF_8,
                        StandardOpenOption.APPEND
                );
                System.out.println("[Cobblemon Field Survival] Added 0.4.0 camp-rest settings to config: " + path);
            }

            // The drying keys are read by load no matter which section they appear in.
            if (!existing.contains("[dryness]")) {
                Files.writeString(
                        path,
                        drynessConfigAppendix(),
                        StandardCharsets.UTF_8,
                        StandardOpenOption.APPEND
                );
                System.out.println("[Cobblemon Field Survival] Added 0.5.0 drying settings to config: " + path);
            }

            // The decision uses the text read earlier, so a [water_spray] header added by the
            // stamina appendix in this same call is not seen here.
            if (!existing.contains("[water_spray]")) {
                Files.writeString(
                        path,
                        waterSprayConfigAppendix(),
                        StandardCharsets.UTF_8,
                        StandardOpenOption.APPEND
                );
                System.out.println("[Cobblemon Field Survival] Added 0.7.0 water-spray settings to config: " + path);
            }
        } catch (IOException error) {
            // The stack trace goes to standard error after this message.
            System.err.println("[Cobblemon Field Survival] Could not create or update config file: " + path);
            error.printStackTrace();
        }
    }

    /**
     * The text block starts with an empty line, so the section begins on a fresh line.
     * repeat_animation is left commented out, so appending it changes nothing.
     */
    private static String visualConfigAppendix() {
        return """

                # Added automatically by Cobblemon Field Survival 0.3.1
                [warmth_visuals]
                enable_particles = true
                particle_interval_ticks = 10
                pokemon_particle_count = 3
                show_player_particles = true
                player_particle_count = 1
                particle_spread = 0.35
                enable_sound = true
                sound_interval_ticks = 100

                # repeat_animation = false
                """;
    }

    /**
     * Besides the [survival_stamina] keys, this block also carries a [water_spray] section with
     * the same values as the water-spray appendix.
     */
    private static String staminaConfigAppendix() {
        return """

                # Added automatically by Cobblemon Field Survival 0.4.0
                [water_spray]
                # A single Water Gun-style burst: immediate wetness plus temporary cooling.
                require_water_type = true
                water_spray_wetness = 80
                water_spray_cooling_amount = -7.0
                water_spray_duration_seconds = 20.0
                water_spray_stamina_cost = 8.0

                [survival_stamina]
                stamina_enabled = true
                max_stamina = 100.0
                warmth_drain_per_second = 0.75
                summoned_recovery_per_second = 0.15
                recalled_recovery_per_second = 0.30
                rest_recovery_per_second = 1.0
                minimum_restart_stamina = 15.0
                low_stamina_threshold = 20.0
                scale_warmth_when_tired = true
                show_action_bar = true
                action_bar_segments = 10
                """;
    }

    /**
     * Rest settings block; load reads rest_heat_source_scan_radius into restHeatScanRadius.
     */
    private static String campRestConfigAppendix() {
        return """

                # Added automatically by Cobblemon Field Survival 0.4.0
                [camp_rest]
                rest_heat_source_scan_radius = 6.0
                require_shelter_for_rest = true
                minimum_heat_source_temperature = 0.01
                rest_animation_fallbacks = ["sleep", "status"]
                """;
    }

    /**
     * The values in this block equal the drying constants at the top of the class.
     */
    private static String drynessConfigAppendix() {
        return """

                # Added automatically by Cobblemon Field Survival 0.5.0
                [dryness]
                passive_drying_enabled = true
                warmth_passive_dry_per_second = 1.0
                active_dry_per_second = 4.0
                active_dry_stamina_per_second = 1.25
                dry_warmth_amount = 3.0
                block_drying_while_in_water = true
                block_drying_in_precipitation = true
                dry_animation_fallbacks = ["special", "status", "physical"]
                """;
    }

    /**
     * Holds the same values as the DEFAULT_WATER_SPRAY_* constants and has no cooldown key.
     */
    private static String waterSprayConfigAppendix() {
        return """

                # Added automatically by Cobblemon Field Survival 0.7.0
                [water_spray]
                require_water_type = true
                water_spray_wetness = 80
                water_spray_cooling_amount = -7.0
                water_spray_duration_seconds = 20.0
                water_spray_stamina_cost = 8.0
                """;
    }

    /**
     * Full file written on first start. Its values equal the constants at the top of the class,
     * and its list values use the bracketed, quoted form that parseStringList expects.
     */
    private static String defaultFileContents() {
        return """
                # Cobblemon Field Survival Bridge configuration
                # Minecraft uses 20 ticks per second.
                # Edit this file, then run /cbs reload in game.

                [warmth]
                # LSO temperature modifier applied while the task is valid.
                warmth_amount = 7.0

                # Pokémon must remain this close to the owner for warmth to apply.
                effect_range_blocks = 5.0

                # Commands and wheel actions search this far for the selected Pokémon.
                command_search_range_blocks = 10.0

                # Keep true for normal gameplay. Set false only to test with any type.
                require_fire_type = true

                [timing]
                # How often the bridge rechecks ownership, range, stamina and task state.
                process_interval_ticks = 20

                # Start animation always plays when enabled. Set repeat_animation=true
                # to replay it while the task remains active.
                enable_animation = true
                repeat_animation = false
                animation_interval_ticks = 120

                [warmth_visuals]
                enable_particles = true
                particle_interval_ticks = 10
                pokemon_particle_count = 3
                show_player_particles = true
                player_particle_count = 1
                particle_spread = 0.35
                enable_sound = true
                sound_interval_ticks = 100

                [dryness]
                # Keep Me Warm performs slow passive drying. Dry Me is faster but costs more stamina.
                passive_drying_enabled = true
                warmth_passive_dry_per_second = 1.0
                active_dry_per_second = 4.0
                active_dry_stamina_per_second = 1.25
                dry_warmth_amount = 3.0

                # Drying is rejected/stopped while in water or directly exposed to precipitation.
                block_drying_while_in_water = true
                block_drying_in_precipitation = true
                dry_animation_fallbacks = ["special", "status", "physical"]

                [survival_stamina]
                # Stored persistently on each Pokémon, not on the temporary sent-out entity.
                stamina_enabled = true
                max_stamina = 100.0

                # Default full-duration is about 133 seconds at 0.75 stamina/second.
                warmth_drain_per_second = 0.75

                # Passive recovery. Proper camp rest is intentionally much faster.
                summoned_recovery_per_second = 0.15
                recalled_recovery_per_second = 0.30
                rest_recovery_per_second = 1.0

                # An exhausted Pokémon must recover to this value before warming again.
                minimum_restart_stamina = 15.0
                low_stamina_threshold = 20.0

                # At low stamina, warmth drops to 75%, then 40% near exhaustion.
                scale_warmth_when_tired = true

                # Temporary bar above the hotbar while warming/resting.
                show_action_bar = true
                action_bar_segments = 10

                [camp_rest]
                # Rest requires a positive LSO heat source near the Pokémon.
                rest_heat_source_scan_radius = 6.0
                require_shelter_for_rest = true
                minimum_heat_source_temperature = 0.01
                rest_animation_fallbacks = ["sleep", "status"]

                [field_actions]
                # Standalone action names recognized as warming requests.
                warm_actions = ["light", "warm", "heat", "warm_player", "warmplayer"]

                # Cobblemon tries these named animations in order.
                animation_fallbacks = ["special", "status", "physical"]
                """;
    }

    /**
     * Delegates to ConfigPathResolver and returns its result unchanged.
     */
    private static Path resolveConfigDirectory() {
        return ConfigPathResolver.configDirectory();
    }

    /**
     * Cuts the line at the first '#' outside double quotes. A quote preceded by a backslash does
     * not toggle the quoted state. Example: warm_actions = ["a#b"] # note keeps ["a#b"].
     */
    private static String stripComment(String line) {
        boolean quoted = false;
        for (int index = 0; index < line.length(); index++) {
            char character = line.charAt(index);
            if (character == '"' && (index == 0 || line.charAt(index - 1) != '\\')) {
                quoted = !quoted;
            } else if (character == '#' && !quoted) {
                return line.substring(0, index);
            }
        }
        return line;
    }

    /**
     * Case-insensitive and quote-tolerant, so TRUE and "false" in quotes are both accepted. Any
     * other word, such as yes or 1, throws, and load logs the line and keeps the previous value.
     */
    private static boolean parseBoolean(String raw) {
        String value = unquote(raw).trim().toLowerCase(Locale.ROOT);
        if ("true".equals(value)) {
            return true;
        }
        if ("false".equals(value)) {
            return false;
        }
        throw new IllegalArgumentException("Expected true or false");
    }

    /**
     * Keeps the list's order and drops repeats after the first, so [Warm, warm] yields one entry,
     * warm.
     */
    private static Set<String> parseStringSet(String raw) {
        return new LinkedHashSet<>(parseStringList(raw));
    }

    /**
     * Strips one pair of outer brackets, splits on commas, unquotes, trims and lowercases each
     * item, and drops empty items. Example: ["Sleep", "status",] gives [sleep, status]; a bare
     * word like sleep gives [sleep].
     */
    private static List<String> parseStringList(String raw) {
        String value = raw.trim();
        if (value.startsWith("[") && value.endsWith("]")) {
            value = value.substring(1, value.length() - 1);
        }

        List<String> result = new ArrayList<>();
        for (String part : value.split(",")) {
            // Trimming again after unquote removes spaces that sat inside the quotes.
            String item = unquote(part).trim().toLowerCase(Locale.ROOT);
            if (!item.isEmpty()) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Removes quotes only when a pair surrounds the whole value; the length check stops a lone "
     * from being treated as both the opening and the closing quote.
     */
    private static String unquote(String value) {
        String trimmed = value.trim();
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * Limits value to the range minimum..maximum. Example: clamp(0.2, 0.5, 64.0) gives 0.5 and
     * clamp(100, 0.5, 64.0) gives 64.0.
     */
    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Integer form of the same clamp; the int key cases in load call this overload, which keeps
     * their values as int.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * The accessors return the stored values directly. Public ones are visible outside the
     * package, while the package-private ones serve only this package.
     */
    Path path() { return path; }
    public double warmthAmount() { return warmthAmount; }
    public double effectRangeBlocks() { return effectRangeBlocks; }
    public double commandSearchRangeBlocks() { return commandSearchRangeBlocks; }
    public int processIntervalTicks() { return processIntervalTicks; }
    int animationIntervalTicks() { return animationIntervalTicks; }
    boolean enableAnimation() { return enableAnimation; }
    boolean repeatAnimation() { return repeatAnimation; }
    boolean requireFireType() { return requireFireType; }
    boolean enableParticles() { return enableParticles; }
    int particleIntervalTicks() { return particleIntervalTicks; }
    int pokemonParticleCount() { return pokemonParticleCount; }
    int playerParticleCount() { return playerParticleCount; }
    boolean showPlayerParticles() { return showPlayerParticles; }
    boolean enableSound() { return enableSound; }
    int soundIntervalTicks() { return soundIntervalTicks; }
    double particleSpread() { return particleSpread; }
    public boolean passiveDryingEnabled() { return passiveDryingEnabled; }
    public double warmthPassiveDryPerSecond() { return warmthPassiveDryPerSecond; }
    public double activeDryPerSecond() { return activeDryPerSecond; }
    public double activeDryStaminaPerSecond() { return activeDryStaminaPerSecond; }
    public double dryWarmthAmount() { return dryWarmthAmount; }
    public boolean blockDryingWhileInWater() { return blockDryingWhileInWater; }
    public boolean blockDryingInPrecipitation() { return blockDryingInPrecipitation; }
    boolean requireWaterType() { return requireWaterType; }
    public int waterSprayWetness() { return waterSprayWetness; }
    public double waterSprayCoolingAmount() { return waterSprayCoolingAmount; }
    public double waterSprayDurationSeconds() { return waterSprayDurationSeconds; }
    public double waterSprayStaminaCost() { return waterSprayStaminaCost; }
    double waterSprayCooldownSeconds() { return waterSprayCooldownSeconds; }
    public boolean staminaEnabled() { return staminaEnabled; }
    public double maxStamina() { return maxStamina; }
    public double warmthDrainPerSecond() { return warmthDrainPerSecond; }
    public double summonedRecoveryPerSecond() { return summonedRecoveryPerSecond; }
    public double recalledRecoveryPerSecond() { return recalledRecoveryPerSecond; }
    public double restRecoveryPerSecond() { return restRecoveryPerSecond; }
    public double minimumRestartStamina() { return minimumRestartStamina; }
    double lowStaminaThreshold() { return lowStaminaThreshold; }
    public boolean scaleWarmthWhenTired() { return scaleWarmthWhenTired; }
    boolean showActionBar() { return showActionBar; }
    int actionBarSegments() { return actionBarSegments; }
    public double restHeatScanRadius() { return restHeatScanRadius; }
    public boolean requireShelterForRest() { return requireShelterForRest; }
    double minimumHeatSourceTemperature() { return minimumHeatSourceTemperature; }
    /**
     * The set and list accessors return the unmodifiable copies made in the constructor, so
     * callers can read them but cannot change them.
     */
    Set<String> warmActions() { return warmActions; }
    List<String> animationFallbacks() { return animationFallbacks; }
    List<String> restAnimationFallbacks() { return restAnimationFallbacks; }
    List<String> dryAnimationFallbacks() { return dryAnimationFallbacks; }
}

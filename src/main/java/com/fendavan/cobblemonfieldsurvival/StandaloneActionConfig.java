/*
 * Holds the tuning numbers for the standalone field actions as final fields, one for each key of
 * its own properties file. load() reads the file into a Properties map and passes it to the
 * private constructor, which reads every key in turn through the clamping helpers. Because those
 * helpers change the map, load() can compare sizes afterwards and write out the completed set.
 * Nothing is cached: each load() returns a new instance, and callers keep the one they use.
 */
package com.fendavan.cobblemonfieldsurvival;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Tuning of the standalone field actions, read from a properties file. The engine reads the fields
 * directly. Each helper adds its default when the key is missing, and the file is rewritten only
 * when a key was added.
 */
public final class StandaloneActionConfig {
    /**
     * Package-private and assigned once in the constructor, so only code in this package reads
     * them and no value changes after load.
     */
    final int attackIntervalTicks, combatUnreachableTicks, buffDurationSeconds, buffMinimumDurationSeconds, buffMaximumAmplifier;
    final double attackRange, attackStaminaPerHit, attackStaminaPerSecond, guardRadius, guardStaminaPerHit, guardStaminaPerSecond;
    final double combatLeashDistance, combatMaximumCadenceMultiplier, combatMaximumDetectionMultiplier, searchRadius, moveSpeed;
    final double buffStaminaCost, debuffStaminaCost;
    final int cookTicksPerItem;
    final double cookStaminaPerItem, cookStaminaPerCanteen, cookStaminaPerWaterBottle, eatActionStaminaCost, eatStaminaGain;
    final double electricSpeedMinimumPercent, electricSpeedMaximumPercent, swimmingAssistMinimumPercent, swimmingAssistMaximumPercent;
    final int electricSpeedParticleIntervalTicks, electricSpeedSprintParticleCount;
    final double fillWaterStaminaPerAction;
    final int fillWaterTicksPerCharge;
    final int fishMinimumWaitTicks, fishMaximumWaitTicks, fishMinimumWaterBlocks, fishMoveMinimumTicks, fishMoveMaximumTicks;
    final int fishSearchRadius, fishSplashIntervalTicks, fishSwimRadius;
    final double fishReturnDistance, fishStaminaPerSecond, growStaminaCost, lightStaminaCost;
    final int lightDurationSeconds;
    final double nightmareEffectSeconds, nightmareRadius, nightmareStaminaPerSecond;
    final int repairDurabilityPerCycle, repairIntervalTicks;
    final int scoutDurationTicks, scoutParticleIntervalTicks, scoutStructureSearchRadiusChunks, scoutTakeoffTimeoutTicks;
    final double scoutStaminaPerSecond, scoutTakeoffHeight, secondaryTypeEfficiencyMultiplier, secondaryTypeStaminaMultiplier;
    final int shiftDurationTicks, shiftInvisibilityAmplifier, shiftJumpAmplifier, shiftSpeedAmplifier, shiftWeaknessAmplifier;
    final boolean shiftSlowFalling;
    final double shiftStaminaCost, teleportStaminaCost, waterBreathingStaminaCost;
    final int waterBreathingMinimumSeconds, waterBreathingMaximumSeconds;

    /**
     * The map passed in is changed here: each helper call inserts its default when the key is
     * absent, and load() counts those insertions afterwards.
     */
    private StandaloneActionConfig(Properties p) {
        // Each call names key, default, minimum and maximum, so attack_interval_ticks = 0 becomes
        // 1 and 5000 becomes 1200.
        attackIntervalTicks = integer(p, "attack_interval_ticks", 40, 1, 1200);
        attackRange = decimal(p, "attack_range", 3.0, 1.0, 16.0);
        attackStaminaPerHit = decimal(p, "attack_stamina_per_hit", 2.0, 0.0, 1000.0);
        attackStaminaPerSecond = decimal(p, "attack_stamina_per_second", 0.5, 0.0, 1000.0);
        guardRadius = decimal(p, "guard_radius", 8.0, 1.0, 64.0);
        guardStaminaPerHit = decimal(p, "guard_stamina_per_hit", 1.5, 0.0, 1000.0);
        guardStaminaPerSecond = decimal(p, "guard_stamina_per_second", 0.25, 0.0, 1000.0);
        // The engine raises the leash to at least 1.5 times the search radius.
        combatLeashDistance = decimal(p, "combat_leash_distance", 24.0, 1.0, 128.0);
        // Both multipliers have a floor of 1.0, so a configured 0.5 reads as 1.0 and 20 reads as
        // 10.
        combatMaximumCadenceMultiplier = decimal(p, "combat_maximum_cadence_multiplier", 2.5, 1.0, 10.0);
        combatMaximumDetectionMultiplier = decimal(p, "combat_maximum_detection_multiplier", 3.0, 1.0, 10.0);
        // Clamped to 20..1200 ticks, which is one to sixty seconds at 20 ticks per second; the
        // default 100 is five seconds.
        combatUnreachableTicks = integer(p, "combat_unreachable_ticks", 100, 20, 1200);
        searchRadius = decimal(p, "search_radius", 16.0, 1.0, 64.0);
        moveSpeed = decimal(p, "move_speed", 1.0, 0.1, 4.0);
        // The wheel previews Buff at 25 and Debuff at 22 stamina; Buff lasts 30 to 120 seconds.
        buffDurationSeconds = integer(p, "buff_duration_seconds", 120, 1, 3600);
        buffMinimumDurationSeconds = integer(p, "buff_minimum_duration_seconds", 30, 1, 3600);
        // Clamped to 0..10; the default is 3.
        buffMaximumAmplifier = integer(p, "buff_maximum_amplifier", 3, 0, 10);
        buffStaminaCost = decimal(p, "buff_stamina_cost", 25.0, 0.0, 1000.0);
        debuffStaminaCost = decimal(p, "debuff_stamina_cost", 22.0, 0.0, 1000.0);
        cookTicksPerItem = integer(p, "cook_ticks_per_item", 100, 1, 12000);
        cookStaminaPerItem = decimal(p, "cook_stamina_per_item", 1.0, 0.0, 1000.0);
        cookStaminaPerCanteen = decimal(p, "cook_stamina_per_canteen", 2.0, 0.0, 1000.0);
        cookStaminaPerWaterBottle = decimal(p, "cook_stamina_per_water_bottle", 1.0, 0.0, 1000.0);
        eatActionStaminaCost = decimal(p, "eat_action_stamina_cost", 1.0, 0.0, 1000.0);
        eatStaminaGain = decimal(p, "eat_stamina_gain", 15.0, 0.0, 1000.0);
        electricSpeedMinimumPercent = decimal(p, "electric_speed_minimum_percent", 5.0, 0.0, 500.0);
        electricSpeedMaximumPercent = decimal(p, "electric_speed_maximum_percent", 20.0, 0.0, 500.0);
        electricSpeedParticleIntervalTicks = integer(p, "electric_speed_particle_interval_ticks", 10, 1, 1200);
        electricSpeedSprintParticleCount = integer(p, "electric_speed_sprint_particle_count", 3, 0, 100);
        swimmingAssistMinimumPercent = decimal(p, "swimming_assist_minimum_percent", 10.0, 0.0, 500.0);
        swimmingAssistMaximumPercent = decimal(p, "swimming_assist_maximum_percent", 35.0, 0.0, 500.0);
        fillWaterStaminaPerAction = decimal(p, "fill_water_stamina_per_action", 3.0, 0.0, 1000.0);
        fillWaterTicksPerCharge = integer(p, "fill_water_ticks_per_charge", 40, 1, 1200);
        // The wait bounds default to 100 and 400 ticks (5 and 20 seconds), and each is clamped to
        // 20..12000 on its own.
        fishMinimumWaitTicks = integer(p, "fish_minimum_wait_ticks", 100, 20, 12000);
        fishMaximumWaitTicks = integer(p, "fish_maximum_wait_ticks", 400, 20, 12000);
        fishMinimumWaterBlocks = integer(p, "fish_minimum_water_blocks", 6, 1, 256);
        fishMoveMinimumTicks = integer(p, "fish_move_minimum_ticks", 40, 1, 1200);
        fishMoveMaximumTicks = integer(p, "fish_move_maximum_ticks", 100, 1, 1200);
        fishSearchRadius = integer(p, "fish_search_radius", 12, 1, 64);
        fishSplashIntervalTicks = integer(p, "fish_splash_interval_ticks", 20, 1, 1200);
        fishSwimRadius = integer(p, "fish_swim_radius", 4, 1, 32);
        fishReturnDistance = decimal(p, "fish_return_distance", 3.0, 1.0, 64.0);
        fishStaminaPerSecond = decimal(p, "fish_stamina_per_second", 0.2, 0.0, 1000.0);
        growStaminaCost = decimal(p, "grow_stamina_cost", 2.0, 0.0, 1000.0);
        lightDurationSeconds = integer(p, "light_duration_seconds", 120, 1, 3600);
        lightStaminaCost = decimal(p, "light_stamina_cost", 10.0, 0.0, 1000.0);
        nightmareEffectSeconds = decimal(p, "nightmare_effect_seconds", 4.0, 0.0, 600.0);
        nightmareRadius = decimal(p, "nightmare_radius", 8.0, 2.0, 64.0);
        nightmareStaminaPerSecond = decimal(p, "nightmare_stamina_per_second", 1.0, 0.0, 1000.0);
        repairDurabilityPerCycle = integer(p, "repair_durability_per_cycle", 10, 1, 10000);
        repairIntervalTicks = integer(p, "repair_interval_ticks", 40, 1, 1200);
        scoutDurationTicks = integer(p, "scout_duration_ticks", 200, 20, 12000);
        scoutParticleIntervalTicks = integer(p, "scout_particle_interval_ticks", 10, 1, 1200);
        // Counted in chunks, not blocks, and capped at 48.
        scoutStructureSearchRadiusChunks = integer(p, "scout_structure_search_radius_chunks", 24, 1, 48);
        scoutTakeoffTimeoutTicks = integer(p, "scout_takeoff_timeout_ticks", 100, 20, 1200);
        scoutStaminaPerSecond = decimal(p, "scout_stamina_per_second", 1.0, 0.0, 1000.0);
        scoutTakeoffHeight = decimal(p, "scout_takeoff_height", 12.0, 1.0, 64.0);
        // Clamped to 0..1, so this multiplier can lower an efficiency but never raise it; the
        // default 0.75 keeps three quarters.
        secondaryTypeEfficiencyMultiplier = decimal(p, "secondary_type_efficiency_multiplier", 0.75, 0.0, 1.0);
        // Clamped to 1..10, the reverse of the line above: it can only raise a stamina value, and
        // the default 1.25 adds a quarter.
        secondaryTypeStaminaMultiplier = decimal(p, "secondary_type_stamina_multiplier", 1.25, 1.0, 10.0);
        shiftDurationTicks = integer(p, "shift_duration_ticks", 600, 20, 12000);
        // All four shift amplifiers are clamped to 0..10; invisibility and weakness default to 0,
        // and jump and speed default to 1.
        shiftInvisibilityAmplifier = integer(p, "shift_invisibility_amplifier", 0, 0, 10);
        shiftJumpAmplifier = integer(p, "shift_jump_amplifier", 1, 0, 10);
        shiftSpeedAmplifier = integer(p, "shift_speed_amplifier", 1, 0, 10);
        shiftWeaknessAmplifier = integer(p, "shift_weakness_amplifier", 0, 0, 10);
        // Any text other than true, in any case, reads false rather than the default, so
        // shift_slow_falling = on disables it.
        shiftSlowFalling = bool(p, "shift_slow_falling", true);
        shiftStaminaCost = decimal(p, "shift_stamina_cost", 20.0, 0.0, 1000.0);
        teleportStaminaCost = decimal(p, "teleport_stamina_cost", 20.0, 0.0, 1000.0);
        // Water Breathing lasts from the minimum to the maximum as water-work proficiency grows.
        waterBreathingMinimumSeconds = integer(p, "water_breathing_minimum_seconds", 60, 1, 3600);
        // The defaults of 60 and 300 seconds (one to five minutes) are each clamped to 1..3600
        // separately.
        waterBreathingMaximumSeconds = integer(p, "water_breathing_maximum_seconds", 300, 1, 3600);
        waterBreathingStaminaCost = decimal(p, "water_breathing_stamina_cost", 15.0, 0.0, 1000.0);
    }

    /**
     * Returns a new instance on each call.
     */
    public static StandaloneActionConfig load() {
        Path path = ConfigPathResolver.configFile(
                "cobblemonfieldsurvival-standalone-actions.properties",
                "cobblebrainsurvival-standalone-actions.properties");
        Properties p = new Properties();
        try {
            Files.createDirectories(path.getParent());
            // A missing file leaves the map empty, so the constructor fills in every key and all
            // of them are written out below.
            if (Files.exists(path)) try (InputStream in = Files.newInputStream(path)) { p.load(in); }
            // The count is taken before construction so that the comparison below sees only keys
            // the helpers added.
            int known = p.size();
            StandaloneActionConfig config = new StandaloneActionConfig(p);
            // store writes the whole map anew, so comments and key order in the existing file are
            // not kept.
            if (p.size() != known) try (OutputStream out = Files.newOutputStream(path)) { p.store(out, "Cobblemon Field Survival standalone action settings"); }
            return config;
        } catch (IOException error) {
            System.err.println("[Cobblemon Field Survival] Could not load standalone action config: " + error);
            // Builds from whatever was loaded, and a failed read leaves every key at its default.
            // If the failure came from the write, the map is already complete and this second
            // build gives the same values.
            return new StandaloneActionConfig(p);
        }
    }

    /** Missing keys get the default; unparsable text falls back to it, numbers are clamped. */
    private static int integer(Properties p, String k, int d, int min, int max){p.putIfAbsent(k,String.valueOf(d));try{return Math.max(min,Math.min(max,Integer.parseInt(p.getProperty(k).trim())));}catch(Exception e){return d;}}
    /**
     * NaN or infinite text gives the default instead of a bound, and a finite out-of-range number
     * is pinned, so nightmare_radius = 1 reads as 2.
     */
    private static double decimal(Properties p, String k, double d, double min, double max){p.putIfAbsent(k,String.valueOf(d));try{double v=Double.parseDouble(p.getProperty(k).trim());return Double.isFinite(v)?Math.max(min,Math.min(max,v)):d;}catch(Exception e){return d;}}
    /**
     * Only true, ignoring case, reads as true; any other text, blank included, reads false.
     */
    private static boolean bool(Properties p, String k, boolean d){p.putIfAbsent(k,String.valueOf(d));return Boolean.parseBoolean(p.getProperty(k).trim());}
}

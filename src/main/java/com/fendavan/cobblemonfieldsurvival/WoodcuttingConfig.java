/*
 * Loads woodcutting settings from a properties file, fills in every missing key with its default
 * and writes the file back, then builds a config whose values are parsed and clamped. One lazily
 * loaded shared instance answers species checks through static methods and can be reloaded.
 * Chopping power and quality chance come from piecewise-linear level tables, scaled by a clamped
 * modifier derived from an existing power value.
 */
package com.fendavan.cobblemonfieldsurvival;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

public final class WoodcuttingConfig {
    /**
     * The shared instance is volatile and built under double-checked locking, so other threads see
     * it only once it is complete.
     */
    private static volatile WoodcuttingConfig CLIENT_VIEW;
    final Set<String> capableSpecies = new LinkedHashSet<>();
    final double staminaPerImpact, yieldBonusChance;
    final int impactsPerLog, recoveryTicks, pathTimeoutTicks, maximumLogs;
    final double[] powerLevels, powerValues, qualityLevels, qualityValues;
    final double progressionModifierStrength, progressionModifierMinimum, progressionModifierMaximum;
    /**
     * Species ids are trimmed and lowercased, and empty entries are dropped. The LinkedHashSet
     * keeps file order and removes duplicates. Missing or unparsable values fall back to the
     * defaults given here.
     */
    private WoodcuttingConfig(Properties p) {
        Arrays.stream(p.getProperty("woodcutting_capable", defaults()).split(",")).map(String::trim).map(String::toLowerCase)
                .filter(s -> !s.isEmpty()).forEach(capableSpecies::add);
        staminaPerImpact = decimal(p, "stamina_per_impact", 1.25D);
        // Parsed values are clamped: "0" becomes 1 and "500" becomes 100, while text that is not a
        // number gives the default 2.
        impactsPerLog = integer(p, "impacts_per_log", 2, 1, 100);
        recoveryTicks = integer(p, "recovery_ticks", 10, 1, 1200);
        pathTimeoutTicks = integer(p, "path_timeout_ticks", 240, 20, 72000);
        maximumLogs = integer(p, "maximum_logs_per_tree", 192, 1, 2048);
        // Limited to 0–1, so 1.5 becomes 1.0. This value is also qualityChance's fallback when the
        // quality table is empty.
        yieldBonusChance = decimal(p, "harvest_yield_bonus_chance", 0.08D, 0.0D, 1.0D);
        // Level and value tables pair up by index; if any entry fails to parse, the whole default
        // table is used.
        powerLevels = numbers(p, "woodcutting_power_level_points", "1,15,30,50,65,75,85,92,97,100");
        powerValues = numbers(p, "woodcutting_power_values", "1.0,1.20,1.45,1.80,2.10,2.35,2.70,3.05,3.45,4.0");
        qualityLevels = numbers(p, "harvest_quality_level_points", "1,25,50,75,100");
        qualityValues = numbers(p, "harvest_quality_chances", "0.03,0.05,0.07,0.09,0.12");
        progressionModifierStrength = decimal(p, "existing_progression_modifier_strength", 0.25D);
        progressionModifierMinimum = decimal(p, "existing_progression_modifier_minimum", 0.80D);
        progressionModifierMaximum = decimal(p, "existing_progression_modifier_maximum", 1.25D);

    }
    public static WoodcuttingConfig load() {
        Path path = ConfigPathResolver.configFile(
                "cobblemonfieldsurvival-woodcutting.properties",
                "cobblebrainsurvival-woodcutting.properties"
        );
        Properties p = new Properties();
        // When the file is missing or cannot be read, the properties start empty and every default
        // below applies.
        if (Files.exists(path)) try (BufferedReader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) { p.load(r); } catch (IOException ignored) {}
        p.putIfAbsent("woodcutting_capable", defaults());
        // Scyther is always added to the capable list if missing.
        if (Arrays.stream(p.getProperty("woodcutting_capable").split(",")).map(String::trim)
                .noneMatch(s -> s.equalsIgnoreCase("scyther"))) {
            p.setProperty("woodcutting_capable", p.getProperty("woodcutting_capable") + ",scyther");
        }
        p.putIfAbsent("stamina_per_impact", "1.25"); p.putIfAbsent("impacts_per_log", "2");
        p.putIfAbsent("recovery_ticks", "10"); p.putIfAbsent("path_timeout_ticks", "240");
        p.putIfAbsent("maximum_logs_per_tree", "192"); p.putIfAbsent("harvest_yield_bonus_chance", "0.08");
        p.putIfAbsent("woodcutting_power_level_points", "1,15,30,50,65,75,85,92,97,100");
        p.putIfAbsent("woodcutting_power_values", "1.0,1.20,1.45,1.80,2.10,2.35,2.70,3.05,3.45,4.0");
        p.putIfAbsent("harvest_quality_level_points", "1,25,50,75,100");
        p.putIfAbsent("harvest_quality_chances", "0.03,0.05,0.07,0.09,0.12");
        p.putIfAbsent("existing_progression_modifier_strength", "0.25");
        p.putIfAbsent("existing_progression_modifier_minimum", "0.80");
        p.putIfAbsent("existing_progression_modifier_maximum", "1.25");
        // Writes all keys back, user values included, so the file always lists every setting.
        // Errors in creating the directory or writing are ignored and loading goes on.
        try { Files.createDirectories(path.getParent()); try (BufferedWriter w = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) { p.store(w, "G-targeted Pokemon woodcutting; species IDs are data-driven and comma-separated"); } } catch (IOException ignored) {}
        return new WoodcuttingConfig(p);
    }
    /** Accepts a complete species id or the part after its namespace. */
    public boolean capable(String id) {
        // The lookup is not lowercased, so "ns:scyther" matches through its bare part, but
        // "Scyther" does not match the lowercased set.
        int colon = id.indexOf(':'); String bare = colon >= 0 ? id.substring(colon + 1) : id;
        return capableSpecies.contains(id) || capableSpecies.contains(bare);
    }
    /**
     * Loads the file once, on the first call, and reuses that instance after that.
     */
    public static boolean isCapableSpecies(String id) {
        WoodcuttingConfig view = CLIENT_VIEW;
        if (view == null) synchronized (WoodcuttingConfig.class) { if (CLIENT_VIEW == null) CLIENT_VIEW = load(); view = CLIENT_VIEW; }
        return view.capable(id);
    }
    /**
     * Replaces the shared instance with a fresh load, which also rewrites the file.
     */
    public static void reloadClientView() { CLIENT_VIEW = load(); }

    /**
     * With the defaults and existingPower 2.0, the modifier is 1 + 1 × 0.25 = 1.25, which stays
     * inside [0.80, 1.25]. Level 40 lies halfway between 30 (1.45) and 50 (1.80), giving 1.625,
     * and 1.625 × 1.25 = 2.03125. The result never drops below 1.0.
     */
    public double choppingPower(int level, double existingPower) {
        double modifier = 1.0D + (existingPower - 1.0D) * progressionModifierStrength;
        modifier = Math.max(progressionModifierMinimum, Math.min(progressionModifierMaximum, modifier));
        return Math.max(1.0D, interpolate(level, powerLevels, powerValues, 1.0D) * modifier);
    }

    /**
     * The modifier uses a quarter of the strength and is held to 0.90–1.10. For level 60 and
     * existingPower 3, it is 1.125, capped to 1.10. The table value is 0.07 + 0.02 × 0.4 = 0.078,
     * giving 0.0858, and the result is then clamped to 0–1.
     */
    public double qualityChance(int level, double existingPower) {
        double modifier = 1.0D + (existingPower - 1.0D) * progressionModifierStrength * 0.25D;
        return Math.max(0.0D, Math.min(1.0D,
                interpolate(level, qualityLevels, qualityValues, yieldBonusChance)
                        * Math.max(0.90D, Math.min(1.10D, modifier))));
    }

    public double staminaPerImpact() { return staminaPerImpact; }
    public int impactsPerLog() { return impactsPerLog; }
    public int recoveryTicks() { return recoveryTicks; }
    public int pathTimeoutTicks() { return pathTimeoutTicks; }
    public int maximumLogs() { return maximumLogs; }
    public double yieldBonusChance() { return yieldBonusChance; }
    private static String defaults() { return "scyther,scizor,kleavor,leavanny,pinsir,heracross,golisopod,lokix,sceptile,shiftry,decidueye,abomasnow,chesnaught,meowscarada,machamp,conkeldurr,hariyama,pangoro,bewear,sirfetchd,gallade,kommo-o,annihilape"; }
    /**
     * A missing key makes parseInt fail, so the default is returned as is and is not clamped. The
     * three-argument form allows 1 up to Integer.MAX_VALUE.
     */
    private static int integer(Properties p,String k,int d){return integer(p,k,d,1,Integer.MAX_VALUE);} private static int integer(Properties p,String k,int d,int min,int max){try{return Math.max(min,Math.min(max,Integer.parseInt(p.getProperty(k))));}catch(Exception e){return d;}}
    /**
     * NaN, infinities and unparsable text give the default. The three-argument form floors values
     * at 0.
     */
    private static double decimal(Properties p,String k,double d){return decimal(p,k,d,0.0D,Double.MAX_VALUE);} private static double decimal(Properties p,String k,double d,double min,double max){try{double v=Double.parseDouble(p.getProperty(k));return Double.isFinite(v)?Math.max(min,Math.min(max,v)):d;}catch(Exception e){return d;}}
    private static double[] numbers(Properties p,String key,String fallback){try{return Arrays.stream(p.getProperty(key,fallback).split(",")).map(String::trim).mapToDouble(Double::parseDouble).toArray();}catch(Exception e){return Arrays.stream(fallback.split(",")).map(String::trim).mapToDouble(Double::parseDouble).toArray();}}
    /**
     * Inputs at or below the first point give the first value, and above the last point give the
     * last value. Between points the value is interpolated linearly, assuming the points ascend. A
     * gap floor of 0.000001 avoids dividing by zero on repeated points, and unequal table lengths
     * use the shorter one.
     */
    private static double interpolate(double x,double[] xs,double[] ys,double fallback){int n=Math.min(xs.length,ys.length);if(n==0)return fallback;if(x<=xs[0])return ys[0];for(int i=1;i<n;i++){if(x<=xs[i]){double t=(x-xs[i-1])/Math.max(0.000001D,xs[i]-xs[i-1]);return ys[i-1]+(ys[i]-ys[i-1])*t;}}return ys[n-1];}
}

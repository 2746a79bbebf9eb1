/*
 * Builds Stormcall settings in stages: seed defaults, read an existing properties file over them
 * or write the defaults to a new one, then parse and clamp each key into the record. Read or write
 * failures are printed, and loading continues with what the Properties hold. Some property keys
 * differ from the component names; for example, stormcall_cloud_formation_ticks feeds
 * formationTicks.
 */
package com.fendavan.cobblemonfieldsurvival.synergy;

import com.fendavan.cobblemonfieldsurvival.ConfigPathResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** Tuning for the Electric, Water, and Fire synergy. */
public record StormcallConfig(boolean enabled, double formationDistance, double impactHeight,
    int formationTicks, int durationTicks, int cooldownTicks, double electricCost, double waterCost,
    double fireCost, int chunkRadius, double maximumCooling, int coolingRampTicks,
    int wetnessPerSecond) {
  public static StormcallConfig load() {
    Path path = ConfigPathResolver.configFile("cobblemonfieldsurvival-stormcall.properties",
        "cobblebrainsurvival-stormcall.properties");
    // Seeding before load means a file that lacks some keys still yields these defaults for them.
    Properties p = new Properties();
    p.setProperty("stormcall_enabled","true"); p.setProperty("stormcall_formation_distance","3.0");
    p.setProperty("stormcall_impact_height","4.0"); p.setProperty("stormcall_cloud_formation_ticks","60");
    p.setProperty("stormcall_duration_ticks","6000"); p.setProperty("stormcall_cooldown_ticks","12000");
    p.setProperty("stormcall_stamina_cost_electric","30"); p.setProperty("stormcall_stamina_cost_water","30");
    p.setProperty("stormcall_stamina_cost_fire","30"); p.setProperty("stormcall_chunk_radius","1");
    // Cooling is stored as a negative number, and the later clamp keeps it between -100 and 0.
    p.setProperty("stormcall_maximum_cooling","-8.0"); p.setProperty("stormcall_cooling_ramp_ticks","800");
    p.setProperty("stormcall_wetness_per_second","8");
    try {
      Files.createDirectories(path.getParent());
      if (Files.exists(path)) {
        try (InputStream in = Files.newInputStream(path)) { p.load(in); }
      } else {
        // Only a new file is written; an existing one is read and left unchanged.
        try (OutputStream out = Files.newOutputStream(path)) { p.store(out,"Cobblemon Field Survival localized Stormcall settings"); }
      }
    } catch (IOException error) { System.err.println("[Cobblemon Field Survival] Could not load Stormcall config: " + error); }
    // Each key is clamped to its range; for example, a chunk radius of 6 becomes 4, and a positive
    // maximum cooling of 5 becomes 0.
    return new StormcallConfig(bool(p,"stormcall_enabled",true),
        decimal(p,"stormcall_formation_distance",3,1,8), decimal(p,"stormcall_impact_height",4,1,16),
        integer(p,"stormcall_cloud_formation_ticks",60,20,600),
        integer(p,"stormcall_duration_ticks",6000,20,144000), integer(p,"stormcall_cooldown_ticks",12000,0,288000),
        decimal(p,"stormcall_stamina_cost_electric",30,0,10000), decimal(p,"stormcall_stamina_cost_water",30,0,10000),
        decimal(p,"stormcall_stamina_cost_fire",30,0,10000), integer(p,"stormcall_chunk_radius",1,0,4),
        decimal(p,"stormcall_maximum_cooling",-8,-100,0), integer(p,"stormcall_cooling_ramp_ticks",800,1,72000),
        integer(p,"stormcall_wetness_per_second",8,0,1000));
  }
  /**
   * Only a case-insensitive "true" enables the feature; any other text, including "yes", disables
   * it.
   */
  private static boolean bool(Properties p,String k,boolean d){return Boolean.parseBoolean(p.getProperty(k,String.valueOf(d)));}
  /**
   * Text that is not a whole number, such as "1.5", returns the default instead of being clamped.
   */
  private static int integer(Properties p,String k,int d,int min,int max){try{return Math.max(min,Math.min(max,Integer.parseInt(p.getProperty(k,String.valueOf(d)))));}catch(Exception e){return d;}}
  /**
   * Out-of-range decimals are clamped and unparseable ones return the default; a water cost of -3
   * becomes 0.
   */
  private static double decimal(Properties p,String k,double d,double min,double max){try{return Math.max(min,Math.min(max,Double.parseDouble(p.getProperty(k,String.valueOf(d)))));}catch(Exception e){return d;}}
}

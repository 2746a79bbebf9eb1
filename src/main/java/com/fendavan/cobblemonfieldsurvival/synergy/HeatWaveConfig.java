/*
 * Builds Heat Wave settings by seeding defaults, then reading an existing properties file over
 * them or writing the defaults to a new one, then parsing and clamping each value into the record.
 * An I/O failure is only logged, so load still returns a config built from whatever the Properties
 * hold. The helpers turn text that does not parse back into the default.
 */
package com.fendavan.cobblemonfieldsurvival.synergy;

import com.fendavan.cobblemonfieldsurvival.ConfigPathResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** All tuning for the localized Fire plus Flying synergy. */
public record HeatWaveConfig(boolean enabled,double formationDistance,double impactHeight,
    int formationTicks,int durationTicks,int cooldownTicks,double fireCost,double flyingCost,
    double maximumHeating,int heatingRampTicks,double dryingMultiplier) {
  public static HeatWaveConfig load() {
    Path path = ConfigPathResolver.configFile("cobblemonfieldsurvival-heatwave.properties",
        "cobblebrainsurvival-heatwave.properties");
    // Defaults are set first so that keys absent from an existing file keep these values after
    // load reads it over them.
    Properties p = new Properties();
    p.setProperty("heatwave_enabled","true");
    p.setProperty("heatwave_formation_distance","3.0");
    p.setProperty("heatwave_impact_height","4.0");
    p.setProperty("heatwave_formation_ticks","60");
    p.setProperty("heatwave_duration_ticks","6000");
    p.setProperty("heatwave_cooldown_ticks","12000");
    p.setProperty("heatwave_fire_stamina_cost","35");
    p.setProperty("heatwave_flying_stamina_cost","35");
    p.setProperty("heatwave_maximum_heating","8.0");
    p.setProperty("heatwave_heating_ramp_ticks","800");
    p.setProperty("heatwave_drying_multiplier","2.0");
    try {
      Files.createDirectories(path.getParent());
      // A missing file is created with the seeded defaults; an existing file is only read, never
      // rewritten.
      if (Files.exists(path)) {
        try (InputStream in = Files.newInputStream(path)) { p.load(in); }
      } else {
        try (OutputStream out = Files.newOutputStream(path)) { p.store(out,
            "Cobblemon Field Survival localized Heat Wave settings"); }
      }
    } catch (IOException error) {
      System.err.println("[Cobblemon Field Survival] Could not load Heat Wave config: " + error);
    }
    return new HeatWaveConfig(bool(p,"heatwave_enabled",true),
        decimal(p,"heatwave_formation_distance",3,1,8), decimal(p,"heatwave_impact_height",4,1,16),
        integer(p,"heatwave_formation_ticks",60,20,600), integer(p,"heatwave_duration_ticks",6000,20,144000),
        integer(p,"heatwave_cooldown_ticks",12000,0,288000), decimal(p,"heatwave_fire_stamina_cost",35,0,10000),
        decimal(p,"heatwave_flying_stamina_cost",35,0,10000), decimal(p,"heatwave_maximum_heating",8,0,100),
        integer(p,"heatwave_heating_ramp_ticks",800,1,72000), decimal(p,"heatwave_drying_multiplier",2,1,20));
  }
  /**
   * Anything but a case-insensitive "true" yields false, so "yes" or "1" disables the feature.
   */
  private static boolean bool(Properties p,String k,boolean d){return Boolean.parseBoolean(p.getProperty(k,String.valueOf(d)));}
  /**
   * Unparseable text falls back to the default, while a parsed value is clamped; formation ticks
   * of 5 become 20, and "60.5" becomes 60 because Integer.parseInt rejects it.
   */
  private static int integer(Properties p,String k,int d,int min,int max){try{return Math.max(min,Math.min(max,Integer.parseInt(p.getProperty(k,String.valueOf(d)))));}catch(Exception e){return d;}}
  /**
   * Decimals follow the same rule; a formation distance of 10 is clamped to 8.
   */
  private static double decimal(Properties p,String k,double d,double min,double max){try{return Math.max(min,Math.min(max,Double.parseDouble(p.getProperty(k,String.valueOf(d)))));}catch(Exception e){return d;}}
}

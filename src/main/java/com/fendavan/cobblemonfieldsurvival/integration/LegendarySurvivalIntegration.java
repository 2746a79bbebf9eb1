/*
 * Bridges to the legendarysurvivaloverhaul mod through reflection, so this code runs whether or
 * not that mod is present. detect resolves four static TemperatureUtil methods once at class load
 * into API. Temperature and resistance calls go through API, while wetness and thirst calls look
 * up WetnessUtil or ThirstUtil on each call. Most methods return early on a null player, a missing
 * API or the shared runtimeFailureReported flag, and the first exception from any call sets that
 * flag. Each effect is written under its own fixed UUID, and clearing an effect writes 0.0 under
 * that UUID.
 */
package com.fendavan.cobblemonfieldsurvival.integration;

import com.fendavan.cobblemonfieldsurvival.platform.PlatformServices;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public final class LegendarySurvivalIntegration {
    /**
     * Fixed keys, one per effect, passed as the UUID argument of addTemperatureModifier or the
     * resistance methods.
     */
    private static final UUID EARTH_REFUGE_CLIMATE = UUID.fromString("a03eb202-6c07-4ca7-a3c6-f8ebafdc6431");
    private static final UUID STORMCALL_CLIMATE = UUID.fromString("c65f1524-031b-466f-b52e-8644f72214e5");
    private static final UUID HEAT_WAVE_CLIMATE = UUID.fromString("5d0351f8-5ac1-4f78-bfef-f969b50656e1");
    private static final UUID POKEMON_WARMTH = UUID.fromString("872f922d-18e9-46d3-80f2-a3d6b55b6f19");
    private static final UUID POKEMON_COLD_RESISTANCE = UUID.fromString("b723a860-361b-45d4-a677-3103cad4fed6");
    private static final UUID POKEMON_HEAT_RESISTANCE = UUID.fromString("eceddf65-1489-443f-88aa-49a31bdf65a1");
    /**
     * Resolved once during class initialization; null when the TemperatureUtil class or any of its
     * four methods cannot be found, which turns every temperature and wetness method here into a
     * no-op.
     */
    private static final Api API = detect();
    /**
     * Set by the first failed reflective call and never reset; volatile so other threads see it.
     * While true, every method except available, wetnessAvailable and restoreThirst returns early.
     */
    private static volatile boolean runtimeFailureReported;

    private LegendarySurvivalIntegration() {}
    public static boolean available() { return API != null; }
    /**
     * Reports the same condition as available: wetness counts as usable whenever the temperature
     * API was found, because WetnessUtil is only looked up when a wetness method is called.
     */
    public static boolean wetnessAvailable() { return API != null; }

    public static void setRefugeClimate(Player player, double neutralTemperature) {
        // Writes 0.0 under the refuge key before reading the target, so the offset is measured
        // with this modifier at zero; the second write sets neutral minus that reading, e.g.
        // neutral 20 and target 27 gives -7.
        if (player == null || API == null || runtimeFailureReported) return;
        try {
            API.addModifier.invoke(null, player, 0.0D, EARTH_REFUGE_CLIMATE);
            double current = ((Number) API.targetTemperature.invoke(null, player)).doubleValue();
            API.addModifier.invoke(null, player, neutralTemperature - current, EARTH_REFUGE_CLIMATE);
        } catch (Throwable error) {
            reportRuntimeFailure(error);
        }
    }

    /**
     * Applies amount unchanged under the refuge key; unlike setRefugeClimate it does not read the
     * target, so the caller must pass an already computed offset.
     */
    public static void setRefugeOffset(Player player, double amount) {
        if (player == null || API == null || runtimeFailureReported) return;
        try {
            API.addModifier.invoke(null, player, amount, EARTH_REFUGE_CLIMATE);
        } catch (Throwable error) {
            reportRuntimeFailure(error);
        }
    }
    public static void clearRefugeClimate(Player player) {
        if (player == null) return;
        if (API == null) return;
        if (runtimeFailureReported) return;
        try { API.addModifier.invoke(null, player, 0.0D, EARTH_REFUGE_CLIMATE); } catch (Throwable error) { reportRuntimeFailure(error); }
    }
    public static void setStormcallCooling(Player player, double amount) {
        if (player == null) return;
        if (API == null) return;
        if (runtimeFailureReported) return;
        try { API.addModifier.invoke(null, player, amount, STORMCALL_CLIMATE); } catch (Throwable error) { reportRuntimeFailure(error); }
    }
    public static void clearStormcallCooling(Player player) { setStormcallCooling(player, 0.0D); }
    public static void setHeatWaveHeating(Player player, double amount) {
        if (player == null) return;
        if (API == null) return;
        if (runtimeFailureReported) return;
        try { API.addModifier.invoke(null, player, amount, HEAT_WAVE_CLIMATE); } catch (Throwable error) { reportRuntimeFailure(error); }
    }
    public static void clearHeatWaveHeating(Player player) { setHeatWaveHeating(player, 0.0D); }
    public static double targetTemperature(Player player) {
        // 20.0 is the fallback for a null player, a missing API or an earlier failure, and matches
        // the default in SurvivalNeedsProvider.
        if (player == null) return 20.0D; if (API == null) return 20.0D; if (runtimeFailureReported) return 20.0D;
        try { return ((Number) API.targetTemperature.invoke(null, player)).doubleValue(); } catch (Throwable error) { reportRuntimeFailure(error); return 20.0D; }
    }

    public static void setPokemonTemperatureResistance(Player player, double cold, double heat) {
        if (player == null) return; if (API == null) return; if (runtimeFailureReported) return;
        try {
            // Negative resistances are clamped to 0, so cold -3 becomes 0.0; if the cold call
            // throws, the heat call is skipped and the flag is set.
            API.addColdResistance.invoke(null, player, Math.max(0.0D, cold), POKEMON_COLD_RESISTANCE);
            API.addHeatResistance.invoke(null, player, Math.max(0.0D, heat), POKEMON_HEAT_RESISTANCE);
        } catch (Throwable error) { reportRuntimeFailure(error); }
    }

    public static void clearPokemonTemperatureResistance(Player player) { setPokemonTemperatureResistance(player, 0.0D, 0.0D); }

    public static void setTemperatureModifier(Player player, double amount) {
        if (player == null) return; if (API == null) return; if (runtimeFailureReported) return;
        try { API.addModifier.invoke(null, player, amount, POKEMON_WARMTH); } catch (Throwable error) { reportRuntimeFailure(error); }
    }

    /**
     * Looks up WetnessUtil on every call and invokes the first public two-argument addWetness with
     * the amount negated, so drying 5 passes -5; non-positive amounts are ignored, and if no such
     * method exists nothing happens and no failure is reported.
     */
    public static void dryWetness(Player player, int amount) { if (API == null || runtimeFailureReported || player == null || amount <= 0) return; try { Class<?> util = Class.forName("sfiomn.legendarysurvivaloverhaul.api.wetness.WetnessUtil"); for (Method method : util.getMethods()) if (method.getName().equals("addWetness") && method.getParameterCount() == 2) { method.invoke(null, player, -amount); return; } } catch (Throwable error) { reportRuntimeFailure(error); } }

    public static void addWetness(Player player, int amount) {
        if (API == null || runtimeFailureReported || player == null || amount <= 0) return;
        try {
            Class<?> util = Class.forName("sfiomn.legendarysurvivaloverhaul.api.wetness.WetnessUtil");
            // Same lookup as dryWetness, but passes the positive amount unchanged.
            for (Method method : util.getMethods()) if (method.getName().equals("addWetness") && method.getParameterCount() == 2) { method.invoke(null, player, amount); return; }
        } catch (Throwable error) { reportRuntimeFailure(error); }
    }

    public static void restoreThirst(Player player, int hydration, float saturation) {
        // Gated on the mod being loaded rather than on API or the failure flag, so it still runs
        // after temperature calls have failed; a failure here sets the flag and stops those calls
        // too.
        if (player == null || !PlatformServices.environment().isModLoaded("legendarysurvivaloverhaul")) return;
        try {
            Class<?> util = Class.forName("sfiomn.legendarysurvivaloverhaul.api.thirst.ThirstUtil");
            // Negative hydration and saturation are clamped to 0 before takeDrink is invoked.
            util.getMethod("takeDrink", Player.class, int.class, float.class).invoke(null, player, Math.max(0, hydration), Math.max(0.0F, saturation));
        } catch (Throwable error) { reportRuntimeFailure(error); }
    }

    /**
     * Any lookup failure yields null; the message is printed only when the mod is loaded, so an
     * absent mod stays silent.
     */
    private static Api detect() {
        try {
            Class<?> util = Class.forName("sfiomn.legendarysurvivaloverhaul.api.temperature.TemperatureUtil");
            return new Api(
                    util.getMethod("addTemperatureModifier", Player.class, double.class, UUID.class),
                    util.getMethod("getPlayerTargetTemperature", Player.class),
                    util.getMethod("addColdResistanceModifier", Player.class, double.class, UUID.class),
                    util.getMethod("addHeatResistanceModifier", Player.class, double.class, UUID.class));
        } catch (Throwable error) {
            if (PlatformServices.environment().isModLoaded("legendarysurvivaloverhaul")) {
                System.err.println("[Cobblemon Field Survival] Legendary Survival Overhaul is installed but its API is incompatible; vanilla fallbacks will be used: " + error.getClass().getSimpleName() + ": " + error.getMessage());
            }
            return null;
        }
    }

    /**
     * Prints once: the first caller sets the flag and later failures return immediately.
     */
    private static void reportRuntimeFailure(Throwable error) {
        if (runtimeFailureReported) return;
        runtimeFailureReported = true;
        System.err.println("[Cobblemon Field Survival] Legendary Survival Overhaul integration failed at runtime; vanilla temperature fallbacks will be used: " + error.getClass().getSimpleName() + ": " + error.getMessage());
    }

    /**
     * Holds the resolved static methods; each is invoked with a null receiver.
     */
    private record Api(Method addModifier, Method targetTemperature, Method addColdResistance, Method addHeatResistance) {}
}

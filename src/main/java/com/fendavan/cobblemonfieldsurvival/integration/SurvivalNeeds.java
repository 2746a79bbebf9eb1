/*
 * Routes temperature, thirst and wetness effects to one SurvivalNeedsProvider chosen once at class
 * load. select reads the requested mode from SurvivalProviderConfig and checks which survival mods
 * are both loaded and usable. SurvivalProviderSelectionRules then picks an id, and select builds
 * the matching adapter over LegendarySurvivalIntegration or ToughAsNailsIntegration, or a no-op.
 * The public methods translate calls into the provider's climate, resistance, wetness and thirst
 * operations, while clearPlayer and clearAll bypass the provider.
 */
package com.fendavan.cobblemonfieldsurvival.integration;

import com.fendavan.cobblemonfieldsurvival.platform.PlatformServices;

import net.minecraft.world.entity.player.Player;

public final class SurvivalNeeds {
    /**
     * Fixed for the life of the class, so config changes are not picked up after first access.
     */
    private static final SurvivalNeedsProvider PROVIDER = select();
    private SurvivalNeeds() {}

    /**
     * True if the provider supports any one of the three needs; the no-op provider reports false
     * for all of them.
     */
    public static boolean available() { return PROVIDER.temperature() || PROVIDER.thirst() || PROVIDER.wetness(); }
    public static boolean wetnessAvailable() { return PROVIDER.wetness(); }
    public static double targetTemperature(Player player) { return PROVIDER.targetTemperature(player); }

    public static void setRefugeClimate(Player p, double neutral) {
        // Passes neutral minus the provider's current target as the REFUGE offset, e.g. neutral 20
        // and target 27 gives -7; with the no-op provider the target is 20.0 and setClimate does
        // nothing.
        PROVIDER.setClimate(p, SurvivalNeedsProvider.Climate.REFUGE, neutral - PROVIDER.targetTemperature(p));
    }

    /**
     * Clear methods write 0.0 through the same provider calls as their setters.
     */
    public static void clearRefugeClimate(Player p) { PROVIDER.setClimate(p, SurvivalNeedsProvider.Climate.REFUGE, 0.0D); }
    public static void setStormcallCooling(Player p, double amount) { PROVIDER.setClimate(p, SurvivalNeedsProvider.Climate.STORMCALL, amount); }
    public static void clearStormcallCooling(Player p) { setStormcallCooling(p, 0.0D); }
    public static void setHeatWaveHeating(Player p, double amount) { PROVIDER.setClimate(p, SurvivalNeedsProvider.Climate.HEAT_WAVE, amount); }
    public static void clearHeatWaveHeating(Player p) { setHeatWaveHeating(p, 0.0D); }
    /**
     * Writes the ACTIVE climate slot, which the lso adapter maps to the warmth modifier.
     */
    public static void setTemperatureModifier(Player p, double amount) { PROVIDER.setClimate(p, SurvivalNeedsProvider.Climate.ACTIVE, amount); }
    public static void setPokemonTemperatureResistance(Player p, double cold, double heat) { PROVIDER.setResistance(p, cold, heat); }
    public static void clearPokemonTemperatureResistance(Player p) { PROVIDER.setResistance(p, 0.0D, 0.0D); }
    public static void addWetness(Player p, int amount) { PROVIDER.addWetness(p, amount); }
    /**
     * Negating the absolute value makes the sign irrelevant: 4 and -4 both pass -4, which the lso
     * adapter turns back into dryWetness(p, 4).
     */
    public static void dryWetness(Player p, int amount) { PROVIDER.addWetness(p, -Math.abs(amount)); }
    public static void restoreThirst(Player p, int hydration, float saturation) { PROVIDER.restoreThirst(p, hydration, saturation); }
    /**
     * Both go straight to ToughAsNailsIntegration, whatever provider was selected.
     */
    public static void clearPlayer(Player p) { ToughAsNailsIntegration.clearPlayer(p); }
    public static void clearAll() { ToughAsNailsIntegration.clearAll(); }

    private static SurvivalNeedsProvider select() {
        // Always AUTO, NONE or one of the two provider ids, since SurvivalProviderConfig
        // normalizes anything else to AUTO.
        String requested = SurvivalProviderConfig.mode();
        // A provider counts as available only if its mod is loaded and its integration class found
        // a usable API.
        boolean lsoAvailable = PlatformServices.environment().isModLoaded("legendarysurvivaloverhaul") && LegendarySurvivalIntegration.available();
        boolean tanAvailable = PlatformServices.environment().isModLoaded("toughasnails") && ToughAsNailsIntegration.available();
        String selectedId = SurvivalProviderSelectionRules.select(requested, lsoAvailable, tanAvailable);
        // Warnings are printed only for an explicit request that cannot be met; AUTO falls back
        // silently.
        if ("LEGENDARY_SURVIVAL_OVERHAUL".equals(requested) && !lsoAvailable) System.err.println("[Cobblemon Field Survival] Requested survival provider Legendary Survival Overhaul is unavailable. Falling back to NONE.");
        else if ("TOUGH_AS_NAILS".equals(requested) && !tanAvailable) System.err.println("[Cobblemon Field Survival] Requested survival provider Tough As Nails is unavailable. Falling back to NONE.");
        // Any id other than the two mod ids, including NONE, gets the no-op provider.
        SurvivalNeedsProvider selected = switch (selectedId) { case "LEGENDARY_SURVIVAL_OVERHAUL" -> lso(); case "TOUGH_AS_NAILS" -> tan(); default -> vanilla(); };
        System.out.println("[Cobblemon Field Survival] Survival needs provider: " + selected.id());
        return selected;
    }

    /**
     * Implements only id, so every query uses the interface defaults: false flags, a 20.0 target
     * and no-op writes.
     */
    private static SurvivalNeedsProvider vanilla() { return new SurvivalNeedsProvider() { public String id() { return "NONE"; } }; }

    private static SurvivalNeedsProvider lso() {
        return new SurvivalNeedsProvider() {
            public String id() { return "LEGENDARY_SURVIVAL_OVERHAUL"; }
            public boolean temperature() { return LegendarySurvivalIntegration.available(); }
            public boolean thirst() { return LegendarySurvivalIntegration.available(); }
            public boolean wetness() { return LegendarySurvivalIntegration.wetnessAvailable(); }
            public double targetTemperature(Player p) { return LegendarySurvivalIntegration.targetTemperature(p); }
            // REFUGE maps to setRefugeOffset rather than setRefugeClimate because
            // SurvivalNeeds.setRefugeClimate has already subtracted the target.
            public void setClimate(Player p, Climate climate, double amount) { switch (climate) { case REFUGE -> LegendarySurvivalIntegration.setRefugeOffset(p, amount); case STORMCALL -> LegendarySurvivalIntegration.setStormcallCooling(p, amount); case HEAT_WAVE -> LegendarySurvivalIntegration.setHeatWaveHeating(p, amount); case ACTIVE -> LegendarySurvivalIntegration.setTemperatureModifier(p, amount); } }
            public void setResistance(Player p, double cold, double heat) { LegendarySurvivalIntegration.setPokemonTemperatureResistance(p, cold, heat); }
            // Negative amounts become a positive dry amount, e.g. -4 calls dryWetness with 4.
            public void addWetness(Player p, int amount) { if (amount >= 0) LegendarySurvivalIntegration.addWetness(p, amount); else LegendarySurvivalIntegration.dryWetness(p, -amount); }
            public void restoreThirst(Player p, int hydration, float saturation) { LegendarySurvivalIntegration.restoreThirst(p, hydration, saturation); }
        };
    }

    /**
     * Wetness stays at the interface defaults, so wetnessAvailable reports false and wetness calls
     * do nothing while this provider is active.
     */
    private static SurvivalNeedsProvider tan() {
        return new SurvivalNeedsProvider() {
            public String id() { return "TOUGH_AS_NAILS"; }
            public boolean temperature() { return ToughAsNailsIntegration.available(); }
            public boolean thirst() { return ToughAsNailsIntegration.available(); }
            public double targetTemperature(Player p) { return ToughAsNailsIntegration.targetTemperature(p); }
            public void setClimate(Player p, Climate climate, double amount) { ToughAsNailsIntegration.setClimate(p, climate, amount); }
            public void setResistance(Player p, double cold, double heat) { ToughAsNailsIntegration.setPassiveResistance(p, cold, heat); }
            // Wetness is not supported here; the interface's no-op defaults apply.
            public void restoreThirst(Player p, int hydration, float saturation) { ToughAsNailsIntegration.restoreThirst(p, hydration, saturation); }
        };
    }
}

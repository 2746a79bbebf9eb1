/*
 * Contract each survival-needs adapter implements; every method except id has a do-nothing
 * default, so an adapter overrides only what its mod supports.
 */
package com.fendavan.cobblemonfieldsurvival.integration;

import net.minecraft.world.entity.player.Player;

/** Narrow optional hydration/temperature seam; wetness is an LSO-only extension and defaults safely. */
public interface SurvivalNeedsProvider {
    enum Climate { REFUGE, STORMCALL, HEAT_WAVE, ACTIVE }

    String id();
    default boolean temperature() { return false; }
    default boolean thirst() { return false; }
    default boolean wetness() { return false; }
    /**
     * 20.0 matches the value LegendarySurvivalIntegration.targetTemperature returns when it cannot
     * read one.
     */
    default double targetTemperature(Player player) { return 20.0D; }
    default void setClimate(Player player, Climate climate, double amount) {}
    default void setResistance(Player player, double cold, double heat) {}
    default void addWetness(Player player, int amount) {}
    default void restoreThirst(Player player, int hydration, float saturation) {}
}

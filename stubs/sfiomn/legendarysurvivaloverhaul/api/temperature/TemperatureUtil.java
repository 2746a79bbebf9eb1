// Stand-in for Legendary Survival Overhaul: per-player temperature with modifiers and cold/heat resistances.
package sfiomn.legendarysurvivaloverhaul.api.temperature;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.player.Player;

/**
 * Keeps temperature state per player UUID in a static map, created on first use. Modifier and
 * resistance values are keyed by id, and writing 0 removes the entry. The target temperature is
 * the environment plus all modifiers, then moved toward 20 by the resistance on that side without
 * crossing 20.
 */
public final class TemperatureUtil {
    public static final float NEUTRAL = 20.0F;

    private record State(Map<UUID, Double> modifiers, Map<UUID, Double> coldResistance, Map<UUID, Double> heatResistance, double[] values) {
        State() { this(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), new double[] {NEUTRAL, NEUTRAL}); }
        double environment() { return values[0]; }
    }

    private static final Map<UUID, State> PLAYERS = new ConcurrentHashMap<>();

    private TemperatureUtil() {}

    private static State state(Player player) { return PLAYERS.computeIfAbsent(player.getUUID(), id -> new State()); }

    // A modifier id holds one value; writing 0 removes it.
    public static void addTemperatureModifier(Player player, double value, UUID id) { put(state(player).modifiers(), id, value); }
    public static void addColdResistanceModifier(Player player, double value, UUID id) { put(state(player).coldResistance(), id, value); }
    public static void addHeatResistanceModifier(Player player, double value, UUID id) { put(state(player).heatResistance(), id, value); }

    private static void put(Map<UUID, Double> map, UUID id, double value) {
        if (value == 0.0) map.remove(id); else map.put(id, value);
    }

    // Host side: the temperature the player's surroundings give.
    public static void setEnvironmentTemperature(Player player, double temperature) { state(player).values()[0] = temperature; }

    // Environment plus modifiers, pulled toward neutral by the resistance on that side.
    public static float getPlayerTargetTemperature(Player player) {
        State state = state(player);
        double target = state.environment();
        for (double value : state.modifiers().values()) target += value;
        if (target < NEUTRAL) target = Math.min(NEUTRAL, target + sum(state.coldResistance()));
        else if (target > NEUTRAL) target = Math.max(NEUTRAL, target - sum(state.heatResistance()));
        return (float) target;
    }

    public static double getColdResistance(Player player) { return sum(state(player).coldResistance()); }
    public static double getHeatResistance(Player player) { return sum(state(player).heatResistance()); }

    private static double sum(Map<UUID, Double> map) {
        double total = 0.0;
        for (double value : map.values()) total += value;
        return total;
    }
}

/*
 * Links player temperature and thirst to the Tough As Nails mod through reflection. When the class
 * loads, detect() checks that the mod is present, looks up its API classes, registers a dynamic
 * proxy as a player temperature modifier and keeps the reflected methods in an Api record. Callers
 * store per-player climate channel amounts and passive resistance shifts in two concurrent maps
 * keyed by UUID. The proxy reads those maps whenever the mod asks it to modify a player's
 * temperature level, and turns them into level steps up or down. While API is null, the setters
 * ignore their input, and runtime reflection failures are printed only once.
 */
package com.fendavan.cobblemonfieldsurvival.integration;

import com.fendavan.cobblemonfieldsurvival.platform.PlatformServices;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

public final class ToughAsNailsIntegration {
    /**
     * Climate amounts for each player, split by channel. An entry is removed as soon as its
     * channel map becomes empty, so a missing key means that player has no climate contribution.
     */
    private static final Map<UUID, Map<SurvivalNeedsProvider.Climate, Double>> CLIMATE_SHIFTS = new ConcurrentHashMap<>();
    /**
     * Passive step shift for each player, either +1 or -1. A shift of zero is stored by removing
     * the entry.
     */
    private static final Map<UUID, Integer> PASSIVE_SHIFTS = new ConcurrentHashMap<>();
    /**
     * Resolved once, during class initialisation. A null value turns off every method that checks
     * it.
     */
    private static final Api API = detect();
    /**
     * Lets report() print only the first runtime failure. Later failures are silent.
     */
    private static volatile boolean runtimeFailureReported;

    private ToughAsNailsIntegration() {
    }

    public static boolean available() {
        return API != null;
    }

    public static void setActiveTemperatureModifier(Player player, double amount) {
        setClimate(player, SurvivalNeedsProvider.Climate.ACTIVE, amount);
    }

    public static void setClimate(Player player, SurvivalNeedsProvider.Climate channel, double amount) {
        if (API == null || player == null || channel == null) {
            return;
        }
        var id = player.getUUID();
        // compute runs atomically for each key, so creating the EnumMap, updating it and dropping
        // it when empty cannot interleave with another update for the same player.
        CLIMATE_SHIFTS.compute(id, (ignored, current) -> {
            var values = current == null
                    ? new EnumMap<SurvivalNeedsProvider.Climate, Double>(SurvivalNeedsProvider.Climate.class)
                    : current;
            // An amount whose magnitude is under 0.001 counts as zero and clears the channel, so
            // no near-zero value is stored.
            if (Math.abs(amount) < 0.001D) {
                values.remove(channel);
            } else {
                values.put(channel, amount);
            }
            return values.isEmpty() ? null : values;
        });
    }

    public static void clearPlayer(Player player) {
        if (player == null) {
            return;
        }
        var id = player.getUUID();
        CLIMATE_SHIFTS.remove(id);
        PASSIVE_SHIFTS.remove(id);
    }

    public static void clearAll() {
        CLIMATE_SHIFTS.clear();
        PASSIVE_SHIFTS.clear();
    }

    /**
     * The proxy passes in the player's channel map, which is null when no channel is set for that
     * player.
     */
    static double combinedClimateAmount(Map<SurvivalNeedsProvider.Climate, Double> channels) {
        return ClimateContributionRules.combined(channels);
    }

    public static void setPassiveResistance(Player player, double cold, double heat) {
        if (player == null || API == null) {
            return;
        }
        // The ordinal is treated as a level index where 2 is the middle, the same assumption
        // targetTemperature makes. A failed read returns -1, which falls into the below-middle
        // branch.
        int current = temperatureOrdinal(player);
        // Resistance only ever pushes toward the middle. Cold resistance raises a level below 2 by
        // one, and heat resistance lowers a level above 2 by one. At level 2, or with no matching
        // resistance, the shift is cleared.
        int shift = current < 2 && cold > 0.0D ? 1
                : current > 2 && heat > 0.0D ? -1 : 0;
        setShift(PASSIVE_SHIFTS, player, shift);
    }

    public static void clearPassiveResistance(Player player) {
        setShift(PASSIVE_SHIFTS, player, 0);
    }

    /**
     * Maps each level to a 10-degree step around 20. Ordinal 0 gives 0, ordinal 2 gives 20 and
     * ordinal 4 gives 40. An unreadable level falls back to 20.
     */
    public static double targetTemperature(Player player) {
        int ordinal = temperatureOrdinal(player);
        return ordinal < 0 ? 20.0D : 20.0D + (ordinal - 2) * 10.0D;
    }

    /**
     * Fetches the player's thirst data object first, then calls addThirst and addHydration on it.
     * Negative inputs are clamped to zero, so this method never lowers either value.
     */
    public static void restoreThirst(Player player, int thirst, float hydration) {
        if (API == null || player == null) {
            return;
        }
        try {
            var data = API.getThirst().invoke(null, player);
            API.addThirst().invoke(data, Math.max(0, thirst));
            API.addHydration().invoke(data, Math.max(0.0F, hydration));
        } catch (Throwable error) {
            report(error);
        }
    }

    private static void setShift(Map<UUID, Integer> shifts, Player player, int shift) {
        if (API == null || player == null) {
            return;
        }
        if (shift == 0) {
            shifts.remove(player.getUUID());
        } else {
            shifts.put(player.getUUID(), shift);
        }
    }

    /**
     * Converts a climate amount into 0, ±1 or ±2 steps, one step for each started 8 units, capped
     * at two. For example, 5 gives 1, 9 gives ceil(1.125) = 2, 20 gives 2 because of the cap, and
     * -3 gives -1.
     */
    private static int amountToSteps(double amount) {
        if (Math.abs(amount) < 0.001D) {
            return 0;
        }
        int magnitude = Math.min(2, Math.max(1,
                (int) Math.ceil(Math.abs(amount) / 8.0D)));
        return amount > 0.0D ? magnitude : -magnitude;
    }

    private static int temperatureOrdinal(Player player) {
        if (API == null || player == null) {
            return -1;
        }
        try {
            // Only the enum's position is used, so the mod's level type does not need to be known
            // at compile time.
            return ((Enum<?>) API.getTemperatureForPlayer().invoke(null, player)).ordinal();
        } catch (Throwable error) {
            report(error);
            return -1;
        }
    }

    private static Api detect() {
        // Checking the loader first means Class.forName is never tried for mod classes when the
        // mod is absent.
        if (!PlatformServices.environment().isModLoaded("toughasnails")) {
            return null;
        }
        try {
            var helper = Class.forName("toughasnails.api.temperature.TemperatureHelper");
            var modifier = Class.forName("toughasnails.api.temperature.IPlayerTemperatureModifier");
            var thirstHelper = Class.forName("toughasnails.api.thirst.ThirstHelper");
            // increment and decrement come from the level enum class, and each moves a level by
            // the count it is given.
            var increment = Class.forName("toughasnails.api.temperature.TemperatureLevel").getMethod("increment", int.class);
            var decrement = increment.getDeclaringClass().getMethod("decrement", int.class);

            var proxy = Proxy.newProxyInstance(modifier.getClassLoader(), new Class<?>[] { modifier },
                    (item, method, args) -> {
                        // Object methods on a proxy also go through the handler. Answering them
                        // here, by identity, keeps the proxy usable as a key or in registries.
                        if (method.getDeclaringClass() == Object.class) {
                            return switch (method.getName()) {
                                case "toString" -> "Cobblemon Field Survival TAN temperature modifier";
                                case "hashCode" -> System.identityHashCode(item);
                                case "equals" -> item == (args == null ? null : args[0]);
                                default -> null;
                            };
                        }
                        // For modify(player, level), the climate steps and the passive shift are
                        // added and the sum is clamped to [-2, 2]. For example, a climate amount
                        // of 12 gives 2 steps, plus a passive +1 makes 3, which is clamped to 2,
                        // so the result is increment(level, 2).
                        if (method.getName().equals("modify") && args != null && args.length == 2) {
                            var player = (Player) args[0];
                            var level = args[1];
                            int shift = Math.max(-2, Math.min(2, amountToSteps(combinedClimateAmount(
                                    CLIMATE_SHIFTS.get(player.getUUID())))
                                    + PASSIVE_SHIFTS.getOrDefault(player.getUUID(), 0)));
                            return shift > 0
                                    ? increment.invoke(level, shift)
                                    : shift < 0
                                            ? decrement.invoke(level, -shift)
                                            : level;
                        }
                        // Any other interface method returns its last argument unchanged, or null
                        // when it has no arguments.
                        return args == null ? null : args[args.length - 1];
                    });
            // The modifier is registered before the remaining lookups. Any lookup that fails after
            // this line still lands in the catch.
            helper.getMethod("registerPlayerTemperatureModifier", modifier).invoke(null, proxy);
            var thirstType = Class.forName("toughasnails.api.thirst.IThirst");
            return new Api(
                    helper.getMethod("getTemperatureForPlayer", Player.class),
                    thirstHelper.getMethod("getThirst", Player.class),
                    thirstType.getMethod("addThirst", int.class),
                    thirstType.getMethod("addHydration", float.class));
        } catch (Throwable error) {
            // A missing class or method ends up here. The integration stays off for the rest of
            // the process because API is final.
            System.err.println("[Cobblemon Field Survival] Tough As Nails is installed but its API is incompatible; vanilla fallbacks will be used: "
                    + error.getClass().getSimpleName() + ": " + error.getMessage());
            return null;
        }
    }

    private static void report(Throwable error) {
        if (runtimeFailureReported) {
            return;
        }
        runtimeFailureReported = true;
        System.err.println("[Cobblemon Field Survival] Tough As Nails integration failed at runtime: "
                + error.getClass().getSimpleName() + ": " + error.getMessage());
    }

    private record Api(Method getTemperatureForPlayer, Method getThirst, Method addThirst, Method addHydration) {
    }
}

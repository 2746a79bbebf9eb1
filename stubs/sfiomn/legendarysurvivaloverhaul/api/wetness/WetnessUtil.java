// Stand-in for Legendary Survival Overhaul: per-player wetness (0 to MAX).
package sfiomn.legendarysurvivaloverhaul.api.wetness;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.player.Player;

public final class WetnessUtil {
    public static final int MAX_WETNESS = 480;
    private static final Map<UUID, Integer> WETNESS = new ConcurrentHashMap<>();

    private WetnessUtil() {}

    // A negative amount dries the player.
    public static void addWetness(Player player, int amount) {
        WETNESS.put(player.getUUID(), Math.max(0, Math.min(MAX_WETNESS, getWetness(player) + amount)));
    }

    public static int getWetness(Player player) { return WETNESS.getOrDefault(player.getUUID(), 0); }
}

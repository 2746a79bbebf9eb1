/*
 * Caches team resolution per player, dimension and role for a few game ticks, with separate maps
 * for client and server levels. get tries the cache, otherwise calls the resolver, stores the
 * result with the current game time and reports slow resolutions; clear empties both maps.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class FieldEfficiencyCache {
    private static final FieldTeamResolver RESOLVER = new FieldTeamResolver();
    private static final Map<Key, Entry> LOCAL = new ConcurrentHashMap<>();
    private static final Map<Key, Entry> SERVER = new ConcurrentHashMap<>();

    private FieldEfficiencyCache() {
    }

    public static FieldTeamResult get(Player player, FieldRole role) {
        FieldProgressionConfig cfg = FieldProgressionConfig.get();
        long gameTime = player.level().getGameTime();
        Key key = new Key(player.getUUID(), player.level().dimension(), role);
        // Client calls first try the server's entry, because the static maps are shared when both
        // sides run in one JVM, so the client can reuse the authoritative result.
        if (player.level().isClientSide) {
            Entry authoritative = SERVER.get(key);
            if (fresh(authoritative, gameTime, cfg.fieldCacheTicks)) {
                return authoritative.result;
            }
        }
        // Each side writes only to its own map.
        Map<Key, Entry> map = player.level().isClientSide ? LOCAL : SERVER;
        Entry cached = map.get(key);
        if (fresh(cached, gameTime, cfg.fieldCacheTicks)) {
            return cached.result;
        }

        long started = PerformanceMonitor.start();
        FieldTeamResult calculated = RESOLVER.resolve(player, role, gameTime);
        map.put(key, new Entry(gameTime, calculated));
        PerformanceMonitor.warnIfSlow("field-cache/" + role.name().toLowerCase(), started);
        return calculated;
    }

    public static void clear() {
        LOCAL.clear();
        SERVER.clear();
    }

    private static boolean fresh(Entry entry, long now, int ttl) {
        if (entry == null) {
            return false;
        }
        // Fresh means 0 to max(1, ttl) ticks old: with ttl 0, an entry stored at 100 serves at 100
        // and 101 and is stale at 102. A negative age, where the clock is behind the stored time,
        // counts as stale.
        long age = now - entry.gameTime;
        return age >= 0 && age <= Math.max(1, ttl);
    }

    record Key(UUID playerUuid, ResourceKey<Level> dimension, FieldRole role) {
    }

    private record Entry(long gameTime, FieldTeamResult result) {
    }
}

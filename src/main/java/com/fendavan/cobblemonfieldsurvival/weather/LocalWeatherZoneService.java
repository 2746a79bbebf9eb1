/*
 * Tracks temporary stormcall and heat-wave zones on the server, each a square of chunks around a
 * centre in one dimension, and applies their effects to players every tick. Adding a zone first
 * removes overlapping zones of the other type, then stores the new zone and broadcasts it to
 * players in that dimension. Wherever zones overlap, the authoritative lookup picks one zone per
 * chunk by the strength of its temperature right now, and both the temperature queries and the
 * per-player effects use that zone. The tick method expires zones, resends remaining times, and
 * uses the set of previously affected players to clear effects from anyone who has left every
 * zone.
 */
package com.fendavan.cobblemonfieldsurvival.weather;

import com.fendavan.cobblemonfieldsurvival.integration.SurvivalNeeds;
import com.fendavan.cobblemonfieldsurvival.network.StormcallZonePayload;
import com.fendavan.cobblemonfieldsurvival.synergy.HeatWaveConfig;
import com.fendavan.cobblemonfieldsurvival.synergy.StormcallConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.network.PacketDistributor;

public final class LocalWeatherZoneService {
    public enum Type { STORMCALL, HEAT_WAVE }
    /**
     * A zone's temperature grows linearly from zero at startTick to maximumTemperature after
     * rampTicks. The zone is active while the tick is below endTick.
     */
    public record Zone(Type type, String dimension, BlockPos center, UUID owner, long startTick, long endTick, int chunkRadius, double maximumTemperature, int rampTicks, double dryingMultiplier) {
        /**
         * Stormcall zones use this form, with a drying multiplier of 1.0.
         */
        public Zone(Type type, String dimension, BlockPos center, UUID owner, long startTick, long endTick, int chunkRadius, double maximumTemperature, int rampTicks) { this(type, dimension, center, owner, startTick, endTick, chunkRadius, maximumTemperature, rampTicks, 1.0); }
        public boolean contains(ServerPlayer player) { return dimension.equals(player.level().dimension().location().toString()) && contains(new ChunkPos(player.blockPosition())); }
        /**
         * The area is a square measured in chunks: a radius of 2 covers the 5 by 5 chunks around
         * the centre chunk.
         */
        public boolean contains(ChunkPos here) { ChunkPos origin = new ChunkPos(center); return Math.abs(here.x - origin.x) <= chunkRadius && Math.abs(here.z - origin.z) <= chunkRadius; }
        /**
         * Ticks before startTick clamp to zero, and a ramp of 0 counts as 1. With a maximum of -4
         * and a ramp of 200, 100 ticks in gives -2.
         */
        public double temperature(long tick) { double ramp = Math.max(0.0, Math.min(1.0, (double)(tick - startTick) / Math.max(1, rampTicks))); return maximumTemperature * ramp; }
    }

    public static final LocalWeatherZoneService INSTANCE = new LocalWeatherZoneService();
    private final List<Zone> zones = new ArrayList<>();
    /**
     * Players affected on the previous tick, kept so the next tick can clear effects from players
     * no longer in any zone.
     */
    private final Set<UUID> previouslyAffected = new HashSet<>();

    private LocalWeatherZoneService() { }

    public void addStorm(ServerLevel level, BlockPos center, UUID owner, long tick, StormcallConfig config) {
        // Only zones of the other type are removed, so storms can stack with storms and heat waves
        // with heat waves.
        replaceOpposing(level, center, config.chunkRadius(), Type.STORMCALL);
        // A storm stores its cooling as the zone temperature, and a heat wave stores its heating
        // the same way.
        Zone zone = new Zone(Type.STORMCALL, dimension(level), center.immutable(), owner, tick, tick + config.durationTicks(), config.chunkRadius(), config.maximumCooling(), config.coolingRampTicks(), 1.0);
        zones.add(zone);
        sync(level.getServer(), zone, config.durationTicks());
    }

    public void addHeatWave(ServerLevel level, BlockPos center, UUID owner, long tick, HeatWaveConfig config, int chunkRadius) {
        replaceOpposing(level, center, chunkRadius, Type.HEAT_WAVE);
        Zone zone = new Zone(Type.HEAT_WAVE, dimension(level), center.immutable(), owner, tick, tick + config.durationTicks(), chunkRadius, config.maximumHeating(), config.heatingRampTicks(), config.dryingMultiplier());
        zones.add(zone);
        sync(level.getServer(), zone, config.durationTicks());
    }

    private void replaceOpposing(ServerLevel level, BlockPos center, int radius, Type incoming) {
        String dimension = dimension(level);
        List<Zone> removed = removeOpposing(zones, incoming, dimension, new ChunkPos(center), radius);
        // Removed zones are broadcast with 0 remaining ticks so clients stop showing them.
        for (Zone zone : removed) sync(level.getServer(), zone, 0);
    }

    static List<Zone> removeOpposing(List<Zone> zones, Type incoming, String dimension, ChunkPos at, int radius) {
        List<Zone> removed = zones.stream()
                .filter(zone -> zone.type != incoming && zone.dimension.equals(dimension) && overlaps(zone, at, radius))
                .toList();
        zones.removeAll(removed);
        return removed;
    }

    /**
     * Two squares overlap when their centre chunks are within the sum of both radii on each axis.
     * With radii 2 and 3, centres 5 chunks apart overlap and centres 6 apart do not.
     */
    static boolean overlaps(Zone zone, ChunkPos at, int radius) {
        ChunkPos origin = new ChunkPos(zone.center);
        return Math.abs(origin.x - at.x) <= zone.chunkRadius + radius
                && Math.abs(origin.z - at.z) <= zone.chunkRadius + radius;
    }

    public double temperatureModifier(ServerLevel level, BlockPos pos, long tick) {
        Zone zone = authoritative(dimension(level), new ChunkPos(pos), tick);
        return zone == null ? 0.0 : zone.temperature(tick);
    }

    /** Multiple storms cool rather than cancel one another; the strongest remains effective. */
    public static double strongestCooling(List<Zone> zones, String dimension, ChunkPos here, long tick) {
        double strongest = 0.0;
        for (Zone zone : zones) {
            if (zone.type == Type.STORMCALL
                    && zone.dimension.equals(dimension)
                    && tick < zone.endTick
                    && zone.contains(here)) {
                strongest = Math.min(strongest, zone.temperature(tick));
            }
        }
        return strongest;
    }

    /**
     * Precipitation stops only when a heat wave is the authoritative zone, so a stronger storm
     * over the same chunk keeps it falling.
     */
    public boolean suppressesPrecipitation(ServerLevel level, BlockPos pos, long tick) {
        Zone zone = authoritative(dimension(level), new ChunkPos(pos), tick);
        return zone != null && zone.type == Type.HEAT_WAVE;
    }

    private Zone authoritative(String dimension, ChunkPos at, long tick) {
        return authoritative(zones, dimension, at, tick);
    }

    /** The zone with the stronger effective temperature is authoritative; ties go to the newer zone. */
    static Zone authoritative(List<Zone> zones, String dimension, ChunkPos at, long tick) {
        Zone result = null;
        for (Zone zone : zones) {
            if (!zone.dimension.equals(dimension) || tick >= zone.endTick || !zone.contains(at)) continue;
            if (result == null || stronger(zone, result, tick)) result = zone;
        }
        return result;
    }

    private static boolean stronger(Zone candidate, Zone current, long tick) {
        double candidateStrength = Math.abs(candidate.temperature(tick));
        double currentStrength = Math.abs(current.temperature(tick));
        // The && binds tighter than ||, so the newer start only breaks exact ties in strength.
        return candidateStrength > currentStrength || candidateStrength == currentStrength && candidate.startTick > current.startTick;
    }

    static double temperatureModifier(List<Zone> zones, String dimension, ChunkPos at, long tick) {
        Zone zone = authoritative(zones, dimension, at, tick);
        return zone == null ? 0.0 : zone.temperature(tick);
    }

    /**
     * Unlike the instance method, this is true whenever any active heat wave covers the chunk,
     * even if a stronger storm is authoritative.
     */
    static boolean suppressesPrecipitation(List<Zone> zones, String dimension, ChunkPos at, long tick) {
        return zones.stream().anyMatch(zone -> zone.type == Type.HEAT_WAVE
                && zone.dimension.equals(dimension)
                && tick < zone.endTick
                && zone.contains(at));
    }

    public void tick(MinecraftServer server, long tick, StormcallConfig storm, HeatWaveConfig heat) {
        // Expired zones are removed and announced before the effects run, so no player is affected
        // by a finished zone.
        List<Zone> expired = zones.stream().filter(zone -> tick >= zone.endTick).toList();
        zones.removeAll(expired);
        for (Zone zone : expired) sync(server, zone, 0);
        // Every 100 ticks each live zone is resent with its remaining time so clients stay in
        // step.
        if (tick % 100L == 0L) zones.forEach(zone -> sync(server, zone, (int) Math.max(0L, zone.endTick - tick)));
        Set<UUID> affected = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Zone zone = authoritative(dimension(player.serverLevel()), player.chunkPosition(), tick);
            if (zone == null) continue;
            affected.add(player.getUUID());
            if (zone.type == Type.STORMCALL) {
                // The opposite effect is cleared first, so a player moving from a heat wave into a
                // storm keeps no stale heating.
                SurvivalNeeds.clearHeatWaveHeating(player);
                SurvivalNeeds.setStormcallCooling(player, zone.temperature(tick));
                boolean exposed = player.serverLevel().canSeeSky(player.blockPosition());
                // Wetness is added once a second, and only where the player's position can see the
                // sky.
                if (exposed && tick % 20L == 0L) SurvivalNeeds.addWetness(player, storm.wetnessPerSecond());
                if (tick % 10L == 0L) {
                    for (int i = 0; i < 4; i++) {
                        // Four random columns within 8 blocks on each axis, every 10 ticks. Rain
                        // is drawn only in columns whose chunk lies inside the zone, so particles
                        // stop at its edge.
                        int x = player.blockPosition().getX() + player.getRandom().nextInt(17) - 8;
                        int z = player.blockPosition().getZ() + player.getRandom().nextInt(17) - 8;
                        if (zone.contains(new ChunkPos(new BlockPos(x, 0, z)))) {
                            int y = player.serverLevel().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                            player.serverLevel().sendParticles(player, ParticleTypes.RAIN, true, x + .5, y + .02, z + .5, 1, .35, 0, .35, 0);
                        }
                    }
                }
                if (tick % 100L == 0L) player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.WEATHER_RAIN, SoundSource.WEATHER, .35f, 1f);
            } else {
                SurvivalNeeds.clearStormcallCooling(player);
                SurvivalNeeds.setHeatWaveHeating(player, zone.temperature(tick));
                if (tick % 20L == 0L) {
                    // The drying amount is the multiplier rounded, with at least 1: 2.6 dries 3,
                    // 0.3 dries 1.
                    SurvivalNeeds.dryWetness(player, Math.max(1, (int) Math.round(zone.dryingMultiplier)));
                    for (int i = 0; i < 3; i++) {
                        // Ash is drawn in three random columns within 6 blocks, once a second,
                        // again only where the chunk is in the zone.
                        double x = player.getX() + player.getRandom().nextDouble() * 12 - 6, z = player.getZ() + player.getRandom().nextDouble() * 12 - 6;
                        int ground = player.serverLevel().getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z));
                        if (zone.contains(new ChunkPos(new BlockPos((int) Math.floor(x), ground, (int) Math.floor(z)))))
                            player.serverLevel().sendParticles(player, ParticleTypes.ASH, true, x, ground + .25 + player.getRandom().nextDouble() * 2, z, 1, .15, .35, .15, .005);
                    }
                    player.serverLevel().sendParticles(player, ParticleTypes.SMALL_FLAME, true, player.getX(), player.getY() + .3, player.getZ(), 1, 3, .5, 3, .005);
                }
            }
        }
        // Players who were affected last tick but not this one lose both effects. Players no
        // longer online are skipped.
        for (UUID id : new HashSet<>(previouslyAffected)) {
            if (affected.contains(id)) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) { SurvivalNeeds.clearStormcallCooling(player); SurvivalNeeds.clearHeatWaveHeating(player); }
        }
        previouslyAffected.clear();
        previouslyAffected.addAll(affected);
    }

    public List<Zone> snapshot() { return List.copyOf(zones); }
    private static String dimension(ServerLevel level) { return level.dimension().location().toString(); }

    /** Sends the zones in the player's dimension to that client. */
    public void syncTo(ServerPlayer player, long tick) {
        if (player == null) return;
        String playerDimension = dimension(player.serverLevel());
        for (Zone zone : zones) {
            if (zone.dimension.equals(playerDimension))
                send(player, zone, (int) Math.max(0L, zone.endTick - tick));
        }
    }

    private static void sync(MinecraftServer server, Zone zone, int remaining) {
        // The client key is built from dimension, owner and start tick, so resends and removals of
        // a zone reach the same client entry.
        String key = zone.dimension + "|" + zone.owner + "|" + zone.startTick;
        StormcallZonePayload payload = new StormcallZonePayload(key, zone.type.name(), zone.dimension,
                zone.center.getX(), zone.center.getY(), zone.center.getZ(), zone.chunkRadius, remaining);
        for (ServerPlayer player : server.getPlayerList().getPlayers())
            if (dimension(player.serverLevel()).equals(zone.dimension))
                PacketDistributor.sendToPlayer(player, payload);
    }

    private static void send(ServerPlayer player, Zone zone, int remaining) {
        String key = zone.dimension + "|" + zone.owner + "|" + zone.startTick;
        PacketDistributor.sendToPlayer(player, new StormcallZonePayload(key, zone.type.name(),
                zone.dimension, zone.center.getX(), zone.center.getY(), zone.center.getZ(),
                zone.chunkRadius, remaining));
    }

    /**
     * Effects are cleared from players affected on the last tick before the zones are dropped.
     * Clients are not sent any removal messages.
     */
    public void clear(MinecraftServer server) {
        for (UUID id : previouslyAffected) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) { SurvivalNeeds.clearStormcallCooling(player); SurvivalNeeds.clearHeatWaveHeating(player); }
        }
        zones.clear(); previouslyAffected.clear();
    }
}

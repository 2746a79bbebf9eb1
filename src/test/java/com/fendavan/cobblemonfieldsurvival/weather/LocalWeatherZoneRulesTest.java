/*
 * Checks Stormcall and Heat Wave zones: which chunks a zone covers, how its temperature ramps up,
 * when it stops acting, which zone rules a chunk, how overlapping storms combine, and which
 * existing zones a new zone removes. The zone helper centres each zone in the middle of chunk
 * (chunkX, 0) and uses a fixed ramp of 200 ticks. Service methods take the zone list, dimension,
 * chunk and tick as plain arguments.
 */
package com.fendavan.cobblemonfieldsurvival.weather;

import com.fendavan.cobblemonfieldsurvival.weather.LocalWeatherZoneService.Type;
import com.fendavan.cobblemonfieldsurvival.weather.LocalWeatherZoneService.Zone;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Stormcall and Heat Wave zones: their chunk bounds, ramp, expiry, overlap and which one rules a chunk. */
class LocalWeatherZoneRulesTest {
    private static final String OVERWORLD = "minecraft:overworld", NETHER = "minecraft:the_nether";
    private static final ChunkPos ORIGIN = new ChunkPos(0, 0);

    private static Zone zone(Type type, String dimension, int chunkX, long start, long end, int radius, double maximum) {
        // The last argument, 200, is the ramp length, as the ramp test's -2.5 at tick 150 shows.
        return new Zone(type, dimension, new BlockPos(chunkX * 16 + 8, 64, 8), UUID.randomUUID(), start, end, radius, maximum, 200);
    }

    @Test
    void aZoneCoversASquareOfChunksAroundItsCentre() {
        Zone storm = zone(Type.STORMCALL, OVERWORLD, 0, 0, 1000, 2, -10);
        // Radius 2 makes a 5×5 square: (2, -2) is a corner, while (3, 0) and (0, -3) lie one chunk
        // outside it.
        assertTrue(storm.contains(new ChunkPos(2, -2)));
        assertFalse(storm.contains(new ChunkPos(3, 0)));
        assertFalse(storm.contains(new ChunkPos(0, -3)));
    }

    @Test
    void temperatureRampsLinearlyFromTheStart() {
        Zone storm = zone(Type.STORMCALL, OVERWORLD, 0, 100, 1000, 2, -10);
        // Before its start tick the zone gives 0. At 150 it is 50/200 of the way to -10, i.e.
        // -2.5, and by 900 it has reached the full -10.
        assertEquals(0.0, storm.temperature(50), 1e-9);
        assertEquals(-2.5, storm.temperature(150));
        assertEquals(-10.0, storm.temperature(900));
        // A ramp of 0 gives the full 8 from the first tick.
        Zone instant = new Zone(Type.HEAT_WAVE, OVERWORLD, BlockPos.ZERO, UUID.randomUUID(), 0, 100, 1, 8, 0);
        assertEquals(8.0, instant.temperature(1));
    }

    @Test
    void aZoneStopsActingOnItsEndTick() {
        Zone heat = zone(Type.HEAT_WAVE, OVERWORLD, 0, 0, 500, 2, 8);
        List<Zone> zones = List.of(heat);
        // The end tick is exclusive: the zone is active at 499 and gone at 500. A zone in another
        // dimension never applies.
        assertSame(heat, LocalWeatherZoneService.authoritative(zones, OVERWORLD, ORIGIN, 499));
        assertNull(LocalWeatherZoneService.authoritative(zones, OVERWORLD, ORIGIN, 500));
        assertFalse(LocalWeatherZoneService.suppressesPrecipitation(zones, OVERWORLD, ORIGIN, 500));
        assertNull(LocalWeatherZoneService.authoritative(zones, NETHER, ORIGIN, 10));
    }

    @Test
    void theStrongerZoneRulesAChunkAndTiesGoToTheNewer() {
        Zone storm = zone(Type.STORMCALL, OVERWORLD, 0, 0, 5000, 2, -10);
        Zone heat = zone(Type.HEAT_WAVE, OVERWORLD, 0, 0, 5000, 2, 6);
        // The storm's -10 outweighs the heat's 6. At tick 1000 both zones are past their ramps, so
        // the newer heat wave (start 10) ties the storm at strength 10 and wins as the later one.
        assertSame(storm, LocalWeatherZoneService.authoritative(List.of(heat, storm), OVERWORLD, ORIGIN, 1000));
        Zone newer = zone(Type.HEAT_WAVE, OVERWORLD, 0, 10, 5000, 2, 10);
        assertSame(newer, LocalWeatherZoneService.authoritative(List.of(storm, newer), OVERWORLD, ORIGIN, 1000));
        // Any live heat wave over the chunk keeps rain off, even under a stronger storm.
        assertTrue(LocalWeatherZoneService.suppressesPrecipitation(List.of(storm, heat), OVERWORLD, ORIGIN, 1000));
    }

    @Test
    void overlappingStormsCoolByTheStrongestNotTheSum() {
        List<Zone> storms = List.of(zone(Type.STORMCALL, OVERWORLD, 0, 0, 5000, 2, -4),
                zone(Type.STORMCALL, OVERWORLD, 1, 0, 5000, 2, -9),
                zone(Type.HEAT_WAVE, OVERWORLD, 0, 0, 5000, 2, 12));
        // Both storms cover the origin (chunks 0 and 1, radius 2), so the result is -9 rather than
        // the sum -13; the heat wave takes no part in cooling.
        assertEquals(-9.0, LocalWeatherZoneService.strongestCooling(storms, OVERWORLD, ORIGIN, 1000));
    }

    @Test
    void aNewZoneRemovesOnlyOverlappingZonesOfTheOppositeType() {
        // A new Stormcall at the origin with radius 3 covers chunks -3..3. near (chunks 3..7)
        // overlaps it at chunk 3, while far (4..8) does not overlap.
        Zone near = zone(Type.HEAT_WAVE, OVERWORLD, 5, 0, 5000, 2, 8);
        Zone far = zone(Type.HEAT_WAVE, OVERWORLD, 6, 0, 5000, 2, 8);
        Zone otherDimension = zone(Type.HEAT_WAVE, NETHER, 0, 0, 5000, 2, 8);
        Zone sameType = zone(Type.STORMCALL, OVERWORLD, 0, 0, 5000, 2, -8);
        // removeOpposing changes this list in place and returns the zones it took out, so the list
        // must be mutable.
        List<Zone> zones = new ArrayList<>(List.of(near, far, otherDimension, sameType));
        List<Zone> removed = LocalWeatherZoneService.removeOpposing(zones, Type.STORMCALL, OVERWORLD, ORIGIN, 3);
        assertEquals(List.of(near), removed);
        assertEquals(List.of(far, otherDimension, sameType), zones);
    }
}

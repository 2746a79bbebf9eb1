// Stand-in for Minecraft: the generator of a level; here it only knows where the host placed structures.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.Structure;

public class ChunkGenerator {
    private final Map<BlockPos, Holder<Structure>> structures = new LinkedHashMap<>();
    private final Map<BlockPos, Boolean> explored = new LinkedHashMap<>();

    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> wanted, BlockPos origin, int radiusChunks, boolean skipExplored) {
        Pair<BlockPos, Holder<Structure>> best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Map.Entry<BlockPos, Holder<Structure>> entry : structures.entrySet()) {
            BlockPos pos = entry.getKey();
            if (!wanted.contains(entry.getValue())) continue;
            if (skipExplored && explored.getOrDefault(pos, false)) continue;
            int dx = (pos.getX() >> 4) - (origin.getX() >> 4);
            int dz = (pos.getZ() >> 4) - (origin.getZ() >> 4);
            if (Math.max(Math.abs(dx), Math.abs(dz)) > radiusChunks) continue;
            double distance = pos.distSqr(origin);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = Pair.of(pos, entry.getValue());
            }
        }
        return best;
    }
}

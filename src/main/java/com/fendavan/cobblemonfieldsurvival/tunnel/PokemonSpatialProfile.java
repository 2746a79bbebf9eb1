package com.fendavan.cobblemonfieldsurvival.tunnel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * Snapshot of a worker's body for ore mining: its bounding box and size in blocks. Stand tests use
 * a body no wider than the excavation, the space the job itself digs.
 */
public record PokemonSpatialProfile(AABB box, double width, double height, int excavationWidth) {
    public static PokemonSpatialProfile capture(Entity entity, int excavationWidth) {
        return new PokemonSpatialProfile(entity.getBoundingBox(), entity.getBbWidth(), entity.getBbHeight(),
                Math.max(1, excavationWidth));
    }

    public int occupiedWidthBlocks() { return Math.max(1, (int) Math.ceil(width)); }

    public int occupiedHeightBlocks() { return Math.max(1, (int) Math.ceil(height)); }

    /** Distance from the body's surface to the nearest point of the block; 0 when they touch. */
    public double distanceToBlock(BlockPos pos) {
        double dx = Math.max(0.0, Math.max(box.minX - (pos.getX() + 1), pos.getX() - box.maxX));
        double dy = Math.max(0.0, Math.max(box.minY - (pos.getY() + 1), pos.getY() - box.maxY));
        double dz = Math.max(0.0, Math.max(box.minZ - (pos.getZ() + 1), pos.getZ() - box.maxZ));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** The body, standing centred on the stand block, collides with nothing. */
    public boolean canOccupy(ServerLevel level, Entity entity, BlockPos stand) {
        return level.noCollision(entity, bodyAt(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5));
    }

    /** The body can move in a straight line from where it stands to the stand, in half-block steps. */
    public boolean hasStraightClearance(ServerLevel level, Entity entity, BlockPos stand) {
        double fromX = entity.getX(), fromY = entity.getY(), fromZ = entity.getZ();
        double dx = stand.getX() + 0.5 - fromX, dy = stand.getY() - fromY, dz = stand.getZ() + 0.5 - fromZ;
        int steps = Math.max(1, (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) / 0.5));
        for (int step = 1; step <= steps; step++) {
            double f = (double) step / steps;
            if (!level.noCollision(entity, bodyAt(fromX + dx * f, fromY + dy * f, fromZ + dz * f))) return false;
        }
        return true;
    }

    private AABB bodyAt(double x, double y, double z) {
        double half = Math.min(width, excavationWidth) / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + height, z + half);
    }
}

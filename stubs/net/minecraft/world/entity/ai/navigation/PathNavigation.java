// Stand-in for Minecraft: finds a walkable block path for a mob and moves it a bounded step along it each tick.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Finds a path by breadth-first search over standable blocks and walks the mob along it. Minecraft
 * searches with a node evaluator and steers through the mob's move control; this stub instead sets
 * the mob's position directly each tick. It gives no-gravity mobs a straight path with no block
 * checks. For an entity passed to moveTo, it keeps re-pathing whenever that entity is more than a
 * block from where it was, checked every tenth tick.
 */
public class PathNavigation {
    private static final int MAX_VISITED = 6000;

    protected final Mob mob;
    protected final Level level;
    private Path path;
    private double speedModifier;
    private Entity followed;
    private BlockPos followedAt;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public boolean isDone() { return path == null || path.isDone(); }

    public void stop() {
        path = null;
        followed = null;
        followedAt = null;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(BlockPos.containing(x, y, z), 1), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        Path found = createPath(entity.blockPosition(), 1);
        boolean started = moveTo(found, speed);
        if (started) {
            followed = entity;
            followedAt = entity.blockPosition();
        }
        return started;
    }

    public boolean moveTo(Path newPath, double speed) {
        followed = null;
        followedAt = null;
        if (newPath == null || newPath.getNodeCount() == 0) {
            path = null;
            return false;
        }
        path = newPath;
        speedModifier = speed;
        skipReachedNodes();
        return true;
    }

    // Breadth-first search over standable blocks (one block up or down per step) within the follow range.
    public Path createPath(BlockPos target, int accuracy) {
        BlockPos start = mob.blockPosition();
        double range = mob.getAttributeValue(Attributes.FOLLOW_RANGE) + 16.0D;
        if (start.distSqr(target) > range * range) return null;
        if (mob.isNoGravity()) return straightPath(start, target);
        Map<BlockPos, BlockPos> cameFrom = new HashMap<>();
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        cameFrom.put(start, start);
        open.add(start);
        BlockPos best = start;
        double bestDistance = start.distSqr(target);
        double accuracySq = (double) accuracy * accuracy;
        boolean reached = bestDistance <= accuracySq;
        while (!open.isEmpty() && !reached && cameFrom.size() < MAX_VISITED) {
            BlockPos current = open.poll();
            for (int[] step : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                for (int dy = 1; dy >= -1; dy--) {
                    BlockPos next = current.offset(step[0], dy, step[1]);
                    if (cameFrom.containsKey(next) || next.distSqr(start) > range * range) continue;
                    if (!canStandAt(next) || (dy > 0 && !passable(current.above(2)))) continue;
                    cameFrom.put(next, current);
                    open.add(next);
                    double distance = next.distSqr(target);
                    if (distance < bestDistance) {
                        best = next;
                        bestDistance = distance;
                    }
                    if (distance <= accuracySq) reached = true;
                    break;
                }
            }
        }
        List<Node> nodes = new ArrayList<>();
        for (BlockPos pos = best; ; pos = cameFrom.get(pos)) {
            nodes.add(0, new Node(pos.getX(), pos.getY(), pos.getZ()));
            if (pos.equals(start)) break;
        }
        return new Path(nodes, target, reached);
    }

    private Path straightPath(BlockPos start, BlockPos target) {
        List<Node> nodes = new ArrayList<>();
        int steps = (int) Math.ceil(Math.sqrt(start.distSqr(target)));
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 1.0D : (double) i / steps;
            nodes.add(new Node((int) Math.round(start.getX() + (target.getX() - start.getX()) * t),
                    (int) Math.round(start.getY() + (target.getY() - start.getY()) * t),
                    (int) Math.round(start.getZ() + (target.getZ() - start.getZ()) * t)));
        }
        return new Path(nodes, target, true);
    }

    protected boolean canStandAt(BlockPos pos) {
        if (!passable(pos) || !passable(pos.above())) return false;
        return isWater(pos) || !passable(pos.below());
    }

    protected boolean passable(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.isAir() || state.getCollisionShape(level, pos).isEmpty();
    }

    private boolean isWater(BlockPos pos) { return level.getBlockState(pos).is(Blocks.WATER); }

    private void skipReachedNodes() {
        while (path != null && !path.isDone() && closeTo(path.getNextNode())) path.advance();
    }

    private boolean closeTo(Node node) {
        double dx = node.x + 0.5D - mob.getX();
        double dz = node.z + 0.5D - mob.getZ();
        return dx * dx + dz * dz < 0.25D && Math.abs(node.y - mob.getY()) < 1.0D;
    }

    // One navigation step: re-path toward a followed entity that moved, then walk toward the next node.
    public void tick() {
        if (followed != null && !followed.isRemoved() && followedAt != null
                && followed.blockPosition().distSqr(followedAt) > 1.0D && mob.tickCount % 10 == 0) {
            Entity target = followed;
            double speed = speedModifier;
            moveTo(target, speed);
        }
        skipReachedNodes();
        if (isDone()) return;
        Node node = path.getNextNode();
        double tx = node.x + 0.5D;
        double tz = node.z + 0.5D;
        double dx = tx - mob.getX();
        double dz = tz - mob.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        double step = Math.min(1.0D, mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier);
        double y = node.y > mob.getY() || mob.isNoGravity() ? node.y : mob.getY();
        if (distance <= step) {
            mob.setPos(tx, y, tz);
        } else {
            mob.setPos(mob.getX() + dx / distance * step, y, mob.getZ() + dz / distance * step);
        }
        if (distance > 1.0E-4D) {
            float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
            mob.setYRot(yaw);
            mob.setYBodyRot(yaw);
        }
        skipReachedNodes();
    }
}

// Stand-in for Minecraft: one block step of a path.
package net.minecraft.world.level.pathfinder;

public class Node {
    public final int x;
    public final int y;
    public final int z;

    public Node(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public boolean equals(Object o) { return o instanceof Node n && n.x == x && n.y == y && n.z == z; }

    @Override
    public int hashCode() { return (x * 31 + y) * 31 + z; }

    @Override
    public String toString() { return "Node{" + x + ", " + y + ", " + z + "}"; }
}

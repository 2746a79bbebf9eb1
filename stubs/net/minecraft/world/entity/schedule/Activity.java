// Stand-in for Minecraft: a named brain activity.
package net.minecraft.world.entity.schedule;

public class Activity {
    /**
     * Unlike Minecraft, these constants are not entered in a registry.
     */
    public static final Activity CORE = new Activity("core");
    public static final Activity IDLE = new Activity("idle");
    public static final Activity REST = new Activity("rest");
    public static final Activity FIGHT = new Activity("fight");

    private final String name;

    public Activity(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}

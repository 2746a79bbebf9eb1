// Stand-in for Minecraft client: the partial tick of the frame being rendered.
package net.minecraft.client;

public class DeltaTracker {
    private final float partialTick;
    private final boolean paused;

    public DeltaTracker(float partialTick, boolean paused) {
        this.partialTick = partialTick;
        this.paused = paused;
    }

    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return paused && runsNormally ? 1.0F : partialTick;
    }
}

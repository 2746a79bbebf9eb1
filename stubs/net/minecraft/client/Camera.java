// Stand-in for Minecraft client: the camera placed at an entity's eyes.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Entity entity;
    private Vec3 position = Vec3.ZERO;

    public void setup(Entity entity, float partialTick) {
        this.entity = entity;
        if (entity != null) position = entity.getEyePosition(partialTick);
    }

    public Vec3 getPosition() { return position; }
}

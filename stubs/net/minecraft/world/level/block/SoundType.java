// Stand-in for Minecraft: the sounds a block makes.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public class SoundType {
    public static final SoundType STONE = of("stone");
    public static final SoundType WOOD = of("wood");
    public static final SoundType GRASS = of("grass");
    public static final SoundType GRAVEL = of("gravel");
    public static final SoundType SAND = of("sand");
    public static final SoundType SNOW = of("snow");
    public static final SoundType WOOL = of("wool");
    public static final SoundType GLASS = of("glass");
    public static final SoundType SWEET_BERRY_BUSH = of("sweet_berry_bush");
    public static final SoundType CROP = of("crop");
    public static final SoundType AMETHYST = of("amethyst_block");
    public static final SoundType EMPTY = of("empty");

    private final SoundEvent breakSound;
    private final SoundEvent hitSound;
    private final SoundEvent placeSound;

    /**
     * This stub holds only break, hit and place sounds. Minecraft's SoundType also has step and
     * fall sounds plus volume and pitch.
     */
    public SoundType(SoundEvent breakSound, SoundEvent hitSound, SoundEvent placeSound) {
        this.breakSound = breakSound;
        this.hitSound = hitSound;
        this.placeSound = placeSound;
    }

    private static SoundType of(String name) {
        return new SoundType(event("block." + name + ".break"), event("block." + name + ".hit"), event("block." + name + ".place"));
    }

    private static SoundEvent event(String path) {
        SoundEvents.GENERIC_EAT.getClass();
        ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
        return BuiltInRegistries.SOUND_EVENT.getOptional(id).orElseGet(() -> SoundEvent.createVariableRangeEvent(id));
    }

    public SoundEvent getBreakSound() { return breakSound; }
    public SoundEvent getHitSound() { return hitSound; }
}

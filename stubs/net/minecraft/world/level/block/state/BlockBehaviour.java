// Stand-in for Minecraft: the block settings (collision, loot, ticking, hardness, sound).
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;
import java.util.function.Function;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() { return properties; }

    protected static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) {
        return new MapCodec<>(fields -> factory.apply((Properties) fields));
    }

    public static class Properties {
        boolean hasCollision = true;
        boolean lootless;
        boolean randomTicks;
        boolean replaceable;
        boolean air;
        boolean fullBlock = true;
        float destroyTime;
        float explosionResistance;
        int lightEmission;
        SoundType soundType = SoundType.STONE;

        public static Properties of() { return new Properties(); }

        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties source = block.properties, copy = new Properties();
            copy.hasCollision = source.hasCollision;
            copy.lootless = source.lootless;
            copy.randomTicks = source.randomTicks;
            copy.replaceable = source.replaceable;
            copy.air = source.air;
            copy.fullBlock = source.fullBlock;
            copy.destroyTime = source.destroyTime;
            copy.explosionResistance = source.explosionResistance;
            copy.lightEmission = source.lightEmission;
            copy.soundType = source.soundType;
            return copy;
        }

        public Properties noCollission() { hasCollision = false; fullBlock = false; return this; }
        public Properties noLootTable() { lootless = true; return this; }
        public Properties randomTicks() { randomTicks = true; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties air() { air = true; return this; }
        public Properties noOcclusion() { fullBlock = false; return this; }
        public Properties instabreak() { return strength(0.0F); }
        public Properties strength(float strength) { return strength(strength, strength); }
        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }
        public Properties lightLevel(int level) { lightEmission = level; return this; }
        public Properties sound(SoundType soundType) { this.soundType = soundType; return this; }

        public boolean hasCollision() { return hasCollision; }
        public boolean isLootless() { return lootless; }
        public boolean isRandomlyTicking() { return randomTicks; }
        public boolean isReplaceable() { return replaceable; }
        public boolean isAir() { return air; }
        public boolean isFullBlock() { return fullBlock; }
        public float destroyTime() { return destroyTime; }
        public SoundType soundType() { return soundType; }
    }
}

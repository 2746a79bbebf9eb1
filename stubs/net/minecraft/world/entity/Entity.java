// Stand-in for Minecraft: the base entity (position, motion, box, flags, persistent data, ticking).
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID = new EntityDataAccessor<>(0);
    private static final int FLAG_ON_FIRE = 0;
    private static final int FLAG_SHIFT = 1;
    private static final int FLAG_SPRINTING = 3;
    private static final int FLAG_INVISIBLE = 5;
    private static final int FLAG_GLOWING = 6;
    private static final int FLAG_FALL_FLYING = 7;

    private final EntityType<?> type;
    private Level level;
    private final int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    public float yHeadRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    public float fallDistance;
    public boolean hasImpulse;
    public boolean hurtMarked;
    public int tickCount;
    private boolean onGround;
    private int remainingFireTicks;
    private int ticksFrozen;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean glowingTag;
    private boolean removed;
    private Component customName;
    private CompoundTag persistentData;
    private Entity vehicle;
    protected final SynchedEntityData entityData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.entityData = new SynchedEntityData();
        entityData.define(DATA_SHARED_FLAGS_ID, (byte) 0);
    }

    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    /**
     * Vanilla entities keep a random source of their own, while this stub hands out the level's
     * shared one.
     */
    public RandomSource getRandom() { return level.getRandom(); }
    public SynchedEntityData getEntityData() { return entityData; }
    public net.minecraft.core.RegistryAccess registryAccess() { return level.registryAccess(); }
    public DamageSources damageSources() { return new DamageSources(); }

    // Position and rotation.
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition()); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); setYRot(yRot); setXRot(xRot); }
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); fallDistance = 0; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    /**
     * Pitch is clamped to -90..90 here on every set, while vanilla stores the value unclamped.
     */
    public void setXRot(float xRot) { this.xRot = Math.max(-90F, Math.min(90F, xRot)); }
    public float getYHeadRot() { return yHeadRot; }
    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }
    public Direction getDirection() { return Direction.fromYRot(yRot); }
    public float getEyeHeight() { return type.getHeight() * 0.85F; }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    /**
     * Partial ticks are ignored, so this always gives the current eye position, whereas vanilla
     * interpolates from the previous tick's position.
     */
    public Vec3 getEyePosition(float partialTicks) { return getEyePosition(); }

    public Vec3 getViewVector(float partialTicks) { return calculateViewVector(xRot, yRot); }
    public Vec3 getLookAngle() { return getViewVector(1.0F); }

    protected static Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cosPitch = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position();
        double dx = target.x - from.x;
        double dy = target.y - from.y;
        double dz = target.z - from.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        setXRot((float) -Math.toDegrees(Math.atan2(dy, horizontal)));
        setYRot(wrapDegrees((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F));
        setYHeadRot(getYRot());
    }

    protected static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    // Distances and box.
    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0D;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = x - ox;
        double dy = y - oy;
        double dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.x, other.y, other.z); }
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    // Motion.
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double mx, double my, double mz) { setDeltaMovement(new Vec3(mx, my, mz)); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public void resetFallDistance() { fallDistance = 0.0F; }

    // Surroundings read from the level's blocks.
    public boolean isInWater() { return isWaterAt(BlockPos.containing(x, y + 0.1D, z)); }
    public boolean isUnderWater() { return isWaterAt(BlockPos.containing(x, getEyeY(), z)); }
    public boolean isInWaterOrBubble() { return isInWater(); }
    public boolean isInWaterOrRain() { return isInWater() || level.isRainingAt(blockPosition()); }
    public boolean isInWaterRainOrBubble() { return isInWaterOrRain(); }

    private boolean isWaterAt(BlockPos pos) {
        return level != null && level.getBlockState(pos).is(Blocks.WATER);
    }

    // Fire and frost.
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }
    public void clearFire() { remainingFireTicks = 0; }
    public boolean isOnFire() { return remainingFireTicks > 0 || getSharedFlag(FLAG_ON_FIRE); }
    public boolean fireImmune() { return type.fireImmune(); }
    public void setTicksFrozen(int ticks) { this.ticksFrozen = ticks; }

    // Shared flags kept in the synched data, as the client would see them.
    protected boolean getSharedFlag(int bit) {
        return (entityData.get(DATA_SHARED_FLAGS_ID) & (1 << bit)) != 0;
    }

    protected void setSharedFlag(int bit, boolean value) {
        byte flags = entityData.get(DATA_SHARED_FLAGS_ID);
        entityData.set(DATA_SHARED_FLAGS_ID, (byte) (value ? flags | (1 << bit) : flags & ~(1 << bit)));
    }

    public boolean isShiftKeyDown() { return getSharedFlag(FLAG_SHIFT); }
    public void setShiftKeyDown(boolean value) { setSharedFlag(FLAG_SHIFT, value); }
    public boolean isSprinting() { return getSharedFlag(FLAG_SPRINTING); }
    public boolean isInvisible() { return getSharedFlag(FLAG_INVISIBLE); }
    public void setInvisible(boolean value) { setSharedFlag(FLAG_INVISIBLE, value); }
    public boolean isFallFlying() { return getSharedFlag(FLAG_FALL_FLYING); }
    public boolean hasGlowingTag() { return glowingTag; }
    public void setGlowingTag(boolean value) { glowingTag = value; setSharedFlag(FLAG_GLOWING, value); }
    public boolean isCurrentlyGlowing() { return getSharedFlag(FLAG_GLOWING); }

    // Names.
    public Component getName() { return customName != null ? customName : getTypeName(); }
    public Component getTypeName() { return type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public Component getCustomName() { return customName; }
    public String getScoreboardName() { return uuid.toString(); }
    public void sendSystemMessage(Component message) { }

    // State.
    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    public void discard() { removed = true; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isPickable() { return false; }
    public boolean isSpectator() { return false; }
    public boolean isPassenger() { return vehicle != null; }
    /**
     * With no teams, vanilla returns false even for the entity itself; this stub treats the entity
     * itself as its only ally.
     */
    public boolean isAlliedTo(Entity other) { return other == this; }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public boolean hurt(DamageSource source, float amount) { return false; }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        level.playSound(null, x, y, z, sound, getSoundSource(), volume, pitch);
    }

    public net.minecraft.sounds.SoundSource getSoundSource() { return net.minecraft.sounds.SoundSource.NEUTRAL; }

    public ItemEntity spawnAtLocation(ItemStack stack) { return spawnAtLocation(stack, 0.0F); }

    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide) return null;
        ItemEntity item = new ItemEntity(level, x, y + yOffset, z, stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    // Ticking: count, fire, gravity and motion against the level's blocks.
    public void tick() {
        baseTick();
        move();
    }

    /**
     * Burning deals no damage here, while vanilla periodically hurts burning entities that are not
     * fire immune; water or immunity clears the fire at once.
     */
    public void baseTick() {
        tickCount++;
        if (remainingFireTicks > 0) {
            if (isInWater() || fireImmune()) remainingFireTicks = 0;
            else remainingFireTicks--;
        }
        setSharedFlag(FLAG_ON_FIRE, remainingFireTicks > 0);
        if (ticksFrozen > 0) ticksFrozen--;
    }

    /**
     * Collision tests single block cells: horizontal motion stops if the cell at the new feet
     * height is solid, and a fall snaps to the top of the cell below, rather than sweeping the
     * bounding box against collision shapes and stepping up as vanilla does.
     */
    protected void move() {
        Vec3 motion = deltaMovement;
        if (!noGravity && !onGround) motion = motion.add(0.0D, isInWater() ? -0.02D : -0.08D, 0.0D);
        double nx = x + motion.x;
        double ny = y + motion.y;
        double nz = z + motion.z;
        if (blocksMovement(BlockPos.containing(nx, y + 0.01D, nz))) {
            nx = x;
            nz = z;
            motion = new Vec3(0.0D, motion.y, 0.0D);
        }
        boolean landed = false;
        if (motion.y <= 0.0D) {
            BlockPos below = BlockPos.containing(nx, ny - 0.001D, nz);
            if (blocksMovement(below)) {
                ny = below.getY() + 1.0D;
                landed = true;
            } else if (ny < level.getMinBuildHeight() - 64) {
                discard();
            }
        }
        if (landed) {
            motion = new Vec3(motion.x * 0.6D, 0.0D, motion.z * 0.6D);
            if (fallDistance > 0.0F) onLanded(fallDistance);
            fallDistance = 0.0F;
        } else if (motion.y < 0.0D && !isInWater()) {
            fallDistance -= (float) motion.y;
        } else if (isInWater()) {
            fallDistance = 0.0F;
        }
        if (!noGravity) motion = new Vec3(motion.x * 0.91D, motion.y * 0.98D, motion.z * 0.91D);
        onGround = landed;
        setPos(nx, ny, nz);
        deltaMovement = motion.lengthSqr() < 1.0E-6D ? Vec3.ZERO : motion;
    }

    protected void onLanded(float distance) {
    }

    protected boolean blocksMovement(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return !state.isAir() && !state.getCollisionShape(level, pos).isEmpty();
    }

    public void load(CompoundTag tag) {
        // Pos is read as a compound with X, Y and Z, whereas vanilla saves it as a list of three
        // doubles; motion, rotation, fire and custom name are not read here.
        if (tag.contains("Pos")) {
            CompoundTag pos = tag.getCompound("Pos");
            setPos(pos.getDouble("X"), pos.getDouble("Y"), pos.getDouble("Z"));
        }
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("NoGravity")) noGravity = tag.getBoolean("NoGravity");
        if (tag.contains("Glowing")) setGlowingTag(tag.getBoolean("Glowing"));
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData");
        readAdditionalSaveData(tag);
    }


    protected void readAdditionalSaveData(CompoundTag tag) { }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getName().getString() + " id=" + id + " at " + String.format("%.2f, %.2f, %.2f", x, y, z) + "]";
    }
}

// Stand-in for Minecraft: a cast fishing bobber; in water it waits to lure a fish, then a fish bites for a short while.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class FishingHook extends Entity {
    private final int luck;
    private final int lureSpeed;
    private Player owner;
    private int timeUntilLured;
    private int timeUntilHooked;
    private int nibble;

    public FishingHook(EntityType<? extends FishingHook> type, Level level) {
        this(type, level, 0, 0);
    }

    private FishingHook(EntityType<? extends FishingHook> type, Level level, int luck, int lureSpeed) {
        super(type, level);
        this.luck = Math.max(0, luck);
        this.lureSpeed = Math.max(0, lureSpeed);
    }

    public FishingHook(Player player, Level level, int luck, int lureSpeed) {
        this(EntityType.FISHING_BOBBER, level, luck, lureSpeed);
        this.owner = player;
        setPos(player.getX(), player.getEyeY(), player.getZ());
        player.fishing = this;
    }

    public Player getPlayerOwner() { return owner; }

    @Override
    public void tick() {
        super.tick();
        // Minecraft also reels in when the owner is dead or holds no fishing rod; here only
        // removal and range count.
        if (owner == null || owner.isRemoved() || owner.distanceToSqr(this) > 1024.0D) {
            discard();
            return;
        }
        // The hook never flies or sinks here, and rain and open sky do not change the timers as in
        // Minecraft.
        if (!isInWater()) return;
        if (nibble > 0) {
            if (--nibble == 0) timeUntilLured = 0;
        } else if (timeUntilHooked > 0) {
            if (--timeUntilHooked == 0) nibble = 20 + getRandom().nextInt(21);
        } else if (timeUntilLured > 0) {
            if (--timeUntilLured == 0) timeUntilHooked = 20 + getRandom().nextInt(61);
        } else {
            timeUntilLured = Math.max(0, 100 + getRandom().nextInt(501) - lureSpeed * 100);
            if (timeUntilLured == 0) timeUntilHooked = 20 + getRandom().nextInt(61);
        }
    }

    @Override
    public void discard() {
        super.discard();
        if (owner != null && owner.fishing == this) owner.fishing = null;
    }
}

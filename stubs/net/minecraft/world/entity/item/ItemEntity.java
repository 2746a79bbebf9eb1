// Stand-in for Minecraft: a dropped item stack that ages, expires and is picked up by nearby players.
package net.minecraft.world.entity.item;

import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    public static final int LIFETIME = 6000;
    private static final int INFINITE_PICKUP_DELAY = 32767;

    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    public int lifespan = LIFETIME;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { this.item = stack; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }

    @Override
    public void tick() {
        if (item.isEmpty()) {
            discard();
            return;
        }
        // Unlike Minecraft, the item never moves or merges with nearby items.
        super.tick();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        if (age != -32768) age++;
        if (!level().isClientSide && age >= lifespan) {
            discard();
            return;
        }
        if (!level().isClientSide && pickupDelay == 0) tryPickUp();
    }

    // Players touching the item take what fits in their inventory.
    private void tryPickUp() {
        // Minecraft lets only a set target player take the item; this stub has no target.
        List<Player> players = level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(1.0D, 0.5D, 1.0D), p -> p.isAlive() && !p.isSpectator());
        for (Player player : players) {
            if (item.isEmpty()) break;
            player.getInventory().add(item);
        }
        if (item.isEmpty()) discard();
    }


}

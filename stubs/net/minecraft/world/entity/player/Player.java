// Stand-in for Minecraft: a player: profile, inventory, abilities, food, experience and the messages it was sent.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    public final InventoryMenu inventoryMenu;
    public FishingHook fishing;
    public int experienceLevel;
    public float experienceProgress;
    public int totalExperience;
    private boolean spectator;
    // Everything the player was sent: chat lines and action-bar lines, in order.
    public final List<Component> chatMessages = new ArrayList<>();
    public final List<Component> actionBarMessages = new ArrayList<>();

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, yRot, 0.0F);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.1D);
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    @Override
    public String getScoreboardName() { return gameProfile.getName(); }

    /**
     * Minecraft reads the game mode here rather than the instabuild ability.
     */
    public boolean isCreative() { return abilities.instabuild; }
    @Override
    public boolean isSpectator() { return spectator; }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    @Override
    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }

    @Override
    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.setItem(inventory.selected, stack);
        else inventory.offhand.set(0, stack);
    }

    // Messages.
    @Override
    public void sendSystemMessage(Component message) { chatMessages.add(message); }

    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) actionBarMessages.add(message);
        else chatMessages.add(message);
    }

    // Experience.
    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public void giveExperiencePoints(int amount) {
        experienceProgress += (float) amount / getXpNeededForNextLevel();
        totalExperience = Math.max(0, totalExperience + amount);
        while (experienceProgress < 0.0F) {
            float lost = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                experienceLevel--;
                experienceProgress = 1.0F + lost / getXpNeededForNextLevel();
            } else {
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            experienceLevel++;
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        // When levels would drop below zero, Minecraft also resets the progress and total
        // experience to zero; this stub only clamps the level and leaves both as they were.
        experienceLevel = Math.max(0, experienceLevel + levels);
    }

    public float getLuck() { return (float) getAttributeValue(Attributes.LUCK); }
    /**
     * Minecraft decides this by scoreboard teams and their friendly-fire setting, so a player with
     * no team can harm anyone; this stub refuses only the player itself.
     */
    public boolean canHarmPlayer(Player other) { return other != this; }
    public void causeFoodExhaustion(float amount) {
        if (!abilities.invulnerable) foodData.addExhaustion(amount);
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide && !isRemoved()) foodData.tick(this);
    }

    // A dead player stays in the level until the host respawns it.
    @Override
    protected void tickDeath() {
        deathTime++;
    }

    @Override
    public boolean isPickable() { return !spectator; }
}

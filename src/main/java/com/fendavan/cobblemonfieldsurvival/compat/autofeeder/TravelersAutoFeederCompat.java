/*
 * Adds a backpack upgrade item that feeds Pokémon from a worn backpack's storage through
 * PokemonAutoFeederService. Feeding is triggered from two places: a server tick listener that
 * every 20 ticks checks each online player's worn backpack for the item, and the Upgrade's own
 * tick, which the backpack library drives at getTickRate. Both pass the same key built from the
 * player UUID. register must attach the item register to the mod bus; it also adds the listener to
 * the game event bus.
 */
package com.fendavan.cobblemonfieldsurvival.compat.autofeeder;

import com.mojang.datafixers.util.Pair;
import com.fendavan.cobblemonfieldsurvival.autofeeder.PokemonAutoFeederService;
import com.tiviacz.travelersbackpack.capability.AttachmentUtils;
import com.tiviacz.travelersbackpack.client.screens.BackpackScreen;
import com.tiviacz.travelersbackpack.client.screens.widgets.WidgetBase;
import com.tiviacz.travelersbackpack.inventory.BackpackWrapper;
import com.tiviacz.travelersbackpack.inventory.UpgradeManager;
import com.tiviacz.travelersbackpack.inventory.menu.BackpackBaseMenu;
import com.tiviacz.travelersbackpack.inventory.upgrades.ITickableUpgrade;
import com.tiviacz.travelersbackpack.inventory.upgrades.Point;
import com.tiviacz.travelersbackpack.inventory.upgrades.UpgradeBase;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.apache.commons.lang3.function.TriFunction;

public final class TravelersAutoFeederCompat {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("cobblemonfieldsurvival");

    /**
     * Limited to a stack of 1, so each upgrade slot holds at most one copy.
     */
    public static final DeferredItem<Item> UPGRADE = ITEMS.register(
            "autofeeder_upgrade",
            () -> new UpgradeItem(new Item.Properties().stacksTo(1))
    );

    private TravelersAutoFeederCompat() {
    }

    public static void register(IEventBus bus) {
        ITEMS.register(bus);
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Pre event) -> {
            // Only tick counts that are multiples of 20 pass, so tick 40 polls and tick 41
            // returns.
            if (event.getServer().getTickCount() % 20 != 0) {
                return;
            }
            for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
                // Players without a worn backpack are skipped before any wrapper lookup.
                if (!AttachmentUtils.isWearingBackpack(player)) {
                    continue;
                }
                // Any Throwable for one player is printed to standard error, and the loop moves on
                // to the next player, so one failing backpack does not end the poll.
                try {
                    BackpackWrapper backpack = AttachmentUtils.getBackpackWrapper(player);
                    boolean installed = false;
                    // Stops at the first upgrade slot holding this item, so extra copies cause no
                    // extra calls.
                    for (int slot = 0; slot < backpack.getUpgrades().getSlots(); slot++) {
                        if (backpack.getUpgrades().getStackInSlot(slot).is(UPGRADE.get())) {
                            installed = true;
                            break;
                        }
                    }
                    if (installed) {
                        PokemonAutoFeederService.tick(
                                player,
                                backpack.getStorage(),
                                "travelers_equipped:" + player.getUUID()
                        );
                    }
                } catch (Throwable error) {
                    System.err.println("[Cobblemon Field Survival] Traveler Auto-Feeder poll failed: " + error);
                }
            }
        });
    }

    public static final class UpgradeItem extends com.tiviacz.travelersbackpack.items.upgrades.UpgradeItem {
        public UpgradeItem(Item.Properties properties) {
            super(properties, "autofeeder");
        }

        /**
         * These flags tell the library the upgrade ticks, works only in an equipped backpack, and
         * does nothing when the backpack is placed as a block.
         */
        @Override
        public boolean isTickingUpgrade() {
            return true;
        }

        @Override
        public boolean requiresEquippedBackpack() {
            return true;
        }

        @Override
        public boolean hasBlockFunctionality() {
            return false;
        }

        @Override
        public Class<? extends UpgradeBase<?>> getUpgradeClass() {
            return Upgrade.class;
        }

        /**
         * Builds a fresh Upgrade for the slot the item occupies; the stack argument is ignored.
         */
        @Override
        public TriFunction<UpgradeManager, Integer, ItemStack, Optional<? extends UpgradeBase<?>>> getUpgrade() {
            return (manager, slot, stack) -> Optional.of(new Upgrade(manager, slot));
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
            for (int i = 1; i <= 3; i++) {
                tooltip.add(Component.translatable(
                        "item.cobblemonfieldsurvival.autofeeder_upgrade.travelers.tooltip." + i
                ).withStyle(ChatFormatting.GRAY));
            }
        }
    }

    /**
     * Has no on-screen presence: no tab, no extra slots, and a zero-size widget placed at the
     * given offset from the screen's corner.
     */
    public static final class Upgrade extends UpgradeBase<Void> implements ITickableUpgrade {
        public Upgrade(UpgradeManager manager, int slot) {
            super(manager, slot, new Point(0, 0));
        }

        @Override
        public boolean hasTab() {
            return false;
        }

        @Override
        public WidgetBase<BackpackScreen> createWidget(BackpackScreen screen, int x, int y) {
            return new WidgetBase<>(screen, new Point(screen.getGuiLeft() + x, screen.getGuiTop() + y), 0, 0);
        }

        @Override
        public List<Pair<Integer, Integer>> getUpgradeSlotsPosition(int tabPosX, int tabPosY) {
            return List.of();
        }

        @Override
        public List<? extends Slot> getUpgradeSlots(BackpackBaseMenu menu, BackpackWrapper wrapper, int tabPosX, int tabPosY) {
            return List.of();
        }

        @Override
        public int getTickRate() {
            // Asks the library to tick this upgrade every 20 ticks, the same interval as the
            // server poll.
            return 20;
        }

        @Override
        public void tick(Player player, Level level, BlockPos pos, int tickCount) {
            // Uses the same guard as the Sophisticated wrapper: client-side ticks and non-server
            // players are ignored.
            if (level.isClientSide || !(player instanceof ServerPlayer serverPlayer)) {
                return;
            }
            // Uses the same key as the server poll, so both paths call the service with one key
            // per player.
            PokemonAutoFeederService.tick(
                    serverPlayer,
                    upgradeManager.getWrapper().getStorage(),
                    "travelers_equipped:" + serverPlayer.getUUID()
            );
        }
    }
}

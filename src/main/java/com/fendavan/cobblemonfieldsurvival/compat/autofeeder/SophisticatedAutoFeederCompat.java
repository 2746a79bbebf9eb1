/*
 * Registers a storage upgrade item that, while installed, passes the storage's inventory to
 * PokemonAutoFeederService whenever the upgrade ticks. The item lives in a deferred register that
 * register attaches to a bus. The item's upgrade type builds one Wrapper per installed stack, and
 * the Wrapper's tick hands the service the player, the inventory handler and a per-storage key.
 * One copy per storage is enforced twice: by the count-limit config and by a slot scan in
 * canAddUpgradeTo.
 */
package com.fendavan.cobblemonfieldsurvival.compat.autofeeder;

import com.fendavan.cobblemonfieldsurvival.autofeeder.PokemonAutoFeederService;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper;
import net.p3pp3rf1y.sophisticatedcore.common.gui.UpgradeSlotChangeResult;
import net.p3pp3rf1y.sophisticatedcore.upgrades.ITickableUpgrade;
import net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeCountLimitConfig;
import net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeItem;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeGroup;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeItemBase;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeType;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeWrapperBase;

public final class SophisticatedAutoFeederCompat {
    /**
     * Items under the cobblemonfieldsurvival namespace; nothing is created until ITEMS is attached
     * to a bus in register.
     */
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("cobblemonfieldsurvival");

    public static final DeferredItem<Item> UPGRADE = ITEMS.register(
            "sophisticated_autofeeder_upgrade",
            UpgradeItem::new
    );

    private SophisticatedAutoFeederCompat() {
    }

    /**
     * Must be called with the mod event bus before registration runs, or UPGRADE has nothing to
     * resolve.
     */
    public static void register(IEventBus bus) {
        ITEMS.register(bus);
    }

    /**
     * Limits this upgrade to one per storage of any type and leaves group limits open. It is
     * declared after UPGRADE but is only read when the deferred supplier builds the item, after
     * static initialisation has finished.
     */
    private static final IUpgradeCountLimitConfig LIMITS = new IUpgradeCountLimitConfig() {
        @Override
        public int getMaxUpgradesPerStorage(String storageType, ResourceLocation id) {
            return 1;
        }

        @Override
        public int getMaxUpgradesInGroupPerStorage(String storageType, UpgradeGroup group) {
            return Integer.MAX_VALUE;
        }
    };

    public static final class UpgradeItem extends UpgradeItemBase<Wrapper> {
        /**
         * A single type shared by every stack of this item, whose factory is the Wrapper
         * constructor.
         */
        private static final UpgradeType<Wrapper> TYPE = new UpgradeType<>(Wrapper::new);

        public UpgradeItem() {
            super(LIMITS);
        }

        @Override
        public UpgradeType<Wrapper> getType() {
            return TYPE;
        }

        @Override
        public List<IUpgradeItem.UpgradeConflictDefinition> getUpgradeConflicts() {
            return List.of();
        }

        @Override
        public UpgradeSlotChangeResult canAddUpgradeTo(IStorageWrapper storageWrapper, ItemStack upgrade, boolean firstLevel, boolean clientSide) {
            for (int i = 0; i < storageWrapper.getUpgradeHandler().getSlots(); i++) {
                if (storageWrapper.getUpgradeHandler().getStackInSlot(i).is(this)) {
                    return UpgradeSlotChangeResult.fail(
                            Component.literal("A Pokémon Auto-Feeder is already installed."),
                            Set.of(), Set.of(), Set.of()
                    );
                }
            }
            return UpgradeSlotChangeResult.success();
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
            // Adds three gray tooltip lines whose translation keys end in .1, .2 and .3.
            for (int i = 1; i <= 3; i++) {
                tooltip.add(Component.translatable(
                        "item.cobblemonfieldsurvival.autofeeder_upgrade.sophisticated.tooltip." + i
                ).withStyle(ChatFormatting.GRAY));
            }
        }
    }

    public static final class Wrapper extends UpgradeWrapperBase<Wrapper, UpgradeItem> implements ITickableUpgrade {
        public Wrapper(IStorageWrapper storageWrapper, ItemStack upgrade, Consumer<ItemStack> upgradeSaveHandler) {
            super(storageWrapper, upgrade, upgradeSaveHandler);
        }

        @Override
        public void tick(Entity entity, Level level, BlockPos pos) {
            // Feeding runs only on the server and only when the ticking entity is a server player;
            // every other holder is ignored.
            if (level.isClientSide || !(entity instanceof ServerPlayer player)) {
                return;
            }
            // The storage's contents UUID is the key when one exists. Storages without one fall
            // back to a string built from the player UUID, so all such storages of one player
            // share a key.
            Object storageKey = storageWrapper.getContentsUuid()
                    .<Object>map(uuid -> uuid)
                    .orElseGet(() -> "sophisticated:" + player.getUUID());
            PokemonAutoFeederService.tick(player, storageWrapper.getInventoryHandler(), storageKey);
        }
    }
}

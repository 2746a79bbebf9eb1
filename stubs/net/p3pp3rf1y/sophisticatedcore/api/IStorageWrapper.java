// Stand-in for Sophisticated Core: a storage (backpack) with its inventory and upgrade slots.
package net.p3pp3rf1y.sophisticatedcore.api;

import java.util.Optional;
import java.util.UUID;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeHandler;

public interface IStorageWrapper {
    Optional<UUID> getContentsUuid();

    ItemStackHandler getInventoryHandler();

    UpgradeHandler getUpgradeHandler();
}

// Stand-in for Sophisticated Core: the upgrade slots of a storage.
package net.p3pp3rf1y.sophisticatedcore.upgrades;

import net.neoforged.neoforge.items.ItemStackHandler;

public class UpgradeHandler extends ItemStackHandler {
    public UpgradeHandler(int slots) {
        super(slots);
    }
}

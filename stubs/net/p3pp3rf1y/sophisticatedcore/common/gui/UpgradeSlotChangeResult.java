// Stand-in for Sophisticated Core: whether an upgrade may go into a slot, and why not.
package net.p3pp3rf1y.sophisticatedcore.common.gui;

import java.util.Set;
import net.minecraft.network.chat.Component;

public class UpgradeSlotChangeResult {
    private final boolean successful;
    private final Component errorMessage;
    private final Set<Integer> errorUpgradeSlots;
    private final Set<Integer> errorInventorySlots;
    private final Set<Integer> errorInventoryParts;

    private UpgradeSlotChangeResult(boolean successful, Component errorMessage, Set<Integer> errorUpgradeSlots,
            Set<Integer> errorInventorySlots, Set<Integer> errorInventoryParts) {
        this.successful = successful;
        this.errorMessage = errorMessage;
        this.errorUpgradeSlots = errorUpgradeSlots;
        this.errorInventorySlots = errorInventorySlots;
        this.errorInventoryParts = errorInventoryParts;
    }

    public static UpgradeSlotChangeResult success() {
        return new UpgradeSlotChangeResult(true, null, Set.of(), Set.of(), Set.of());
    }

    public static UpgradeSlotChangeResult fail(Component errorMessage, Set<Integer> errorUpgradeSlots, Set<Integer> errorInventorySlots,
            Set<Integer> errorInventoryParts) {
        return new UpgradeSlotChangeResult(false, errorMessage, Set.copyOf(errorUpgradeSlots), Set.copyOf(errorInventorySlots), Set.copyOf(errorInventoryParts));
    }

    public boolean isSuccessful() { return successful; }
    public Component getErrorMessage() { return errorMessage; }
}

package com.fendavan.cobblemonfieldsurvival.action;

import java.util.Set;
import java.util.UUID;

/** Charges each selected item at most once. */
public final class TelekinesisBillingRules {
    private TelekinesisBillingRules() {}

    /** A dependent timer must stop once the stamina session is exhausted. */
    public static boolean sessionCanContinue(boolean sessionExhausted) { return !sessionExhausted; }

    public record Decision(boolean affect, double charge) {}

    public static Decision evaluate(Set<UUID> paid, UUID item, double stamina, double requiredCharge) {
        // An item already paid for this session is affected again for free.
        if (paid.contains(item)) return new Decision(true, 0);
        // A negative charge counts as zero.
        double charge = Math.max(0, requiredCharge);
        // The tolerance lets stamina equal to the charge pass despite rounding. A refused item is
        // not recorded, so it is billed on a later try.
        if (stamina + 1e-9 < charge) return new Decision(false, 0);
        paid.add(item);
        return new Decision(true, charge);
    }
}

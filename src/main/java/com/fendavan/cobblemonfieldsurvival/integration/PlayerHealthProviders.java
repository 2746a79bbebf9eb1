/*
 * Exposes one PlayerHealthProvider, built at class load, through current(); select always returns
 * the vanilla provider, which reports no localized injuries and heals the player as a whole.
 */
package com.fendavan.cobblemonfieldsurvival.integration;

import java.util.List;

import net.minecraft.world.entity.player.Player;

public final class PlayerHealthProviders {
    private static final PlayerHealthProvider CURRENT = select();
    private PlayerHealthProviders() {}
    public static PlayerHealthProvider current() { return CURRENT; }

    /** Compatibility detection only; the vanilla provider is always used. */
    private static PlayerHealthProvider select() {
        // The result is discarded; vanilla is returned whatever this reports.
        FirstAidIntegration.available();
        return vanilla();
    }

    private static PlayerHealthProvider vanilla() {
        return new PlayerHealthProvider() {
            @Override public String id() { return "VANILLA"; }
            @Override public boolean localized() { return false; }
            @Override public List<Injury> injuries(Player p) { return List.of(); }
            // part is ignored and non-positive amounts do nothing, so heal(p, null, 2.0F) heals 2
            // health on the whole player.
            @Override public void heal(Player p, Object part, float amount) { if (p != null && amount > 0.0F) p.heal(amount); }
        };
    }
}

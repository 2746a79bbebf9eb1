package com.fendavan.cobblemonfieldsurvival.integration;

import java.util.List;

import net.minecraft.world.entity.player.Player;

/** Internal compatibility point for localized health systems; vanilla is the default implementation. */
public interface PlayerHealthProvider {
    String id();
    /**
     * The vanilla provider returns false here and an empty injury list.
     */
    boolean localized();
    List<Injury> injuries(Player player);
    void heal(Player player, Object part, float amount);

    record Injury(Object part, double healthRatio, float missingHealth, String displayName) {}
}

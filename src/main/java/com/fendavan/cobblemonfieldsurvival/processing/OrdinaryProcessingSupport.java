/*
 * Decides whether a vanilla processing tick at a block may run. It finds the closest player within
 * the configured range and asks WorkstationSupportResolver for the strongest support near that
 * player for the role. It turns that support's skill into a speed multiplier with
 * OrdinaryProcessingRules and thins the ticks at that rate. When the feature is disabled every
 * tick is allowed.
 */
package com.fendavan.cobblemonfieldsurvival.processing;

import com.fendavan.cobblemonfieldsurvival.field.FieldRole;
import com.fendavan.cobblemonfieldsurvival.field.WorkstationSupportResolver;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class OrdinaryProcessingSupport {
    private OrdinaryProcessingSupport() {
    }

    public static boolean permit(ServerLevel level, BlockPos pos, FieldRole role) {
        OrdinaryProcessingConfig cfg = OrdinaryProcessingConfig.get();
        if (!cfg.enabled()) return true;
        ServerPlayer nearest = null;
        // Starting at range squared ignores players beyond the support range; the <= lets a later
        // player at exactly equal distance replace the earlier one.
        double best = cfg.supportRange() * cfg.supportRange();
        for (ServerPlayer player : level.players()) {
            double d = player.distanceToSqr(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5);
            if (d <= best) {
                best = d;
                nearest = player;
            }
        }
        WorkstationSupportResolver.Support
                support = nearest == null ? null : WorkstationSupportResolver.strongestNear(nearest, role, pos, cfg.supportRange(), level.getGameTime());
        // With no player in range or no support, skill is 0, so processing runs at baseSpeed
        // rather than stopping.
        double skill = support == null ? 0 : support.normalizedSkill();
        double multiplier = OrdinaryProcessingRules.multiplier(skill, cfg.baseSpeed(), cfg.normalMaximum(), cfg.shinyMaximum());
        // The block position's hash serves as the phase, so blocks sharing a multiplier do not all
        // advance on the same ticks.
        return OrdinaryProcessingRules.permit(level.getGameTime(), pos.hashCode(), multiplier);
    }

}

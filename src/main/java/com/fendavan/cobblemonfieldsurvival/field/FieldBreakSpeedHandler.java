/*
 * Scales block-breaking speed by the player's cached team efficiency for the role the block
 * belongs to, then passes that result to the feedback service.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class FieldBreakSpeedHandler {
    @SubscribeEvent
    public void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        FieldRole role = roleFor(event);
        if (role == null) {
            return;
        }

        Player player = event.getEntity();
        FieldTeamResult result = FieldEfficiencyCache.get(player, role);
        // Floored at 0.1, so a weak team slows breaking to no less than a tenth of the normal
        // speed.
        float multiplier = (float) Math.max(0.1, result.finalEfficiency());
        event.setNewSpeed(event.getNewSpeed() * multiplier);

        FieldFeedbackService.maybeShow(player, result);
    }

    private static FieldRole roleFor(PlayerEvent.BreakSpeed event) {
        // Checked in order, so a block in several tags takes the first match: pickaxe, then logs,
        // then shovel; anything else is left unchanged.
        if (event.getState().is(BlockTags.MINEABLE_WITH_PICKAXE)) {
            return FieldRole.MINING;
        }
        if (event.getState().is(BlockTags.LOGS)) {
            return FieldRole.LOGGING;
        }
        if (event.getState().is(BlockTags.MINEABLE_WITH_SHOVEL)) {
            return FieldRole.EXCAVATION;
        }
        return null;
    }
}

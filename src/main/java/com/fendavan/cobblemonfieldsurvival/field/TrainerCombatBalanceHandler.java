/*
 * Scales damage involving players by trainer settings and by the Protection support a player's
 * team gives. When a player hits something other than themselves, the amount is multiplied by the
 * outgoing factor. When the victim is a player, it is multiplied by the incoming factor, so in
 * player-versus-player hits both factors apply one after the other. FightingSupportRules decides
 * whether any scaling happens, based on whether the damage bypasses invulnerability.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class TrainerCombatBalanceHandler {
    @SubscribeEvent
    public void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!FightingSupportRules.shouldScaleDamage(event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY))) return;
        // The self-hit check stops a player's own damage from being scaled as outgoing as well as
        // incoming.
        if (event.getSource().getEntity() instanceof ServerPlayer attacker && event.getEntity() != attacker) {
            event.setAmount((float) (event.getAmount() * outgoing(attacker)));
        }
        if (event.getEntity() instanceof ServerPlayer victim) event.setAmount((float) (event.getAmount() * incoming(victim)));
    }

    private static double outgoing(ServerPlayer player) {
        FieldProgressionConfig config = FieldProgressionConfig.get();
        return FightingSupportRules.outgoing(config.trainerOutgoingDamage, support(player, config));
    }

    private static double incoming(ServerPlayer player) {
        FieldProgressionConfig config = FieldProgressionConfig.get();
        return FightingSupportRules.incoming(config.trainerIncomingDamage, support(player, config));
    }

    /**
     * Combines the team's Protection skill within assistRange at the current game time with the
     * configured minimum, maximum and shiny maximum to produce one support value.
     */
    private static double support(ServerPlayer player, FieldProgressionConfig config) {
        double protection = FieldSkillScaling.team(
                player, FieldRole.PROTECTION, player.level().getGameTime(), config.assistRange);
        return FightingSupportRules.support(protection,
                config.fightingSupportMinimum,
                config.fightingSupportMaximum,
                config.fightingSupportShinyMaximum);
    }
}

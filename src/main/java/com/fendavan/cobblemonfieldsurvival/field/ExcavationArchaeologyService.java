/*
 * Rolls three independent archaeology perks, extra brushing progress, keeping the brush and extra
 * loot, each against the player's cached excavation team bonus with its own per-bonus rate and
 * cap.
 */
package com.fendavan.cobblemonfieldsurvival.field;

/** Archaeology bonus rolls driven by the player's excavation team bonus. */
public final class ExcavationArchaeologyService {
    private ExcavationArchaeologyService() {
    }

    public static boolean grantsExtraProgress(net.minecraft.world.entity.player.Player player) {
        FieldProgressionConfig cfg = FieldProgressionConfig.get();
        return roll(player, cfg.archaeologyExtraProgressChancePerBonus, cfg.archaeologyExtraProgressChanceMaximum);
    }

    public static boolean preservesBrush(net.minecraft.world.entity.player.Player player) {
        FieldProgressionConfig cfg = FieldProgressionConfig.get();
        return roll(player, cfg.archaeologyBrushPreservationChancePerBonus, cfg.archaeologyBrushPreservationChanceMaximum);
    }

    public static boolean grantsExtraLoot(net.minecraft.world.entity.player.Player player) {
        FieldProgressionConfig cfg = FieldProgressionConfig.get();
        return roll(player, cfg.archaeologyExtraLootChancePerBonus, cfg.archaeologyExtraLootChanceMaximum);
    }

    private static boolean roll(
            net.minecraft.world.entity.player.Player player,
            double chancePerBonus,
            double maximum) {
        // A null player or a client-side call never succeeds, so rolls happen only on the server.
        if (player == null || player.level().isClientSide) {
            return false;
        }
        FieldTeamResult result = FieldEfficiencyCache.get(player, FieldRole.EXCAVATION);
        // The chance is bonus times rate, floored at 0 and capped at the non-negative maximum:
        // bonus 2, rate 0.1 and maximum 0.15 give 0.15. A chance of 0 returns false without
        // drawing a random number.
        double chance = Math.min(Math.max(0.0, maximum), Math.max(0.0, result.pokemonBonus() * chancePerBonus));
        return chance > 0.0 && player.getRandom().nextDouble() < chance;
    }
}

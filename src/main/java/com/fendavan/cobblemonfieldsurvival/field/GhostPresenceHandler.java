/*
 * Lets Ghost-type party members shrink the range at which hostile mobs can newly pick a player as
 * a target. On each target change toward a player, a per-player cached reduction shortens the
 * mob's follow range, and acquisitions beyond that range are cancelled while stamina is billed to
 * the providing Pokémon. Cache entries expire by game tick and are dropped on logout, dimension
 * change and server stop.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import com.fendavan.cobblemonfieldsurvival.ProgressionConfig;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class GhostPresenceHandler {
    /**
     * One entry per player UUID, holding the chosen provider and the game tick at which it
     * expires.
     */
    private static final Map<UUID, CachedPresence> CACHE = new ConcurrentHashMap<>();

    public static void clearCache() { CACHE.clear(); }

    @SubscribeEvent public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        CACHE.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent public void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        CACHE.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent public void onServerStopping(ServerStoppingEvent event) { CACHE.clear(); }

    @SubscribeEvent public void onTargetChange(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || !(mob instanceof Enemy)) return;
        // Only a fresh acquisition of a server player is judged; a mob already targeting that
        // player keeps it.
        if (!(event.getNewAboutToBeSetTarget() instanceof ServerPlayer player) || mob.getTarget() == player) return;
        FieldProgressionConfig config = FieldProgressionConfig.get();
        ScoredPassiveProvider provider = cachedProvider(player, config);
        double reduction = provider.value();
        if (reduction <= 0D) return;
        // Follow range is floored at 1 block, then shortened. For example, 16 blocks with a 0.25
        // reduction gives 12, so a mob 13 blocks away (169 > 144 squared) is refused. Comparing
        // squares avoids a square root.
        double normalRange = Math.max(1D, mob.getAttributeValue(Attributes.FOLLOW_RANGE));
        double concealedRange = normalRange * (1D - reduction);
        if (shouldPreventAcquisition(mob.distanceToSqr(player), concealedRange * concealedRange)) {
            event.setCanceled(true);
            // Stamina is billed only when an acquisition is actually cancelled.
            PassiveStaminaDrain.activatePokemon(
                    player,
                    provider.pokemonUuid(),
                    20L,
                    config.ghostPassiveStaminaPerSecond);
        }
    }

    private ScoredPassiveProvider cachedProvider(ServerPlayer player, FieldProgressionConfig config) {
        long now = player.level().getGameTime();
        CachedPresence cached = CACHE.get(player.getUUID());
        // A cached provider is reused until its expiry tick, and only while that same Pokémon is
        // still in the party, eligible and Ghost-typed.
        if (cached != null && now < cached.expiresAt && stillEligible(player, cached.provider)) return cached.provider;
        ScoredPassiveProvider best = ScoredPassiveProvider.NONE;
        try {
            for (Object pokemon : CobblemonFieldAccess.tickParty(player)) {
                if (!PassiveEligibility.activeForTrainer(pokemon, player) || !CobblemonFieldAccess.types(pokemon).contains("ghost")) continue;
                double power = ProgressionConfig.get().actionPower(pokemon);
                // Quality maps action power linearly: 0.8 gives 0, 1.8 gives 0.5, and 2.8 or more
                // gives 1. Being shiny adds 0.15, up to 1.
                double quality = clamp((power - 0.8D) / 2.0D, 0D, 1D);
                if (CobblemonFieldAccess.shiny(pokemon)) quality = Math.min(1D, quality + 0.15D);
                // Stamina scales the reduction between 75% at empty and 100% at full.
                double condition = 0.75D + 0.25D * PokemonStaminaAccess.ratio(pokemon);
                // For example, a minimum of 0.1, a maximum of 0.5 and quality 0.5 give 0.3 at full
                // stamina and 0.225 at zero stamina.
                double reduction = (config.ghostPresenceMinimumReduction +
                        (config.ghostPresenceMaximumReduction - config.ghostPresenceMinimumReduction) * quality) * condition;
                best = best.consider(CobblemonFieldAccess.uuid(pokemon), reduction);
            }
        } catch (Throwable ignored) {}
        // A failure mid-scan keeps the best found so far, and that partial result is still capped
        // and cached.
        best = best.capped(config.ghostPresenceMaximumReduction);
        // Expiry is at least one tick ahead. A no-provider result is cached too, and because
        // stillEligible accepts a null uuid it is reused until expiry.
        CACHE.put(player.getUUID(), new CachedPresence(best, now + Math.max(1, config.ghostPresenceCacheTicks)));
        return best;
    }

    private boolean stillEligible(ServerPlayer player, ScoredPassiveProvider provider) {
        if (provider.pokemonUuid() == null) return true;
        try {
            for (Object pokemon : CobblemonFieldAccess.tickParty(player)) {
                if (!provider.pokemonUuid().equals(CobblemonFieldAccess.uuid(pokemon))) continue;
                return PassiveEligibility.activeForTrainer(pokemon, player) && CobblemonFieldAccess.types(pokemon).contains("ghost");
            }
        } catch (Throwable ignored) {}
        // A provider missing from the party, or a lookup that throws, forces a rescan.
        return false;
    }

    /** Acquisition is prevented when the target lies beyond the concealed range. */
    static boolean shouldPreventAcquisition(double distanceSquared, double concealedRangeSquared) {
        return distanceSquared > concealedRangeSquared;
    }

    private static double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }
    private record CachedPresence(ScoredPassiveProvider provider, long expiresAt) {}
}

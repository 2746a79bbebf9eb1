/*
 * Applies friendship changes to party Pokémon when Cobblemon events fire and on a timed
 * server-tick pass, and exposes static entry points that other code calls for rest, overdose and
 * zero-stamina changes. The three Cobblemon subscriptions go through `change`, which hands the
 * work to `CareFriendshipPersistence`. Battle-win gains are rate-limited per Pokémon by a
 * game-time stamp kept in that Pokémon's persistent data. The tick handler runs about once every
 * 20 ticks, updating hunger and temper observation for each Pokémon in each online player's party.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Event hooks and safe wrappers for friendship changes. */
public final class CareFriendshipService {
    /**
     * Persistent-data key that holds the game time of the last battle-win friendship gain.
     */
    private static final String LAST_WIN_GAIN = "cobblemonfieldsurvival_last_battle_win_friendship";
    /**
     * Game time at which the next party care pass may run; zero means no pass has run yet on this
     * instance.
     */
    private long nextPartyCareTick;

    /**
     * Registers the faint, evolution and battle-victory hooks; faint loss is negated so the
     * configured amount is subtracted.
     */
    public static void subscribeCobblemonEvents() {
        CobblemonEvents.POKEMON_FAINTED.subscribe(running -> change(running.getPokemon(), -FieldProgressionConfig.get().friendshipLossFaint));
        CobblemonEvents.EVOLUTION_COMPLETE.subscribe(running -> change(running.getPokemon(), FieldProgressionConfig.get().friendshipGainEvolution));
        CobblemonEvents.BATTLE_VICTORY.subscribe(CareFriendshipService::onBattleVictory);
    }
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        long now = event.getServer().overworld().getGameTime();
        // Ticks before the scheduled time return at once, so the pass runs roughly once per 20
        // game ticks.
        if (now < nextPartyCareTick) return;
        // Ticks since the previous care pass; the first pass counts as one full interval.
        long elapsed = nextPartyCareTick == 0L ? 20L : Math.max(1L, now - (nextPartyCareTick - 20L)); nextPartyCareTick = now + 20L;
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            // Each player is handled in its own try, so one failing party does not stop the
            // others.
            try {
                for (Object item : CobblemonFieldAccess.tickParty(player)) if (item instanceof Pokemon pokemon) { CareFriendshipPersistence.updateHunger(pokemon, elapsed); TemperTrustManager.observe(player, pokemon); }
            } catch (Throwable error) { System.err.println("[Cobblemon Field Survival] Could not update party care: " + error); }
        }
    }
    /**
     * Wild-capture battles give no win gain; only player actors with a live entity are considered.
     */
    private static void onBattleVictory(BattleVictoryEvent event) {
        if (event.getWasWildCapture()) return;
        for (BattleActor actor : event.getWinners()) {
            if (!(actor instanceof PlayerBattleActor playerActor) || playerActor.getEntity() == null) continue; long now = playerActor.getEntity().serverLevel().getGameTime();
            // Only Pokémon that faced at least one opponent earn the gain, and each is checked
            // against its own cooldown stamp.
            for (var battlePokemon : actor.getPokemonList()) if (!battlePokemon.getFacedOpponents().isEmpty()) awardRateLimited(battlePokemon.getOriginalPokemon(), LAST_WIN_GAIN, now, FieldProgressionConfig.get().friendshipBattleWinCooldownTicks, FieldProgressionConfig.get().friendshipGainBattleWin);
        }
    }
    public static void awardRest(Pokemon pokemon, long gameTime) { CareFriendshipPersistence.awardRest(pokemon, gameTime); }
    public static void applyOverdoseLoss(Pokemon pokemon) { change(pokemon, -FieldProgressionConfig.get().friendshipLossOverdose); }
    public static void applyZeroStaminaLoss(Object pokemon, boolean actionCaused) { CareFriendshipPersistence.applyZeroStaminaLoss(pokemon, actionCaused); }
    public static void change(Object pokemon, int delta) { CareFriendshipPersistence.change(pokemon, delta); }
    private static void awardRateLimited(Pokemon pokemon, String key, long now, long cooldown, int amount) {
        // A stored stamp of zero or less, or one later than now, counts as no prior award.
        // Example: last 1000, cooldown 6000: at 5000 nothing happens; at 7000 the gain is applied
        // and 7000 is stored. A negative cooldown is treated as zero.
        if (amount <= 0) return; try { Object tag = CobblemonFieldAccess.persistentData(pokemon); long last = getLong(tag, key); if (last <= 0 || last > now || now - last >= Math.max(0, cooldown)) { change(pokemon, amount); putLong(tag, key, now); } } catch (Throwable ignored) { /* Best-effort award; skipped when persistent data is unavailable. */ }
    }
    /**
     * These helpers call the tag's own methods by name, because the persistent-data object is
     * handled as an untyped value.
     */
    private static long getLong(Object tag, String key) throws Exception { return ((Number) tag.getClass().getMethod("getLong", String.class).invoke(tag, key)).longValue(); }
    private static boolean getBoolean(Object tag, String key) throws Exception { return Boolean.TRUE.equals(tag.getClass().getMethod("getBoolean", String.class).invoke(tag, key)); }
    private static void putLong(Object tag, String key, long value) throws Exception { tag.getClass().getMethod("putLong", String.class, long.class).invoke(tag, key, value); }
    private static void putBoolean(Object tag, String key, boolean value) throws Exception { tag.getClass().getMethod("putBoolean", String.class, boolean.class).invoke(tag, key, value); }
}

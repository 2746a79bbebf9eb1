/*
 * Bills stamina to Pokémon that currently supply passive effects, and pushes party stamina
 * snapshots to each player. Activation picks a provider (best by type and action power, best by
 * role skill, or a given UUID) and stores an ActiveUse keyed by the Pokémon's UUID, whose billing
 * window holds rates with expiry ticks. Each server tick drops uses whose window has lapsed or
 * whose provider is no longer eligible for its online owner. Every 20 overworld ticks the
 * remaining uses pay their highest rate, and each player gets a snapshot when it has changed. All
 * state is static and cleared on server stop.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import com.fendavan.cobblemonfieldsurvival.ProgressionConfig;
import com.fendavan.cobblemonfieldsurvival.network.PartyStaminaPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Drains stamina from Pokémon providing active passives and syncs party stamina to clients. */
public final class PassiveStaminaDrain {
    /**
     * At most one entry per providing Pokémon; its window can hold several rates at once.
     */
    private static final Map<UUID, ActiveUse> ACTIVE = new HashMap<>();
    /**
     * Last payload sent to each player, used to skip sending identical snapshots.
     */
    private static final Map<UUID, String> LAST_PARTY_PAYLOAD = new HashMap<>();

    public static boolean isActive(UUID pokemonUuid) {
        return pokemonUuid != null && ACTIVE.containsKey(pokemonUuid);
    }

    public static void clearTransientState() {
        ACTIVE.clear();
        LAST_PARTY_PAYLOAD.clear();
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID owner = event.getEntity().getUUID();
        LAST_PARTY_PAYLOAD.remove(owner);
        // Also ends every use owned by the player who left.
        ACTIVE.values().removeIf(use -> use.ownerUuid.equals(owner));
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        clearTransientState();
    }

    /**
     * Chooses the eligible Pokémon of the given type with the highest action power. Starting at -1
     * lets a power of 0 win, and ties keep the earlier party slot. With no match, best stays null
     * and activate does nothing.
     */
    public static void activateBestFielded(ServerPlayer player, String type, long durationTicks, double rate) {
        Object best = null;
        double bestPower = -1D;
        try {
            for (Object pokemon : CobblemonFieldAccess.tickParty(player)) {
                if (PassiveEligibility.activeForTrainer(pokemon, player)
                        && CobblemonFieldAccess.types(pokemon).contains(type)) {
                    double power = ProgressionConfig.get().actionPower(pokemon);
                    if (power > bestPower) {
                        bestPower = power;
                        best = pokemon;
                    }
                }
            }
            activate(best, player, durationTicks, rate);
        } catch (Throwable ignored) {
        }
    }

    /** Picks the eligible fielded Pokémon with the highest skill for the role. */
    public static void activateBestFielded(ServerPlayer player, FieldRole role,
            long durationTicks, double rate) {
        Object best = null;
        // Skill must be above 0, so a Pokémon with zero skill is never chosen.
        double bestSkill = 0D;
        try {
            for (Object pokemon : CobblemonFieldAccess.tickParty(player)) {
                if (!PassiveEligibility.activeForTrainer(pokemon, player)) continue;
                double skill = FieldSkillScaling.individual(
                        pokemon, role, player.level().getGameTime());
                if (skill > bestSkill) {
                    bestSkill = skill;
                    best = pokemon;
                }
            }
            activate(best, player, durationTicks, rate);
        } catch (Throwable ignored) {
        }
    }

    private static void activate(Object pokemon, ServerPlayer player, long durationTicks, double rate) {
        if (pokemon == null || player == null || !Double.isFinite(rate) || rate <= 0D) return;
        try {
            UUID id = CobblemonFieldAccess.uuid(pokemon);
            ActiveUse previous = ACTIVE.get(id);
            // The window is reused only for the same Pokémon object and the same owner; otherwise
            // a new window starts and earlier rates are dropped.
            PassiveBillingWindow window = previous != null
                    && previous.pokemon == pokemon
                    && previous.ownerUuid.equals(player.getUUID())
                    ? previous.window : new PassiveBillingWindow();
            // Overworld time is the same clock onServerTick uses for expiry and billing, whatever
            // dimension the player is in.
            long now = player.getServer().overworld().getGameTime();
            window.activate(now, durationTicks, rate);
            ACTIVE.put(id, new ActiveUse(pokemon, player.getUUID(), window));
        } catch (Throwable ignored) {
        }
    }

    /** Activates the party member with the given UUID if it is eligible for its trainer. */
    public static void activatePokemon(ServerPlayer player, UUID pokemonUuid, long durationTicks, double rate) {
        // Bad input is rejected before the party scan.
        if (player == null || pokemonUuid == null || !Double.isFinite(rate) || rate <= 0D) return;
        try {
            for (Object pokemon : CobblemonFieldAccess.tickParty(player)) {
                if (pokemonUuid.equals(CobblemonFieldAccess.uuid(pokemon))
                        && PassiveEligibility.activeForTrainer(pokemon, player)) {
                    activate(pokemon, player, durationTicks, rate);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        long now = event.getServer().overworld().getGameTime();
        // Runs every tick, before billing, so expired or ineligible providers are never charged;
        // rate(now) also clears expired rates from the window.
        ACTIVE.entrySet().removeIf(entry -> entry.getValue().window.rate(now) <= 0D
                || !providerStillEligible(event, entry.getValue()));
        // Billing happens once per 20 overworld ticks, so a rate is a cost per 20 ticks, not per
        // tick.
        if (now % 20L != 0L) return;
        for (ActiveUse use : ACTIVE.values()) {
            // Charges only the highest unexpired rate, not the sum of all rates.
            PokemonStaminaAccess.consume(use.pokemon, use.window.rate(now));
        }
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            sendPartySnapshot(player);
        }
    }

    /**
     * Each entry is uuid,current,maximum,exhausted,rested, with the flags written as 1 or 0, and
     * entries are joined by ';'. The rested check uses the player's own level time.
     */
    private static void sendPartySnapshot(ServerPlayer player) {
        StringBuilder encoded = new StringBuilder();
        try {
            for (Object pokemon : CobblemonFieldAccess.tickParty(player)) {
                if (pokemon == null) continue;
                if (!encoded.isEmpty()) encoded.append(';');
                encoded.append(CobblemonFieldAccess.uuid(pokemon)).append(',')
                        .append(PokemonStaminaAccess.current(pokemon)).append(',')
                        .append(PokemonStaminaAccess.maximum(pokemon)).append(',')
                        .append(PokemonStaminaAccess.exhausted(pokemon) ? '1' : '0').append(',')
                        .append(RestedTracker.isRested(pokemon,
                                player.serverLevel().getGameTime()) ? '1' : '0');
            }
            String payload = encoded.toString();
            // put returns the previous payload, so an unchanged snapshot is not sent again.
            if (!payload.equals(LAST_PARTY_PAYLOAD.put(player.getUUID(), payload))) {
                PacketDistributor.sendToPlayer(player, new PartyStaminaPayload(payload));
            }
        } catch (Throwable error) {
            System.err.println("[Cobblemon Field Survival] Could not sync party stamina: " + error);
        }
    }

    /**
     * False when the owner is offline, the Pokémon is no longer eligible, or the same object is no
     * longer in the party; any error also gives false, which ends the use.
     */
    private static boolean providerStillEligible(ServerTickEvent.Post event, ActiveUse use) {
        try {
            ServerPlayer owner = event.getServer().getPlayerList().getPlayer(use.ownerUuid);
            if (owner == null || !PassiveEligibility.activeForTrainer(use.pokemon, owner)) return false;
            for (Object pokemon : CobblemonFieldAccess.tickParty(owner)) {
                if (pokemon == use.pokemon) return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * The Pokémon is held by reference and compared by identity, not by UUID.
     */
    private record ActiveUse(Object pokemon, UUID ownerUuid, PassiveBillingWindow window) {}
}

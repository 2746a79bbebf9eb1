/*
 * Tracks which Pokémon each player is using for telekinesis and which items that player has
 * already paid for in the current session. It also keeps a per-pass set of Pokémon data ids seen
 * as active. start resets the paid set, so each item is billed once per session, and stop drops
 * both per-player maps. The active set is rebuilt on every pass: beginProcessingPass clears it,
 * then markActivePokemonData refills it.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Telekinesis session state; not thread-safe. */
public final class TelekinesisSessionService {
    /**
     * One Pokémon per player; starting again replaces the previous one.
     */
    private final Map<UUID, UUID> pokemonByPlayer = new HashMap<>();
    private final Map<UUID, Set<UUID>> paidItemsByPlayer = new HashMap<>();
    private final Set<UUID> activePokemonData = new HashSet<>();

    public UUID pokemon(UUID player) { return pokemonByPlayer.get(player); }

    public boolean belongsTo(UUID player, UUID pokemon) {
        // A null pokemon is never owned, even if the map holds null.
        return pokemon != null && pokemon.equals(pokemonByPlayer.get(player));
    }

    public Set<UUID> pokemonForPlayer(UUID player) {
        UUID pokemon = pokemon(player);
        return pokemon == null ? Set.of() : Set.of(pokemon);
    }

    public void start(UUID player, UUID pokemon) {
        pokemonByPlayer.put(player, pokemon);
        paidItemsByPlayer.put(player, new HashSet<>());
    }

    public void stop(UUID player) {
        pokemonByPlayer.remove(player);
        paidItemsByPlayer.remove(player);
    }

    public boolean isEmpty() { return pokemonByPlayer.isEmpty(); }

    /**
     * Immutable copy; Map.copyOf throws if any key or value is null.
     */
    public Map<UUID, UUID> snapshot() { return Map.copyOf(pokemonByPlayer); }

    public TelekinesisBillingRules.Decision bill(UUID player, UUID item, double stamina, double charge) {
        // Creates an empty paid set if bill runs without start. TelekinesisBillingRules.evaluate
        // adds the item to this set when it charges.
        Set<UUID> paid = paidItemsByPlayer.computeIfAbsent(player, ignored -> new HashSet<>());
        return TelekinesisBillingRules.evaluate(paid, item, stamina, charge);
    }

    /**
     * Must run at the start of each pass, or Pokémon marked in earlier passes would still count as
     * active.
     */
    public void beginProcessingPass() { activePokemonData.clear(); }

    public void markActivePokemonData(UUID pokemonData) { activePokemonData.add(pokemonData); }

    public boolean isActivePokemonData(UUID pokemonData) { return activePokemonData.contains(pokemonData); }

    public void addActivePokemonDataTo(Set<UUID> target) { target.addAll(activePokemonData); }

    public void clear() {
        pokemonByPlayer.clear();
        paidItemsByPlayer.clear();
        activePokemonData.clear();
    }
}

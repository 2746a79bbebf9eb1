/*
 * Keeps an insertion-ordered list of named task families, each pairing an ownership lookup with a
 * cancellation callback, and fans queries and cancellations out across them. pokemonForOwner
 * unions every family's Pokémon for an owner; cancelOwner feeds that union into cancelPokemon,
 * which calls every family's cancel and ORs the results. The context C is passed through
 * untouched, and an exception from any callback propagates and ends the loop.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Ordered registry of field-task families. Every family receives cancellation
 * signals even when an earlier family reports that it cancelled the task.
 */
public final class FieldTaskRegistry<C> {
    /**
     * Registration order is the order in which families are queried and cancelled; duplicate names
     * are not rejected.
     */
    private final List<Family<C>> families = new ArrayList<>();

    public void register(String name, Ownership<C> ownership, Cancellation<C> cancellation) {
        families.add(new Family<>(name, ownership, cancellation));
    }

    public Set<UUID> pokemonForOwner(C context, UUID ownerUuid) throws Exception {
        // LinkedHashSet drops a Pokémon claimed by several families while keeping first-seen
        // order, so cancelOwner cancels each one once.
        Set<UUID> pokemon = new LinkedHashSet<>();
        for (Family<C> family : families) {
            pokemon.addAll(family.ownership().pokemon(context, ownerUuid));
        }
        return pokemon;
    }

    public boolean cancelOwner(C context, UUID ownerUuid) throws Exception {
        boolean cancelled = false;
        for (UUID pokemonUuid : pokemonForOwner(context, ownerUuid)) {
            // Non-short-circuit |= keeps cancelling the remaining Pokémon after one returns true.
            cancelled |= cancelPokemon(context, ownerUuid, pokemonUuid);
        }
        return cancelled;
    }

    public boolean cancelPokemon(C context, UUID ownerUuid, UUID pokemonUuid) throws Exception {
        boolean cancelled = false;
        for (Family<C> family : families) {
            // |= rather than || so a family returning true does not skip later families' cancel
            // callbacks.
            cancelled |= family.cancellation().cancel(context, ownerUuid, pokemonUuid);
        }
        return cancelled;
    }

    public List<String> familyNames() {
        return families.stream().map(Family::name).toList();
    }

    @FunctionalInterface
    public interface Ownership<C> {
        Set<UUID> pokemon(C context, UUID ownerUuid) throws Exception;
    }

    @FunctionalInterface
    public interface Cancellation<C> {
        boolean cancel(C context, UUID ownerUuid, UUID pokemonUuid) throws Exception;
    }

    private record Family<C>(String name, Ownership<C> ownership, Cancellation<C> cancellation) {
    }
}

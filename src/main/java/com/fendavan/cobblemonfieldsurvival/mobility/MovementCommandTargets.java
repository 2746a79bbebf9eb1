/*
 * Turns a scope token into the party Pokémon entities a movement command should act on. For each
 * party Pokémon with a spawned entity, it checks the scope,
 * MovementDispositionService.providerAvailable, ActionEligibilityRules and TemperTrustManager. The
 * survivors are sorted nearest first, and "auto" keeps only the closest one. findOwned looks up
 * one entity by UUID using only the availability check.
 */
package com.fendavan.cobblemonfieldsurvival.mobility;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.fendavan.cobblemonfieldsurvival.action.ActionEligibilityRules;
import com.fendavan.cobblemonfieldsurvival.field.TemperTrustManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

/** Server boundary for resolving `all`, `auto`, or a summoned UUID to eligible Pokémon entities. */
public final class MovementCommandTargets {
    public interface StaminaRead { double current(Object pokemon) throws Exception; }
    private MovementCommandTargets() {}

    public static List<PokemonEntity> resolve(ServerPlayer owner, String token, long tick,
                                              Predicate<UUID> resting, StaminaRead stamina) throws Exception {
        MovementScope scope = MovementScope.parse(token);
        // An unparseable token or a dead owner yields an empty immutable list without reading
        // party storage.
        if (scope == null || !owner.isAlive()) return List.of();
        List<PokemonEntity> result = new ArrayList<>();
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getParty(owner)) {
            if (pokemon == null) continue;
            PokemonEntity entity = pokemon.getEntity();
            if (entity == null || !scope.matches(entity.getUUID())
                    || !MovementDispositionService.providerAvailable(owner.isAlive(), true,
                    entity.level() == owner.level(), entity.isAlive(), pokemon.isFainted())) continue;
            // Only fainted state, the exhaustion flag, resting and current stamina vary here; the
            // other inputs are fixed. Reading exhaustion may write the migrated key into the
            // Pokémon's persistent data, and a stamina read that throws propagates out of resolve.
            var inputs = new ActionEligibilityRules.Inputs(true, true, true, true, true,
                    pokemon.isFainted(), MovementExhaustion.read(pokemon.getPersistentData()),
                    resting.test(entity.getUUID()), true, stamina.current(pokemon), 0, true);
            if (ActionEligibilityRules.eligible(inputs)
                    && TemperTrustManager.validate(owner, entity, pokemon, tick)) result.add(entity);
        }
        // Sorting by squared distance to the owner puts the nearest first, which is what "auto"
        // relies on.
        result.sort(Comparator.comparingDouble(owner::distanceToSqr));
        return scope.nearest() && !result.isEmpty() ? List.of(result.getFirst()) : result;
    }

    /**
     * Skips eligibility and temper checks, so an exhausted or resting Pokémon can still be found.
     * Returns null when the owner is dead or no available entity matches.
     */
    public static PokemonEntity findOwned(ServerPlayer owner, UUID entityId) {
        if (!owner.isAlive()) return null;
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getParty(owner)) {
            if (pokemon == null) continue;
            PokemonEntity entity = pokemon.getEntity();
            if (entity != null && entity.getUUID().equals(entityId)
                    && MovementDispositionService.providerAvailable(owner.isAlive(), true,
                    entity.level() == owner.level(), entity.isAlive(), pokemon.isFainted()))
                return entity;
        }
        return null;
    }
}

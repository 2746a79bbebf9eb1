package com.fendavan.cobblemonfieldsurvival.field;

import com.cobblemon.mod.common.api.spawning.CobblemonSpawnPools;
import com.cobblemon.mod.common.api.spawning.detail.PokemonSpawnDetail;
import com.cobblemon.mod.common.api.spawning.detail.SpawnDetail;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Derived species rarity. Spawn buckets decide the tier of ordinary species;
 * legendaries get a dedicated top tier.
 *
 * <p>Classifies a species to the rarest declared tier across its
 * spawns ("can be found as uncommon somewhere" treats the catch
 * as uncommon) and memoizes the answer, rebuilding only when the spawn pool
 * details change.
 */
public final class SpeciesRarity {
    public enum Tier {
        COMMON,
        UNCOMMON,
        RARE,
        ULTRA_RARE,
        LEGENDARY
    }

    /**
     * Touched only through the synchronized tier(String), so the class lock guards the cache and
     * both identity fields.
     */
    private static final Map<String, Tier> CACHE = new HashMap<>();
    private static Object cachedDetailsIdentity;
    private static int cachedDetailsSize = -1;

    private SpeciesRarity() {
    }

    /** Legendaries are their own top tier; everything else derives
     * from spawn-pool buckets. */
    public static Tier tier(Object pokemon) {
        // A null pokemon classifies as COMMON.
        if (pokemon == null) {
            return Tier.COMMON;
        }
        if (CobblemonFieldAccess.legendary(pokemon)) {
            return Tier.LEGENDARY;
        }
        return tier(CobblemonFieldAccess.speciesId(pokemon));
    }

    public static synchronized Tier tier(String speciesId) {
        refreshIfNeeded();
        // Species absent from the pool default to COMMON.
        return CACHE.getOrDefault(normalize(speciesId), Tier.COMMON);
    }

    /** Identity + size checks detect a changed details list without
     * rescanning on every lookup. */
    private static void refreshIfNeeded() {
        try {
            List<SpawnDetail> details = CobblemonSpawnPools.INSTANCE.getWORLD_SPAWN_POOL().getDetails();
            // An exception partway through leaves the identity unchanged, so the next lookup
            // rebuilds again.
            if (details == cachedDetailsIdentity && details.size() == cachedDetailsSize) {
                return;
            }
            // Rebuilt from scratch, so species dropped from the pool fall back to COMMON.
            CACHE.clear();
            for (SpawnDetail detail : details) {
                if (!(detail instanceof PokemonSpawnDetail pokemonDetail)) {
                    continue;
                }
                if (pokemonDetail.getPokemon() == null || detail.getBucket() == null) {
                    continue;
                }
                String species = normalize(pokemonDetail.getPokemon().getSpecies());
                // Names that normalize to empty are skipped.
                if (species.isEmpty()) {
                    continue;
                }
                Tier declared = fromBucket(detail.getBucket());
                // Keeps the higher ordinal, which is the rarer tier. For example, a species listed
                // as common in one spawn and rare in another becomes RARE.
                CACHE.merge(species, declared,
                        (existing, candidate) -> existing.ordinal() >= candidate.ordinal() ? existing : candidate);
            }
            cachedDetailsIdentity = details;
            cachedDetailsSize = details.size();
        } catch (Throwable ignored) {
            // Spawn pool unavailable: unclassified species fall back to COMMON.
        }
    }

    private static Tier fromBucket(String bucket) {
        // Underscores become hyphens, so "ULTRA_RARE" and "ultra-rare" match alike. Null or
        // unknown buckets count as COMMON.
        String value = bucket == null ? "" : bucket.toLowerCase(java.util.Locale.ROOT).replace('_', '-');
        return switch (value) {
            case "ultra-rare", "ultrarare" -> Tier.ULTRA_RARE;
            case "rare" -> Tier.RARE;
            case "uncommon" -> Tier.UNCOMMON;
            default -> Tier.COMMON;
        };
    }

    /**
     * Lowercases and trims, drops everything up to the first colon, then cuts at the first space.
     * For example, "ns:Pikachu extra" becomes "pikachu".
     */
    private static String normalize(String species) {
        if (species == null) {
            return "";
        }
        String value = species.toLowerCase(java.util.Locale.ROOT).trim();
        int colon = value.indexOf(':');
        if (colon >= 0) {
            value = value.substring(colon + 1);
        }
        int space = value.indexOf(' ');
        if (space >= 0) {
            value = value.substring(0, space);
        }
        return value;
    }
}

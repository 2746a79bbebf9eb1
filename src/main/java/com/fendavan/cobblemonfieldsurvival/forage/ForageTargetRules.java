/*
 * Static id rules for foraging: a fixed map from harvested items to the seed ids dropped with
 * them, and a block-id test for forage targets. Every id is trimmed and lowercased first, so case
 * and surrounding spaces never change a result.
 */
package com.fendavan.cobblemonfieldsurvival.forage;

import java.util.Locale;

public final class ForageTargetRules {
    private ForageTargetRules() {}

    public static String companionSeedId(String harvestedId) {
        // Matching is exact on the full namespaced id. Any other id, including null (which
        // normalizes to an empty string), returns null.
        return switch (normalize(harvestedId)) {
            case "minecraft:beetroot" -> "minecraft:beetroot_seeds";
            case "cobblemon:vivichoke" -> "cobblemon:vivichoke_seeds";
            case "farmersdelight:tomato" -> "farmersdelight:tomato_seeds";
            case "farmersdelight:cabbage" -> "farmersdelight:cabbage_seeds";
            case "cobblemon:red_mint_leaf" -> "cobblemon:red_mint_seeds";
            case "cobblemon:blue_mint_leaf" -> "cobblemon:blue_mint_seeds";
            case "cobblemon:green_mint_leaf" -> "cobblemon:green_mint_seeds";
            case "cobblemon:pink_mint_leaf" -> "cobblemon:pink_mint_seeds";
            case "cobblemon:cyan_mint_leaf" -> "cobblemon:cyan_mint_seeds";
            case "cobblemon:white_mint_leaf" -> "cobblemon:white_mint_seeds";
            default -> null;
        };
    }

    public static boolean isCandidateBlock(String blockId) {
        String id = normalize(blockId);
        int separator = id.indexOf(':');
        // The namespace is stripped, so the test depends only on the path and a block from any mod
        // can match. An id without a colon is used whole.
        String key = separator >= 0 ? id.substring(separator + 1) : id;
        // Bare ground blocks are never foraging targets.
        return !(key.equals("grass_block") || key.equals("dirt") || key.equals("coarse_dirt")
                || key.equals("rooted_dirt") || key.equals("podzol") || key.equals("mycelium")
                || key.equals("moss_block")) && (key.equals("short_grass") || key.equals("tall_grass")
                || key.contains("fern") || key.contains("flower") || key.contains("bush")
                || key.contains("mushroom") || key.contains("berry") || key.contains("sapling")
                || key.contains("azalea") || key.contains("moss_carpet")
                || key.contains("vine") || key.contains("crop")
                || key.equals("wheat") || key.equals("carrots") || key.equals("potatoes")
                || key.equals("beetroots") || key.equals("cocoa"));
    }

    private static String normalize(String id) {
        // Null becomes an empty string, so callers never receive null from this method.
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }
}

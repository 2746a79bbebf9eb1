/*
 * Classifies block ids as ore and groups deepslate and normal variants into one vein family.
 */
package com.fendavan.cobblemonfieldsurvival.tunnel;

import java.util.Locale;

public final class OreVeinRules {
    private OreVeinRules() {
    }

    public static boolean isOre(String blockId) {
        String id = normalize(blockId);
        String path = path(id);
        return path.endsWith("_ore") || path.equals("ancient_debris");
    }

    /**
     * Ids are trimmed and lower-cased first, so "minecraft:deepslate_iron_ore" and "iron_ore" both
     * give "minecraft:iron_ore".
     */
    public static String family(String blockId) {
        String id = normalize(blockId);
        int separator = id.indexOf(':');
        String namespace = separator >= 0 ? id.substring(0, separator) : "minecraft";
        String path = path(id);
        if (path.startsWith("deepslate_")) {
            path = path.substring("deepslate_".length());
        }
        return namespace + ':' + path;
    }

    public static boolean sameVein(String expectedFamily, String candidateBlockId) {
        // A null family never matches, and the candidate must itself be an ore.
        return expectedFamily != null && isOre(candidateBlockId) && expectedFamily.equals(family(candidateBlockId));
    }

    private static String normalize(String value) {
        // Null is treated as an empty id rather than throwing.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static String path(String id) {
        int separator = id.indexOf(':');
        return separator >= 0 ? id.substring(separator + 1) : id;
    }
}

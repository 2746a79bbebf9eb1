/*
 * Decides whether one block in the tunnel path must stop digging and returns the player-facing
 * reason, or null when the block may be dug.
 */
package com.fendavan.cobblemonfieldsurvival.tunnel;

import java.util.Locale;

/** Pure tunnel-specific safety rules. */
public final class TunnelSafetyRules {
    private TunnelSafetyRules() { }

    public static String unsafeReason(boolean hasBlockEntity, String blockId) {
        if (hasBlockEntity) return "a container, machine, or other block entity is in the tunnel path.";
        // A null id becomes empty and matches nothing. Any namespace before the first colon is
        // removed, so only the block path is matched.
        String path = blockId == null ? "" : blockId.toLowerCase(Locale.ROOT);
        if (path.contains(":")) path = path.substring(path.indexOf(':') + 1);
        // Matching is by substring, so any id that contains one of these words counts.
        if (path.contains("bedrock") || path.contains("barrier") || path.contains("command_block")
                || path.contains("structure_block") || path.contains("jigsaw")
                || path.contains("end_portal") || path.contains("nether_portal")) {
            return "an unbreakable or protected block is in the tunnel path.";
        }
        // Checked after the protected list, so an id matching both gets the protected-block
        // message.
        if (path.contains("lava")) return "lava is directly in the tunnel path.";
        return null;
    }
}

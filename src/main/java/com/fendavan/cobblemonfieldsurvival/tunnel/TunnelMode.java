package com.fendavan.cobblemonfieldsurvival.tunnel;

import java.util.Locale;

/** How a tunnel job digs: straight ahead, a descending staircase, or following an ore vein. */
public enum TunnelMode {
    FORWARD,
    STRAIGHT_STAIRCASE,
    ORE_MINING;

    /**
     * Reads a /cbs tunnel mode token the way TunnelCommandMessage.decode does (trimmed, upper-case).
     * Ore Mining has its own command, so it is refused here like an unknown token.
     */
    public static TunnelMode parse(String token) {
        TunnelMode mode = valueOf(token == null ? "" : token.trim().toUpperCase(Locale.ROOT));
        if (mode == ORE_MINING) throw new IllegalArgumentException("Ore Mining uses its dedicated command");
        return mode;
    }
}

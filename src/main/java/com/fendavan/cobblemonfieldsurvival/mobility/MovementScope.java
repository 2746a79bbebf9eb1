/*
 * Parses a movement target token into either every summoned Pokémon, the nearest one, or one
 * entity UUID.
 */
package com.fendavan.cobblemonfieldsurvival.mobility;

import java.util.UUID;

/** Parsed server-side scope for `all`, `auto`, or one specific summoned Pokémon. */
public record MovementScope(boolean nearest, UUID entity) {
    /**
     * The keywords are case-insensitive, and anything else is parsed as a UUID; a null or
     * malformed token returns null, which resolve treats as no targets.
     */
    public static MovementScope parse(String token) {
        if ("all".equalsIgnoreCase(token)) return new MovementScope(false, null);
        if ("auto".equalsIgnoreCase(token)) return new MovementScope(true, null);
        try { return new MovementScope(false, UUID.fromString(token)); }
        catch (IllegalArgumentException | NullPointerException invalid) { return null; }
    }

    public boolean matches(UUID candidate) {
        // A null entity matches every candidate, covering both all and auto.
        return entity == null || entity.equals(candidate);
    }
}

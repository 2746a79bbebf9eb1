/*
 * Immutable description of one field action as stored by the ActionDefinitions registry.
 */
package com.fendavan.cobblemonfieldsurvival.action;

public record ActionDefinition(
        String id,
        FieldCapability capability,
        boolean requiresTrust,
        boolean requiresPing,
        double fixedStaminaCost
) {
}

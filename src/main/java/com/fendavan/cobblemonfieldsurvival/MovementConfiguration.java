/*
 * Returns moveSpeed from a fresh StandaloneActionConfig.load() result on every call, with no
 * caching here.
 */
package com.fendavan.cobblemonfieldsurvival;

public final class MovementConfiguration {
    private MovementConfiguration() {
    }

    public static double speed() {
        return StandaloneActionConfig.load().moveSpeed;
    }
}

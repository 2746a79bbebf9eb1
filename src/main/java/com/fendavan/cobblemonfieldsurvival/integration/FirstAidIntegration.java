/*
 * Decides once, during class initialization, whether the firstaid mod integration is used, and
 * available() returns that stored flag. The probe only logs whether the mod's capability class
 * loads; every path returns false.
 */
package com.fendavan.cobblemonfieldsurvival.integration;

import com.fendavan.cobblemonfieldsurvival.platform.PlatformServices;

/** Detects First Aid; always reports it unavailable so vanilla healing is used. */
public final class FirstAidIntegration {
    private static final boolean AVAILABLE = detectPublicAccess();

    private FirstAidIntegration() {
    }

    public static boolean available() {
        return AVAILABLE;
    }

    private static boolean detectPublicAccess() {
        if (!PlatformServices.environment().isModLoaded("firstaid")) return false;
        try {
            // Catching Throwable also covers linkage errors raised while loading the class.
            Class.forName("ichttt.mods.firstaid.api.CapabilityExtendedHealthSystem");
            System.out.println("[Cobblemon Field Survival] First Aid detected, but its public 1.21.1 API has no player damage-model accessor; using safe vanilla healing.");
        } catch (Throwable error) {
            System.err.println("[Cobblemon Field Survival] First Aid public API is unavailable; using vanilla healing: "
                    + error.getClass().getSimpleName() + ": " + error.getMessage());
        }
        return false;
    }
}

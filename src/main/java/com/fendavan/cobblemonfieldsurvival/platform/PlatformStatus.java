/*
 * Builds a one-line, pipe-separated status string from a platform's loader name, Cobblemon
 * presence and gameplay flag.
 */
package com.fendavan.cobblemonfieldsurvival.platform;

public final class PlatformStatus {
    private PlatformStatus() {}

    /**
     * For example, version "1.0" on NeoForge with Cobblemon loaded yields "CFS 1.0 | NeoForge |
     * Cobblemon: present | Gameplay enabled".
     */
    public static String describe(PlatformEnvironment platform, String version) {
        return "CFS " + version + " | " + platform.loaderName()
                + " | Cobblemon: " + (platform.isModLoaded("cobblemon") ? "present" : "missing")
                + " | " + (platform.gameplayAvailable()
                ? "Gameplay enabled"
                : "BOOTSTRAP ONLY: full gameplay and optional integrations are not ported");
    }
}

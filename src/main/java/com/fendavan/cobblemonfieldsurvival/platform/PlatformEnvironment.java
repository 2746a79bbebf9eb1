/*
 * Abstracts the mod loader: its name, config folder, mod presence, and whether gameplay is
 * available.
 */
package com.fendavan.cobblemonfieldsurvival.platform;

import java.nio.file.Path;

public interface PlatformEnvironment {
    String loaderName();
    Path configDirectory();
    boolean isModLoaded(String modId);
    boolean gameplayAvailable();
}

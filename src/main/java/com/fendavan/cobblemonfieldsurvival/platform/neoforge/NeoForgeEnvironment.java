/*
 * Implements PlatformEnvironment for NeoForge; it always reports gameplay as available and
 * delegates mod checks to ModList.
 */
package com.fendavan.cobblemonfieldsurvival.platform.neoforge;

import com.fendavan.cobblemonfieldsurvival.platform.PlatformEnvironment;

import java.nio.file.Path;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

public final class NeoForgeEnvironment implements PlatformEnvironment {
    @Override public String loaderName() { return "NeoForge"; }
    @Override public boolean gameplayAvailable() { return true; }
    @Override public boolean isModLoaded(String modId) { return ModList.get().isLoaded(modId); }

    @Override
    public Path configDirectory() {
        // Falls back to the relative path "config" when FMLPaths returns null or throws. A thrown
        // error, including a LinkageError when FML classes cannot be resolved, is logged to
        // stderr. A null result falls back without logging.
        try {
            final Path directory = FMLPaths.CONFIGDIR.get();
            if (directory != null) return directory;
        } catch (final RuntimeException | LinkageError error) {
            System.err.println("[Cobblemon Field Survival] Could not resolve NeoForge config directory; using ./config.");
        }
        return Path.of("config");
    }
}

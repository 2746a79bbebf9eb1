package com.fendavan.cobblemonfieldsurvival;

import com.fendavan.cobblemonfieldsurvival.diagnostics.FailureDiagnostics;
import com.fendavan.cobblemonfieldsurvival.platform.PlatformServices;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Resolves the config directory once and caches it, and handles config file migration.
 */
public final class ConfigPathResolver {
    /**
     * This is volatile so the double-checked read in configDirectory sees a fully published Path
     * without taking the lock.
     */
    private static volatile Path cached;

    private ConfigPathResolver() {
    }

    public static Path configDirectory() {
        // The fast path reads the volatile field once. The lock is taken only until the first
        // resolve, so resolve() runs at most once unless the test setter resets the cache.
        Path result = cached;
        if (result != null) {
            return result;
        }
        synchronized (ConfigPathResolver.class) {
            result = cached;
            if (result == null) {
                result = resolve();
                cached = result;
            }
        }
        return result;
    }

    /** Migrates a legacy file name to the current name when the latter is absent. */
    public static Path configFile(String currentName, String legacyName) {
        Path current = configDirectory().resolve(currentName);
        Path legacy = configDirectory().resolve(legacyName);
        // Migration happens only when the current file is absent. If both files exist, the legacy
        // one is left untouched. A failed move is only warned, and the current path is still
        // returned even though it may not exist.
        if (!Files.exists(current) && Files.exists(legacy)) {
            try {
                Files.move(legacy, current, StandardCopyOption.REPLACE_EXISTING);
                System.out.println("[Cobblemon Field Survival] Migrated config " + legacyName
                        + " -> " + currentName);
            } catch (Throwable error) {
                FailureDiagnostics.warn("config-migrate-" + currentName,
                        "Migrating config " + legacyName + " to " + currentName,
                        error);
            }
        }
        return current;
    }

    /**
     * Writes the cache without locking. Passing null makes the next configDirectory() call resolve
     * again.
     */
    public static void setConfigDirectoryForTests(Path directory) {
        cached = directory;
    }

    /**
     * Writes a migrated properties file atomically: backup the original, write
     * a temporary file, then atomic-move it into place (with explicit replace).
     */
    public static void writeMigrated(Path path, String content) throws IOException {
        Files.createDirectories(path.getParent());
        Path backup = path.resolveSibling(path.getFileName() + ".pre-migration.bak");
        // The backup is made only once, so later migrations keep the first original rather than
        // overwriting it.
        if (Files.exists(path) && !Files.exists(backup)) {
            Files.copy(path, backup, StandardCopyOption.COPY_ATTRIBUTES);
        }
        // The temporary file sits in the same directory so the move stays on one filesystem, which
        // an atomic move needs.
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(temporary, content, StandardCharsets.UTF_8);
        try {
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            // Some filesystems do not support atomic move; fall back to an
            // explicit replacing move.
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static Path resolve() {
        return PlatformServices.environment().configDirectory();
    }
}

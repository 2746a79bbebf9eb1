/*
 * Reads worker limits from a properties file, fills in any missing keys with defaults and writes
 * the file back. Each number is then parsed and clamped to a fixed range. Any I/O failure is
 * printed and loading continues with whatever properties were read, so unreadable values fall back
 * to defaults.
 */
package com.fendavan.cobblemonfieldsurvival.worker;

import com.fendavan.cobblemonfieldsurvival.ConfigPathResolver;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public record WorkerConfig(
        int maximumJobsPerPlayer,
        int maximumChunksPerPlayer,
        int maximumChunksPerJob,
        int maximumOreVeinBlocks,
        int oreSearchRadius,
        boolean offlineWorkEnabled
) {
    public static WorkerConfig load() {
        Path path = ConfigPathResolver.configFile(
                "cobblemonfieldsurvival-workers.properties",
                "cobblebrainsurvival-workers.properties"
        );
        Properties p = new Properties();
        try {
            Files.createDirectories(path.getParent());
            // Existing values load first, so the putIfAbsent calls below only add missing keys and
            // keep the user's settings.
            if (Files.exists(path)) try (InputStream in = Files.newInputStream(path)) { p.load(in); }
            p.putIfAbsent("maximum_persistent_worker_jobs_per_player", "2");
            p.putIfAbsent("maximum_loaded_worker_chunks_per_player", "4");
            p.putIfAbsent("maximum_loaded_chunks_per_worker_job", "2");
            p.putIfAbsent("maximum_ore_vein_blocks", "64");
            p.putIfAbsent("ore_mining_search_radius", "16");
            p.putIfAbsent("offline_worker_chunk_loading", "false");
            // Writing back puts every known key into the file, including keys that were only
            // filled in as defaults.
            try (OutputStream out = Files.newOutputStream(path)) { p.store(out, "Cobblemon Field Survival persistent worker limits"); }
        } catch (Exception error) {
            System.err.println("[Cobblemon Field Survival] Could not load worker config: " + error);
        }
        return new WorkerConfig(
                integer(p, "maximum_persistent_worker_jobs_per_player", 2, 1, 16),
                integer(p, "maximum_loaded_worker_chunks_per_player", 4, 1, 32),
                integer(p, "maximum_loaded_chunks_per_worker_job", 2, 1, 4),
                integer(p, "maximum_ore_vein_blocks", 64, 1, 256),
                integer(p, "ore_mining_search_radius", 16, 4, 32),
                Boolean.parseBoolean(p.getProperty("offline_worker_chunk_loading", "false"))
        );
    }

    private static int integer(Properties p, String key, int fallback, int min, int max) {
        // Out-of-range values are clamped, so 99 for jobs per player becomes 16; a missing or
        // non-numeric value makes parseInt throw, and the unclamped fallback is used instead.
        try { return Math.max(min, Math.min(max, Integer.parseInt(p.getProperty(key)))); }
        catch (RuntimeException ignored) { return fallback; }
    }
}

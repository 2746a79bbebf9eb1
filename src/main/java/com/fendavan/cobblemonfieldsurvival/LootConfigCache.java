/*
 * Caches file contents by absolute normalised path and reuses them while the last-modified time is
 * unchanged; invalidate forces the next read back to disk.
 */
package com.fendavan.cobblemonfieldsurvival;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;

final class LootConfigCache {
    private static final ConcurrentHashMap<Path, Entry> CACHE = new ConcurrentHashMap<>();

    private LootConfigCache() {
    }

    static String read(Path path) throws Exception {
        Path key = path.toAbsolutePath().normalize();
        // Throws if the file is missing, so a deleted file is never served from cache.
        long modified = Files.getLastModifiedTime(key).toMillis();
        Entry found = CACHE.get(key);
        if (found != null && found.modified == modified) {
            return found.contents;
        }
        // Not cached yet or changed on disk since the last read.
        String contents = Files.readString(key, StandardCharsets.UTF_8);
        // Concurrent readers may both read the file; the later put wins.
        CACHE.put(key, new Entry(modified, contents));
        return contents;
    }

    static void invalidate(Path path) {
        CACHE.remove(path.toAbsolutePath().normalize());
    }

    private record Entry(long modified, String contents) {
    }
}

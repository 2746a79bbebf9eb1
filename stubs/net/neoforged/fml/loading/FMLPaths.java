// Stand-in for FML: the game and config folders, resolved under a root the host chooses.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;
    private Path absolute;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static void loadAbsolutePaths(Path root) {
        for (FMLPaths path : values()) {
            path.absolute = root.resolve(path.relative).toAbsolutePath().normalize();
            try {
                Files.createDirectories(path.absolute);
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        }
    }

    // The host may put the config folder anywhere (the example host and the tests' fixture do).
    public static void loadAbsolutePaths(Path gameDir, Path configDir) {
        GAMEDIR.absolute = gameDir.toAbsolutePath().normalize();
        CONFIGDIR.absolute = configDir.toAbsolutePath().normalize();
        try {
            Files.createDirectories(CONFIGDIR.absolute);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    public Path get() {
        if (absolute == null) loadAbsolutePaths(Path.of(""));
        return absolute;
    }
}

// Stand-in for NeoForge, which no registry here serves: only what the mod and the stand-in server call.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Resolved against the working directory, where the server runs. */
    public Path get() {
        return Path.of(relative).toAbsolutePath();
    }
}

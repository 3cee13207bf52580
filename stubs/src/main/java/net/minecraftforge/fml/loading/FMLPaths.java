// Stand-in for FML's FMLPaths: the game directory (working directory or -Dfml.gameDir) and its config folder.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        Path root = Path.of(System.getProperty("fml.gameDir", "")).toAbsolutePath().normalize();
        return relative.isEmpty() ? root : root.resolve(relative);
    }
}

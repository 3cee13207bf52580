// Stand-in for Forge's ServerLifecycleHooks: remembers the running server.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Called by the server when it starts. */
    public static void handleServerAboutToStart(MinecraftServer server) {
        currentServer = server;
    }

    /** Called by the server when it has stopped. */
    public static void handleServerStopped(MinecraftServer server) {
        if (currentServer == server) {
            currentServer = null;
        }
    }
}

// Stand-in for net.minecraft.server.MinecraftServer: scaffold, members added as the mod uses them.
package net.minecraft.server;

public class MinecraftServer {
}

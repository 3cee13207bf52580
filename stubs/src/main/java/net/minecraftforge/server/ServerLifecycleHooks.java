// Stand-in for net.minecraftforge.server.ServerLifecycleHooks: scaffold, members added as the mod uses them.
package net.minecraftforge.server;

public class ServerLifecycleHooks {
}

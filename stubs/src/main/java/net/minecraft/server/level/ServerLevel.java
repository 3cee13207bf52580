// Stand-in for net.minecraft.server.level.ServerLevel: scaffold, members added as the mod uses them.
package net.minecraft.server.level;

public class ServerLevel {
}

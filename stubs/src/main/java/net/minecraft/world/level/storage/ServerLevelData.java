// Stand-in for net.minecraft.world.level.storage.ServerLevelData: scaffold, members added as the mod uses them.
package net.minecraft.world.level.storage;

public class ServerLevelData {
}

// Stand-in for net.minecraftforge.network.PacketDistributor: scaffold, members added as the mod uses them.
package net.minecraftforge.network;

public class PacketDistributor {
}

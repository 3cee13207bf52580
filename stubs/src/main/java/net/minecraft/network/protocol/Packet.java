// Stand-in for net.minecraft.network.protocol.Packet: scaffold, members added as the mod uses them.
package net.minecraft.network.protocol;

public class Packet<T> {
}

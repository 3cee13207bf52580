// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl: scaffold, members added as the mod uses them.
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl {
}

// Stand-in for net.minecraft.network.protocol.game.ClientGamePacketListener: scaffold, members added as the mod uses them.
package net.minecraft.network.protocol.game;

public class ClientGamePacketListener {
}

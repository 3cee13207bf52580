// Stand-in for net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket: scaffold, members added as the mod uses them.
package net.minecraft.network.protocol.game;

public class ServerboundSetCreativeModeSlotPacket {
}

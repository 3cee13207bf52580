// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server side of one player's connection.
package net.minecraft.server.network;

import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class ServerGamePacketListenerImpl {
    public ServerPlayer f_9743_;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.f_9743_ = player;
    }

    public void handleSetCreativeModeSlot(ServerboundSetCreativeModeSlotPacket packet) {
        int slot = packet.m_134561_();
        ItemStack stack = packet.m_134564_();
        if (slot >= 1 && slot < f_9743_.f_36095_.f_38839_.size() && stack.m_41613_() <= 64) {
            f_9743_.f_36095_.m_38853_(slot).m_5852_(stack);
            f_9743_.f_36095_.m_38946_();
        }
    }
}

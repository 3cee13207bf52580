// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server side of one player's connection.
package net.minecraft.server.network;

import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.List;

public class ServerGamePacketListenerImpl {
    public ServerPlayer f_9743_;
    private final List<Object> sent = new ArrayList<>();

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

    /** The mod-channel packets sent to this player's client, as it decoded them, newest last (read by the server start). */
    public List<Object> sentPackets() {
        return sent;
    }
}

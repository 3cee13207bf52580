/*
 * Client-to-server message naming an ability slot index. On the main thread the server activates
 * that slot for the sender and then resends the sender's resource pools.
 */
package org.bridatro.pointblankevents.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.register.PBEventAbilities;
import org.bridatro.pointblankevents.service.AbilityService;

public record AbilityUseC2SPacket(int slot)
{
    public static void encode(@NotNull AbilityUseC2SPacket message, @NotNull FriendlyByteBuf buffer)
    {
        buffer.m_130130_(message.slot());
    }

    public static @NotNull AbilityUseC2SPacket decode(@NotNull FriendlyByteBuf buffer)
    {
        // Decoding accepts any int; the slot range is checked only when the packet is handled.
        return new AbilityUseC2SPacket(buffer.m_130242_());
    }

    public static void handle(@NotNull AbilityUseC2SPacket message, @NotNull Supplier<NetworkEvent.Context> contextSupplier)
    {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() ->
        {
            ServerPlayer player = context.getSender();
            if (player == null) return;

            int slot = message.slot();
            // Out-of-range slots, such as -1 or SLOTS itself, are dropped silently and send no
            // pool update.
            if (slot < 0 || slot >= PBEventAbilities.SLOTS) return;
            AbilityService.activateSlot(player, slot);
            PBEventsNetwork.sendResourcePools(player);
        });
        context.setPacketHandled(true);
    }
}

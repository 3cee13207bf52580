/*
 * Client-to-server message carrying one ability input. The input is written as its enum ordinal
 * and read back with a range check. On the server thread it activates that input for the sender,
 * then resends the sender's resource pools so the client sees the result.
 */
package org.bridatro.pointblankevents.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.register.PBEventAbilities;
import org.bridatro.pointblankevents.service.AbilityService;

public record AbilityInputC2SPacket(PBEventAbilities.AbilityInput input)
{
    public static void encode(@NotNull AbilityInputC2SPacket message, @NotNull FriendlyByteBuf buffer)
    {
        buffer.m_130130_(message.input().ordinal());
    }

    public static @NotNull AbilityInputC2SPacket decode(@NotNull FriendlyByteBuf buffer)
    {
        PBEventAbilities.AbilityInput[] inputs = PBEventAbilities.AbilityInput.values();
        int ordinal = buffer.m_130242_();
        // A negative ordinal, or one equal to values().length, throws instead of indexing past the
        // array; client and server must list the constants in the same order.
        if (ordinal < 0 || ordinal >= inputs.length) throw new IllegalArgumentException("Invalid ability input ordinal: " + ordinal);
        return new AbilityInputC2SPacket(inputs[ordinal]);
    }

    public static void handle(@NotNull AbilityInputC2SPacket message, @NotNull Supplier<NetworkEvent.Context> contextSupplier)
    {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() ->
        {
            ServerPlayer player = context.getSender();
            if (player == null) return;

            AbilityService.activateInput(player, message.input());
            PBEventsNetwork.sendResourcePools(player);
        });
        // The packet is marked handled at once, while the queued work runs later on the main
        // thread.
        context.setPacketHandled(true);
    }
}

/*
 * Server-to-client message that carries an ammo adjustment kind with its amount, remaining and
 * total counts, and shows them through the client display on the main thread.
 */
package org.bridatro.pointblankevents.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.service.AmmoAdjustmentDisplay;

public record AmmoAdjustmentS2CPacket(
        AmmoAdjustmentDisplay.Kind kind,
        int amount,
        int remaining,
        int total)
{
    public static void encode(@NotNull AmmoAdjustmentS2CPacket msg, @NotNull FriendlyByteBuf buf)
    {
        buf.m_130130_(msg.kind().ordinal());
        // Negative counts are clamped to zero before writing, so an amount of -3 is sent as 0 and
        // values from this encoder decode as zero or more.
        buf.m_130130_(Math.max(0, msg.amount()));
        buf.m_130130_(Math.max(0, msg.remaining()));
        buf.m_130130_(Math.max(0, msg.total()));
    }

    public static @NotNull AmmoAdjustmentS2CPacket decode(@NotNull FriendlyByteBuf buf)
    {
        return new AmmoAdjustmentS2CPacket(
                AmmoAdjustmentDisplay.Kind.byOrdinal(buf.m_130242_()),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.m_130242_());
    }

    public static void handle(@NotNull AmmoAdjustmentS2CPacket msg, @NotNull Supplier<NetworkEvent.Context> supplier)
    {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> AmmoAdjustmentDisplay.show(msg.kind(), msg.amount(), msg.remaining(), msg.total()));
        ctx.setPacketHandled(true);
    }
}

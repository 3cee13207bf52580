/*
 * Sends a text string from server to client, where ClipboardClientHandler.copy receives it on the
 * main thread. The compact constructor enforces MAX_LENGTH, and the same limit is passed to the
 * buffer's write and read calls. An oversized string is therefore refused when the record is
 * built, including when decode builds it.
 */
package org.bridatro.pointblankevents.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.client.ClipboardClientHandler;

public record CopyTextS2CPacket(@NotNull String text) {
    /**
     * Shared by the constructor check, encode and decode, so changing it moves all three limits
     * together.
     */
    private static final int MAX_LENGTH = 32767;

    public CopyTextS2CPacket {
        if (text.length() > MAX_LENGTH) {
            throw new IllegalArgumentException("Clipboard text exceeds protocol limit");
        }
    }

    public static void encode(@NotNull CopyTextS2CPacket packet, @NotNull FriendlyByteBuf buffer) {
        buffer.m_130072_(packet.text(), MAX_LENGTH);
    }

    public static @NotNull CopyTextS2CPacket decode(@NotNull FriendlyByteBuf buffer) {
        return new CopyTextS2CPacket(buffer.m_130136_(MAX_LENGTH));
    }

    public static void handle(@NotNull CopyTextS2CPacket packet, @NotNull Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClipboardClientHandler.copy(packet.text()));
        context.setPacketHandled(true);
    }
}

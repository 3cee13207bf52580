/*
 * Carries the current value of each resource pool to the client as a count followed by that many
 * floats. handle passes the decoded array to ResourcePoolDisplay on the main thread.
 */
package org.bridatro.pointblankevents.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.client.ResourcePoolDisplay;
import org.bridatro.pointblankevents.register.PBEventResourcePools;

public record ResourcePoolS2CPacket(double[] values) {
    public static void encode(@NotNull ResourcePoolS2CPacket packet, @NotNull FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.values().length);
        for (double value : packet.values()) {
            // Each double is narrowed to float, matching the readFloat calls in decode.
            buffer.writeFloat((float) value);
        }
    }

    @NotNull
    public static ResourcePoolS2CPacket decode(@NotNull FriendlyByteBuf buffer) {
        // The count read from the buffer is clamped between 0 and MAX_POOLS. A negative count
        // gives an empty array, and decode reads exactly as many floats as the clamped size.
        int size = Math.max(0, Math.min(PBEventResourcePools.MAX_POOLS, buffer.m_130242_()));
        double[] values = new double[size];
        for (int i = 0; i < size; i++) {
            values[i] = buffer.readFloat();
        }
        return new ResourcePoolS2CPacket(values);
    }

    public static void handle(@NotNull ResourcePoolS2CPacket packet, @NotNull Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> ResourcePoolDisplay.accept(packet.values()));
        context.setPacketHandled(true);
    }
}

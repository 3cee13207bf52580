/*
 * Carries the resource pool bar definitions from server to client. encode writes a count and then
 * each bar's fields, and decode reads them back in the same order while checking the count, each
 * index and each segment value. handle then applies the decoded list on the client's main work
 * queue.
 */
package org.bridatro.pointblankevents.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.register.PBEventResourcePools;

public record ResourcePoolCatalogS2CPacket(List<PBEventResourcePools.PoolBar> bars) {
    public static void encode(@NotNull ResourcePoolCatalogS2CPacket packet, @NotNull FriendlyByteBuf buffer) {
        // Checked before anything is written, so an oversized list fails without leaving partial
        // data in the buffer.
        if (packet.bars().size() > PBEventResourcePools.MAX_POOLS) {
            throw new IllegalArgumentException("Resource pool catalog exceeds protocol limits");
        }

        buffer.m_130130_(packet.bars().size());
        for (PBEventResourcePools.PoolBar bar : packet.bars()) {
            buffer.m_130130_(bar.index());
            buffer.m_130083_(bar.name());
            buffer.writeInt(bar.color());
            // min, max and rest travel as floats, so the client sees float precision of the
            // server's double values.
            buffer.writeFloat((float) bar.min());
            buffer.writeFloat((float) bar.max());
            buffer.writeFloat((float) bar.rest());
            // Negative segment counts are written as 0, so -2 becomes 0. Decode accepts only 0
            // through MAX_SEGMENTS.
            buffer.m_130130_(Math.max(0, bar.segments()));
            buffer.writeBoolean(bar.alwaysShow());
        }
    }

    @NotNull
    public static ResourcePoolCatalogS2CPacket decode(@NotNull FriendlyByteBuf buffer) {
        int size = buffer.m_130242_();
        // Any out-of-range count throws and rejects the whole packet. The count may equal
        // MAX_POOLS, but an index must lie in the range from 0 up to MAX_POOLS minus 1.
        if (size < 0 || size > PBEventResourcePools.MAX_POOLS) {
            throw new IllegalArgumentException("Invalid resource pool catalog count: " + size);
        }

        List<PBEventResourcePools.PoolBar> bars = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            int index = buffer.m_130242_();
            if (index < 0 || index >= PBEventResourcePools.MAX_POOLS) {
                throw new IllegalArgumentException("Invalid resource pool index: " + index);
            }
            Component name = buffer.m_130238_();
            int color = buffer.readInt();
            float min = buffer.readFloat();
            float max = buffer.readFloat();
            float rest = buffer.readFloat();
            int segments = buffer.m_130242_();
            if (segments < 0 || segments > PBEventResourcePools.MAX_SEGMENTS) {
                throw new IllegalArgumentException("Invalid resource pool segment count: " + segments);
            }
            boolean alwaysShow = buffer.readBoolean();
            bars.add(new PBEventResourcePools.PoolBar(index, name, color, min, max, rest, segments, alwaysShow));
        }
        // List.copyOf makes the decoded list unmodifiable before it leaves decode.
        return new ResourcePoolCatalogS2CPacket(List.copyOf(bars));
    }

    public static void handle(@NotNull ResourcePoolCatalogS2CPacket packet, @NotNull Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // enqueueWork runs applyClientBars on the main thread rather than the network thread.
        // Marking the packet handled happens straight away, before that work runs.
        context.enqueueWork(() -> PBEventResourcePools.applyClientBars(packet.bars()));
        context.setPacketHandled(true);
    }
}

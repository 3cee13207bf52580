/*
 * Carries one numbered chunk of the gun catalog as item stacks, plus a flag marking the final
 * chunk. encode writes the index, the last flag, the stack count and then each stack. decode
 * checks the index and count, skips stacks for which m_41619_ is true, and rebuilds the record. On
 * receipt, GunCatalog.acceptClientChunk decides whether to take the chunk, and a client gun-tab
 * rebuild is requested only when it returns true.
 */
package org.bridatro.pointblankevents.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.client.GunTabRefresher;
import org.bridatro.pointblankevents.service.GunCatalog;

/** One chunk of the gun catalog sent to the client. */
public record GunCatalogS2CPacket(int index, boolean last, List<ItemStack> stacks) {
    public GunCatalogS2CPacket {
        // List.copyOf makes the stored list unmodifiable and throws NullPointerException if the
        // list or any element is null.
        stacks = List.copyOf(stacks);
    }

    public static void encode(@NotNull GunCatalogS2CPacket packet, @NotNull FriendlyByteBuf buffer) {
        if (packet.stacks.size() > GunCatalog.MAX_SYNCED_GUNS) {
            throw new IllegalArgumentException("Gun catalog chunk exceeds protocol limits");
        }
        buffer.m_130130_(packet.index);
        buffer.writeBoolean(packet.last);
        buffer.m_130130_(packet.stacks.size());
        for (ItemStack stack : packet.stacks) {
            buffer.m_130055_(stack);
        }
    }

    public static @NotNull GunCatalogS2CPacket decode(@NotNull FriendlyByteBuf buffer) {
        int index = buffer.m_130242_();
        // A negative index stops decoding before anything else is read.
        if (index < 0) {
            throw new IllegalStateException("Gun catalog packet declares chunk " + index);
        }
        boolean last = buffer.readBoolean();
        int size = buffer.m_130242_();
        // Bounding the count before allocating the list keeps a corrupt size from requesting a
        // huge ArrayList or an endless read loop.
        if (size < 0 || size > GunCatalog.MAX_SYNCED_GUNS) {
            throw new IllegalStateException("Gun catalog packet declares " + size + " weapons");
        }
        List<ItemStack> stacks = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            ItemStack stack = buffer.m_130267_();
            // Skipped stacks are still read from the buffer, so the decoded list can be shorter
            // than size without misaligning later fields.
            if (!stack.m_41619_()) stacks.add(stack);
        }
        return new GunCatalogS2CPacket(index, last, stacks);
    }

    public static void handle(@NotNull GunCatalogS2CPacket packet, @NotNull Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            if (!GunCatalog.acceptClientChunk(packet.index, packet.last, packet.stacks)) return;
            // Only on the CLIENT dist, and only after the chunk was accepted, is
            // GunTabRefresher.requestRebuild run.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> GunTabRefresher::requestRebuild);
        });
        context.setPacketHandled(true);
    }
}

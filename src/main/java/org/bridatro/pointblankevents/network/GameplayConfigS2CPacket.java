/*
 * Carries a SyncedGameplayConfig.Snapshot of five booleans and three doubles from server to
 * client, where SyncedGameplayConfig.apply installs it on the main thread. decode feeds its reads
 * straight into the Snapshot constructor. The write order in encode must therefore match that
 * constructor's parameter order: the crafting, grenade, destroy, unburnable and bloom flags first,
 * then the three bloom numbers.
 */
package org.bridatro.pointblankevents.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.service.SyncedGameplayConfig;

public record GameplayConfigS2CPacket(@NotNull SyncedGameplayConfig.Snapshot snapshot) {
    public static void encode(@NotNull GameplayConfigS2CPacket packet, @NotNull FriendlyByteBuf buffer) {
        SyncedGameplayConfig.Snapshot snapshot = packet.snapshot();
        buffer.writeBoolean(snapshot.instantCrafting());
        buffer.writeBoolean(snapshot.shootGrenadeEnabled());
        buffer.writeBoolean(snapshot.destroyItems());
        buffer.writeBoolean(snapshot.protectUnburnableItems());
        buffer.writeBoolean(snapshot.bloomEnabled());
        // These are written as full doubles, so the bloom values arrive without rounding.
        buffer.writeDouble(snapshot.bloomPerShotPerAmplitude());
        buffer.writeDouble(snapshot.bloomMaxPerAmplitude());
        buffer.writeDouble(snapshot.bloomDecayTicksPerShot());
    }

    public static @NotNull GameplayConfigS2CPacket decode(@NotNull FriendlyByteBuf buffer) {
        return new GameplayConfigS2CPacket(new SyncedGameplayConfig.Snapshot(
                buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
                buffer.readBoolean(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
    }

    public static void handle(@NotNull GameplayConfigS2CPacket packet, @NotNull Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The snapshot is applied only when the packet arrives on the client side. On any other
        // side it is still marked handled but otherwise ignored.
        if (context.getDirection().getReceptionSide().isClient()) {
            context.enqueueWork(() -> SyncedGameplayConfig.apply(packet.snapshot()));
        }
        context.setPacketHandled(true);
    }
}

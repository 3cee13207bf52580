/*
 * Ships one EssenceFlight, together with its world-space start and end points and two entity ids,
 * to the client, where EssenceSpawner.spawn builds the effect. encode writes the two Vec3s as
 * three doubles each, then the shifted entity ids, the three enum ordinals as single bytes, and
 * the flight's numeric fields. decode reads the same sequence and passes it by position to the
 * EssenceFlight constructor, so encode, decode and that constructor's parameter order must agree.
 * handle queues the work and also gates it with DistExecutor, so the spawner is reached only on
 * the CLIENT dist.
 */
package org.bridatro.pointblankevents.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.client.essence.EssenceSpawner;
import org.bridatro.pointblankevents.essence.EssenceAnchor;
import org.bridatro.pointblankevents.essence.EssenceArc;
import org.bridatro.pointblankevents.essence.EssenceFlight;

/**
 * Carries one {@link EssenceFlight}, fully inlined, with its endpoints to the client spawner.
 */
public record EssenceFlightS2CPacket(
        @NotNull Vec3 from, @NotNull Vec3 to,
        int fromEntity, int toEntity, @NotNull EssenceFlight flight
) {
    public static void encode(@NotNull EssenceFlightS2CPacket packet, @NotNull FriendlyByteBuf buffer) {
        writeVec3(buffer, packet.from);
        writeVec3(buffer, packet.to);
        // Ids are shifted up by one so that -1 goes out as 0; decode subtracts one to restore it.
        buffer.m_130130_(packet.fromEntity + 1);
        buffer.m_130130_(packet.toEntity + 1);

        EssenceFlight flight = packet.flight;
        // writeByte keeps only the low eight bits of each ordinal. decode turns these bytes back
        // into enum constants through byOrdinal, passing HIT and SHOOTER as the second argument
        // for the two anchors.
        buffer.writeByte(flight.from().ordinal());
        buffer.writeByte(flight.to().ordinal());
        buffer.writeByte(flight.arc().ordinal());
        buffer.m_130130_(flight.motes());
        // The double-valued fields travel as floats, so the client sees them at float precision.
        // For example, a wander of 0.1 arrives as about 0.10000000149.
        buffer.writeFloat((float) flight.bow());
        buffer.m_130130_(flight.hops());
        buffer.writeFloat((float) flight.turns());
        buffer.writeFloat((float) flight.wander());
        buffer.writeFloat((float) flight.speed());
        buffer.writeFloat((float) flight.sourceSpread());
        buffer.writeFloat((float) flight.arrivalOffset());
        buffer.writeInt(flight.color());
        buffer.writeFloat(flight.width());
        buffer.m_130130_((int) flight.lifetimeMillis());
        buffer.m_130130_((int) flight.staggerMillis());
    }

    public static @NotNull EssenceFlightS2CPacket decode(@NotNull FriendlyByteBuf buffer) {
        Vec3 from = readVec3(buffer);
        Vec3 to = readVec3(buffer);
        int fromEntity = buffer.m_130242_() - 1;
        int toEntity = buffer.m_130242_() - 1;
        // Arguments evaluate left to right, so this list is the exact read order: from anchor, to
        // anchor, arc, motes, bow, hops, turns, wander, speed, sourceSpread, arrivalOffset, color,
        // width, lifetime, stagger.
        EssenceFlight flight = new EssenceFlight(
                EssenceAnchor.byOrdinal(buffer.readByte(), EssenceAnchor.HIT),
                EssenceAnchor.byOrdinal(buffer.readByte(), EssenceAnchor.SHOOTER),
                EssenceArc.byOrdinal(buffer.readByte()),
                buffer.m_130242_(), buffer.readFloat(),
                buffer.m_130242_(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                buffer.readFloat(), buffer.readFloat(), buffer.readInt(), buffer.readFloat(),
                buffer.m_130242_(), buffer.m_130242_());
        return new EssenceFlightS2CPacket(from, to, fromEntity, toEntity, flight);
    }

    public static void handle(@NotNull EssenceFlightS2CPacket packet, @NotNull Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // unsafeRunWhenOn takes a supplier of a Runnable, hence the double lambda. The spawn call
        // runs only when the dist is CLIENT, inside the main-thread work.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                EssenceSpawner.spawn(packet.from, packet.to, packet.fromEntity, packet.toEntity, packet.flight)));
        context.setPacketHandled(true);
    }

    /**
     * Writes 24 bytes per vector, and readVec3 feeds them back to the Vec3 constructor in the same
     * order.
     */
    private static void writeVec3(@NotNull FriendlyByteBuf buffer, @NotNull Vec3 vec3) {
        buffer.writeDouble(vec3.f_82479_);
        buffer.writeDouble(vec3.f_82480_);
        buffer.writeDouble(vec3.f_82481_);
    }

    private static @NotNull Vec3 readVec3(@NotNull FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }
}

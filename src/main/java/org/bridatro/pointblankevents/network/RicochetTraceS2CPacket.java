/*
 * Sends the segments of one ricochet trace, tagged with the shooter's entity id, from the server
 * to a client. The constructor caps the segment count and keeps an unmodifiable copy of the list.
 * encode writes the id, the count, then the start and end vectors of each segment. decode checks
 * the count and rebuilds through the same constructor. handle queues the result for
 * RicochetTraceClientHandler on the game thread.
 */
package org.bridatro.pointblankevents.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.client.trace.RicochetTraceClientHandler;
import org.bridatro.pointblankevents.trace.TraceSegment;

public class RicochetTraceS2CPacket {
	/**
	 * The same cap is enforced in the constructor and in decode. Each segment costs 48 coordinate
	 * bytes (2 vectors of 3 doubles at 8 bytes each), so 256 segments carry 12288 bytes.
	 */
	private static final int MAX_WIRE_SEGMENTS = 256;

	private final int shooterEntityId;
	@NotNull
	private final List<TraceSegment> segments;

	public RicochetTraceS2CPacket(int shooterEntityId, @NotNull List<TraceSegment> segments) {
		if (segments.size() > MAX_WIRE_SEGMENTS) {
			throw new IllegalArgumentException("Too many ricochet trace segments: " + segments.size());
		}
		this.shooterEntityId = shooterEntityId;
		// List.copyOf keeps later changes to the caller's list out of the packet, and it rejects
		// null elements.
		this.segments = List.copyOf(segments);
	}

	public static void encode(@NotNull RicochetTraceS2CPacket message, @NotNull FriendlyByteBuf buf) {
		buf.m_130130_(message.shooterEntityId);
		buf.m_130130_(message.segments.size());

		for (TraceSegment segment : message.segments) {
			writeVec3(buf, segment.start());
			writeVec3(buf, segment.end());
		}
	}

	@NotNull
	public static RicochetTraceS2CPacket decode(@NotNull FriendlyByteBuf buf) {
		int shooterEntityId = buf.m_130242_();
		int count = buf.m_130242_();

		// The count is validated before it sizes the ArrayList.
		if (count < 0 || count > MAX_WIRE_SEGMENTS) {
			throw new IllegalArgumentException("Invalid ricochet trace segment count: " + count);
		}

		List<TraceSegment> segments = new ArrayList<>(count);

		for (int i = 0; i < count; i++) {
			Vec3 start = readVec3(buf);
			Vec3 end = readVec3(buf);
			segments.add(new TraceSegment(start, end));
		}

		return new RicochetTraceS2CPacket(shooterEntityId, segments);
	}

	public static void handle(@NotNull RicochetTraceS2CPacket message, @NotNull Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		// Runs the client handler on the main thread with the id and the unmodifiable segment
		// list.
		context.enqueueWork(() -> RicochetTraceClientHandler.handleSyncedTrace(
				message.shooterEntityId,
				message.segments
		));
		context.setPacketHandled(true);
	}

	/**
	 * The three fields are written in this order, and readVec3 passes its three readDouble results
	 * to the Vec3 constructor in the same order.
	 */
	private static void writeVec3(@NotNull FriendlyByteBuf buf, @NotNull Vec3 vector) {
		buf.writeDouble(vector.f_82479_);
		buf.writeDouble(vector.f_82480_);
		buf.writeDouble(vector.f_82481_);
	}

	@NotNull
	private static Vec3 readVec3(@NotNull FriendlyByteBuf buf) {
		return new Vec3(
				buf.readDouble(),
				buf.readDouble(),
				buf.readDouble()
		);
	}
}

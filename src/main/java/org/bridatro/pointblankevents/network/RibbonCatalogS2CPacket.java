/*
 * Carries the server's item-to-ribbon assignments to a client. encode turns each item into its
 * registry id and writes a count followed by id and definition pairs. decode reads those pairs
 * back and keeps only ids that exist in the client's item registry. handle queues the result for
 * PBEventRibbons.applyClientAssignments on the game thread. The write helpers and their matching
 * read helpers must consume fields in exactly the same order, because nothing in the stream marks
 * where one field ends.
 */
package org.bridatro.pointblankevents.network;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.register.PBEventRibbons;
import org.bridatro.pointblankevents.ribbon.RibbonDefinition;
import org.bridatro.pointblankevents.ribbon.RibbonParticles;
import org.bridatro.pointblankevents.ribbon.RibbonPathShape;
import org.bridatro.pointblankevents.ribbon.RibbonStyle;

public record RibbonCatalogS2CPacket(Map<Item, RibbonDefinition> assignments) {
	public static void encode(@NotNull RibbonCatalogS2CPacket message, @NotNull FriendlyByteBuf buf) {
		// The limit is checked against the full map, and the count actually written can only be
		// equal or smaller, so any catalog that passes here also passes decode's bound.
		if (message.assignments().size() > PBEventRibbons.MAX_ASSIGNMENTS) {
			throw new IllegalArgumentException("Ribbon catalog exceeds protocol limits");
		}
		// Items with no registry key are skipped. For example, three items with one unregistered
		// give a written count of 2.
		Map<ResourceLocation, RibbonDefinition> named = new HashMap<>(message.assignments().size());
		for (Map.Entry<Item, RibbonDefinition> entry : message.assignments().entrySet()) {
			ResourceLocation id = ForgeRegistries.ITEMS.getKey(entry.getKey());
			if (id != null) {
				named.put(id, entry.getValue());
			}
		}
		// The count comes from the filtered map because decode loops exactly that many times.
		buf.m_130130_(named.size());
		for (Map.Entry<ResourceLocation, RibbonDefinition> entry : named.entrySet()) {
			buf.m_130085_(entry.getKey());
			writeDefinition(buf, entry.getValue());
		}
	}

	@NotNull
	public static RibbonCatalogS2CPacket decode(@NotNull FriendlyByteBuf buf) {
		int count = buf.m_130242_();
		// The count is rejected before it is used as the HashMap capacity, so a negative or
		// oversized value never reaches the allocation.
		if (count < 0 || count > PBEventRibbons.MAX_ASSIGNMENTS) {
			throw new IllegalArgumentException("Invalid ribbon catalog count: " + count);
		}
		Map<Item, RibbonDefinition> assignments = new HashMap<>(count);
		for (int i = 0; i < count; i++) {
			ResourceLocation id = buf.m_130281_();
			// The definition is read even when the id turns out to be unknown, so that the buffer
			// stays aligned on the next entry.
			RibbonDefinition definition = readDefinition(buf);
			// containsKey is checked before getValue, so only ids that are present in this
			// client's registry produce an entry.
			if (ForgeRegistries.ITEMS.containsKey(id)) {
				Item item = ForgeRegistries.ITEMS.getValue(id);
				if (item != null) {
					assignments.put(item, definition);
				}
			}
		}
		// Map.copyOf gives the handler an unmodifiable map.
		return new RibbonCatalogS2CPacket(Map.copyOf(assignments));
	}

	public static void handle(@NotNull RibbonCatalogS2CPacket message, @NotNull Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		// enqueueWork defers the apply to the main thread instead of running it on the network
		// thread.
		context.enqueueWork(() -> PBEventRibbons.applyClientAssignments(message.assignments()));
		context.setPacketHandled(true);
	}

	/**
	 * The wire order is style, shape, travel, core, inheritBulletColor, glow, particles. This
	 * differs from the RibbonDefinition constructor order used in readDefinition.
	 */
	private static void writeDefinition(@NotNull FriendlyByteBuf buf, @NotNull RibbonDefinition definition) {
		writeStyle(buf, definition.style());
		writeShape(buf, definition.shape());
		buf.m_130068_(definition.travel());
		buf.writeBoolean(definition.core());
		buf.writeBoolean(definition.inheritBulletColor());
		RibbonDefinition.Glow glow = definition.glow();
		// A presence flag comes before each optional part. When the flag is false, readDefinition
		// rebuilds that part as null.
		buf.writeBoolean(glow != null);
		if (glow != null) {
			buf.writeFloat(glow.widthScale());
			buf.writeFloat(glow.alphaScale());
			buf.writeInt(glow.color());
		}
		RibbonParticles particles = definition.particles();
		buf.writeBoolean(particles != null);
		if (particles != null) {
			buf.m_130085_(particles.type());
			buf.m_130130_(particles.count());
			buf.writeFloat(particles.from());
			buf.writeFloat(particles.to());
			buf.writeFloat(particles.offset());
			buf.writeFloat(particles.speed());
			buf.writeInt(particles.color());
			buf.writeFloat(particles.scale());
		}
	}

	@NotNull
	private static RibbonDefinition readDefinition(@NotNull FriendlyByteBuf buf) {
		RibbonStyle style = readStyle(buf);
		RibbonPathShape shape = readShape(buf);
		RibbonDefinition.Travel travel = buf.m_130066_(RibbonDefinition.Travel.class);
		boolean core = buf.readBoolean();
		boolean inheritBulletColor = buf.readBoolean();
		// Java evaluates constructor arguments left to right, so these reads take widthScale,
		// alphaScale, then color in the order they were written.
		RibbonDefinition.Glow glow = buf.readBoolean()
				? new RibbonDefinition.Glow(buf.readFloat(), buf.readFloat(), buf.readInt())
				: null;
		// The arguments follow writeDefinition's order: type, count, from, to, offset, speed,
		// color, scale.
		RibbonParticles particles = buf.readBoolean()
				? new RibbonParticles(buf.m_130281_(), buf.m_130242_(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readInt(), buf.readFloat())
				: null;
		return new RibbonDefinition(style, shape, glow, travel, core, particles, inheritBulletColor);
	}

	/**
	 * Every field here has a matching builder call in readStyle, taken in the same sequence.
	 * Adding or reordering a field means changing both methods.
	 */
	private static void writeStyle(@NotNull FriendlyByteBuf buf, @NotNull RibbonStyle style) {
		buf.m_130085_(style.texture());
		buf.m_130068_(style.blend());
		buf.writeBoolean(style.depthTest());
		buf.writeInt(style.color());
		buf.writeFloat(style.alpha());
		buf.writeFloat(style.widthStart());
		buf.writeFloat(style.widthEnd());
		buf.writeFloat(style.fadeIn());
		buf.writeFloat(style.fadeOut());
		buf.m_130103_(style.lifetimeMillis());
		buf.m_130130_(style.blades());
		buf.m_130130_(style.subdivisions());
		buf.writeInt(style.light());
		buf.writeFloat(style.priority());
		buf.writeFloat(style.spinTurns());
		buf.writeFloat(style.faceHalfWidth());
		buf.writeFloat(style.uvTiles());
		buf.writeFloat(style.uvScrollPerSecond());
		buf.writeFloat(style.bladeMinU());
		buf.writeFloat(style.bladeMaxU());
		buf.writeFloat(style.faceMinU());
		buf.writeFloat(style.faceMaxU());
		buf.writeFloat(style.travelSpeed());
		buf.writeFloat(style.trailLength());
		buf.writeFloat(style.headLead());
	}

	@NotNull
	private static RibbonStyle readStyle(@NotNull FriendlyByteBuf buf) {
		RibbonStyle.Builder builder = RibbonStyle.builder()
				.texture(buf.m_130281_())
				.blend(buf.m_130066_(RibbonStyle.Blend.class))
				.depthTest(buf.readBoolean())
				.color(buf.readInt())
				.alpha(buf.readFloat());
		// The paired builder calls take the values written as pairs: widthStart/widthEnd here,
		// fadeIn/fadeOut next, then uvTiles/uvScrollPerSecond, bladeMinU/bladeMaxU and
		// faceMinU/faceMaxU.
		builder.width(buf.readFloat(), buf.readFloat());
		builder.fade(buf.readFloat(), buf.readFloat());
		builder.lifetimeMillis(buf.m_130258_())
				.blades(buf.m_130242_())
				.subdivisions(buf.m_130242_())
				.light(buf.readInt())
				.priority(buf.readFloat())
				.spinTurns(buf.readFloat())
				.faceHalfWidth(buf.readFloat());
		builder.uv(buf.readFloat(), buf.readFloat());
		builder.bladeRegion(buf.readFloat(), buf.readFloat());
		builder.faceRegion(buf.readFloat(), buf.readFloat());
		return builder.travelSpeed(buf.readFloat())
				.trailLength(buf.readFloat())
				.headLead(buf.readFloat())
				.build();
	}

	private static void writeShape(@NotNull FriendlyByteBuf buf, @NotNull RibbonPathShape shape) {
		buf.writeFloat(shape.jitterAmplitude());
		buf.m_130130_(shape.jitterSegments());
		buf.writeFloat(shape.jitterAnchor());
		buf.writeFloat(shape.sag());
		buf.m_130130_(shape.branchCount());
		buf.writeFloat(shape.branchLength());
		buf.writeFloat(shape.branchSpread());
		buf.m_130130_(shape.flickerCount());
		buf.m_130103_(shape.flickerIntervalMillis());
	}

	@NotNull
	private static RibbonPathShape readShape(@NotNull FriendlyByteBuf buf) {
		// The constructor arguments match writeShape's order field for field, and the counts are
		// read with the same call pairing that encode uses.
		return new RibbonPathShape(
				buf.readFloat(),
				buf.m_130242_(),
				buf.readFloat(),
				buf.readFloat(),
				buf.m_130242_(),
				buf.readFloat(),
				buf.readFloat(),
				buf.m_130242_(),
				buf.m_130258_()
		);
	}

	@NotNull
	public static RibbonCatalogS2CPacket current() {
		// Builds the packet from the current snapshot of assignments.
		return new RibbonCatalogS2CPacket(PBEventRibbons.assignmentSnapshot());
	}
}

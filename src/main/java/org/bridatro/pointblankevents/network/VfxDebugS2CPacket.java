package org.bridatro.pointblankevents.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Drives the bullet-VFX debug state on one client.
 */
public record VfxDebugS2CPacket(@NotNull Action action, float value) {

	/**
	 * Rejects a null action here so the failure happens at construction, not later in the
	 * handler's switch.
	 */
	public VfxDebugS2CPacket {
		if (action == null) {
			throw new IllegalArgumentException("A vfx debug packet needs an action");
		}
	}

	/** The operations a client can be asked to perform. */
	public enum Action {
		/** Use the packet's value as the slow factor. */
		SET_SLOW,
		SHOW_RIBBONS,
		HIDE_RIBBONS,
		SHOW_PROJECTILE,
		HIDE_PROJECTILE,
		/** Reset all debug state. */
		RESET,
		/** Change nothing, answer with the current state. */
		REPORT
	}

	/** For the operations that carry no value. */
	@NotNull
	public static VfxDebugS2CPacket of(@NotNull Action action) {
		// Only SET_SLOW reads the value, so this 0 is never applied.
		return new VfxDebugS2CPacket(action, 0F);
	}

	public static void encode(@NotNull VfxDebugS2CPacket message, @NotNull FriendlyByteBuf buf) {
		// The value is always written, even when unused, so decode reads the same shape for every
		// action.
		buf.m_130068_(message.action());
		buf.writeFloat(message.value());
	}

	@NotNull
	public static VfxDebugS2CPacket decode(@NotNull FriendlyByteBuf buf) {
		return new VfxDebugS2CPacket(buf.m_130066_(Action.class), buf.readFloat());
	}

	public static void handle(@NotNull VfxDebugS2CPacket message, @NotNull Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();

		context.enqueueWork(() -> VfxDebugClientHandler.apply(message));

		context.setPacketHandled(true);
	}
}

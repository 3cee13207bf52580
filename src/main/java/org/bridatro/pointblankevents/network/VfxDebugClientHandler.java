package org.bridatro.pointblankevents.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.client.VfxDebug;

/**
 * Runs on the receiving game thread and flips the {@link VfxDebug} state the
 * server asked for, then answers with a report rendered from those same fields.
 */
public final class VfxDebugClientHandler {

	private VfxDebugClientHandler() {
	}

	/**
	 * Every action, REPORT included, ends by reporting the current state. With no local player the
	 * change still applies but no report is shown.
	 */
	public static void apply(@NotNull VfxDebugS2CPacket message) {
		switch (message.action()) {
			case SET_SLOW -> VfxDebug.setSlowFactor(message.value());
			case SHOW_RIBBONS -> VfxDebug.setRibbonsHidden(false);
			case HIDE_RIBBONS -> VfxDebug.setRibbonsHidden(true);
			case SHOW_PROJECTILE -> VfxDebug.setProjectileHidden(false);
			case HIDE_PROJECTILE -> VfxDebug.setProjectileHidden(true);
			case RESET -> VfxDebug.reset();
			case REPORT -> {
			}
		}

		LocalPlayer player = Minecraft.m_91087_().f_91074_;

		if (player != null) {
			player.m_213846_(VfxDebug.report());
		}
	}
}

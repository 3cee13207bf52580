package org.bridatro.pointblankevents.client.overlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.config.PBEventsClientConfig;
import org.bridatro.pointblankevents.register.GunOverlayEffect;
import org.bridatro.pointblankevents.register.PBEventGunHeat;
import org.bridatro.pointblankevents.service.HeatService;
import org.bridatro.pointblankevents.util.GunOverlay;

/** Turns a gun's heat into an overlay glow.
 * The glow fades in as the heat fraction climbs past the glow threshold.
 * Nothing here is kept between calls. */
public final class GunHeatOverlay {
	private GunHeatOverlay() {
		throw new UnsupportedOperationException("No instances");
	}

	/** The overlay the glow draws with and its level (heat climb past the threshold plus the grace fraction). */
	public record Heated(@NotNull GunOverlay overlay, float level) {}

	/** The heat glow for this stack, or null when glow is disabled, the gun has no glow profile, no world is loaded or the gun is not hot enough. */
	public static @Nullable Heated of(@Nullable final ItemStack stack) {
		// Empty or null stacks and a disabled glow setting stop here, before any profile lookup.
		if (stack == null || stack.m_41619_() || !PBEventsClientConfig.heatGlowEnabled()) {
			return null;
		}
		final PBEventGunHeat.Profile profile = HeatService.profile(stack);
		if (profile == null) {
			return null;
		}
		final PBEventGunHeat.Glow glow = profile.glow();
		// A glow with zero or negative intensity would draw nothing, so it counts as no glow.
		if (glow == null || glow.intensity() <= 0F) {
			return null;
		}
		final Minecraft minecraft = Minecraft.m_91087_();
		// The heat is read against the world's game time, so there is nothing to show without a
		// loaded world.
		if (minecraft.f_91073_ == null) {
			return null; // No world to read the game time from
		}
		final long now = minecraft.f_91073_.m_46467_();
		final LivingEntity holder = holderOf(stack);
		final double heat = HeatService.heat(stack, profile, now);
		final double fraction = profile.fraction(heat);
		// At or below the threshold there is no glow at all; level only exists above it.
		if (fraction <= glow.threshold()) {
			return null;
		}
		// The floor keeps the division finite when the threshold is 1 or more. E.g. threshold 0.6,
		// fraction 0.8: span 0.4, climb 0.5.
		final double span = Math.max(0.001D, 1D - glow.threshold());
		// Climb is capped at 1, but the grace fraction is added after the cap, so level can exceed
		// 1.
		final double climb = Math.min(1D, (fraction - glow.threshold()) / span);
		// The grace fraction is added on top of the heat climb
		final double grace = HeatService.graceFraction(stack, holder, now);
		return new Heated(overlayFor(profile, glow), (float) (climb + grace));
	}

	/** Holder of this stack, if it is the local player's main-hand or off-hand stack. */
	private static @Nullable LivingEntity holderOf(@NotNull final ItemStack stack) {
		final LocalPlayer player = Minecraft.m_91087_().f_91074_;
		if (player == null) {
			return null;
		}
		// Identity comparison: only the exact stack instance in either hand counts, not an equal
		// copy.
		return (stack == player.m_21205_() || stack == player.m_21206_()) ? player : null;
	}

	/** The heat visual as a GunOverlay, built from the glow's color, intensity and scale and the profile's color. */
	private static @NotNull GunOverlay overlayFor(@NotNull final PBEventGunHeat.Profile profile, @NotNull final PBEventGunHeat.Glow glow) {
		return new GunOverlay(GunOverlayEffect.OVERHEAT, glow.colorOr(profile.color()), GunOverlayEffect.OVERHEAT.defaultColorB(), GunOverlayEffect.OVERHEAT.defaultSpeed(), glow.intensity(), glow.scale(), 16F, profile.color());
	}
}

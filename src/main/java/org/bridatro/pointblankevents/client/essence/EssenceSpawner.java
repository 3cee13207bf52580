package org.bridatro.pointblankevents.client.essence;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.client.VfxDebug;
import org.bridatro.pointblankevents.config.PBEventsClientConfig;
import org.bridatro.pointblankevents.essence.EssenceFlight;
import org.bridatro.pointblankevents.essence.EssencePath;

/// Builds the motes for a flight and hands them to {@link EssenceRenderHandler}, applying the VFX
/// debug time scaling
public enum EssenceSpawner {
    ;

    /// Start one flight between two world points, with the carrier entities for both ends
    ///
    /// Does nothing when the config toggle is off, there is no level to render into, or the two
    /// points coincide
    public static void spawn(@NotNull Vec3 from, @NotNull Vec3 to, int fromEntity, int toEntity,
                             @NotNull EssenceFlight flight) {
        final Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || !PBEventsClientConfig.essenceEnabled()) {
            /// Toggle off, or no level to render into
            return;
        }
        if (to.m_82546_(from).m_82556_() < 1.0E-6) {
            /// Start and end coincide: nothing to travel
            return;
        }

        final Vec3 axis = to.m_82546_(from);
        final Vec3 view = new Vec3(minecraft.f_91063_.m_109153_().m_253058_());
        // The lateral axis comes from the camera view at spawn time and stays fixed for the mote's
        // whole life.
        final Vec3 lateral = EssencePath.viewLateral(axis.m_82541_(), view);
        // lift is lateral × axis, normalised; spread uses it for its small fixed offset.
        final Vec3 lift = lateral.m_82537_(axis.m_82541_()).m_82541_();

        final long now = Util.m_137550_();
        // The lifetime and each mote's start delay both pass through scaleMillis, so slow motion
        // stretches them together and keeps the waves in order.
        final long lifetime = VfxDebug.scaleMillis(flight.lifetimeMillis());
        /// In slow motion the travel speed is lowered to match the stretched timings
        final EssenceFlight slowed = VfxDebug.isSlowed()
            ? flight.withSpeed(flight.speed() / VfxDebug.slowFactor())
            : flight;

        for (int index = 0; index < flight.motes(); index++) {
            // phase runs from 0 to 1 across the set, and a lone mote takes 0.5 so its spread is
            // centred. Example with 5 motes: 0, 0.25, 0.5, 0.75, 1.
            double phase = flight.motes() == 1 ? 0.5 : index / (double) (flight.motes() - 1);
            Vec3 fromOffset = spread(lateral, lift, flight.sourceSpread(), phase);
            Vec3 toOffset = spread(lateral, lift, flight.arrivalOffset(), phase);
            long beginsAt = now + VfxDebug.scaleMillis(flight.offsetMillisFor(index));

            EssenceRenderHandler.spawn(new EssenceMote(
                fromEntity, toEntity, from, to, fromOffset, toOffset, lateral,
                slowed, phase, beginsAt, lifetime));
        }
    }

    /// Offset for one mote out of the set. Spread along the lateral axis and a little along the
    /// lift axis, so the group reads as a loose clump instead of a single point
    private static @NotNull Vec3 spread(@NotNull Vec3 lateral, @NotNull Vec3 lift, double amount, double phase) {
        if (amount <= 0) {
            return Vec3.f_82478_;
        }
        // across runs from -amount to +amount as phase goes from 0 to 1, while lift always adds
        // 35% of amount. Example: amount 0.4 and phase 0.25 give -0.2 across and 0.14 up.
        double across = (phase * 2.0 - 1.0) * amount;
        return lateral.m_82490_(across).m_82549_(lift.m_82490_(amount * 0.35));
    }
}

package org.bridatro.pointblankevents.pickup;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.register.PBEventEntities;

/**
 * Scatters orb drops into the world.
 */
public enum PickupOrbService {
    /**
     * No instances; the enum only holds static helpers.
     */
    ;

    /** Upward launch speed every orb gets on top of its random share of the spread. */
    private static final double POP_UP = 0.18;

    /**
     * Spawns one orb per unit of {@link OrbDrop#count()}. Orbs of an
     * unshared drop are bound to {@code owner}.
     */
    public static void drop(@NotNull ServerLevel level, @NotNull Vec3 at,
                            @NotNull OrbDrop drop, @Nullable UUID owner) {
        // Orbs of a shared drop are never bound, even when an owner is given.
        UUID bound = drop.shared() ? null : owner;
        for (int index = 0; index < drop.count(); index++) {
            PickupOrb orb = PBEventEntities.PICKUP_ORB.get().m_20615_(level);
            // If no entity is created, the remaining orbs are skipped too.
            if (orb == null) {
                return;
            }
            orb.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F);
            orb.configure(drop, bound);
            // With spread 0.22, each orb moves up to ±0.11 on each horizontal axis and 0.18..0.40
            // upward.
            orb.m_20334_(
                    (level.f_46441_.m_188500_() - 0.5) * drop.spread(),
                    POP_UP + level.f_46441_.m_188500_() * drop.spread(),
                    (level.f_46441_.m_188500_() - 0.5) * drop.spread());
            level.m_7967_(orb);
        }
    }
}

package org.bridatro.pointblankevents.api;

import com.vicmatskiv.pointblank.util.HitScan;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Identifies the hit region of a hit position on a living entity.
 *
 * Head detection reuses PointBlank's headshot rule.
 */
public final class HitRegionClassifier {

    /* Smallest bounding-box height treated as usable geometry. */
    private static final double MIN_HEIGHT = 1.0E-7D;

    /**
     * Static utility; not instantiable.
     */
    private HitRegionClassifier() {}

    /**
     * Classifies a hit position on the target.
     *
     * Head hits use PointBlank's headshot check. Entities whose
     * HitRegionRegistry mapping has no legs are classified as torso; otherwise
     * the hit height relative to the bounding box is compared with the
     * mapping's leg boundary.
     *
     * @param target entity that was hit.
     * @param hitPosition world position resolved by the projectile impact pipeline.
     * @return the resolved hit region; unknown only when the geometry is unusable.
     */
    @NotNull
    public static HitRegion classify(@NotNull LivingEntity target, @Nullable Vec3 hitPosition) {
        // Without a hit position no region can be derived.
        if (hitPosition == null) {
            return HitRegion.UNKNOWN;
        }
        // Head is checked first, so entities whose mapping has no legs can still register
        // headshots.
        if (HitScan.isHeadshot(target, hitPosition)) {
            return HitRegion.HEAD;
        }

        /* Entities without legs are not divided further. */
        final HitRegionRegistry.LegMapping mapping = HitRegionRegistry.resolve(target.m_6095_());
        if (!mapping.hasLegs()) {
            return HitRegion.TORSO;
        }

        final AABB bounds = target.m_20191_();
        final double height = bounds.m_82376_();
        // Rejects a zero, near-zero or non-finite height before it is used as a divisor.
        if (!Double.isFinite(height) || height <= MIN_HEIGHT) {
            return HitRegion.UNKNOWN;
        }

        // Example: a box 2.0 high hit 0.6 above its floor gives 30 percent.
        final double relativeHeightPercent = ((hitPosition.f_82480_ - bounds.f_82289_) / height) * 100.0D;
        if (!Double.isFinite(relativeHeightPercent)) {
            return HitRegion.UNKNOWN;
        }

        /*
         * The boundary is a percentage of the bounding-box height, from 0 at
         * its floor to 100 at its top.
         */
        return relativeHeightPercent <= mapping.boundaryPercent() ? HitRegion.LEGS
                : HitRegion.TORSO;
    }
}

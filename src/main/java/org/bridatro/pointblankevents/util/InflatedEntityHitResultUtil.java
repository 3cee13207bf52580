/*
 * Finds the entity whose enlarged hitbox a segment meets closest to its start. Candidates come
 * from the level's query over the search box, filtered by the predicate and shooter. Each box is
 * adjusted by the tuned inflation and clipped against start→end. The nearest hit wins, or null is
 * returned when no box is crossed.
 */
package org.bridatro.pointblankevents.util;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.config.PBEventsCombatTuning;

/**
 * Shared "find a hit entity along a ray using inflated hitboxes" logic.
 */
public enum InflatedEntityHitResultUtil {
    ;

    @Nullable
    public static EntityHitResult getInflatedEntityHitResult(
            @NotNull Level level,
            @Nullable Entity shooter,
            @NotNull Vec3 startPos,
            @NotNull Vec3 endPos,
            @NotNull AABB searchBox,
            @NotNull Predicate<Entity> filter
    ) {
        Entity closestEntity = null;
        Vec3 closestHitVec = null;
        double closestDistanceSqr = Double.MAX_VALUE;

        // Read once per call so every candidate in this search uses the same inflation.
        double inflation = PBEventsCombatTuning.hitboxInflation();

        for (Entity entity : level.m_6249_(shooter, searchBox, filter)) {
            AABB entityBox = entity.m_20191_().m_82400_(inflation);
            // An empty Optional means the segment misses this box, so the entity is skipped.
            Optional<Vec3> hitVec = entityBox.m_82371_(startPos, endPos);
            if (hitVec.isEmpty()) {
                continue;
            }

            Vec3 hitPosition = hitVec.get();
            // Squared distance orders hits the same as true distance without a square root.
            double distanceSqr = startPos.m_82557_(hitPosition);
            // Strict less-than keeps the first-listed entity when two hits are equally close.
            if (distanceSqr < closestDistanceSqr) {
                closestDistanceSqr = distanceSqr;
                closestEntity = entity;
                closestHitVec = hitPosition;
            }
        }

        if (closestEntity == null || closestHitVec == null) {
            return null;
        }

        return new EntityHitResult(closestEntity, closestHitVec);
    }
}

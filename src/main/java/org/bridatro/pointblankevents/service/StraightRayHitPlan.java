/*
 * Precomputes the block and entity hits along one straight ray so that later calls for stretches
 * of the same line skip new world queries. create does one block clip and one entity sweep up to
 * the nearer of the requested distance and the block hit. It stores every entity whose inflated
 * box the ray crosses in a queue ordered by distance from origin. canServe decides whether a
 * request lies on that line inside the planned range. nextHit then consumes the queue, so each
 * call continues from where the previous one stopped.
 */
package org.bridatro.pointblankevents.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.config.PBEventsCombatTuning;

/**
 * Path-shaped collision plan for a straight hitscan ray.
 *
 * <p>The block clip is one ray cast and the entity hits come from one sweep
 * along the planned path; later segments on the same line are served from
 * the plan.
 */
final class StraightRayHitPlan {

    /**
     * Tolerance in blocks for distance comparisons along the ray.
     */
    private static final double EPSILON = 1.0E-4D;

    private final Level level;
    private final Vec3 origin;
    private final Vec3 direction;
    private final BlockHitResult blockHit;
    private final double blockDistance;
    private final double plannedDistance;
    private final double hitboxInflation;
    /**
     * Min-heap by distance from origin. nextHit removes entries as they are returned or passed, so
     * the plan is stateful and single-pass.
     */
    private final PriorityQueue<EntityIntersection> entityHits;

    private StraightRayHitPlan(Level level,
                               Vec3 origin,
                               Vec3 direction,
                               BlockHitResult blockHit,
                               double blockDistance,
                               double plannedDistance,
                               double hitboxInflation,
                               PriorityQueue<EntityIntersection> entityHits) {
        this.level = level;
        this.origin = origin;
        this.direction = direction;
        this.blockHit = blockHit;
        this.blockDistance = blockDistance;
        this.plannedDistance = plannedDistance;
        this.hitboxInflation = hitboxInflation;
        this.entityHits = entityHits;
    }

    /**
     * Block hit distance caps the planned range. A MISS gives infinity, so plannedDistance falls
     * back to the requested distance.
     */
    @NotNull
    static StraightRayHitPlan create(@NotNull Level level,
                                     @NotNull Entity shooter,
                                     @NotNull Vec3 origin,
                                     @NotNull Vec3 direction,
                                     double distance,
                                     @NotNull Set<Entity> ignoredEntities) {
        Vec3 normalizedDirection = direction.m_82541_();
        Vec3 requestedEnd = origin.m_82549_(normalizedDirection.m_82490_(distance));
        BlockHitResult blockHit = level.m_45547_(new ClipContext(
                origin,
                requestedEnd,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                shooter
        ));

        double blockDistance = blockHit.m_6662_() == HitResult.Type.MISS
                ? Double.POSITIVE_INFINITY
                : Math.max(0.0D, blockHit.m_82450_().m_82554_(origin));
        double plannedDistance = Math.min(distance, blockDistance);
        Vec3 plannedEnd = origin.m_82549_(normalizedDirection.m_82490_(plannedDistance));

        // The search box is padded so that entities whose boxes poke into the ray from outside its
        // bounding box are still tested.
        AABB searchBox = new AABB(origin, plannedEnd)
                .m_82400_(PBEventsCombatTuning.entitySearchPadding());
        List<EntityIntersection> intersections = new ArrayList<>();
        double inflation = PBEventsCombatTuning.hitboxInflation();
        // Each kept entity records where the inflated box is entered, measured from origin, not
        // from any later start.
        for (Entity entity : level.m_6249_(shooter, searchBox,
                e -> !ignoredEntities.contains(e) && e.m_6087_() && e.m_6084_())) {
            Optional<Vec3> hit = entity.m_20191_()
                    .m_82400_(inflation)
                    .m_82371_(origin, plannedEnd);
            if (hit.isPresent()) {
                intersections.add(new EntityIntersection(entity, hit.get().m_82554_(origin)));
            }
        }

        return new StraightRayHitPlan(
                level, origin, normalizedDirection, blockHit, blockDistance, plannedDistance, inflation,
                new PriorityQueue<>(intersections)
        );
    }

    /**
     * Rejects other levels, non-positive distances, directions below the 0.9999 alignment
     * threshold, and starts off the planned line or behind origin by more than EPSILON.
     */
    boolean canServe(@NotNull Level requestedLevel,
                     @NotNull Vec3 start,
                     @NotNull Vec3 requestedDirection,
                     double requestedDistance) {
        if (level != requestedLevel || requestedDistance <= 0.0D) {
            return false;
        }
        Vec3 normalizedDirection = requestedDirection.m_82541_();
        if (direction.m_82526_(normalizedDirection) < 0.9999D) {
            return false;
        }
        Vec3 offset = start.m_82546_(origin);
        double distanceAlongPlan = offset.m_82526_(direction);
        Vec3 perpendicular = offset.m_82546_(direction.m_82490_(distanceAlongPlan));
        if (distanceAlongPlan < -EPSILON || perpendicular.m_82556_() > 1.0E-8D) {
            return false;
        }
        // With a block hit, the requested length is not checked, because the block bounds it. The
        // block at blockPos is re-read from the level on each call, so a change there since
        // planning can refuse the plan.
        if (blockHit.m_6662_() != HitResult.Type.MISS) {
            BlockPos blockPos = blockHit.m_82425_();
            return distanceAlongPlan <= blockDistance + EPSILON
                    && !level.m_8055_(blockPos).m_60812_(level, blockPos).m_83281_();
        }
        // Without a block hit, entities were collected only up to plannedDistance. Example:
        // planned 50, start 20 along the line, request 35 needs 55 and is refused.
        return distanceAlongPlan + requestedDistance <= plannedDistance + EPSILON;
    }

    /**
     * Example: entities at 10 and 30 on a 50-block plan. A call from origin returns the one at 10;
     * a call from 10 returns the one at 30.
     */
    @NotNull
    HitResult nextHit(@NotNull Vec3 start,
                      double remainingDistance,
                      @NotNull Set<Entity> ignoredEntities) {
        double startDistance = Math.max(0.0D, start.m_82546_(origin).m_82526_(direction));
        double endDistance = startDistance + remainingDistance;
        Vec3 allowedEnd = start.m_82549_(direction.m_82490_(remainingDistance));

        // Entries behind start are discarded. The loop stops at the first entry beyond the end and
        // leaves it for a longer request.
        while (!entityHits.isEmpty()) {
            EntityIntersection candidate = entityHits.peek();
            if (candidate.distance + EPSILON < startDistance) {
                entityHits.remove();
                continue;
            }
            if (candidate.distance > endDistance + EPSILON) {
                break;
            }
            entityHits.remove();
            // A candidate that fails these checks, or the re-intersection below, is already
            // removed and will not be offered again.
            if (!candidate.entity.m_6084_() || !candidate.entity.m_6087_()
                    || ignoredEntities.contains(candidate.entity)) {
                continue;
            }
            // The box is re-tested from the current start, so the reported point is where this
            // segment meets the current box.
            Optional<Vec3> currentIntersection = candidate.entity.m_20191_()
                    .m_82400_(hitboxInflation)
                    .m_82371_(start, allowedEnd);
            if (currentIntersection.isPresent()) {
                return new EntityHitResult(candidate.entity, currentIntersection.get());
            }
        }

        // The block hit is returned only when it falls inside this call's window and no entity
        // came first.
        if (blockHit.m_6662_() != HitResult.Type.MISS
                && blockDistance >= startDistance - EPSILON
                && blockDistance <= endDistance + EPSILON) {
            return blockHit;
        }
        // With nothing hit, a BlockHitResult.m_82426_ result at allowedEnd facing UP is returned,
        // so callers always get a non-null result.
        return BlockHitResult.m_82426_(allowedEnd, Direction.UP, BlockPos.m_274446_(allowedEnd));
    }

    /**
     * Ordered by distance alone; entities at equal distance come out in no set order.
     */
    private record EntityIntersection(Entity entity, double distance)
            implements Comparable<EntityIntersection> {
        @Override
        public int compareTo(@NotNull EntityIntersection other) {
            return Double.compare(distance, other.distance);
        }
    }
}

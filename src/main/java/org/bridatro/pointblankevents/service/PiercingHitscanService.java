/*
 * Extends a hitscan shot past its first impact: through an entity (piercing) or through a wall
 * (wallbang). Both entry points follow the same path: they check blacklists, caps and a random
 * roll, then find the next hit. Next they post a cancellable Forge event whose listeners may
 * replace the follow-up hit, distance and direction. Finally they take a continuation from
 * RicochetChainService and queue a call to the supplied RecursiveHitScanInvoker on
 * ShotContinuationEngine. Pierce depth and a PiercingPathState travel with each queued pierce.
 * Wallbangs are counted per thread, and the count carries over until clearShotState removes it.
 */
package org.bridatro.pointblankevents.service;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.config.PBEventsCombatTuning;
import org.bridatro.pointblankevents.events.GunPierceEvent;
import org.bridatro.pointblankevents.events.GunWallbangEvent;
import org.bridatro.pointblankevents.util.BulletReflectionTracker;
import org.bridatro.pointblankevents.util.HitDirectionTracker;
import org.bridatro.pointblankevents.util.InflatedEntityHitResultUtil;
import org.bridatro.pointblankevents.util.RicochetContextTracker;

/**
 * Continues hitscan shots through entities (piercing) and through walls (wallbang)
 * by queueing follow-up hitscans on the {@link ShotContinuationEngine}.
 */
public enum PiercingHitscanService {
    /**
     * No constants, so the enum only holds static members and has no instances.
     */
    ;

    /**
     * Number of wallbangs already taken by the current shot on this thread.
     */
    private static final ThreadLocal<Integer> WALLBANG_COUNT = ThreadLocal.withInitial(() -> 0);

    /**
     * Sampling step, in blocks, used when searching for a wall's exit point.
     */
    private static final double PENETRATION_STEP = 0.1;

    /**
     * After an entity hit, rolls for piercing and, on success, posts a {@link GunPierceEvent}
     * and queues a follow-up hitscan from just behind the hit entity.
     */
    public static void continueAfterEntityHit(
        @NotNull Player player,
        ItemStack itemStack,
        int slotIndex,
        int correlationId,
        @NotNull HitResult hitResult,
        final double maxHitScanDistance,
        final List<BlockPos> blockPosToDestroy,
        @NotNull final RecursiveHitScanInvoker recursiveHitScanInvoker) {

        // Only entity hits can pierce; block hits go through continueAfterBlockHit instead.
        if (hitResult.m_6662_() != HitResult.Type.ENTITY) {
            return;
        }

        if (BulletReflectionTracker.isCurrentHitReflected()) {
            return; // reflected hits do not pierce
        }

        if (GunMechanicBlacklist.isPiercingBlacklisted(itemStack)) return;

        // pierceDepth is the depth of the continuation now running; with maxPierces 2, depths 0
        // and 1 may pierce and depth 2 stops, so a chain gets at most two pierces.
        int maxPierces = GunStatModifierService.getPiercingCount(player, itemStack);
        int pierceDepth = ShotContinuationEngine.currentPierceDepth();
        if (maxPierces <= 0 || pierceDepth >= maxPierces) {
            return;
        }

        float piercingChance = GunStatModifierService.getPiercingChance(player, itemStack);
        if (piercingChance <= 0.0F) return;
        // The roll passes only when strictly below the chance: a chance of 0.25 pierces on rolls
        // in [0, 0.25).
        if (player.m_217043_().m_188501_() >= piercingChance) {
            return;
        }

        Entity hitEntity = ((EntityHitResult) hitResult).m_82443_();
        if (GunMechanicBlacklist.isPiercingEntityBlacklisted(hitEntity)) {
            return;
        }

        // The path state from the running continuation carries the entities already hit in this
        // chain; a fresh state starts the chain on its first pierce.
        PiercingPathState piercingPath = ShotContinuationEngine.currentPiercingPath();
        if (piercingPath == null) {
            piercingPath = new PiercingPathState();
        }
        Set<Entity> ignoredEntities = piercingPath.ignoredEntities;
        ignoredEntities.add(hitEntity);
        // Adding the shooter keeps the continued ray from hitting the player who fired.
        ignoredEntities.add(player);

        Vec3 hitPos = hitResult.m_82450_();
        Vec3 direction = HitDirectionTracker.peek();
        // Direction falls back from the tracked bullet direction, to eye-to-hit, to the look
        // vector; a squared length under 1.0E-6 means a length under 0.001 and counts as unusable.
        if (direction == null || direction.m_82556_() < 1.0E-6) {
            Vec3 eyePos = player.m_146892_();
            direction = hitPos.m_82546_(eyePos).m_82541_();
            if (direction.m_82556_() < 1.0E-6) {
                direction = player.m_20252_(0.0F); // fall back to the look direction
            }
        }

        // Continue from slightly past the hit point along the travel direction.
        Vec3 startPos = hitPos.m_82549_(direction.m_82490_(0.05));

        // The 0.05 step past the hit point is charged against the remaining range, so a range of
        // 0.05 or less ends here.
        final double remainingDistance = maxHitScanDistance - 0.05;
        if (remainingDistance <= 0) return;
        Level level = player.m_9236_();
        StraightRayHitPlan plan = piercingPath.straightRayPlan;
        // canServe decides whether the cached plan still covers this start point, direction and
        // range; a plan built for an earlier segment of the same straight ray is reused.
        if (plan == null || !plan.canServe(level, startPos, direction, remainingDistance)) {
            // Reuse the cached straight-ray plan when it still covers this segment; otherwise build a new one.
            plan = StraightRayHitPlan.create(level, player, startPos, direction, remainingDistance, ignoredEntities);
            piercingPath.straightRayPlan = plan;
        }
        // Entities in ignoredEntities are skipped, so the same target is never hit twice along one
        // path.
        HitResult finalHit = plan.nextHit(startPos, remainingDistance, ignoredEntities);

        if (finalHit.m_6662_() == HitResult.Type.MISS) return;

        // Range left after the next hit, e.g. remaining 30 with the next hit 12 blocks away passes
        // 18 to the follow-up.
        double consumedDistance = Math.max(0.0, finalHit.m_82450_().m_82554_(startPos));
        double nextRemainingDistance = remainingDistance - consumedDistance;
        if (nextRemainingDistance <= 0.0) return;

        // Not normalized; its length equals the consumed distance, which is why the comparison
        // further down normalizes both vectors.
        Vec3 followUpDirection = finalHit.m_82450_().m_82546_(startPos);
        if (followUpDirection.m_82556_() < 1.0E-6) {
            followUpDirection = direction;
        }

        GunPierceEvent event = new GunPierceEvent(
            player,
            itemStack,
            slotIndex,
            correlationId,
            (EntityHitResult) hitResult,
            finalHit,
            nextRemainingDistance,
            followUpDirection
        );
        // Listeners may cancel the pierce or overwrite the follow-up hit, range and direction read
        // back below.
        MinecraftForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return;

        HitResult eventFollowUpHit = event.getFollowUpHit();
        if (eventFollowUpHit.m_6662_() == HitResult.Type.MISS) return;

        // A negative range set by a listener is clamped to zero and then rejected.
        double eventRemainingDistance = Math.max(0.0, event.getRemainingDistance());
        if (eventRemainingDistance <= 0.0) return;

        Vec3 eventFollowUpDirection = event.getFollowUpDirection();
        if (eventFollowUpDirection.m_82556_() < 1.0E-6) {
            eventFollowUpDirection = eventFollowUpHit.m_82450_().m_82546_(startPos);
            if (eventFollowUpDirection.m_82556_() < 1.0E-6) {
                eventFollowUpDirection = direction;
            }
        }

        // The plan is dropped on any listener change: a different hit object, a range changed by
        // more than 1.0E-6, or a direction turned by more than about 0.08 degrees (cosine below
        // 0.999999).
        if (
            eventFollowUpHit != finalHit ||
            Math.abs(eventRemainingDistance - nextRemainingDistance) > 1.0E-6 ||
            eventFollowUpDirection.m_82541_().m_82526_(direction.m_82541_()) < 0.999999
        ) {
            piercingPath.straightRayPlan = null; // the event altered the path, so the cached plan no longer applies
        }

        // The continuation budget is shared with ricochets; when it is refused nothing is queued,
        // though listeners have already seen the event.
        if (
            !RicochetChainService.tryConsumeContinuation()
        ) {
            return;
        }

        final Vec3 queuedDirection = eventFollowUpDirection;
        final PiercingPathState queuedPath = piercingPath;
        // The task carries the current damage multiplier, depth plus one and the same path state,
        // so ignored entities and the cached plan accumulate along the chain.
        ShotContinuationEngine.enqueuePiercing(
            () -> recursiveHitScanInvoker.invoke(
                player,
                itemStack,
                slotIndex,
                correlationId,
                eventFollowUpHit,
                eventRemainingDistance,
                blockPosToDestroy
            ),
            RicochetContextTracker.getDamageMultiplier(),
            queuedDirection,
            pierceDepth + 1,
            queuedPath
        );
    }

    /**
     * After a block hit on the server, rolls for a wallbang and, if the wall has an exit point
     * within the penetration depth, posts a {@link GunWallbangEvent} and queues a follow-up hitscan
     * from the exit point. Returns whether a continuation was queued.
     */
    public static boolean continueAfterBlockHit(
        @NotNull Player player,
        ItemStack itemStack,
        int slotIndex,
        int correlationId,
        @NotNull HitResult hitResult,
        final double maxHitScanDistance,
        final List<BlockPos> blockPosToDestroy,
        @NotNull final RecursiveHitScanInvoker invoker
    ) {
        // Only block hits on the server side can wallbang; every rejection returns false.
        if (player.m_9236_().f_46443_ || hitResult.m_6662_() != HitResult.Type.BLOCK) return false;

        if (GunMechanicBlacklist.isWallbangBlacklisted(itemStack)) return false;

        int maxWallbangs = PBEventsCombatTuning.maxWallbangsPerShot();
        // With a cap of 1, the first queued wallbang raises the count to 1 and later block hits on
        // this thread are refused until clearShotState runs.
        if (maxWallbangs <= 0 || WALLBANG_COUNT.get() >= maxWallbangs) return false;

        float wallbangChance = GunStatModifierService.getWallbangChance(player, itemStack);
        // Unlike the pierce roll, a roll equal to the chance still passes here.
        if (player.m_217043_().m_188501_() > wallbangChance) return false;

        BlockHitResult blockHit = (BlockHitResult) hitResult;
        // A blacklisted block at the impact point stops the shot outright; blacklisted blocks
        // deeper in are checked during the exit search.
        if (GunMechanicBlacklist.isWallbangBlockBlacklisted(player.m_9236_().m_8055_(blockHit.m_82425_()))) return false;
        Vec3 impactPos = blockHit.m_82450_();

        Vec3 bulletDirection = HitDirectionTracker.peek();
        if (bulletDirection == null || bulletDirection.m_82556_() < 1.0E-6) {
            bulletDirection = player.m_20252_(1.0F).m_82541_();
        }

        Level level = player.m_9236_();
        Vec3 exitPos = findPenetrationExitPosition(level, impactPos, bulletDirection);
        if (exitPos == null) return false;

        // Distance spent inside the wall is taken off the range before searching past the exit.
        double penetrationDistance = Math.max(0.0, impactPos.m_82554_(exitPos));
        double remainingDistance = maxHitScanDistance - penetrationDistance;
        if (remainingDistance <= 0.0) return false;

        Vec3 searchEnd = exitPos.m_82549_(bulletDirection.m_82490_(remainingDistance));
        ClipContext blockContext = new ClipContext(
            exitPos, searchEnd,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            player
        );
        BlockHitResult nextBlockHit = level.m_45547_(blockContext);

        // The entity search only reaches the next block hit, or the full range on a miss, so
        // entities behind that block are not picked; the box is padded by the configured margin.
        double blockDistance = nextBlockHit.m_6662_() == HitResult.Type.MISS
            ? remainingDistance
            : nextBlockHit.m_82450_().m_82554_(exitPos);
        Vec3 actualEnd = exitPos.m_82549_(bulletDirection.m_82490_(blockDistance));
        AABB searchBox = new AABB(exitPos, actualEnd).m_82400_(PBEventsCombatTuning.entitySearchPadding());

        net.minecraft.world.phys.EntityHitResult nextEntityHit = InflatedEntityHitResultUtil.getInflatedEntityHitResult(
            level,
            player,
            exitPos,
            actualEnd,
            searchBox,
            (entity) -> entity.m_6084_() && entity.m_6087_() && entity != player
        );

        // An entity hit is preferred because it can only lie before the block hit bounding the
        // search.
        HitResult followUpHit = nextEntityHit != null ? nextEntityHit : nextBlockHit;
        if (followUpHit.m_6662_() == HitResult.Type.MISS) return false;

        // Same accounting as piercing: range minus distance from the exit point to the follow-up
        // hit.
        double consumedDistance = Math.max(0.0, followUpHit.m_82450_().m_82554_(exitPos));
        double nextRemainingDistance = remainingDistance - consumedDistance;
        if (nextRemainingDistance <= 0.0) return false;

        Vec3 followUpDirection = followUpHit.m_82450_().m_82546_(exitPos);
        if (followUpDirection.m_82556_() < 1.0E-6) {
            followUpDirection = bulletDirection;
        }

        GunWallbangEvent event = new GunWallbangEvent(
            player,
            itemStack,
            slotIndex,
            correlationId,
            blockHit,
            exitPos,
            penetrationDistance,
            followUpHit,
            nextRemainingDistance,
            followUpDirection
        );
        MinecraftForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return false;

        HitResult eventFollowUpHit = event.getFollowUpHit();
        if (eventFollowUpHit.m_6662_() == HitResult.Type.MISS) return false;

        double eventRemainingDistance = Math.max(0.0, event.getRemainingDistance());
        if (eventRemainingDistance <= 0.0) return false;

        Vec3 eventFollowUpDirection = event.getFollowUpDirection();
        if (eventFollowUpDirection.m_82556_() < 1.0E-6) {
            eventFollowUpDirection = eventFollowUpHit.m_82450_().m_82546_(exitPos);
            if (eventFollowUpDirection.m_82556_() < 1.0E-6) {
                eventFollowUpDirection = bulletDirection;
            }
        }

        // Taking a continuation from the shared budget happens after the event, so a refusal here
        // drops an already-announced wallbang.
        if (
            !RicochetChainService.tryConsumeContinuation()
        ) {
            return false;
        }
        final Vec3 queuedDirection = eventFollowUpDirection;
        // Unlike piercing, no depth or path state is passed; the queued task inherits them from
        // the running continuation.
        boolean queued = ShotContinuationEngine.enqueueInherited(
            () -> invoker.invoke(
                player,
                itemStack,
                slotIndex,
                correlationId,
                eventFollowUpHit,
                eventRemainingDistance,
                blockPosToDestroy
            ),
            RicochetContextTracker.getDamageMultiplier(),
            queuedDirection
        );
        // The counter grows only when the engine accepted the task, so refused enqueues do not use
        // up the cap.
        if (queued) {
            WALLBANG_COUNT.set(WALLBANG_COUNT.get() + 1);
        }
        return queued;
    }

    /**
     * Steps along the direction from just inside the impact point and returns the first sample
     * whose block has an empty collision shape, or {@code null} if none is found within the
     * configured penetration depth or a blacklisted block is met first.
     */
    @Nullable
    private static Vec3 findPenetrationExitPosition(
        @NotNull Level level,
        @NotNull Vec3 impactPos,
        @NotNull Vec3 direction
    ) {
        // A zero direction cannot be stepped along, so no exit is reported.
        Vec3 normalizedDirection = direction.m_82541_();
        if (normalizedDirection.m_82556_() < 1.0E-6) {
            return null;
        }
        // Nudging 0.01 inward plus the first 0.1 step puts the first sample 0.11 past the impact;
        // a depth of 1.0 gives about ten samples, and a depth under 0.1 gives none.
        Vec3 startPos = impactPos.m_82549_(normalizedDirection.m_82490_(0.01));
        double penetrationDepth = PBEventsCombatTuning.wallbangPenetrationDepth();
        for (double traveled = PENETRATION_STEP; traveled <= penetrationDepth; traveled += PENETRATION_STEP) {
            Vec3 samplePos = startPos.m_82549_(normalizedDirection.m_82490_(traveled));
            BlockPos sampleBlockPos = BlockPos.m_274446_(samplePos);
            BlockState sampleState = level.m_8055_(sampleBlockPos);

            if (GunMechanicBlacklist.isWallbangBlockBlacklisted(sampleState)) {
                return null;
            }
            // Any block with an empty collision shape counts as the exit, whether air or a
            // non-solid block.
            if (sampleState.m_60812_(level, sampleBlockPos).m_83281_()) {
                return samplePos;
            }
        }
        return null;
    }

    /** Resets the per-shot wallbang counter. */
    public static void clearShotState() {
        // Removing the value makes the next read on this thread start again from 0.
        WALLBANG_COUNT.remove();
    }

    /** State shared along one piercing path: entities already hit and the cached straight-ray plan. */
    static final class PiercingPathState {
        /**
         * Entities hit along this path, plus the shooter; shared by every queued pierce of the
         * chain.
         */
        private final Set<Entity> ignoredEntities = new HashSet<>();
        /**
         * Null until the first plan is built, and reset to null when a listener alters the path.
         */
        private StraightRayHitPlan straightRayPlan;
    }

    /**
     * Runs the next hitscan segment from the given hit with the given remaining range; supplied by
     * the caller so queued tasks can re-enter the hitscan.
     */
    @FunctionalInterface
    public interface RecursiveHitScanInvoker {
        void invoke(
            Player player,
            ItemStack itemStack,
            int slotIndex,
            int correlationId,
            HitResult hitResult,
            double remainingDistance,
            List<BlockPos> blockPosToDestroy
        );
    }
}

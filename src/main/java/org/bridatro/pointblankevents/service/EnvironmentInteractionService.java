/*
 * Reacts to server-side gunshot impacts by changing blocks along the shot path and emitting game
 * events for sculk-style listeners. onShotHitBlock re-traces the shot from its origin to a point
 * just past the terminal hit and passes each block it meets to dispatchBlockInteraction, which
 * applies the first enabled tuning rule that matches. The trace continues only through blocks
 * flagged passThrough, for at most 64 clips. Fire and landing vibrations, lever toggles and bell
 * rings are throttled by StatefulInteractionLimiter instances held in static maps keyed by
 * dimension, which persist across calls. canInteract gates all three shot entry points before any
 * of this runs.
 */
package org.bridatro.pointblankevents.service;

import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractCandleBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.TallFlowerBlock;
import net.minecraft.world.level.block.TargetBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.config.PBEventsCombatTuning;
import org.bridatro.pointblankevents.mixin.accessor.PointedDripstoneBlockInvoker;
import org.bridatro.pointblankevents.mixin.accessor.TargetBlockInvoker;

public enum EnvironmentInteractionService {
    /**
     * With no constants, the enum only holds static members and can never be instantiated.
     */
    ;

    /**
     * Tick delay passed to the scheduled block tick when a falling block is disturbed.
     */
    private static final int FALLING_BLOCK_TICK_DELAY = 2;
    /** Hard cap on blocks scanned per shot. */
    private static final int MAX_OVERPIERCE_SCAN = 64;

    /**
     * Used to turn the configured bell rate per second into a minimum interval in ticks.
     */
    private static final int TICKS_PER_SECOND = 20;
    /**
     * Per-dimension limiters for lever and bell hits, keyed by packed block position.
     */
    private static final Map<ResourceKey<Level>, StatefulInteractionLimiter> STATEFUL_LIMITERS = new HashMap<>();
    /** Per-entity "we already dispatched a fire vibration this tick" — drops same-tick event replays. */
    private static final Map<ResourceKey<Level>, StatefulInteractionLimiter> FIRE_VIBRATION_LIMITERS = new HashMap<>();
    /**
     * Per-dimension limiters for landing vibrations, keyed by source entity id and allowing one
     * vibration per tick.
     */
    private static final Map<ResourceKey<Level>, StatefulInteractionLimiter> LAND_VIBRATION_LIMITERS = new HashMap<>();
    /**
     * All vibrations without a source share this key, so together they get one allowance per tick
     * in each dimension.
     */
    private static final long ANONYMOUS_VIBRATION_KEY = Long.MIN_VALUE;
    /**
     * Incremented only after a vibration passes its limiter and is about to be emitted.
     */
    private static long dispatchedVibrations;

    public static void onShotHitBlock(
            @NotNull Level level,
            @NotNull Vec3 rayOrigin,
            @NotNull BlockHitResult terminalHit,
            @Nullable Entity projectile,
            @Nullable Player shooter,
            @Nullable ItemStack gunStack
    ) {
        // canInteract has already rejected non-server levels, so the cast below cannot fail.
        if (!canInteract(level, gunStack)) return;

        ServerLevel serverLevel = (ServerLevel) level;
        // The projectile is preferred as the event source. Both can be null, in which case block
        // changes and events carry no entity.
        Entity source = projectile != null ? projectile : shooter;
        Vec3 end = terminalHit.m_82450_();
        Vec3 delta = end.m_82546_(rayOrigin);
        // When origin and end nearly coincide, normalizing delta gives no usable direction. In
        // that case only the terminal block is handled, with no scan.
        if (delta.m_82556_() < 1.0e-6) {
            dispatchBlockInteraction(serverLevel, level, terminalHit, source);
            emitLandVibration(level, end, source);
            return;
        }
        Vec3 dir = delta.m_82541_();
        // scanEnd lies a short step past the terminal point along dir, so the clip reaches into
        // the terminal block instead of stopping at its surface.
        Vec3 scanEnd = end.m_82549_(dir.m_82490_(0.25));
        Vec3 start = rayOrigin;

        // Each pass clips from start to scanEnd. The loop stops on a miss, at the first block that
        // is not passThrough, or after 64 passes.
        for (int i = 0; i < MAX_OVERPIERCE_SCAN; i++) {
            BlockHitResult hit = level.m_45547_(new ClipContext(
                    start,
                    scanEnd,
                    ClipContext.Block.OUTLINE,
                    ClipContext.Fluid.NONE,
                    source
            ));
            if (hit.m_6662_() == HitResult.Type.MISS) break;

            BlockPos pos = hit.m_82425_();
            // Read before dispatching, because the dispatch may break or replace the block at pos,
            // and reading it afterwards would see the new state.
            boolean passThrough = level.m_8055_(pos).m_60812_(level, pos).m_83281_();

            dispatchBlockInteraction(serverLevel, level, hit, source);

            if (!passThrough) break;
            // Restarting beyond the block keeps the next clip from hitting the same block again.
            start = advancePastBlock(hit.m_82450_(), dir, pos);
        }

        // Emitted once at the terminal point, however many blocks were passed through.
        emitLandVibration(level, end, source);
    }

    /**
     * Steps from loc along dir in increments of 0.3, up to 8 times, and returns the first point
     * outside pos. If every step is still inside, the last point is returned anyway. For a unit
     * dir entering a block at its face, four steps (1.2) are enough to leave it.
     */
    private static @NotNull Vec3 advancePastBlock(@NotNull Vec3 loc, @NotNull Vec3 dir, @NotNull BlockPos pos) {
        Vec3 p = loc;
        for (int step = 0; step < 8; step++) {
            p = p.m_82549_(dir.m_82490_(0.3));
            if (!BlockPos.m_274446_(p).equals(pos)) return p;
        }
        return p;
    }

    /**
     * Rules are checked in a fixed order and the first enabled match wins. Returns true when a
     * rule matched, even if the lever or bell limiter refused the action, so no later rule runs.
     */
    private static boolean dispatchBlockInteraction(
            @NotNull ServerLevel serverLevel,
            @NotNull Level level,
            @NotNull BlockHitResult hit,
            @Nullable Entity source
    ) {
        BlockPos pos = hit.m_82425_();
        BlockState state = level.m_8055_(pos);
        Block block = state.m_60734_();

        // Only dripstone pointing DOWN is made to fall.
        if (PBEventsCombatTuning.envDripstoneFall()
                && state.m_60713_(Blocks.f_152588_)
                && state.m_61143_(PointedDripstoneBlock.f_154009_) == Direction.DOWN) {
            PointedDripstoneBlockInvoker.pointblankevents$spawnFallingStalactite(state, serverLevel, pos);
            return true;
        }

        if (PBEventsCombatTuning.envBreakCobweb() && state.m_60713_(Blocks.f_50033_)) {
            level.m_46953_(pos, true, source);
            return true;
        }

        if (PBEventsCombatTuning.envBreakScaffolding() && state.m_60713_(Blocks.f_50616_)) {
            level.m_46953_(pos, true, source);
            return true;
        }

        if (PBEventsCombatTuning.envBreakString() && state.m_60713_(Blocks.f_50267_)) {
            level.m_46953_(pos, true, source);
            return true;
        }

        if (PBEventsCombatTuning.envBreakDecoratedPot() && state.m_60713_(Blocks.f_271197_)) {
            level.m_46953_(pos, true, source);
            return true;
        }

        if (PBEventsCombatTuning.envBreakFlower()
                && (block instanceof FlowerBlock || block instanceof TallFlowerBlock)) {
            level.m_46953_(pos, true, source);
            return true;
        }

        if (PBEventsCombatTuning.envBreakTorch() && block instanceof TorchBlock) {
            level.m_46953_(pos, true, source);
            return true;
        }

        if (PBEventsCombatTuning.envTriggerFallingBlock() && block instanceof FallingBlock) {
            // This schedules a tick rather than spawning anything directly, so the block's own
            // tick decides whether it actually falls.
            level.m_186460_(pos, block, FALLING_BLOCK_TICK_DELAY);
            return true;
        }

        if (PBEventsCombatTuning.envExtinguishCandle() && AbstractCandleBlock.m_151933_(state)) {
            // A player is passed only when the source is one. Projectile or null sources pass
            // null.
            AbstractCandleBlock.m_151899_(source instanceof Player player ? player : null, state, level, pos);
            return true;
        }

        if (PBEventsCombatTuning.envActivateTarget() && block instanceof TargetBlock) {
            TargetBlockInvoker.pointblankevents$updateRedstoneOutput(level, state, hit, source);
            return true;
        }

        if (PBEventsCombatTuning.envPressButton() && block instanceof ButtonBlock buttonBlock) {
            buttonBlock.m_51116_(state, level, pos);
            return true;
        }

        if (PBEventsCombatTuning.envToggleLever() && block instanceof LeverBlock leverBlock) {
            // A lever hit within the interval is absorbed without toggling, but it still counts as
            // handled.
            if (canTriggerStateful(serverLevel, pos)) leverBlock.m_54676_(state, level, pos);
            return true;
        }

        if (PBEventsCombatTuning.envRingBell() && block instanceof BellBlock bellBlock) {
            if (canTriggerStateful(serverLevel, pos)) bellBlock.m_152188_(source, level, pos, hit.m_82434_());
            return true;
        }

        // Reached when no enabled rule matches the block.
        return false;
    }

    public static void onShotHitEntity(
            @NotNull Level level,
            @NotNull Vec3 hitLocation,
            @Nullable Entity projectile,
            @Nullable Player shooter,
            @Nullable ItemStack gunStack
    ) {
        if (!canInteract(level, gunStack)) return;
        // Entity hits cause no block interaction, only a landing vibration at the hit point.
        emitLandVibration(level, hitLocation, projectile != null ? projectile : shooter);
    }

    /** Emits a game event at the shooter's position when a shot is fired, rate-limited per shooter. */
    public static void emitFireVibration(@Nullable ServerPlayer shooter, @Nullable ItemStack gunStack) {
        if (shooter == null) return;
        Level level = shooter.m_9236_();
        if (!canInteract(level, gunStack) || !PBEventsCombatTuning.envSculkVibrateOnFire()) return;
        if (!(level instanceof ServerLevel serverLevel)
                || !canDispatchVibration(FIRE_VIBRATION_LIMITERS, serverLevel, shooter)) return;
        dispatchedVibrations++;
        level.m_220400_(shooter, GameEvent.f_157778_, shooter.m_20182_());
    }

    private static void emitLandVibration(
            @NotNull Level level,
            @NotNull Vec3 pos,
            @Nullable Entity source
    ) {
        if (!PBEventsCombatTuning.envSculkVibrateOnLand()) return;
        if (!(level instanceof ServerLevel serverLevel)
                || !canDispatchVibration(LAND_VIBRATION_LIMITERS, serverLevel, source)) return;
        dispatchedVibrations++;
        level.m_220400_(source, GameEvent.f_157777_, pos);
    }

    private static boolean canDispatchVibration(
            @NotNull Map<ResourceKey<Level>, StatefulInteractionLimiter> limiters,
            @NotNull ServerLevel level,
            @Nullable Entity source
    ) {
        // When the skip option is on and the level has no listeners, the limiter is not touched
        // and no vibration is counted.
        if (PBEventsCombatTuning.envSculkSkipWithoutListeners()
                && !VibrationListenerTracker.hasListeners(level)) {
            return false;
        }
        long key = source != null ? source.m_19879_() : ANONYMOUS_VIBRATION_KEY;
        StatefulInteractionLimiter limiter = limiters.computeIfAbsent(
                level.m_46472_(),
                ignored -> new StatefulInteractionLimiter()
        );
        // With an interval of 1, a second request in the same tick is refused, because now minus
        // last is 0, which is less than 1.
        return limiter.tryAcquire(key, level.m_46467_(), 1);
    }

    /** Counts emit-level dispatches, not listener counts. */
    public static long dispatchedVibrationCount() {
        return dispatchedVibrations;
    }

    private static boolean canTriggerStateful(@NotNull ServerLevel level, @NotNull BlockPos pos) {
        // Integer division: 4 rings per second gives 5 ticks and 3 gives 6. Rates above 20 give 0,
        // which is clamped to 1 tick.
        int interval = Math.max(1, TICKS_PER_SECOND / PBEventsCombatTuning.envBellMaxRingsPerSecond());
        StatefulInteractionLimiter limiter = STATEFUL_LIMITERS.computeIfAbsent(
                level.m_46472_(),
                ignored -> new StatefulInteractionLimiter()
        );
        // The key is the packed block position, so the limit applies per lever or bell location.
        return limiter.tryAcquire(pos.m_121878_(), level.m_46467_(), interval);
    }

    /**
     * Remembers the last granted tick for each long key, plus a min-heap of expiries. The heap
     * lets entries older than the interval be pruned so the map does not keep growing.
     */
    private static final class StatefulInteractionLimiter {

        private final Map<Long, Long> lastInteractionTick = new HashMap<>();
        private final PriorityQueue<Expiry> expiries = new PriorityQueue<>();

        /**
         * Prunes first, then refuses when the key was granted less than interval ticks ago. With
         * interval 5 and a grant at 100, tick 103 is refused (3 < 5) and tick 105 is granted.
         */
        private boolean tryAcquire(long position, long now, int interval) {
            expireThrough(now, interval);
            Long last = lastInteractionTick.get(position);
            if (last != null && now - last < interval) return false;
            lastInteractionTick.put(position, now);
            // Each grant adds a heap entry. When the key is granted again, the older entries go
            // stale and are skipped during expiry.
            expiries.add(new Expiry(position, now, now + interval));
            return true;
        }

        /**
         * Pops expiries due by now. An entry is skipped if its key has been granted again since.
         * Eligibility is rechecked with the interval of the current call, because callers may pass
         * a different interval than the one used when the entry was queued. If that interval has
         * not yet elapsed, the entry is re-queued for eligibleAt.
         */
        private void expireThrough(long now, int interval) {
            while (!expiries.isEmpty() && expiries.peek().expiresAt <= now) {
                Expiry expiry = expiries.remove();
                Long current = lastInteractionTick.get(expiry.position);
                if (current == null || current != expiry.interactionTick) continue;
                long eligibleAt = expiry.interactionTick + interval;
                if (eligibleAt <= now) {
                    // This two-argument remove only takes out the entry if it still holds this
                    // interaction tick.
                    lastInteractionTick.remove(expiry.position, expiry.interactionTick);
                } else {
                    expiries.add(new Expiry(expiry.position, expiry.interactionTick, eligibleAt));
                }
            }
        }
    }

    /**
     * Ordered by expiresAt, so the heap's head is always the earliest expiry.
     */
    private record Expiry(long position, long interactionTick, long expiresAt) implements Comparable<Expiry> {
        @Override
        public int compareTo(@NotNull Expiry other) {
            return Long.compare(this.expiresAt, other.expiresAt);
        }
    }

    private static boolean canInteract(@NotNull Level level, @Nullable ItemStack gunStack) {
        // Rejects both client-side levels and any level that is not a ServerLevel.
        if (level.f_46443_ || !(level instanceof ServerLevel)) return false;
        if (!PBEventsCombatTuning.envInteractionEnabled()) return false;
        // A null gun stack is allowed. Only a stack that is present can be blacklisted.
        return gunStack == null || !GunMechanicBlacklist.isEnvironmentInteractionBlacklisted(gunStack);
    }
}

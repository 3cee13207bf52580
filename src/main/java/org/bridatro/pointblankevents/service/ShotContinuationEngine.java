/*
 * Queues follow-up hit work per thread so that work spawned while one hit is handled runs after
 * it, in a set order. beginHit opens a batch, the enqueue methods add continuations to the newest
 * open batch, and finishHit or a stage end moves that batch to the front of the pending queue.
 * drain then runs pending continuations one at a time, with their damage, direction and reflection
 * context pushed onto the trackers. Work queued inside a stage lands ahead of older pending work,
 * so the order is depth-first. finishShot discards the whole per-thread state.
 */
package org.bridatro.pointblankevents.service;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.util.BulletReflectionTracker;
import org.bridatro.pointblankevents.util.HitDirectionTracker;
import org.bridatro.pointblankevents.util.RicochetContextTracker;

/**
 * Thread-local continuation queue for one shot pipeline.
 */
public enum ShotContinuationEngine {
    ;

    /**
     * Created lazily by beginHit and removed only by finishShot. Without it, enqueue returns
     * false, drain and finishHit do nothing, and beginStage throws.
     */
    private static final ThreadLocal<EngineState> ACTIVE_STATE = new ThreadLocal<>();

    /**
     * A second beginHit before finishHit nests a new batch. Continuations then go to the inner
     * batch until it is finished.
     */
    public static void beginHit() {
        EngineState state = ACTIVE_STATE.get();
        if (state == null) {
            state = new EngineState();
            ACTIVE_STATE.set(state);
        }
        state.batches.push(new ContinuationBatch(true));
    }

    /**
     * Pops only when the top batch came from beginHit, so a stage batch left on top is never
     * closed here.
     */
    public static void finishHit() {
        EngineState state = ACTIVE_STATE.get();
        if (state == null || state.batches.isEmpty() || !state.batches.peek().hitInvocation) {
            return;
        }
        finishBatch(state);
    }

    public static boolean hasOpenHit() {
        EngineState state = ACTIVE_STATE.get();
        return state != null && !state.batches.isEmpty() && state.batches.peek().hitInvocation;
    }

    /**
     * The draining flag makes nested calls return at once. Continuations queued during a run are
     * picked up by the outer loop.
     */
    public static void drain() {
        EngineState state = ACTIVE_STATE.get();
        if (state == null || state.draining) {
            return;
        }
        state.draining = true;
        try {
            while (!state.pending.isEmpty()) {
                Continuation continuation = state.pending.removeFirst();
                state.current = continuation;
                RicochetContextTracker.pushDamageMultiplier(continuation.damageMultiplier);
                // A null direction, or one whose m_82556_ value is below 1.0E-6, is not pushed,
                // and the matching pop is skipped too.
                boolean pushedDirection = continuation.direction != null && continuation.direction.m_82556_() >= 1.0E-6D;
                if (pushedDirection) {
                    HitDirectionTracker.push(continuation.direction);
                }
                if (continuation.carriesReflection) {
                    BulletReflectionTracker.push(continuation.reflected);
                }
                try {
                    continuation.invocation.run();
                } finally {
                    if (continuation.carriesReflection) {
                        BulletReflectionTracker.pop();
                    }
                    if (pushedDirection) {
                        HitDirectionTracker.pop();
                    }
                    RicochetContextTracker.clear();
                    state.current = null;
                }
            }
        } finally {
            state.draining = false;
        }
    }

    public static void finishShot() {
        ACTIVE_STATE.remove();
    }

    /**
     * Inside drain, the new continuation inherits the running continuation's pierce depth and
     * path; outside it, depth is 0 and path is null. It never carries reflection.
     */
    static boolean enqueueInherited(@NotNull Runnable invocation,
                                    double damageMultiplier,
                                    @NotNull Vec3 direction) {
        EngineState state = ACTIVE_STATE.get();
        Continuation current = state == null ? null : state.current;
        return enqueue(invocation, damageMultiplier, direction,
                current == null ? 0 : current.pierceDepth,
                current == null ? null : current.piercingPath, false, false);
    }

    static boolean enqueuePiercing(@NotNull Runnable invocation,
                                   double damageMultiplier,
                                   @NotNull Vec3 direction,
                                   int pierceDepth,
                                   @NotNull PiercingHitscanService.PiercingPathState piercingPath) {
        return enqueue(invocation, damageMultiplier, direction, pierceDepth, piercingPath, false, false);
    }

    /**
     * Captures the tracker values in effect at enqueue time, including the reflection flag. The
     * invocation is wrapped so that it runs inside its own stage batch.
     */
    public static boolean enqueueStageInherited(@NotNull Runnable invocation) {
        EngineState state = ACTIVE_STATE.get();
        Continuation current = state == null ? null : state.current;
        // Anything this invocation enqueues goes into the stage batch. finishStage then puts that
        // work at the front of pending, ahead of older continuations.
        Runnable batchedInvocation = () -> {
            beginStage();
            try {
                invocation.run();
            } finally {
                finishStage();
            }
        };
        return enqueue(batchedInvocation,
                RicochetContextTracker.getDamageMultiplier(),
                HitDirectionTracker.peek(),
                current == null ? 0 : current.pierceDepth,
                current == null ? null : current.piercingPath,
                true,
                BulletReflectionTracker.isCurrentHitReflected());
    }

    static int currentPierceDepth() {
        EngineState state = ACTIVE_STATE.get();
        return state == null || state.current == null ? 0 : state.current.pierceDepth;
    }

    @Nullable
    static PiercingHitscanService.PiercingPathState currentPiercingPath() {
        EngineState state = ACTIVE_STATE.get();
        return state == null || state.current == null ? null : state.current.piercingPath;
    }

    /**
     * Returns false and drops the invocation when no batch is open.
     */
    private static boolean enqueue(@NotNull Runnable invocation,
                                   double damageMultiplier,
                                   @Nullable Vec3 direction,
                                   int pierceDepth,
                                   @Nullable PiercingHitscanService.PiercingPathState piercingPath,
                                   boolean carriesReflection,
                                   boolean reflected) {
        EngineState state = ACTIVE_STATE.get();
        if (state == null || state.batches.isEmpty()) {
            return false;
        }
        // Negative pierce depths are stored as 0.
        state.batches.peek().continuations.add(new Continuation(
                invocation, damageMultiplier, direction, Math.max(0, pierceDepth), piercingPath,
                carriesReflection, reflected));
        return true;
    }

    private static void beginStage() {
        EngineState state = ACTIVE_STATE.get();
        if (state == null) {
            throw new IllegalStateException("Cannot begin a continuation stage outside an active shot");
        }
        state.batches.push(new ContinuationBatch(false));
    }

    /**
     * Leaves a hit batch on top untouched, the mirror image of finishHit.
     */
    private static void finishStage() {
        EngineState state = ACTIVE_STATE.get();
        if (state == null || state.batches.isEmpty() || state.batches.peek().hitInvocation) {
            return;
        }
        finishBatch(state);
    }

    /**
     * Walking the batch backwards with addFirst keeps enqueue order at the head: batch [A, B] with
     * pending [C] becomes [A, B, C].
     */
    private static void finishBatch(@NotNull EngineState state) {
        ContinuationBatch batch = state.batches.pop();
        for (int index = batch.continuations.size() - 1; index >= 0; index--) {
            state.pending.addFirst(batch.continuations.get(index));
        }
    }

    /**
     * batches is a stack of open batches, pending is the run queue, and current is the
     * continuation drain is running now, or null otherwise.
     */
    private static final class EngineState {
        private final Deque<ContinuationBatch> batches = new ArrayDeque<>();
        private final Deque<Continuation> pending = new ArrayDeque<>();
        private boolean draining;
        private Continuation current;
    }

    private static final class ContinuationBatch {
        private final boolean hitInvocation;
        private final List<Continuation> continuations = new ArrayList<>();

        private ContinuationBatch(boolean hitInvocation) {
            this.hitInvocation = hitInvocation;
        }
    }

    private static final class Continuation {
        private final Runnable invocation;
        private final double damageMultiplier;
        private final Vec3 direction;
        private final int pierceDepth;
        private final PiercingHitscanService.PiercingPathState piercingPath;
        private final boolean carriesReflection;
        private final boolean reflected;

        private Continuation(@NotNull Runnable invocation,
                             double damageMultiplier,
                             @Nullable Vec3 direction,
                             int pierceDepth,
                             @Nullable PiercingHitscanService.PiercingPathState piercingPath,
                             boolean carriesReflection,
                             boolean reflected) {
            this.invocation = invocation;
            this.damageMultiplier = damageMultiplier;
            this.direction = direction;
            this.pierceDepth = pierceDepth;
            this.piercingPath = piercingPath;
            this.carriesReflection = carriesReflection;
            this.reflected = reflected;
        }
    }
}

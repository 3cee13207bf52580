/*
 * Shows server-synced ricochet paths on the client. handleSyncedTrace first tries the
 * detached-effect path: it spawns a ribbon chain, then, if the shooter holds a GunItem, runs one
 * synthetic hit scan per segment. If the end-rod fallback is enabled, it also queues an
 * ActiveTrace. Each queued trace sits both in its shooter's deque, which caps the count per
 * shooter, and in one shared round-robin schedule. The client tick handler advances the tick
 * counter, drops canceled or expired traces, and spends a per-tick segment budget drawing
 * particles.
 */
package org.bridatro.pointblankevents.client.trace;

import com.mojang.logging.LogUtils;
import com.vicmatskiv.pointblank.client.GunClientState;
import com.vicmatskiv.pointblank.item.GunItem;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.client.ribbon.ProjectileProfiles;
import org.bridatro.pointblankevents.client.ribbon.RibbonSpawner;
import org.bridatro.pointblankevents.config.PBEventsClientConfig;
import org.bridatro.pointblankevents.ribbon.ProjectileProfile;
import org.bridatro.pointblankevents.trace.TraceSegment;
import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "pointblankevents", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public enum RicochetTraceClientHandler {
    /**
     * The empty constant list makes the enum a pure static holder that cannot be instantiated.
     */
    ;

    /**
     * Set only around each acquireHitScan call in tryDetachedEffectPath and removed in a finally
     * block, so the values never outlive that call on the thread.
     */
    public static final ThreadLocal<Vec3> OVERRIDE_START_POS = new ThreadLocal<>();
    public static final ThreadLocal<Long> OVERRIDE_DELAY_MILLIS = new ThreadLocal<>();

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Both collections hold the same ActiveTrace objects; each shooter's deque is ordered oldest
     * first.
     */
    private static final Map<Integer, ArrayDeque<ActiveTrace>> TRACES_BY_SHOOTER = new HashMap<>();
    private static final ArrayDeque<ActiveTrace> TRACE_SCHEDULE = new ArrayDeque<>();
    /**
     * Counts END-phase client ticks and is the clock for trace creation, expiry and progress.
     */
    private static long clientTick;

    /**
     * The detached path runs even when the particle fallback is disabled; only the fallback
     * depends on the config.
     */
    public static void handleSyncedTrace(int shooterEntityId, @NotNull List<TraceSegment> segments) {
        if (segments.isEmpty()) {
            return;
        }
        tryDetachedEffectPath(shooterEntityId, segments);
        if (!PBEventsClientConfig.ricochetTraceFallbackEndRodEnabled()) {
            return;
        }

        ArrayDeque<ActiveTrace> shooterTraces = TRACES_BY_SHOOTER.computeIfAbsent(shooterEntityId, $ -> new ArrayDeque<>());
        ActiveTrace newest = new ActiveTrace(shooterEntityId, segments, PBEventsClientConfig.ricochetTraceLifetimeTicks(), clientTick);
        shooterTraces.addLast(newest);
        TRACE_SCHEDULE.addLast(newest);

        // With a cap of 2, a third trace removes and cancels the oldest one. The canceled trace
        // stays in TRACE_SCHEDULE until the tick handler sees its flag. A cap of 0 cancels the new
        // trace at once.
        int maxActive = PBEventsClientConfig.ricochetTraceMaxActivePerPlayer();
        while (shooterTraces.size() > maxActive) {
            ActiveTrace oldest = shooterTraces.removeFirst();
            oldest.cancel();
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.@NotNull ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // Incremented before the world and config checks, so the clock keeps running while traces
        // are cleared.
        clientTick++;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            clearTraces();
            return;
        }
        if (!PBEventsClientConfig.ricochetTraceFallbackEndRodEnabled()) {
            clearTraces();
            return;
        }

        int budget = PBEventsClientConfig.ricochetTraceMaxSegmentsPerTick();
        // Limits the loop to one pass over the traces queued at the start, so a re-appended trace
        // is not visited twice. Example: with a budget of 10 and traces of 6 and 8 segments, the
        // first draws 6 and the second draws 4, which moves its cursor to 4. Traces not reached
        // stay at the front for the next tick.
        int scheduledChecks = TRACE_SCHEDULE.size();
        while (scheduledChecks-- > 0 && budget > 0) {
            ActiveTrace trace = TRACE_SCHEDULE.removeFirst();
            if (trace.isCanceled() || trace.isExpired(clientTick)) {
                // A trace that was canceled by the cap is already gone from its shooter's deque,
                // so this only matters for expired ones.
                forgetTrace(trace);
                continue;
            }
            int used = trace.render(mc, budget, clientTick);
            budget -= used;
            TRACE_SCHEDULE.addLast(trace);
        }
    }

    /**
     * Catches every Throwable so that ribbon or hit-scan failures never reach the caller; they are
     * logged only when debug logging is on.
     */
    private static void tryDetachedEffectPath(int shooterEntityId, @NotNull List<TraceSegment> segments) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || segments.isEmpty()) {
            return;
        }
        try {
            Entity shooterEntity = mc.f_91073_.m_6815_(shooterEntityId);
            if (!(shooterEntity instanceof Player shooter)) {
                return;
            }

            ItemStack gunStack = shooter.m_21205_();
            int invSlot = shooter.m_150109_().f_35977_;
            // state is null when the held item is not a GunItem. The ribbon is still spawned, but
            // the hit-scan loop is skipped.
            GunClientState state = gunStack.m_41720_() instanceof GunItem
                    ? GunClientState.getState(shooter, gunStack, invSlot, false)
                    : null;
            ProjectileProfile profile = ProjectileProfiles.of(state, gunStack);
            double firstFlightDistance = shooter.m_146892_().m_82554_(segments.get(0).start());
            long flightMillis = profile.flightMillis(firstFlightDistance);

            RibbonSpawner.spawnRicochetChain(shooter, gunStack, profile, segments, flightMillis);

            if (state == null) {
                return;
            }

            // Each segment's hit is delayed by the flight time from the eye to the first segment's
            // start plus the flight times over all earlier segments.
            long delay = flightMillis;
            for (TraceSegment segment : segments) {
                Vec3 segmentEnd = segment.end();
                // Looks for the first living, pickable entity other than the shooter within 0.1 of
                // the segment end. If there is none, it builds an upward-facing block hit at the
                // block containing the end point.
                AABB hitBox = new AABB(segmentEnd, segmentEnd).m_82400_(0.1);
                List<Entity> entities = mc.f_91073_.m_6249_(shooter, hitBox, entity -> entity.m_6084_() && entity.m_6087_());
                HitResult synthetic;
                if (!entities.isEmpty()) {
                    synthetic = new EntityHitResult(entities.get(0), segmentEnd);
                } else {
                    synthetic = new BlockHitResult(segmentEnd, Direction.UP, BlockPos.m_274446_(segmentEnd), false);
                }
                OVERRIDE_START_POS.set(segment.start());
                OVERRIDE_DELAY_MILLIS.set(delay);
                try {
                    state.acquireHitScan(shooter, gunStack, synthetic);
                } finally {
                    OVERRIDE_START_POS.remove();
                    OVERRIDE_DELAY_MILLIS.remove();
                }
                delay += profile.flightMillis(segment.start().m_82554_(segmentEnd));
            }
        } catch (Throwable t) {
            if (PBEventsClientConfig.debugRicochetTraceLog()) {
                LOGGER.warn("[PBEvents][ricochet-trace] Detached path failed", t);
            }
        }
    }

    private static void clearTraces() {
        TRACES_BY_SHOOTER.clear();
        TRACE_SCHEDULE.clear();
    }

    private static void forgetTrace(@NotNull ActiveTrace trace) {
        ArrayDeque<ActiveTrace> traces = TRACES_BY_SHOOTER.get(trace.shooterEntityId);
        if (traces == null) {
            return;
        }
        traces.removeFirstOccurrence(trace);
        if (traces.isEmpty()) {
            TRACES_BY_SHOOTER.remove(trace.shooterEntityId);
        }
    }

    private static final class ActiveTrace {
        private final int shooterEntityId;
        private final @NotNull List<TraceSegment> segments;
        private final int lifetimeTicks;
        private final long firstRenderTick;
        private int segmentCursor;
        private boolean canceled;

        private ActiveTrace(int shooterEntityId, @NotNull List<TraceSegment> segments, int lifetimeTicks, long createdAtTick) {
            this.shooterEntityId = shooterEntityId;
            // Copied, so later changes to the caller's list do not affect rendering.
            this.segments = List.copyOf(segments);
            this.lifetimeTicks = Math.max(1, lifetimeTicks);
            // A trace is created between ticks and first drawn on the next one. Created at tick 10
            // with a lifetime of 20, it first renders at 11 and expires at 31.
            this.firstRenderTick = createdAtTick + 1L;
        }

        /**
         * Draws up to budget segments starting at the cursor and wrapping around. Each particle
         * sits at the same progress fraction along its segment. The cursor makes a budget smaller
         * than the segment count rotate through all segments over several ticks.
         */
        private int render(@NotNull Minecraft mc, int budget, long currentTick) {
            int toDraw = Math.min(budget, segments.size());
            double progress = progress(currentTick);
            for (int i = 0; i < toDraw; i++) {
                TraceSegment segment = segments.get((segmentCursor + i) % segments.size());
                Vec3 particlePos = segment.start().m_165921_(segment.end(), progress);
                mc.f_91073_.m_7106_(ParticleTypes.f_123810_, particlePos.f_82479_, particlePos.f_82480_, particlePos.f_82481_, 0.0, 0.0, 0.0);
            }
            segmentCursor = (segmentCursor + toDraw) % segments.size();
            return toDraw;
        }

        private void cancel() {
            canceled = true;
        }

        private boolean isCanceled() {
            return canceled;
        }

        private boolean isExpired(long currentTick) {
            return currentTick >= firstRenderTick + lifetimeTicks;
        }

        private double progress(long currentTick) {
            if (lifetimeTicks <= 1) {
                return 1.0;
            }
            long localTick = Math.max(0L, currentTick - firstRenderTick);
            // Runs from 0 at the first render tick to 1 at the last live tick. With a lifetime of
            // 20 starting at tick 11, tick 30 gives 19/19 = 1.
            return Math.min(1.0, (double) localTick / (double) (lifetimeTicks - 1));
        }
    }
}

package org.bridatro.pointblankevents.client.essence;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.essence.EssenceArc;
import org.bridatro.pointblankevents.essence.EssenceFlight;
import org.bridatro.pointblankevents.essence.EssencePath;

/// One in-flight mote: which two carriers it joins and the flight shape it should trace in between
///
/// A mote is anchored to entity ids, not fixed points. It is resolved against the client level on
/// every frame, so a target that moves keeps the mote attached instead of landing where the entity
/// used to be. If an anchor entity is missing or dead, the mote falls back to that end's last known
/// position
public final class EssenceMote {
    /// How far back along the path the wake is drawn, in blocks
    private static final double TRAIL_BLOCKS = 1.8;

    /// How many points the wake is sampled at
    static final int TRAIL_SAMPLES = 10;

    /// How long a mote takes to appear, in milliseconds
    private static final long FADE_IN_MILLIS = 90;
    /// How long a mote takes to fade after it arrives, in milliseconds
    private static final long ARRIVAL_FADE_MILLIS = 220;

    /// Where on a player's body the mote attaches, as a fraction of its height
    private static final double PLAYER_ANCHOR = 0.6;
    /// Where on any other entity the mote attaches
    private static final double ENTITY_ANCHOR = 0.5;

    private final int fromEntity;
    private final int toEntity;
    /// World positions used when an anchor entity cannot be resolved
    private final Vec3 fromFallback;
    private final Vec3 toFallback;
    /// Where the mote starts and finishes relative to each anchor: the per-mote spread
    private final Vec3 fromOffset;
    private final Vec3 toOffset;

    /// Lateral axis of the flight, kept so the path can be rebuilt as anchors move
    private final Vec3 lateral;
    /// Large-scale curve shape, see [EssencePath]
    private final EssenceArc arc;
    private final double bow;
    private final int hops;
    private final double turns;
    private final double wander;
    /// Per-mote phase, so rebuilding the path keeps the same wander
    private final double phase;

    /// Blocks per second along the rebuilt path
    private final double speed;
    private final int color;
    private final float width;

    private final long beginsAt;
    private final long expiresAt;

    private List<Vec3> points = List.of();
    private double progress;
    private double pathLength;
    /// Set once the mote first reaches the target. `0` until then, so the fade-out knows it is allowed to start
    private long arrivedAt;

    /**
     * lifetimeMillis counts from beginsAt, so a delayed mote still gets its full lifetime once it
     * starts. The phase is reused on every path rebuild.
     */
    EssenceMote(int fromEntity, int toEntity, @NotNull Vec3 fromFallback, @NotNull Vec3 toFallback,
                @NotNull Vec3 fromOffset, @NotNull Vec3 toOffset, @NotNull Vec3 lateral,
                @NotNull EssenceFlight flight, double phase, long beginsAt, long lifetimeMillis) {
        this.fromEntity = fromEntity;
        this.toEntity = toEntity;
        this.fromFallback = fromFallback;
        this.toFallback = toFallback;
        this.fromOffset = fromOffset;
        this.toOffset = toOffset;
        this.lateral = lateral;
        this.arc = flight.arc();
        this.bow = flight.bow();
        this.hops = flight.hops();
        this.turns = flight.turns();
        this.wander = flight.wander();
        this.phase = phase;
        // Floored at 0.5 blocks per second so travelMillis stays finite. A speed of zero would
        // leave the mote stuck at progress 0, and a negative one would clamp there as well.
        this.speed = Math.max(0.5, flight.speed());
        this.color = flight.color();
        this.width = flight.width();
        this.beginsAt = beginsAt;
        this.expiresAt = beginsAt + lifetimeMillis;
    }

    /// Resolve the anchors against the current level, rebuild the path, and step the mote forward
    ///
    /// Returns `false` once the mote should be removed. Steps are timestamp-driven rather than
    /// frame-driven, so the mote moves at the same rate whatever the frame rate is
    boolean advance(@Nullable ClientLevel level, long now, float partialTick) {
        // The lifetime is a hard cap: a mote still in flight is removed at expiresAt even if it
        // never arrived.
        if (now >= expiresAt) {
            return false;
        }
        if (now < beginsAt) {
            /// Scheduled for a later wave: alive but not drawn
            points = List.of();
            return true;
        }

        // Offsets are added after the anchor is resolved, so the spread follows a moving carrier.
        Vec3 start = anchor(level, fromEntity, fromFallback, partialTick).m_82549_(fromOffset);
        Vec3 end = anchor(level, toEntity, toFallback, partialTick).m_82549_(toOffset);

        // Rebuilt every frame from live anchors. Progress is a fraction of the current path, not
        // distance already covered, so a lengthening path slows the head.
        points = EssencePath.build(start, end, lateral, arc, bow, hops, turns, wander, phase);
        if (points.size() < 2) {
            /// Nothing to travel
            return false;
        }
        pathLength = lengthOf(points);
        // A near-zero length would make travelMillis zero and divide by zero here and in
        // trailPoint.
        if (pathLength <= 1.0E-4) {
            return false;
        }

        /// Progress is elapsed time over the time the whole path takes at this speed
        double travelMillis = (pathLength / speed) * 1000.0;
        // Example: a 6 block path at 4 blocks per second takes 1500 ms, so 750 ms after beginsAt
        // progress is 0.5.
        progress = Mth.m_14008_((double) (now - beginsAt) / travelMillis, 0.0, 1.0);

        // Set only once. If the anchors move apart and progress drops below 1 again, the fade
        // still runs from the first arrival.
        if (progress >= 1.0 && arrivedAt == 0) {
            arrivedAt = now;
        }

        /// Still in flight always draws; after arrival the fade decides
        return arrivedAt == 0 || intensity(now) > 0.002F;
    }

    /// World position an anchor should be attached to, resolved live from the entity id
    private static @NotNull Vec3 anchor(@Nullable ClientLevel level, int entityId, @NotNull Vec3 fallback,
                                        float partialTick) {
        // A negative id means this end has no carrier, and the fallback point is used as is.
        if (level == null || entityId < 0) {
            return fallback;
        }
        Entity entity = level.m_6815_(entityId);
        if (entity == null || !entity.m_6084_()) {
            /// Carrier is gone: use the last known point
            return fallback;
        }
        double fraction = entity instanceof Player ? PLAYER_ANCHOR : ENTITY_ANCHOR;
        // The position is interpolated by partialTick so the anchor moves smoothly between ticks.
        // Example: a 1.8 block tall player gives an anchor 1.08 blocks above the feet.
        return entity.m_20318_(partialTick).m_82520_(0.0, entity.m_20206_() * fraction, 0.0);
    }

    /// Head brightness at the given time: fades in at the start, fades out after arrival
    float intensity(long now) {
        if (now < beginsAt || now >= expiresAt) {
            return 0.0F;
        }
        // Example: 45 ms after beginsAt, in is 0.5; 110 ms after arrival, out is 0.5. The lower of
        // the two wins.
        float in = Math.min(1.0F, (now - beginsAt) / (float) FADE_IN_MILLIS);
        float out = arrivedAt == 0
            ? 1.0F
            : 1.0F - (now - arrivedAt) / (float) ARRIVAL_FADE_MILLIS;
        // Once ARRIVAL_FADE_MILLIS has passed, out goes negative, and this clamp holds the result
        // at 0.
        return Mth.m_14036_(Math.min(in, out), 0.0F, 1.0F);
    }

    boolean drawable() {
        return points.size() >= 2;
    }

    /// The glowing head of the mote
    @NotNull Vec3 head() {
        return pointAt(progress);
    }

    /// Point on the wake, `index` 0 being the head and `TRAIL_SAMPLES - 1` the far end
    @NotNull Vec3 trailPoint(int index) {
        // The wake covers 1.8 blocks of the path but never reaches back past the start. Example:
        // on a 9 block path at progress 0.5, the span is 0.2, so sample 9 sits at 0.3.
        double span = Math.min(progress, TRAIL_BLOCKS / pathLength);
        return pointAt(progress - span * index / (TRAIL_SAMPLES - 1.0));
    }

    int color() {
        return color;
    }

    float width() {
        return width;
    }

    /// Interpolated point at parametric position in the rebuilt path
    private @NotNull Vec3 pointAt(double u) {
        // Zero-length segments return their start point instead of dividing by zero.
        double wanted = Mth.m_14008_(u, 0.0, 1.0) * pathLength;
        double walked = 0.0;
        for (int index = 1; index < points.size(); index++) {
            Vec3 previous = points.get(index - 1);
            Vec3 next = points.get(index);
            Vec3 segment = next.m_82546_(previous);
            double length = segment.m_82553_();

            if (walked + length >= wanted) {
                double within = length <= 1.0E-6 ? 0.0 : (wanted - walked) / length;
                return previous.m_82549_(next.m_82546_(previous).m_82490_(within));
            }
            walked += length;
        }
        // Only reached when rounding leaves wanted just past the total. Callers sample only once
        // drawable() holds, because an empty list would throw here.
        return points.get(points.size() - 1);
    }

    private static double lengthOf(@NotNull List<Vec3> points) {
        double total = 0.0;
        for (int index = 1; index < points.size(); index++) {
            total += points.get(index).m_82546_(points.get(index - 1)).m_82553_();
        }
        return total;
    }
}

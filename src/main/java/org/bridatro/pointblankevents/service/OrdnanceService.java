package org.bridatro.pointblankevents.service;

import com.vicmatskiv.pointblank.entity.EntityBuilder;
import com.vicmatskiv.pointblank.entity.GenericThrowableProjectile;
import com.vicmatskiv.pointblank.entity.SlowProjectile;
import com.vicmatskiv.pointblank.item.AmmoItem;
import com.vicmatskiv.pointblank.item.ThrowableItem;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.events.GunOrdnanceEvent;
import org.bridatro.pointblankevents.mixin.accessor.AmmoItemEntityBuilderAccessor;
import org.bridatro.pointblankevents.mixin.accessor.ThrowableItemEntityBuilderAccessor;
import org.bridatro.pointblankevents.register.GunStat;
import org.bridatro.pointblankevents.register.PBEventAttributes;
import org.bridatro.pointblankevents.register.PBEventOrdnance;

/**
 * All gun-ordnance behaviour: the one place that reads a {@link PBEventOrdnance.Profile},
 * builds the per-projectile {@link OrdnanceRuntime}, and then runs it every tick, on hits and on
 * detonation. Mixins delegate here and stay tiny; the decisions of what a projectile does next are
 * made only in here.
 */
public enum OrdnanceService {
    /**
     * This enum has no constants and only holds the static service methods.
     */
    ;

    /** Lifetime given to a round that waits for something (proximity, stick, or a bounce that does
     *  not detonate on rest) and has no fuse of its own — five minutes. */
    private static final int WAITING_LIFETIME_TICKS = 6000;

    /** Starting descendant budget of a fired round, and the cap on a cluster's count. */
    private static final int MAX_DESCENDANTS = 64;

    /** Proximity is scanned every other tick, not every tick. */
    private static final int PROXIMITY_SCAN_INTERVAL = 2;

    /** Largest turn, in degrees, a seeker may make in one tick. */
    private static final double MAX_TURN_RATE_DEGREES = 90.0;

    /** Furthest a homing or proximity scan can reach. Bounds the AABB query. */
    private static final double MAX_SCAN_RANGE = 64.0;

    /** Most bounces one shell may be given. */
    private static final int MAX_BOUNCES = 64;

    /** Squared step past which a followed shell is treated as teleported rather than moved. */
    private static final double MAX_FOLLOW_STEP_SQR = 256.0;

    /** Below this a vector is no direction at all — the degenerate case is dropped rather than
     *  steered by. */
    private static final double MIN_VECTOR_LENGTH_SQR = 1.0e-6;

    /** How far a deflected or stuck shell is nudged off the face it struck, so the next collision
     *  test does not start inside the block it left. */
    private static final double SURFACE_CLEARANCE = 0.05;

    /** How far under its feet a shell looks for something to support it. Nothing found means the
     *  shell has rolled off its ledge. */
    private static final double GROUND_PROBE = 0.08;

    // ----- install -----

    public static void configure(@Nullable Object projectile, @Nullable LivingEntity shooter, @Nullable ItemStack gun) {
        // This exits early when no ordnance profile is loaded at all, before any item lookup.
        if (!PBEventOrdnance.any() || !(projectile instanceof Entity entity)) {
            return;
        }
        PBEventOrdnance.Profile profile = PBEventOrdnance.of(munitionItem(entity));
        if (profile == null) {
            return;
        }
        // A fired round starts at generation 0 with the full descendant budget.
        install(entity, profile, shooter, gun, 0, MAX_DESCENDANTS);
    }

    /**
     * Builds the runtime for one projectile. Used both here for projectiles that leave a gun under
     * their own power and from the cluster split for the ones that are scattered: a grenade spat out
     * by a launcher has to be described by the same numbers as one the launcher fired itself, and the
     * generation and budget are what keep two mutually clustering rounds from filling the level.
     */
    private static void install(@NotNull Entity entity, @NotNull PBEventOrdnance.Profile profile,
                                @Nullable LivingEntity shooter, @Nullable ItemStack gun, int depth, int descendantBudget) {
        if (!(entity instanceof OrdnanceHolder holder)) {
            return;
        }
        PBEventOrdnance.Homing homing = profile.homing();
        PBEventOrdnance.Bounce bounce = profile.bounce();
        PBEventOrdnance.Proximity proximity = profile.proximity();
        PBEventOrdnance.Cluster cluster = profile.cluster();

        OrdnanceRuntime runtime = new OrdnanceRuntime(
                profile,
                depth,
                descendantBudget,
                homing == null ? 0.0
                        : Math.min(homing.turnRateDegrees() * multiplier(shooter, gun, PBEventAttributes.HOMING_TURN_RATE, GunStat.HOMING_TURN_RATE),
                                MAX_TURN_RATE_DEGREES),
                homing == null ? 0.0
                        : Math.min(homing.range() * multiplier(shooter, gun, PBEventAttributes.HOMING_RANGE, GunStat.HOMING_RANGE),
                                MAX_SCAN_RANGE),
                proximity == null ? 0.0
                        : Math.min(proximity.range() * multiplier(shooter, gun, PBEventAttributes.PROXIMITY_RANGE, GunStat.PROXIMITY_RANGE),
                                MAX_SCAN_RANGE),
                bounce == null ? 0 : Math.min(bounce.count()
                        + (int) bonus(shooter, gun, PBEventAttributes.ORDNANCE_BOUNCES, GunStat.ORDNANCE_BOUNCES),
                        MAX_BOUNCES),
                cluster == null ? 0 : Math.min(cluster.count()
                        + (int) bonus(shooter, gun, PBEventAttributes.CLUSTER_COUNT, GunStat.CLUSTER_COUNT),
                        MAX_DESCENDANTS));

        holder.pointblankevents$setOrdnance(runtime);
        // The controlled flag comes from the profile. Rounds that neither steer nor settle keep
        // their usual motion.
        holder.pointblankevents$setOrdnanceControlled(profile.steersOrSettles());
        applyLifetime(entity, profile);
    }

    /**
     * Sets the projectile's lifetime: the fuse's ticks when the profile has a fuse, otherwise
     * {@link #WAITING_LIFETIME_TICKS} for a round that waits for something (proximity, stick, or a
     * bounce that does not detonate on rest). Any other round keeps its ammo's own lifetime.
     */
    private static void applyLifetime(@NotNull Entity entity, @NotNull PBEventOrdnance.Profile profile) {
        int lifetime;
        PBEventOrdnance.Fuse fuse = profile.fuse();
        // A fuse with negative ticks gives no lifetime from the fuse. The round is then treated
        // like one with no fuse.
        if (fuse != null && fuse.ticks() >= 0) {
            lifetime = fuse.ticks();
        } else if (canWait(profile)) {
            lifetime = WAITING_LIFETIME_TICKS;
        } else {
            return;
        }
        // Other entity types keep their own lifetime.
        if (entity instanceof SlowProjectile slow) {
            slow.setLifetime(lifetime);
        } else if (entity instanceof GenericThrowableProjectile thrown) {
            thrown.setMaxLifetimeTicks(lifetime);
        }
    }

    private static boolean canWait(@NotNull PBEventOrdnance.Profile profile) {
        return profile.proximity() != null
                || profile.stick() != null
                || profile.bounce() != null && profile.bounce().onRest() != PBEventOrdnance.RestBehavior.DETONATE;
    }

    /**
     * The velocity a controlled shell locks onto this tick: the straight line from the previous
     * position to the target, spread over the quiet ticks. No previous position, or a step longer
     * than {@link #MAX_FOLLOW_STEP_SQR} allows, gives zero velocity.
     */
    @NotNull
    public static Vec3 followVelocity(
            @Nullable final Vec3 previous,
            @NotNull final Vec3 target,
            final int quietTicks) {
        if (previous == null) {
            return Vec3.f_82478_;
        }
        final Vec3 travelled = target.m_82546_(previous);
        // 256 is 16 squared. A move of more than 16 blocks since the previous position is not
        // followed.
        if (travelled.m_82556_() > MAX_FOLLOW_STEP_SQR) {
            return Vec3.f_82478_;
        }
        // The step is spread evenly over the quiet ticks, and a count below 1 is treated as 1.
        // From (0, 0, 0) to (3, 0, 0) over 3 quiet ticks gives (1, 0, 0) per tick.
        return travelled.m_82490_(1.0 / Math.max(1, quietTicks));
    }

    // ----- in flight -----

    /**
     * One server tick of ordnance for one projectile: riding a host, arming, homing, rolling,
     * proximity scanning, trigger delay, scheduled split and fuse.
     */
    public static void tick(@NotNull Entity entity) {
        // Ordnance runs only on the server and never on a projectile already being removed.
        if (entity.m_9236_().f_46443_ || entity.m_213877_()) {
            return;
        }
        OrdnanceRuntime runtime = runtime(entity);
        if (runtime == null) {
            return;
        }
        int age = age(entity);

        // The ride step runs before everything else, so a stuck shell is already at its host's
        // offset when arming and the later steps read its position.
        if (!rideHost(entity, runtime)) {
            return;
        }

        // Arming happens once, so the Armed event is posted at most once per runtime.
        if (!runtime.isArmed() && age >= armingDelay(runtime)) {
            runtime.arm();
            MinecraftForge.EVENT_BUS.post(new GunOrdnanceEvent.Armed(entity, shooter(entity), gun(entity)));
        }

        PBEventOrdnance.Homing homing = runtime.homing();
        if (homing != null && !runtime.isStationary() && age >= homing.armAfterTicks()) {
            steer(entity, runtime, homing);
        }

        if (runtime.isRolling() && !runtime.isSettled()) {
            roll(entity, runtime);
        }

        PBEventOrdnance.Proximity proximity = runtime.proximity();
        // The scan runs only on even ages. A round whose age skips in steps of 2 from an odd start
        // would never scan.
        if (proximity != null && !runtime.isTriggered() && age >= proximity.armAfterTicks()
                && age % PROXIMITY_SCAN_INTERVAL == 0) {
            scanProximity(entity, runtime, proximity);
        }

        // A finished trigger delay detonates ahead of the split and fuse checks. Returning keeps a
        // removed shell from being split or fused in the same tick.
        if (runtime.tickTriggerDelay()) {
            detonate(entity);
            return;
        }

        if (tickScheduledSplit(entity, runtime, age)) {
            return;
        }

        if (runtime.tickFuse()) {
            detonate(entity);
        }
    }

    /**
     * A shell stuck to an entity follows it every tick, at the offset it struck at. When the host
     * is gone or dead, the shell settles where it last was.
     *
     * A shell not stuck to an entity has an id below zero and passes through untouched.
     */
    private static boolean rideHost(@NotNull Entity entity, @NotNull OrdnanceRuntime runtime) {
        if (runtime.stuckEntityId() < 0) {
            return true;
        }
        Entity host = entity.m_9236_().m_6815_(runtime.stuckEntityId());
        // When the host has gone or died, the shell becomes a settled shell, still with its fuse,
        // where it last was.
        if (host == null || !host.m_6084_()) {
            runtime.unstick();
            runtime.setSettled(true);
            drive(entity, entity.m_20182_(), Vec3.f_82478_, 0.0);
            return true;
        }
        // The offset was recorded on sticking as the shell's position minus the host's position.
        drive(entity, host.m_20182_().m_82549_(runtime.stickOffset()), Vec3.f_82478_, 0.0);
        return true;
    }

    /**
     * Arming waits for the proximity's delay when there is one, else the homing's, else nothing.
     */
    private static int armingDelay(@NotNull OrdnanceRuntime runtime) {
        PBEventOrdnance.Proximity proximity = runtime.proximity();
        PBEventOrdnance.Homing homing = runtime.homing();
        if (proximity != null) {
            return proximity.armAfterTicks();
        }
        return homing != null ? homing.armAfterTicks() : 0;
    }

    // ----- homing -----

    /**
     * Turns a projectile's flight path toward its target by at most the turn rate per tick, without
     * changing its speed. With lead, it aims where the target will be, looking at most 40 ticks ahead.
     */
    private static void steer(@NotNull Entity entity, @NotNull OrdnanceRuntime runtime, @NotNull PBEventOrdnance.Homing homing) {
        Vec3 velocity = entity.m_20184_();
        double speed = velocity.m_82553_();
        // A projectile that is not moving has no heading to turn.
        if (speed * speed < MIN_VECTOR_LENGTH_SQR) {
            return;
        }
        Vec3 heading = velocity.m_82490_(1.0 / speed);

        LivingEntity target = resolveTarget(entity, runtime, homing, heading);
        if (target == null) {
            return;
        }
        Vec3 aim = target.m_20191_().m_82399_();
        if (homing.lead()) {
            // Lead is the time to cover the current distance at the current speed. A target 20
            // away, at speed 2, is led by 10 ticks of its own velocity. The lead never looks more
            // than 40 ticks ahead.
            double flightTicks = aim.m_82554_(entity.m_20182_()) / speed;
            aim = aim.m_82549_(target.m_20184_().m_82490_(Math.min(flightTicks, 40.0)));
        }
        Vec3 desired = aim.m_82546_(entity.m_20182_());
        if (desired.m_82556_() < MIN_VECTOR_LENGTH_SQR) {
            return;
        }
        Vec3 steered = rotateToward(heading, desired.m_82541_(), Math.toRadians(runtime.turnRateDegrees()));
        drive(entity, entity.m_20182_(), steered.m_82490_(speed), 0.0);
    }

    /**
     * The target a seeker is currently flying at. Found once and then held while alive and within
     * lock. A held target that leaves the lock is no longer flown at, and replaced by scanning only when the
     * config retargets; a {@link GunOrdnanceEvent.Locked} may replace the target that was found.
     */
    @Nullable
    private static LivingEntity resolveTarget(
            @NotNull Entity entity,
            @NotNull OrdnanceRuntime runtime,
            @NotNull PBEventOrdnance.Homing homing,
            @NotNull Vec3 heading) {
        // An id below zero means no target has been held yet.
        LivingEntity held = runtime.homingTargetId() < 0 ? null
                : entity.m_9236_().m_6815_(runtime.homingTargetId()) instanceof LivingEntity living ? living : null;
        if (held != null && held.m_6084_() && stillInLock(entity, held, heading, homing, runtime)) {
            return held;
        }
        // Once a target has been held, its id stays set. Without retarget, losing it makes the
        // seeker fly straight for the rest of its flight rather than scan again.
        if (runtime.homingTargetId() >= 0 && !homing.retarget()) {
            return null;
        }
        return acquire(entity, runtime, homing, heading);
    }

    private static boolean stillInLock(
            @NotNull Entity entity,
            @NotNull LivingEntity target,
            @NotNull Vec3 heading,
            @NotNull PBEventOrdnance.Homing homing,
            @NotNull OrdnanceRuntime runtime) {
        Vec3 toTarget = target.m_20191_().m_82399_().m_82546_(entity.m_20182_());
        // The lock survives out to twice the homing range: the squared distance is compared with
        // range squared times 4. With a range of 10, a held target is dropped beyond 20.
        if (toTarget.m_82556_() > runtime.homingRange() * runtime.homingRange() * 4.0) {
            return false;
        }
        // A target sitting at the projectile's own position has no direction to measure, so it
        // counts as still in lock.
        if (toTarget.m_82556_() < MIN_VECTOR_LENGTH_SQR) {
            return true;
        }
        return angleBetween(heading, toTarget.m_82541_()) <= homing.loseLockDegrees();
    }

    @Nullable
    private static LivingEntity acquire(
            @NotNull Entity entity,
            @NotNull OrdnanceRuntime runtime,
            @NotNull PBEventOrdnance.Homing homing,
            @NotNull Vec3 heading) {
        double range = runtime.homingRange();
        if (range <= 0.0) {
            return null;
        }
        Entity owner = owner(entity);
        AABB box = entity.m_20191_().m_82400_(range);
        List<LivingEntity> candidates = entity.m_9236_().m_6443_(LivingEntity.class, box,
                candidate -> candidate.m_6084_()
                        && candidate != owner
                        && matches(candidate, owner, homing.targets()));
        LivingEntity best = null;
        double bestAngle = Double.MAX_VALUE;
        for (LivingEntity candidate : candidates) {
            Vec3 toTarget = candidate.m_20191_().m_82399_().m_82546_(entity.m_20182_());
            double distanceSqr = toTarget.m_82556_();
            // The query box is a cube, so its corners reach past the range. Candidates are
            // filtered again by true distance. A candidate at the projectile's own position is
            // skipped because it gives no direction.
            if (distanceSqr > range * range || distanceSqr < MIN_VECTOR_LENGTH_SQR) {
                continue;
            }
            double angle = angleBetween(heading, toTarget.m_82541_());
            // A candidate must lie inside the cone. Because of the strict comparison, the first
            // candidate at a given angle wins ties.
            if (angle > homing.coneDegrees() || angle >= bestAngle) {
                continue;
            }
            bestAngle = angle;
            best = candidate;
        }
        if (best == null) {
            return null;
        }
        GunOrdnanceEvent.Locked event = new GunOrdnanceEvent.Locked(entity, shooter(entity), gun(entity), best);
        // A cancelled lock gives no target this tick, and no id is stored. The next tick scans
        // again from scratch.
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return null;
        }
        runtime.setHomingTargetId(event.getTarget().m_19879_());
        return event.getTarget();
    }

    /** Rotates a unit vector toward another by at most {@code maxRadians}. */
    @NotNull
    private static Vec3 rotateToward(@NotNull Vec3 from, @NotNull Vec3 to, double maxRadians) {
        double dot = Math.max(-1.0, Math.min(1.0, from.m_82526_(to)));
        double angle = Math.acos(dot);
        if (angle <= maxRadians || angle < MIN_VECTOR_LENGTH_SQR) {
            return to;
        }
        // Parallel vectors never reach here, because angle 0 returns early. A near-zero cross
        // product therefore means the target is directly behind.
        Vec3 axis = from.m_82537_(to);
        if (axis.m_82556_() < MIN_VECTOR_LENGTH_SQR) {
            // Opposed to the heading: turn about any axis perpendicular to it.
            axis = Math.abs(from.f_82480_) < 0.9 ? from.m_82537_(new Vec3(0.0, 1.0, 0.0))
                    : from.m_82537_(new Vec3(1.0, 0.0, 0.0));
            if (axis.m_82556_() < MIN_VECTOR_LENGTH_SQR) {
                return from;
            }
        }
        axis = axis.m_82541_();
        double cos = Math.cos(maxRadians);
        double sin = Math.sin(maxRadians);
        // This rotates the heading about the axis by exactly the allowed angle (Rodrigues'
        // formula). The result is renormalised, so the speed restored by the caller is unchanged.
        return from.m_82490_(cos)
                .m_82549_(axis.m_82537_(from).m_82490_(sin))
                .m_82549_(axis.m_82490_(axis.m_82526_(from) * (1.0 - cos)))
                .m_82541_();
    }

    private static double angleBetween(@NotNull Vec3 a, @NotNull Vec3 b) {
        return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, a.m_82526_(b)))));
    }

    // ----- bounce -----

    /**
     * A block was hit. Decides, in order: bounce off it while bounces are left, stick to it, or
     * settle on it; with no rule for it, returns false and the projectile detonates as usual.
     */
    public static boolean onHitBlock(@NotNull Entity entity, @NotNull BlockHitResult hit) {
        if (entity.m_9236_().f_46443_) {
            return false;
        }
        OrdnanceRuntime runtime = runtime(entity);
        if (runtime == null) {
            return false;
        }
        if (entity.m_213877_()) {
            // Already being removed: do not settle, stick or deflect it.
            return true;
        }
        if (runtime.isStationary()) {
            // Already settled, or already stuck — do not re-settle every tick, or its fuse would never run.
            return true;
        }

        PBEventOrdnance.Bounce bounce = runtime.bounce();
        // Bouncing comes before sticking. A shell that both bounces and sticks sticks only once
        // its bounces are used up.
        if (bounce != null && runtime.hasBouncesLeft()) {
            OrdnanceDebug.log(entity, "block " + hit.m_82434_() + " face at " + OrdnanceDebug.at(hit.m_82450_())
                    + " -> bouncing, " + runtime.bouncesUsed() + " used");
            return bounceOff(entity, runtime, bounce, hit);
        }
        PBEventOrdnance.Stick stick = runtime.stick();
        if (stick != null && stick.toBlocks()) {
            OrdnanceDebug.log(entity, "block " + hit.m_82434_() + " face at " + OrdnanceDebug.at(hit.m_82450_())
                    + " -> sticking");
            return stickToBlock(entity, runtime, stick, hit);
        }
        // A bouncing shell with no bounces left settles at its current position, even with no
        // stick rule.
        if (bounce != null) {
            OrdnanceDebug.log(entity, "block " + hit.m_82434_() + " face, out of bounces -> settling");
            return settle(entity, runtime, bounce, entity.m_20182_());
        }
        OrdnanceDebug.log(entity, "block " + hit.m_82434_() + " face, no rule for it -> letting it detonate");
        return false;
    }

    private static boolean bounceOff(
            @NotNull Entity entity, @NotNull OrdnanceRuntime runtime,
            @NotNull PBEventOrdnance.Bounce bounce, @NotNull BlockHitResult hit) {
        Vec3 velocity = entity.m_20184_();
        if (velocity.m_82556_() < MIN_VECTOR_LENGTH_SQR) {
            return settle(entity, runtime, bounce, entity.m_20182_());
        }
        Direction face = hit.m_82434_();
        Vec3 normal = new Vec3(face.m_122429_(), face.m_122430_(), face.m_122431_());
        // Reflect: flip and damp the component along the normal, bleed the tangent part to friction.
        Vec3 intoSurface = normal.m_82490_(velocity.m_82526_(normal));
        Vec3 alongSurface = velocity.m_82546_(intoSurface);
        // The part of the velocity along the normal is reversed and scaled by restitution, and the
        // rest is scaled by friction. Take (1, -2, 0) on a floor with friction 0.8 and restitution
        // 0.5: into the surface is (0, -2, 0), along it is (1, 0, 0), so the result is (0.8, 1.0,
        // 0).
        Vec3 reflected = alongSurface.m_82490_(bounce.friction()).m_82546_(intoSurface.m_82490_(bounce.restitution()));

        GunOrdnanceEvent.Bounced event = new GunOrdnanceEvent.Bounced(
                entity, shooter(entity), gun(entity), normal, runtime.bouncesUsed(), reflected);
        // A cancelled bounce returns false, so the hit is handled as usual. The bounce is not
        // recorded and the velocity is left as it was.
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return false;
        }
        reflected = event.getVelocity();
        runtime.recordBounce();

        // Move the shell's whole box clear of the face it hit, not just its contact point.
        Vec3 landing = restingPlace(entity, hit, normal);

        // Only an upward-facing face (the floor) can turn a bounce into a roll. Walls and ceilings
        // fall through to the speed check below.
        if (normal.f_82480_ > 0.5 && Math.abs(reflected.f_82480_) < bounce.minSpeed()) {
            // Too slow to leave the floor: keep only the horizontal part and roll along it.
            Vec3 horizontal = new Vec3(reflected.f_82479_, 0.0, reflected.f_82481_);
            if (horizontal.m_82553_() < bounce.minSpeed()) {
                return settle(entity, runtime, bounce, landing);
            }
            runtime.setRolling(true);
            // Rolling runs with zero gravity. The roll step checks for ground itself and puts
            // gravity back once the shell leaves its ledge.
            drive(entity, landing, horizontal, 0.0);
            return true;
        }
        if (reflected.m_82553_() < bounce.minSpeed()) {
            return settle(entity, runtime, bounce, landing);
        }
        drive(entity, landing, reflected, gravityOf(entity));
        return true;
    }

    /**
     * The space off the struck face, measured from the shell's position.
     *
     * The shell's box is centred on its position in XZ but starts at its position on Y: a side face
     * needs half the width, a floor needs nothing and a ceiling needs the full height.
     */
    private static double clearanceFromCentre(@NotNull Entity entity, @NotNull Direction face) {
        double halfWidth = entity.m_20205_() / 2.0;
        return switch (face.m_122434_()) {
            case X, Z -> halfWidth;
            // The box rises from the shell's position. Below a ceiling the shell must drop its
            // full height, while on a floor the position is already the bottom of the box.
            case Y -> face == Direction.UP ? 0.0 : entity.m_20206_();
        };
    }

    /**
     * The position just off the struck face at which the shell's box is clear; when that spot is
     * blocked too, the shell's current position.
     */
    @NotNull
    private static Vec3 restingPlace(
            @NotNull Entity entity, @NotNull BlockHitResult hit, @NotNull Vec3 normal) {
        Direction face = hit.m_82434_();
        double extent = clearanceFromCentre(entity, face);
        Vec3 cleared = hit.m_82450_().m_82549_(normal.m_82490_(extent + SURFACE_CLEARANCE));
        double halfWidth = entity.m_20205_() / 2.0;
        AABB box = new AABB(
                cleared.f_82479_ - halfWidth, cleared.f_82480_, cleared.f_82481_ - halfWidth,
                cleared.f_82479_ + halfWidth, cleared.f_82480_ + entity.m_20206_(), cleared.f_82481_ + halfWidth);
        // A true result means the box is free of collisions.
        if (entity.m_9236_().m_45756_(entity, box)) {
            return cleared;
        }
        // The cleared spot collides as well: stay where the shell is.
        OrdnanceDebug.log(entity, "cleared spot " + OrdnanceDebug.at(cleared) + " off the " + face
                + " face is solid too -> staying at " + OrdnanceDebug.at(entity.m_20182_()));
        return entity.m_20182_();
    }

    /**
     * Carries on a shell that has landed and is rolling: horizontal travel that bleeds to roll
     * friction until it falls below the minimum speed and the shell settles. With nothing underneath,
     * it stops rolling and falls again.
     */
    private static void roll(@NotNull Entity entity, @NotNull OrdnanceRuntime runtime) {
        PBEventOrdnance.Bounce bounce = runtime.bounce();
        if (bounce == null) {
            return;
        }
        Vec3 velocity = entity.m_20184_();
        // Check for ground just below rather than trusting the velocity.
        boolean supported = !entity.m_9236_().m_45756_(entity, entity.m_20191_().m_82386_(0.0, -GROUND_PROBE, 0.0));
        if (!supported) {
            runtime.setRolling(false);
            drive(entity, entity.m_20182_(), velocity, gravityOf(entity));
            return;
        }
        Vec3 slowed = new Vec3(velocity.f_82479_ * bounce.rollFriction(), 0.0, velocity.f_82481_ * bounce.rollFriction());
        // Only horizontal speed is tested, after friction. A shell moving at 0.1 with a roll
        // friction of 0.9 slows to 0.09, which settles it if the minimum speed is 0.1.
        if (slowed.m_165924_() < bounce.minSpeed()) {
            settle(entity, runtime, bounce, entity.m_20182_());
            return;
        }
        drive(entity, entity.m_20182_(), slowed, 0.0);
    }

    /** The end of bouncing: detonate, or lie still and start the rest fuse. */
    private static boolean settle(
            @NotNull Entity entity, @NotNull OrdnanceRuntime runtime,
            @NotNull PBEventOrdnance.Bounce bounce, @NotNull Vec3 position) {
        runtime.setRolling(false);
        // A shell that detonates on rest is never marked settled or stopped.
        if (bounce.onRest() == PBEventOrdnance.RestBehavior.DETONATE) {
            detonate(entity);
            return true;
        }
        runtime.setSettled(true);
        drive(entity, position, Vec3.f_82478_, 0.0);
        PBEventOrdnance.Fuse fuse = runtime.fuse();
        if (fuse != null) {
            // The rest fuse replaces whatever fuse the shell had in flight.
            runtime.startFuse(fuse.afterRestTicks());
        }
        return true;
    }

    // ----- stick -----

    private static boolean stickToBlock(
            @NotNull Entity entity, @NotNull OrdnanceRuntime runtime,
            @NotNull PBEventOrdnance.Stick stick, @NotNull BlockHitResult hit) {
        // A block stick is posted with no host entity.
        GunOrdnanceEvent.Stuck event = new GunOrdnanceEvent.Stuck(entity, shooter(entity), gun(entity), null);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return false;
        }
        Direction face = hit.m_82434_();
        Vec3 normal = new Vec3(face.m_122429_(), face.m_122430_(), face.m_122431_());
        // The runtime becomes stationary before it is moved, so later block hits are ignored
        // rather than stuck again.
        runtime.stickToBlock();
        drive(entity, restingPlace(entity, hit, normal), Vec3.f_82478_, 0.0);
        return afterSticking(entity, runtime, stick);
    }

    /**
     * An entity was hit. Returns true when the hit is claimed: the shell is being removed or is
     * already stuck, a settled proximity charge ignores contact, or the shell sticks to the entity.
     * Otherwise false, and the hit is handled as usual.
     */
    public static boolean onHitEntity(@NotNull Entity entity, @NotNull EntityHitResult hit) {
        if (entity.m_9236_().f_46443_) {
            return false;
        }
        OrdnanceRuntime runtime = runtime(entity);
        if (runtime == null) {
            return false;
        }
        if (entity.m_213877_() || runtime.isStuck()) {
            // Already stuck or being removed: ignore further contact.
            return true;
        }
        // Contact does not set off a settled proximity charge. Only its scan does.
        if (runtime.isStationary() && runtime.proximity() != null) {
            // A settled proximity charge is triggered only by its scan, not by contact.
            return true;
        }
        PBEventOrdnance.Stick stick = runtime.stick();
        Entity host = hit.m_82443_();
        // A shell never sticks to its own owner. That hit is left to the usual handling.
        if (stick == null || !stick.toEntities() || host == owner(entity)) {
            return false;
        }
        GunOrdnanceEvent.Stuck event = new GunOrdnanceEvent.Stuck(entity, shooter(entity), gun(entity), host);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return false;
        }
        // The offset is kept so that riding the host keeps the shell where it struck.
        runtime.stickToEntity(host.m_19879_(), entity.m_20182_().m_82546_(host.m_20182_()));
        drive(entity, entity.m_20182_(), Vec3.f_82478_, 0.0);
        return afterSticking(entity, runtime, stick);
    }

    private static boolean afterSticking(
            @NotNull Entity entity, @NotNull OrdnanceRuntime runtime, @NotNull PBEventOrdnance.Stick stick) {
        if (stick.detonateOnStick()) {
            detonate(entity);
            return true;
        }
        PBEventOrdnance.Fuse fuse = runtime.fuse();
        if (fuse != null) {
            runtime.startFuse(fuse.afterStickTicks());
        }
        return true;
    }

    // ----- proximity -----

    private static void scanProximity(
            @NotNull Entity entity, @NotNull OrdnanceRuntime runtime, @NotNull PBEventOrdnance.Proximity proximity) {
        double range = runtime.proximityRange();
        if (range <= 0.0) {
            return;
        }
        Entity owner = owner(entity);
        AABB box = entity.m_20191_().m_82400_(range);
        List<LivingEntity> nearby = entity.m_9236_().m_6443_(LivingEntity.class, box,
                candidate -> candidate.m_6084_()
                        && candidate != owner
                        && matches(candidate, owner, proximity.targets()));

        LivingEntity closest = null;
        // The search starts at the range, so nothing farther away is taken. At equal distance a
        // later candidate replaces an earlier one.
        double closestSqr = range * range;
        for (LivingEntity candidate : nearby) {
            double distanceSqr = candidate.m_20191_().m_82399_().m_82557_(entity.m_20182_());
            if (distanceSqr > closestSqr) {
                continue;
            }
            // The sight line is tested only for candidates closer than the current best, which
            // keeps the ray casts to a minimum.
            if (proximity.requireLineOfSight() && blocked(entity, candidate)) {
                continue;
            }
            closestSqr = distanceSqr;
            closest = candidate;
        }
        if (closest == null) {
            return;
        }
        GunOrdnanceEvent.Triggered event =
                new GunOrdnanceEvent.Triggered(entity, shooter(entity), gun(entity), closest);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return;
        }
        runtime.startTriggerDelay(proximity.triggerDelayTicks());
    }

    /** Whether anything solid stands between the projectile and the target. */
    private static boolean blocked(@NotNull Entity entity, @NotNull LivingEntity target) {
        HitResult clip = entity.m_9236_().m_45547_(new ClipContext(
                entity.m_20182_(), target.m_146892_(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        // Any block hit counts as blocked. Fluids are ignored, and only collision shapes are
        // tested.
        return clip.m_6662_() != HitResult.Type.MISS;
    }

    private static boolean matches(
            @NotNull LivingEntity candidate, @Nullable Entity owner, @NotNull PBEventOrdnance.TargetFilter filter) {
        return switch (filter) {
            // Only living entities are queried, so ANY and LIVING both accept every candidate.
            case ANY -> true;
            case LIVING -> true;
            // Every Enemy matches, and so do players not allied to the owner. With no owner, every
            // player matches.
            case HOSTILE -> candidate instanceof Enemy
                    || candidate instanceof Player && (owner == null || !candidate.m_7307_(owner));
            case PLAYERS -> candidate instanceof Player;
        };
    }

    // ----- cluster -----

    /**
     * Splits on a schedule rather than on detonation: on a timer, or at the apex of a flight that was
     * seen rising. Returns true when the parent was consumed by the split.
     */
    private static boolean tickScheduledSplit(
            @NotNull Entity entity, @NotNull OrdnanceRuntime runtime, int age) {
        PBEventOrdnance.Cluster cluster = runtime.cluster();
        if (cluster == null || runtime.hasSplit()) {
            return false;
        }
        if (entity.m_20184_().f_82480_ > 0.05) {
            // Remember that it rose, for the apex split.
            runtime.noteAscent();
        }
        boolean due = switch (cluster.at()) {
            case TIMER -> age >= cluster.timerTicks();
            // A round that never climbed faster than 0.05 per tick never splits at its apex. This
            // includes rounds fired flat or downward.
            case APEX -> runtime.sawAscent()
                    && !runtime.isStationary()
                    && entity.m_20184_().f_82480_ <= 0.0;
            case DETONATE -> false;
        };
        // The parent is removed only when children were actually spawned and the cluster consumes
        // its parent. A refused split leaves the parent flying.
        if (due && split(entity, runtime, entity.m_20182_()) && cluster.consumesParent()) {
            entity.m_146870_();
            return true;
        }
        return false;
    }

    // ----- detonation -----

    /**
     * Posts the detonation event and splits a cluster at the blast position.
     */
    public static void onDetonation(@NotNull Entity entity, double posX, double posY, double posZ) {
        if (entity.m_9236_().f_46443_) {
            return;
        }
        OrdnanceRuntime runtime = runtime(entity);
        if (runtime == null) {
            return;
        }
        Vec3 position = new Vec3(posX, posY, posZ);
        // Detonated is posted on every detonation of ordnance. The split afterwards still respects
        // the one-split rule, so a round that already split on its timer or at its apex does not
        // split again.
        MinecraftForge.EVENT_BUS.post(
                new GunOrdnanceEvent.Detonated(entity, shooter(entity), gun(entity), position));
        if (runtime.cluster() != null) {
            split(entity, runtime, position);
        }
    }

    private static boolean split(@NotNull Entity entity, @NotNull OrdnanceRuntime runtime, @NotNull Vec3 at) {
        PBEventOrdnance.Cluster cluster = runtime.cluster();
        // The depth grows by one per generation, starting at 0 for a fired round. A child whose
        // depth has reached the cluster's generations will not split.
        if (cluster == null || runtime.hasSplit() || runtime.depth() >= cluster.generations()) {
            return false;
        }
        // The split is marked before any check that can fail. A missing builder, a zero count or a
        // cancelled event therefore still counts as the one split. The scheduled split is never
        // retried on later ticks, and a split on detonation never follows one that was refused.
        runtime.markSplit();
        int count = Math.min(runtime.clusterCount(), runtime.descendantBudget());
        if (count <= 0) {
            return false;
        }
        Item childItem = cluster.ammoName() == null ? munitionItem(entity)
                : PBEventOrdnance.itemByName(cluster.ammoName());
        EntityBuilder<?, ?> builder = entityBuilderOf(childItem);
        if (builder == null) {
            return false;
        }

        GunOrdnanceEvent.Cluster event = new GunOrdnanceEvent.Cluster(entity, shooter(entity), gun(entity), at, count);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return false;
        }
        // The cluster event may change the count, so the budget is applied again after the post. A
        // listener can lower the count but never push it past the descendant budget.
        int spawning = Math.min(event.getCount(), runtime.descendantBudget());
        if (spawning <= 0) {
            return false;
        }
        // Each child's own tree draws from what its parent was given, so a cluster of clusters cannot
        // multiply the parent's allowance.
        int childBudget = Math.max((runtime.descendantBudget() - spawning) / spawning, 0);
        Item modelItem = cluster.modelName() == null ? null : PBEventOrdnance.itemByName(cluster.modelName());
        ItemStack model = modelItem == null ? null : new ItemStack(modelItem);
        Entity owner = cluster.inheritOwner() ? owner(entity) : null;
        ItemStack gun = gun(entity);
        // A settled or stuck parent passes no velocity on, so its children scatter around straight
        // up.
        Vec3 inherited = runtime.isStationary() ? Vec3.f_82478_ : entity.m_20184_();
        PBEventOrdnance.Profile childProfile = PBEventOrdnance.of(childItem);

        for (int index = 0; index < spawning; index++) {
            spawnChild(entity, builder, childProfile, at, scatter(entity, inherited, cluster, index, spawning),
                    owner, gun, model, runtime.depth() + 1, childBudget);
        }
        return true;
    }

    private static void spawnChild(
            @NotNull Entity parent, @NotNull EntityBuilder<?, ?> builder,
            @Nullable PBEventOrdnance.Profile childProfile,
            @NotNull Vec3 at, @NotNull Vec3 velocity,
            @Nullable Entity owner, @NotNull ItemStack gun, @Nullable ItemStack model,
            int depth, int budget) {
        Level level = parent.m_9236_();
        Entity child = builder.build(level);
        child.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        if (child instanceof Projectile projectile) {
            projectile.m_5602_(owner);
        }
        if (child instanceof OrdnanceHolder holder) {
            if (childProfile != null) {
                // The child is a real projectile with its own ordnance behaviour — install it as the
                // config describes, with the budget its parent passed down.
                install(child, childProfile, owner instanceof LivingEntity living ? living : null, gun, depth, budget);
            }
            if (model != null) {
                // Shown as the cluster's model item.
                holder.pointblankevents$setOrdnanceModel(model);
            }
            // The position and velocity are driven after install, so the scatter velocity holds
            // whatever install set up.
            holder.pointblankevents$driveOrdnance(at, velocity, gravityOf(child));
            // Every child is marked controlled, even one without a runtime.
            holder.pointblankevents$setOrdnanceControlled(true);
        }
        // An empty gun stack is never attached to a child.
        if (child instanceof GunProjectileContext context && !gun.m_41619_()) {
            context.pointblankevents$setFiringGun(gun);
        }
        level.m_7967_(child);
    }

    /**
     * Where the {@code index}-th shell of {@code count} goes: evenly spaced around the inherited
     * velocity (straight up when there is none), tilted out by the spread angle, with a little random
     * jitter in phase.
     */
    @NotNull
    private static Vec3 scatter(
            @NotNull Entity parent, @NotNull Vec3 inherited,
            @NotNull PBEventOrdnance.Cluster cluster, int index, int count) {
        Vec3 axis = inherited.m_82556_() < MIN_VECTOR_LENGTH_SQR ? new Vec3(0.0, 1.0, 0.0) : inherited.m_82541_();
        // This is a perpendicular to the axis. A vertical axis has none with the up vector, so the
        // X axis is used instead.
        Vec3 perpendicular = axis.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (perpendicular.m_82556_() < MIN_VECTOR_LENGTH_SQR) {
            perpendicular = axis.m_82537_(new Vec3(1.0, 0.0, 0.0));
        }
        perpendicular = perpendicular.m_82541_();
        Vec3 second = axis.m_82537_(perpendicular).m_82541_();
        // Children are spaced evenly around the axis, plus up to 0.2 radians of random phase. With
        // 4 children they sit near 0, 90, 180 and 270 degrees.
        double around = 2.0 * Math.PI * index / count
                + parent.m_9236_().m_213780_().m_188500_() * 0.2;
        // The tangent sets the sideways part so that each child tilts off the axis by the spread
        // angle.
        double spread = Math.tan(Math.toRadians(cluster.spreadDegrees()));
        Vec3 direction = axis.m_82549_(perpendicular.m_82490_(Math.cos(around) * spread))
                .m_82549_(second.m_82490_(Math.sin(around) * spread))
                .m_82541_();
        return direction.m_82490_(cluster.speed());
    }

    // ----- introspection for mixins -----

    /** Detonates a shell that has decided to. Routed through here so mixins never name a concrete
     *  projectile class. */
    public static void detonate(@NotNull Entity entity) {
        OrdnanceRuntime runtime = runtime(entity);
        // Detonation is one-shot per runtime, which guards against re-entry through the explosion
        // path. A projectile with no runtime always proceeds.
        if (runtime != null && !runtime.beginDetonation()) {
            // Already detonating.
            return;
        }
        OrdnanceDebug.log(entity, "detonating at " + OrdnanceDebug.at(entity.m_20182_()));
        if (entity instanceof SlowProjectile slow) {
            // Only a slow projectile that carries an item explodes. Either way it is removed.
            if (slow.hurtingItem != null) {
                slow.hurtingItem.explodeProjectile(slow);
            }
            slow.m_146870_();
        } else if (entity instanceof GenericThrowableProjectile thrown) {
            thrown.doDiscard();
        } else {
            entity.m_146870_();
        }
    }

    /** The shootable to apply, or null when this projectile is not ordnance. */
    @Nullable
    public static PBEventOrdnance.Shootable shootable(@NotNull Entity entity) {
        OrdnanceRuntime runtime = runtime(entity);
        // A built runtime wins over the item's profile. A child with a model item still reports
        // its own profile here.
        if (runtime != null) {
            return runtime.profile().shootable();
        }
        // No runtime yet: classify by the item the projectile carries, without creating any state.
        Item item = munitionItem(entity);
        PBEventOrdnance.Profile profile = PBEventOrdnance.of(item);
        return profile == null ? null : profile.shootable();
    }

    /** The ordnance state for an entity, or null when it is not ordnance-capable. */
    @Nullable
    public static OrdnanceRuntime runtime(@NotNull Entity entity) {
        return entity instanceof OrdnanceHolder holder ? holder.pointblankevents$ordnance() : null;
    }

    // ----- plumbing shared with the mixins -----

    private static void drive(@NotNull Entity entity, @NotNull Vec3 position, @NotNull Vec3 velocity, double gravity) {
        if (entity instanceof OrdnanceHolder holder) {
            holder.pointblankevents$driveOrdnance(position, velocity, gravity);
        }
    }

    private static int age(@NotNull Entity entity) {
        // A slow projectile counts age in its own life ticks, and any other entity uses its tick
        // count.
        return entity instanceof SlowProjectile slow ? slow.getLife() : entity.f_19797_;
    }

    private static double gravityOf(@NotNull Entity entity) {
        // Only slow projectiles report a gravity. Everything else is driven with none.
        return entity instanceof SlowProjectile slow ? slow.getGravity() : 0.0;
    }

    /**
     * What a projectile entity is carrying. {@link SlowProjectile} keeps it in {@code hurtingItem};
     * {@link GenericThrowableProjectile} keeps an {@link ItemStack} it exposes through
     * {@code getItem()}. Null when neither holds an item.
     */
    @Nullable
    private static Item munitionItem(@NotNull Entity entity) {
        if (entity instanceof SlowProjectile slow) {
            return slow.hurtingItem;
        }
        if (entity instanceof GenericThrowableProjectile thrown) {
            ItemStack stack = thrown.getItem();
            // An empty stack gives no item, so the projectile is not ordnance.
            return stack == null || stack.m_41619_() ? null : stack.m_41720_();
        }
        return null;
    }

    /**
     * The factory that can build the exact entity {@code item} fires: the item's own stored builder,
     * read through {@link AmmoItemEntityBuilderAccessor} (ammo) and
     * {@link ThrowableItemEntityBuilderAccessor} (throwables). Null for any other item.
     */
    @Nullable
    private static EntityBuilder<?, ?> entityBuilderOf(@Nullable Item item) {
        if (item instanceof AmmoItem ammo) {
            return ((AmmoItemEntityBuilderAccessor) ammo).pointblankevents$entityBuilder();
        }
        if (item instanceof ThrowableItem throwable) {
            return ((ThrowableItemEntityBuilderAccessor) throwable).pointblankevents$entityBuilder();
        }
        return null;
    }

    @Nullable
    private static Entity owner(@NotNull Entity entity) {
        return entity instanceof Projectile projectile ? projectile.m_19749_() : null;
    }

    @Nullable
    private static Player shooter(@NotNull Entity entity) {
        return owner(entity) instanceof Player player ? player : null;
    }

    @NotNull
    private static ItemStack gun(@NotNull Entity entity) {
        // Without a firing gun, an empty stack is returned, never null.
        return entity instanceof GunProjectileContext context ? context.pointblankevents$getFiringGun() : ItemStack.f_41583_;
    }

    /** Scales a definition value by a player attribute and the scoped multiplier. */
    private static double multiplier(
            @Nullable LivingEntity shooter, @Nullable ItemStack gun,
            @NotNull RegistryObject<Attribute> generic, @NotNull GunStat stat) {
        if (shooter == null) {
            return 1.0;
        }
        // The attribute value and the scoped multiplier compound. An attribute of 1.5 with a
        // scoped 1.2 gives 1.8, turning a 20 degree turn rate into 36.
        return readAttribute(shooter, generic) * GunStatModifierService.scopedMul(shooter, gun, stat);
    }

    /** Adds a player attribute's flat value to a definition value and the scoped addition. */
    private static double bonus(
            @Nullable LivingEntity shooter, @Nullable ItemStack gun,
            @NotNull RegistryObject<Attribute> generic, @NotNull GunStat stat) {
        if (shooter == null) {
            return 0.0;
        }
        return readAttribute(shooter, generic) + GunStatModifierService.scopedAdd(shooter, gun, stat);
    }

    private static double readAttribute(@NotNull LivingEntity entity, @NotNull RegistryObject<Attribute> attribute) {
        AttributeInstance instance = entity.m_21051_(attribute.get());
        // An entity without the attribute uses the attribute's default value.
        return instance != null ? instance.m_22135_() : attribute.get().m_22082_();
    }
}

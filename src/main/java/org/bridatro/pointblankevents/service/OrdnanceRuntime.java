package org.bridatro.pointblankevents.service;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.register.PBEventOrdnance;

/**
 * Mutable runtime state for one ordnance payload. Unlike the immutable {@link PBEventOrdnance.Profile},
 * this carries the dynamic state: homing lock, bounces used, stick anchor, fuse, settled/rolling flags,
 * cluster split and nested depth.
 */
public final class OrdnanceRuntime {

    /**
     * Immutable configuration; the capability accessors at the bottom read straight from it, while
     * everything else here is per-payload state.
     */
    private final PBEventOrdnance.Profile profile;

    /** Nested-cluster depth: 0 for the original ordnance, {@code n} for its {@code n}-th descendant. */
    private final int depth;
    /** Remaining cluster budget granted to this projectile. */
    private final int descendantBudget;
    /** Magnitudes captured when the runtime is created. */
    private final double turnRateDegrees;
    private final double homingRange;
    private final double proximityRange;
    /**
     * Compared against bouncesUsed; a budget of zero or less means hasBouncesLeft is false from
     * the start.
     */
    private final int bounceBudget;
    private final int clusterCount;

    private boolean armed;
    /**
     * -1 means no homing lock; setting -1 clears a lock.
     */
    private int homingTargetId = -1;
    private int bouncesUsed;
    private boolean rolling;
    private boolean settled;
    /** Entity id the payload is stuck to, or {@code -1}. Mutually exclusive with {@link #stuckToBlock}. */
    private int stuckEntityId = -1;
    /** Offset from the stuck-to entity at which the payload is anchored. */
    private Vec3 stickOffset = Vec3.f_82478_;
    private boolean stuckToBlock;
    /** Remaining fuse ticks, or {@code -1} when no fuse is running. */
    private int fuseTicks = -1;
    /** Remaining trigger-delay ticks before this payload may detonate, or {@code -1} when inactive. */
    private int triggerDelayTicks = -1;
    private boolean split;
    /**
     * One-way latch set only by beginDetonation and never cleared, so detonation can be claimed
     * once.
     */
    private boolean detonating;
    /** True once this projectile has been observed moving upward. */
    private boolean sawAscent;

    public OrdnanceRuntime(@NotNull PBEventOrdnance.Profile profile,
                           int depth,
                           int descendantBudget,
                           double turnRateDegrees,
                           double homingRange,
                           double proximityRange,
                           int bounceBudget,
                           int clusterCount) {
        this.profile = profile;
        this.depth = depth;
        this.descendantBudget = descendantBudget;
        this.turnRateDegrees = turnRateDegrees;
        this.homingRange = homingRange;
        this.proximityRange = proximityRange;
        this.bounceBudget = bounceBudget;
        this.clusterCount = clusterCount;
    }

    @NotNull public PBEventOrdnance.Profile profile() { return profile; }

    public int depth() { return depth; }

    public int descendantBudget() { return descendantBudget; }

    public double turnRateDegrees() { return turnRateDegrees; }

    public double homingRange() { return homingRange; }

    public double proximityRange() { return proximityRange; }

    public int clusterCount() { return clusterCount; }

    // ---------------------------------------------------------------------------------------------
    //  Arming
    // ---------------------------------------------------------------------------------------------

    public boolean isArmed() { return armed; }

    /** Arms the payload. */
    public void arm() { armed = true; }

    // ---------------------------------------------------------------------------------------------
    //  Homing
    // ---------------------------------------------------------------------------------------------

    public int homingTargetId() { return homingTargetId; }

    public void setHomingTargetId(int homingTargetId) { this.homingTargetId = homingTargetId; }

    // ---------------------------------------------------------------------------------------------
    //  Bounce
    // ---------------------------------------------------------------------------------------------

    public boolean hasBouncesLeft() { return bouncesUsed < bounceBudget; }

    public int bouncesUsed() { return bouncesUsed; }

    /**
     * Not capped here; callers check hasBouncesLeft first, or bouncesUsed can run past
     * bounceBudget.
     */
    public void recordBounce() { bouncesUsed++; }

    /** True while the payload is rolling. */
    public boolean isRolling() { return rolling; }

    public void setRolling(boolean rolling) { this.rolling = rolling; }

    // ---------------------------------------------------------------------------------------------
    //  Stick
    // ---------------------------------------------------------------------------------------------

    public boolean isStuck() { return stuckEntityId >= 0 || stuckToBlock; }

    public int stuckEntityId() { return stuckEntityId; }

    @NotNull
    public Vec3 stickOffset() { return stickOffset; }

    public boolean isStuckToBlock() { return stuckToBlock; }

    /** Sticks the payload to an entity, anchored at the given entity-relative offset. */
    public void stickToEntity(int entityId, @NotNull Vec3 offset) {
        // A negative entityId still clears the block flag but leaves isStuck false.
        this.stuckEntityId = entityId;
        this.stickOffset = offset;
        this.stuckToBlock = false;
    }

    /** Sticks the payload to a block, clearing any entity anchor. */
    public void stickToBlock() {
        this.stuckToBlock = true;
        // stickOffset is left as it was; it only matters while stuckEntityId is 0 or more.
        this.stuckEntityId = -1;
    }

    /** Releases the payload from whatever entity or block it was stuck to. */
    public void unstick() {
        // Leaves settled untouched, so a settled payload stays stationary after unsticking.
        this.stuckEntityId = -1;
        this.stuckToBlock = false;
    }

    /** True once the payload has come to rest: stuck to something, or settled. */
    public boolean isStationary() { return isStuck() || settled; }

    public boolean isSettled() { return settled; }

    public void setSettled(boolean settled) { this.settled = settled; }

    // ---------------------------------------------------------------------------------------------
    //  Fuse
    // ---------------------------------------------------------------------------------------------

    public int fuseTicks() { return fuseTicks; }

    public boolean isFuseRunning() { return fuseTicks >= 0; }

    /**
     * Starts the fuse with {@code ticks} remaining, or shortens a running fuse to it. A longer request
     * never extends a running countdown.
     */
    public void startFuse(int ticks) {
        // Negative requests are ignored, since -1 is the "not running" marker and would silently
        // cancel the fuse.
        if (ticks < 0) {
            return;
        }
        // Only shortens: with 40 ticks left, startFuse(20) gives 20, but startFuse(60) keeps 40.
        if (fuseTicks < 0 || ticks < fuseTicks) {
            fuseTicks = ticks;
        }
    }

    /** Ticks the fuse; returns {@code true} exactly on the tick it runs out. */
    public boolean tickFuse() {
        if (fuseTicks < 0) {
            return false;
        }
        // A fuse started at n fires on the (n+1)th call: startFuse(0) fires on the first tick,
        // startFuse(3) on the fourth.
        fuseTicks--;
        return fuseTicks < 0;
    }

    /** Starts the trigger delay with {@code ticks} remaining, unless one is already running. */
    public void startTriggerDelay(int ticks) {
        // No negative guard: a negative request leaves the delay inactive.
        if (triggerDelayTicks < 0) {
            triggerDelayTicks = ticks;
        }
    }

    /** True while a trigger delay is running, independent of any fuse. */
    public boolean isTriggered() { return triggerDelayTicks >= 0; }

    /** Ticks the trigger delay; returns {@code true} exactly on the tick it runs out. */
    public boolean tickTriggerDelay() {
        if (triggerDelayTicks < 0) {
            return false;
        }
        // Same countdown as the fuse: a delay of n reports expiry on the (n+1)th call.
        triggerDelayTicks--;
        return triggerDelayTicks < 0;
    }

    /** True once this projectile's movement has been observed rising. */
    public boolean sawAscent() { return sawAscent; }

    /** Latches that the projectile has been observed moving upward (see {@link #sawAscent()}). */
    public void noteAscent() { sawAscent = true; }

    // ---------------------------------------------------------------------------------------------
    //  Cluster / lifecycle
    // ---------------------------------------------------------------------------------------------

    public boolean hasSplit() { return split; }

    public void markSplit() { split = true; }

    /** Claims detonation, returning {@code true} only the first time it is called. */
    public boolean beginDetonation() {
        if (detonating) {
            return false;
        }
        detonating = true;
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    //  Passthrough capability accessors (so tick logic reads straight off the runtime)
    // ---------------------------------------------------------------------------------------------

    @Nullable public PBEventOrdnance.Homing homing() { return profile.homing(); }

    @Nullable public PBEventOrdnance.Bounce bounce() { return profile.bounce(); }

    @Nullable public PBEventOrdnance.Stick stick() { return profile.stick(); }

    @Nullable public PBEventOrdnance.Proximity proximity() { return profile.proximity(); }

    @Nullable public PBEventOrdnance.Fuse fuse() { return profile.fuse(); }

    @Nullable public PBEventOrdnance.Cluster cluster() { return profile.cluster(); }
}

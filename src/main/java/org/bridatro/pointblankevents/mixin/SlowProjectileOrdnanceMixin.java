package org.bridatro.pointblankevents.mixin;

import com.vicmatskiv.pointblank.entity.SlowProjectile;
import com.vicmatskiv.pointblank.util.DirectAttackTrajectory;
import com.vicmatskiv.pointblank.util.Trajectory;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.service.OrdnanceDebug;
import org.bridatro.pointblankevents.service.OrdnanceHolder;
import org.bridatro.pointblankevents.service.OrdnanceRuntime;
import org.bridatro.pointblankevents.service.OrdnanceService;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets an ordnance runtime take over a Point Blank slow projectile.
 *
 * <p>On the server the ordnance is ticked and gets the first look at every impact. On the client a
 * controlled projectile follows the positions the server sends and comes to rest when those updates
 * stop arriving.</p>
 */
@Mixin(value = SlowProjectile.class, priority = 900)
public abstract class SlowProjectileOrdnanceMixin implements OrdnanceHolder {

    /**
     * How many quiet client ticks a controlled projectile keeps moving before it is stopped.
     */
    @Unique
    private static final int POINTBLANKEVENTS$SILENCE_BEFORE_REST = 3;

    @Shadow(remap = false)
    private Trajectory<?> trajectory;

    /** Where the shot meant to end up. Shadowed so impacts can be read from the world instead. */
    @Shadow(remap = false)
    private HitResult hitScanTarget;

    /** Null on projectiles with no ordnance runtime. */
    @Unique
    @Nullable
    private OrdnanceRuntime pointblankevents$ordnance;

    /** Whether ordnance drives this projectile; carried to the client with the spawn data. */
    @Unique
    private boolean pointblankevents$ordnanceControlled;

    /** How many client ticks have passed without the server sending a position. */
    @Unique
    private int pointblankevents$ticksSinceServerUpdate;

    /** Item returned in place of the projectile's own, when set. */
    @Unique
    @Nullable
    private ItemStack pointblankevents$ordnanceModel;

    /** Where the last server position packet put this shot, used to work out the follow velocity. */
    @Unique
    @Nullable
    private Vec3 pointblankevents$lastServerPosition;

    @Inject(method = "tick", at = @At("HEAD"))
    private void pointblankevents$tickOrdnance(CallbackInfo ci) {
        SlowProjectile self = (SlowProjectile) (Object) this;
        // f_46443_ is the client-side flag. A controlled shot on the client only counts ticks
        // without a server position here. The return keeps the client away from the server-only
        // steps below.
        if (self.m_9236_().f_46443_) {
            if (pointblankevents$ordnanceControlled) {
                pointblankevents$ticksSinceServerUpdate++;
                if (pointblankevents$ticksSinceServerUpdate > POINTBLANKEVENTS$SILENCE_BEFORE_REST) {
                    // Logs only on the first tick past the limit, tick 4 when the limit is 3. The
                    // hold below still runs on every later quiet tick.
                    if (pointblankevents$ticksSinceServerUpdate == POINTBLANKEVENTS$SILENCE_BEFORE_REST + 1) {
                        OrdnanceDebug.log(self, "silent for " + pointblankevents$ticksSinceServerUpdate
                                + " ticks, stopping at " + OrdnanceDebug.at(self.m_20182_()));
                    }
                    // No update for too long: hold the projectile where it is.
                    pointblankevents$driveOrdnance(self.m_20182_(), Vec3.f_82478_, 0.0D);
                }
            }
            return;
        }

        // Runs only for controlled shots on the server. With the aim point gone, impacts come from
        // real collisions, so a runtime that moves the shot is not pulled back to the original
        // target.
        if (hitScanTarget != null && pointblankevents$ordnanceControlled) {
            OrdnanceDebug.log(self, "dropping the shot's aim point at "
                    + OrdnanceDebug.at(hitScanTarget.m_82450_()) + " so impacts are read from the world instead");
            hitScanTarget = null;
        }

        // Runs at the head of tick, before Point Blank steps the trajectory. Any position or
        // trajectory the runtime sets here is what that step starts from.
        OrdnanceService.tick(self);
    }

    /**
     * Runs right after each trajectory step, so the velocity seen by the rest of tick and by
     * clients matches the motion that was just applied.
     */
    @Inject(method = "tick", at = @At(value = "INVOKE",
            target = "Lcom/vicmatskiv/pointblank/util/Trajectory;tick()V",
            shift = At.Shift.AFTER, remap = false))
    private void pointblankevents$matchVelocityToTrajectoryStep(CallbackInfo ci) {
        // The trajectory can be unset, so this hook does nothing until one exists.
        if (trajectory == null) {
            return;
        }

        // Keep the entity's velocity in line with the step the trajectory just took.
        ((SlowProjectile) (Object) this).m_20256_(trajectory.getDeltaMovement());
    }

    /**
     * On the client, controlled shots drop every impact and uncontrolled ones keep Point Blank's
     * handling. On the server, a shot with no runtime is left alone. A shot with a runtime cancels
     * Point Blank's onHit only when the service reports the hit as handled.
     */
    @Inject(method = "onHit", at = @At("HEAD"), cancellable = true)
    private void pointblankevents$interceptImpact(@NotNull HitResult hitResult, CallbackInfo ci) {
        SlowProjectile self = (SlowProjectile) (Object) this;

        if (self.m_9236_().f_46443_) {
            OrdnanceDebug.log(self, "impact " + hitResult.m_6662_() + " at "
                    + OrdnanceDebug.at(hitResult.m_82450_()) + " controlled=" + pointblankevents$ordnanceControlled
                    + (pointblankevents$ordnanceControlled
                    ? " -> ignored, following the server"
                    : " -> left to Point Blank, which discards on contact"));
            if (pointblankevents$ordnanceControlled) {
                // The server decides what a controlled shot's impacts do.
                ci.cancel();
            }
            return;
        }

        if (pointblankevents$ordnance == null) {
            OrdnanceDebug.log(self, "impact " + hitResult.m_6662_() + " with no ordnance runtime -> left to Point Blank");
            return;
        }

        // MISS is never handled, so Point Blank still processes misses.
        boolean handled = switch (hitResult.m_6662_()) {
            case BLOCK -> OrdnanceService.onHitBlock(self, (BlockHitResult) hitResult);
            case ENTITY -> OrdnanceService.onHitEntity(self, (EntityHitResult) hitResult);
            case MISS -> false;
        };

        // Stationary ordnance is skipped in the log, so resting shots that keep being hit do not
        // flood it.
        if (!pointblankevents$ordnance.isStationary()) {
            OrdnanceDebug.log(self, "impact " + hitResult.m_6662_() + " at "
                    + OrdnanceDebug.at(hitResult.m_82450_())
                    + (handled ? " -> handled, now at " + OrdnanceDebug.at(self.m_20182_())
                    : " -> not ours, Point Blank will detonate and discard it"));
        }
        // An unhandled hit falls through to Point Blank's own onHit.
        if (handled) {
            ci.cancel();
        }
    }

    @Inject(method = "getItem", at = @At("HEAD"), cancellable = true, remap = false)
    private void pointblankevents$drawTheModelItWasGiven(CallbackInfoReturnable<ItemStack> cir) {
        if (pointblankevents$ordnanceModel != null) {
            cir.setReturnValue(pointblankevents$ordnanceModel);
        }
    }

    /**
     * Runs before the normal interpolation on every position update from the server. Only
     * controlled shots on the client are moved here.
     */
    @Inject(method = "lerpTo", at = @At("HEAD"))
    private void pointblankevents$followServer(double x, double y, double z, float yRot, float xRot,
                                               int steps, boolean teleport, CallbackInfo ci) {
        SlowProjectile self = (SlowProjectile) (Object) this;
        if (!pointblankevents$ordnanceControlled || !self.m_9236_().f_46443_) {
            return;
        }

        // A controlled shot's path is decided on the server, so the client moves to each reported
        // position and keeps going at a velocity worked out from the previous update.
        Vec3 target = new Vec3(x, y, z);
        // This must run before the last position and the quiet-tick count are replaced below. It
        // needs the previous update and how long ago it came.
        Vec3 velocity = OrdnanceService.followVelocity(pointblankevents$lastServerPosition, target,
                pointblankevents$ticksSinceServerUpdate);
        OrdnanceDebug.log(self, "server says " + OrdnanceDebug.at(target) + " after "
                + pointblankevents$ticksSinceServerUpdate + " quiet tick(s); it was at " + OrdnanceDebug.at(self.m_20182_())
                + ", " + String.format("%.3f", target.m_82546_(self.m_20182_()).m_82553_()) + " away"
                + "; coasting at " + String.format("%.3f", velocity.m_82553_()) + "/tick");

        pointblankevents$lastServerPosition = target;
        pointblankevents$ticksSinceServerUpdate = 0;
        pointblankevents$driveOrdnance(target, velocity, 0.0D);
    }

    @Override
    @Nullable
    public OrdnanceRuntime pointblankevents$ordnance() {
        return pointblankevents$ordnance;
    }

    @Override
    public void pointblankevents$setOrdnance(@Nullable OrdnanceRuntime runtime) {
        this.pointblankevents$ordnance = runtime;
    }

    @Override
    public boolean pointblankevents$isOrdnanceControlled() {
        return pointblankevents$ordnanceControlled;
    }

    @Override
    public void pointblankevents$setOrdnanceControlled(boolean controlled) {
        this.pointblankevents$ordnanceControlled = controlled;
    }

    @Override
    @Nullable
    public ItemStack pointblankevents$ordnanceModel() {
        return pointblankevents$ordnanceModel;
    }

    @Override
    public void pointblankevents$setOrdnanceModel(@Nullable ItemStack model) {
        this.pointblankevents$ordnanceModel = model;
    }

    /**
     * Both callers in this class pass zero gravity, so the rebuilt trajectory runs in a straight
     * line from the given point.
     */
    @Override
    public void pointblankevents$driveOrdnance(@NotNull Vec3 position, @NotNull Vec3 velocity, double gravity) {
        SlowProjectile self = (SlowProjectile) (Object) this;
        // Set position and velocity, and restart the trajectory from them so Point Blank's own
        // stepping continues from here.
        self.m_146884_(position);
        self.m_20256_(velocity);
        trajectory = new DirectAttackTrajectory(position, velocity, gravity);
        // Flag the change in motion.
        self.f_19864_ = true;
    }
}

/*
 * Hooks SlowProjectile impacts in three ways. Block hits are reported to
 * EnvironmentInteractionService. A block hit becomes a bounce when PhysicalProjectileBounceService
 * allows one. Both hit handlers run with the projectile's active bounce damage multiplier held in
 * RicochetContextTracker. A successful bounce cancels onHit, and the projectile carries on from
 * the bounce point on a newly built trajectory.
 */
package org.bridatro.pointblankevents.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.vicmatskiv.pointblank.entity.SlowProjectile;
import com.vicmatskiv.pointblank.util.DirectAttackTrajectory;
import com.vicmatskiv.pointblank.util.Trajectory;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.register.PBEventSounds;
import org.bridatro.pointblankevents.service.EnvironmentInteractionService;
import org.bridatro.pointblankevents.service.PhysicalProjectileBounce;
import org.bridatro.pointblankevents.service.PhysicalProjectileBounceData;
import org.bridatro.pointblankevents.service.PhysicalProjectileBounceService;
import org.bridatro.pointblankevents.util.RicochetContextTracker;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Forwards SlowProjectile block hits into the environment interaction pipeline,
 * lets projectiles bounce off blocks, and applies the active bounce damage
 * multiplier while entity and block hits are resolved.
 */
@Mixin(SlowProjectile.class)
public abstract class SlowProjectileEnvironmentMixin implements PhysicalProjectileBounce {

    /**
     * This is replaced on each bounce so that later movement follows the new velocity.
     */
    @Shadow(remap = false)
    private Trajectory<?> trajectory;

    @Inject(method = "onHitBlock", at = @At("HEAD"))
    private void pointblankevents$onProjectileLandBlock(@NotNull BlockHitResult blockHitResult, CallbackInfo ci) {
        Projectile self = (Projectile) (Object) this;
        Level level = self.m_9236_();
        Player shooter = self.m_19749_() instanceof Player player ? player : null;
        // Stepping back one tick of motion gives the point the shot came from: position (10, 64,
        // 5) with velocity (2, 0, 0) gives an origin of (8, 64, 5).
        Vec3 rayOrigin = self.m_20182_().m_82546_(self.m_20184_());
        EnvironmentInteractionService.onShotHitBlock(level, rayOrigin, blockHitResult, self, shooter, null);
    }

    @Inject(method = "onHit", at = @At("HEAD"), cancellable = true)
    private void pointblankevents$bounceFromBlock(@NotNull HitResult result, CallbackInfo ci) {
        // Only block hits can bounce; entity and miss results fall through to normal handling.
        if (result.m_6662_() != HitResult.Type.BLOCK) {
            return;
        }

        if (pointblankevents$tryBounce((BlockHitResult) result)) {
            ci.cancel();
        }
    }

    @Override
    public boolean pointblankevents$tryBounce(@NotNull BlockHitResult hitResult) {
        SlowProjectile self = (SlowProjectile) (Object) this;
        // The cast needs this SlowProjectile to also implement PhysicalProjectileBounceData at
        // runtime; otherwise it throws ClassCastException.
        PhysicalProjectileBounceData data = (PhysicalProjectileBounceData) this;
        PhysicalProjectileBounceService.Bounce bounce = PhysicalProjectileBounceService.resolve(self, data, hitResult);
        // A null result means this hit may not bounce, and the caller lets the impact go ahead.
        if (bounce == null) {
            return false;
        }

        self.m_146884_(bounce.position());
        self.m_20256_(bounce.velocity());
        // The trajectory is rebuilt from the bounce point and velocity with the projectile's own
        // gravity.
        this.trajectory = new DirectAttackTrajectory(bounce.position(), bounce.velocity(), self.getGravity());
        self.f_19864_ = true;

        Level level = self.m_9236_();
        // The game event and ricochet sound run on the server only. Passing a null player to the
        // sound call means every nearby player hears it, including the shooter.
        if (!level.f_46443_) {
            level.m_220400_(self.m_19749_(), GameEvent.f_157777_, hitResult.m_82450_());
            level.m_6263_(null, hitResult.m_82450_().f_82479_, hitResult.m_82450_().f_82480_, hitResult.m_82450_().f_82481_,
                PBEventSounds.RICOCHET.get(), SoundSource.PLAYERS, 0.85F, 1.0F);
        }
        return true;
    }

    @WrapMethod(method = "onHitEntity")
    private void pointblankevents$applyBounceDamageToEntity(@NotNull EntityHitResult hitResult,
                                                            @NotNull Operation<Void> original) {
        // The whole entity-hit handler is wrapped, so any damage dealt inside it sees the
        // multiplier.
        pointblankevents$withBounceDamage(() -> original.call(hitResult));
    }

    @WrapMethod(method = "onHitBlock")
    private void pointblankevents$applyBounceDamageToExplosion(@NotNull BlockHitResult hitResult,
                                                               @NotNull Operation<Void> original) {
        pointblankevents$withBounceDamage(() -> original.call(hitResult));
    }

    @Unique
    private void pointblankevents$withBounceDamage(@NotNull Runnable action) {
        double multiplier = ((PhysicalProjectileBounceData) this).pointblankevents$getActiveBounceDamageMultiplier();
        // A multiplier within 1e-9 of 1.0 changes nothing, so the tracker is left untouched.
        if (Math.abs(multiplier - 1.0D) < 1.0e-9D) {
            action.run();
            return;
        }

        // The previous value is saved so that nesting restores it. With 0.6 already active and
        // 0.36 pushed, 0.6 is pushed back afterwards. When no multiplier was active before, the
        // tracker is cleared.
        double previous = RicochetContextTracker.getDamageMultiplier();
        RicochetContextTracker.pushDamageMultiplier(multiplier);
        try {
            action.run();
        } finally {
            // This runs in finally, so the tracker is restored even if the hit handler throws.
            if (Math.abs(previous - 1.0D) < 1.0e-9D) {
                RicochetContextTracker.clear();
            } else {
                RicochetContextTracker.pushDamageMultiplier(previous);
            }
        }
    }
}

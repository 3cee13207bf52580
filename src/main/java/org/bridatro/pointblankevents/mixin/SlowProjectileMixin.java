/*
 * Stops SlowProjectile instances from striking other projectiles when either one has the
 * pbevents_bonus_projectile tag or both have the same non-null owner. The rule is applied twice:
 * in canHitEntity, which filters the candidate targets, and in onHit, which throws away any such
 * entity hit that still arrives.
 */
package org.bridatro.pointblankevents.mixin;

import com.vicmatskiv.pointblank.entity.SlowProjectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SlowProjectile.class)
public abstract class SlowProjectileMixin {

    @Inject(method = "canHitEntity", at = @At("HEAD"), cancellable = true)
    private void preventSameOwnerCollisions(Entity entity, @NotNull CallbackInfoReturnable<Boolean> cir) {
        Projectile self = (Projectile) (Object) this;

        // Non-projectile targets skip this hook, so the original canHitEntity decides for them.
        if (entity instanceof Projectile otherProjectile) {
            // Bonus projectiles never collide with other projectiles,
            // and projectiles sharing an owner do not collide either.
            if (self.m_19880_().contains("pbevents_bonus_projectile")
                || otherProjectile.m_19880_().contains("pbevents_bonus_projectile")) {
                cir.setReturnValue(false);
                return;
            }

            Entity myOwner = self.m_19749_();
            Entity theirOwner = otherProjectile.m_19749_();

            // A null owner never matches, so projectiles with no owner are kept apart only by the
            // tag check. When neither rule applies, the original method still decides; this hook
            // never forces true.
            if (myOwner != null && myOwner.equals(theirOwner)) {
                cir.setReturnValue(false);
            }
        }
    }

    @Inject(method = "onHit", at = @At("HEAD"), cancellable = true)
    private void ignoreProjectileHitResult(@NotNull HitResult result, @NotNull CallbackInfo ci) {
        // Only entity results are cast below, so block and miss results are left alone.
        if (result.m_6662_() != HitResult.Type.ENTITY) {
            return;
        }

        Projectile self = (Projectile) (Object) this;
        Entity hitEntity = ((EntityHitResult) result).m_82443_();

        if (!(hitEntity instanceof Projectile hitProjectile)) {
            return;
        }

        if (self.m_19880_().contains("pbevents_bonus_projectile")
            || hitProjectile.m_19880_().contains("pbevents_bonus_projectile")) {
            // Cancelling at the head skips the rest of onHit for this contact.
            ci.cancel();
            return;
        }
        Entity myOwner = self.m_19749_();
        Entity theirOwner = hitProjectile.m_19749_();

        if (myOwner != null && myOwner.equals(theirOwner)) {
            ci.cancel();
        }
    }
}

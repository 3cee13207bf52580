/*
 * Runs on both SlowProjectile and GenericThrowableProjectile. At the end of every tick in a client
 * world, it stamps the projectile's tracer-part bullet tint onto each effect returned by
 * getActiveAttachedEffects. Because this repeats every tick, effects attached after the projectile
 * spawned are still tinted.
 */
package org.bridatro.pointblankevents.mixin.client;

import com.vicmatskiv.pointblank.client.effect.Effect;
import com.vicmatskiv.pointblank.entity.GenericThrowableProjectile;
import com.vicmatskiv.pointblank.entity.ProjectileLike;
import com.vicmatskiv.pointblank.entity.SlowProjectile;

import net.minecraft.world.entity.Entity;

import org.bridatro.pointblankevents.client.effect.ProjectileBulletTint;
import org.bridatro.pointblankevents.util.BulletTint;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After each client-side tick of a projectile, stamps the projectile's
 * bullet tint onto every effect currently attached to it.
 */
@Mixin({SlowProjectile.class, GenericThrowableProjectile.class})
public abstract class ProjectileEffectTintMixin {

    @Inject(method = "tick", at = @At("RETURN"))
    private void pointblankevents$tintAttachedEffects(CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        // Ticks in a server-side level stop here, so stamping happens only in the client world.
        if (!self.m_9236_().f_46443_) {
            return;
        }
        // The cast relies on both target projectile classes implementing ProjectileLike.
        for (Effect effect : ((ProjectileLike) this).getActiveAttachedEffects()) {
            ProjectileBulletTint.stamp(effect, self, BulletTint.PART_TRACER);
        }
    }
}

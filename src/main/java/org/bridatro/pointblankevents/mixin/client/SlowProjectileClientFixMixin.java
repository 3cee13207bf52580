package org.bridatro.pointblankevents.mixin.client;

import com.vicmatskiv.pointblank.entity.SlowProjectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels {@link SlowProjectile}'s {@code onHitEntity} on the client side,
 * so entity hits are only handled by the server.
 */
@Mixin(SlowProjectile.class)
public abstract class SlowProjectileClientFixMixin {

    @Inject(method = "onHitEntity", at = @At("HEAD"), cancellable = true)
    private void guardClientSideExplosion(EntityHitResult result, @NotNull CallbackInfo ci) {
        // Cancelling at HEAD skips the whole method body on the client, so only the server applies
        // entity hits.
        if (((Entity) (Object) this).m_9236_().m_5776_()) {
            ci.cancel();
        }
    }
}

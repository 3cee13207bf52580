/*
 * Cancels AttachedProjectileEffect.render at its head while VfxDebug.projectileHidden() is true,
 * so attached beams draw nothing during that debug mode. Only rendering is skipped; the effect's
 * other methods still run as usual.
 */
package org.bridatro.pointblankevents.mixin.client;

import com.vicmatskiv.pointblank.client.effect.AttachedProjectileEffect;
import com.vicmatskiv.pointblank.client.effect.EffectRenderContext;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.client.VfxDebug;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AttachedProjectileEffect.class, remap = false)
public abstract class AttachedProjectileEffectHideMixin
{
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void pointblankevents$hideAttachedBeam(@NotNull EffectRenderContext effectRenderContext, @NotNull CallbackInfo ci)
    {
        if (VfxDebug.projectileHidden()) ci.cancel();
    }
}

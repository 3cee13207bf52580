/*
 * Before a DetachedProjectileEffect.Builder builds, this swaps its start position provider for one
 * that returns the ricochet start, whenever RicochetTraceClientHandler.OVERRIDE_START_POS holds
 * one. It writes the field through AbstractEffectBuilderAccessor.
 */
package org.bridatro.pointblankevents.mixin.client;

import com.vicmatskiv.pointblank.client.effect.DetachedProjectileEffect;
import com.vicmatskiv.pointblank.client.effect.EffectBuilder;

import net.minecraft.world.phys.Vec3;

import org.bridatro.pointblankevents.client.trace.RicochetTraceClientHandler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = DetachedProjectileEffect.Builder.class, remap = false)
public class DetachedProjectileEffectBuilderMixin
{
    @Inject(method = "build(Lcom/vicmatskiv/pointblank/client/effect/EffectBuilder$Context;)Lcom/vicmatskiv/pointblank/client/effect/DetachedProjectileEffect;", at = @At("HEAD"))
    private void overrideRicochetStartPos(EffectBuilder.Context context, CallbackInfoReturnable<DetachedProjectileEffect> cir)
    {
        // Read into a local, so the new supplier keeps returning this value even if the override
        // is cleared before the supplier is called.
        Vec3 ricochetStart = RicochetTraceClientHandler.OVERRIDE_START_POS.get();
        // Without an override the builder's own provider stays in place.
        if (ricochetStart != null)
        {
            ((AbstractEffectBuilderAccessor)(Object) this).setStartPositionProvider(() -> ricochetStart);
        }
    }
}

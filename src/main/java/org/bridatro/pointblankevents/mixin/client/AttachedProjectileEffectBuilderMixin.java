/*
 * After an AttachedProjectileEffect is built, this records a world-space start and end on it
 * through IRicochetAttachedEffect, and AttachedProjectileEffectMixin then draws it as a fixed
 * segment. The start is the ricochet override if one is set, otherwise the context's start
 * position. The end is the hit position.
 */
package org.bridatro.pointblankevents.mixin.client;

import com.vicmatskiv.pointblank.client.effect.AttachedProjectileEffect;
import com.vicmatskiv.pointblank.client.effect.EffectBuilder;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.client.effect.IRicochetAttachedEffect;
import org.bridatro.pointblankevents.client.trace.RicochetTraceClientHandler;
import org.bridatro.pointblankevents.config.PBEventsClientConfig;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AttachedProjectileEffect.Builder.class, remap = false)
public class AttachedProjectileEffectBuilderMixin
{
    @Inject(method = "build(Lcom/vicmatskiv/pointblank/client/effect/EffectBuilder$Context;)Lcom/vicmatskiv/pointblank/client/effect/AttachedProjectileEffect;", at = @At("RETURN"))
    private void overrideRicochetPath(EffectBuilder.@NotNull Context context, @NotNull CallbackInfoReturnable<AttachedProjectileEffect> cir)
    {
        // With no hit result there is no end point, so the effect keeps its default
        // camera-attached pose.
        if (context.getHitResult() == null) return;

        Vec3 end = context.getHitResult().m_82450_();
        Vec3 ricochetStart = RicochetTraceClientHandler.OVERRIDE_START_POS.get();
        // EffectBuilderContextMixin already makes getStartPosition return the override when one is
        // set, so this fallback only matters when none is set.
        Vec3 start = ricochetStart != null ? ricochetStart : context.getStartPosition();
        // A null start leaves the built effect unmodified.
        if (start == null) return;

        // Without a ricochet start, the beam is only anchored in world space when the config asks for it.
        if (ricochetStart == null && !PBEventsClientConfig.attachedBeamWorldAnchored())
            return;

        ((IRicochetAttachedEffect) cir.getReturnValue()).pointblankevents$setRicochetTrace(start, end);
    }
}

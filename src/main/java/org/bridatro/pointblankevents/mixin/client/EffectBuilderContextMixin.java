/*
 * Makes EffectBuilder.Context.getStartPosition return the ricochet start for every caller whenever
 * RicochetTraceClientHandler.OVERRIDE_START_POS holds one. When it holds null, the original method
 * runs.
 */
package org.bridatro.pointblankevents.mixin.client;

import com.vicmatskiv.pointblank.client.effect.EffectBuilder;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.client.trace.RicochetTraceClientHandler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = EffectBuilder.Context.class, remap = false)
public class EffectBuilderContextMixin
{
    @Inject(method = "getStartPosition", at = @At("HEAD"), cancellable = true)
    private void overrideRicochetStartPos(@NotNull CallbackInfoReturnable<Vec3> cir)
    {
        Vec3 ricochetStart = RicochetTraceClientHandler.OVERRIDE_START_POS.get();
        if (ricochetStart != null)
        {
            // Setting the return value cancels the original body, so the context's own start is
            // not consulted.
            cir.setReturnValue(ricochetStart);
        }
    }
}

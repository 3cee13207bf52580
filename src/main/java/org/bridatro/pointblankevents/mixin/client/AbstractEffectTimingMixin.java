/*
 * Scales the timing of every AbstractEffect. getDuration and getDelay both pass their result
 * through VfxDebug.scaleMillis. getDelay first adds the ricochet stagger from
 * RicochetTraceClientHandler.OVERRIDE_DELAY_MILLIS, using whatever value that holder returns at
 * the moment the delay is queried.
 */
package org.bridatro.pointblankevents.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.vicmatskiv.pointblank.client.effect.AbstractEffect;

import org.bridatro.pointblankevents.client.VfxDebug;
import org.bridatro.pointblankevents.client.trace.RicochetTraceClientHandler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = AbstractEffect.class, remap = false)
public abstract class AbstractEffectTimingMixin
{
    @ModifyReturnValue(method = "getDuration", at = @At("RETURN"))
    private long pointblankevents$slowDuration(long original)
    {
        // Stretch the effect's lifetime by the debug slow-motion factor.
        return VfxDebug.scaleMillis(original);
    }

    @ModifyReturnValue(method = "getDelay", at = @At("RETURN"))
    private long pointblankevents$staggerAndSlowDelay(long original)
    {
        // Add the ricochet stagger (never negative), then apply the debug slow-motion factor.
        Long ricochetDelay = RicochetTraceClientHandler.OVERRIDE_DELAY_MILLIS.get();
        // Example: a base delay of 50 with a stored 120 gives 170 before scaling. A stored -30
        // clamps to 0, so it can't shorten the base delay, and a null value adds nothing.
        return VfxDebug.scaleMillis(original + (ricochetDelay == null ? 0L : Math.max(0L, ricochetDelay)));
    }
}

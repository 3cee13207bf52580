/*
 * Gives read access to the segmentsProvider field of DetachedProjectileEffect.Builder. No setter
 * is declared, so callers can inspect the provider but not replace it.
 */
package org.bridatro.pointblankevents.mixin.client;

import com.vicmatskiv.pointblank.client.SegmentsProviders;
import com.vicmatskiv.pointblank.client.effect.DetachedProjectileEffect;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to the segments provider of a {@link DetachedProjectileEffect.Builder}.
 */
@Mixin(value = DetachedProjectileEffect.Builder.class, remap = false)
public interface DetachedProjectileEffectBuilderAccessor
{
    @Accessor("segmentsProvider")
    SegmentsProviders.SegmentsProvider getSegmentsProvider();
}

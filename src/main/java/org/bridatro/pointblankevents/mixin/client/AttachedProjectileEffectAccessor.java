package org.bridatro.pointblankevents.mixin.client;

import com.vicmatskiv.pointblank.client.effect.AttachedProjectileEffect;

import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Write access to the render type of a built {@link AttachedProjectileEffect}.
 */
@Mixin(value = AttachedProjectileEffect.class, remap = false)
@FunctionalInterface
public interface AttachedProjectileEffectAccessor
{
    /**
     * Overwrites the render type of an effect after it has been built. The builder's own choice is
     * replaced.
     */
    @Accessor("renderType")
    void setRenderType(RenderType renderType);
}

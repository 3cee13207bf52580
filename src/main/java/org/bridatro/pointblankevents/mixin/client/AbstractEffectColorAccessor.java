package org.bridatro.pointblankevents.mixin.client;

import com.vicmatskiv.pointblank.client.effect.AbstractEffect;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Write access to the {@code color} and {@code texture} fields of {@link AbstractEffect}, used by the bullet tint
 * to recolour an effect and swap in a greyscale texture (see {@code GreyscaleTextures}).
 */
@Mixin(value = AbstractEffect.class, remap = false)
public interface AbstractEffectColorAccessor
{
    /** Packed colour of the effect. */
    @Accessor("color")
    void setColor(int color);

    /** Texture of the effect. */
    @Accessor("texture")
    void setTexture(ResourceLocation texture);
}

package org.bridatro.pointblankevents.mixin.client;

import com.vicmatskiv.pointblank.client.effect.DetachedProjectileEffect;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Write access to the colour factors of a built {@link DetachedProjectileEffect}, used by
 * {@link EffectLauncherTintMixin} to apply the bullet tint.
 */
@Mixin(value = DetachedProjectileEffect.class, remap = false)
public interface DetachedProjectileEffectAccessor
{
    /**
     * EffectLauncherTintMixin writes the tint mixed into 1f here, so each factor becomes the
     * tint's own value.
     */
    @Accessor("rCol")
    void setRCol(float rCol);

    @Accessor("gCol")
    void setGCol(float gCol);

    @Accessor("bCol")
    void setBCol(float bCol);
}

/*
 * Gives every AbstractEffect a bullet tint slot through ITintedEffect. EffectLauncherTintMixin
 * writes the slot after an effect is built, and AttachedProjectileEffectTintMixin reads it while
 * vertices are coloured.
 */
package org.bridatro.pointblankevents.mixin.client;

import com.vicmatskiv.pointblank.client.effect.AbstractEffect;

import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.client.effect.ITintedEffect;
import org.bridatro.pointblankevents.util.BulletTint;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = AbstractEffect.class, remap = false)
public abstract class AbstractEffectTintMixin implements ITintedEffect
{
    /**
     * Null until a tint is assigned. The renderer treats null as untinted.
     */
    @Unique
    private BulletTint pbe$bulletTint;

    @Override
    public void pointblankevents$setBulletTint(@Nullable BulletTint tint)
    {
        this.pbe$bulletTint = tint;
    }

    @Override
    @Nullable
    public BulletTint pointblankevents$getBulletTint()
    {
        return this.pbe$bulletTint;
    }
}

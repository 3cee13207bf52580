/*
 * Wraps each EffectBuilder.build call inside EffectLauncher.applyPhaseEffects. Every effect is
 * built normally first and then post-processed before the launcher uses it. The tint comes from
 * CombatTraitVisuals.bullet on the item stack passed to applyPhaseEffects. pointblankevents$partOf
 * maps the effect's class to a part value, and tint.covers checks that value. A missing or empty
 * tint, an effect of no listed kind, or a part the tint does not cover returns the effect
 * untouched.
 */
package org.bridatro.pointblankevents.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.vicmatskiv.pointblank.client.GunClientState;
import com.vicmatskiv.pointblank.client.effect.AttachedProjectileEffect;
import com.vicmatskiv.pointblank.client.effect.DetachedProjectileEffect;
import com.vicmatskiv.pointblank.client.effect.Effect;
import com.vicmatskiv.pointblank.client.effect.EffectBuilder;
import com.vicmatskiv.pointblank.client.effect.EffectLauncher;
import com.vicmatskiv.pointblank.client.effect.ImpactEffect;
import com.vicmatskiv.pointblank.client.effect.MuzzleFlashEffect;
import com.vicmatskiv.pointblank.client.effect.TrailEffect;
import com.vicmatskiv.pointblank.item.GunItem;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.client.effect.ITintedEffect;
import org.bridatro.pointblankevents.client.texture.GreyscaleTextures;
import org.bridatro.pointblankevents.service.CombatTraitVisuals;
import org.bridatro.pointblankevents.util.BulletTint;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Applies the item's bullet tint to each effect built for a fire phase: the tint is stored on the effect (see
 * {@link ITintedEffect} and {@link AttachedProjectileEffectTintMixin}), its texture is replaced by the greyscale
 * variant, and {@link DetachedProjectileEffect} colour factors or the packed {@link ImpactEffect} colour are mixed
 * with the tint.
 */
@Mixin(value = EffectLauncher.class, remap = false)
public abstract class EffectLauncherTintMixin
{
    /**
     * The parameters after original are applyPhaseEffects' own arguments, captured so the item
     * stack is available here.
     */
    @WrapOperation(method = "applyPhaseEffects",
            at = @At(value = "INVOKE",
                    target = "Lcom/vicmatskiv/pointblank/client/effect/EffectBuilder;build(Lcom/vicmatskiv/pointblank/client/effect/EffectBuilder$Context;)Lcom/vicmatskiv/pointblank/client/effect/Effect;"))
    private Effect pointblankevents$tintEffect(
            EffectBuilder<?, ?> builder,
            EffectBuilder.Context context,
            @NotNull Operation<Effect> original,
            GunItem.FirePhase requestedFirePhase,
            LivingEntity living,
            GunClientState gunClientState,
            ItemStack itemStack)
    {
        // Pointblank's construction runs unchanged. Every change below acts on the finished
        // instance.
        Effect effect = original.call(builder, context);

        BulletTint tint = CombatTraitVisuals.bullet(itemStack);
        // A null or empty tint returns the effect exactly as built.
        if (tint == null || tint.isEmpty()) return effect;

        int part = pointblankevents$partOf(effect);
        // A part of 0 means the effect is none of the four listed kinds. A covered part continues;
        // an uncovered one returns early.
        if (part == 0 || !tint.covers(part)) return effect;

        // Storing the tint lets AttachedProjectileEffectTintMixin mix vertex colours at render
        // time.
        if (effect instanceof ITintedEffect tinted) tinted.pointblankevents$setBulletTint(tint);

        ResourceLocation texture = effect.getTexture();
        // Only effects that report a texture get the greyscale variant; a null texture is left as
        // is.
        if (texture != null) ((AbstractEffectColorAccessor) effect).setTexture(GreyscaleTextures.of(texture));

        // Detached projectiles get each colour factor as the tint mixed with full intensity 1.0.
        // Impact effects instead have their existing packed colour mixed. Other kinds keep their
        // colour and only get the stored tint and texture swap.
        if (effect instanceof DetachedProjectileEffect detached) {
            DetachedProjectileEffectAccessor acc = ((DetachedProjectileEffectAccessor) detached);
            acc.setRCol(tint.mixRed(1f));
            acc.setGCol(tint.mixGreen(1f));
            acc.setBCol(tint.mixBlue(1f));
        } else if (effect instanceof ImpactEffect impactEffect) {
            ((AbstractEffectColorAccessor) impactEffect).setColor(tint.mixPacked(impactEffect.getColor()));
        }

        // The same instance is returned, modified in place.
        return effect;
    }

    /** Bit of the tinted effect part: 1 bullet, 2 muzzle flash, 4 impact, 8 trail, 0 none. */
    @Unique
    private static int pointblankevents$partOf(@Nullable Effect effect)
    {
        // Both projectile kinds share the tracer part. The checks run in order, so the first
        // matching kind decides.
        if (effect instanceof AttachedProjectileEffect || effect instanceof DetachedProjectileEffect) return BulletTint.PART_TRACER;
        if (effect instanceof MuzzleFlashEffect) return BulletTint.PART_MUZZLE;
        if (effect instanceof ImpactEffect) return BulletTint.PART_IMPACT;
        if (effect instanceof TrailEffect) return BulletTint.PART_TRAIL;
        // Any other effect returns 0, which the caller treats as not tintable.
        return 0;
    }
}

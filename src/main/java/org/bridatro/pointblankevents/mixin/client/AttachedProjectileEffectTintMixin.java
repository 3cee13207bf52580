/*
 * Wraps each VertexConsumer.color(FFFF) call in AttachedProjectileEffect's renderFace and
 * renderBlade. When the effect carries a bullet tint, red, green and blue are passed through the
 * tint's mix functions and alpha is left as given. Untinted effects call through with the original
 * values.
 */
package org.bridatro.pointblankevents.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.vicmatskiv.pointblank.client.effect.AttachedProjectileEffect;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.client.effect.ITintedEffect;
import org.bridatro.pointblankevents.util.BulletTint;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(AttachedProjectileEffect.class)
public abstract class AttachedProjectileEffectTintMixin
{
    @WrapOperation(method = {"renderFace", "renderBlade"},
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/vertex/VertexConsumer;color(FFFF)Lcom/mojang/blaze3d/vertex/VertexConsumer;"))
    private VertexConsumer pointblankevents$tintTracer(VertexConsumer buffer, float red, float green, float blue,
                                                       float alpha, @NotNull Operation<VertexConsumer> original)
    {
        // The cast relies on AbstractEffectTintMixin adding ITintedEffect to AbstractEffect. The
        // tint is read on every colour call, so a tint set after building still applies.
        BulletTint tint = ((ITintedEffect) this).pointblankevents$getBulletTint();
        return tint == null
                ? original.call(buffer, red, green, blue, alpha)
                : original.call(buffer, tint.mixRed(red), tint.mixGreen(green), tint.mixBlue(blue), alpha);
    }
}

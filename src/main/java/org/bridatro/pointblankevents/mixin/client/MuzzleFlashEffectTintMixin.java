package org.bridatro.pointblankevents.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.vicmatskiv.pointblank.client.effect.MuzzleFlashEffect;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.client.effect.ITintedEffect;
import org.bridatro.pointblankevents.util.BulletTint;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Tints the muzzle-flash quads that {@link MuzzleFlashEffect} builds in
 * {@code createVerticesOfQuad}, using the bullet tint stored on the effect
 * through {@link ITintedEffect}. Untinted effects keep their stock colours.
 */
@Mixin(MuzzleFlashEffect.class)
public abstract class MuzzleFlashEffectTintMixin {

    /**
     * Every color call in createVerticesOfQuad is wrapped, so each vertex of the quad gets the
     * same mix.
     */
    @WrapOperation(method = "createVerticesOfQuad",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/vertex/VertexConsumer;color(FFFF)Lcom/mojang/blaze3d/vertex/VertexConsumer;"))
    private VertexConsumer pointblankevents$tintMuzzleFlash(VertexConsumer buffer, float r, float g, float b, float a,
                                                            @NotNull Operation<VertexConsumer> original) {
        // This cast needs the effect instance to also implement ITintedEffect, or it throws
        // ClassCastException.
        BulletTint tint = ((ITintedEffect) this).pointblankevents$getBulletTint();
        // If no tint is stored, the call goes ahead with the original colour arguments.
        if (tint == null) {
            return original.call(buffer, r, g, b, a);
        }
        // Alpha is passed through unchanged.
        return original.call(buffer, tint.mixRed(r), tint.mixGreen(g), tint.mixBlue(b), a);
    }
}

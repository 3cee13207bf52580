/*
 * Colours trail effects by the bullet tint of the entity that launches them. launchNext stamps the
 * owner's trail-part tint onto the effect through ProjectileBulletTint. render then wraps each
 * VertexConsumer.color call and passes RGB through that tint's mix functions. A segment only shows
 * the tint once a launchNext has stamped it before rendering.
 */
package org.bridatro.pointblankevents.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.vicmatskiv.pointblank.client.effect.Effect;
import com.vicmatskiv.pointblank.client.effect.TrailEffect;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.client.effect.ITintedEffect;
import org.bridatro.pointblankevents.client.effect.ProjectileBulletTint;
import org.bridatro.pointblankevents.util.BulletTint;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tints {@link TrailEffect}s. When a trail segment is launched, the owner's
 * bullet tint is stamped onto the effect; while rendering, the vertex colours
 * are mixed with that tint.
 */
@Mixin(TrailEffect.class)
public abstract class TrailEffectTintMixin {

    @Inject(method = "launchNext", at = @At("HEAD"), remap = false)
    private void pointblankevents$resolveTrailTint(Entity owner, Vec3 position, Vec3 velocity, CallbackInfo ci) {
        // Runs at HEAD, before the original launch code, and on every launch, so the stored tint
        // follows the owner of the latest segment.
        ProjectileBulletTint.stamp((Effect) this, owner, BulletTint.PART_TRAIL);
    }

    /**
     * Every color call inside render is wrapped, so every vertex the trail emits goes through the
     * tint check.
     */
    @WrapOperation(method = "render",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/vertex/VertexConsumer;color(FFFF)Lcom/mojang/blaze3d/vertex/VertexConsumer;"))
    private VertexConsumer pointblankevents$tintTrail(VertexConsumer buffer, float r, float g, float b, float a,
                                                      @NotNull Operation<VertexConsumer> original) {
        BulletTint tint = ((ITintedEffect) this).pointblankevents$getBulletTint();
        // A null tint keeps the colours that render computed, unchanged.
        if (tint == null) {
            return original.call(buffer, r, g, b, a);
        }
        // Alpha is passed through unchanged.
        return original.call(buffer, tint.mixRed(r), tint.mixGreen(g), tint.mixBlue(b), a);
    }
}

/*
 * Lets an AttachedProjectileEffect be drawn as a fixed world-space segment instead of following
 * the camera. pointblankevents$setRicochetTrace stores both endpoints and replaces
 * distanceProvider with their constant length. Once both endpoints are set, adjustPose translates
 * to the start relative to the camera, turns -Z toward the end, and returns true in place of the
 * original pose code. Effects with no stored trace keep the original behaviour.
 */
package org.bridatro.pointblankevents.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.vicmatskiv.pointblank.client.effect.AttachedProjectileEffect;
import com.vicmatskiv.pointblank.util.Interpolators;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Quaternionf;
import org.bridatro.pointblankevents.client.effect.IRicochetAttachedEffect;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AttachedProjectileEffect.class, remap = false)
public abstract class AttachedProjectileEffectMixin implements IRicochetAttachedEffect
{
    /**
     * Shadowed so the trace setter can replace it with a constant-length provider.
     */
    @Shadow private Interpolators.FloatProvider distanceProvider;

    @Unique private Vec3 pbe$ricochetStart;
    @Unique private Vec3 pbe$ricochetEnd;

    @Override
    public void pointblankevents$setRicochetTrace(@NotNull Vec3 start, @NotNull Vec3 end)
    {
        pbe$ricochetStart = start;
        pbe$ricochetEnd = end;
        // Example: a start of (0,64,0) and an end of (3,68,0) give a length of 5.
        float dist = (float) start.m_82554_(end);
        // The lambda captures the length computed here, so the provider always returns that one
        // value.
        distanceProvider = () -> dist;
    }

    /** Overrides the camera-relative translation and rotation so the trace runs start-to-end in world space. */
    @Inject(method = "adjustPose", at = @At("HEAD"), cancellable = true)
    private void overrideAdjustPoseForRicochet(@NotNull PoseStack poseStack, @NotNull CallbackInfoReturnable<Boolean> cir)
    {
        // The setter assigns both fields together, so either being null means no trace was set and
        // the original pose code runs.
        if (pbe$ricochetStart == null || pbe$ricochetEnd == null) return;

        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        // If the camera isn't initialised, the original pose code runs instead.
        if (!camera.m_90593_()) return;

        // Translate to world position (camera-relative)
        Vec3 cameraPos = camera.m_90583_();
        // The pose stack is camera-relative, so the camera position is subtracted. A start of
        // (100,64,50) with the camera at (98,65,50) translates by (2,-1,0).
        double tx = pbe$ricochetStart.f_82479_ - cameraPos.f_82479_;
        double ty = pbe$ricochetStart.f_82480_ - cameraPos.f_82480_;
        double tz = pbe$ricochetStart.f_82481_ - cameraPos.f_82481_;
        poseStack.m_85837_(tx, ty, tz);

        // Compute direction and rotate -Z to match
        Vec3 dir = pbe$ricochetEnd.m_82546_(pbe$ricochetStart).m_82541_();
        // rotationTo gives the rotation that takes -Z onto the unit direction. Example: an end due
        // east of the start turns -Z toward +X, a quarter turn about Y.
        Quaternionf lookRot = new Quaternionf().rotationTo(
                0, 0, -1,
                (float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_
        );
        // Applied after the translation, so the beam pivots around the start point.
        poseStack.m_252781_(lookRot);

        // Setting the return value cancels the original adjustPose body, and true goes back to its
        // caller.
        cir.setReturnValue(true);
    }
}

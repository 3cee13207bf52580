/*
 * Scales the recoil animation that each onStartFiring call adds on the client. A HEAD injection
 * copies the controller's sustained pitch, Y and Z into three per-instance fields, and a RETURN
 * injection on the same call reads them back. The two halves must therefore run in that order on
 * the same instance, with no other onStartFiring call in between. The climb multiplier rescales
 * only the increment the call added, while the drift multiplier rescales the cached drift, wobble
 * and V-shift totals outright. Shooters that are not players are left unscaled.
 */
package org.bridatro.pointblankevents.mixin.client;

import com.vicmatskiv.pointblank.client.GunClientState;
import com.vicmatskiv.pointblank.client.controller.GunRecoilAnimationController;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.mixin.accessor.GunRecoilAnimationControllerAccessor;
import org.bridatro.pointblankevents.service.RecoilStatService;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the player's recoil climb and drift multipliers to
 * {@code GunRecoilAnimationController.onStartFiring}.
 *
 * <p>The sustained pitch / Y / Z values are captured before
 * {@code onStartFiring} runs; afterwards the change it made is scaled by
 * the climb multiplier. The cached drift, wobble and V-shift values are
 * scaled directly by the drift multiplier.
 */
@Mixin(value = GunRecoilAnimationController.class, remap = false)
public abstract class GunRecoilAnimationControllerMixin {

    /**
     * Sustained pitch from just before onStartFiring. It only has meaning between the HEAD and
     * RETURN injections of one call.
     */
    @Unique
    private double pointblankevents$pitchBefore;

    @Unique
    private double pointblankevents$posYBefore;

    @Unique
    private double pointblankevents$posZBefore;

    @Inject(method = "onStartFiring", at = @At("HEAD"))
    private void pointblankevents$captureClimb(LivingEntity shooter, GunClientState state, ItemStack gun, CallbackInfo ci) {
        // The cast works because the accessor mixin is applied to this same controller class.
        GunRecoilAnimationControllerAccessor self = (GunRecoilAnimationControllerAccessor) this;
        pointblankevents$pitchBefore = self.pointblankevents$sustainedPitch();
        pointblankevents$posYBefore = self.pointblankevents$sustainedPosY();
        pointblankevents$posZBefore = self.pointblankevents$sustainedPosZ();
    }

    /**
     * Runs after onStartFiring has written its new sustained and cached values, so the reads below
     * see the post-shot state.
     */
    @Inject(method = "onStartFiring", at = @At("RETURN"))
    private void pointblankevents$scaleClimbAndDrift(LivingEntity shooter, GunClientState state, @NotNull ItemStack gun, CallbackInfo ci) {
        if (!(shooter instanceof Player player)) {
            return;
        }
        GunRecoilAnimationControllerAccessor self = (GunRecoilAnimationControllerAccessor) this;

        double climb = RecoilStatService.climbMultiplier(player, gun);
        // At exactly 1.0, before + delta * 1.0 equals the current value, so the writes are
        // skipped.
        if (climb != 1.0) {
            // Only the delta is scaled, so recoil from earlier shots is untouched. For example,
            // before 2.0, after 5.0 and climb 0.5 give 2.0 + 3.0 * 0.5 = 3.5, while climb 0
            // cancels this shot's kick.
            self.pointblankevents$setSustainedPitch(pointblankevents$pitchBefore
                    + (self.pointblankevents$sustainedPitch() - pointblankevents$pitchBefore) * climb);
            self.pointblankevents$setSustainedPosY(pointblankevents$posYBefore
                    + (self.pointblankevents$sustainedPosY() - pointblankevents$posYBefore) * climb);
            self.pointblankevents$setSustainedPosZ(pointblankevents$posZBefore
                    + (self.pointblankevents$sustainedPosZ() - pointblankevents$posZBefore) * climb);
        }

        double drift = RecoilStatService.driftMultiplier(player, gun);
        // Unlike climb, there is no snapshot here and the whole cached value is multiplied. For
        // example, cached drift 0.4 with drift 1.5 becomes 0.6.
        if (drift != 1.0) {
            self.pointblankevents$setCachedDrift(self.pointblankevents$cachedDrift() * drift);
            self.pointblankevents$setCachedWobble(self.pointblankevents$cachedWobble() * drift);
            self.pointblankevents$setCachedVShift(self.pointblankevents$cachedVShift() * drift);
        }
    }
}

/*
 * Adjusts the two fire-cooldown durations that FireModeFeature reports by passing each returned
 * value through GunStatModifierService together with the shooter and the gun. Both hooks run at
 * return, so the service always receives the cooldown the original method computed, and a
 * non-player shooter keeps that value unchanged.
 */
package org.bridatro.pointblankevents.mixin.client;

import com.vicmatskiv.pointblank.client.GunClientState;
import com.vicmatskiv.pointblank.feature.FireModeFeature;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.service.GunStatModifierService;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FireModeFeature.class)
public abstract class FireModeFeatureCooldownMixin {

    /**
     * Runs at each return of the prepare-phase getter; cancellable is required so setReturnValue
     * can replace the result.
     */
    @Inject(
            method = "getPrepareFireCooldownDuration",
            at = @At("RETURN"),
            cancellable = true,
            remap = false
    )
    private static void modifyPrepareFireCooldown(
            LivingEntity player,
            GunClientState state,
            ItemStack itemStack,
            @NotNull CallbackInfoReturnable<Long> cir) {

        // Only players are passed to the service; any other living entity falls through with the
        // original duration.
        if (player instanceof Player p) {
            long originalCooldown = cir.getReturnValue();
            long newCooldown = GunStatModifierService.applyPrepareFireCooldown(originalCooldown, p, itemStack);
            cir.setReturnValue(newCooldown);
        }
    }

    @Inject(
            method = "getCompleteFireCooldownDuration",
            at = @At("RETURN"),
            cancellable = true,
            remap = false
    )
    private static void modifyCompleteFireCooldown(
            LivingEntity player,
            GunClientState state,
            ItemStack itemStack,
            @NotNull CallbackInfoReturnable<Long> cir) {

        // Same pattern as the prepare phase, but the completion phase goes through its own service
        // method.
        if (player instanceof Player p) {
            long originalCooldown = cir.getReturnValue();
            long newCooldown = GunStatModifierService.applyCompleteFireCooldown(originalCooldown, p, itemStack);
            cir.setReturnValue(newCooldown);
        }
    }
}

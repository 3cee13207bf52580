/*
 * Overwrites PlayerRecoilController's maxPitch at the head of onStartFiring, before the original
 * body reads it. The value is the gun item's declared recoil max pitch times the player's
 * max-pitch multiplier, forced negative. Calls with a non-player shooter or a non-gun stack leave
 * the field as the previous call set it.
 */
package org.bridatro.pointblankevents.mixin.client;

import com.vicmatskiv.pointblank.client.GunClientState;
import com.vicmatskiv.pointblank.client.controller.PlayerRecoilController;
import com.vicmatskiv.pointblank.item.GunItem;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.mixin.accessor.GunItemRecoilAccessor;
import org.bridatro.pointblankevents.service.RecoilStatService;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Rewrites {@code PlayerRecoilController}'s {@code maxPitch} field at the
 * start of {@code onStartFiring}: the gun's declared recoil max pitch is
 * scaled by the player's max-pitch multiplier and stored as a negative value.
 */
@Mixin(value = PlayerRecoilController.class, remap = false)
public abstract class PlayerRecoilControllerMixin {

    @Mutable
    @Accessor("maxPitch")
    abstract void pointblankevents$setMaxPitch(double value);

    @Inject(method = "onStartFiring", at = @At("HEAD"))
    private void pointblankevents$applyCeiling(LivingEntity shooter, GunClientState state, @NotNull ItemStack gun, CallbackInfo ci) {
        if (!(shooter instanceof Player player) || !(gun.m_41720_() instanceof GunItem item)) {
            return;
        }
        double declared = ((GunItemRecoilAccessor) item).pointblankevents$viewRecoilMaxPitch();
        double multiplier = RecoilStatService.maxPitchMultiplier(player, gun);
        // Example: declared 30 with multiplier 0.5 stores -15. Declared -30 stores the same -15,
        // so the sign of the inputs never matters and the result is always zero or below.
        pointblankevents$setMaxPitch(-Math.abs(declared * multiplier));
    }
}

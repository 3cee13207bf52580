/*
 * Enforces the HeatService lockout on the client at three points of a gun's firing path: tryFire
 * is refused, a held trigger is released at the start of updateState, and actionFire is skipped
 * for a shot already under way. Each check calls HeatService.lockedOut with the gun, the entity
 * and a time value read from that entity's level, so all three are judged against the same clock.
 */
package org.bridatro.pointblankevents.mixin.client;

import com.vicmatskiv.pointblank.client.GunClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.service.HeatService;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GunClientState.class)
public abstract class GunClientStateOverheatMixin {

    /**
     * Read so the lockout check in updateState only runs while the trigger is held.
     */
    @Shadow(remap = false)
    protected boolean isTriggerOn;

    @Shadow(remap = false) public abstract void setTrigger(boolean trigger);

    /** Refuse a firing cycle entirely while locked out. */
    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "MixinInnerClass"})
    @Inject(method = "tryFire", at = @At("HEAD"), cancellable = true, remap = false)
    private void pointblankevents$blockFireWhileOverheated(
            @Nullable LivingEntity shooter, @NotNull ItemStack gun,
            @Nullable Entity target, @NotNull CallbackInfoReturnable<Boolean> cir) {
        // A missing shooter or an empty stack skips the check and leaves tryFire to run normally.
        if (shooter == null || gun.m_41619_()) return;
        if (HeatService.lockedOut(gun, shooter, shooter.m_9236_().m_46467_())) {
            // Returning false reports the shot as not taken, and the original tryFire body does
            // not run.
            cir.setReturnValue(false);
        }
    }

    /** Release a held trigger while locked out. */
    @Inject(method = "updateState", at = @At("HEAD"), remap = false)
    private void pointblankevents$releaseTriggerWhileOverheated(
            @Nullable LivingEntity shooter, @NotNull ItemStack gun,
            boolean isSelected, @NotNull CallbackInfo ci) {
        if (!this.isTriggerOn || shooter == null || gun.m_41619_()) return;
        if (HeatService.lockedOut(gun, shooter, shooter.m_9236_().m_46467_())) {
            // Clearing the trigger stops a held button from producing repeated fire attempts while
            // the lockout lasts.
            setTrigger(false);
        }
    }

    /**
     * Drops a round that already reached actionFire while the local player's
     * main-hand gun is locked out.
     */
    @SuppressWarnings({"MixinInnerClass", "MixinSuperClass", "MixinAnnotationTarget"})
    @Inject(method = "actionFire", at = @At("HEAD"), cancellable = true, remap = false)
    private void pointblankevents$dropRoundWhileOverheated(@NotNull CallbackInfo ci) {
        // actionFire supplies no shooter or gun here, so the local player's main-hand item stands
        // in for the gun being fired.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        ItemStack gun = player.m_21205_();
        if (gun.m_41619_()) return;
        if (HeatService.lockedOut(gun, player, player.m_9236_().m_46467_())) {
            // Cancelling at the head skips the whole body, including the predicted ammo change
            // that GunClientStateAmmoMixin redirects.
            ci.cancel();
        }
    }
}

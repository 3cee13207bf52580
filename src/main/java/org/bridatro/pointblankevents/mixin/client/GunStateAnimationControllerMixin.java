/*
 * Sets the playback speed of a gun's state animation controller each time scheduleReset is about
 * to run. Only a reloading state gets a speed other than 1.0: the player's reload-speed attribute
 * value multiplied by the scoped reload-speed stat multiplier for the stack.
 */
package org.bridatro.pointblankevents.mixin.client;

import com.vicmatskiv.pointblank.client.GunClientState;
import com.vicmatskiv.pointblank.client.controller.GunStateAnimationController;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.register.GunStat;
import org.bridatro.pointblankevents.register.PBEventAttributes;
import org.bridatro.pointblankevents.service.GunStatModifierService;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.core.animation.AnimationController;

/**
 * Reload-speed hook. Before a state animation is scheduled, a reloading
 * state plays at the reload speed attribute times the gun's reload speed
 * stat multiplier; every other state resets to speed 1.0.
 */
@Mixin(GunStateAnimationController.class)
public abstract class GunStateAnimationControllerMixin {

    @Inject(method = "scheduleReset(Lnet/minecraft/world/entity/LivingEntity;Lcom/vicmatskiv/pointblank/client/GunClientState;Lnet/minecraft/world/item/ItemStack;Ljava/lang/String;)V", at = @At("HEAD"), remap = false)
    private void syncAnimationSpeed(@Nullable LivingEntity player, @Nullable GunClientState state, ItemStack itemStack, String animationName, CallbackInfo ci) {
        // The double cast through Object lets this mixin class treat itself as the GeckoLib
        // AnimationController that the target class is.
        AnimationController<?> controller = (AnimationController<?>) (Object) this;
        // A null state, a state that is not reloading, a null entity, or an entity without the
        // attribute all fall through to 1.0. That also clears any speed left over from an earlier
        // reload.
        if (state != null && state.isReloading() && player != null) {
            AttributeInstance reloadAttr = player.m_21051_(PBEventAttributes.RELOAD_SPEED.get());
            if (reloadAttr != null) {
                // Example: an attribute value of 1.2 and a stat multiplier of 1.5 play the reload
                // at 1.8 times speed.
                controller.setAnimationSpeed(reloadAttr.m_22135_()
                        * GunStatModifierService.scopedMul(player, itemStack, GunStat.RELOAD_SPEED));
                return;
            }
        }
        controller.setAnimationSpeed(1.0);
    }
}

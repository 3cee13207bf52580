/*
 * Sets Pointblank's direct-hit damage for a HurtingItem to zero whenever BulletReflectionTracker
 * reports that the hit being processed is a reflected one.
 */
package org.bridatro.pointblankevents.mixin;

import com.vicmatskiv.pointblank.item.HurtingItem;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;

import org.bridatro.pointblankevents.util.BulletReflectionTracker;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies the reflection damage negation at the exact Pointblank direct-hit hook.
 */
@Mixin(value = HurtingItem.class, remap = false)
public abstract class HurtingItemReflectionMixin {

    @Inject(method = "hurtEntity", at = @At("HEAD"), cancellable = true, remap = false)
    private void pointblankevents$negateReflectedHit(
        LivingEntity player,
        EntityHitResult entityHitResult,
        Entity projectile,
        ItemStack gunStack,
        CallbackInfoReturnable<Float> cir) {
        // Setting the return value cancels hurtEntity at its head, so the reported damage is 0.0
        // and the original body never runs; hits that are not flagged go on unchanged.
        if (BulletReflectionTracker.isCurrentHitReflected()) {
            cir.setReturnValue(0.0F);
        }
    }
}

// Stand-in for PointBlank's GunStateListener: callbacks a gun's client state sends as it fires and hits.
package com.vicmatskiv.pointblank.client;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;

public interface GunStateListener {
    default void onStartFiring(LivingEntity shooter, GunClientState state, ItemStack itemStack) {
    }

    default void onHitScanTargetAcquired(LivingEntity shooter, GunClientState state, ItemStack itemStack, HitResult hitResult) {
    }

    default void onHitScanTargetConfirmed(LivingEntity shooter, GunClientState state, ItemStack itemStack,
                                          HitResult hitResult, float damage) {
    }
}

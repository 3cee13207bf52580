// Stand-in for PointBlank's GunRecoilAnimationController: the gun model's climb and drift under sustained fire.
package com.vicmatskiv.pointblank.client.controller;

import com.vicmatskiv.pointblank.client.GunClientState;
import com.vicmatskiv.pointblank.client.GunStateListener;
import com.vicmatskiv.pointblank.feature.RecoilFeature;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class GunRecoilAnimationController implements GunStateListener {
    private double sustainedPitch;
    private double sustainedPosY;
    private double sustainedPosZ;
    private double cachedDrift;
    private double cachedWobble;
    private double cachedVShift;

    @Override
    public void onStartFiring(LivingEntity shooter, GunClientState state, ItemStack itemStack) {
        double kick = RecoilFeature.getRecoilModifier(itemStack);
        sustainedPitch = Math.min(10.0, sustainedPitch + 0.5 * kick);
        sustainedPosY = Math.min(0.1, sustainedPosY + 0.005 * kick);
        sustainedPosZ = Math.min(0.2, sustainedPosZ + 0.01 * kick);
        cachedDrift = 0.2 * kick;
        cachedWobble = 0.1 * kick;
        cachedVShift = 0.05 * kick;
    }
}

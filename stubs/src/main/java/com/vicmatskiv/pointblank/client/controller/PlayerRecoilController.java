// Stand-in for PointBlank's PlayerRecoilController: kicks the view pitch on each shot, up to a ceiling.
package com.vicmatskiv.pointblank.client.controller;

import com.vicmatskiv.pointblank.client.GunClientState;
import com.vicmatskiv.pointblank.client.GunStateListener;
import com.vicmatskiv.pointblank.feature.RecoilFeature;
import com.vicmatskiv.pointblank.item.GunItem;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class PlayerRecoilController implements GunStateListener {
    private final double maxPitch;
    private double pitch;

    public PlayerRecoilController(GunItem gunItem) {
        this.maxPitch = -20.0;
    }

    @Override
    public void onStartFiring(LivingEntity shooter, GunClientState state, ItemStack itemStack) {
        pitch = Math.max(maxPitch, pitch - RecoilFeature.getRecoilModifier(itemStack));
    }
}

// Stand-in for PointBlank's GunStateAnimationController: a GeckoLib controller that replays a gun-state animation.
package com.vicmatskiv.pointblank.client.controller;

import com.vicmatskiv.pointblank.client.GunClientState;
import com.vicmatskiv.pointblank.item.GunItem;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.core.animation.AnimationController;

public class GunStateAnimationController extends AnimationController<GunItem> {
    private String scheduledAnimation;

    public void scheduleReset(LivingEntity player, GunClientState state, ItemStack itemStack, String animationName) {
        this.scheduledAnimation = animationName;
    }
}

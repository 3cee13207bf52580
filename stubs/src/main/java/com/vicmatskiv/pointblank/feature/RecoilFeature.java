// Stand-in for PointBlank's RecoilFeature: a gun's recoil modifier from its definition.
package com.vicmatskiv.pointblank.feature;

import com.vicmatskiv.pointblank.item.GunItem;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class RecoilFeature implements Feature {
    private final float recoilModifier;

    public RecoilFeature(float recoilModifier) {
        this.recoilModifier = recoilModifier;
    }

    @Override
    public Component getDescription() {
        return Component.m_237119_();
    }

    public static float getRecoilModifier(ItemStack itemStack) {
        if (itemStack != null && itemStack.m_41720_() instanceof GunItem gun) {
            for (Feature feature : gun.getFeatures()) {
                if (feature instanceof RecoilFeature recoil) {
                    return recoil.recoilModifier;
                }
            }
        }
        return 1.0F;
    }
}

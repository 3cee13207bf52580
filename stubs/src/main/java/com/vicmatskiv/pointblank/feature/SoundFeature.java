// Stand-in for PointBlank's SoundFeature: plays a gun's fire sound where the shooter stands.
package com.vicmatskiv.pointblank.feature;

import com.vicmatskiv.pointblank.item.GunItem;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SoundFeature implements Feature {
    private final SoundEvent fireSound;

    public SoundFeature(String fireSound) {
        this.fireSound = SoundEvent.m_262824_(ResourceLocation.fromNamespaceAndPath("pointblank", fireSound));
    }

    @Override
    public Component getDescription() {
        return Component.m_237119_();
    }

    public static void playFireSound(Player player, ItemStack itemStack) {
        if (!(itemStack.m_41720_() instanceof GunItem gun)) {
            return;
        }
        for (Feature feature : gun.getFeatures()) {
            if (feature instanceof SoundFeature sound) {
                player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        sound.fireSound, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        }
    }
}

// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent f_12512_ = SoundEvent.m_262824_(new ResourceLocation("entity.tnt.primed"));

    private SoundEvents() {
    }
}

// Stand-in for Forge's ForgeHooksClient: the client hooks the mod calls.
package net.minecraftforge.client;

import net.minecraft.world.effect.MobEffectInstance;

public class ForgeHooksClient {
    /** Whether the inventory effect panel shows this effect: every effect instance that has an effect. */
    public static boolean shouldRenderEffect(MobEffectInstance effectInstance) {
        return effectInstance.m_19544_() != null;
    }
}

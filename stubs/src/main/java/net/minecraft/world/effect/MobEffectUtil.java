// Stand-in for Minecraft's MobEffectUtil: an effect's remaining time as the effect panel writes it.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

public final class MobEffectUtil {
    private MobEffectUtil() {
    }

    /** formatDuration: m:ss of the (scaled) remaining ticks, or the "infinite" text for a duration of -1. */
    public static Component m_267641_(MobEffectInstance instance, float multiplier) {
        if (instance.m_19557_() == -1) {
            return Component.m_237115_("effect.duration.infinite");
        }
        int seconds = (int) Math.floor(instance.m_19557_() * multiplier) / 20;
        return Component.m_237113_(String.format(java.util.Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60));
    }
}

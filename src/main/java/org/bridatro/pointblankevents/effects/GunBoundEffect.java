package org.bridatro.pointblankevents.effects;

import com.vicmatskiv.pointblank.item.GunItem;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * A status effect whose tick only does something while its holder holds a gun.
 *
 * <p>{@link #m_6742_} runs every tick and forwards to {@link #onGunTick} when the player's main
 * hand holds a {@link GunItem}. Subclasses choose what that tick does, and {@link #onGunUnbound}
 * is the hook for undoing anything a tick changed.</p>
 */
public abstract class GunBoundEffect extends MobEffect {
    protected GunBoundEffect(@NotNull MobEffectCategory category, int color) {
        super(category, color);
    }

    /**
     * Fires on each effect tick while {@code gunStack}, the main-hand gun, is held.
     */
    public void onGunTick(Player player, int amplifier, ItemStack gunStack) {

    }

    /**
     * Fires when the effect is no longer bound to a gun. {@code amplifier} is the one the
     * instance was carrying, so an amplifier-scaled change can be undone exactly.
     */
    public void onGunUnbound(Player player, int amplifier) {

    }

    @Override
    public void m_6742_(@NotNull LivingEntity entity, int amplifier) {
        // Non-player holders never reach onGunTick.
        if (entity instanceof Player player) {
            ItemStack held = player.m_21205_();
            // Only the main hand counts; a gun held in the offhand does not tick.
            if (held.m_41720_() instanceof GunItem) {
                this.onGunTick(player, amplifier, held);
            }
        }
    }

    /**
     * Always true, so m_6742_ runs on every tick whatever the duration or amplifier.
     */
    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return true;
    }
}

// Stand-in for Minecraft's MobEffectInstance: an effect with remaining duration, amplifier and display flags.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    private final MobEffect effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true, true);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible,
                             boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffect m_19544_() {
        return effect;
    }

    public int m_19557_() {
        return duration;
    }

    public int m_19564_() {
        return amplifier;
    }

    /** Merges a re-applied instance: a stronger one replaces, an equal one extends the duration. */
    public boolean m_19558_(MobEffectInstance other) {
        boolean changed = false;
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && other.duration > duration) {
            duration = other.duration;
            changed = true;
        }
        if (other.ambient != ambient || other.visible != visible || other.showIcon != showIcon) {
            ambient = other.ambient;
            visible = other.visible;
            showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }

    /** One tick on its holder; false once the instance has run out. */
    public boolean m_19552_(LivingEntity entity) {
        if (duration > 0) {
            if (effect.m_6584_(duration, amplifier)) {
                effect.m_6742_(entity, amplifier);
            }
            duration--;
        }
        return duration > 0;
    }

    @Override
    public String toString() {
        return effect + " x " + (amplifier + 1) + ", Duration: " + duration;
    }

    /** The effect panel's order: non-ambient effects first, then the shorter ones. */
    @Override
    public int compareTo(MobEffectInstance other) {
        return ambient != other.ambient ? Boolean.compare(ambient, other.ambient) : Integer.compare(duration, other.duration);
    }
}

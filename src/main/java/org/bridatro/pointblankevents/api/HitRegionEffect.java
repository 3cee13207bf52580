package org.bridatro.pointblankevents.api;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable description of a generic mob-effect application tied to a
 * resolved hit region.
 * @param effectId registered {@link MobEffect} identity to apply.
 * @param chance probability in the closed range 0–1; invalid values are rejected.
 * @param durationTicks positive applied effect duration.
 * @param amplifier non-negative effect amplifier matching Minecraft semantics.
 * @param ambient ambient-source flag used by Minecraft's effect renderer.
 * @param particles particle visibility flag.
 * @param icon HUD effect-icon visibility flag.
 */
public record HitRegionEffect(
        ResourceLocation effectId,
        double chance,
        int durationTicks,
        int amplifier,
        boolean ambient,
        boolean particles,
        boolean icon,
        HitRegionEffectConditions conditions,
        HitRegionEffectScaling damageScaling) {

    /**
     * These checks cover only the base values; damage scaling later clamps the results to its own
     * bounds.
     */
    public HitRegionEffect {
        Objects.requireNonNull(effectId, "effectId");
        Objects.requireNonNull(conditions, "conditions");
        Objects.requireNonNull(damageScaling, "damageScaling");
        if (!Double.isFinite(chance) || chance < 0.0D || chance > 1.0D) {
            throw new IllegalArgumentException(
                    "Hit-region effect chance must be between 0 and 1: " + chance);
        }
        if (durationTicks < 1) {
            throw new IllegalArgumentException(
                    "Hit-region effect duration must be at least one tick: " + durationTicks);
        }
        if (amplifier < 0) {
            throw new IllegalArgumentException(
                    "Hit-region effect amplifier cannot be negative: " + amplifier);
        }
    }

    /** Constructor without conditions or damage scaling. */
    public HitRegionEffect(@NotNull ResourceLocation effectId, double chance, int durationTicks,
                           int amplifier, boolean ambient, boolean particles, boolean icon) {
        this(effectId, chance, durationTicks, amplifier, ambient, particles, icon,
                HitRegionEffectConditions.ANY, HitRegionEffectScaling.NONE);
    }

    /**
     * Applies the configured effect after one chance trial.
     *
     * <p>Client-side targets, unmatched conditions, a failed chance and an
     * unregistered effect return {@code false}.
     *
     * @param target receiving living entity.
     * @return {@code true} when Minecraft added or replaced the effect.
     */
    public boolean tryApply(@NotNull LivingEntity target) {
        // The default context has no damage source, zero damage, an unknown distance (-1) and no
        // critical hit. Any condition that needs a damage type, a minimum damage above zero, a
        // limited distance or a critical hit therefore fails.
        return tryApply(target, new HitRegionEffectContext(
                null, 0.0D, 0.0D, 0.0D, -1.0D, false,
                target.m_21223_(), target.m_21233_()));
    }

    /** Evaluates conditions and damage scaling before applying the effect. */
    public boolean tryApply(@NotNull LivingEntity target,
                            @NotNull HitRegionEffectContext context) {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(context, "context");
        // Conditions are checked before the random draw, so a hit that fails them makes no roll.
        if (target.m_9236_().f_46443_ || !conditions.matches(context)) {
            return false;
        }
        Resolved resolved = resolve(context);
        // A resolved chance of 0 or less never applies and a chance of 1 or more always applies;
        // only values in between use a roll, which must land below the chance.
        if (resolved.chance() <= 0.0D
                || (resolved.chance() < 1.0D
                && target.m_217043_().m_188500_() >= resolved.chance())) {
            return false;
        }

        // An id with no registered effect yields false rather than an exception.
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(effectId);
        return effect != null && target.m_7292_(new MobEffectInstance(effect,
                resolved.durationTicks(), resolved.amplifier(),
                ambient, particles, icon));
    }

    @NotNull
    public Resolved resolve(@NotNull HitRegionEffectContext context) {
        // Example: base chance 0.2, chancePerStep 0.1 and 3 steps resolve to 0.5, then clamped to
        // the scaling's min and max chance.
        int steps = damageScaling.steps(context);
        return new Resolved(damageScaling.chance(chance, steps),
                damageScaling.durationTicks(durationTicks, steps),
                damageScaling.amplifier(amplifier, steps), steps);
    }

    /**
     * steps is carried along with the resolved values so callers can see how many damage steps
     * applied.
     */
    public record Resolved(double chance, int durationTicks, int amplifier, int steps) {
    }
}

package org.bridatro.pointblankevents.service;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.config.PBEventsCombatTuning;
import org.bridatro.pointblankevents.register.GunStat;
import org.bridatro.pointblankevents.register.PBEventAttributes;

/**
 * Resolves bonus-bullet chance and count from attributes (with {@link GunStat} modifiers)
 * and reduces the spread of a bonus pellet.
 */
public enum BonusBulletPolicy {
    /**
     * Enum with no constants, used only as a holder for static policy methods.
     */
    ;

    /**
     * Bonus-bullet chance in {@code [0, 1]} — the {@code bonus_bullet_chance} attribute plus the
     * gun's {@link GunStat#BONUS_BULLET_CHANCE} additive. Falls back to the
     * {@link PBEventAttributes#BONUS_BULLETS} value, read as a chance directly, when the entity
     * lacks the chance attribute.
     */
    public static float resolveBonusBulletChance(@NotNull LivingEntity player, @NotNull ItemStack gun) {
        AttributeInstance chance = player.m_21051_(PBEventAttributes.BONUS_BULLET_CHANCE.get());
        // The chance attribute wins whenever the entity has it, even if its value is 0.
        if (chance != null) {
            return (float) Mth.m_14008_(chance.m_22135_()
                    + GunStatModifierService.scopedAdd(player, gun, GunStat.BONUS_BULLET_CHANCE), 0.0d, 1.0d);
        }
        // Fallback: the bonus_bullets attribute read as a chance value.
        AttributeInstance legacy = player.m_21051_(PBEventAttributes.BONUS_BULLETS.get());
        if (legacy != null) {
            // The fallback adds the BONUS_BULLETS gun stat, not the chance stat. A count-style
            // value such as 2 clamps to a certain chance of 1.
            return (float) Mth.m_14008_(legacy.m_22135_()
                    + GunStatModifierService.scopedAdd(player, gun, GunStat.BONUS_BULLETS), 0.0d, 1.0d);
        }
        return 0.0f;
    }

    /**
     * Number of extra bullets from the {@code bonus_bullets} attribute (with
     * {@link GunStat#BONUS_BULLETS} additive), floored and clamped to
     * {@code [0, bonusBulletMaxExtra]}.
     */
    public static int resolveBonusBulletCount(@NotNull LivingEntity player, @NotNull ItemStack gun) {
        AttributeInstance inst = player.m_21051_(PBEventAttributes.BONUS_BULLETS.get());
        if (inst == null) return 0;
        // Floored before clamping: 1.9 gives 1, and -0.5 gives -1, which then clamps to 0.
        int n = (int) Math.floor(inst.m_22135_()
                + GunStatModifierService.scopedAdd(player, gun, GunStat.BONUS_BULLETS));
        return Mth.m_14045_(n, 0, PBEventsCombatTuning.bonusBulletMaxExtra());
    }

    /**
     * Scale {@code originalSpread} by the configured bonus spread multiplier, cap it at the
     * configured maximum, and never go below the configured minimum.
     */
    public static double reduceSpreadForBonus(double originalSpread) {
        double reduced = Math.min(originalSpread * PBEventsCombatTuning.bonusBulletSpreadMult(),
                PBEventsCombatTuning.bonusBulletSpreadMax());
        // The minimum is applied last, so it wins over a smaller configured maximum. Spread 4 with
        // multiplier 0.5, max 1.5 and min 0.2 gives 1.5.
        return Math.max(reduced, PBEventsCombatTuning.bonusBulletSpreadMin());
    }

}

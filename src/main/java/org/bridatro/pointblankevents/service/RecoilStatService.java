package org.bridatro.pointblankevents.service;

import com.vicmatskiv.pointblank.item.GunItem;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.mixin.accessor.GunItemRecoilAccessor;
import org.bridatro.pointblankevents.register.GunStat;
import org.bridatro.pointblankevents.register.PBEventAttributes;

/**
 * Resolves per-player recoil multipliers (RECOIL_* stats) and derives a recoil
 * stability rating for a gun.
 */
public enum RecoilStatService {
    /**
     * An enum with no constants serves only as a holder for static methods.
     */
    ;

    /**
     * A measurement at or below the calmest bound rates as 100. One at or above the wildest bound
     * rates as 0.
     */
    private static final double CALMEST_DEGREES_PER_SECOND = 8D;
    private static final double WILDEST_DEGREES_PER_SECOND = 48D;
    private static final double CALMEST_DEGREES_PER_SHOT = 0.25D;
    private static final double WILDEST_DEGREES_PER_SHOT = 12D;

    /** @return view-kick amplitude scale. */
    public static double amplitudeMultiplier(@Nullable Player player, @NotNull ItemStack gun) {
        return resolve(player, gun, GunStat.RECOIL_REDUCTION);
    }

    /** @return sustained-recoil climb scale. */
    public static double climbMultiplier(@Nullable Player player, @NotNull ItemStack gun) {
        return resolve(player, gun, GunStat.RECOIL_CLIMB);
    }

    /** @return sustained-recoil drift scale. */
    public static double driftMultiplier(@Nullable Player player, @NotNull ItemStack gun) {
        return resolve(player, gun, GunStat.RECOIL_DRIFT);
    }

    /** @return maximum pitch scale. */
    public static double maxPitchMultiplier(@Nullable Player player, @NotNull ItemStack gun) {
        return resolve(player, gun, GunStat.RECOIL_MAX_PITCH);
    }

    /**
     * Player attribute value (1.0 if the attribute is absent) times the gun's scoped
     * multiplier, passed through the stat's read-site hook. Returns {@code 1.0} when
     * {@code player} is {@code null}.
     */
    public static double resolve(@Nullable Player player, @NotNull ItemStack gun, @NotNull GunStat stat) {
        // Without a player, a neutral 1.0 is returned, skipping the attribute, the scoped
        // multiplier and the read-site hook.
        if (player == null) {
            return 1.0D;
        }
        Attribute generic = PBEventAttributes.generic(stat);
        AttributeInstance instance = generic == null ? null : player.m_21051_(generic);
        double value = instance == null ? 1.0D : instance.m_22135_();
        return GunStatModifierService.asReadSite(player, gun, stat, value *
            GunStatModifierService.scopedMul(player, gun, stat));
    }

    /**
     * Scaled per-shot view recoil amplitude times shots per second.
     */
    public static double degreesPerSecond(
        @NotNull GunItem gun,
        @NotNull ItemStack stack,
        @Nullable Player player,
        int rpm
    ) {
        double amplitude = ((GunItemRecoilAccessor) gun).pointblankevents$viewRecoilAmplitude() *
            amplitudeMultiplier(player, stack);
        // rpm is floored at 1. For example, amplitude 2.0 at 600 rpm gives 2.0 * 600 / 60 = 20
        // degrees per second.
        return amplitude * Math.max(1, rpm) / 60D;
    }

    /**
     * Stability percentage from 0 to 100: the worse of the per-shot kick and, when sustained
     * recoil is enabled, the sustained climb rate, each mapped linearly between its calmest
     * and wildest bounds.
     */
    public static int stability(
        @NotNull GunItem gun,
        @NotNull ItemStack stack,
        @Nullable Player player,
        int rpm
    ) {
        GunItemRecoilAccessor recoil = (GunItemRecoilAccessor) gun;
        double perShot = recoil.pointblankevents$viewRecoilAmplitude() * amplitudeMultiplier(player, stack);
        double worst = place(perShot, CALMEST_DEGREES_PER_SHOT, WILDEST_DEGREES_PER_SHOT);
        if (recoil.pointblankevents$sustainedRecoilEnabled()) {
            // With all multipliers at 1.0 the factor is 1.25 * sqrt(1) = 1.25, so 20 degrees per
            // second becomes a climb of 25.
            double climb = degreesPerSecond(gun, stack, player, rpm) *
                (1D + climbMultiplier(player, stack) * driftMultiplier(player, stack) * 0.25D) *
                Math.sqrt(maxPitchMultiplier(player, stack));
            // The lower score is the worse one, so sustained climb can only pull the rating down.
            worst = Math.min(worst, place(climb, CALMEST_DEGREES_PER_SECOND, WILDEST_DEGREES_PER_SECOND));
        }
        // For example, a score of 0.5 rounds to 50.
        return (int) Math.round(worst * 100D);
    }

    private static double place(double measured, double calmest, double wildest) {
        // This is a linear map kept within 0..1. For example, 6.125 degrees per shot gives (12 -
        // 6.125) / 11.75 = 0.5.
        return Mth.m_14008_((wildest - measured) / (wildest - calmest), 0D, 1D);
    }
}

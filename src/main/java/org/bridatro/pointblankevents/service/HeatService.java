package org.bridatro.pointblankevents.service;

import com.vicmatskiv.pointblank.item.FireModeInstance;
import com.vicmatskiv.pointblank.item.GunItem;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.register.GunStat;
import org.bridatro.pointblankevents.register.PBEventGunHeat;

/**
 * Runtime core of gun heat: accumulation, cooling, overheat lockout and heat-mapped stat scaling
 * described by {@link PBEventGunHeat}.
 *
 * <p><b>Accumulation.</b> A shot adds {@link PBEventGunHeat.Profile#perShot() perShot} onto the
 * current lazily-cooled value, clamped to the profile's ceiling for the gun's capacity.
 *
 * <p><b>Lazy cooling.</b> The cooldown is integrated on read with a quadratic curve
 * {@code heat = stored - coolingMultiplier * elapsedSeconds^2} after the
 * {@link PBEventGunHeat.Profile#coolingDelayTicks() coolingDelayTicks} delay.
 *
 * <p><b>Overheat lockout.</b> A locking profile whose stored heat has reached its ceiling stays
 * locked for {@link PBEventGunHeat.Profile#overHeatTicks() overHeatTicks} after the last shot.
 *
 * <p><b>Stat scaling.</b> {@link #apply} maps a base stat value through the profile's
 * per-{@link GunStat} {@link PBEventGunHeat.Curve curves} at the heat's fraction — a
 * multiplicative stat is multiplied by the curve value, an additive stat offset by it.
 *
 * <p>Heat state is stored on the {@link CombatStateService} permanent lane under {@link #OWNER}
 * with the fields {@code v}/{@code t}.
 */
public enum HeatService {
    /**
     * No constants: the enum is only a non-instantiable holder for the static heat operations.
     */
    ;

    /** State owner for gun heat; fields {@link #VALUE} and {@link #TICK}. */
    private static final String OWNER = "@heat";
    /** The stored heat (0 = untouched). */
    private static final String VALUE = "v";
    /** The last shot's game time (ticks) — the cooling anchor. */
    private static final String TICK = "t";
    /** Tolerance for the "at the ceiling" comparison. */
    private static final double AT_MAX_EPSILON = 1.0e-6;
    /** Glow level at full grace. */
    public static final double MAX_GLOW_LEVEL = 2.0;
    /** Upper bound on the magazine capacity used for heat sizing. */
    public static final int MAX_SHARE_CAPACITY = 1024;

    /**
     * Converts the tick gap to seconds, so coolingMultiplier is in heat per second squared.
     */
    private static final double TICKS_PER_SECOND = 20.0;

    /**
     * Ammo capacity of a gun in its current fire mode, scaled by a player holder's magazine-size
     * modifiers and capped at {@link #MAX_SHARE_CAPACITY}; {@code 0} for non-guns and guns without
     * capacity.
     */
    public static int magazineCapacity(@Nullable ItemStack gun) {
        return magazineCapacity(gun, null);
    }

    /**
     * Result always lies in 0..MAX_SHARE_CAPACITY; for example a base of 30 scaled to 2000 by a
     * holder's modifiers is capped to 1024.
     */
    public static int magazineCapacity(@Nullable ItemStack gun, @Nullable LivingEntity holder) {
        if (gun == null || !(gun.m_41720_() instanceof GunItem gunItem)) {
            return 0;
        }
        FireModeInstance fireMode = GunItem.getFireModeInstance(gun);
        if (fireMode == null) {
            return 0;
        }
        int base = gunItem.getMaxAmmoCapacity(gun, fireMode);
        if (base <= 0) {
            return 0;
        }
        // Only a Player holder gets magazine-size modifiers; any other holder, or none, uses the
        // gun's base capacity.
        int worn = holder instanceof Player player ? GunStatModifierService.applyMagSizeMultiplier(base, player, gun) : base;
        return Math.min(MAX_SHARE_CAPACITY, Math.max(0, worn));
    }

    private static int capacityFor(
            @NotNull PBEventGunHeat.Profile profile,
            @NotNull ItemStack gun,
            @Nullable LivingEntity holder
    ) {
        // Profiles that don't size from the magazine always get capacity 0, so the ceiling and
        // grace rounds don't depend on the gun's capacity.
        return profile.needsMagazine() ? magazineCapacity(gun, holder) : 0;
    }

    /** The profile driving {@code gun}, or {@code null} for a stock gun. */
    @Nullable
    public static PBEventGunHeat.Profile profile(@Nullable ItemStack gun) {
        return PBEventGunHeat.of(gun);
    }

    /** True for a gun driven by heat. */
    public static boolean overheats(@Nullable ItemStack gun) {
        return profile(gun) != null;
    }

    /**
     * Records one shot: integrates the cooldown first, then accumulates perShot up to the profile
     * ceiling.
     */
    public static void recordShot(@NotNull ItemStack gun, long now) {
        recordShot(gun, null, now);
    }

    public static void recordShot(@NotNull ItemStack gun, @Nullable LivingEntity holder, long now) {
        PBEventGunHeat.Profile profile = profile(gun);
        if (profile == null) {
            return;
        }
        // Cooling is integrated before perShot is added, so a shot builds on the cooled heat. With
        // stored 10 cooled to 4 and perShot 3, the result is 7, not 13, then capped at the
        // ceiling.
        double updated = Math.min(
                profile.ceiling(capacityFor(profile, gun, holder)),
                heat(gun, profile, now) + profile.perShot()
        );
        CombatStateService.setPermanentValue(gun, OWNER, VALUE, updated);
        // The tick is written after the heat read above, which used the previous shot as its
        // anchor; both cooling and lockout now count from this shot.
        CombatStateService.setPermanentValue(gun, OWNER, TICK, now);
    }

    /** The gun's current heat with lazy cooldown integrated to {@code now}; 0 for a stock gun. */
    public static double heat(@Nullable ItemStack gun, long now) {
        PBEventGunHeat.Profile profile = profile(gun);
        return profile == null || gun == null ? 0.0 : heat(gun, profile, now);
    }

    public static double heat(@NotNull ItemStack gun, @NotNull PBEventGunHeat.Profile profile, long now) {
        double stored = CombatStateService.permanentValue(gun, OWNER, VALUE);
        // Zero covers both a gun never fired and one cleared by reset.
        if (stored <= 0.0) {
            return 0.0;
        }
        long lastShot = (long)CombatStateService.permanentValue(gun, OWNER, TICK);
        // A zero tick means no cooling anchor, so the stored value is returned uncooled.
        if (lastShot <= 0L) {
            return stored;
        }
        // Cooling starts only after coolingDelayTicks. With lastShot 60, delay 20 and now 100,
        // quietTicks is 20 (1 s), and a multiplier of 5 removes 5 heat; at 40 quiet ticks (2 s) it
        // removes 20.
        double quietTicks = (double)now - lastShot - profile.coolingDelayTicks();
        if (quietTicks <= 0.0) {
            return stored;
        }
        double seconds = quietTicks / TICKS_PER_SECOND;
        // Never returns negative heat, however long the gun has been idle.
        return Math.max(0.0, stored - profile.coolingMultiplier() * seconds * seconds);
    }

    /** The gun's heat as the profile's fraction, cooldown integrated. */
    public static double fraction(@Nullable ItemStack gun, long now) {
        PBEventGunHeat.Profile profile = profile(gun);
        return profile == null || gun == null ? 0.0 : profile.fraction(heat(gun, profile, now));
    }

    public static double graceFraction(@Nullable ItemStack gun, long now) {
        return graceFraction(gun, null, now);
    }

    public static double graceFraction(@Nullable ItemStack gun, @Nullable LivingEntity holder, long now) {
        PBEventGunHeat.Profile profile = profile(gun);
        return profile == null || gun == null
                ? 0.0
                : profile.graceFraction(heat(gun, profile, now), capacityFor(profile, gun, holder));
    }

    /** Grace rounds the profile grants, sized from the magazine capacity where the profile needs it. */
    public static double graceRounds(@Nullable ItemStack gun) {
        return graceRounds(gun, null);
    }

    public static double graceRounds(@Nullable ItemStack gun, @Nullable LivingEntity holder) {
        PBEventGunHeat.Profile profile = profile(gun);
        return profile == null || gun == null ? 0.0 : profile.graceRounds(capacityFor(profile, gun, holder));
    }

    /**
     * True while the cooled heat of a grace profile is above {@code max} and the gun is not locked out.
     */
    public static boolean inGrace(@Nullable ItemStack gun, long now) {
        return inGrace(gun, null, now);
    }

    public static boolean inGrace(@Nullable ItemStack gun, @Nullable LivingEntity holder, long now) {
        PBEventGunHeat.Profile profile = profile(gun);
        if (profile == null || gun == null || !profile.hasGrace()) {
            return false;
        }
        double heat = heat(gun, profile, now);
        // Grace is the band above max; a locked-out gun is never in grace even when its heat is
        // that high.
        return heat > profile.max() && !lockedOut(gun, profile, holder, now);
    }

    /**
     * True when the stored heat has reached the profile's effective ceiling — stored-value read,
     * no cooling integration.
     */
    public static boolean atCeiling(
            @NotNull ItemStack gun,
            @NotNull PBEventGunHeat.Profile profile,
            @Nullable LivingEntity holder,
            double stored
    ) {
        // The epsilon lets accumulated floating-point heat that lands just under the ceiling still
        // count as at the ceiling.
        return stored >= profile.ceiling(capacityFor(profile, gun, holder)) - AT_MAX_EPSILON;
    }

    /**
     * The visual glow level: the heat fraction plus the grace fraction. Zero for a stock gun.
     */
    public static double glowLevel(@Nullable ItemStack gun, long now) {
        return glowLevel(gun, null, now);
    }

    public static double glowLevel(@Nullable ItemStack gun, @Nullable LivingEntity holder, long now) {
        PBEventGunHeat.Profile profile = profile(gun);
        if (profile == null || gun == null) {
            return 0.0;
        }
        double heat = heat(gun, profile, now);
        return profile.fraction(heat) + profile.graceFraction(heat, capacityFor(profile, gun, holder));
    }

    /**
     * True while the gun sits in an active overheat lockout.
     */
    public static boolean lockedOut(@Nullable ItemStack gun, long now) {
        // The cast picks the LivingEntity overload, because a bare null would also match the
        // Profile overload.
        return lockedOut(gun, (LivingEntity)null, now);
    }

    public static boolean lockedOut(@Nullable ItemStack gun, @Nullable LivingEntity holder, long now) {
        PBEventGunHeat.Profile profile = profile(gun);
        return profile != null && gun != null && profile.locksOut() && lockedOut(gun, profile, holder, now);
    }

    public static boolean lockedOut(@NotNull ItemStack gun, @NotNull PBEventGunHeat.Profile profile, long now) {
        return lockedOut(gun, profile, null, now);
    }

    public static boolean lockedOut(
            @NotNull ItemStack gun,
            @NotNull PBEventGunHeat.Profile profile,
            @Nullable LivingEntity holder,
            long now
    ) {
        if (!profile.locksOut()) {
            return false;
        }
        // Lockout reads the stored heat, not the cooled heat, so it lasts the full overHeatTicks
        // even as heat cools. With lastShot 100 and overHeatTicks 60, the gun is locked for ticks
        // 100 to 159.
        double stored = CombatStateService.permanentValue(gun, OWNER, VALUE);
        if (!atCeiling(gun, profile, holder, stored)) {
            return false;
        }
        long lastShot = (long)CombatStateService.permanentValue(gun, OWNER, TICK);
        // After reset the tick is 0, so a reset gun is never locked out.
        return lastShot > 0L && now < lastShot + profile.overHeatTicks();
    }

    /**
     * Ticks remaining until the lockout ends; 0 when not locked out.
     */
    public static long lockoutRemaining(@Nullable ItemStack gun, long now) {
        PBEventGunHeat.Profile profile = profile(gun);
        // Checked without a holder, so the ceiling here is sized from the capacity without the
        // holder's modifiers.
        if (profile == null || gun == null || !lockedOut(gun, profile, now)) {
            return 0L;
        }
        long lastShot = (long)CombatStateService.permanentValue(gun, OWNER, TICK);
        // With lastShot 100, overHeatTicks 60 and now 130, 30 ticks remain.
        return Math.max(0L, (long)Math.ceil(lastShot + profile.overHeatTicks() - now));
    }

    /**
     * Maps a base stat value through the profile's curve for {@code stat} at the gun's current heat
     * fraction. A gun with no profile or no curve for the stat returns {@code base} unchanged.
     */
    public static double apply(@NotNull GunStat stat, double base, @Nullable ItemStack gun, long now) {
        PBEventGunHeat.Profile profile = profile(gun);
        if (profile == null || gun == null) {
            return base;
        }
        PBEventGunHeat.Curve curve = profile.curve(stat);
        if (curve == null) {
            return base; // no curve for this stat
        }
        // Uses the current heat only; applyForShot with predict folds in the coming shot.
        double heatFraction = profile.fraction(heat(gun, profile, now));
        return compose(stat, base, curve.at(heatFraction));
    }

    /**
     * {@link #apply} variant that, when {@code predict} is set, folds the imminent shot's heat in
     * (capped at {@code max}).
     */
    public static double applyForShot(@NotNull GunStat stat, double base, @Nullable ItemStack gun, boolean predict, long now) {
        PBEventGunHeat.Profile profile = profile(gun);
        if (profile == null || gun == null) {
            return base;
        }
        PBEventGunHeat.Curve curve = profile.curve(stat);
        if (curve == null) {
            return base;
        }
        double heat = heat(gun, profile, now);
        if (predict) {
            // Capped at max, not the ceiling, so heat already in the grace band is read as exactly
            // max. With max 100, heat 95 and perShot 10, the fraction is taken at 100.
            heat = Math.min(profile.max(), heat + profile.perShot());
        }
        return compose(stat, base, curve.at(profile.fraction(heat)));
    }

    /**
     * With base 10, a multiplicative curve value of 1.2 gives 12, and an additive value of 0.5
     * gives 10.5.
     */
    private static double compose(@NotNull GunStat stat, double base, double curveValue) {
        // Multiplicative stats scale (1 neutral); additive stats offset (0 neutral).
        return stat.multiplicative() ? base * curveValue : base + curveValue;
    }

    /** Clears a gun's heat to cold. */
    public static void reset(@NotNull ItemStack gun) {
        CombatStateService.setPermanentValue(gun, OWNER, VALUE, 0.0);
        // A zero tick makes heat() skip cooling and lockedOut() return false until the next shot.
        CombatStateService.setPermanentValue(gun, OWNER, TICK, 0.0);
    }
}

package org.bridatro.pointblankevents.service;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.config.PBEventsCombatTuning;
import org.bridatro.pointblankevents.register.GunStat;
import org.bridatro.pointblankevents.register.PBEventAttributes;
import org.bridatro.pointblankevents.register.WeaponType;

/**
 * Central read point for gun stats.
 *
 * Combines the shooter's generic {@link PBEventAttributes} value with the
 * attribute scoped to the gun's {@link WeaponType} for a given {@link GunStat},
 * and clamps the result with the limits from {@link PBEventsCombatTuning}.
 * {@link HeatService} is applied on top for fire rate in
 * {@link #applyFireRateWithHeat}.
 */
public enum GunStatModifierService {
    /**
     * An enum with no constants cannot be instantiated, so this type only holds static methods.
     */
    ;

    /**
     * Read the value of the scoped attribute for the gun's weapon type,
     * used as a multiplier. Returns 1.0 when there is no entity, no scoped
     * attribute or no attribute instance.
     */
    public static double scopedMul(@Nullable LivingEntity entity,
                                  @Nullable ItemStack gun,
                                  @NotNull GunStat stat) {
        Attribute attribute = PBEventAttributes.scoped(WeaponType.of(gun), stat);
        if (entity == null || attribute == null) {
            return 1.0;
        }
        AttributeInstance inst = entity.m_21051_(attribute);
        return inst != null ? inst.m_22135_() : 1.0;
    }

    /**
     * Read the value of the scoped attribute for the gun's weapon type,
     * used as an additive term. Returns 0.0 when there is no entity, no
     * scoped attribute or no attribute instance.
     */
    public static double scopedAdd(@Nullable LivingEntity entity,
                                   @Nullable ItemStack gun,
                                   @NotNull GunStat stat) {
        Attribute attribute = PBEventAttributes.scoped(WeaponType.of(gun), stat);
        if (entity == null || attribute == null) {
            return 0.0;
        }
        AttributeInstance inst = entity.m_21051_(attribute);
        return inst != null ? inst.m_22135_() : 0.0;
    }

    /**
     * Apply the per-stat floor/ceiling. The {@link PBEventsCombatTuning} config
     * carries the limits for stats that have one; stats without a case pass
     * through unchanged.
     *
     * {@code resolved} is whatever the call site computed (typically the
     * attribute value combined with {@link #scopedMul} / {@link #scopedAdd}).
     */
    public static double asReadSite(@Nullable LivingEntity entity,
                                    @Nullable ItemStack gun,
                                    @NotNull GunStat stat,
                                    double resolved) {
        // Each case receives the already-combined value; stats without a case are returned exactly
        // as passed in.
        return switch (stat) {
            // ── ADS: clamp via PBEventsCombatTuning. ──
            case ADS_SPEED -> Mth.m_14008_(resolved, PBEventsCombatTuning.adsSpeedMin(),
                    PBEventsCombatTuning.adsSpeedMax());

            // ── piercing: capped at the configured pierces per shot. ──
            case PIERCING -> Mth.m_14008_(resolved, 0.0, PBEventsCombatTuning.maxPiercesPerShot());

            // ── extra bullets: capped at the configured maximum extra bullets. ──
            case BONUS_BULLETS -> Mth.m_14008_(resolved, 0.0, PBEventsCombatTuning.bonusBulletMaxExtra());

            // ── ricochet stats: capped at their configured maxima. ──
            case RICOCHET_BOUNCES -> Mth.m_14008_(resolved, 0.0,
                    Math.max(PBEventsCombatTuning.ricochetMaxBounces(),
                            // upper bound is the larger of the ricochet and physical-projectile bounce limits
                            PBEventsCombatTuning.physicalProjectileMaxBounces()));
            case CHAIN_TARGETS -> Mth.m_14008_(resolved, 0.0, PBEventsCombatTuning.ricochetMaxChains());
            case CHAIN_RANGE -> Mth.m_14008_(resolved, 0.0, PBEventsCombatTuning.ricochetMaxChainRange());
            case RICOCHET_DAMAGE_MULT -> Mth.m_14008_(resolved, 0.0, PBEventsCombatTuning.ricochetMaxDamageMultiplier());
            case RICOCHET_SCATTER -> Mth.m_14008_(resolved, 0.0, PBEventsCombatTuning.ricochetMaxScatterDegrees());

            // ── probability-like stats: clamp to [0, 1]. ──
            case PIERCING_CHANCE,
                    WALLBANG_CHANCE,
                    AMMO_EFFICIENCY,
                    FREE_SHOT_CHANCE,
                    BONUS_BULLET_CHANCE,
                    RICOCHET_CHANCE,
                    RICOCHET_ANGLE_BIAS -> Mth.m_14008_(resolved, 0.0, 1.0);

            // ── armour pen: values above 1 are read as percentages, result clamped to [0, 1]. ──
            case ARMOR_PENETRATION ->
                    Mth.m_14008_(resolved > 1.0 ? resolved / 100.0 : resolved, 0.0, 1.0);
            // ── recoil multipliers: clamp to the configured recoil multiplier range. ──
            case RECOIL_REDUCTION,
                    RECOIL_CLIMB,
                    RECOIL_DRIFT,
                    RECOIL_MAX_PITCH ->
                    Mth.m_14008_(resolved, PBEventsCombatTuning.recoilMinMultiplier(),
                            PBEventsCombatTuning.recoilMaxMultiplier());

            // ── critical chance: never negative; capped at 1.0 unless the player has a
            //   rule-breaker crit policy for this gun. ──
            case CRIT_CHANCE -> {
                double floored = Math.max(0.0, resolved);
                // With a crit policy a resolved 1.4 stays 1.4; without one it becomes 1.0, and
                // -0.2 becomes 0 either way.
                yield critOverflows(entity, gun) ? floored : Math.min(1.0, floored);
            }

            // ── no clamp ──
            default -> resolved;
        };
    }

    private static boolean critOverflows(@Nullable LivingEntity entity,
                                         @Nullable ItemStack gun) {
        // Any non-null policy for this player and gun lifts the cap; an entity that is not a
        // Player never does.
        return entity instanceof Player player && gun != null
                && RuleBreakerService.critPolicy(player, gun) != null;
    }

    public static double applyRangeMultiplier(double baseDistance, @Nullable Player player, @Nullable ItemStack gun) {
        if (player == null) return baseDistance;
        AttributeInstance attr = player.m_21051_(PBEventAttributes.RANGE_MULT.get());
        double generic = attr != null ? attr.m_22135_() : 1.0;
        double scaled = baseDistance * generic * scopedMul(player, gun, GunStat.RANGE_MULT);
        // Ceiling is the larger of the base distance and the configured shooting distance ceiling.
        double ceiling = Math.max(baseDistance, PBEventsCombatTuning.maxShootingDistanceCeiling());
        return Mth.m_14008_(scaled, 0.0, ceiling);
    }

    public static float applyDamageMultiplier(float originalDamage, @Nullable Player player) {
        if (player != null) {
            AttributeInstance attr = player.m_21051_(PBEventAttributes.BULLET_DAMAGE.get());
            if (attr != null) {
                // Damage uses only the generic attribute; no scoped term or limit is applied.
                return (float) (originalDamage * attr.m_22135_());
            }
        }
        return originalDamage;
    }

    /**
     * Fire rate scaled by the generic attribute and the scoped
     * {@link GunStat#FIRERATE_MULT} multiplier, never below 1.
     */
    public static int applyFireRateMultiplier(int originalRpm, @Nullable Player player, @Nullable ItemStack gun) {
        if (player == null) return originalRpm;
        AttributeInstance attr = player.m_21051_(PBEventAttributes.FIRE_RATE_MULT.get());
        double generic = attr != null ? attr.m_22135_() : 1.0;
        // The int cast truncates: 600 * 0.999 is 599.4, giving 599; a zero multiplier still gives
        // 1.
        return Math.max(1, (int) (originalRpm * generic * scopedMul(player, gun, GunStat.FIRERATE_MULT)));
    }

    /**
     * Fire rate variant that also applies the heat multiplier from
     * {@link HeatService} when a player and a non-empty gun are present.
     */
    public static int applyFireRateWithHeat(int originalRpm, @Nullable Player player, @Nullable ItemStack gun) {
        // Attribute multipliers are applied first; heat then scales that result using the world's
        // game time.
        int modified = applyFireRateMultiplier(originalRpm, player, gun);
        if (player == null || gun == null || gun.m_41619_()) return modified;
        long now = player.m_9236_().m_46467_();
        return Math.max(1, (int) HeatService.apply(GunStat.FIRERATE_MULT, modified, gun, now));
    }

    /**
     * {@link Integer#MAX_VALUE} is passed through unchanged so that multipliers
     * cannot overflow it into a negative capacity.
     */
    public static int applyMagSizeMultiplier(int originalMaxCapacity, @Nullable Player player, @Nullable ItemStack gun) {
        // MAX_VALUE marks a capacity that bypasses all multipliers, since scaling it up would not
        // fit in an int.
        if (originalMaxCapacity == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        // The floor of 1 applies even with no player, so a capacity of 0 comes back as 1.
        if (player == null) return Math.max(1, originalMaxCapacity);
        AttributeInstance attr = player.m_21051_(PBEventAttributes.MAG_SIZE_MULT.get());
        double generic = attr != null ? attr.m_22135_() : 1.0;
        double scoped = scopedMul(player, gun, GunStat.MAG_SIZE_MULT);
        // Rounded, not truncated: 30 * 1.2 gives 36, and 1 * 0.4 rounds to 0 and is raised to 1.
        return Math.max(1, (int) Math.round(originalMaxCapacity * generic * scoped));
    }

    public static long applyReloadSpeed(long originalCooldown, @Nullable LivingEntity entity, @Nullable ItemStack gun) {
        if (entity != null) {
            AttributeInstance attr = entity.m_21051_(PBEventAttributes.RELOAD_SPEED.get());
            double generic = attr != null ? attr.m_22135_() : 1.0;
            double value = generic * scopedMul(entity, gun, GunStat.RELOAD_SPEED);
            // Higher speed shortens the cooldown: 1000 / 2.0 gives 500. A zero or negative value
            // skips the division and leaves the cooldown as is.
            if (value > 0) {
                return (long) Math.max(1, (double) originalCooldown / value);
            }
        }
        return originalCooldown;
    }

    public static double applySpreadMultiplier(double originalSpread, @Nullable Player player, @Nullable ItemStack gun) {
        if (player != null) {
            AttributeInstance attr = player.m_21051_(PBEventAttributes.INACCURACY_MULT.get());
            double generic = attr != null ? attr.m_22135_() : 1.0;
            // Spread gets no floor or ceiling here; the result is the plain product.
            return originalSpread * generic * scopedMul(player, gun, GunStat.INACCURACY_MULT);
        }
        return originalSpread;
    }

    /**
     * Divide the draw cooldown by the combined generic and scoped
     * {@link PBEventAttributes#DRAW_SPEED} value; the result is never below 1.
     */
    public static long applyDrawSpeed(long originalCooldown, @Nullable LivingEntity entity, @Nullable ItemStack gun) {
        if (entity != null) {
            AttributeInstance attr = entity.m_21051_(PBEventAttributes.DRAW_SPEED.get());
            double generic = attr != null ? attr.m_22135_() : 1.0;
            double value = generic * scopedMul(entity, gun, GunStat.DRAW_SPEED);
            // Same rule as reload: 1000 / 4.0 gives 250, and the result is never below 1.
            if (value > 0) {
                return (long) Math.max(1, (double) originalCooldown / value);
            }
        }
        return originalCooldown;
    }

    /**
     * Resolve the ADS animation duration in nanoseconds from the generic
     * {@link PBEventAttributes#ADS_SPEED} value times the scoped multiplier,
     * clamped via {@link #asReadSite}.
     *
     * Returns -1 when the attribute is missing or the resolved speed is not positive.
     */
    public static long resolveAdsDurationNanos(@NotNull Player player, @Nullable ItemStack gun) {
        AttributeInstance adsAttr = player.m_21051_(PBEventAttributes.ADS_SPEED.get());
        if (adsAttr == null) return -1L;
        // The product passes through the ADS limits before it is used as a divisor; a configured
        // minimum at or below 0 can still let it reach the -1 return.
        float speed = (float) asReadSite(player, gun, GunStat.ADS_SPEED,
                adsAttr.m_22135_() * scopedMul(player, gun, GunStat.ADS_SPEED));
        if (speed <= 0.0f) return -1L;
        // 400 ms at speed 1.0.
        long newDurationMillis = (long) (400.0f / speed);
        return newDurationMillis * 1_000_000L;
    }

    public static long applyPrepareFireCooldown(long originalCooldown, @Nullable Player player, @Nullable ItemStack gun) {
        if (player != null) {
            AttributeInstance attr = player.m_21051_(PBEventAttributes.PREPARE_FIRE_DURATION_MULT.get());
            if (attr != null) {
                // Multiplies rather than divides and has no lower bound, so 0.5 halves the
                // cooldown and 0 gives 0.
                return (long) (originalCooldown * attr.m_22135_() * scopedMul(player, gun, GunStat.PREPARE_FIRE_DURATION_MULT));
            }
        }
        return originalCooldown;
    }

    public static long applyCompleteFireCooldown(long originalCooldown, @Nullable Player player, @Nullable ItemStack gun) {
        if (player != null) {
            AttributeInstance attr = player.m_21051_(PBEventAttributes.COMPLETE_FIRE_DURATION_MULT.get());
            if (attr != null) {
                return (long) (originalCooldown * attr.m_22135_() * scopedMul(player, gun, GunStat.COMPLETE_FIRE_DURATION_MULT));
            }
        }
        return originalCooldown;
    }

    /**
     * Multiply the bobbing amplitude with the generic and scoped
     * {@link GunStat#BOBBING_MULT} multipliers.
     */
    public static float applyBobbing(float original, @Nullable Player player, @Nullable ItemStack gun) {
        if (player != null) {
            AttributeInstance attr = player.m_21051_(PBEventAttributes.BOBBING_MULT.get());
            if (attr != null) {
                return original * (float) (attr.m_22135_() * scopedMul(player, gun, GunStat.BOBBING_MULT));
            }
        }
        return original;
    }

    public static int getPiercingCount(@Nullable Player player, @Nullable ItemStack gun) {
        if (player == null) return 0;
        AttributeInstance attr = player.m_21051_(PBEventAttributes.PIERCING.get());
        return attr != null
                ? (int) Math.floor(asReadSite(player, gun, GunStat.PIERCING,
                attr.m_22135_() + scopedAdd(player, gun, GunStat.PIERCING)))
                : 0;
    }

    public static float getPiercingChance(@Nullable Player player, @Nullable ItemStack gun) {
        if (player == null) return 0f;
        AttributeInstance attr = player.m_21051_(PBEventAttributes.PIERCING_CHANCE.get());
        return attr != null
                ? (float) asReadSite(player, gun, GunStat.PIERCING_CHANCE,
                attr.m_22135_() + scopedAdd(player, gun, GunStat.PIERCING_CHANCE))
                : 0f;
    }

    public static float getWallbangChance(@Nullable Player player, @Nullable ItemStack gun) {
        if (player == null) return 0f;
        AttributeInstance attr = player.m_21051_(PBEventAttributes.WALLBANG_CHANCE.get());
        return attr != null
                ? (float) asReadSite(player, gun, GunStat.WALLBANG_CHANCE,
                attr.m_22135_() + scopedAdd(player, gun, GunStat.WALLBANG_CHANCE))
                : 0f;
    }

    public static float applyBobbingOnAim(float original, Player player, @Nullable ItemStack gun) {
        // Aim bobbing and roll bobbing share the same multiplier, so both scale identically.
        return applyBobbing(original, player, gun);
    }

    public static float applyBobbingRollMultiplier(float original, Player player, @Nullable ItemStack gun) {
        return applyBobbing(original, player, gun);
    }
}

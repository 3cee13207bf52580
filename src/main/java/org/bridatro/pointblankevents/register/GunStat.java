/*
 * Lists every configurable gun stat as a constant carrying its string id, display label, neutral
 * base value, allowed min–max range and a flag for percentage display. Callers read these through
 * plain accessors. Two derived queries classify a stat: higherIsBetter says which direction helps
 * the player, and multiplicative treats a base of exactly 1.0 as a multiplier and any other base
 * as an additive amount.
 */
package org.bridatro.pointblankevents.register;

/**
 * The catalog of configurable gun stats, each with an id, a display name, a neutral base value, an allowed
 * range, and whether it is shown as a percentage.
 */
@SuppressWarnings("unused")
public enum GunStat {
    // === Combat / cycle ===
    DAMAGE_MULT("damage_mult", "Damage", 1.0, 0.0, 1024.0, true),
    /**
     * Arguments are id, display name, base, min, max, percent. DAMAGE_FLAT has base 0.0 and a
     * range that reaches below zero, so it works as an additive amount that can also be negative.
     */
    DAMAGE_FLAT("damage_flat", "Flat Damage", 0.0, -1024.0, 1024.0, false),
    FIRERATE_MULT("firerate_mult", "Fire Rate", 1.0, 0.0, 100.0, true),
    RELOAD_SPEED("reload_speed", "Reload Speed", 1.0, 0.01, 100.0, true),
    ADS_SPEED("ads_speed", "ADS Speed", 1.0, 0.01, 100.0, true),
    DRAW_SPEED("draw_speed", "Draw Speed", 1.0, 0.01, 100.0, true),
    MAG_SIZE_MULT("mag_size_mult", "Magazine Size", 1.0, 0.0, 100.0, true),
    RANGE_MULT("range_mult", "Range", 1.0, 0.0, 100.0, true),
    INACCURACY_MULT("inaccuracy_mult", "Inaccuracy", 1.0, 0.0, 100.0, true),
    RECOIL_REDUCTION("recoil_reduction", "Recoil", 1.0, 0.0, 100.0, true),

    // === Modded / structured ===
    HEADSHOT_MULT("headshot_mult", "Headshot Damage", 1.0, 0.0, 1024.0, true),
    BONUS_BULLETS("bonus_bullets", "Bonus Bullets", 0.0, 0.0, 100.0, false),
    /**
     * The chance stats here and below have max 1.0 and the percent flag set, so their whole range
     * is 0 to 1.
     */
    BONUS_BULLET_CHANCE("bonus_bullet_chance", "Bonus Bullet Chance", 0.0, 0.0, 1.0, true),
    PIERCING("piercing", "Piercing", 0.0, 0.0, 100.0, false),
    PIERCING_CHANCE("piercing_chance", "Piercing Chance", 0.0, 0.0, 1.0, true),
    GUN_LIFESTEAL("gun_lifesteal", "Gun Lifesteal", 0.0, 0.0, 100.0, true),
    FREE_SHOT_CHANCE("free_shot_chance", "Free Shot Chance", 0.0, 0.0, 1.0, true),
    AMMO_EFFICIENCY("ammo_efficiency", "Ammo Efficiency", 0.0, 0.0, 1.0, true),
    GUN_LOOTING("gun_looting", "Looting", 0.0, 0.0, 100.0, false),
    ARMOR_PENETRATION("armor_penetration", "Armor Penetration", 0.0, 0.0, 100.0, true),
    CRIT_CHANCE("crit_chance", "Critical Chance", 0.0, 0.0, 1.0, true),
    CRIT_DAMAGE("crit_damage", "Critical Damage", 0.0, 0.0, 1024.0, true),
    RICOCHET_CHANCE("ricochet_chance", "Ricochet Chance", 0.0, 0.0, 1.0, true),
    RICOCHET_BOUNCES("ricochet_bounces", "Ricochet Bounces", 0.0, 0.0, 100.0, false),
    CHAIN_TARGETS("chain_targets", "Chain Targets", 0.0, 0.0, 100.0, false),
    CHAIN_RANGE("chain_range", "Chain Range", 0.0, 0.0, 256.0, false),
    RICOCHET_DAMAGE_MULT("ricochet_damage_mult", "Ricochet Damage", 1.0, 0.0, 100.0, true),
    PREPARE_FIRE_DURATION_MULT("prepare_fire_duration_mult", "Prepare Fire Duration", 1.0, 0.0, 10.0, true),
    COMPLETE_FIRE_DURATION_MULT("complete_fire_duration_mult", "Complete Fire Duration", 1.0, 0.0, 10.0, true),
    BOBBING_MULT("bobbing_mult", "Bobbing", 1.0, 0.0, 10.0, true),
    WALLBANG_CHANCE("wallbang_chance", "Wallbang Chance", 0.0, 0.0, 1.0, true),
    RICOCHET_ANGLE_BIAS("ricochet_angle_bias", "Ricochet Angle Bias", 0.0, 0.0, 1.0, true),
    RICOCHET_SCATTER("ricochet_scatter", "Ricochet Scatter", 0.0, 0.0, 90.0, false),

    // === Content ===
    RECOIL_CLIMB("recoil_climb", "Recoil Climb", 1.0, 0.0, 100.0, true),
    RECOIL_DRIFT("recoil_drift", "Recoil Drift", 1.0, 0.0, 100.0, true),
    RECOIL_MAX_PITCH("recoil_max_pitch", "Recoil Ceiling", 1.0, 0.0, 100.0, true),
    HOMING_TURN_RATE("homing_turn_rate", "Homing Turn Rate", 1.0, 0.0, 100.0, true),
    HOMING_RANGE("homing_range", "Homing Range", 1.0, 0.0, 100.0, true),
    PROXIMITY_RANGE("proximity_range", "Proximity Range", 1.0, 0.0, 100.0, true),

    // === Ordnance ===
    CLUSTER_COUNT("cluster_count", "Submunitions", 0.0, 0.0, 64.0, false),
    ORDNANCE_BOUNCES("ordnance_bounces", "Ordnance Bounces", 0.0, 0.0, 64.0, false);

    /**
     * Stored separately from the constant name, so renaming a constant leaves its external id
     * unchanged.
     */
    private final String id;
    private final String displayName;
    /** The neutral value of the stat. */
    private final double base;
    /**
     * Bounds of the allowed value. For the reload, ADS and draw speed stats, min is 0.01 rather
     * than 0.
     */
    private final double min;
    private final double max;
    /** Whether the stat is shown as a percentage. */
    private final boolean percent;

    GunStat(String id, String displayName, double base, double min, double max, boolean percent) {
        this.id = id;
        this.displayName = displayName;
        this.base = base;
        this.min = min;
        this.max = max;
        this.percent = percent;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public double base() {
        return base;
    }

    public double min() {
        return min;
    }

    public double max() {
        return max;
    }

    public boolean percent() {
        return percent;
    }

    /**
     * Whether a higher value is good for the player; false for the inaccuracy, recoil, fire-duration and
     * bobbing stats, where the good move is to drag it down.
     */
    public boolean higherIsBetter() {
        // Any stat not listed here, including newly added ones, counts as higher-is-better by
        // default. RECOIL_REDUCTION is in the false group with the other recoil stats, so a value
        // below its 1.0 base counts as the good direction.
        return switch (this) {
            case INACCURACY_MULT, RECOIL_REDUCTION,
                    PREPARE_FIRE_DURATION_MULT, COMPLETE_FIRE_DURATION_MULT, BOBBING_MULT,
                    RECOIL_CLIMB, RECOIL_DRIFT, RECOIL_MAX_PITCH -> false;
            default -> true;
        };
    }

    /** Whether the stat is a multiplier, i.e. its neutral base is 1.0. */
    public boolean multiplicative() {
        // Compares the literal base exactly. For example, RICOCHET_DAMAGE_MULT (base 1.0) is
        // multiplicative, while DAMAGE_FLAT and CRIT_DAMAGE (base 0.0) are not, whatever their
        // percent flag says.
        return base == 1.0;
    }
}

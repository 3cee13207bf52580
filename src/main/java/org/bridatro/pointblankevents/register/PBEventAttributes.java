/*
 * Declares the mod's gun-related entity attributes in one deferred register and maps gun stats to
 * those attributes. The named attributes below are built lazily by suppliers. The static block
 * then adds one attribute for every weapon type and stat pair and fills two lookup tables. SCOPED
 * maps type, then stat, to an attribute; GENERIC maps a stat to its named attribute.
 * onAttributeModify attaches the offensive and utility attributes, and every scoped attribute, to
 * one entity type, and the defensive attributes to each living type the event offers.
 * isPercentAttribute tells from an id's path whether an attribute of this namespace counts as a
 * percent stat.
 */
package org.bridatro.pointblankevents.register;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.compat.ApothicCompat;

/**
 * An enum with no constants cannot be instantiated, so the type serves only as a holder for static
 * registrations and helpers.
 */
public enum PBEventAttributes {
    ;

    /**
     * Every attribute registers under the "pointblankevents" namespace. The suppliers run only
     * once this register has been attached to the mod event bus and the registry fires, so
     * RegistryObject.get() on any field is valid only after that.
     */
    public static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(ForgeRegistries.ATTRIBUTES, "pointblankevents");

    /**
     * Each entry passes a translation key, a default, a minimum and a maximum. RangedAttribute
     * rejects a default outside its range or a minimum above its maximum, so any edit must keep
     * default within [min, max]. Percent-style entries go through createPercentAttribute and the
     * others are plain RangedAttribute; both end with m_22084_(true). This one defaults to 1.0
     * with a floor of 0, so it cannot go negative.
     */
    public static final RegistryObject<Attribute> BULLET_DAMAGE = ATTRIBUTES.register("bullet_damage",
            () -> createPercentAttribute("attribute.name.bullet_damage", 1.0, 0.0, 1024.0));
    /**
     * The only flat damage value, not a percent one; its range of -1024 to 1024 lets modifiers
     * subtract as well as add.
     */
    public static final RegistryObject<Attribute> BULLET_DAMAGE_FLAT = ATTRIBUTES.register("bullet_damage_flat",
            () -> new RangedAttribute("attribute.name.bullet_damage_flat", 0.0, -1024.0, 1024.0).m_22084_(true));
    public static final RegistryObject<Attribute> HEADSHOT_MULT = ATTRIBUTES.register("headshot_mult",
            () -> createPercentAttribute("attribute.name.headshot_mult", 1.0, 0.0, 1024.0));
    /**
     * The floor of 0.01 keeps the value positive, because RangedAttribute clamps the computed
     * value into its range, so stacked negative modifiers stop at 0.01 rather than 0.
     */
    public static final RegistryObject<Attribute> FIRE_RATE_MULT = ATTRIBUTES.register("firerate_mult",
            () -> createPercentAttribute("attribute.name.firerate_mult", 1.0, 0.01, 100.0));
    public static final RegistryObject<Attribute> BONUS_BULLETS = ATTRIBUTES.register("bonus_bullets",
            () -> new RangedAttribute("attribute.name.bonus_bullets", 0.0, 0.0, 100.0).m_22084_(true));
    /**
     * Chance-style entries default to 0 and are clamped to the 0–1 band, so stacking can never
     * push them past 1.0.
     */
    public static final RegistryObject<Attribute> BONUS_BULLET_CHANCE = ATTRIBUTES.register("bonus_bullet_chance",
            () -> createPercentAttribute("attribute.name.bonus_bullet_chance", 0.0, 0.0, 1.0));
    public static final RegistryObject<Attribute> RELOAD_SPEED = ATTRIBUTES.register("reload_speed",
            () -> createPercentAttribute("attribute.name.reload_speed", 1.0, 0.01, 100.0));
    public static final RegistryObject<Attribute> MAG_SIZE_MULT = ATTRIBUTES.register("mag_size_mult",
            () -> createPercentAttribute("attribute.name.mag_size_mult", 1.0, 0.01, 100.0));
    public static final RegistryObject<Attribute> ADS_SPEED = ATTRIBUTES.register("ads_speed",
            () -> createPercentAttribute("attribute.name.ads_speed", 1.0, 0.01, 100.0));
    public static final RegistryObject<Attribute> INACCURACY_MULT = ATTRIBUTES.register("inaccuracy_mult",
            () -> createPercentAttribute("attribute.name.inaccuracy_mult", 1.0, 0.0, 100.0));
    /**
     * Unlike the other multipliers, this range reaches down to -100, so its value can become
     * negative.
     */
    public static final RegistryObject<Attribute> RECOIL_REDUCTION = ATTRIBUTES.register("recoil_reduction",
            () -> createPercentAttribute("attribute.name.recoil_reduction", 1.0, -100.0, 100.0));
    public static final RegistryObject<Attribute> RECOIL_CLIMB = ATTRIBUTES.register("recoil_climb",
            () -> createPercentAttribute("attribute.name.recoil_climb", 1.0, 0.0, 100.0));
    public static final RegistryObject<Attribute> RECOIL_DRIFT = ATTRIBUTES.register("recoil_drift",
            () -> createPercentAttribute("attribute.name.recoil_drift", 1.0, 0.0, 100.0));
    public static final RegistryObject<Attribute> RECOIL_MAX_PITCH = ATTRIBUTES.register("recoil_max_pitch",
            () -> createPercentAttribute("attribute.name.recoil_max_pitch", 1.0, 0.0, 100.0));
    /**
     * A plain count that starts at 1 rather than 0, and it is not built through the percent path.
     */
    public static final RegistryObject<Attribute> PIERCING = ATTRIBUTES.register("piercing",
            () -> new RangedAttribute("attribute.name.piercing", 1.0, 0.0, 100.0).m_22084_(true));
    public static final RegistryObject<Attribute> PIERCING_CHANCE = ATTRIBUTES.register("piercing_chance",
            () -> createPercentAttribute("attribute.name.piercing_chance", 0.0, 0.0, 1.0));
    public static final RegistryObject<Attribute> DRAW_SPEED = ATTRIBUTES.register("draw_speed",
            () -> createPercentAttribute("attribute.name.draw_speed", 1.0, 0.01, 100.0));
    public static final RegistryObject<Attribute> GUN_LIFESTEAL = ATTRIBUTES.register("gun_lifesteal",
            () -> createPercentAttribute("attribute.name.gun_lifesteal", 0.0, 0.0, 100.0));
    public static final RegistryObject<Attribute> FREE_SHOT_CHANCE = ATTRIBUTES.register("free_shot_chance",
            () -> createPercentAttribute("attribute.name.free_shot_chance", 0.0, 0.0, 1.0));
    /**
     * Clamped to 0–1 like the chance entries, with a default of 0.
     */
    public static final RegistryObject<Attribute> AMMO_EFFICIENCY = ATTRIBUTES.register("ammo_efficiency",
            () -> createPercentAttribute("attribute.name.ammo_efficiency", 0.0, 0.0, 1.0));
    public static final RegistryObject<Attribute> GUN_LOOTING = ATTRIBUTES.register("gun_looting",
            () -> new RangedAttribute("attribute.name.gun_looting", 0.0, 0.0, 100.0).m_22084_(true));
    public static final RegistryObject<Attribute> ARMOR_PENETRATION = ATTRIBUTES.register("armor_penetration",
            () -> createPercentAttribute("attribute.name.armor_penetration", 0.0, 0.0, 100.0));
    public static final RegistryObject<Attribute> CRIT_CHANCE = ATTRIBUTES.register("crit_chance",
            () -> createPercentAttribute("attribute.name.crit_chance", 0.0, 0.0, 100.0));
    /**
     * Defaults to 2.0 with a floor of 1.0, so modifiers cannot take it below 1.0.
     */
    public static final RegistryObject<Attribute> CRIT_DAMAGE = ATTRIBUTES.register("crit_damage",
            () -> createPercentAttribute("attribute.name.crit_damage", 2.0, 1.0, 1024.0));
    public static final RegistryObject<Attribute> RANGE_MULT = ATTRIBUTES.register("range_mult",
            () -> createPercentAttribute("attribute.name.range_mult", 1.0, 0.01, 100.0));
    public static final RegistryObject<Attribute> RICOCHET_CHANCE = ATTRIBUTES.register("ricochet_chance",
            () -> createPercentAttribute("attribute.name.ricochet_chance", 0.0, 0.0, 1.0));
    public static final RegistryObject<Attribute> RICOCHET_BOUNCES = ATTRIBUTES.register("ricochet_bounces",
            () -> new RangedAttribute("attribute.name.ricochet_bounces", 0.0, 0.0, 100.0).m_22084_(true));
    public static final RegistryObject<Attribute> CHAIN_TARGETS = ATTRIBUTES.register("chain_targets",
            () -> new RangedAttribute("attribute.name.chain_targets", 0.0, 0.0, 100.0).m_22084_(true));
    /**
     * A plain value with a default of 8 and a maximum of 256, not a percent.
     */
    public static final RegistryObject<Attribute> CHAIN_RANGE = ATTRIBUTES.register("chain_range",
            () -> new RangedAttribute("attribute.name.chain_range", 8.0, 0.0, 256.0).m_22084_(true));
    public static final RegistryObject<Attribute> RICOCHET_DAMAGE_MULT = ATTRIBUTES.register("ricochet_damage_mult",
            () -> createPercentAttribute("attribute.name.ricochet_damage_mult", 1.0, 0.0, 100.0));

    // Defense
    public static final RegistryObject<Attribute> GUN_RESISTANCE = ATTRIBUTES.register("gun_resistance",
            () -> createPercentAttribute("attribute.name.gun_resistance", 0.0, -100.0, 100.0));
    /**
     * The defensive group defaults to 0 and allows -100 to 100, so a negative total is possible.
     * onAttributeModify attaches these to every living type rather than to the single type used
     * for the gun stats.
     */
    public static final RegistryObject<Attribute> GUN_CRITICAL_RESISTANCE = ATTRIBUTES.register("gun_critical_resistance",
            () -> createPercentAttribute("attribute.name.gun_critical_resistance", 0.0, -100.0, 100.0));
    public static final RegistryObject<Attribute> HEADSHOT_RESISTANCE = ATTRIBUTES.register("headshot_resistance",
            () -> createPercentAttribute("attribute.name.headshot_resistance", 0.0, -100.0, 100.0));
    public static final RegistryObject<Attribute> TORSO_BULLET_REDUCTION = ATTRIBUTES.register("torso_bullet_reduction",
            () -> createPercentAttribute("attribute.name.torso_bullet_reduction", 0.0, -100.0, 100.0));
    public static final RegistryObject<Attribute> LEGS_BULLET_REDUCTION = ATTRIBUTES.register("legs_bullet_reduction",
            () -> createPercentAttribute("attribute.name.legs_bullet_reduction", 0.0, -100.0, 100.0));
    /**
     * The one defensive chance entry is clamped to 0–1 rather than ±100.
     */
    public static final RegistryObject<Attribute> BULLET_REFLECT_CHANCE = ATTRIBUTES.register("bullet_reflect_chance",
            () -> createPercentAttribute("attribute.name.bullet_reflect_chance", 0.0, 0.0, 1.0));

    // Utility / additional gun styles
    public static final RegistryObject<Attribute> HOMING_TURN_RATE = ATTRIBUTES.register("homing_turn_rate",
            () -> createPercentAttribute("attribute.name.homing_turn_rate", 1.0, 0.0, 100.0));
    /**
     * A plain value defaulting to 2 with a cap of 16. It has no GunStat entry in GENERIC, so
     * generic() never returns it, but onAttributeModify still attaches it.
     */
    public static final RegistryObject<Attribute> PICKUP_RANGE = ATTRIBUTES.register("pickup_range",
            () -> new RangedAttribute("attribute.name.pickup_range", 2.0, 0.0, 16.0).m_22084_(true));
    public static final RegistryObject<Attribute> HOMING_RANGE = ATTRIBUTES.register("homing_range",
            () -> createPercentAttribute("attribute.name.homing_range", 1.0, 0.0, 100.0));
    public static final RegistryObject<Attribute> PROXIMITY_RANGE = ATTRIBUTES.register("proximity_range",
            () -> createPercentAttribute("attribute.name.proximity_range", 1.0, 0.0, 100.0));
    public static final RegistryObject<Attribute> CLUSTER_COUNT = ATTRIBUTES.register("cluster_count",
            () -> new RangedAttribute("attribute.name.cluster_count", 0.0, 0.0, 64.0).m_22084_(true));
    public static final RegistryObject<Attribute> ORDNANCE_BOUNCES = ATTRIBUTES.register("ordnance_bounces",
            () -> new RangedAttribute("attribute.name.ordnance_bounces", 0.0, 0.0, 64.0).m_22084_(true));
    /**
     * The fire-duration and bobbing multipliers are capped at 10 rather than 100, and each may
     * reach 0.
     */
    public static final RegistryObject<Attribute> PREPARE_FIRE_DURATION_MULT = ATTRIBUTES.register("prepare_fire_duration_mult",
            () -> createPercentAttribute("attribute.name.prepare_fire_duration_mult", 1.0, 0.0, 10.0));
    public static final RegistryObject<Attribute> COMPLETE_FIRE_DURATION_MULT = ATTRIBUTES.register("complete_fire_duration_mult",
            () -> createPercentAttribute("attribute.name.complete_fire_duration_mult", 1.0, 0.0, 10.0));
    public static final RegistryObject<Attribute> BOBBING_MULT = ATTRIBUTES.register("bobbing_mult",
            () -> createPercentAttribute("attribute.name.bobbing_mult", 1.0, 0.0, 10.0));
    public static final RegistryObject<Attribute> WALLBANG_CHANCE = ATTRIBUTES.register("wallbang_chance",
            () -> createPercentAttribute("attribute.name.wallbang_chance", 0.0, 0.0, 1.0));
    /**
     * These two are plain values, not percents. The bias is clamped to 0–1 and the scatter to
     * 0–90.
     */
    public static final RegistryObject<Attribute> RICOCHET_ANGLE_BIAS = ATTRIBUTES.register("ricochet_angle_bias",
            () -> new RangedAttribute("attribute.name.ricochet_angle_bias", 0.0, 0.0, 1.0).m_22084_(true));
    public static final RegistryObject<Attribute> RICOCHET_SCATTER = ATTRIBUTES.register("ricochet_scatter",
            () -> new RangedAttribute("attribute.name.ricochet_scatter", 0.0, 0.0, 90.0).m_22084_(true));

    /**
     * Filled once in the static block with one row per WeaponType. Each row holds an entry for
     * every GunStat, so for a non-null type a scoped lookup always finds its row and stat.
     */
    private static final Map<WeaponType, Map<GunStat, RegistryObject<Attribute>>> SCOPED = new EnumMap<>(WeaponType.class);
    /**
     * Holds only the stats put in the static block. A stat left out maps to null, and generic()
     * then returns null.
     */
    private static final Map<GunStat, RegistryObject<Attribute>> GENERIC = new EnumMap<>(GunStat.class);

    static {
        // One attribute per weapon type and stat, registered as "<type>_<stat>"
        for (WeaponType type : WeaponType.values()) {
            // EnumMap keeps each row ordered by GunStat declaration order, which also sets the
            // order in which onAttributeModify adds scoped attributes.
            Map<GunStat, RegistryObject<Attribute>> row = new EnumMap<>(GunStat.class);
            for (GunStat stat : GunStat.values()) {
                // For a type id "a" and a stat id "b", the key is "a_b". DeferredRegister throws
                // on a duplicate name, so no such key may equal a named entry above or another
                // type/stat pair.
                final String key = type.id() + "_" + stat.id();
                // The translation key follows the same pattern as the named entries, so a language
                // file needs one line per type and stat pair.
                final String name = "attribute.name." + key;
                // The lambda captures this iteration's stat and name, so each deferred supplier
                // later builds its own attribute. stat.percent() decides whether the percent
                // factory or a plain RangedAttribute is used.
                row.put(stat, ATTRIBUTES.register(key, () ->
                        stat.percent()
                                ? createPercentAttribute(name, stat.base(), stat.min(), stat.max())
                                : new RangedAttribute(name, stat.base(), stat.min(), stat.max()).m_22084_(true)));
            }
            // The row is complete before it is stored, so no reader ever sees a partial row.
            SCOPED.put(type, row);
        }
        // These entries point at the same RegistryObjects as the fields above, so generic(stat)
        // and, for example, BULLET_DAMAGE.get() yield the same attribute instance.
        GENERIC.put(GunStat.DAMAGE_MULT, BULLET_DAMAGE);
        GENERIC.put(GunStat.DAMAGE_FLAT, BULLET_DAMAGE_FLAT);
        GENERIC.put(GunStat.FIRERATE_MULT, FIRE_RATE_MULT);
        GENERIC.put(GunStat.RELOAD_SPEED, RELOAD_SPEED);
        GENERIC.put(GunStat.ADS_SPEED, ADS_SPEED);
        GENERIC.put(GunStat.DRAW_SPEED, DRAW_SPEED);
        GENERIC.put(GunStat.MAG_SIZE_MULT, MAG_SIZE_MULT);
        GENERIC.put(GunStat.RANGE_MULT, RANGE_MULT);
        GENERIC.put(GunStat.INACCURACY_MULT, INACCURACY_MULT);
        GENERIC.put(GunStat.RECOIL_REDUCTION, RECOIL_REDUCTION);
        GENERIC.put(GunStat.HEADSHOT_MULT, HEADSHOT_MULT);
        GENERIC.put(GunStat.BONUS_BULLETS, BONUS_BULLETS);
        GENERIC.put(GunStat.BONUS_BULLET_CHANCE, BONUS_BULLET_CHANCE);
        GENERIC.put(GunStat.PIERCING, PIERCING);
        GENERIC.put(GunStat.PIERCING_CHANCE, PIERCING_CHANCE);
        GENERIC.put(GunStat.GUN_LIFESTEAL, GUN_LIFESTEAL);
        GENERIC.put(GunStat.FREE_SHOT_CHANCE, FREE_SHOT_CHANCE);
        GENERIC.put(GunStat.AMMO_EFFICIENCY, AMMO_EFFICIENCY);
        GENERIC.put(GunStat.GUN_LOOTING, GUN_LOOTING);
        GENERIC.put(GunStat.ARMOR_PENETRATION, ARMOR_PENETRATION);
        GENERIC.put(GunStat.CRIT_CHANCE, CRIT_CHANCE);
        GENERIC.put(GunStat.CRIT_DAMAGE, CRIT_DAMAGE);
        GENERIC.put(GunStat.RICOCHET_CHANCE, RICOCHET_CHANCE);
        GENERIC.put(GunStat.RICOCHET_BOUNCES, RICOCHET_BOUNCES);
        GENERIC.put(GunStat.CHAIN_TARGETS, CHAIN_TARGETS);
        GENERIC.put(GunStat.CHAIN_RANGE, CHAIN_RANGE);
        GENERIC.put(GunStat.RICOCHET_DAMAGE_MULT, RICOCHET_DAMAGE_MULT);
        GENERIC.put(GunStat.PREPARE_FIRE_DURATION_MULT, PREPARE_FIRE_DURATION_MULT);
        GENERIC.put(GunStat.COMPLETE_FIRE_DURATION_MULT, COMPLETE_FIRE_DURATION_MULT);
        GENERIC.put(GunStat.BOBBING_MULT, BOBBING_MULT);
        GENERIC.put(GunStat.WALLBANG_CHANCE, WALLBANG_CHANCE);
        GENERIC.put(GunStat.RICOCHET_ANGLE_BIAS, RICOCHET_ANGLE_BIAS);
        GENERIC.put(GunStat.RICOCHET_SCATTER, RICOCHET_SCATTER);
        GENERIC.put(GunStat.RECOIL_CLIMB, RECOIL_CLIMB);
        GENERIC.put(GunStat.RECOIL_DRIFT, RECOIL_DRIFT);
        GENERIC.put(GunStat.RECOIL_MAX_PITCH, RECOIL_MAX_PITCH);
        GENERIC.put(GunStat.HOMING_TURN_RATE, HOMING_TURN_RATE);
        GENERIC.put(GunStat.HOMING_RANGE, HOMING_RANGE);
        GENERIC.put(GunStat.PROXIMITY_RANGE, PROXIMITY_RANGE);
        GENERIC.put(GunStat.CLUSTER_COUNT, CLUSTER_COUNT);
        GENERIC.put(GunStat.ORDNANCE_BOUNCES, ORDNANCE_BOUNCES);
    }

    /**
     * Returns null for a stat with no entry in GENERIC. Otherwise it resolves the RegistryObject,
     * which is valid only after registration has run.
     */
    public static @Nullable Attribute generic(@NotNull GunStat stat) {
        RegistryObject<Attribute> attr = GENERIC.get(stat);
        return attr == null ? null : attr.get();
    }

    /**
     * A null type yields null, so callers can pass an unknown weapon type and fall back to
     * generic().
     */
    public static @Nullable Attribute scoped(@Nullable WeaponType type, @NotNull GunStat stat) {
        if (type == null) return null;
        Map<GunStat, RegistryObject<Attribute>> row = SCOPED.get(type);
        if (row == null) return null;
        RegistryObject<Attribute> attr = row.get(stat);
        return attr == null ? null : attr.get();
    }

    /**
     * Each named gun and utility attribute is added straight to EntityType.f_20532_, without first
     * checking whether that type already has it. The defensive ones go through
     * registerForLivingEntities instead.
     */
    public static void onAttributeModify(@NotNull EntityAttributeModificationEvent event) {
        event.add(EntityType.f_20532_, RELOAD_SPEED.get());
        event.add(EntityType.f_20532_, MAG_SIZE_MULT.get());
        event.add(EntityType.f_20532_, RECOIL_REDUCTION.get());
        event.add(EntityType.f_20532_, RECOIL_CLIMB.get());
        event.add(EntityType.f_20532_, RECOIL_DRIFT.get());
        event.add(EntityType.f_20532_, RECOIL_MAX_PITCH.get());
        event.add(EntityType.f_20532_, BULLET_DAMAGE.get());
        event.add(EntityType.f_20532_, BULLET_DAMAGE_FLAT.get());
        event.add(EntityType.f_20532_, HEADSHOT_MULT.get());
        event.add(EntityType.f_20532_, FIRE_RATE_MULT.get());
        event.add(EntityType.f_20532_, BONUS_BULLETS.get());
        event.add(EntityType.f_20532_, BONUS_BULLET_CHANCE.get());
        event.add(EntityType.f_20532_, PIERCING.get());
        event.add(EntityType.f_20532_, PIERCING_CHANCE.get());
        event.add(EntityType.f_20532_, GUN_LIFESTEAL.get());
        event.add(EntityType.f_20532_, FREE_SHOT_CHANCE.get());
        event.add(EntityType.f_20532_, AMMO_EFFICIENCY.get());
        event.add(EntityType.f_20532_, GUN_LOOTING.get());
        event.add(EntityType.f_20532_, ARMOR_PENETRATION.get());
        event.add(EntityType.f_20532_, ADS_SPEED.get());
        event.add(EntityType.f_20532_, DRAW_SPEED.get());
        event.add(EntityType.f_20532_, INACCURACY_MULT.get());
        event.add(EntityType.f_20532_, CRIT_CHANCE.get());
        event.add(EntityType.f_20532_, CRIT_DAMAGE.get());
        event.add(EntityType.f_20532_, RANGE_MULT.get());
        event.add(EntityType.f_20532_, PICKUP_RANGE.get());
        event.add(EntityType.f_20532_, RICOCHET_CHANCE.get());
        event.add(EntityType.f_20532_, RICOCHET_BOUNCES.get());
        event.add(EntityType.f_20532_, CHAIN_TARGETS.get());
        event.add(EntityType.f_20532_, CHAIN_RANGE.get());
        event.add(EntityType.f_20532_, RICOCHET_DAMAGE_MULT.get());
        event.add(EntityType.f_20532_, BOBBING_MULT.get());
        event.add(EntityType.f_20532_, PREPARE_FIRE_DURATION_MULT.get());
        event.add(EntityType.f_20532_, COMPLETE_FIRE_DURATION_MULT.get());
        event.add(EntityType.f_20532_, WALLBANG_CHANCE.get());
        event.add(EntityType.f_20532_, RICOCHET_ANGLE_BIAS.get());
        event.add(EntityType.f_20532_, RICOCHET_SCATTER.get());
        event.add(EntityType.f_20532_, HOMING_TURN_RATE.get());
        event.add(EntityType.f_20532_, HOMING_RANGE.get());
        event.add(EntityType.f_20532_, PROXIMITY_RANGE.get());
        event.add(EntityType.f_20532_, CLUSTER_COUNT.get());
        event.add(EntityType.f_20532_, ORDNANCE_BOUNCES.get());
        // Adds every scoped attribute, which is the number of weapon types times the number of
        // stats, to the same entity type as the named ones.
        for (Map<GunStat, RegistryObject<Attribute>> row : SCOPED.values()) {
            for (RegistryObject<Attribute> attr : row.values()) {
                event.add(EntityType.f_20532_, attr.get());
            }
        }
        // Each call loops over all living types the event offers, so six passes are made over that
        // set.
        registerForLivingEntities(event, GUN_RESISTANCE);
        registerForLivingEntities(event, GUN_CRITICAL_RESISTANCE);
        registerForLivingEntities(event, HEADSHOT_RESISTANCE);
        registerForLivingEntities(event, TORSO_BULLET_REDUCTION);
        registerForLivingEntities(event, LEGS_BULLET_REDUCTION);
        registerForLivingEntities(event, BULLET_REFLECT_CHANCE);
    }

    /**
     * Skips any type that already has the attribute, so a type that gained it elsewhere, or an
     * earlier call, is not added to twice.
     */
    private static void registerForLivingEntities(@NotNull EntityAttributeModificationEvent event,
                                                  @NotNull RegistryObject<Attribute> attribute) {
        for (EntityType<? extends LivingEntity> entityType : event.getTypes()) {
            if (!event.has(entityType, attribute.get())) {
                event.add(entityType, attribute.get());
            }
        }
    }

    /**
     * Runs inside each supplier, so the ModList check happens at registry time, not at class load.
     * When attributeslib is loaded, the ApothicCompat helper builds the attribute; otherwise a
     * plain RangedAttribute is used. Either way the result gets m_22084_(true) and takes the same
     * name, default and range.
     */
    private static Attribute createPercentAttribute(String name, double def, double min, double max) {
        if (ModList.get().isLoaded("attributeslib")) {
            return ApothicCompat.createApothicPercentAttribute(name, def, min, max).m_22084_(true);
        }
        return new RangedAttribute(name, def, min, max).m_22084_(true);
    }

    /**
     * Returns false at once for any id whose m_135827_() is not "pointblankevents". The path then
     * counts as a percent one if it equals a percent stat's id, which covers named entries that
     * share a stat id. It also counts if it ends in "_" plus a percent stat's id, which covers
     * scoped keys such as "a_b" for stat id "b".
     */
    public static boolean isPercentAttribute(@NotNull ResourceLocation id) {
        if (!"pointblankevents".equals(id.m_135827_())) return false;
        String path = id.m_135815_();
        for (GunStat stat : GunStat.values()) {
            // A path that matches a non-percent stat does not end the loop, so a later percent
            // stat whose id also matches can still return true.
            if ((path.equals(stat.id()) || path.endsWith("_" + stat.id())) && stat.percent()) {
                return true;
            }
        }
        // Fallback for named percent entries that no GunStat id matches: the bullet damage entry
        // and the defensive group. Any other path returns false.
        return switch (path) {
            case "bullet_damage", "gun_resistance", "gun_critical_resistance", "headshot_resistance",
                    "torso_bullet_reduction", "legs_bullet_reduction", "bullet_reflect_chance" -> true;
            default -> false;
        };
    }
}

/*
 * Computes gun-hit damage adjustments, random rolls and hit or kill events as static helpers. A
 * caller resolves the shooter, gun and hit position from a DamageSource, then applies the steps it
 * needs: global and category damage, headshot, crit, ricochet, armor penetration, resistance and
 * hit region. It then builds a GunHitEvent or GunKillEvent whose subtype follows the HitRegion.
 * Two weak per-target maps carry data from one call to a later call in the same game tick:
 * recordCriticalImpact pairs with consumeCriticalImpact, and recordHitRegionEffectContext pairs
 * with applyPendingHitRegionEffects. A thread-local flag lets consumeCritRolledFlag report whether
 * the last applyCritIfRolled on that thread landed a crit.
 */
package org.bridatro.pointblankevents.service;

import com.vicmatskiv.pointblank.item.GunItem;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.api.HitRegion;
import org.bridatro.pointblankevents.api.HitRegionClassifier;
import org.bridatro.pointblankevents.api.HitRegionEffect;
import org.bridatro.pointblankevents.api.HitRegionEffectContext;
import org.bridatro.pointblankevents.api.HitRegionRegistry;
import org.bridatro.pointblankevents.events.GunHitEvent;
import org.bridatro.pointblankevents.events.GunKillEvent;
import org.bridatro.pointblankevents.register.GunStat;
import org.bridatro.pointblankevents.register.PBEventAttributes;
import org.bridatro.pointblankevents.register.WeaponType;
import org.bridatro.pointblankevents.util.HitLocationTracker;
import org.bridatro.pointblankevents.util.RicochetContextTracker;

public enum GunDamageService {
    /**
     * No constants are declared, so the enum cannot be instantiated and serves only as a holder
     * for static methods.
     */
    ;

    /**
     * Per-thread flag, written by applyCritIfRolled and read-and-reset by consumeCritRolledFlag;
     * it starts false on each thread.
     */
    private static final ThreadLocal<Boolean> LAST_CRIT_ROLLED = ThreadLocal.withInitial(() -> false);
    /**
     * Weak keys let an entry drop once its target entity is otherwise unreferenced; each target
     * holds at most one crit record, and a newer record overwrites an older one.
     */
    private static final Map<LivingEntity, CriticalImpact> LAST_CRITICAL_IMPACT = new WeakHashMap<>();
    /**
     * Holds at most one pending hit-region context per target; a second record before the matching
     * apply replaces the first.
     */
    private static final Map<LivingEntity, PendingHitRegionEffects> PENDING_HIT_REGION_EFFECTS = new WeakHashMap<>();

    @Nullable
    public static Player resolveShooterPlayer(@NotNull DamageSource source) {
        // Yields null when the source's m_7639_ entity is null or not a Player.
        return source.m_7639_() instanceof Player player ? player : null;
    }

    @Nullable
    public static LivingEntity resolveShooter(@NotNull DamageSource source) {
        // Any LivingEntity matches here, including a Player, unlike resolveShooterPlayer.
        return source.m_7639_() instanceof LivingEntity shooter ? shooter : null;
    }

    @Nullable
    public static ItemStack resolveMainHandGun(@NotNull LivingEntity shooter) {
        ItemStack stack = shooter.m_21205_();
        // Only a stack whose item is a GunItem is returned; any other main-hand item yields null.
        return stack.m_41720_() instanceof GunItem ? stack : null;
    }

    @Nullable
    public static Vec3 resolveHitPosition(LivingEntity shooter, @NotNull DamageSource source) {
        // A position recorded by HitLocationTracker takes precedence over anything derived from
        // the source.
        Vec3 hitPos = HitLocationTracker.peek();
        // Falls back to the m_20182_ position of the direct entity only when that entity differs
        // from the shooter, so a source whose direct entity is the shooter itself yields null
        // rather than the shooter's own position.
        if (hitPos == null && source.m_7640_() != null && source.m_7640_() != shooter) {
            hitPos = source.m_7640_().m_20182_();
        }
        return hitPos;
    }

    @NotNull
    public static GunHitEvent createHitEvent(Player player, LivingEntity target, ItemStack gunUsed, DamageSource source, float damage, boolean isHeadshot) {
        // Defaults are no hit position, distance -1, correlation id -1 and no crit; the region
        // still comes from isHeadshot or from classifying a null position.
        return createHitEvent(player, target, gunUsed, source, damage, isHeadshot, null, -1, -1, false);
    }

    @Nullable
    public static ItemStack resolveGun(@NotNull LivingEntity shooter, @NotNull DamageSource source) {
        // A projectile that records its firing gun wins over the main hand, so the hit is credited
        // to the gun that fired even if the shooter now holds something else.
        if (source.m_7640_() instanceof GunProjectileContext projectile) {
            ItemStack firingGun = projectile.pointblankevents$getFiringGun();
            // The stored stack is used only if m_41619_ is false and its item is a GunItem;
            // otherwise the main-hand lookup decides.
            if (!firingGun.m_41619_() && firingGun.m_41720_() instanceof GunItem) {
                return firingGun;
            }
        }
        return resolveMainHandGun(shooter);
    }

    public static void recordCriticalImpact(@NotNull LivingEntity target, @NotNull DamageSource source, boolean critical) {
        // The direct entity's m_20148_ UUID and the level's m_46467_ tick identify this impact, so
        // consumeCriticalImpact can match it to the same hit.
        Entity direct = source.m_7640_();
        LAST_CRITICAL_IMPACT.put(target, new CriticalImpact(
                direct == null ? null : direct.m_20148_(),
                target.m_9236_().m_46467_(),
                critical
        ));
    }

    public static boolean consumeCriticalImpact(@NotNull LivingEntity target, @NotNull DamageSource source) {
        // The entry is removed before any check, so each record is consumed once even when the
        // checks fail.
        CriticalImpact impact = LAST_CRITICAL_IMPACT.remove(target);
        // A record from an earlier tick is stale and never counts.
        if (impact == null || impact.gameTick() != target.m_9236_().m_46467_()) {
            return false;
        }

        Entity direct = source.m_7640_();
        // Objects.equals treats two null ids as equal, so sources without a direct entity still
        // match each other.
        return impact.critical()
                && Objects.equals(impact.directEntityId(), direct == null ? null : direct.m_20148_());
    }

    @NotNull
    public static GunHitEvent createHitEvent(Player player, LivingEntity target, ItemStack gunUsed, DamageSource source, float damage, boolean isHeadshot, @Nullable Vec3 hitPosition, double distance, int correlationId, boolean critical) {
        // A true isHeadshot forces HEAD without classifying; false leaves the choice to
        // HitRegionClassifier with the possibly null position.
        HitRegion hitRegion = isHeadshot ? HitRegion.HEAD : HitRegionClassifier.classify(target, hitPosition);
        return createHitEvent(player, target, gunUsed, source, damage, hitPosition, distance, correlationId, critical, hitRegion);
    }

    @NotNull
    public static GunHitEvent createHitEvent(Player player, LivingEntity target, ItemStack gunUsed, DamageSource source, float damage, @Nullable Vec3 hitPosition, double distance, int correlationId, boolean critical, @NotNull HitRegion hitRegion) {
        // The switch expression covers every HitRegion constant with no default, so adding a
        // region will not compile until a case is added here and in the matching createKillEvent.
        return switch (hitRegion) {
            case HEAD -> new GunHitEvent.Headshot(player, target, gunUsed, null, source, damage, hitPosition, distance, correlationId, critical);
            case TORSO -> new GunHitEvent.Torsoshot(player, target, gunUsed, null, source, damage, hitPosition, distance, correlationId, critical);
            case LEGS -> new GunHitEvent.Legshot(player, target, gunUsed, null, source, damage, hitPosition, distance, correlationId, critical);
            case UNKNOWN -> new GunHitEvent.Unknown(player, target, gunUsed, null, source, damage, hitPosition, distance, correlationId, critical);
        };
    }

    @NotNull
    public static GunKillEvent createKillEvent(Player player, LivingEntity target, ItemStack gunUsed, DamageSource source, boolean isHeadshot) {
        // Same defaults as the short createHitEvent: null position, -1 distance and -1 correlation
        // id.
        return createKillEvent(player, target, gunUsed, source, isHeadshot, null, -1, -1);
    }

    @NotNull
    public static GunKillEvent createKillEvent(Player player, LivingEntity target, ItemStack gunUsed, DamageSource source, boolean isHeadshot, @Nullable Vec3 hitPosition, double distance, int correlationId) {
        // Delegates with critical set to false.
        return createKillEvent(player, target, gunUsed, source, isHeadshot, hitPosition, distance, correlationId, false);
    }

    @NotNull
    public static GunKillEvent createKillEvent(Player player, LivingEntity target, ItemStack gunUsed, DamageSource source, boolean isHeadshot, @Nullable Vec3 hitPosition, double distance, int correlationId, boolean critical) {
        // Region choice matches createHitEvent: HEAD when isHeadshot is true, otherwise classified
        // from the position.
        HitRegion hitRegion = isHeadshot ? HitRegion.HEAD : HitRegionClassifier.classify(target, hitPosition);
        return createKillEvent(player, target, gunUsed, source, hitPosition, distance, correlationId, critical, hitRegion);
    }

    @NotNull
    public static GunKillEvent createKillEvent(Player player, LivingEntity target, ItemStack gunUsed, DamageSource source, @Nullable Vec3 hitPosition, double distance, int correlationId, boolean critical, @NotNull HitRegion hitRegion) {
        return switch (hitRegion) {
            case HEAD -> new GunKillEvent.Headshot(player, target, gunUsed, source, hitPosition, distance, correlationId, critical);
            case TORSO -> new GunKillEvent.Torsoshot(player, target, gunUsed, source, hitPosition, distance, correlationId, critical);
            case LEGS -> new GunKillEvent.Legshot(player, target, gunUsed, source, hitPosition, distance, correlationId, critical);
            case UNKNOWN -> new GunKillEvent.Unknown(player, target, gunUsed, source, hitPosition, distance, correlationId, critical);
        };
    }

    public static boolean isHeadshot(@NotNull LivingEntity target, @Nullable Vec3 hitPos) {
        // Compares the classified region with HEAD; a caller that already holds the region can
        // test it directly instead of classifying twice.
        return classifyHitRegion(target, hitPos) == HitRegion.HEAD;
    }

    @NotNull
    public static HitRegion classifyHitRegion(@NotNull LivingEntity target, @Nullable Vec3 hitPos) {
        return HitRegionClassifier.classify(target, hitPos);
    }

    public static float applyBulletAndHeadshotMultipliers(@NotNull Player player, @NotNull LivingEntity target,
                                                          @NotNull ItemStack gunUsed, float damage, boolean isHeadshot) {
        // Global damage first, then the gun's category.
        damage = applyGlobalAndCategoryDamage(player, gunUsed, damage);
        // Nothing beyond the global and category steps applies when isHeadshot is false or the
        // player lacks a HEADSHOT_MULT instance.
        if (isHeadshot) {
            AttributeInstance headshotAttr = player.m_21051_(PBEventAttributes.HEADSHOT_MULT.get());
            if (headshotAttr != null) {
                // The attribute value is multiplied by the gun-scoped multiplier from
                // GunStatModifierService.
                float headshotMult = (float) (headshotAttr.m_22135_()
                        * GunStatModifierService.scopedMul(player, gunUsed, GunStat.HEADSHOT_MULT));

                AttributeInstance headshotResistAttr = target.m_21051_(PBEventAttributes.HEADSHOT_RESISTANCE.get());
                if (headshotResistAttr != null) {
                    float resistance = (float) Mth.m_14008_(headshotResistAttr.m_22135_(), 0.0, 1.0);
                    // Resistance shrinks only the bonus above 1: a multiplier of 2.0 with
                    // resistance 0.5 becomes 1 + 1.0 * 0.5 = 1.5, and resistance 1 gives 1.0.
                    headshotMult = 1.0f + (headshotMult - 1.0f) * (1.0f - resistance);
                }

                damage *= headshotMult;
            }
        }
        return damage;
    }

    public static float applyGlobalAndCategoryDamage(@NotNull Player player, @NotNull ItemStack gunUsed, float damage) {
        // The flat bonus is added after the global multiplier, and the category multiplier then
        // scales both. Example: 10 * 1.2 = 12, + 2 = 14, * 1.5 = 21, + 1 category flat = 22.
        damage *= (float) resolveGlobalDamageMult(player);
        damage += (float) resolveGlobalDamageFlat(player);
        return applyCategoryDamage(player, gunUsed, damage);
    }

    private static float applyCategoryDamage(@NotNull Player player, @NotNull ItemStack gunUsed, float damage) {
        // Applies the category multiplier, then the category flat, both in double, and casts back
        // to float.
        return (float) (damage * resolveCategoryDamageMult(player, gunUsed) + resolveCategoryDamageFlat(player, gunUsed));
    }

    public static double resolveGlobalDamageMult(@NotNull Player player) {
        AttributeInstance damageAttr = player.m_21051_(PBEventAttributes.BULLET_DAMAGE.get());
        // A missing attribute instance leaves damage unscaled at 1.0.
        return damageAttr != null ? damageAttr.m_22135_() : 1.0;
    }

    public static double resolveGlobalDamageFlat(@NotNull Player player) {
        AttributeInstance flatDamageAttr = player.m_21051_(PBEventAttributes.BULLET_DAMAGE_FLAT.get());
        // A missing flat attribute adds nothing.
        return flatDamageAttr != null ? flatDamageAttr.m_22135_() : 0.0;
    }

    public static double resolveCategoryDamageMult(@NotNull Player player, @NotNull ItemStack gunUsed) {
        // The scoped attribute depends on the gun's WeaponType; when scoped gives null, the
        // neutral 1.0 is used.
        var attribute = PBEventAttributes.scoped(WeaponType.of(gunUsed), GunStat.DAMAGE_MULT);
        return attribute == null ? 1.0 : resolveAttributeOrDefault(player, attribute, 1.0);
    }

    public static double resolveCategoryDamageFlat(@NotNull Player player, @NotNull ItemStack gunUsed) {
        var attribute = PBEventAttributes.scoped(WeaponType.of(gunUsed), GunStat.DAMAGE_FLAT);
        // A null scoped attribute falls back to the neutral 0.0.
        return attribute == null ? 0.0 : resolveAttributeOrDefault(player, attribute, 0.0);
    }

    private static double resolveAttributeOrDefault(@NotNull Player player, @NotNull net.minecraft.world.entity.ai.attributes.Attribute attribute, double defaultValue) {
        AttributeInstance attr = player.m_21051_(attribute);
        return attr != null ? attr.m_22135_() : defaultValue;
    }

    // Rolls the crit and applies its multiplier. Without a crit policy the chance
    // is capped at 1 and at most one tier applies.
    public static float applyCritIfRolled(@NotNull Player player, @NotNull LivingEntity target,
                                          float damage, @NotNull ItemStack gunUsed) {
        // The flag is reset first so every early return below leaves it false; only a roll that
        // yields at least one tier sets it true.
        LAST_CRIT_ROLLED.set(false);
        // Blacklisted targets skip the roll entirely.
        if (GunMechanicBlacklist.isCritImmuneBlacklisted(target)) return damage;

        AttributeInstance critChanceAttr = player.m_21051_(PBEventAttributes.CRIT_CHANCE.get());
        // Without a CRIT_CHANCE instance no crit is possible.
        if (critChanceAttr == null) return damage;

        // A crit policy lets the chance exceed 1: each whole point is a guaranteed
        // tier and the fractional remainder takes one roll for an extra tier.
        RuleBreakerService.CritPolicy overflow = RuleBreakerService.critPolicy(player, gunUsed);
        // Negative totals are raised to 0, so a large negative gun modifier cannot make the chance
        // negative.
        double rawCritChance = Math.max(0.0,
                critChanceAttr.m_22135_() + GunStatModifierService.scopedAdd(player, gunUsed, GunStat.CRIT_CHANCE));
        double critChance = overflow == null ? Math.min(1.0, rawCritChance) : rawCritChance;
        // With a policy and a chance of 2.3, the floor gives 2 tiers and a roll below 0.3 adds a
        // third. Without a policy the chance is at most 1, so 1.0 gives one tier and its
        // fractional 0 adds nothing.
        int tiers = (int) Math.floor(critChance);
        if (player.m_217043_().m_188500_() < critChance - tiers) tiers++;
        if (overflow == null) {
            // The cap keeps the tier count at one or fewer, whatever the roll returned.
            tiers = Math.min(1, tiers);
        } else {
            // The policy's maxTiers bounds how many tiers can stack.
            tiers = Math.min(overflow.maxTiers(), tiers);
        }
        if (tiers <= 0) return damage;

        AttributeInstance critDamageAttr = player.m_21051_(PBEventAttributes.CRIT_DAMAGE.get());
        // Without a CRIT_DAMAGE instance the base multiplier is 2.0, before the gun's additive
        // modifier is added.
        double critMult = (critDamageAttr != null ? critDamageAttr.m_22135_() : 2.0)
                + GunStatModifierService.scopedAdd(player, gunUsed, GunStat.CRIT_DAMAGE);

        AttributeInstance critResistAttr = target.m_21051_(PBEventAttributes.GUN_CRITICAL_RESISTANCE.get());
        if (critResistAttr != null) {
            float resistance = (float) Mth.m_14008_(critResistAttr.m_22135_(), 0.0, 1.0);
            // Shaped like headshot resistance, only the part above 1 is scaled down, so 2.0 with
            // resistance 0.25 gives 1.75.
            critMult = 1.0 + (critMult - 1.0) * (1.0 - resistance);
        }

        LAST_CRIT_ROLLED.set(true);
        // Exponential stacking compounds the tiers, while linear stacking adds the bonus once per
        // tier. With a multiplier of 2 and 3 tiers this gives 2^3 = 8 versus 1 + 1 * 3 = 4, and
        // with one tier both give the plain multiplier.
        double multiplier = overflow != null && overflow.exponential()
                ? Math.pow(critMult, tiers)
                : 1.0 + (critMult - 1.0) * tiers;
        return damage * (float) multiplier;
    }

    public static boolean consumeCritRolledFlag() {
        // Reads and clears the flag, so a second call without another crit roll returns false.
        boolean rolled = LAST_CRIT_ROLLED.get();
        LAST_CRIT_ROLLED.set(false);
        return rolled;
    }

    public static float applyRicochetContextMultiplier(float damage) {
        // Scales by whatever multiplier RicochetContextTracker currently reports.
        return damage * (float) RicochetContextTracker.getDamageMultiplier();
    }

    public static boolean rollFreeShot(@NotNull Player player, @NotNull ItemStack gunUsed) {
        AttributeInstance freeShotAttr = player.m_21051_(PBEventAttributes.FREE_SHOT_CHANCE.get());
        if (freeShotAttr == null) return false;

        // The base chance plus the gun-scoped additive bonus is passed to Mth.m_14008_ with bounds
        // 0.0 and 1.0.
        float chance = (float) Mth.m_14008_(
                freeShotAttr.m_22135_() + GunStatModifierService.scopedAdd(player, gunUsed, GunStat.FREE_SHOT_CHANCE),
                0.0, 1.0);
        // A zero chance returns false without drawing from m_217043_.
        return chance > 0 && player.m_217043_().m_188501_() < chance;
    }

    public static int resolveLootingBonus(@NotNull Player player, @NotNull ItemStack gunUsed) {
        AttributeInstance lootingAttr = player.m_21051_(PBEventAttributes.GUN_LOOTING.get());
        if (lootingAttr == null) return 0;

        double looting = lootingAttr.m_22135_()
                + GunStatModifierService.scopedAdd(player, gunUsed, GunStat.GUN_LOOTING);
        // A zero or negative total gives no bonus and draws no roll.
        if (looting <= 0.0) return 0;

        int levels = (int) Math.floor(looting);
        double remainder = looting - levels;
        // The fractional part is a chance at one extra level: 1.4 gives 1 level, or 2 when the
        // roll falls below 0.4, while a whole number such as 2.0 never rolls.
        return remainder > 0.0 && player.m_217043_().m_188500_() < remainder ? levels + 1 : levels;
    }

    public static float resolveLifestealAmount(@NotNull Player player, @NotNull ItemStack gunUsed, float damage) {
        AttributeInstance lifestealAttr = player.m_21051_(PBEventAttributes.GUN_LIFESTEAL.get());
        if (lifestealAttr == null) return 0.0F;

        double lifestealValue = lifestealAttr.m_22135_()
                + GunStatModifierService.scopedAdd(player, gunUsed, GunStat.GUN_LIFESTEAL);
        // A non-positive total returns 0 rather than a negative amount.
        if (lifestealValue <= 0.0) return 0.0F;

        // The value is a fraction of the damage: 0.1 with 20 damage gives 2.0.
        return damage * (float) lifestealValue;
    }

    public static float applyArmorPenetrationToPreArmorDamage(@NotNull Player player, @NotNull LivingEntity target,
                                                              @NotNull DamageSource source, @NotNull ItemStack gunUsed,
                                                              float preArmorDamage) {
        // Damage that is not positive, or a source carrying the DamageTypeTags.f_268490_ tag, is
        // returned unchanged.
        if (preArmorDamage <= 0.0F || source.m_269533_(DamageTypeTags.f_268490_)) {
            return preArmorDamage;
        }

        float armorPenetration = resolveArmorPenetration(player, gunUsed);
        if (armorPenetration <= 0.0F) {
            return preArmorDamage;
        }

        // The target's m_21230_ value is the armor that is reduced below and then inverted
        // against.
        float armor = target.m_21230_();
        if (armor <= 0.0F) {
            return preArmorDamage;
        }

        float armorToughness = (float) target.m_21133_(Attributes.f_22285_);
        // Penetration removes that fraction of the armor: 0.25 against 20 armor leaves 15.
        float reducedArmor = armor * (1.0F - armorPenetration);
        // This is the damage the hit should deal after the reduced armor, per
        // CombatRules.m_19272_.
        float desiredPostArmorDamage = CombatRules.m_19272_(preArmorDamage, reducedArmor, armorToughness);
        // Converts back to a pre-armor value that m_19272_ with the full armor turns into about
        // the same result, so the returned number lands on the penetrated damage after an
        // unreduced armor step.
        return invertArmorAbsorb(desiredPostArmorDamage, armor, armorToughness, preArmorDamage);
    }

    private static float resolveArmorPenetration(@NotNull Player player, @NotNull ItemStack gunUsed) {
        AttributeInstance armorPenAttr = player.m_21051_(PBEventAttributes.ARMOR_PENETRATION.get());
        if (armorPenAttr == null) {
            return 0.0F;
        }

        // The attribute total plus the gun-scoped bonus goes to GunStatModifierService.asReadSite
        // with the stat, and its result is used as the penetration fraction.
        return (float) GunStatModifierService.asReadSite(
                player,
                gunUsed,
                GunStat.ARMOR_PENETRATION,
                armorPenAttr.m_22135_() + GunStatModifierService.scopedAdd(player, gunUsed, GunStat.ARMOR_PENETRATION)
        );
    }

    // Finds by bisection the pre-armor damage that full armor reduces to the target value.
    private static float invertArmorAbsorb(float targetPostArmorDamage, float armor, float armorToughness, float startDamageGuess) {
        // There is nothing to invert for a non-positive target or zero armor, so the target is
        // returned as is.
        if (targetPostArmorDamage <= 0.0F || armor <= 0.0F) {
            return targetPostArmorDamage;
        }

        // The low bound starts at the target value, and the high bound at the larger of the guess
        // and the target.
        float low = targetPostArmorDamage;
        float high = Math.max(startDamageGuess, low);

        // High is doubled at most 8 times, up to 256 times its start, until m_19272_ at high
        // reaches the target, so the bracket holds the answer if m_19272_ grows with damage.
        for (int i = 0; i < 8 && CombatRules.m_19272_(high, armor, armorToughness) < targetPostArmorDamage; i++) {
            high *= 2.0F;
        }

        // Twenty-four halvings shrink the bracket to 1/16,777,216 of its width, about the
        // precision of a float.
        for (int i = 0; i < 24; i++) {
            float mid = (low + high) * 0.5F;
            float absorbed = CombatRules.m_19272_(mid, armor, armorToughness);
            // A result below the target moves low up, and one at or above it moves high down.
            if (absorbed < targetPostArmorDamage) {
                low = mid;
            } else {
                high = mid;
            }
        }

        // Returns the upper bound, whose m_19272_ result stays at or above the target whenever the
        // initial bracket held, so the penetrated damage is not undershot.
        return high;
    }

    /**
     * gameTick ties a record to the tick it was made in, and directEntityId is null when the
     * source had no direct entity.
     */
    private record CriticalImpact(@Nullable UUID directEntityId, long gameTick, boolean critical) { }

    /**
     * The stored source is compared by identity in applyPendingHitRegionEffects.
     */
    private record PendingHitRegionEffects(HitRegion hitRegion, DamageSource source, HitRegionEffectContext context,
                                           long gameTick) { }

    public static float applyGunResistance(@NotNull LivingEntity target, float damage) {
        AttributeInstance resistanceAttr = target.m_21051_(PBEventAttributes.GUN_RESISTANCE.get());
        if (resistanceAttr == null) return damage;

        // After Mth.m_14008_ with bounds -100 and 1, a negative resistance amplifies the damage:
        // -0.5 gives 1.5 times the damage, and 1 gives 0.
        float resistance = (float) Mth.m_14008_(resistanceAttr.m_22135_(), -100.0, 1.0);
        return damage * (1.0f - resistance);
    }

    public static float applyHitRegionDamage(@NotNull LivingEntity target, float damage, @NotNull HitRegion hitRegion) {
        // The registry multiplier is keyed by the target's m_6095_ value and the region.
        float baseMultiplier = (float) HitRegionRegistry.damageMultiplier(target.m_6095_(), hitRegion);
        AttributeInstance reductionAttribute = switch (hitRegion) {
            case LEGS -> target.m_21051_(PBEventAttributes.LEGS_BULLET_REDUCTION.get());
            case TORSO -> target.m_21051_(PBEventAttributes.TORSO_BULLET_REDUCTION.get());
            // HEAD and UNKNOWN have no reduction attribute and use the base multiplier alone.
            default -> null;
        };
        if (reductionAttribute == null) {
            return damage * baseMultiplier;
        }
        float reduction = (float) Mth.m_14008_(reductionAttribute.m_22135_(), -100.0, 1.0);
        // Example: base 0.8 with reduction 0.25 gives 0.8 * 0.75 = 0.6 of the damage; a negative
        // reduction raises it instead.
        return damage * baseMultiplier * (1.0f - reduction);
    }

    public static void applyHitRegionEffects(@NotNull LivingEntity target, @NotNull HitRegion hitRegion) {
        // The default context has a null source, zero damages, distance -1 and no crit, plus the
        // target's current m_21223_ and m_21233_ values.
        applyHitRegionEffects(target, hitRegion, new HitRegionEffectContext(null, 0.0, 0.0, 0.0, -1.0, false, target.m_21223_(), target.m_21233_()));
    }

    public static void applyHitRegionEffects(@NotNull LivingEntity target, @NotNull HitRegion hitRegion, @NotNull HitRegionEffectContext context) {
        // Every effect registered for this entity type and region gets tryApply with the same
        // context.
        for (HitRegionEffect effect : HitRegionRegistry.effects(target.m_6095_(), hitRegion)) {
            effect.tryApply(target, context);
        }
    }

    public static void recordHitRegionEffectContext(@NotNull LivingEntity target, @NotNull HitRegion hitRegion,
                                                    @NotNull DamageSource source, double rawDamage,
                                                    double preMitigationDamage, double distance, boolean critical) {
        // With no effects for the region, any older pending entry is dropped so that a later apply
        // cannot fire stale effects.
        if (HitRegionRegistry.effects(target.m_6095_(), hitRegion).isEmpty()) {
            PENDING_HIT_REGION_EFFECTS.remove(target);
            return;
        }

        // Damages are floored at 0, and post-mitigation damage starts at 0.0 until
        // applyPendingHitRegionEffects supplies it. Health values are captured at record time.
        PENDING_HIT_REGION_EFFECTS.put(target, new PendingHitRegionEffects(
                hitRegion,
                source,
                new HitRegionEffectContext(
                        source,
                        Math.max(0.0, rawDamage),
                        Math.max(0.0, preMitigationDamage),
                        0.0,
                        distance,
                        critical,
                        target.m_21223_(),
                        target.m_21233_()
                ),
                target.m_9236_().m_46467_()
        ));
    }

    public static void applyPendingHitRegionEffects(@NotNull LivingEntity target, @NotNull DamageSource source,
                                                    double postMitigationDamage) {
        // The entry is removed up front, so it is used at most once even when it does not match.
        PendingHitRegionEffects pending = PENDING_HIT_REGION_EFFECTS.remove(target);
        // Only the same DamageSource instance in the same game tick counts; a different source
        // object, even an equal one, or a later tick discards the entry.
        if (pending == null || pending.source != source || pending.gameTick != target.m_9236_().m_46467_()) {
            return;
        }

        // The stored context is reused with the post-mitigation damage passed in by this call.
        applyHitRegionEffects(target, pending.hitRegion,
                pending.context.withPostMitigationDamage(postMitigationDamage));
    }
}

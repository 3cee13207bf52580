/*
 * Works out ricochets for physical projectiles in two stages. At fire time, configure merges the
 * player's attributes with scoped gun-stat modifiers and global tuning into clamped values and a
 * seed, and stores them on the projectile's bounce data. On a block hit, resolve reads that data
 * back, falling back to global tuning when the projectile was never configured. It then decides
 * whether the hit bounces and returns the new position and velocity, or null.
 */
package org.bridatro.pointblankevents.service;

import com.vicmatskiv.pointblank.entity.SlowProjectile;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.config.PBEventsCombatTuning;
import org.bridatro.pointblankevents.register.GunStat;
import org.bridatro.pointblankevents.register.PBEventAttributes;

public enum PhysicalProjectileBounceService {
    /**
     * With no constants, the enum only holds static methods and can never be instantiated.
     */
    ;

    /**
     * Squared-length threshold below which a velocity or direction counts as zero and cannot be
     * normalized.
     */
    private static final double MIN_VECTOR_LENGTH_SQR = 1.0E-6D;
    /**
     * A SplitMix64 golden-ratio step, used to derive independent per-bounce seeds from the shot seed.
     */
    private static final long BOUNCE_SEED_STEP = 0x9E3779B97F4A7C15L;

    public static void configure(@Nullable Object projectile,
                                 @NotNull LivingEntity shooter,
                                 @NotNull ItemStack gunStack) {
        // Projectiles without bounce data and shots from non-players are left unconfigured, so
        // resolve later uses the global tuning fallbacks for them.
        if (!(projectile instanceof PhysicalProjectileBounceData bounceData) || !(shooter instanceof Player player)) {
            return;
        }

        boolean ricochetEnabled = PBEventsCombatTuning.physicalProjectileRicochetEnabled();
        boolean blacklistedByGun = ricochetEnabled && GunMechanicBlacklist.isRicochetBlacklisted(gunStack);

        // These stay 0 when ricochet is disabled or the gun is blacklisted, so resolve can then
        // only produce slime bounces.
        float bounceChance = 0.0F;
        int maxBounces = 0;
        if (ricochetEnabled && !blacklistedByGun) {
            // Attribute plus an additive gun stat, clamped to 0..1; for example 0.3 + 0.9 = 1.2
            // clamps to 1.0.
            double chance = readAttribute(player, PBEventAttributes.RICOCHET_CHANCE)
                    + GunStatModifierService.scopedAdd(player, gunStack, GunStat.RICOCHET_CHANCE);
            chance = Mth.m_14008_(chance, 0.0D, 1.0D);
            bounceChance = (float) chance;
            // The sum is floored, then clamped to 0..configured max; 2.7 gives 2, and -0.5 floors
            // to -1, which clamps to 0.
            maxBounces = Mth.m_14045_(
                    (int) Math.floor(readAttribute(player, PBEventAttributes.RICOCHET_BOUNCES)
                            + GunStatModifierService.scopedAdd(player, gunStack, GunStat.RICOCHET_BOUNCES)),
                    0,
                    PBEventsCombatTuning.physicalProjectileMaxBounces());
        }
        // Angle bias and scatter are computed even when ricochet is off, because slime bounces
        // still use them.
        double angleBias = Mth.m_14008_(
                readAttribute(player, PBEventAttributes.RICOCHET_ANGLE_BIAS)
                        + GunStatModifierService.scopedAdd(player, gunStack, GunStat.RICOCHET_ANGLE_BIAS),
                0.0D,
                1.0D);
        double scatterDegrees = Mth.m_14008_(
                readAttribute(player, PBEventAttributes.RICOCHET_SCATTER)
                        + GunStatModifierService.scopedAdd(player, gunStack, GunStat.RICOCHET_SCATTER),
                0.0D,
                PBEventsCombatTuning.ricochetMaxScatterDegrees());
        // Unlike the other stats, the gun stat scales the attribute here; for example 1.2 × 1.5 =
        // 1.8, clamped to the tuning maximum.
        double damageMultiplier = Mth.m_14008_(
                readAttribute(player, PBEventAttributes.RICOCHET_DAMAGE_MULT)
                        * GunStatModifierService.scopedMul(player, gunStack, GunStat.RICOCHET_DAMAGE_MULT),
                0.0D,
                PBEventsCombatTuning.ricochetMaxDamageMultiplier());

        // Slime bouncing follows the environment-interaction toggles rather than attributes or gun stats.
        boolean slimeBounceAllowed = ricochetEnabled
                && PBEventsCombatTuning.envInteractionEnabled()
                && PBEventsCombatTuning.envBounceSlime()
                && PBEventsCombatTuning.physicalProjectileSlimeBounceEnabled()
                && !GunMechanicBlacklist.isEnvironmentInteractionBlacklisted(gunStack);

        // Mixing in both halves of the entity UUID, the low half rotated by 29 bits, gives each
        // projectile from the same request its own seed.
        long randomSeed = GunShotContextTracker.currentRequestSeed();
        if (projectile instanceof Entity entity) {
            randomSeed ^= entity.m_20148_().getMostSignificantBits();
            randomSeed ^= Long.rotateLeft(entity.m_20148_().getLeastSignificantBits(), 29);
        }

        bounceData.pointblankevents$configureBounce(
                bounceChance,
                maxBounces,
                angleBias,
                scatterDegrees,
                damageMultiplier,
                PBEventsCombatTuning.physicalProjectileMaxSegments(),
                slimeBounceAllowed,
                randomSeed);
    }

    /**
     * Checks run in order: segment cap, eligibility, chance roll, speed, direction. Any failure
     * returns null before recordBounce, so a failed attempt changes no state.
     */
    @Nullable
    public static Bounce resolve(@NotNull SlowProjectile projectile,
                                 @NotNull PhysicalProjectileBounceData bounceData,
                                 @NotNull BlockHitResult blockHitResult) {
        boolean ricochetEnabled = PBEventsCombatTuning.physicalProjectileRicochetEnabled();
        // An unconfigured projectile uses the global segment cap, or 0 when ricochet is disabled,
        // which stops every bounce at the next check.
        int maxSegments = bounceData.pointblankevents$isBounceConfigured()
                ? bounceData.pointblankevents$getMaxBounceSegments()
                : ricochetEnabled ? PBEventsCombatTuning.physicalProjectileMaxSegments() : 0;
        if (bounceData.pointblankevents$getBounceCount() >= maxSegments) {
            return null;
        }

        // A slime bounce ignores the ricochet chance and the remaining ricochet bounces.
        boolean slimeBounceAllowed = bounceData.pointblankevents$isBounceConfigured()
                ? bounceData.pointblankevents$isSlimeBounceAllowed()
                : ricochetEnabled
                && PBEventsCombatTuning.envInteractionEnabled()
                && PBEventsCombatTuning.envBounceSlime()
                && PBEventsCombatTuning.physicalProjectileSlimeBounceEnabled();
        boolean slimeBounce = slimeBounceAllowed
                && projectile.m_9236_().m_8055_(blockHitResult.m_82425_()).m_60713_(Blocks.f_50374_);

        // A non-slime bounce needs at least one remaining bounce and a positive chance.
        if (!slimeBounce
                && (bounceData.pointblankevents$getRemainingBounces() <= 0
                || bounceData.pointblankevents$getBounceChance() <= 0.0F)) {
            return null;
        }

        // Offsetting the seed by the step times (count + 1) gives each bounce index its own
        // reproducible stream; the first bounce uses seed + step, with long overflow wrapping.
        RandomSource random = RandomSource.m_216335_(
                bounceData.pointblankevents$getBounceRandomSeed()
                        + BOUNCE_SEED_STEP * (bounceData.pointblankevents$getBounceCount() + 1L));
        // The roll fails only when the float exceeds the chance; with chance 0.25, a draw of 0.6
        // returns null.
        if (!slimeBounce && random.m_188501_() > bounceData.pointblankevents$getBounceChance()) {
            return null;
        }

        Vec3 velocity = projectile.m_20184_();
        double speed = velocity.m_82553_();
        if (speed * speed < MIN_VECTOR_LENGTH_SQR) {
            return null;
        }

        Vec3 incoming = velocity.m_82490_(1.0D / speed);
        // Unit normal of the block face that was hit.
        Vec3 normal = Vec3.m_82528_(blockHitResult.m_82434_().m_122436_()).m_82541_();
        // Mirrors the direction about the face: r = d − 2(d·n)n. For example, d = (0.707, −0.707,
        // 0) on an upward face gives (0.707, 0.707, 0).
        Vec3 reflected = incoming.m_82546_(normal.m_82490_(2.0D * incoming.m_82526_(normal)));
        // Angle bias pushes the exit along the normal; a bias of 0.5 turns (0.707, 0.707, 0) into
        // (0.707, 1.207, 0), a steeper exit once normalized.
        reflected = reflected.m_82549_(normal.m_82490_(bounceData.pointblankevents$getBounceAngleBias()));

        double scatterDegrees = bounceData.pointblankevents$getBounceScatterDegrees();
        if (scatterDegrees > 0.0D) {
            // The cross product is degenerate when the reflection runs along the normal, so the
            // world up axis and then the x axis are tried instead.
            Vec3 side = reflected.m_82537_(normal).m_82541_();
            if (side.m_82556_() < MIN_VECTOR_LENGTH_SQR) {
                side = reflected.m_82537_(new Vec3(0.0D, 1.0D, 0.0D)).m_82541_();
            }
            if (side.m_82556_() < MIN_VECTOR_LENGTH_SQR) {
                side = reflected.m_82537_(new Vec3(1.0D, 0.0D, 0.0D)).m_82541_();
            }

            Vec3 sidePlane = reflected.m_82537_(side).m_82541_();
            double circumferenceAngle = random.m_188500_() * Math.PI * 2.0D;
            // Offsets the direction in a random direction around it by up to tan(scatter); 10
            // degrees allows about 0.176.
            double scatterRadius = Math.tan(Math.toRadians(scatterDegrees)) * random.m_188500_();
            reflected = reflected.m_82549_(side.m_82490_(Math.cos(circumferenceAngle) * scatterRadius));
            reflected = reflected.m_82549_(sidePlane.m_82490_(Math.sin(circumferenceAngle) * scatterRadius));
        }

        // Only the direction is kept here; the original speed is reapplied when the Bounce is
        // built.
        reflected = reflected.m_82541_();
        if (reflected.m_82556_() < MIN_VECTOR_LENGTH_SQR) {
            return null;
        }

        bounceData.pointblankevents$recordBounce(!slimeBounce);
        // The new origin sits 0.05 along the exit direction from the hit point, just off the
        // surface.
        Vec3 bounceOrigin = blockHitResult.m_82450_().m_82549_(reflected.m_82490_(0.05D));
        return new Bounce(bounceOrigin, reflected.m_82490_(speed), slimeBounce);
    }

    private static double readAttribute(@NotNull Player player,
                                        @NotNull RegistryObject<Attribute> attribute) {
        AttributeInstance inst = player.m_21051_(attribute.get());
        // Uses the attribute's default value when the player has no instance of it.
        return inst != null ? inst.m_22135_() : attribute.get().m_22082_();
    }

    /**
     * Velocity keeps the incoming speed; slimeBounce reports whether the bounce came from the
     * slime path.
     */
    public record Bounce(Vec3 position, Vec3 velocity, boolean slimeBounce) {
    }
}

package org.bridatro.pointblankevents.service;

import com.vicmatskiv.pointblank.entity.GenericThrowableProjectile;
import com.vicmatskiv.pointblank.entity.SlowProjectile;
import com.vicmatskiv.pointblank.item.ExplosionProvider;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.fml.ModList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.compat.PowderedUpCompat;
import org.bridatro.pointblankevents.config.PBEventsCombatTuning;
import org.bridatro.pointblankevents.register.PBEventOrdnance;

public enum ShootableProjectileService {
    ;

    public static final String DETONATED_TAG = "pbevents_shot_detonated";
    public static final String AOE_MULTIPLIER_TAG = "pbevents_shot_aoe_multiplier";
    public static final String DAMAGE_MULTIPLIER_TAG = "pbevents_shot_damage_multiplier";

    public static boolean isShootableExplosive(@NotNull Entity entity) {
        if (entity instanceof SlowProjectile bullet) {
            return bullet.hurtingItem instanceof ExplosionProvider provider && provider.getExplosion() != null;
        }
        if (entity instanceof GenericThrowableProjectile throwable) {
            return !throwable.getItem().m_41619_()
                    && throwable.getItem().m_41720_() instanceof ExplosionProvider provider
                    && provider.getExplosion() != null;
        }
        // Otherwise fall back to PowderedUp ordnance detection.
        return isPowderedUpExplosive(entity);
    }

    public static boolean shoot(@NotNull Entity entity) {
        return shoot(entity, null);
    }

    /**
     * Whether {@code entity} is classified as shootable ordnance at all — per the datapack set
     * when present (on AND off), else the config toggle and the built-in detection. Mirrors the
     * dispatch {@link #shoot(Entity, Entity)} applies, without performing the hit/detonation.
     */
    public static boolean isShootableTarget(@NotNull Entity entity) {
        PBEventOrdnance.Shootable shootable = org.bridatro.pointblankevents.service.OrdnanceService.shootable(entity);
        if (shootable != null) return shootable.enabled();
        return org.bridatro.pointblankevents.service.SyncedGameplayConfig.shootGrenadeEnabled()
                && isShootableExplosive(entity);
    }

    public static boolean shoot(@NotNull Entity entity, @Nullable Entity shooter) {
        // The per-entity datapack set, when present, is authoritative — it short-circuits both the
        // global shoot-grenade toggle and the built-in PowderedUp/vanilla detection.
        PBEventOrdnance.Shootable shootable = org.bridatro.pointblankevents.service.OrdnanceService.shootable(entity);
        if (shootable != null) {
            if (!shootable.enabled()) return false;
        } else {
            if (!PBEventsCombatTuning.shootGrenadeEnabled() || !isShootableExplosive(entity)) return false;
        }

        var persistentData = entity.getPersistentData();
        // An entity that is already flagged returns true without acting again, so repeated hits
        // cannot detonate it twice.
        if (entity.m_213877_() || persistentData.m_128471_(DETONATED_TAG)) return true;

        // The flag is set before any explosion or discard, so hits arriving during the detonation
        // see it.
        persistentData.m_128379_(DETONATED_TAG, true);
        // The per-entity detonate flag, when present, overrides the global shoot-grenade-detonate
        // toggle (so it can detonate/defuse independently); absent, the global config governs.
        boolean detonate = shootable != null
                ? shootable.detonate()
                : PBEventsCombatTuning.shootGrenadeDetonate();
        if (!detonate) {
            entity.m_146870_();
            // Defusing still counts as handled, so it returns true.
            return true;
        }
        // Both bonuses come from combat tuning; the datapack entry contributes a per-entity
        // bonus, applied on top.
        double damageMultiplier = bonusMultiplier(PBEventsCombatTuning.shootGrenadeDamageBonusPercent())
                * (1.0D + (shootable == null ? 0.0D : shootable.damageBonus()));
        double areaMultiplier = bonusMultiplier(PBEventsCombatTuning.shootGrenadeAoeBonusPercent())
                * (1.0D + (shootable == null ? 0.0D : shootable.aoeBonus()));

        // PowderedUp ordnance explodes through its own compat path.
        if (isPowderedUpExplosive(entity)) {
            PowderedUpCompat.explode(entity, (float) damageMultiplier, (float) areaMultiplier, shooter);
            return true;
        }

        // These must be written before explodeProjectile so that areaMultiplier() and
        // damageMultiplier() can find them during the blast. The PowderedUp path above passes the
        // values directly instead.
        persistentData.m_128347_(AOE_MULTIPLIER_TAG, areaMultiplier);
        persistentData.m_128347_(DAMAGE_MULTIPLIER_TAG, damageMultiplier);
        if (entity instanceof SlowProjectile bullet) {
            bullet.hurtingItem.explodeProjectile(bullet);
            bullet.m_146870_();
        } else if (entity instanceof GenericThrowableProjectile throwable) {
            throwable.doDiscard();
        }
        return true;
    }

    private static boolean isPowderedUpExplosive(@NotNull Entity entity) {
        // Only query the optional powderedup classes when that mod is loaded.
        return ModList.get().isLoaded("powderedup")
                && org.bridatro.pointblankevents.compat.PowderedUpCompat.isShootableExplosive(entity);
    }

    public static float areaMultiplier(@NotNull Entity source) {
        return storedMultiplier(source, AOE_MULTIPLIER_TAG);
    }

    /** Shot-bonus damage multiplier stored on a detonated projectile, or 1 when there is none. */
    public static float damageMultiplier(@NotNull Entity source) {
        return storedMultiplier(source, DAMAGE_MULTIPLIER_TAG);
    }

    private static float storedMultiplier(@NotNull Entity source, @NotNull String tag) {
        var persistentData = source.getPersistentData();
        // DETONATED_TAG is also required, so a multiplier tag without the flag reads as 1.
        // Negative stored values are raised to 0.
        return persistentData.m_128471_(DETONATED_TAG) && persistentData.m_128441_(tag)
                ? Math.max(0.0F, persistentData.m_128457_(tag))
                : 1.0F;
    }

    private static double bonusMultiplier(double bonusPercent) {
        // Examples: 25 gives 1.25, 0 gives 1, and -100 gives 0.
        return 1.0D + bonusPercent / 100.0D;
    }
}

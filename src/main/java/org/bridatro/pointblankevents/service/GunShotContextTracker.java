/*
 * Keeps one mutable record per thread for the shot being fired. begin opens it, the record and
 * mark methods add hits, kills, damage and magazine facts to it, and finish removes it and returns
 * an immutable Snapshot. The current-value accessors return fallbacks (-1, 0, false or null) when
 * no shot is open, and every recording call then does nothing. Magazine facts reach a projectile
 * in either call order: attachProjectile pushes facts already recorded, and recordShotContext
 * pushes to a projectile already attached. All calls for one shot must run on the same thread,
 * because the state lives in a ThreadLocal.
 */
package org.bridatro.pointblankevents.service;

import com.vicmatskiv.pointblank.item.FireModeInstance;

import java.util.UUID;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.events.GunShotResolvedEvent;
import org.bridatro.pointblankevents.register.PBEventCombatRules;

/**
 * Carries one shot's context on the firing thread, from {@link #begin} until
 * {@link #finish}, and hands its per-shot facts to an attached projectile.
 */
public enum GunShotContextTracker {
    ;

    /**
     * Holds at most one shot per thread, so calling begin again before finish replaces the open
     * shot and its counts are lost.
     */
    private static final ThreadLocal<MutableShot> CURRENT = new ThreadLocal<>();

    public static void begin(@NotNull ItemStack gun, @Nullable FireModeInstance fireMode,
            @Nullable UUID stateId, int slotIndex, int correlationId, boolean aiming,
            long requestSeed, boolean projectile) {
        CURRENT.set(new MutableShot(gun, fireMode, stateId, slotIndex, correlationId, aiming,
                requestSeed, projectile));
    }

    @Nullable
    public static Snapshot finish() {
        MutableShot shot = CURRENT.get();
        // The slot is cleared before the snapshot is built, so a second finish returns null and
        // later record calls do nothing until the next begin.
        CURRENT.remove();
        return shot == null ? null : shot.snapshot();
    }

    public static int currentCorrelationId() {
        MutableShot shot = CURRENT.get();
        // -1 means no shot is open on this thread.
        return shot == null ? -1 : shot.correlationId;
    }

    public static long currentRequestSeed() {
        MutableShot shot = CURRENT.get();
        // 0 means no shot is open, so it cannot be told apart from a shot begun with a seed of 0.
        return shot == null ? 0L : shot.requestSeed;
    }

    public static boolean currentAiming() {
        MutableShot shot = CURRENT.get();
        return shot != null && shot.aiming;
    }

    @Nullable
    public static ItemStack currentGun() {
        MutableShot shot = CURRENT.get();
        return shot == null ? null : shot.gun;
    }

    public static void markFired() {
        MutableShot shot = CURRENT.get();
        if (shot != null) {
            shot.fired = true;
        }
    }

    public static void attachProjectile(@Nullable Object projectile) {
        MutableShot shot = CURRENT.get();
        // An object that does not implement GunProjectileContext is neither stored nor given any
        // facts.
        if (shot != null && projectile instanceof GunProjectileContext) {
            shot.projectileContext = projectile;
            // magazineId stays at its default of 0 until recordShotContext runs, so nothing is
            // pushed yet; recordShotContext pushes the facts to this projectile later.
            if (shot.magazineId > 0L) {
                ((GunProjectileContext) projectile).pointblankevents$setShotContext(
                        shot.magazineId, shot.shotIndex, shot.repeatIndex, shot.ammoBefore,
                        shot.ammoAfter);
            }
        }
    }

    /**
     * Copies per-shot magazine facts into the current context and, when one is
     * attached, into the projectile.
     */
    public static void recordShotContext(long magazineId, int shotIndex, int repeatIndex,
            int ammoBefore, int ammoAfter) {
        MutableShot shot = CURRENT.get();
        if (shot == null) {
            return;
        }
        shot.magazineId = magazineId;
        shot.shotIndex = shotIndex;
        shot.repeatIndex = repeatIndex;
        shot.ammoBefore = ammoBefore;
        shot.ammoAfter = ammoAfter;
        // Only a projectile that was attached earlier receives the new values here; a projectile
        // attached afterwards gets them from attachProjectile.
        if (shot.projectileContext instanceof GunProjectileContext context) {
            context.pointblankevents$setShotContext(magazineId, shotIndex, repeatIndex,
                    ammoBefore, ammoAfter);
        }
    }

    @Nullable
    public static PBEventCombatRules.ShotContext currentShotContext() {
        MutableShot shot = CURRENT.get();
        // Returns null until a positive magazine id has been recorded, so an id of 0 or a negative
        // id yields no context even after recordShotContext.
        return shot == null || shot.magazineId <= 0L ? null
                : new PBEventCombatRules.ShotContext(shot.magazineId, shot.shotIndex,
                shot.repeatIndex, shot.ammoBefore, shot.ammoAfter);
    }

    public static void recordHit(boolean headshot, boolean critical, float damage) {
        MutableShot shot = CURRENT.get();
        if (shot == null) {
            return;
        }
        shot.hitCount++;
        if (headshot) {
            shot.headshotCount++;
        }
        if (critical) {
            shot.criticalCount++;
        }
        // Negative damage is clamped to zero, so hits of 5 and -3 add up to a total of 5.
        shot.totalDamage += Math.max(0.0F, damage);
    }

    public static void recordKill() {
        MutableShot shot = CURRENT.get();
        if (shot != null) {
            shot.killCount++;
        }
    }

    public record Snapshot(ItemStack gun, @Nullable FireModeInstance fireMode,
            @Nullable UUID stateId, int slotIndex, int correlationId, boolean aiming,
            long requestSeed, boolean projectile, boolean fired, int hitCount, int headshotCount,
            int criticalCount, int killCount, float totalDamage, long magazineId, int shotIndex,
            int repeatIndex, int ammoBefore, int ammoAfter) {
        public GunShotResolvedEvent.Outcome outcome() {
            // A projectile shot always reports PROJECTILE_LAUNCHED, whatever hits were counted;
            // only a hitscan shot is classed as HIT or MISS.
            if (projectile) {
                return GunShotResolvedEvent.Outcome.PROJECTILE_LAUNCHED;
            }
            return hitCount > 0 ? GunShotResolvedEvent.Outcome.HIT : GunShotResolvedEvent.Outcome.MISS;
        }

        @Nullable
        public FireModeInstance fireMode() {
            return fireMode;
        }

        @Nullable
        public UUID stateId() {
            return stateId;
        }
    }

    private static final class MutableShot {
        private final ItemStack gun;
        @Nullable
        private final FireModeInstance fireMode;
        @Nullable
        private final UUID stateId;
        private final int slotIndex;
        private final int correlationId;
        private final boolean aiming;
        private final long requestSeed;
        private final boolean projectile;
        /**
         * Set only by markFired; the snapshot carries it, but outcome does not read it.
         */
        private boolean fired;
        private int hitCount;
        private int headshotCount;
        private int criticalCount;
        private int killCount;
        private float totalDamage;
        private long magazineId;
        /**
         * -1 marks a magazine fact that has not been recorded yet, and it is kept in the snapshot
         * when recordShotContext never runs.
         */
        private int shotIndex = -1;
        private int repeatIndex = -1;
        private int ammoBefore = -1;
        private int ammoAfter = -1;
        @Nullable
        private Object projectileContext;

        private MutableShot(ItemStack gun, @Nullable FireModeInstance fireMode,
                @Nullable UUID stateId, int slotIndex, int correlationId, boolean aiming,
                long requestSeed, boolean projectile) {
            this.gun = gun;
            this.fireMode = fireMode;
            this.stateId = stateId;
            this.slotIndex = slotIndex;
            this.correlationId = correlationId;
            this.aiming = aiming;
            this.requestSeed = requestSeed;
            this.projectile = projectile;
        }

        private Snapshot snapshot() {
            return new Snapshot(gun, fireMode, stateId, slotIndex, correlationId, aiming,
                    requestSeed, projectile, fired, hitCount, headshotCount, criticalCount,
                    killCount, totalDamage, magazineId, shotIndex, repeatIndex, ammoBefore,
                    ammoAfter);
        }
    }
}

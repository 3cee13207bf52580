package org.bridatro.pointblankevents.service;

import com.vicmatskiv.pointblank.item.GunItem;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.mixin.accessor.GunItemRecoilAccessor;
import org.bridatro.pointblankevents.register.GunStat;

/**
 * Sustained-fire accuracy bloom.
 *
 * <p>Each shot adds one to a per-magazine stored value that bleeds off with
 * elapsed time. Bloom is zero for guns with sustained recoil disabled.
 */
public enum SpreadBloomService {
    ;

    private static final String SHOTS = "shots";
    private static final String BLOOM = "bloom";
    private static final String LAST_SHOT = "bloom_last_shot";

    /**
     * Apply the decay accrued since the last fired (not previewed) shot, then
     * count this one.
     */
    public static void recordShot(@NotNull ItemStack gun, long magazineId, long now) {
        // A magazine id of zero or less records nothing.
        if (magazineId <= 0L) {
            return;
        }
        double stored = CombatStateService.magazineValue(gun, magazineId, BLOOM);
        // The tick is stored as a double, and the cast truncates it back to a long.
        long lastShot = (long) CombatStateService.magazineValue(gun, magazineId, LAST_SHOT);
        CombatStateService.setMagazineValue(gun, magazineId, BLOOM, advance(stored, lastShot, now));
        CombatStateService.setMagazineValue(gun, magazineId, LAST_SHOT, now);
    }

    /**
     * The stored value after decaying the time since {@code lastShot}, plus the
     * shot counted at {@code now}.
     */
    static double advance(double stored, long lastShot, long now) {
        // With no previous shot time, the count restarts at one shot whatever is stored.
        if (lastShot <= 0L) {
            return 1.0D;
        }
        // Elapsed time never goes negative, so the count cannot grow from elapsed time. Example:
        // stored 3, decay 4 ticks per shot, 10 ticks elapsed gives a shed of 2.5 and a result of
        // 0.5 + 1 = 1.5.
        double shed = Math.max(0L, now - lastShot) / SyncedGameplayConfig.bloomDecayTicksPerShot();
        return Math.max(0.0D, stored - shed) + 1.0D;
    }

    /**
     * The effective sustained-fire shot count — decay applied, hypothetical
     * next shot counted when previewing — or, without a current magazine, 1
     * when previewing and 0 otherwise.
     */
    public static double effectiveShots(@NotNull ItemStack gun, boolean clientSide, long now) {
        long magazineId = CombatStateService.currentMagazineIfPresent(gun);
        if (magazineId <= 0L) {
            return clientSide ? 1.0D : 0.0D;
        }
        double stored = CombatStateService.magazineValue(gun, magazineId, BLOOM);
        // The server reads the count as recorded. Only the client preview applies decay and counts
        // the next shot.
        if (!clientSide) {
            return stored;
        }
        return advance(stored, (long) CombatStateService.magazineValue(gun, magazineId, LAST_SHOT), now);
    }

    /**
     * Number of shots recorded in the current magazine, plus one for the next
     * shot when previewing on the client.
     */
    public static int shotOrdinal(@NotNull ItemStack gun, boolean clientSide) {
        long magazineId = CombatStateService.currentMagazineIfPresent(gun);
        if (magazineId <= 0L) {
            return clientSide ? 1 : 0;
        }
        int recorded = (int) Math.floor(CombatStateService.magazineValue(gun, magazineId, SHOTS));
        return clientSide ? recorded + 1 : recorded;
    }

    /**
     * Degrees added to the spread cone: {@code perShot × A × (N − 1)} with
     * {@code A} the gun's view recoil amplitude, capped at
     * {@code max × A}. Zero for guns with sustained recoil disabled.
     */
    public static double bloom(@NotNull ItemStack gun, double effectiveShots) {
        // A count of 1 or less means the first shot, which gets no bloom. Example: amplitude 2,
        // per-shot 0.5, max 3 gives 1° per shot and a 6° cap, so a count of 4 gives 3°.
        if (!(gun.m_41720_() instanceof GunItem item) || effectiveShots <= 1.0D) {
            return 0.0D;
        }
        GunItemRecoilAccessor recoil = (GunItemRecoilAccessor) item;
        if (!recoil.pointblankevents$sustainedRecoilEnabled()) {
            return 0.0D;
        }
        double amplitude = recoil.pointblankevents$viewRecoilAmplitude();
        double perShot = amplitude * SyncedGameplayConfig.bloomPerShotPerAmplitude();
        double ceiling = amplitude * SyncedGameplayConfig.bloomMaxPerAmplitude();
        return Math.min(perShot * (effectiveShots - 1.0D), ceiling);
    }

    /**
     * The gun's effective spread cone — base stat plus sustained-fire bloom,
     * then the heat {@code INACCURACY_MULT} multiplier, then the player's
     * spread multiplier — for one shot at {@code now}.
     */
    public static double apply(double baseSpread, @Nullable Player player, @NotNull ItemStack gun,
                               boolean clientSide, long now) {
        // Bloom is added before the heat multiplier, so heat scales the bloom as well.
        double bloomed = SyncedGameplayConfig.bloomEnabled()
                ? baseSpread + bloom(gun, effectiveShots(gun, clientSide, now)) : baseSpread;
        double heated = HeatService.applyForShot(GunStat.INACCURACY_MULT, bloomed, gun, clientSide, now);
        return GunStatModifierService.applySpreadMultiplier(heated, player, gun);
    }
}

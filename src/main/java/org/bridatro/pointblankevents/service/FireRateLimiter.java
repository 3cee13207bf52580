/*
 * Decides on the server whether each shot is allowed, using one token bucket per player UUID and
 * fire-mode id. allow supplies System.nanoTime to allowAt, which recomputes the refill rate and
 * capacity on every call from the gun's current heat-adjusted RPM, so rate changes take effect on
 * the next shot. A bucket starts full, refills by elapsed time, and spends one token per allowed
 * shot. forget, onLogout and resetAll drop stored buckets, which then start full again when next
 * created.
 */
package org.bridatro.pointblankevents.service;

import com.mojang.logging.LogUtils;
import com.vicmatskiv.pointblank.feature.FireModeFeature;
import com.vicmatskiv.pointblank.item.FireModeInstance;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.config.PBEventsCombatTuning;
import org.slf4j.Logger;

/**
 * Server-side token bucket backing {@link PBEventsCombatTuning#serverFireRateCheck()}.
 * <p>
 * One bucket per (player, fire-mode). Capacity is the fire mode's burst size plus the configured
 * burst tolerance; tokens refill at the gun's effective RPM plus the configured percentage tolerance.
 */
public final class FireRateLimiter {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * A player's map is cleared whole once it holds more than 16 modes. All of that player's
     * buckets are then recreated full.
     */
    private static final int MAX_TRACKED_FIRE_MODES = 16;
    /** Nested so player-quit pruning is O(1). */
    private static final Map<UUID, Map<UUID, Bucket>> BUCKETS = new ConcurrentHashMap<>();

    private FireRateLimiter() {
    }

    public static boolean allow(@NotNull Player player, @NotNull ItemStack gun, @Nullable FireModeInstance fireMode) {
        return allowAt(player, gun, fireMode, System.nanoTime());
    }

    /**
     * Same as {@link #allow} with an explicit clock.
     */
    public static boolean allowAt(
            @NotNull Player player,
            @NotNull ItemStack gun,
            @Nullable FireModeInstance fireMode,
            long nowNanos
    ) {
        // A disabled check or a null fire mode always allows the shot.
        if (!PBEventsCombatTuning.serverFireRateCheck() || fireMode == null) return true;

        int rpm = GunStatModifierService.applyFireRateWithHeat(FireModeFeature.getRpm(gun), player, gun);
        // Non-positive RPM bypasses the check.
        if (rpm <= 0) return true;

        // For example, 600 RPM with a 10 percent tolerance gives 10 × 1.1 = 11 shots per second.
        double shotsPerSecond = rpm / 60.0 * (1.0 + PBEventsCombatTuning.fireRateTolerancePercent() / 100.0);
        // Burst shots count as at least 1. A burst of 3 plus a tolerance of 1 gives a capacity of
        // 4.
        double capacity = Math.max(1, fireMode.getBurstShots()) + PBEventsCombatTuning.fireRateBurstTolerance();

        Map<UUID, Bucket> perMode = BUCKETS.computeIfAbsent(player.m_20148_(), ignored -> new HashMap<>());
        // Keep the per-player map bounded.
        if (perMode.size() > MAX_TRACKED_FIRE_MODES) perMode.clear();

        // Capacity is not stored. It is only used as the starting token count here and is
        // reapplied as a cap on every refill.
        Bucket bucket = perMode.computeIfAbsent(fireMode.getId(), ignored -> new Bucket(capacity, nowNanos));
        // Negative elapsed time, from a clock earlier than lastNanos, adds no tokens.
        double elapsedSeconds = Math.max(0.0, (nowNanos - bucket.lastNanos) / 1e9);
        bucket.lastNanos = nowNanos;
        // For example, 0.2 tokens plus 0.1 s at 11 shots per second gives 1.3 tokens. The shot is
        // allowed and 0.3 remains.
        bucket.tokens = Math.min(capacity, bucket.tokens + elapsedSeconds * shotsPerSecond);

        if (bucket.tokens >= 1.0) {
            bucket.tokens -= 1.0;
            return true;
        }

        if (PBEventsCombatTuning.debugFireRateLog()) {
            LOGGER.info(
                    "[PBEvents][fire-rate] rejected {} mode={} rpm={} allowedShotsPerSecond={} tokens={}",
                    player.m_7755_().getString(),
                    fireMode.getName(),
                    rpm,
                    String.format("%.2f", shotsPerSecond),
                    String.format("%.3f", bucket.tokens)
            );
        }
        return false;
    }

    public static void forget(@NotNull UUID playerId) {
        // Drops all of the player's fire-mode buckets at once through the outer map.
        BUCKETS.remove(playerId);
    }

    public static void onLogout(@NotNull PlayerEvent.PlayerLoggedOutEvent event) {
        forget(event.getEntity().m_20148_());
    }

    public static void resetAll() {
        BUCKETS.clear();
    }

    /**
     * Tokens are fractional so that partial refills carry over between shots.
     */
    private static final class Bucket {
        private double tokens;
        private long lastNanos;

        private Bucket(double initialTokens, long nowNanos) {
            this.tokens = initialTokens;
            this.lastNanos = nowNanos;
        }
    }
}

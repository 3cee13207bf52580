package org.bridatro.pointblankevents.service;

import net.minecraftforge.fml.util.thread.SidedThreadGroups;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.config.PBEventsConfig;

/**
 * Mirror of a handful of {@link PBEventsConfig} gameplay values as applied
 * from a server snapshot.
 *
 * <p>Reads on server threads always use the local config; other threads use
 * the applied snapshot when one is set and fall back to the local config
 * otherwise.
 */
public enum SyncedGameplayConfig {
    ;

    /** Null while no server snapshot has been applied. */
    private static volatile Snapshot snapshot;

    public static boolean instantCrafting() {
        // Each getter reads the snapshot once, so a concurrent reset cannot null it between the
        // check and the use. Separate getter calls can still see different snapshots.
        Snapshot synced = active();
        return synced != null ? synced.instantCrafting() : PBEventsConfig.instantCrafting();
    }

    public static boolean shootGrenadeEnabled() {
        Snapshot synced = active();
        return synced != null ? synced.shootGrenadeEnabled() : PBEventsConfig.shootGrenadeEnabled();
    }

    public static boolean envDestroyItems() {
        Snapshot synced = active();
        return synced != null ? synced.destroyItems() : PBEventsConfig.envDestroyItems();
    }

    public static boolean envProtectUnburnableItems() {
        Snapshot synced = active();
        return synced != null ? synced.protectUnburnableItems() : PBEventsConfig.envProtectUnburnableItems();
    }

    public static boolean bloomEnabled() {
        Snapshot synced = active();
        return synced != null ? synced.bloomEnabled() : PBEventsConfig.bloomEnabled();
    }

    public static double bloomPerShotPerAmplitude() {
        Snapshot synced = active();
        return synced != null ? synced.bloomPerShotPerAmplitude() : PBEventsConfig.bloomPerShotPerAmplitude();
    }

    public static double bloomMaxPerAmplitude() {
        Snapshot synced = active();
        return synced != null ? synced.bloomMaxPerAmplitude() : PBEventsConfig.bloomMaxPerAmplitude();
    }

    public static double bloomDecayTicksPerShot() {
        Snapshot synced = active();
        return synced != null ? synced.bloomDecayTicksPerShot() : PBEventsConfig.bloomDecayTicksPerShot();
    }

    /** Replaces the mirrored values with the server's own. */
    public static void apply(@NotNull Snapshot serverSnapshot) {
        // The whole record is swapped at once, so one call never mixes old and new values.
        snapshot = serverSnapshot;
    }

    /** Drops the mirrored values. */
    public static void reset() {
        snapshot = null;
    }

    /**
     * The mirrored snapshot, or null when the value should come from the local
     * config — on server threads, or when no snapshot is set.
     */
    @Nullable
    private static Snapshot active() {
        // Server-group threads always read the local config, even while a snapshot is set.
        return Thread.currentThread().getThreadGroup() == SidedThreadGroups.SERVER ? null : snapshot;
    }

    public record Snapshot(boolean instantCrafting,
                           boolean shootGrenadeEnabled,
                           boolean destroyItems,
                           boolean protectUnburnableItems,
                           boolean bloomEnabled,
                           double bloomPerShotPerAmplitude,
                           double bloomMaxPerAmplitude,
                           double bloomDecayTicksPerShot) {

        /** Captures the current local config values. */
        @NotNull
        public static Snapshot ofLocalConfig() {
            // Arguments follow the record's component order. The destroyItems component takes
            // envDestroyItems.
            return new Snapshot(
                    PBEventsConfig.instantCrafting(),
                    PBEventsConfig.shootGrenadeEnabled(),
                    PBEventsConfig.envDestroyItems(),
                    PBEventsConfig.envProtectUnburnableItems(),
                    PBEventsConfig.bloomEnabled(),
                    PBEventsConfig.bloomPerShotPerAmplitude(),
                    PBEventsConfig.bloomMaxPerAmplitude(),
                    PBEventsConfig.bloomDecayTicksPerShot()
            );
        }
    }
}

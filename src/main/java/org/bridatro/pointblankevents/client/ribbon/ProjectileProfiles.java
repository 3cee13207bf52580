/*
 * Finds the in-flight tracer shape for the held gun. It walks the gun's client state listeners to
 * find an EffectLauncher, then scans that launcher's effect builders through mixin accessors. The
 * first detached-projectile builder it can read decides the result: a moving segments provider
 * supplies speed and segment lengths, and beam or single-segment providers map to INSTANT. Any
 * missing piece falls back to configured(). Results are cached per Item until clear(), so a cached
 * fallback keeps its config speed even after the config changes.
 */
package org.bridatro.pointblankevents.client.ribbon;

import com.vicmatskiv.pointblank.client.GunClientState;
import com.vicmatskiv.pointblank.client.GunStateListener;
import com.vicmatskiv.pointblank.client.SegmentsProviders;
import com.vicmatskiv.pointblank.client.effect.DetachedProjectileEffect;
import com.vicmatskiv.pointblank.client.effect.EffectBuilder;
import com.vicmatskiv.pointblank.client.effect.EffectLauncher;
import com.vicmatskiv.pointblank.item.GunItem;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.config.PBEventsClientConfig;
import org.bridatro.pointblankevents.mixin.client.DetachedProjectileEffectBuilderAccessor;
import org.bridatro.pointblankevents.mixin.client.EffectLauncherAccessor;
import org.bridatro.pointblankevents.mixin.client.GunClientStateListenersAccessor;
import org.bridatro.pointblankevents.mixin.client.MovingSegmentsProviderAccessor;
import org.bridatro.pointblankevents.ribbon.ProjectileProfile;

/**
 * What a gun's bullets look like in flight, read off the live gun's projectile effect builders.
 */
public final class ProjectileProfiles {

    /** Keyed by the gun item: each item is resolved once. */
    private static final Map<Item, ProjectileProfile> CACHE = new ConcurrentHashMap<>();

    private ProjectileProfiles() {}

    /** The tracer geometry for whatever the player is firing. */
    public static @NotNull ProjectileProfile of(@Nullable GunClientState state,
                                                @NotNull ItemStack stack) {
        // Non-gun stacks or a missing state skip the cache, so these fallbacks always reflect the
        // current config.
        if (!(stack.m_41720_() instanceof GunItem) || state == null) {
            return configured();
        }
        // The key is the item, not the state, so the first state resolved for an item decides the
        // profile for every stack of that item.
        return CACHE.computeIfAbsent(stack.m_41720_(), item -> resolve(state));
    }

    public static @NotNull ProjectileProfile configured() {
        // A new profile on each call: speed comes from client config, dash lengths from the
        // POINTBLANK_TRACER defaults.
        return new ProjectileProfile(
                (float) PBEventsClientConfig.projectileSpeed(),
                ProjectileProfile.POINTBLANK_TRACER.minDash(),
                ProjectileProfile.POINTBLANK_TRACER.maxDash());
    }

    /** Drops the cache. */
    public static void clear() {
        CACHE.clear();
    }

    // ----- resolution -----

    private static @NotNull ProjectileProfile resolve(@NotNull GunClientState state) {
        EffectLauncher launcher = launcherOf(state);
        if (launcher == null) {
            return configured();
        }

        Map<GunItem.FirePhase, List<Supplier<EffectBuilder<? extends EffectBuilder<?, ?>, ?>>>> builders =
                ((EffectLauncherAccessor) launcher).getEffectBuilders();
        if (builders == null) {
            return configured();
        }

        // The first builder that yields a profile wins, in the map's iteration order across fire
        // phases; null buckets are skipped.
        for (List<Supplier<EffectBuilder<? extends EffectBuilder<?, ?>, ?>>> bucket : builders.values()) {
            if (bucket == null) {
                continue;
            }
            for (Supplier<EffectBuilder<? extends EffectBuilder<?, ?>, ?>> supplier : bucket) {
                ProjectileProfile profile = profileOf(supplier);
                if (profile != null) {
                    return profile;
                }
            }
        }
        return configured();
    }

    private static @Nullable ProjectileProfile profileOf(
            @Nullable Supplier<EffectBuilder<? extends EffectBuilder<?, ?>, ?>> supplier) {
        if (supplier == null) {
            return null;
        }

        EffectBuilder<?, ?> builder;
        // A supplier that throws counts as "no profile", so one broken builder does not stop the
        // scan of the rest.
        try {
            builder = supplier.get();
        } catch (RuntimeException ignored) {
            return null;
        }
        if (!(builder instanceof DetachedProjectileEffect.Builder)) {
            return null;
        }

        SegmentsProviders.SegmentsProvider segments =
                ((DetachedProjectileEffectBuilderAccessor) builder).getSegmentsProvider();
        // Speed and minimum and maximum segment length are copied straight from the provider's
        // fields via the accessor.
        if (segments instanceof SegmentsProviders.MovingSegmentsProvider moving) {
            MovingSegmentsProviderAccessor dims = (MovingSegmentsProviderAccessor) moving;
            return new ProjectileProfile(
                    dims.getSpeedBlocksPerSecond(),
                    dims.getMinSegmentLength(),
                    dims.getMaxSegmentLength());
        }
        if (segments instanceof SegmentsProviders.StaticBeamSegmentsProvider
                || segments instanceof SegmentsProviders.SingleSegmentProvider) {
            return ProjectileProfile.INSTANT;
        }
        // Null tells resolve to keep scanning; only an exhausted scan falls back to configured().
        return null;
    }

    private static @Nullable EffectLauncher launcherOf(@NotNull GunClientState state) {
        // Returns the first listener that is an EffectLauncher, or null if the list is null or has
        // none.
        List<GunStateListener> listeners = ((GunClientStateListenersAccessor) state).getStateListeners();
        if (listeners == null) {
            return null;
        }
        for (GunStateListener listener : listeners) {
            if (listener instanceof EffectLauncher launcher) {
                return launcher;
            }
        }
        return null;
    }
}

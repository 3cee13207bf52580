/*
 * Keeps a count per level, keyed by the level's resource key. Registration increments the count,
 * unregistration decrements it without going below zero, hasListeners checks for a positive count,
 * and unloading a server level drops its entry.
 */
package org.bridatro.pointblankevents.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.level.LevelEvent;

import org.jetbrains.annotations.NotNull;

public final class VibrationListenerTracker {

    private static final Map<ResourceKey<Level>, AtomicInteger> COUNTS = new ConcurrentHashMap<>();

    private VibrationListenerTracker() {
    }

    public static void onListenerRegistered(@NotNull ServerLevel level) {
        COUNTS.computeIfAbsent(level.m_46472_(), ignored -> new AtomicInteger()).incrementAndGet();
    }

    public static void onListenerUnregistered(@NotNull ServerLevel level) {
        // An unknown level is ignored, so no entry is created.
        var counter = COUNTS.get(level.m_46472_());
        if (counter != null) {
            // The count stays at 0 rather than going negative.
            counter.accumulateAndGet(-1, (current, delta) -> Math.max(0, current + delta));
        }
    }

    public static boolean hasListeners(@NotNull Level level) {
        var counter = COUNTS.get(level.m_46472_());
        return counter != null && counter.get() > 0;
    }

    /**
     * After removal, hasListeners reports false until the next registration.
     */
    public static void onLevelUnload(@NotNull LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            COUNTS.remove(level.m_46472_());
        }
    }
}

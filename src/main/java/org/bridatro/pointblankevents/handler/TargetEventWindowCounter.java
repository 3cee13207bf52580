/*
 * Tracks which targets were hit within the last withinTicks ticks. It keeps a log of tick and
 * target pairs, a per-target hit count, and the ticks of the current run of consecutive hits on
 * one target. Both add and metrics prune to the given tick first, so each snapshot reports
 * distinct targets, hits on the queried target and that target's streak length. A tick earlier
 * than the last one added resets all state.
 */
package org.bridatro.pointblankevents.handler;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.register.PBEventCombatRules;

/** Maintains raw target history while producing a per-event metrics snapshot. */
final class TargetEventWindowCounter {
    private final int withinTicks;
    private final Deque<TargetEvent> events = new ArrayDeque<>();
    private final Map<UUID, Integer> frequencies = new HashMap<>();
    private final Deque<Long> streakTicks = new ArrayDeque<>();
    private @Nullable UUID streakTarget;
    private long lastEventTick = Long.MIN_VALUE;

    TargetEventWindowCounter(final int withinTicks) {
        this.withinTicks = withinTicks;
    }

    void add(final long tick, final @NotNull UUID target) {
        if (tick < lastEventTick) clear();
        prune(tick);

        events.addLast(new TargetEvent(tick, target));
        frequencies.merge(target, 1, Integer::sum);
        // A hit on any other target starts a new streak, even if the old target was hit again
        // within the window.
        if (target.equals(streakTarget)) {
            streakTicks.addLast(tick);
        } else {
            streakTarget = target;
            streakTicks.clear();
            streakTicks.addLast(tick);
        }
        lastEventTick = tick;
    }

    @NotNull PBEventCombatRules.TargetWindowMetrics metrics(final long now, final @Nullable UUID currentTarget) {
        prune(now);
        final int targetCount = currentTarget == null ? 0 : frequencies.getOrDefault(currentTarget, 0);
        // The streak counts only if the queried target is the one currently on a streak; otherwise
        // it is 0.
        final int streak = currentTarget != null && currentTarget.equals(streakTarget) ? streakTicks.size() : 0;
        return new PBEventCombatRules.TargetWindowMetrics(frequencies.size(), targetCount, streak);
    }

    private void clear() {
        events.clear();
        frequencies.clear();
        streakTicks.clear();
        streakTarget = null;
        lastEventTick = Long.MIN_VALUE;
    }

    private void prune(final long now) {
        final long oldest = now - withinTicks;
        while (!events.isEmpty() && events.peekFirst().tick() < oldest) {
            final UUID target = events.removeFirst().target();
            final int remaining = frequencies.getOrDefault(target, 0) - 1;
            // Targets whose count reaches zero are removed, so frequencies.size() stays the number
            // of distinct targets in the window.
            if (remaining <= 0) {
                frequencies.remove(target);
            } else {
                frequencies.put(target, remaining);
            }
        }

        while (!streakTicks.isEmpty() && streakTicks.peekFirst() < oldest) {
            streakTicks.removeFirst();
        }

        // Once every streak tick has expired, no target holds a streak.
        if (streakTicks.isEmpty()) {
            streakTarget = null;
        }
    }

    private record TargetEvent(long tick, UUID target) {
    }
}

/*
 * Caches a display name and a list of active trait entries with their arrival time, and advances
 * them on each read. entries() counts down remaining and cooldown ticks by whole 50 ms ticks since
 * set, zeroes stacks of timed entries that ran out and drops those isLive rejects. subTick gives
 * the fraction of the current tick since arrival. set replaces name, entries and time together,
 * and clear restores the default name.
 */
package org.bridatro.pointblankevents.service;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.handler.CombatRuleHandler;

public enum CombatTraitStatusDisplay {
    ;

    private static final Component DEFAULT_NAME =
            Component.m_237115_("effect.pointblankevents.combat_trait");

    private static volatile Component currentName = DEFAULT_NAME;
    private static volatile List<CombatRuleHandler.ActiveTraitEntry> entries = List.of();
    private static volatile long receivedAtNanos;

    @NotNull
    public static Component currentName() {
        // Hands out a copy so callers cannot change the cached component.
        return currentName.m_6881_();
    }

    @NotNull
    public static List<CombatRuleHandler.ActiveTraitEntry> entries() {
        // Reads the volatile list once so the whole pass works on one list even if set runs
        // meanwhile.
        List<CombatRuleHandler.ActiveTraitEntry> snapshot = entries;
        if (snapshot.isEmpty()) {
            return List.of();
        }

        long elapsedTicks = Math.max(0L, (System.nanoTime() - receivedAtNanos)
                / 50_000_000L);
        List<CombatRuleHandler.ActiveTraitEntry> live = new ArrayList<>(snapshot.size());
        for (CombatRuleHandler.ActiveTraitEntry entry : snapshot) {
            long counted = entry.remainingTicks() - elapsedTicks;
            // A remaining time that was negative or has counted down to 0 or less becomes -1; e.g.
            // 30 ticks with 40 elapsed gives -1, and a non-indefinite entry in that state shows 0
            // stacks.
            long remaining = entry.remainingTicks() >= 0L && counted > 0L ? counted : -1L;
            long cooldown = Math.max(0L, entry.cooldownTicks() - elapsedTicks);
            CombatRuleHandler.ActiveTraitEntry advanced = new CombatRuleHandler.ActiveTraitEntry(
                    entry.traitId(),
                    remaining < 0L && !entry.indefinite() ? 0 : entry.stacks(),
                    entry.maxStacks(),
                    remaining,
                    cooldown,
                    entry.cooldownTotalTicks(),
                    entry.counterValue(),
                    entry.counterMax(),
                    entry.indefinite(),
                    entry.armed(),
                    entry.durationTotalTicks());
            // Whether ran-out or cooled-down entries are kept is decided entirely by isLive.
            if (!advanced.isLive()) continue;
            live.add(advanced);
        }
        return List.copyOf(live);
    }

    public static float subTick() {
        if (receivedAtNanos == 0L) return 0.0F;
        long elapsedNanos = Math.max(0L, System.nanoTime() - receivedAtNanos);
        // Fraction of the current tick, e.g. 130 ms elapsed gives 30/50 = 0.6; returns 0 before
        // any set or after clear.
        return (float) (elapsedNanos % 50_000_000L) / 50_000_000.0F;
    }

    public static void set(@NotNull Component name,
                           @NotNull List<CombatRuleHandler.ActiveTraitEntry> value) {
        currentName = name.m_6881_();
        entries = List.copyOf(value);
        receivedAtNanos = System.nanoTime();
    }

    public static void clear() {
        currentName = DEFAULT_NAME;
        entries = List.of();
        receivedAtNanos = 0L;
    }
}

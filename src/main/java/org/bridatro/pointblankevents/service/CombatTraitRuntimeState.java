/*
 * Holds the latest trait runtime status list with its arrival time, and each read returns copies
 * with remaining and cooldown ticks reduced by the 50 ms ticks elapsed since replace.
 */
package org.bridatro.pointblankevents.service;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.handler.CombatRuleHandler;

public enum CombatTraitRuntimeState {
    ;

    private static volatile List<CombatRuleHandler.TraitRuntimeStatus> statuses = List.of();
    private static volatile long receivedAtNanos;

    public static void replace(@NotNull List<CombatRuleHandler.TraitRuntimeStatus> value) {
        statuses = List.copyOf(value);
        receivedAtNanos = System.nanoTime();
    }

    @NotNull
    public static List<CombatRuleHandler.TraitRuntimeStatus> statuses() {
        // Elapsed counts whole 50 ms ticks, so 120 ms gives 2; a negative remaining value becomes
        // -1, and other values floor at 0.
        long elapsed = Math.max(0L, (System.nanoTime() - receivedAtNanos)
                / 50_000_000L);
        return statuses.stream().map(status -> new CombatRuleHandler.TraitRuntimeStatus(
                status.traitId(), status.ruleId(), status.active(), status.stacks(),
                status.maxStacks(), status.remainingTicks() < 0 ? -1L
                : Math.max(0L, status.remainingTicks() - elapsed),
                Math.max(0L, status.cooldownTicks() - elapsed),
                status.cooldownTotalTicks(), status.variables())).toList();
    }

    public static void clear() {
        statuses = List.of();
        receivedAtNanos = 0L;
    }
}

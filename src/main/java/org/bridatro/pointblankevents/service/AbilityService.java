package org.bridatro.pointblankevents.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.handler.CombatRuleHandler;
import org.bridatro.pointblankevents.register.ConditionProgram;
import org.bridatro.pointblankevents.register.PBEventAbilities;
import org.bridatro.pointblankevents.register.PBEventCombatRules;
import org.bridatro.pointblankevents.register.PBEventResourcePools;

/**
 * Activates an {@link PBEventAbilities.Ability}: cooldown, condition gate, cost charge, and fire.
 * Cooldowns are per-player and held in memory only. The activation is reported through
 * {@link CombatRuleHandler#fireAbilityUse}.
 */
public enum AbilityService {
    /**
     * Enum with no constants, used only as a holder for static members; it can never be
     * instantiated.
     */
    ;

    /** Result of an activation attempt. */
    public enum Result {
        /**
         * Order matters: worse() ranks by ordinal, so a later constant is a failure at a later
         * stage. Reordering changes which failure activateSlot and activateInput report.
         */
        ACTIVATED, NO_SUCH_ABILITY, ON_COOLDOWN, CONDITIONS_FAILED, CANNOT_AFFORD
    }

    /** Per-player cooldowns: player uuid → ability id → game time at which it is ready. */
    private static final Map<UUID, Map<ResourceLocation, Long>> COOLDOWNS = new ConcurrentHashMap<>();

    /**
     * Try each ability mapped to {@code slot} in turn and stop at the first that activates.
     * Otherwise returns the furthest failure reached by any of them.
     */
    @NotNull
    public static Result activateSlot(@NotNull Player player, int slot) {
        List<PBEventAbilities.Ability> mapped = PBEventAbilities.forSlot(slot);
        if (mapped.isEmpty()) return Result.NO_SUCH_ABILITY;
        // Start from the lowest-ranked failure, so any failure reached by a mapped ability
        // replaces it.
        Result worst = Result.NO_SUCH_ABILITY;
        for (PBEventAbilities.Ability ability : mapped) {
            Result result = activate(player, ability);
            if (result == Result.ACTIVATED) return result;
            worst = worse(worst, result);
        }
        return worst;
    }

    /**
     * Try each ability bound to {@code input} in turn and stop at the first that activates.
     * Otherwise returns the furthest failure reached by any of them.
     */
    @NotNull
    public static Result activateInput(@NotNull Player player, @Nullable PBEventAbilities.AbilityInput input) {
        List<PBEventAbilities.Ability> mapped = PBEventAbilities.forInput(input);
        if (mapped.isEmpty()) return Result.NO_SUCH_ABILITY;
        Result worst = Result.NO_SUCH_ABILITY;
        for (PBEventAbilities.Ability ability : mapped) {
            Result result = activate(player, ability);
            if (result == Result.ACTIVATED) return result;
            worst = worse(worst, result);
        }
        return worst;
    }

    /** Activate a registered ability. */
    @NotNull
    public static Result activate(@NotNull Player player, @Nullable ResourceLocation abilityId) {
        PBEventAbilities.Ability ability = PBEventAbilities.get(abilityId);
        if (ability == null) return Result.NO_SUCH_ABILITY;
        return activate(player, ability);
    }

    /** Activate a resolved ability descriptor. */
    @NotNull
    public static Result activate(@NotNull Player player, @NotNull PBEventAbilities.Ability ability) {
        // now uses the same units as cooldownTicks. The stored ready time is now + cooldownTicks:
        // at now 1000 with a cooldown of 40 it is 1040, and remainingCooldown at 1030 gives 10.
        long now = player.m_9236_().m_46467_();

        // Cooldown.
        if (remainingCooldown(player, ability.id(), now) > 0L) return Result.ON_COOLDOWN;

        // Conditions.
        if (!conditionsHold(player, ability)) return Result.CONDITIONS_FAILED;

        // Cost: resolve pool ids to resource-pool indices and charge all of them against the
        // main-hand stack.
        Map<Integer, Double> resolved = resolveCosts(ability);
        ItemStack held = player.m_21205_();
        // Every pool is checked before any is charged, so a cost that cannot be paid leaves all
        // pools untouched.
        if (!ResourcePoolService.canAfford(player, held, resolved)) return Result.CANNOT_AFFORD;
        for (Map.Entry<Integer, Double> cost : resolved.entrySet()) {
            // Costs are charged by adding the negated amount.
            ResourcePoolService.add(player, held, cost.getKey(), -cost.getValue());
        }

        // A cooldown of zero or less stores nothing, so the ability can fire again on the same
        // tick.
        if (ability.cooldownTicks() > 0) {
            // The inner map is created once per player uuid and kept until forget or clear.
            COOLDOWNS.computeIfAbsent(player.m_20148_(), k -> new ConcurrentHashMap<>())
                    .put(ability.id(), now + ability.cooldownTicks());
        }

        // Report the activation.
        CombatRuleHandler.fireAbilityUse(player, player.m_21205_(), ability.id());
        return Result.ACTIVATED;
    }

    /** Ticks until {@code abilityId} is ready again (0 when idle). */
    public static long remainingCooldown(@NotNull Player player, @NotNull ResourceLocation abilityId, long now) {
        Map<ResourceLocation, Long> mine = COOLDOWNS.get(player.m_20148_());
        if (mine == null) return 0L;
        Long ready = mine.get(abilityId);
        if (ready == null) return 0L;
        long remaining = ready - now;
        // Expired entries are removed only when read here. The per-player map stays, even if it
        // becomes empty.
        if (remaining <= 0L) { mine.remove(abilityId); return 0L; }
        return remaining;
    }

    /** Drop a player's cooldowns. */
    public static void forget(@NotNull Player player) { COOLDOWNS.remove(player.m_20148_()); }

    /** Clear all ability cooldowns. */
    public static void clear() { COOLDOWNS.clear(); }

    /** Resolved (pool index → amount) for an ability's cost map; unregistered pools are skipped. */
    @NotNull
    private static Map<Integer, Double> resolveCosts(@NotNull PBEventAbilities.Ability ability) {
        // The shared immutable empty map is returned for no costs. Callers only read the result.
        if (ability.costs().isEmpty()) return Map.of();
        Map<Integer, Double> out = new HashMap<>(ability.costs().size());
        for (Map.Entry<ResourceLocation, Double> cost : ability.costs().entrySet()) {
            int index = PBEventResourcePools.indexOf(cost.getKey());
            // A negative index means the pool is not registered. That cost is dropped, so it is
            // neither checked nor charged.
            if (index >= 0) out.put(index, cost.getValue());
        }
        return out;
    }

    /**
     * Whether the gate passes: the ability's {@link ConditionProgram} is evaluated against the
     * held stack, its current magazine, the holder context, and pool levels.
     */
    private static boolean conditionsHold(@NotNull Player player, @NotNull PBEventAbilities.Ability ability) {
        ConditionProgram program = ability.program();
        // Identity check for ALWAYS skips the magazine and context lookups.
        if (program == ConditionProgram.ALWAYS) return true;
        ItemStack held = player.m_21205_();
        // When held.m_41619_() is true, magazineId is 0 and CombatStateService is not queried.
        long magazineId = held.m_41619_() ? 0L : CombatStateService.currentMagazineIfPresent(held);
        return program.matchesBase(CombatRuleHandler.currentContext(player, held), new ConditionProgram.RuleLookup() {
            @Override
            public double variable(@NotNull PBEventCombatRules.VariableRef ref) {
                return CombatStateService.variableValue(held, held, magazineId,
                        ability.id().toString(), ref);
            }

            @Override
            public double resource(int pool) { return ResourcePoolService.value(player, held, pool); }
        });
    }

    @NotNull
    private static Result worse(@NotNull Result current, @NotNull Result candidate) {
        // Only a strictly higher ordinal replaces current, so ties keep the earlier result.
        return candidate.ordinal() > current.ordinal() ? candidate : current;
    }
}

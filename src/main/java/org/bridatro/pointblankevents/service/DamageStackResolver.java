/*
 * Collects damage multipliers from matched rules, grouped by each rule's damage group, and reduces
 * them to one factor for a hit or damage event. Within a group one contribution governs, chosen by
 * highest priority, then smallest owner, then smallest index. Its stacking policy folds in every
 * other multiplier and its cap bounds the result from above. Group results are multiplied
 * together, and applyTo scales the event amount only when the factor differs from 1.
 */
package org.bridatro.pointblankevents.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.events.GunHitEvent;
import org.bridatro.pointblankevents.register.PBEventCombatRules;

public final class DamageStackResolver {
    /**
     * Insertion order means groups resolve in the order their first rule arrived; since results
     * are multiplied, order only affects rounding.
     */
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private boolean any;

    public void add(@NotNull PBEventCombatRules.Rule rule, double multiplier) {
        any = true;
        groups.computeIfAbsent(rule.damageGroup(), ignored -> new Group())
                .accept(rule, multiplier);
    }

    public boolean isEmpty() {
        return !any;
    }

    public double resolve() {
        // With no groups the product stays 1; groups resolving to 1.5 and 0.8 give 1.2.
        double result = 1.0D;
        for (Group group : groups.values()) {
            result *= group.resolved();
        }
        return result;
    }

    /**
     * Adapts the three event types to one get and set of the damage amount so applyTo works on
     * each.
     */
    public interface Sink {
        float amount();
        void amount(float value);

        @NotNull
        static Sink of(@NotNull GunHitEvent event) {
            return new Sink() {
                @Override public float amount() { return event.getDamage(); }
                @Override public void amount(float value) { event.setDamage(value); }
            };
        }

        @NotNull
        static Sink of(@NotNull LivingHurtEvent event) {
            return new Sink() {
                @Override public float amount() { return event.getAmount(); }
                @Override public void amount(float value) { event.setAmount(value); }
            };
        }

        @NotNull
        static Sink of(@NotNull LivingDamageEvent event) {
            return new Sink() {
                @Override public float amount() { return event.getAmount(); }
                @Override public void amount(float value) { event.setAmount(value); }
            };
        }
    }

    public double applyTo(@NotNull Sink sink) {
        double factor = factor();
        if (factor != 1.0D) {
            // A negative factor clamps the amount at 0, and the result is narrowed to float; e.g.
            // 10 damage with factor 1.2 becomes 12. The factor is returned even when nothing
            // changed.
            sink.amount((float) Math.max(0.0D, sink.amount() * factor));
        }
        return factor;
    }

    private double factor() {
        return any ? resolve() : 1.0D;
    }

    private static final class Group {
        private final List<Contribution> contributions = new ArrayList<>(4);

        private record Contribution(@NotNull PBEventCombatRules.StackingPolicy policy,
                                    double cap, int priority, @NotNull String owner,
                                    int index, double multiplier) {
            /**
             * Higher priority wins; on equal priority the lexically smaller owner wins, and for
             * the same owner the lower index.
             */
            private boolean governs(@NotNull Contribution other) {
                if (priority != other.priority()) return priority > other.priority();
                int byOwner = owner.compareTo(other.owner());
                return byOwner == 0 ? index < other.index() : byOwner < 0;
            }
        }

        private void accept(@NotNull PBEventCombatRules.Rule rule, double multiplier) {
            contributions.add(new Contribution(rule.stacking(), rule.stackGroupCap(),
                    rule.priority(), rule.owner(), rule.index(), multiplier));
        }

        private double resolved() {
            // A group is only created together with its first accept, so the list is never empty
            // here.
            Contribution governing = contributions.get(0);
            for (Contribution candidate : contributions) {
                if (candidate.governs(governing)) governing = candidate;
            }
            double value = governing.multiplier();
            for (Contribution candidate : contributions) {
                if (candidate != governing) {
                    // Only the governing policy is used; e.g. governing 1.5 with others 1.2 and
                    // 1.1 computes combine(combine(1.5, 1.2, false), 1.1, false) in insertion
                    // order.
                    value = governing.policy().combine(value, candidate.multiplier(), false);
                }
            }
            // Only the governing contribution's cap applies, and a value below it passes through
            // unchanged.
            return Math.min(value, governing.cap());
        }
    }
}

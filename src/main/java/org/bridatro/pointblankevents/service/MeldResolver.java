package org.bridatro.pointblankevents.service;

import com.vicmatskiv.pointblank.attachment.Attachments;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.compat.CuriosCompat;
import org.bridatro.pointblankevents.register.PBEventCombatRules;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;
import org.bridatro.pointblankevents.register.PBEventTraitFusions;

/**
 * The runtime face of trait fusion ({@link PBEventTraitFusions}): resolves the rules collected by
 * {@link CombatRuleService} against the fusion registry. The active trait references — gun,
 * attachments, Curios and armor — are resolved into fused traits; a rule is kept iff its owner was
 * not consumed by a fusion and its synergy gate matches the resolved set. Rules of the fused traits
 * are then appended.
 */
public enum MeldResolver {
    /**
     * No constants: the enum only holds static resolver methods.
     */
    ;

    /**
     * Owner string recorded on appended fusion rules.
     */
    private static final String FUSED = "/";

    /**
     * True when any trait fusion or synergy gate is registered.
     */
    public static boolean isActive() {
        return !PBEventTraitFusions.isEmpty()
                || PBEventCombatTraits.hasSynergyGates()
                || PBEventCombatRules.hasSynergyGates();
    }

    /**
     * The active trait set of a gun/holder pairing. A {@code null} player reads as having no
     * Curios or armor.
     */
    @NotNull
    public static Set<ResourceLocation> activeTraits(@Nullable Player player, @NotNull ItemStack gun) {
        // A null player contributes empty Curios and armor lists, so only the gun and its
        // attachments add traits.
        return activeTraits(
                gun,
                Attachments.getAttachments(gun, true),
                player == null ? List.of() : CuriosCompat.equipped(player),
                player == null ? List.of() : CombatRuleService.equippedArmor(player)
        );
    }

    /**
     * The same read over sources the caller already snapshotted.
     */
    @NotNull
    public static Set<ResourceLocation> activeTraits(
            @NotNull ItemStack gun,
            @NotNull Map<String, ItemStack> attachments,
            @NotNull List<CuriosCompat.EquippedStack> curios,
            @NotNull List<CombatRuleService.EquippedArmor> armor
    ) {
        // Insertion order is gun, attachments, Curios, then armor; a reference from several
        // sources appears once.
        Set<ResourceLocation> active = new LinkedHashSet<>(PBEventCombatTraits.activeReferences(gun));
        for (ItemStack attachment : attachments.values()) {
            active.addAll(PBEventCombatTraits.activeReferences(attachment));
        }
        for (CuriosCompat.EquippedStack entry : curios) {
            active.addAll(PBEventCombatTraits.activeReferences(entry.stack()));
        }
        for (CombatRuleService.EquippedArmor entry : armor) {
            active.addAll(PBEventCombatTraits.activeReferences(entry.stack()));
        }
        return active;
    }

    /**
     * The fusion post-pass over one collected rule list: returns the original list instance when
     * nothing is suppressed and no fused rule joins. A non-null {@code trigger} restricts the
     * appended fused rules to that trigger; {@code null} appends all of them.
     */
    @NotNull
    static List<CombatRuleService.BoundRule> apply(
            @NotNull ItemStack gun,
            @NotNull Map<String, ItemStack> attachments,
            @NotNull List<CuriosCompat.EquippedStack> curios,
            @NotNull List<CombatRuleService.EquippedArmor> armor,
            @NotNull List<CombatRuleService.BoundRule> collected,
            @Nullable PBEventCombatRules.Trigger trigger
    ) {
        // The early exit needs both to be empty: with fusions registered, an empty collected list
        // can still gain fused rules.
        if (collected.isEmpty() && PBEventTraitFusions.isEmpty()) {
            return collected;
        }
        Set<ResourceLocation> active = activeTraits(gun, attachments, curios, armor);
        Set<ResourceLocation> resolved = PBEventTraitFusions.resolve(active);
        // Relies on resolve returning its input instance when no fusion applies; a copy with equal
        // contents would be treated as fused.
        boolean fused = resolved != active; // identity per resolve(): a miss returns the input instance

        Set<String> categories = PBEventCombatTraits.categoriesOf(resolved);
        Set<String> consumedOwners = fused ? consumedOwners(active, resolved) : Set.of();
        List<CombatRuleService.BoundRule> result = null;
        // Copy-on-write: the result list is created at the first dropped rule, seeded with the
        // kept prefix, so the input list is returned unchanged when nothing is dropped.
        for (int i = 0; i < collected.size(); i++) {
            CombatRuleService.BoundRule bound = collected.get(i);
            if (keeps(bound.rule(), consumedOwners, resolved, categories)) {
                if (result != null) {
                    result.add(bound);
                }
            } else if (result == null) {
                result = new ArrayList<>(collected.subList(0, i));
            }
        }
        List<CombatRuleService.BoundRule> kept = result == null ? collected : result;

        // Without a fusion, synergy gates are still applied, but no owner is consumed and nothing
        // is appended.
        if (!fused) {
            return kept;
        }
        List<CombatRuleService.BoundRule> gained = fusionRules(active, resolved, categories, trigger);
        if (gained.isEmpty()) {
            return kept;
        }
        // Fused rules go after all kept rules, so the collected order is preserved ahead of them.
        List<CombatRuleService.BoundRule> combined = new ArrayList<>(kept.size() + gained.size());
        combined.addAll(kept);
        combined.addAll(gained);
        return combined;
    }

    /** A rule survives the suppression pass iff its owner is not consumed and its synergy matches. */
    private static boolean keeps(
            @NotNull PBEventCombatRules.Rule rule,
            @NotNull Set<String> consumedOwners,
            @NotNull Set<ResourceLocation> resolved,
            @NotNull Set<String> categories
    ) {
        if (!consumedOwners.isEmpty() && consumedOwners.contains(rule.owner())) {
            return false; // rules of traits consumed by a fusion are suppressed
        }
        return !rule.hasSynergy() || rule.synergy().matches(resolved, categories);
    }

    /** The active references the resolver folded away. */
    @NotNull
    private static Set<String> consumedOwners(
            @NotNull Set<ResourceLocation> active,
            @NotNull Set<ResourceLocation> resolved
    ) {
        Set<String> consumed = null;
        for (ResourceLocation trait : active) {
            if (!resolved.contains(trait)) {
                if (consumed == null) {
                    consumed = new LinkedHashSet<>();
                }
                // Owners are matched as the trait's string form, so rule.owner() must use the same
                // form to be suppressed.
                consumed.add(trait.toString());
            }
        }
        return consumed == null ? Set.of() : consumed;
    }

    /**
     * Rules of the traits the resolved set gained over the active set, filtered to the given
     * trigger (when non-null) and to matching synergy gates.
     */
    @NotNull
    private static List<CombatRuleService.BoundRule> fusionRules(
            @NotNull Set<ResourceLocation> active,
            @NotNull Set<ResourceLocation> resolved,
            @NotNull Set<String> categories,
            @Nullable PBEventCombatRules.Trigger trigger
    ) {
        List<PBEventCombatRules.Rule> rules = null;
        for (ResourceLocation trait : resolved) {
            // Only traits the fusion introduced contribute; traits already active had their rules
            // collected upstream.
            if (active.contains(trait)) {
                continue;
            }
            for (PBEventCombatRules.Rule rule : PBEventCombatTraits.rules(trait)) {
                if ((trigger != null && rule.trigger() != trigger)
                        || (rule.hasSynergy() && !rule.synergy().matches(resolved, categories))) {
                    continue;
                }
                if (rules == null) {
                    rules = new ArrayList<>();
                }
                rules.add(rule);
            }
        }
        if (rules == null) {
            return List.of();
        }
        // Highest priority first.
        rules.sort(Comparator.comparingInt(PBEventCombatRules.Rule::priority).reversed());
        List<CombatRuleService.BoundRule> bound = new ArrayList<>(rules.size());
        for (PBEventCombatRules.Rule rule : rules) {
            bound.add(new CombatRuleService.BoundRule(rule, FUSED, CombatRuleService.Source.GUN, ItemStack.f_41583_));
        }
        return bound;
    }
}

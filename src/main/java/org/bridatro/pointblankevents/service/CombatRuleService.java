/*
 * Gathers the combat rules that apply to a player's gun and lints declared stack groups into
 * warning lines. Rules come from the gun item, from rules stamped on stacks, from the gun's
 * attachments, from equipped curios and from worn armor. Item rules are baked once per Item, and
 * stamped rules once per reference signature. Item bakes and the two global catalogs (group
 * cooldowns, and target-window specs per timer signal) record the generation counters of
 * PBEventCombatRules and PBEventCombatTraits; stack bakes record only the trait counter. Each of
 * these is rebuilt when its counters have moved on. collect and collectStowed turn cached rules
 * into BoundRule values carrying path, source and host, and collect may pass the list through
 * MeldResolver.
 */
package org.bridatro.pointblankevents.service;

import com.mojang.logging.LogUtils;
import com.vicmatskiv.pointblank.item.GunItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.compat.CuriosCompat;
import org.bridatro.pointblankevents.register.PBEventCombatRules;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;
import org.bridatro.pointblankevents.register.PBEventStackGroups;
import org.bridatro.pointblankevents.util.GunAttachments;
import org.bridatro.pointblankevents.util.StackTraits;
import org.slf4j.Logger;

/**
 * Has no constants, so it can never be instantiated and serves only as a holder for the static
 * caches, catalogs and collection methods.
 */
public enum CombatRuleService {
    ;

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * How many members a grouped finding names before it only gives their count.
     */
    private static final int MAX_NAMED_MEMBERS = 4;

    /**
     * Size bound on the stack-rule cache. On overflow the cache is cleared outright
     * rather than aged by access order.
     */
    private static final int MAX_CACHED_STACK_TRAITS = 256;

    /**
     * Fixed HEAD, CHEST, LEGS, FEET order; equippedArmor walks it, so armor rules are appended to
     * collected lists in this order too.
     */
    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET
    };

    /**
     * One bake per Item, not per stack, stamped with both generation counters; baked replaces a
     * stale entry under the same key rather than clearing the map.
     */
    private static final Map<Item, BakedItemRules> BAKED_ITEM_RULES = new ConcurrentHashMap<>();

    /**
     * Rules resolved for a stack's list of trait references, keyed by that list's signature.
     */
    private static final Map<String, BakedStackRules> BAKED_STACK_RULES = new ConcurrentHashMap<>();

    /**
     * Seeded with generations of -1 and an empty map, so the first call whose counters differ from
     * -1 rebuilds it. The whole record is replaced at once, so a reader that copies the field into
     * a local sees one generation pair with its matching map.
     */
    private static volatile TargetWindowCatalog targetWindowCatalog =
            new TargetWindowCatalog(-1L, -1L, Map.of());

    /**
     * Same scheme as targetWindowCatalog, holding the governing cooldown for each cooldown group
     * name.
     */
    private static volatile CooldownGroupCatalog cooldownGroupCatalog =
            new CooldownGroupCatalog(-1L, -1L, Map.of());

    /**
     * Returns the cooldown of the highest-priority rule naming this group, across inline and trait
     * rules, or 0 when no rule names it. Example: an inline rule at priority 5 with 20 ticks and a
     * trait rule at priority 5 with 40 ticks give 20, because inline rules are scanned first and a
     * tie never replaces. A trait rule at priority 6 with 40 ticks would give 40.
     */
    public static int groupCooldownTicks(@NotNull String group) {
        long inlineGeneration = PBEventCombatRules.generation();
        long traitGeneration = PBEventCombatTraits.generation();
        CooldownGroupCatalog catalog = cooldownGroupCatalog;
        // Rebuilds only when either registry's generation moved. Two threads may both rebuild
        // here; each one returns from the catalog it built itself.
        if (catalog.inlineGeneration() != inlineGeneration
                || catalog.traitGeneration() != traitGeneration) {
            Map<String, GroupCooldown> resolved = new HashMap<>();
            List<PBEventCombatRules.Rule> allRules = new ArrayList<>(PBEventCombatRules.allRules());
            allRules.addAll(PBEventCombatTraits.allRules());
            for (PBEventCombatRules.Rule rule : allRules) {
                String name = rule.cooldownGroup();
                if (name != null) {
                    GroupCooldown current = resolved.get(name);
                    // Strict greater-than keeps the first rule seen at a tied priority.
                    if (current == null || rule.priority() > current.priority()) {
                        resolved.put(name, new GroupCooldown(rule.priority(), rule.cooldownTicks()));
                    }
                }
            }
            // Map.copyOf makes the published map unmodifiable before it is stored in the volatile
            // field.
            catalog = new CooldownGroupCatalog(inlineGeneration, traitGeneration, Map.copyOf(resolved));
            cooldownGroupCatalog = catalog;
        }
        GroupCooldown governing = catalog.byGroup().get(group);
        return governing == null ? 0 : governing.cooldownTicks();
    }

    /**
     * Writes the stack group findings for all inline and trait rules to the log as warnings.
     */
    public static void reportStackGroupFindings() {
        // Inline rules first, then trait rules, the same order the cooldown catalog scans.
        List<PBEventCombatRules.Rule> rules = new ArrayList<>(PBEventCombatRules.allRules());
        rules.addAll(PBEventCombatTraits.allRules());
        for (String finding : stackGroupFindings(rules)) {
            LOGGER.warn("[PBEvents] {}", finding);
        }
    }

    /**
     * Returns the findings about declared stack groups, one entry per line.
     *
     * <p>Only members whose effect changes damage are checked for disagreement; the others
     * are reported as inert.
     */
    @NotNull
    public static List<String> stackGroupFindings(@NotNull List<PBEventCombatRules.Rule> rules) {
        // TreeMap orders groups by name, so findings come out grouped alphabetically no matter
        // what order the rules arrive in.
        Map<String, List<PBEventCombatRules.Rule>> byGroup = new TreeMap<>();
        for (PBEventCombatRules.Rule rule : rules) {
            if (rule.stackGroup() != null) {
                byGroup.computeIfAbsent(rule.stackGroup(), ignored -> new ArrayList<>()).add(rule);
            }
        }
        List<String> findings = new ArrayList<>();
        byGroup.forEach((group, members) -> {
            // Only damage-changing members take part in the agreement check. The full member list
            // still goes to the inert check and, through byGroup, to the cap check.
            List<PBEventCombatRules.Rule> contributors = members.stream()
                    .filter(member -> member.effect().changesDamage())
                    .toList();
            describeInertMembers(group, members, contributors, findings);
            describeOneGroup(group, contributors, findings);
        });
        // Declared attribute caps are checked against what the group's members grant.
        PBEventStackGroups.declared().forEach((group, caps) ->
                describeUnmatchedCaps(group, caps, byGroup.get(group), findings));
        return findings;
    }

    /**
     * Reports each declared cap that no member of its group grants.
     */
    private static void describeUnmatchedCaps(
            @NotNull String group,
            @NotNull Map<PBEventStackGroups.CapKey, PBEventStackGroups.AttributeCap> caps,
            @Nullable List<PBEventCombatRules.Rule> members,
            @NotNull List<String> findings) {
        // A group that declares no caps has nothing to report.
        if (caps.isEmpty()) {
            return;
        }
        // A declared group that no rule names has no byGroup entry and arrives as null; one
        // message then covers all of its caps.
        if (members == null || members.isEmpty()) {
            findings.add(String.format(Locale.ROOT,
                    "stack group '%s' declares %d attribute cap(s) and no rule names that group, "
                            + "so none of them bounds anything.",
                    group,
                    caps.size()));
            return;
        }
        // A cap is keyed by (attribute, operation), so it only bounds members that grant
        // that attribute with the same operation.
        Set<PBEventStackGroups.CapKey> granted = new LinkedHashSet<>();
        // Every member counts here, including those whose effect never changes damage, because
        // caps concern attribute grants.
        for (PBEventCombatRules.Rule member : members) {
            for (PBEventCombatRules.AttributeEffect effect : member.effect().attributes()) {
                granted.add(new PBEventStackGroups.CapKey(effect.attributeId(), effect.operation()));
            }
        }
        caps.forEach((key, cap) -> {
            if (granted.contains(key)) {
                return;
            }
            // Gathers the operations members do grant for the same attribute, so the message can
            // say which operation to name. Example: members that grant attribute A only as
            // operation X, against a cap keyed (A, Y), give otherOperations "x" and take the
            // second message.
            String otherOperations = granted.stream()
                    .filter(other -> other.attributeId().equals(key.attributeId()))
                    .map(other -> other.operation().name().toLowerCase(Locale.ROOT))
                    .collect(Collectors.joining(", "));
            findings.add(otherOperations.isEmpty()
                    ? String.format(Locale.ROOT,
                            "stack group '%s' bounds %s, which no member of it grants, "
                                    + "so the cap does nothing.",
                            group,
                            cap)
                    : String.format(Locale.ROOT,
                            "stack group '%s' bounds %s, but its members grant that attribute "
                                    + "as %s. A cap only bounds the operation it names, so this "
                                    + "one does nothing — name the operation on the cap.",
                            group,
                            cap,
                            otherOperations));
        });
    }

    /**
     * Reports members whose effect never changes damage. It receives the full member list and the
     * contributors filtered from it, so the difference in size is the inert count.
     */
    private static void describeInertMembers(
            @NotNull String group,
            @NotNull List<PBEventCombatRules.Rule> members,
            @NotNull List<PBEventCombatRules.Rule> contributors,
            @NotNull List<String> findings) {
        int inert = members.size() - contributors.size();
        if (inert == 0) {
            return;
        }
        // Each inert member is named as owner|id pN. With MAX_NAMED_MEMBERS at 4, four inert
        // members are listed by name, while five collapse to "5 rules".
        List<String> named = members.stream()
                .filter(member -> !member.effect().changesDamage())
                .map(CombatRuleService::describe)
                .toList();
        // Past MAX_NAMED_MEMBERS only the count is given.
        String who = named.size() > MAX_NAMED_MEMBERS
                ? named.size() + " rules"
                : String.join(", ", named);
        // Two wordings. When no member changes damage, the whole group is called inert. Otherwise,
        // for example, 6 members with 2 contributors read "4 of 6 members".
        findings.add(contributors.isEmpty()
                ? String.format(Locale.ROOT,
                        "stack group '%s' has %d members and not one of them changes damage, "
                                + "so its stacking and stackGroupCap govern nothing at all. "
                                + "Only damageMultiplier and damageScaling resolve through a "
                                + "group — an attribute grant is not bounded by one. Members: %s.",
                        group,
                        members.size(),
                        who)
                : String.format(Locale.ROOT,
                        "stack group '%s': %d of %d members declare it on an effect that never "
                                + "changes damage, so their stacking and stackGroupCap do "
                                + "nothing and they are not held to the group's ceiling. Members: %s.",
                        group,
                        inert,
                        members.size(),
                        who));
    }

    /**
     * Receives only the damage-changing members. Fewer than two cannot disagree, and the size
     * check also guarantees below that a top priority exists and that at least one member holds
     * it.
     */
    private static void describeOneGroup(
            @NotNull String group,
            @NotNull List<PBEventCombatRules.Rule> members,
            @NotNull List<String> findings) {
        if (members.size() < 2) {
            return;
        }
        // Insertion-ordered, so the variants appear in member order, and each remembers
        // who carries it.
        Map<String, List<String>> policies = new LinkedHashMap<>();
        Map<String, List<String>> caps = new LinkedHashMap<>();
        // Each member goes into both maps: keyed once by its lowercased stacking name and once by
        // its formatted cap.
        for (PBEventCombatRules.Rule member : members) {
            policies
                    .computeIfAbsent(member.stacking().name().toLowerCase(Locale.ROOT), ignored -> new ArrayList<>())
                    .add(describe(member));
            // capName rounds to three decimals, so caps of 1.5 and 1.5004 both key as "1.500" and
            // count as agreeing.
            caps
                    .computeIfAbsent(capName(member.stackGroupCap()), ignored -> new ArrayList<>())
                    .add(describe(member));
        }
        // A single key in both maps means every member agrees, and nothing is reported.
        if (policies.size() < 2 && caps.size() < 2) {
            return;
        }
        findings.add(String.format(Locale.ROOT,
                "stack group '%s' has %d members that do not agree about how it combines. "
                        + "Whichever of them has the highest priority among those that fire "
                        + "governs the rest on that hit, so the group's behaviour depends on "
                        + "the loadout.",
                group, members.size()));
        if (policies.size() > 1) {
            findings.add("  stacking: " + summarize(policies));
        }
        if (caps.size() > 1) {
            findings.add("  stackGroupCap: " + summarize(caps));
        }
        // A tie at the highest priority leaves the choice to the declaring file's id.
        int top = members.stream().mapToInt(PBEventCombatRules.Rule::priority).max().orElse(0);
        // Lists every member at the top priority. members has at least two entries here, so the
        // orElse(0) fallback never supplies top.
        List<String> tied = members.stream()
                .filter(member -> member.priority() == top)
                .map(CombatRuleService::describe)
                .toList();
        // One entry is a clear winner and is named. More than one reports the size of the tie and
        // every tied member.
        findings.add(tied.size() > 1
                ? String.format(Locale.ROOT,
                        "  priority %d is a %d-way tie (%s), so which of them governs is settled "
                                + "by the declaring file's id rather than by anything a pack "
                                + "chose. Give the intended one a higher priority.",
                        top, tied.size(), String.join(", ", tied))
                : "  " + tied.get(0) + " carries the highest priority, so it governs whenever it fires.");
    }

    @NotNull
    private static String describe(@NotNull PBEventCombatRules.Rule rule) {
        // Formats a rule for findings as owner|id followed by " p" and its priority, so priority 3
        // ends in " p3".
        return rule.owner() + "|" + rule.id() + " p" + rule.priority();
    }

    @NotNull
    private static String capName(double cap) {
        // Infinite caps of either sign print as "uncapped". Locale.ROOT keeps the decimal
        // separator a dot whatever the JVM locale is.
        return Double.isInfinite(cap) ? "uncapped" : String.format(Locale.ROOT, "%.3f", cap);
    }

    @NotNull
    private static String summarize(@NotNull Map<String, List<String>> variants) {
        List<String> parts = new ArrayList<>();
        // Lists variants by how many members carry them, most first. The ordered stream's sort is
        // stable, so variants with equal counts keep member order. A variant with more than four
        // carriers shows only its count, as "name (5 rules)".
        variants.entrySet().stream()
                .sorted(Comparator.<Map.Entry<String, List<String>>>comparingInt(
                        entry -> entry.getValue().size()).reversed())
                .forEach(entry -> {
                    List<String> who = entry.getValue();
                    parts.add(who.size() > MAX_NAMED_MEMBERS
                            ? entry.getKey() + " (" + who.size() + " rules)"
                            : entry.getKey() + " (" + String.join(", ", who) + ")");
                });
        return String.join(", ", parts);
    }

    /**
     * Returns every target-window spec that any inline or trait rule declares with target history
     * for this signal, deduplicated and in first-seen order, or an empty list for a signal no rule
     * uses.
     */
    @NotNull
    public static List<PBEventCombatRules.TargetWindowSpec> targetWindowSpecs(
            @NotNull PBEventCombatRules.TimerSignal signal) {
        long inlineGeneration = PBEventCombatRules.generation();
        long traitGeneration = PBEventCombatTraits.generation();
        TargetWindowCatalog catalog = targetWindowCatalog;
        // Rebuilt only on a generation change, the same way as the cooldown catalog.
        if (catalog.inlineGeneration() != inlineGeneration
                || catalog.traitGeneration() != traitGeneration) {
            EnumMap<PBEventCombatRules.TimerSignal, Set<PBEventCombatRules.TargetWindowSpec>> mutable =
                    new EnumMap<>(PBEventCombatRules.TimerSignal.class);
            List<PBEventCombatRules.Rule> allRules = new ArrayList<>(PBEventCombatRules.allRules());
            allRules.addAll(PBEventCombatTraits.allRules());
            for (PBEventCombatRules.Rule rule : allRules) {
                for (PBEventCombatRules.EventWindow requirement : rule.conditions().allEventWindows()) {
                    if (requirement.usesTargetHistory()) {
                        // LinkedHashSet drops equal specs declared by several rules and keeps
                        // first-seen order.
                        mutable.computeIfAbsent(requirement.event(), ignored -> new LinkedHashSet<>())
                                .add(requirement.targetWindowSpec());
                    }
                }
            }
            EnumMap<PBEventCombatRules.TimerSignal, List<PBEventCombatRules.TargetWindowSpec>> bySignal =
                    new EnumMap<>(PBEventCombatRules.TimerSignal.class);
            // Signals with no specs get no key; getOrDefault below turns them into an empty list.
            mutable.forEach((signalKey, specs) -> bySignal.put(signalKey, List.copyOf(specs)));
            catalog = new TargetWindowCatalog(
                    inlineGeneration,
                    traitGeneration,
                    Collections.unmodifiableMap(bySignal));
            targetWindowCatalog = catalog;
        }
        return catalog.bySignal().getOrDefault(signal, List.of());
    }

    /**
     * Target-window specs for this signal used by the rules currently collected for the
     * player and gun.
     */
    @NotNull
    public static List<PBEventCombatRules.TargetWindowSpec> activeTargetWindowSpecs(
            @NotNull Player player,
            @NotNull ItemStack gun,
            @NotNull PBEventCombatRules.TimerSignal signal) {
        // The global catalog serves as a cheap precheck: when no rule anywhere uses this signal,
        // collecting the player's rules is skipped.
        if (targetWindowSpecs(signal).isEmpty()) {
            return List.of();
        }
        Set<PBEventCombatRules.TargetWindowSpec> result = new LinkedHashSet<>();
        // Collects across every trigger, because a window requirement can sit on a rule of any
        // trigger.
        for (BoundRule bound : collect(player, gun)) {
            for (PBEventCombatRules.EventWindow requirement : bound.rule().conditions().allEventWindows()) {
                if (!requirement.usesTargetHistory() || requirement.event() != signal) {
                    continue;
                }
                result.add(requirement.targetWindowSpec());
            }
        }
        // Returns List.of() when nothing matched, otherwise an unmodifiable copy in first-seen
        // order.
        return result.isEmpty() ? List.of() : List.copyOf(result);
    }

    /**
     * Collects the active rules for a weapon from the gun, its attachments, equipped curios
     * and worn armor.
     *
     * @param player the wielding player
     * @param gun    the gun stack
     * @return every active rule, in any trigger
     */
    @NotNull
    public static List<BoundRule> collect(@NotNull Player player, @NotNull ItemStack gun) {
        // A null trigger tells collectInternal and the helpers it calls not to filter by trigger.
        return collectInternal(player, gun, null);
    }

    /**
     * Collects only the active rules for a specific trigger.
     *
     * @param player  the wielding player
     * @param gun     the gun stack
     * @param trigger the trigger to filter to
     * @return every active rule whose trigger matches
     */
    @NotNull
    public static List<BoundRule> collect(
            @NotNull Player player,
            @NotNull ItemStack gun,
            @NotNull PBEventCombatRules.Trigger trigger) {
        return collectInternal(player, gun, trigger);
    }

    @NotNull
    private static List<BoundRule> collectInternal(
            @NotNull Player player,
            @NotNull ItemStack gun,
            PBEventCombatRules.Trigger trigger) {
        // Stacks that fail the m_41619_ check, or whose item is not a GunItem, get no rules.
        if (gun.m_41619_() || !(gun.m_41720_() instanceof GunItem)) {
            return List.of();
        }

        BakedItemRules gunRules = baked(gun);
        // Taken straight from the bake. These lists are unmodifiable and shared by every stack of
        // the gun's item.
        List<BoundRule> gunBindings = trigger == null
                ? gunRules.gunBindings()
                : gunRules.gunBindingsByTrigger().getOrDefault(trigger, List.of());
        // Trait rules stamped on this particular stack are resolved apart from the item bake.
        List<PBEventCombatRules.Rule> gunStackRules = stackRules(gun, trigger);
        Map<String, ItemStack> attachments = GunAttachments.of(gun);
        // Curios are queried only when CuriosCompat reports the mod loaded; otherwise that source
        // adds nothing.
        List<CuriosCompat.EquippedStack> curios = CuriosCompat.isLoaded()
                ? CuriosCompat.equipped(player)
                : List.of();
        List<EquippedArmor> armor = equippedArmor(player);

        // Read once, so the fast path and the full path agree on whether melding applies.
        boolean melding = MeldResolver.isActive();
        // Fast path: when the gun's baked rules are the only source, the shared list is returned
        // without copying, or handed to MeldResolver.
        if (gunStackRules.isEmpty() && attachments.isEmpty() && curios.isEmpty() && armor.isEmpty()) {
            return melding
                    ? MeldResolver.apply(gun, attachments, curios, armor, gunBindings, trigger)
                    : gunBindings;
        }

        // Result order: baked gun rules by priority, then rules stamped on the gun stack, then
        // attachments in the order the attachments map iterates, then curios, then armor.
        List<BoundRule> result = new ArrayList<>(gunBindings);
        for (PBEventCombatRules.Rule rule : gunStackRules) {
            // Stamped gun rules are bound like baked ones, with path "/" and Source.GUN, but are
            // built on each call because they depend on the stack.
            result.add(new BoundRule(rule, "/", Source.GUN, ItemStack.f_41583_));
        }
        for (Map.Entry<String, ItemStack> entry : attachments.entrySet()) {
            String path = entry.getKey();
            ItemStack attachmentStack = entry.getValue();
            for (PBEventCombatRules.Rule rule : itemRules(attachmentStack, trigger)) {
                // A whenSelected rule only applies while its attachment is the selected one.
                if (rule.whenSelected() && !GunAttributeService.isSelected(gun, path, attachmentStack.m_41720_())) {
                    continue;
                }
                // Attachment rules record the attachment's path and use the gun, not the
                // attachment stack, as their host.
                result.add(new BoundRule(rule, path, Source.ATTACHMENT, gun));
            }
        }

        addCurioRules(curios, trigger, result);
        addArmorRules(armor, trigger, result);

        if (melding) {
            List<BoundRule> melded = MeldResolver.apply(gun, attachments, curios, armor, result, trigger);
            // Both branches return an unmodifiable list, and List.of() when empty.
            return melded.isEmpty() ? List.of() : List.copyOf(melded);
        }
        return result.isEmpty() ? List.of() : List.copyOf(result);
    }

    /**
     * Trigger-filtered rules from the gun and its attachments that keep running while the
     * gun is stowed.
     */
    @NotNull
    public static List<BoundRule> collectStowed(
            @NotNull Player player,
            @NotNull ItemStack gun,
            @NotNull PBEventCombatRules.Trigger trigger) {
        // Same gate as collectInternal, but here a trigger is always required.
        if (gun.m_41619_() || !(gun.m_41720_() instanceof GunItem)) {
            return List.of();
        }

        BakedItemRules gunRules = baked(gun);
        List<BoundRule> result = new ArrayList<>();
        // Only baked gun bindings flagged runsWhileStowed are kept. Curios and armor are not
        // consulted at all.
        for (BoundRule bound : gunRules.gunBindingsByTrigger().getOrDefault(trigger, List.of())) {
            if (bound.rule().runsWhileStowed()) {
                result.add(bound);
            }
        }

        for (PBEventCombatRules.Rule rule : stackRules(gun, trigger)) {
            if (rule.runsWhileStowed()) {
                result.add(new BoundRule(rule, "/", Source.GUN, ItemStack.f_41583_));
            }
        }

        // An attachment rule must pass runsWhileStowed and, if it is whenSelected, the selected
        // check as well.
        for (Map.Entry<String, ItemStack> entry : GunAttachments.of(gun).entrySet()) {
            String path = entry.getKey();
            ItemStack attachmentStack = entry.getValue();
            for (PBEventCombatRules.Rule rule : itemRules(attachmentStack, trigger)) {
                if (!rule.runsWhileStowed()) {
                    continue;
                }
                // A whenSelected rule only applies while its attachment is the selected one.
                if (rule.whenSelected() && !GunAttributeService.isSelected(gun, path, attachmentStack.m_41720_())) {
                    continue;
                }
                result.add(new BoundRule(rule, path, Source.ATTACHMENT, gun));
            }
        }
        return result.isEmpty() ? List.of() : List.copyOf(result);
    }

    /**
     * Keys of the rules borne by equipped curios and worn armor, without the gun and
     * without melding.
     */
    @NotNull
    public static Set<String> equippedHostRuleKeys(@NotNull Player player) {
        // Uses a null trigger, so rules for every trigger are included. The gun and MeldResolver
        // play no part.
        List<BoundRule> rules = new ArrayList<>();
        if (CuriosCompat.isLoaded()) {
            addCurioRules(CuriosCompat.equipped(player), null, rules);
        }
        addArmorRules(equippedArmor(player), null, rules);
        if (rules.isEmpty()) {
            return Set.of();
        }
        // Keys include the path, so the same rule on two armor pieces yields two keys, while
        // duplicates at one path collapse into one.
        Set<String> keys = new LinkedHashSet<>();
        for (BoundRule rule : rules) {
            keys.add(rule.key());
        }
        // Set.copyOf returns an unmodifiable set with no defined iteration order.
        return Set.copyOf(keys);
    }

    private static void addCurioRules(
            @NotNull List<CuriosCompat.EquippedStack> equippedStacks,
            PBEventCombatRules.Trigger trigger,
            @NotNull List<BoundRule> result) {
        for (CuriosCompat.EquippedStack equipped : equippedStacks) {
            ItemStack stack = equipped.stack();
            // Path example: slot type T at index 2 gives "curios/T/2/" followed by the item's
            // registry id.
            String path = "curios/" + equipped.slotType() + "/" + equipped.slotIndex() + "/" + itemId(stack);
            for (PBEventCombatRules.Rule rule : itemRules(stack, trigger)) {
                // whenSelected rules belong to attachments, so curios skip them.
                if (!rule.whenSelected()) {
                    result.add(new BoundRule(rule, path, Source.CURIO, stack));
                }
            }
        }
    }

    private static void addArmorRules(
            @NotNull List<EquippedArmor> equippedStacks,
            PBEventCombatRules.Trigger trigger,
            @NotNull List<BoundRule> result) {
        for (EquippedArmor equipped : equippedStacks) {
            ItemStack stack = equipped.stack();
            // The path is "armor/", the slot's m_20751_ value, then the item's registry id.
            // whenSelected rules are skipped, as they are for curios.
            String path = "armor/" + equipped.slot().m_20751_() + "/" + itemId(stack);
            for (PBEventCombatRules.Rule rule : itemRules(stack, trigger)) {
                if (!rule.whenSelected()) result.add(new BoundRule(rule, path, Source.ARMOR, stack));
            }
        }
    }

    /**
     * Where a BoundRule was found; isEquippedHost separates worn sources from the gun and its
     * attachments.
     */
    public enum Source {
        GUN,
        ATTACHMENT,
        CURIO,
        /**
         * An equipped armor piece; read whether or not Curios is loaded.
         */
        ARMOR;

        /** Whether the rule comes from an equipped curio or armor piece. */
        public boolean isEquippedHost() {
            return this == CURIO || this == ARMOR;
        }
    }

    @NotNull
    public static List<EquippedArmor> equippedArmor(@NotNull Player player) {
        // Allocated only once a slot qualifies, so a player with no contributing armor gets
        // List.of(). Otherwise the mutable list is returned as built.
        List<EquippedArmor> result = null;
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            ItemStack stack = player.m_6844_(slot);
            if (!stack.m_41619_() && contributes(stack)) {
                if (result == null) {
                    result = new ArrayList<>(ARMOR_SLOTS.length);
                }
                result.add(new EquippedArmor(slot, stack));
            }
        }
        return result == null ? List.of() : result;
    }

    /**
     * Whether a worn piece carries any rules or stack traits, or, while melding is active,
     * any trait references.
     */
    private static boolean contributes(@NotNull ItemStack stack) {
        // baked(stack) also fills BAKED_ITEM_RULES for the armor item. Trait references count only
        // while melding is active.
        return !baked(stack).all().isEmpty()
                || !StackTraits.read(stack).isEmpty()
                || (MeldResolver.isActive() && !PBEventCombatTraits.itemReferences(stack).isEmpty());
    }

    /**
     * A worn armor piece and the slot it occupies.
     */
    public record EquippedArmor(@NotNull EquipmentSlot slot, @NotNull ItemStack stack) {
    }

    /**
     * Rules from the trait references stamped on this stack, cached by the references'
     * signature until the trait generation changes.
     */
    @NotNull
    private static List<PBEventCombatRules.Rule> stackRules(
            @NotNull ItemStack stack,
            PBEventCombatRules.Trigger trigger) {
        // With no stamped references, the cache is never consulted.
        List<ResourceLocation> references = PBEventCombatTraits.stackReferences(stack);
        if (references.isEmpty()) {
            return List.of();
        }

        long traitGeneration = PBEventCombatTraits.generation();
        String key = signature(references);
        BakedStackRules baked = BAKED_STACK_RULES.get(key);
        // Staleness is checked per entry: an entry from an older trait generation is rebaked and
        // overwritten under the same key.
        if (baked == null || baked.traitGeneration() != traitGeneration) {
            baked = bakeStack(references, traitGeneration);
            // Size is checked before the put, so at 256 entries the map is emptied and then holds
            // only this one. This happens even when the key was already present.
            if (BAKED_STACK_RULES.size() >= MAX_CACHED_STACK_TRAITS) {
                // Cleared outright at the bound; there is no eviction order.
                BAKED_STACK_RULES.clear();
            }
            BAKED_STACK_RULES.put(key, baked);
        }
        // A null trigger returns all stamped rules by priority; otherwise only that trigger's
        // slice is returned.
        return trigger == null ? baked.all() : baked.byTrigger().getOrDefault(trigger, List.of());
    }

    /**
     * A copy of the rules sorted by descending priority; lists of fewer than two rules are
     * returned as they are.
     */
    @NotNull
    private static List<PBEventCombatRules.Rule> byPriority(
            @NotNull List<PBEventCombatRules.Rule> rules) {
        if (rules.size() < 2) {
            return rules;
        }
        List<PBEventCombatRules.Rule> sorted = new ArrayList<>(rules);
        // List.sort is stable, so rules of equal priority keep their input order. In bake, that
        // puts inline rules ahead of trait rules at a tie.
        sorted.sort(Comparator.comparingInt(PBEventCombatRules.Rule::priority).reversed());
        return sorted;
    }

    @NotNull
    private static BakedStackRules bakeStack(
            @NotNull List<ResourceLocation> references,
            long traitGeneration) {
        // Rules are sorted before grouping, so each trigger's list comes out in descending
        // priority.
        List<PBEventCombatRules.Rule> all = byPriority(PBEventCombatTraits.rules(references));
        if (all.isEmpty()) {
            return new BakedStackRules(traitGeneration, List.of(), Map.of());
        }

        EnumMap<PBEventCombatRules.Trigger, List<PBEventCombatRules.Rule>> byTrigger =
                new EnumMap<>(PBEventCombatRules.Trigger.class);
        for (PBEventCombatRules.Rule rule : all) {
            byTrigger.computeIfAbsent(rule.trigger(), ignored -> new ArrayList<>()).add(rule);
        }
        // Each trigger's list is frozen with List.copyOf, so callers cannot change the cached
        // lists.
        byTrigger.replaceAll((ignored, rules) -> List.copyOf(rules));
        return new BakedStackRules(traitGeneration, all, Collections.unmodifiableMap(byTrigger));
    }

    /**
     * A cache key for a list of trait references: the references joined by spaces, in order.
     */
    @NotNull
    private static String signature(@NotNull List<ResourceLocation> references) {
        // A single reference needs no builder; its string is the key.
        if (references.size() == 1) {
            return references.get(0).toString();
        }
        // Order matters: references a then b and references b then a give different keys and
        // separate cache entries.
        StringBuilder builder = new StringBuilder();
        for (ResourceLocation reference : references) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(reference);
        }
        return builder.toString();
    }

    @NotNull
    private static String itemId(@NotNull ItemStack stack) {
        // Falls back to the item's toString when the registry returns no key.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id == null ? stack.m_41720_().toString() : id.toString();
    }

    @NotNull
    private static List<PBEventCombatRules.Rule> itemRules(
            @NotNull ItemStack stack,
            PBEventCombatRules.Trigger trigger) {
        // Stacks failing the m_41619_ check carry no rules.
        if (stack.m_41619_()) {
            return List.of();
        }

        BakedItemRules baked = baked(stack);
        List<PBEventCombatRules.Rule> item = trigger == null
                ? baked.all()
                : baked.byTrigger().getOrDefault(trigger, List.of());

        // Rules stamped on the stack itself are appended after the item's own.
        List<PBEventCombatRules.Rule> stamped = stackRules(stack, trigger);
        if (stamped.isEmpty()) {
            return item;
        }
        if (item.isEmpty()) {
            return stamped;
        }
        // Item rules come first, then stamped ones. Each part is sorted by priority, but the
        // joined list is not re-sorted, so a high-priority stamped rule still follows low-priority
        // item rules.
        List<PBEventCombatRules.Rule> combined = new ArrayList<>(item.size() + stamped.size());
        combined.addAll(item);
        combined.addAll(stamped);
        return combined;
    }

    @NotNull
    private static BakedItemRules baked(@NotNull ItemStack stack) {
        Item item = stack.m_41720_();
        long inlineGeneration = PBEventCombatRules.generation();
        long traitGeneration = PBEventCombatTraits.generation();
        // Keyed by the Item, so every stack of an item shares one bake until either generation
        // changes.
        BakedItemRules baked = BAKED_ITEM_RULES.get(item);
        if (baked == null
                || baked.inlineGeneration() != inlineGeneration
                || baked.traitGeneration() != traitGeneration) {
            // A concurrent caller may bake the same item as well; the later put wins.
            baked = bake(stack, inlineGeneration, traitGeneration);
            BAKED_ITEM_RULES.put(item, baked);
        }
        return baked;
    }

    /**
     * Bakes an item's inline and trait rules, sorted by priority and grouped by trigger,
     * together with their gun bindings.
     */
    @NotNull
    private static BakedItemRules bake(
            @NotNull ItemStack stack,
            long inlineGeneration,
            long traitGeneration) {
        List<PBEventCombatRules.Rule> inline = PBEventCombatRules.get(stack.m_41720_());
        List<PBEventCombatRules.Rule> traits = PBEventCombatTraits.get(stack);
        // Items with no rules still get a cached empty bake, so they are not re-resolved on every
        // call while the generations hold.
        if (inline.isEmpty() && traits.isEmpty()) {
            return new BakedItemRules(
                    inlineGeneration,
                    traitGeneration,
                    List.of(),
                    Map.of(),
                    List.of(),
                    Map.of());
        }

        List<PBEventCombatRules.Rule> combined = new ArrayList<>(inline.size() + traits.size());
        combined.addAll(inline);
        combined.addAll(traits);
        List<PBEventCombatRules.Rule> all = byPriority(combined);
        EnumMap<PBEventCombatRules.Trigger, List<PBEventCombatRules.Rule>> mutable =
                new EnumMap<>(PBEventCombatRules.Trigger.class);
        for (PBEventCombatRules.Rule rule : all) {
            mutable.computeIfAbsent(rule.trigger(), ignored -> new ArrayList<>()).add(rule);
        }
        EnumMap<PBEventCombatRules.Trigger, List<PBEventCombatRules.Rule>> byTrigger =
                new EnumMap<>(PBEventCombatRules.Trigger.class);
        mutable.forEach((trigger, rules) -> byTrigger.put(trigger, List.copyOf(rules)));

        // Gun bindings are prebuilt for every baked item with path "/" and Source.GUN, so collect
        // can return them without allocating.
        List<BoundRule> gunBindings = all.stream()
                .map(rule -> new BoundRule(rule, "/", Source.GUN, ItemStack.f_41583_))
                .toList();
        EnumMap<PBEventCombatRules.Trigger, List<BoundRule>> gunBindingsByTrigger =
                new EnumMap<>(PBEventCombatRules.Trigger.class);
        // Grouping the already-sorted bindings keeps each trigger's bindings in priority order,
        // matching byTrigger.
        for (BoundRule binding : gunBindings) {
            gunBindingsByTrigger
                    .computeIfAbsent(binding.rule().trigger(), ignored -> new ArrayList<>())
                    .add(binding);
        }
        gunBindingsByTrigger.replaceAll((ignored, bindings) -> List.copyOf(bindings));

        return new BakedItemRules(
                inlineGeneration,
                traitGeneration,
                List.copyOf(all),
                Collections.unmodifiableMap(byTrigger),
                gunBindings,
                Collections.unmodifiableMap(gunBindingsByTrigger));
    }

    /**
     * A rule bound to where it was found.
     */
    public static final class BoundRule {
        private final PBEventCombatRules.Rule rule;
        private final String path;
        private final Source source;
        private final ItemStack host;
        /**
         * Not final: it is filled on the first key() call. Racing threads each build an equal
         * string, so the cached value does not depend on which write lands.
         */
        private String key;

        BoundRule(@NotNull PBEventCombatRules.Rule rule,
                  @NotNull String path,
                  @NotNull Source source,
                  @NotNull ItemStack host) {
            this.rule = rule;
            this.path = path;
            this.source = source;
            this.host = host;
        }

        public PBEventCombatRules.Rule rule() {
            return rule;
        }

        /**
         * {@code "/"} for the gun itself, the attachment path for an attachment,
         * {@code "curios/<type>/<index>/<item>"} for a curio and
         * {@code "armor/<slot>/<item>"} for worn armor.
         */
        public String path() {
            return path;
        }

        public Source source() {
            return source;
        }

        /**
         * The stack the rule is bound to: empty for the gun's own rules, the gun for an
         * attachment's rules, and the worn stack itself for a curio or armor piece.
         */
        public ItemStack host() {
            return host;
        }

        /**
         * The rule's key joined with the path, built lazily and cached.
         */
        public String key() {
            // Example: rule key K at path "armor/S/I" gives "K|armor/S/I", so the same rule found
            // on two hosts gets two distinct keys.
            String result = this.key;
            if (result == null) {
                result = this.rule.key() + "|" + this.path;
                this.key = result;
            }
            return result;
        }
    }

    /**
     * One item's bake: the generations it was built against, its rules by priority overall and per
     * trigger, and the same rules pre-bound as gun rules overall and per trigger.
     */
    private record BakedItemRules(
            long inlineGeneration,
            long traitGeneration,
            List<PBEventCombatRules.Rule> all,
            Map<PBEventCombatRules.Trigger, List<PBEventCombatRules.Rule>> byTrigger,
            List<BoundRule> gunBindings,
            Map<PBEventCombatRules.Trigger, List<BoundRule>> gunBindingsByTrigger) {}

    /**
     * Validated only against the trait generation, since bakeStack reads only PBEventCombatTraits.
     */
    private record BakedStackRules(
            long traitGeneration,
            List<PBEventCombatRules.Rule> all,
            Map<PBEventCombatRules.Trigger, List<PBEventCombatRules.Rule>> byTrigger) {}

    /**
     * bySignal holds only signals with at least one spec, and each of its lists is unmodifiable.
     */
    private record TargetWindowCatalog(
            long inlineGeneration,
            long traitGeneration,
            Map<PBEventCombatRules.TimerSignal, List<PBEventCombatRules.TargetWindowSpec>> bySignal) {}

    /**
     * Keeps the governing rule's priority so later rules can be compared against it while the
     * catalog is built.
     */
    private record GroupCooldown(
            int priority,
            int cooldownTicks) {}

    /**
     * byGroup maps each cooldown group name to the cooldown of the rule that governs it.
     */
    private record CooldownGroupCatalog(
            long inlineGeneration,
            long traitGeneration,
            Map<String, GroupCooldown> byGroup) {}
}

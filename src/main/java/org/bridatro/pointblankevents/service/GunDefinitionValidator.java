package org.bridatro.pointblankevents.service;

import com.vicmatskiv.pointblank.item.FireModeInstance;
import com.vicmatskiv.pointblank.item.GunItem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.register.GunDefinition;
import org.bridatro.pointblankevents.register.MeldGrammar;
import org.bridatro.pointblankevents.register.PBEventCombatRules;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;
import org.bridatro.pointblankevents.register.PBEventGunDefinitions;
import org.bridatro.pointblankevents.register.PBEventPerkPools;
import org.bridatro.pointblankevents.register.PBEventTraitFusions;
import org.bridatro.pointblankevents.register.PerkEntry;
import org.bridatro.pointblankevents.register.TraitSynergy;

/**
 * Cross-checks the loaded gun definitions, tags, traits, perk pools and fusions against each
 * other, reporting relationships that can never work out.
 */
public enum GunDefinitionValidator {
   /**
    * No constants: the enum only groups static checks and cannot be instantiated.
    */
   ;

   /**
    * The lowest total load a weapon's fixed perks may hand back.
    */
   private static final int NEGATIVE_LOAD_FLOOR = -3;

   /**
    * Every problem found, as a readable line naming the resource and the mistake. An empty
    * list means the configuration agrees with itself.
    */
   @NotNull
   public static List<String> validate() {
      // Every check appends to this list and none stops early, so one run reports every problem at
      // once.
      List<String> problems = new ArrayList<>();
      // Synergy partners and tags are checked once for the whole configuration; definitions are
      // checked one by one after that.
      validateSynergyPartners(problems);
      validateTags(problems);
      for (GunDefinition definition : PBEventGunDefinitions.all().values()) {
         validateDefinition(definition, problems);
      }
      validateFusions(problems);
      // The caller gets an unmodifiable copy.
      return List.copyOf(problems);
   }

   /** A tag with no resolvable member produces nothing. */
   private static void validateTags(@NotNull List<String> problems) {
      for (Map.Entry<ResourceLocation, List<ResourceLocation>> entry :
            PBEventGunDefinitions.allTags().entrySet()) {
         int resolved = 0;
         for (ResourceLocation member : entry.getValue()) {
            if (PBEventGunDefinitions.contains(member)) {
               resolved++;
            }
         }
         // A tag with no members at all lands here too, reported as none of its 0 members.
         if (resolved == 0) {
            problems.add("tag " + entry.getKey() + ": none of its " + entry.getValue().size()
                  + " member(s) name a loaded definition, so it can never produce a weapon");
         }
      }
   }

   /**
    * A concrete definition must have a registered base item; an abstract one must be inherited
    * by some other definition.
    */
   private static void validateDefinition(@NotNull GunDefinition definition,
                                          @NotNull List<String> problems) {
      String name = definition.id().toString();

      // Abstract definitions skip the base-item check; they only have to be inherited by
      // something.
      if (definition.isAbstract()) {
         if (!PBEventGunDefinitions.isInherited(definition.id())) {
            problems.add(name + ": declares no base and no definition inherits it,"
                  + " so it can never produce a weapon");
         }
      } else if (definition.baseItem() == null) {
         problems.add(name + ": base item '" + definition.base() + "' is not registered");
      }

      // A fixed perk names a trait; that trait must resolve.
      for (ResourceLocation trait : definition.traits()) {
         if (!PBEventCombatTraits.contains(trait)) {
            problems.add(name + ": fixed perk '" + trait + "' is not a loaded trait");
         }
      }

      for (MeldGrammar.Violation violation : MeldGrammar.validate(definition.traits())) {
         problems.add(name + ": fixed perks are illegal — " + violation.describe());
      }

      validateCapacity(definition, problems);

      validateFireModes(definition, problems);

      for (GunDefinition.RollTable table : definition.rollTables()) {
         if (table.columns().isEmpty()) {
            problems.add(name + ": table '" + table.id() + "' has no columns");
         }
         for (GunDefinition.RollColumn column : table.columns()) {
            validateColumn(definition, table, column, problems);
         }
         validateTableBudget(definition, table, problems);
      }

      validateGatesCanOpen(definition, problems);
   }

   /**
    * Fixed perks must not already exceed the weapon's capacity, and their refunds must not go
    * past {@link #NEGATIVE_LOAD_FLOOR}.
    */
   private static void validateCapacity(@NotNull GunDefinition definition,
                                        @NotNull List<String> problems) {
      if (!definition.budgeted()) {
         return; // no capacity means nothing is ever charged or refunded
      }

      String name = definition.id().toString();
      int capacity = definition.capacity();

      int fixed = MeldGrammar.totalLoad(definition.traits());
      // Example: a capacity of 5 with fixed perks costing 6 leaves nothing for any column.
      if (fixed > capacity) {
         problems.add(name + ": fixed perks cost " + fixed + " against a capacity of " + capacity
               + ", so no column can ever draw anything");
      }

      int refunded = MeldGrammar.refundedLoad(definition.traits());
      // With the floor at -3, a refund of -3 passes and -4 is reported.
      if (refunded < NEGATIVE_LOAD_FLOOR) {
         problems.add(name + ": fixed perks hand back " + refunded + " of load, past the floor of "
               + NEGATIVE_LOAD_FLOOR + " — a weapon may carry a downside, not be built out of them");
      }
   }

   /**
    * Displaced fire modes must exist on the base gun, and a weapon must not be left without
    * any fire mode.
    */
   private static void validateFireModes(@NotNull GunDefinition definition,
                                         @NotNull List<String> problems) {
      // With no fire-mode declarations there is nothing to check, even when the base item is not a
      // gun.
      if (definition.fireModes().isEmpty() && definition.displacedFireModes().isEmpty()) {
         return;
      }

      String name = definition.id().toString();
      if (definition.isAbstract()) {
         // An abstract definition has no base gun of its own to check against.
         return;
      }

      // A null base item also fails this test.
      if (!(definition.baseItem() instanceof GunItem gun)) {
         problems.add(name + ": declares fireModes but its base item is not a Point Blank gun");
         return;
      }

      // Insertion order keeps the gun's own mode order for the list in the message.
      Set<String> available = new LinkedHashSet<>();
      for (FireModeInstance mode : gun.getMainFireModes()) {
         // Locale.ROOT keeps the lowercasing independent of the default locale. Displaced names
         // are compared as stored, so only lowercase names can match.
         available.add(mode.getName().toLowerCase(Locale.ROOT));
      }

      for (String displaced : definition.displacedFireModes()) {
         if (!available.contains(displaced)) {
            problems.add(name + ": removes fire mode '" + displaced + "', which "
                  + definition.base() + " does not have — it has " + String.join(", ", available));
         }
      }

      Set<String> remaining = new LinkedHashSet<>(available);
      remaining.removeAll(definition.displacedFireModes());
      // Only reported when no replacement modes are declared. Example: a gun with "auto" and
      // "single" that displaces both and declares none.
      if (remaining.isEmpty() && definition.fireModes().isEmpty()) {
         problems.add(name + ": removes every fire mode its base gun has and declares none,"
               + " which would leave a weapon that cannot fire — the declaration is ignored");
      }
   }

   /**
    * The cheapest fill of a table: the fixed perks' load plus, for every column, its cheapest
    * legal entries up to its roll count. If that exceeds the capacity, some column always comes
    * out short.
    */
   private static void validateTableBudget(@NotNull GunDefinition definition,
                                           @NotNull GunDefinition.RollTable table,
                                           @NotNull List<String> problems) {
      if (!definition.budgeted() || table.columns().isEmpty()) {
         return;
      }

      // Fixed perks are always paid, so the estimate starts from their load.
      int cheapest = MeldGrammar.totalLoad(definition.traits());
      for (GunDefinition.RollColumn column : table.columns()) {
         List<Integer> loads = new ArrayList<>();
         for (PerkEntry entry : column.candidates()) {
            if (!PBEventCombatTraits.contains(entry.trait())
                  || MeldGrammar.blocksAddition(definition.traits(), entry.trait(),
                        definition.maxPerCategory())) {
               // Unloaded and blocked entries are skipped so they do not lower the estimate; they
               // are reported per column.
               continue; // reported against the column already
            }
            loads.add(PBEventCombatTraits.meld(entry.trait()).load());
         }
         // A column with no usable entries adds nothing.
         if (loads.isEmpty()) {
            continue;
         }
         // A null comparator sorts ascending by natural order.
         loads.sort(null);
         // Takes the cheapest min(rolls, entries). Example: loads [3, 1, 2] with 2 rolls add 1 + 2
         // = 3.
         for (int pick = 0; pick < Math.min(column.rolls(), loads.size()); pick++) {
            cheapest += loads.get(pick);
         }
      }

      if (cheapest > definition.capacity()) {
         problems.add(definition.id() + " table '" + table.id()
               + "': the cheapest way to fill every column costs " + cheapest + " against a"
               + " capacity of " + definition.capacity() + ", so at least one column is always left short");
      }
   }

   /**
    * A synergy's {@code whenTraits} names partner traits; each must be a loaded trait.
    */
   private static void validateSynergyPartners(@NotNull List<String> problems) {
      // Runs over every loaded trait, not only the ones some definition uses.
      for (ResourceLocation trait : PBEventCombatTraits.ids()) {
         for (PBEventCombatRules.Rule rule : PBEventCombatTraits.rules(trait)) {
            if (!rule.hasSynergy()) {
               continue;
            }
            for (ResourceLocation partner : rule.synergy().referencedTraits()) {
               if (!PBEventCombatTraits.contains(partner)) {
                  problems.add(trait + " rule '" + rule.id() + "': whenTraits names '" + partner
                        + "', which is not a loaded trait");
               }
            }
         }
      }
   }

   /**
    * A synergy whose partners can never be on the weapon is a rule that cannot fire.
    * <p>
    * Checked only for traits the weapon can actually carry.
    */
   private static void validateGatesCanOpen(@NotNull GunDefinition definition,
                                            @NotNull List<String> problems) {
      // Over-approximates what can roll, so a gate is only flagged when no roll at all could open
      // it.
      Set<ResourceLocation> reachable = reachableTraits(definition);
      if (reachable.isEmpty()) {
         return; // the weapon carries no traits and nothing in reach; no rule can run
      }

      for (ResourceLocation trait : reachable) {
         for (PBEventCombatRules.Rule rule : PBEventCombatTraits.rules(trait)) {
            if (!rule.hasSynergy()) {
               continue;
            }
            TraitSynergy synergy = rule.synergy();

            // The trait itself is removed so a rule cannot satisfy its own gate.
            Set<ResourceLocation> others = new LinkedHashSet<>(reachable);
            others.remove(trait);
            Set<String> otherCategories = PBEventCombatTraits.categoriesOf(others);

            // allOf is checked first; with the else-if, a rule gets at most one message.
            if (!synergy.allOf().isEmpty()
                  && !synergy.allOf().matchesAll(others, otherCategories)) {
               problems.add(definition.id() + ": '" + trait + "' rule '" + rule.id()
                     + "' needs " + MeldGrammar.describe(synergy.allOf()) + ", which can never"
                     + " roll on this weapon");
            } else if (!synergy.anyOf().isEmpty()
                  && !synergy.anyOf().matchesAny(others, otherCategories)) {
               problems.add(definition.id() + ": '" + trait + "' rule '" + rule.id()
                     + "' needs one of " + MeldGrammar.describe(synergy.anyOf())
                     + ", none of which can roll on this weapon");
            }
         }
      }
   }

   /**
    * Everything that can end up on the weapon: its own fixed perks, every entry a column can
    * draw here, and whatever those fuse into.
    */
   @NotNull
   private static Set<ResourceLocation> reachableTraits(@NotNull GunDefinition definition) {
      Set<ResourceLocation> reachable = new LinkedHashSet<>(definition.traits());
      for (GunDefinition.RollTable table : definition.rollTables()) {
         for (GunDefinition.RollColumn column : table.columns()) {
            for (PerkEntry entry : column.candidates()) {
               // Candidates are added even when blocked or unaffordable, which keeps the set a
               // superset of what can really roll.
               reachable.add(entry.trait());
            }
         }
      }

      // Fusions can chain; follow them for up to four passes.
      for (int depth = 0; depth < 4; depth++) {
         boolean changed = false;
         for (PBEventTraitFusions.Fusion fusion : PBEventTraitFusions.all()) {
            if (reachable.containsAll(fusion.inputs()) && reachable.add(fusion.result())) {
               changed = true;
            }
         }
         // A pass that adds nothing means later passes would not either.
         if (!changed) {
            break;
         }
      }

      // Unloaded traits are dropped only after chaining, so they still count as fusion inputs but
      // never have their rules read.
      reachable.removeIf(trait -> !PBEventCombatTraits.contains(trait));
      return reachable;
   }

   /**
    * Every entry in a column has to be able to come out. Entries that are not loaded traits,
    * that are blocked by the weapon's fixed perks or category limits, that have a negative
    * load, or that cost more than the weapon can ever spend are reported.
    */
   private static void validateColumn(@NotNull GunDefinition definition,
                                      @NotNull GunDefinition.RollTable table,
                                      @NotNull GunDefinition.RollColumn column,
                                      @NotNull List<String> problems) {
      String where = definition.id() + " table '" + table.id() + "' column '" + column.id() + "'";

      for (ResourceLocation pool : column.pools()) {
         if (!PBEventPerkPools.contains(pool)) {
            problems.add(where + ": perk pool '" + pool + "' is not loaded");
         }
      }

      List<PerkEntry> candidates = column.candidates();
      // Returning here means an empty column is not also reported as short of picks.
      if (candidates.isEmpty()) {
         problems.add(where + ": has no candidates");
         return;
      }

      int reachable = 0;
      for (PerkEntry entry : candidates) {
         if (!PBEventCombatTraits.contains(entry.trait())) {
            problems.add(where + ": '" + entry.trait() + "' is not a loaded trait");
            continue;
         }
         // The weapon's per-category limits are part of the check, so an entry can be legal on one
         // weapon and blocked on another.
         if (MeldGrammar.blocksAddition(definition.traits(), entry.trait(), definition.maxPerCategory())) {
            problems.add(where + ": '" + entry.trait() + "' can never roll — blocked by this"
                  + " weapon's fixed perks or category limits");
            continue;
         }
         int load = PBEventCombatTraits.meld(entry.trait()).load();
         // Negative load only matters on a budgeted weapon.
         if (definition.budgeted() && load < 0) {
            problems.add(where + ": '" + entry.trait() + "' has negative load (" + load + ") and is"
                  + " rolled — a refund must be fixed on the weapon, so the roller will never pick it");
            continue;
         }
         // Example: capacity 6 with fixed perks costing 4 leaves 2, so an entry costing 3 is
         // reported.
         if (definition.budgeted()
               && load > definition.capacity() - MeldGrammar.totalLoad(definition.traits())) {
            problems.add(where + ": '" + entry.trait() + "' costs " + load + " and this weapon has"
                  + " at most " + (definition.capacity() - MeldGrammar.totalLoad(definition.traits()))
                  + " to spend, so it can never be afforded");
            continue;
         }
         reachable++;
      }

      // Entries are counted one at a time; whether enough of them fit together is left to the
      // table budget check.
      if (reachable < column.rolls()) {
         problems.add(where + ": asks for " + column.rolls() + " pick(s) but only " + reachable
               + " candidate(s) can ever be legal");
      }
   }

   private static void validateFusions(@NotNull List<String> problems) {
      for (PBEventTraitFusions.Fusion fusion : PBEventTraitFusions.all()) {
         if (!PBEventCombatTraits.contains(fusion.result())) {
            problems.add(fusion.id() + ": result '" + fusion.result() + "' is not a loaded trait");
         }

         // Two inputs that cannot coexist make the whole fusion a dead resource.
         Set<ResourceLocation> seen = new LinkedHashSet<>();
         for (ResourceLocation input : fusion.inputs()) {
            if (!PBEventCombatTraits.contains(input)) {
               problems.add(fusion.id() + ": input '" + input + "' is not a loaded trait");
               continue;
            }
            // An empty map is passed as the per-category limits, so only trait conflicts between
            // inputs decide this.
            if (MeldGrammar.blocksAddition(seen, input, Map.of())) {
               problems.add(fusion.id() + ": inputs can never coexist — '" + input + "' conflicts"
                     + " with another input, so this fusion can never fire");
            }
            seen.add(input);
         }
      }
   }
}

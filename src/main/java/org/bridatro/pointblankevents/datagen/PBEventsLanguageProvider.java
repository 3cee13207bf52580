/*
 * Generates the English (en_us) language file for the pointblankevents namespace at
 * data-generation time. Forge calls addTranslations, which registers each key and text pair
 * through LanguageProvider.add. Most entries are literal strings. Three loops derive keys from the
 * WeaponType and GunStat, PBEventCombatRules.Trigger and GunRarity enums, so every pair or
 * constant gets a name. The private helpers triggerName and titleCase supply the text for the
 * trigger and rarity keys. Values may hold Minecraft translation placeholders (%s, %1$s, %%),
 * which are filled in wherever a key is later looked up.
 */
package org.bridatro.pointblankevents.datagen;

import java.util.Locale;

import net.minecraft.data.PackOutput;
import net.minecraftforge.common.data.LanguageProvider;

import org.bridatro.pointblankevents.register.GunRarity;
import org.bridatro.pointblankevents.register.GunStat;
import org.bridatro.pointblankevents.register.PBEventCombatRules;
import org.bridatro.pointblankevents.register.WeaponType;

/**
 * Keys collect in the parent provider's map. Forge's LanguageProvider throws an
 * IllegalStateException when a key is added twice, so every key produced in addTranslations must
 * be unique across the whole method, including the keys built inside the loops.
 */
public final class PBEventsLanguageProvider extends LanguageProvider {
  /**
   * Passes the namespace and locale to the parent, which writes the collected map to
   * assets/pointblankevents/lang/en_us.json in the generated resource pack. Many keys below embed
   * the same namespace, for example item.pointblankevents.unidentified.
   */
  public PBEventsLanguageProvider(PackOutput output) {
    super(output, "pointblankevents", "en_us");
  }

  /**
   * Only fills the parent's map. Each key is looked up by name, so moving an add call changes
   * which lines sit together in the source but never which text a key maps to.
   */
  @Override
  protected void addTranslations() {
    // Each attribute gets a name key, attribute.name.<id>, and a description key, the same key
    // with .desc appended. A name appears only where some code looks up exactly that key.
    add("attribute.name.bullet_damage", "Bullet Damage");
    add("attribute.name.bullet_damage.desc", "Scales base bullet damage.");
    // The flat and multiplicative damage bonuses have separate keys. The description states the
    // order: multipliers first, then the flat amount. By that wording, 10 base damage with a ×1.5
    // multiplier and +2 flat reads as 10 × 1.5 + 2 = 17.
    add("attribute.name.bullet_damage_flat", "Bullet Flat Damage");
    add(
        "attribute.name.bullet_damage_flat.desc",
        "Adds flat damage after multiplicative bullet damage bonuses.");
    add("attribute.name.headshot_mult", "Headshot Multiplier");
    add("attribute.name.headshot_mult.desc", "Scales bonus damage dealt on headshots.");
    add("attribute.name.firerate_mult", "Fire Rate Multiplier");
    add("attribute.name.firerate_mult.desc", "Scales weapon fire rate.");
    add("attribute.name.bonus_bullets", "Bonus Bullets");
    add("attribute.name.bonus_bullets.desc", "Adds extra projectiles per shot.");
    add("attribute.name.bonus_bullet_chance", "Bonus Bullet Chance");
    add("attribute.name.bonus_bullet_chance.desc", "Chance to fire bonus projectiles.");
    add("attribute.name.reload_speed", "Reload Speed");
    add("attribute.name.reload_speed.desc", "Scales reload speed.");
    add("attribute.name.mag_size_mult", "Magazine Size Multiplier");
    add("attribute.name.mag_size_mult.desc", "Scales maximum magazine capacity.");
    add("attribute.name.ads_speed", "ADS Speed");
    add("attribute.name.ads_speed.desc", "Scales aim-down-sights speed.");
    add("attribute.name.inaccuracy_mult", "Inaccuracy Multiplier");
    add("attribute.name.inaccuracy_mult.desc", "Scales bullet spread and inaccuracy.");
    // The text presents recoil reduction as a scale where lower is gentler, despite the name. Read
    // that way, 0.8 means 20% less kick and 1.2 means 20% more.
    add("attribute.name.recoil_reduction", "Recoil Reduction");
    add(
        "attribute.name.recoil_reduction.desc",
        "Scales screen kick and recoil while firing. Lower values reduce recoil, while higher values increase it.");
    // Climb, drift and ceiling are three distinct recoil keys. The climb text says outright that
    // Point Blank's own recoil reduction leaves climb untouched, so the two descriptions must stay
    // consistent if either changes.
    add("attribute.name.recoil_climb", "Recoil Climb");
    add(
        "attribute.name.recoil_climb.desc",
        "Scales how far the camera walks per round while the trigger is held. Lower values keep a burst on target; Point Blank's own recoil reduction does not affect this at all.");
    add("attribute.name.recoil_drift", "Recoil Drift");
    add(
        "attribute.name.recoil_drift.desc",
        "Scales the random lateral and vertical wander added to each shot. Lower values make a weapon's recoil pattern vertical and learnable rather than unpredictable.");
    // The display name is Recoil Ceiling while the key keeps the id recoil_max_pitch. Lookups use
    // only the key, so the display name can be reworded freely.
    add("attribute.name.recoil_max_pitch", "Recoil Ceiling");
    add(
        "attribute.name.recoil_max_pitch.desc",
        "Scales how far the camera may climb before recoil stops accumulating. Lower values cap a sustained burst sooner, which matters more than a gentler kick.");
    add("attribute.name.piercing", "Gun Piercing");
    add("attribute.name.piercing.desc", "Sets how many additional targets bullets can pierce.");
    add("attribute.name.piercing_chance", "Piercing Chance");
    add("attribute.name.piercing_chance.desc", "Chance for bullets to pierce targets.");
    add("attribute.name.draw_speed", "Draw Speed");
    add("attribute.name.draw_speed.desc", "Scales weapon equip and draw speed.");
    add("attribute.name.gun_lifesteal", "Bullet Lifesteal");
    add("attribute.name.gun_lifesteal.desc", "Percent of bullet damage returned as health.");
    add("attribute.name.free_shot_chance", "Free Shot Chance");
    add("attribute.name.free_shot_chance.desc", "Chance to fire without consuming ammo.");
    // The text defines efficiency as the share of each reload that costs no inventory ammo. By
    // that wording, a 40-round reload at 25% takes 30 rounds from the inventory, and 100% takes
    // none.
    add("attribute.name.ammo_efficiency", "Ammo Efficiency");
    add(
        "attribute.name.ammo_efficiency.desc",
        "Percentage of each reload that is loaded without being taken from your inventory. At 100% reloads cost no ammo at all.");
    add("attribute.name.gun_looting", "Bullet Looting");
    add(
        "attribute.name.gun_looting.desc",
        "Adds looting levels to mobs killed with guns, stacking with the Looting enchantment.");
    add("attribute.name.armor_penetration", "Armor Penetration");
    add(
        "attribute.name.armor_penetration.desc",
        "Reduces the target's effective armor for each bullet hit before vanilla armor reduction is applied.");
    add("attribute.name.crit_chance", "Bullet Critical Hit Chance");
    add("attribute.name.crit_chance.desc", "Chance for bullets to deal critical damage.");
    add("attribute.name.crit_damage", "Bullet Critical Damage Multiplier");
    add("attribute.name.crit_damage.desc", "Scales damage dealt by critical hits.");
    add("attribute.name.range_mult", "Range Multiplier");
    add("attribute.name.range_mult.desc", "Scales maximum hitscan range.");
    add("attribute.name.ricochet_chance", "Ricochet Chance");
    add("attribute.name.ricochet_chance.desc", "Chance for bullets to ricochet off surfaces.");
    add("attribute.name.ricochet_bounces", "Ricochet Bounces");
    add("attribute.name.ricochet_bounces.desc", "Sets the maximum ricochet bounces per bullet.");
    add("attribute.name.ricochet_damage_mult", "Ricochet Damage Multiplier");
    add("attribute.name.ricochet_damage_mult.desc", "Scales damage dealt by ricochet bullets.");
    add("attribute.name.chain_targets", "Chain Targets");
    add("attribute.name.chain_targets.desc", "Sets how many additional targets a shot can chain to.");
    add("attribute.name.chain_range", "Chain Range");
    // The pickup_range pair sits between chain_range's name and chain_range's description. Because
    // keys are independent, this placement has no effect on either attribute.
    add("attribute.name.pickup_range", "Pickup Range");
    add(
        "attribute.name.pickup_range.desc",
        "Radius in blocks within which a dropped pickup orb flies to you. Zero means walking over them.");
    add("attribute.name.chain_range.desc", "Sets the maximum distance between chained targets.");
    // These resistance texts describe signed percentages. As worded, +20% resistance leaves 80% of
    // bullet damage, and −20% raises it to 120%.
    add("attribute.name.gun_resistance", "Bullet Resistance");
    add(
        "attribute.name.gun_resistance.desc",
        "Percentage modifier to bullet damage taken. Negative values increase damage taken.");
    add("attribute.name.headshot_resistance", "Headshot Resistance");
    add(
        "attribute.name.headshot_resistance.desc",
        "Percentage modifier to headshot bonus damage taken. Negative values increase damage taken.");
    add("attribute.name.torso_bullet_reduction", "Torso Bullet Reduction");
    add(
        "attribute.name.torso_bullet_reduction.desc",
        "Percentage reduction to bullet damage from torso hits. Negative values increase damage taken.");
    add("attribute.name.legs_bullet_reduction", "Legs Bullet Reduction");
    add(
        "attribute.name.legs_bullet_reduction.desc",
        "Percentage reduction to bullet damage from leg hits. Negative values increase damage taken.");
    add("attribute.name.gun_critical_resistance", "Bullet Critical Resistance");
    add(
        "attribute.name.gun_critical_resistance.desc",
        "Percentage modifier to bullet critical damage taken. Negative values increase damage taken.");
    add("attribute.name.bullet_reflect_chance", "Bullet Reflection Chance");
    add(
        "attribute.name.bullet_reflect_chance.desc",
        "Chance to deflect an incoming bullet, taking no damage and ricocheting it onward.");
    // Prepare and complete durations are separate multipliers: one for the delay before the first
    // shot, one for the cooldown after firing stops.
    add("attribute.name.prepare_fire_duration_mult", "Prepare Fire Duration Multiplier");
    add(
        "attribute.name.prepare_fire_duration_mult.desc",
        "Scales the delay before a weapon begins firing.");
    add("attribute.name.complete_fire_duration_mult", "Complete Fire Duration Multiplier");
    add(
        "attribute.name.complete_fire_duration_mult.desc",
        "Scales the cooldown period after a weapon stops firing.");
    add("attribute.name.bobbing_mult", "Bobbing Multiplier");
    add(
        "attribute.name.bobbing_mult.desc",
        "Scales the visual screen sway and weapon bounce while moving or aiming.");
    add("attribute.name.wallbang_chance", "Wallbang Chance");
    add("attribute.name.wallbang_chance.desc", "Chance for bullets to pass through walls.");
    add("attribute.name.ricochet_angle_bias", "Ricochet Angle Bias");
    add(
        "attribute.name.ricochet_angle_bias.desc",
        "Biases ricochet direction toward a cleaner reflection.");
    add("attribute.name.ricochet_scatter", "Ricochet Scatter");
    add(
        "attribute.name.ricochet_scatter.desc",
        "Sets the maximum random angle offset applied to ricochet direction.");
    add("attribute.name.homing_turn_rate", "Homing Turn Rate");
    add(
        "attribute.name.homing_turn_rate.desc",
        "Scales how sharply guided munitions steer toward their target.");
    add("attribute.name.homing_range", "Homing Range");
    add(
        "attribute.name.homing_range.desc",
        "Scales how far away guided munitions can acquire a target.");
    add("attribute.name.proximity_range", "Proximity Range");
    add("attribute.name.proximity_range.desc", "Scales the trigger radius of proximity munitions.");
    // The display name Submunitions differs from the id cluster_count. Only the id part of the key
    // must stay fixed.
    add("attribute.name.cluster_count", "Submunitions");
    add("attribute.name.cluster_count.desc", "Adds submunitions to cluster munitions.");
    add("attribute.name.ordnance_bounces", "Ordnance Bounces");
    add(
        "attribute.name.ordnance_bounces.desc",
        "Adds block impacts that grenades and rockets survive.");
    // Emits one key per weapon type and stat pair, so the number of entries equals the product of
    // the two enum sizes. The key joins the two ids with an underscore, and the text joins the two
    // display names with a space. Any pair whose joined id equals an attribute id added explicitly
    // above would make add throw on the duplicate key.
    for (WeaponType type : WeaponType.values()) {
      for (GunStat stat : GunStat.values()) {
        add(
            "attribute.name." + type.id() + "_" + stat.id(),
            type.displayName() + " " + stat.displayName());
      }
    }
    // The %% is a literal percent sign after argument 1. For example, arguments 25 and 2 render as
    // 25% chance for +2 Bonus Bullets.
    add(
        "label.pointblankevents.bonus_bullets.combined",
        "%1$s%% chance for +%2$s Bonus Bullets");
    add("label.pointblankevents.missing_ammo", "Missing Ammo");
    // The leading space lets this fragment follow a value directly. For example, +10 renders as "
    // (+10%)".
    add("label.pointblankevents.modifier.delta", " (%s%%)");
    add("label.pointblankevents.dps", "DPS");
    add("label.pointblankevents.magazine", "Magazine");
    add("label.pointblankevents.stability", "Stability");
    add("label.pointblankevents.firemodes.header", "Fire modes:");
    // The plain entry starts with three spaces, and the selected entry starts with a space, a ›
    // mark and a space. Both prefixes are three characters wide, so names in a fire-mode list stay
    // in one column whichever mode is selected.
    add("label.pointblankevents.firemodes.entry", "   %1$s: %2$s dmg, %3$s RPM");
    add(
        "label.pointblankevents.firemodes.entry_selected",
        " \u203A %1$s: %2$s dmg, %3$s RPM");
    // The three spaces between the Shift and Ctrl hints are part of the text and act as the visual
    // gap on a single tooltip line.
    add(
        "label.pointblankevents.tooltip.hint",
        "Shift: perk stats   Ctrl: full breakdown");
    // The gear, heat and breakdown entries share the same three-space indent, so their lines nest
    // under their respective headers.
    add("label.pointblankevents.gear.header", "From your gear:");
    add("label.pointblankevents.gear.entry", "   %1$s: %2$s");
    // These two keys are alternatives: one gives the number of rounds held before overheating, the
    // other is shown when overheating does not occur at the current rate of fire.
    add("label.pointblankevents.heat.sustained", "Overheats after %s rounds held");
    add("label.pointblankevents.heat.never", "Overheats: not at this rate of fire");
    add("label.pointblankevents.heat.header", "At full heat:");
    add("label.pointblankevents.heat.entry", "   %1$s: %2$s");
    add("label.pointblankevents.heat.grace", "   Keeps firing for %s more rounds past that");
    // The s right after %s is a literal seconds suffix. For example, 2.5 renders as Cuts out for
    // 2.5s when overheated.
    add("label.pointblankevents.heat.lockout", "   Cuts out for %ss when overheated");
    add("label.pointblankevents.heat.cools", "   Cools fully in %ss");
    add("label.pointblankevents.breakdown.header", "Breakdown:");
    add("label.pointblankevents.breakdown.entry", "   %1$s %2$s");
    // The damage, rate and DPS labels start with two spaces, one fewer than the entry lines, so
    // the row labels sit slightly left of their entries.
    add("label.pointblankevents.breakdown.damage", "  Damage");
    add("label.pointblankevents.breakdown.rpm", "  Rate of fire");
    add("label.pointblankevents.breakdown.dps", "  DPS");
    // The formula text matches the DPS label's meaning. For example, 10 damage at 600 RPM gives 10
    // × 600 ÷ 60 = 100 DPS, before reload time is counted.
    add(
        "label.pointblankevents.breakdown.dps_formula",
        "damage \u00D7 RPM \u00F7 60, before reloads");
    // base takes the base value. base_per_pellet is its variant for multi-pellet shots. scoped
    // names the one weapon group a bonus applies to, with a _flat variant for additive bonuses.
    add("label.pointblankevents.breakdown.base", "%s base");
    add("label.pointblankevents.breakdown.base_per_pellet", "%s base, per pellet");
    add("label.pointblankevents.breakdown.pellets", "pellets");
    add("label.pointblankevents.breakdown.global", "all weapons");
    add("label.pointblankevents.breakdown.global_flat", "all weapons, flat");
    add("label.pointblankevents.breakdown.scoped", "%s only");
    add("label.pointblankevents.breakdown.scoped_flat", "%s only, flat");
    // The leading equals sign marks the final row of a breakdown as the result of the lines above
    // it.
    add("label.pointblankevents.breakdown.total", "= total");
    add("label.pointblankevents.ammo.restored", "+%s ammo");
    // The ↻ (U+21BB) mark prefixes remaining and capacity counts. For example, 3 and 8 render as ↻
    // 3/8 shots left.
    add("label.pointblankevents.ammo.held", "\u21BB %1$s/%2$s shots left");
    add("label.pointblankevents.ammo.bonus", "+%s bonus");
    // Three header forms. header takes one total. header_window takes a visible range and a total,
    // so 1, 8 and 20 give Compatible attachments (1-8 of 20):. count is the compact line.
    add("label.pointblankevents.attachments.header", "Compatible attachments (%s):");
    add(
        "label.pointblankevents.attachments.header_window",
        "Compatible attachments (%1$s-%2$s of %3$s):");
    add("label.pointblankevents.attachments.count", "Compatible attachments: %s");
    // Takes the number of entries left out of a shortened list.
    add("label.pointblankevents.attachments.more", "+%s more");
    add("label.pointblankevents.combat_trait.header", "Combat Traits");
    add("label.pointblankevents.combat_trait.inline", "%s Rules");
    add("label.pointblankevents.combat_trait.hold_shift", "Hold Shift for trait details");
    add("label.pointblankevents.combat_trait.sidebar", "Combat Traits (%s)");
    add("label.pointblankevents.combat_trait.armed", "Ready");
    // Uses an em dash (U+2014) between the short state and its explanation.
    add(
        "label.pointblankevents.combat_trait.armed_hint",
        "Ready now \u2014 everything this needs that the game can check is already true");
    // Starts with a colon and a space so the condition list can follow a label directly.
    add("label.pointblankevents.combat_trait.conditions_inline", ": %s");
    // The synergy keys cover four gates: all of a set, any of a set, none of a set, and a whole
    // trait category. Each takes one formatted name or list.
    add("label.pointblankevents.combat_trait.synergy.all", "with %s");
    add("label.pointblankevents.combat_trait.synergy.any", "with any of %s");
    add("label.pointblankevents.combat_trait.synergy.none", "without %s");
    add("label.pointblankevents.combat_trait.synergy.category", "any %s trait");
    // The trailing space lets reset names such as reload or death be appended directly after the
    // colon.
    add("label.pointblankevents.combat_trait.resets", "Resets on: ");
    add("label.pointblankevents.combat_trait.persists", "Stays with the weapon through death");
    // Starts with a space so it can follow another phrase. For example, 5s and 3 give " for 5s, up
    // to 3 stacks". duration_refresh begins with a semicolon so it can be appended after that.
    add("label.pointblankevents.combat_trait.duration", " for %1$s, up to %2$s stacks");
    add("label.pointblankevents.combat_trait.duration_refresh", "; gaining a stack refreshes duration");
    // Builds one key per Trigger constant from the lowercased enum name. Locale.ROOT keeps
    // lowercasing independent of the system locale. For example, INCOMING_DAMAGE gives
    // label.pointblankevents.combat_trait.trigger.incoming_damage, with the text While Taking
    // Damage.
    for (PBEventCombatRules.Trigger trigger : PBEventCombatRules.Trigger.values()) {
      add(
          "label.pointblankevents.combat_trait.trigger." + trigger.name().toLowerCase(Locale.ROOT),
          triggerName(trigger));
    }
    // Rule-breaker lines describe effects that bend normal combat handling. Each key takes the
    // numbers its sentence shows.
    add(
        "label.pointblankevents.combat_trait.breaker.overflow_crit",
        "Excess damage crits again, up to %s more times");
    // Takes a source attribute, a target attribute and a rate, in that order. For example, Luck,
    // Bullet Damage and 0.5 render as Convert Luck into Bullet Damage at 0.5 per point.
    add(
        "label.pointblankevents.combat_trait.breaker.attribute_conversion",
        "Convert %1$s into %2$s at %3$s per point");
    add(
        "label.pointblankevents.combat_trait.breaker.magazine_snapshot",
        "This magazine keeps the stats it was loaded with");
    add(
        "label.pointblankevents.combat_trait.breaker.overkill_carry",
        "Carry %s%% of overkill damage into the next target");
    // Uses a literal region(s) so a single pattern covers both one and several rewritten regions.
    add(
        "label.pointblankevents.combat_trait.breaker.region_rewrite",
        "Shots land as though they struck elsewhere (%s region(s) rewritten)");
    // Takes two percentages: the share of avoided damage that is banked, and the share of that
    // bank the next shot collects. For example, 50 and 100 read as Bank 50% of the damage you
    // avoid; the next shot collects 100% of it.
    add(
        "label.pointblankevents.combat_trait.breaker.damage_bank",
        "Bank %1$s%% of the damage you avoid; the next shot collects %2$s%% of it");
    add(
        "label.pointblankevents.combat_trait.breaker.health_funded_ammo",
        "Buy ammo with %s health");
    add(
        "label.pointblankevents.combat_trait.breaker.iframe_piercing",
        "Ignore the invulnerability window between hits");
    // damage_clamp takes a lower and an upper bound. execute takes a health percentage followed by
    // a literal percent sign.
    add("label.pointblankevents.combat_trait.breaker.damage_source", "Damage counts as %s");
    add("label.pointblankevents.combat_trait.breaker.damage_clamp", "Final damage is held between %1$s and %2$s");
    add("label.pointblankevents.combat_trait.breaker.execute", "Finish targets below %s%% health outright");
    add("label.pointblankevents.combat_trait.breaker.status_consumer", "Spend %s on the target for bonus damage");
    // Short names for the three fire-mode kinds.
    add("label.pointblankevents.fire_mode.single", "Single");
    add("label.pointblankevents.fire_mode.automatic", "Auto");
    add("label.pointblankevents.fire_mode.burst", "Burst");
    // The two delayed-damage keys share their first two arguments, a percentage and a delay. They
    // differ only in what happens when the target dies before the damage lands.
    add(
        "label.pointblankevents.combat_trait.breaker.delayed_damage_forfeit",
        "%1$s%% of the damage lands %2$s later, and is lost if the target dies first");
    add(
        "label.pointblankevents.combat_trait.breaker.delayed_damage_redirect",
        "%1$s%% of the damage lands %2$s later, moving to a nearby target if this one dies");
    // Takes a max-health percentage, a radius in blocks and a target cap. For example, 20, 4 and 3
    // give a burst of 20% max health within 4 blocks, hitting up to 3 targets.
    add(
        "label.pointblankevents.combat_trait.breaker.death_burst",
        "On death the target bursts for %1$s%% of its max health, %2$s blocks, up to %3$s targets");
    add(
        "label.pointblankevents.combat_trait.breaker.damage_link",
        "Linked targets share %1$s%% of the damage within %2$s blocks");
    // The three overheal keys take no arguments. Each names where healing beyond full health goes.
    add(
        "label.pointblankevents.combat_trait.breaker.overheal_absorption",
        "Healing past full becomes absorption");
    add(
        "label.pointblankevents.combat_trait.breaker.overheal_ammo",
        "Healing past full becomes ammo");
    add(
        "label.pointblankevents.combat_trait.breaker.overheal_damage_bank",
        "Healing past full is banked against the next shot");
    // The unidentified weapon has a name key and a .lore key, which hold its name and extra line.
    add("item.pointblankevents.unidentified", "Unidentified Weapon");
    add("item.pointblankevents.unidentified.lore", "Rolls when you take it");
    // Generic two-slot pattern: argument 1 and argument 2 are joined by a single space, for
    // example a change amount and a resource name.
    add(
        "label.pointblankevents.combat_trait.effect.resource",
        "%1$s %2$s");
    add(
        "label.pointblankevents.combat_trait.effect.resource_set",
        "%1$s set to %2$s");
    // The damage and damage_taken keys take an already formatted change, such as +15%, and add the
    // word damage after it.
    add(
        "label.pointblankevents.combat_trait.effect.damage",
        "%s damage");
    add(
        "label.pointblankevents.combat_trait.effect.damage_taken",
        "%s damage taken");
    // The key.categories entry names the keybinding group, and key.pointblankevents.ability_1 to
    // ability_4 name the four ability bindings.
    add("key.categories.pointblankevents", "Point Blank Events");
    add(
        "combat_trait.pointblankevents.examples.expression_tour",
        "Expression Tour");
    add("key.pointblankevents.ability_1", "Ability Slot 1");
    add("key.pointblankevents.ability_2", "Ability Slot 2");
    add("key.pointblankevents.ability_3", "Ability Slot 3");
    add("key.pointblankevents.ability_4", "Ability Slot 4");
    // The grouping keys wrap an already joined list in parentheses. For example, aiming, moving
    // renders as any of (aiming, moving).
    add(
        "label.pointblankevents.combat_trait.condition.any_of",
        "any of (%s)");
    add(
        "label.pointblankevents.combat_trait.condition.all_of",
        "all of (%s)");
    add(
        "label.pointblankevents.combat_trait.condition.none_of",
        "none of (%s)");
    // Uses the multiplication sign (U+00D7) before an expression string. For example, 1.2 renders
    // as damage × 1.2.
    add(
        "label.pointblankevents.combat_trait.effect.damage_expression",
        "damage \u00D7 %s");
    add(
        "label.pointblankevents.combat_trait.effect.damage_taken_expression",
        "damage taken \u00D7 %s");
    // The ammo family has six variants: a flat amount, a magazine share, or both, each with or
    // without an overfill limit. The overfill argument is followed by a literal x, so 2 renders as
    // overfilling to 2x magazine.
    add("label.pointblankevents.combat_trait.effect.ammo", "Restore %s ammo");
    add(
        "label.pointblankevents.combat_trait.effect.ammo_overfill",
        "Restore %1$s ammo, overfilling to %2$sx magazine");
    add("label.pointblankevents.combat_trait.effect.ammo_share", "Restore %s of the magazine");
    add(
        "label.pointblankevents.combat_trait.effect.ammo_share_overfill",
        "Restore %1$s of the magazine, overfilling to %2$sx");
    add(
        "label.pointblankevents.combat_trait.effect.ammo_mixed",
        "Restore %1$s ammo and %2$s of the magazine");
    add(
        "label.pointblankevents.combat_trait.effect.ammo_mixed_overfill",
        "Restore %1$s ammo and %2$s of the magazine, overfilling to %3$sx");
    // Takes the number of shots the current round stays available for.
    add("label.pointblankevents.combat_trait.effect.repeat_round", "Keep this round available for %s shots");
    // Takes four arguments in reading order. The word variable is fixed text between argument 2
    // and argument 3.
    add(
        "label.pointblankevents.combat_trait.effect.variable",
        "%1$s %2$s variable %3$s from %4$s");
    // This variant takes five arguments: the per-point damage, two parts naming the variable, and
    // the lower and upper limits. The capped and ranged variants below take three and four.
    add(
        "label.pointblankevents.combat_trait.effect.damage_scaling",
        "%1$s damage per point of %2$s variable %3$s (limits %4$s to %5$s)");
    add(
        "label.pointblankevents.combat_trait.effect.damage_scaling_capped",
        "%1$s damage per point of %2$s, up to %3$s");
    add(
        "label.pointblankevents.combat_trait.effect.damage_scaling_ranged",
        "%1$s damage per point of %2$s, from %3$s up to %4$s");
    // The positional indices put argument 2, the amount, first in the sentence, while argument 1
    // stays the record being changed. For example, kills and 1 render as Adds 1 to kills for good.
    add(
        "label.pointblankevents.combat_trait.effect.record.add",
        "Adds %2$s to %1$s for good");
    // max keeps the higher of the current record and the new value. min keeps the lower. set
    // overwrites the record.
    add(
        "label.pointblankevents.combat_trait.effect.record.max",
        "Raises %1$s to %2$s whenever that beats it");
    add(
        "label.pointblankevents.combat_trait.effect.record.min",
        "Lowers %1$s to %2$s whenever that undercuts it");
    add(
        "label.pointblankevents.combat_trait.effect.record.set",
        "Sets %1$s to %2$s for good");
    // Takes a list of rule-breaker descriptions joined into a single argument.
    add("label.pointblankevents.combat_trait.effect.rule_breakers", "Rule breaker: %s");
    add("label.pointblankevents.combat_trait.effect.stack", "Gain 1 tracked stack");
    // attribute and attribute_per_stack share the same two slots. The second adds per stack for
    // effects that scale with stacks.
    add(
        "label.pointblankevents.combat_trait.effect.attribute",
        "%1$s %2$s");
    add(
        "label.pointblankevents.combat_trait.effect.attribute_per_stack",
        "%1$s %2$s per stack");
    // The timed form takes four arguments: the last slot is in parentheses and the third is a
    // duration. The sustained form drops the duration and reads while active.
    add(
        "label.pointblankevents.combat_trait.effect.mob_effect",
        "%1$s %2$s for %3$s (%4$s)");
    add("label.pointblankevents.combat_trait.effect.mob_effect_sustained", "%1$s %2$s while active (%3$s)");
    // function takes a single name. commands takes a count and uses action(s) so one pattern
    // covers any count.
    add(
        "label.pointblankevents.combat_trait.effect.function",
        "Run function %s");
    add(
        "label.pointblankevents.combat_trait.effect.commands",
        "Run %s command action(s)");
    // The three sound keys take a single sound name and differ only in when it plays.
    add(
        "label.pointblankevents.combat_trait.effect.sound_stack",
        "Play %s on each gained stack");
    add(
        "label.pointblankevents.combat_trait.effect.sound_max_stack",
        "Play %s on reaching max stacks");
    add(
        "label.pointblankevents.combat_trait.effect.sound_apply",
        "Play %s when the payoff applies");
    // The visual keys end with a bracketed priority. The bullet colour key takes four arguments: a
    // colour, two blend details and the priority.
    add(
        "label.pointblankevents.combat_trait.effect.visual_texture",
        "Use gun texture %1$s [priority %2$s]");
    add(
        "label.pointblankevents.combat_trait.effect.visual_overlay",
        "Use %1$s gun overlay [priority %2$s]");
    add(
        "label.pointblankevents.combat_trait.effect.visual_bullet",
        "%1$s bullet color (%2$s, %3$s blend) [priority %4$s]");
    // The target keys are bare nouns, self and target, intended to be substituted into other
    // phrases.
    add("label.pointblankevents.combat_trait.effect.reset_stacks", "Consume stacks after payoff");
    add("label.pointblankevents.combat_trait.target.self", "self");
    add("label.pointblankevents.combat_trait.target.target", "target");
    // Most condition keys come in opposite pairs, such as aiming and not aiming or stationary and
    // moving, so each state and its negation has its own text.
    add("label.pointblankevents.combat_trait.condition.aiming", "aiming");
    add("label.pointblankevents.combat_trait.condition.hipfire", "not aiming");
    add("label.pointblankevents.combat_trait.condition.stationary", "stationary");
    add("label.pointblankevents.combat_trait.condition.moving", "moving");
    add("label.pointblankevents.combat_trait.condition.aim_time", "aimed for %s");
    // Two sets of ammo bounds: the plain set, and a set that adds before firing to mark the count
    // taken before the shot is spent.
    add("label.pointblankevents.combat_trait.condition.min_ammo", "at least %s ammo");
    add("label.pointblankevents.combat_trait.condition.max_ammo", "at most %s ammo");
    add("label.pointblankevents.combat_trait.condition.exact_ammo", "exactly %s ammo");
    add("label.pointblankevents.combat_trait.condition.min_ammo_before", "at least %s ammo before firing");
    add("label.pointblankevents.combat_trait.condition.max_ammo_before", "at most %s ammo before firing");
    add("label.pointblankevents.combat_trait.condition.exact_ammo_before", "exactly %s ammo before firing");
    // The separator and the and joiner carry their own spaces, so fragments can be joined
    // directly. For example, aiming, then the joiner, then moving renders as aiming and moving.
    add(
        "label.pointblankevents.combat_trait.condition.separator",
        ", ");
    add(
        "label.pointblankevents.combat_trait.condition.and",
        " and ");
    // The shot keys take a position within the magazine. The first-round and last-round keys are
    // fixed phrases with negated forms.
    add("label.pointblankevents.combat_trait.condition.min_shot", "magazine shot %s or later");
    add("label.pointblankevents.combat_trait.condition.max_shot", "magazine shot %s or earlier");
    add("label.pointblankevents.combat_trait.condition.first_round", "on the first round of a magazine");
    add("label.pointblankevents.combat_trait.condition.not_first_round", "not on the first round of a magazine");
    add("label.pointblankevents.combat_trait.condition.last_round", "on the last round of a magazine");
    add("label.pointblankevents.combat_trait.condition.not_last_round", "not on the last round of a magazine");
    // The repeat bounds count uses of one repeated round, matching effect.repeat_round above.
    add("label.pointblankevents.combat_trait.condition.min_repeat", "round use %s or later");
    add("label.pointblankevents.combat_trait.condition.max_repeat", "round use %s or earlier");
    // variable reads as a scope, a name and a comparison, in that order. resource uses the generic
    // two-slot form.
    add("label.pointblankevents.combat_trait.condition.variable", "%1$s variable %2$s %3$s");
    add("label.pointblankevents.combat_trait.condition.resource", "%1$s %2$s");
    // Health bounds are percentages followed by a literal percent sign. For example, 50 renders as
    // at least 50% health.
    add("label.pointblankevents.combat_trait.condition.min_health", "at least %s%% health");
    add("label.pointblankevents.combat_trait.condition.max_health", "at most %s%% health");
    // A modifier phrase meaning the health value includes absorption.
    add("label.pointblankevents.combat_trait.condition.includes_absorption", "counting absorption");
    add("label.pointblankevents.combat_trait.condition.crouching", "crouching");
    add("label.pointblankevents.combat_trait.condition.not_crouching", "not crouching");
    add("label.pointblankevents.combat_trait.condition.sprinting", "sprinting");
    add("label.pointblankevents.combat_trait.condition.not_sprinting", "not sprinting");
    add("label.pointblankevents.combat_trait.condition.airborne", "airborne");
    add("label.pointblankevents.combat_trait.condition.grounded", "grounded");
    // The duration conditions each take one formatted time.
    add("label.pointblankevents.combat_trait.condition.moving_time", "moving for %s");
    add("label.pointblankevents.combat_trait.condition.stationary_time", "stationary for %s");
    add("label.pointblankevents.combat_trait.condition.airborne_time", "airborne for %s");
    // The held-or-stowed keys mark rules that also apply while the weapon is not in hand.
    // min_stowed and max_stowed bound how long it has been stowed.
    add("label.pointblankevents.combat_trait.condition.while_stowed", "while stowed");
    add("label.pointblankevents.combat_trait.condition.held_or_stowed", "held or stowed");
    add("label.pointblankevents.combat_trait.condition.min_stowed", "stowed for %s");
    add("label.pointblankevents.combat_trait.condition.max_stowed", "stowed under %s");
    // Three forms for the nearby-enemy count: a minimum with a + sign, a maximum, and a range.
    // Each has the block radius as its last argument.
    add("label.pointblankevents.combat_trait.condition.nearby_min", "%1$s+ enemies within %2$s blocks");
    add(
        "label.pointblankevents.combat_trait.condition.nearby_max",
        "at most %1$s enemies within %2$s blocks");
    add(
        "label.pointblankevents.combat_trait.condition.nearby_between",
        "%1$s to %2$s enemies within %3$s blocks");
    // The magazine fraction bounds are percentages. For example, 25 renders as at most 25%
    // magazine.
    add(
        "label.pointblankevents.combat_trait.condition.min_ammo_fraction",
        "at least %s%% magazine");
    add(
        "label.pointblankevents.combat_trait.condition.max_ammo_fraction",
        "at most %s%% magazine");
    add("label.pointblankevents.combat_trait.condition.full_magazine", "full magazine");
    add("label.pointblankevents.combat_trait.condition.not_full_magazine", "magazine not full");
    add("label.pointblankevents.combat_trait.condition.empty_magazine", "empty magazine");
    add("label.pointblankevents.combat_trait.condition.not_empty_magazine", "magazine not empty");
    // fire_mode takes a mode name and reads in <mode>. fire_mode_type takes a kind, such as the
    // Single, Auto or Burst labels, and reads firing <kind>.
    add(
        "label.pointblankevents.combat_trait.condition.fire_mode",
        "in %s");
    add(
        "label.pointblankevents.combat_trait.condition.fire_mode_type",
        "firing %s");
    // held bounds how long the weapon has been held. continuous_fire bounds a firing streak.
    add("label.pointblankevents.combat_trait.condition.min_held", "held for at least %s");
    add("label.pointblankevents.combat_trait.condition.max_held", "held for at most %s");
    add(
        "label.pointblankevents.combat_trait.condition.min_continuous_fire",
        "firing continuously for %s");
    add("label.pointblankevents.combat_trait.condition.max_continuous_fire", "continuous fire within %s");
    // Takes a duration and then a timer name. The timer nouns further down fit the second slot, so
    // 3s and reload would read at least 3s since reload.
    add(
        "label.pointblankevents.combat_trait.condition.min_timer",
        "at least %1$s since %2$s");
    add(
        "label.pointblankevents.combat_trait.condition.max_timer",
        "within %1$s of %2$s");
    // types and excluded_target_types take a formatted list of entity types. buckets takes a
    // grouping expression.
    add(
        "label.pointblankevents.combat_trait.condition.target_types",
        "target type in %s");
    add(
        "label.pointblankevents.combat_trait.condition.excluded_target_types",
        "target type not in %s");
    add(
        "label.pointblankevents.combat_trait.condition.target_buckets",
        "target buckets %s");
    // Target health bounds are percentages, followed by a literal percent sign. Armor bounds are
    // plain armor values with no percent sign.
    add("label.pointblankevents.combat_trait.condition.min_target_health", "target at least %s%% health");
    add("label.pointblankevents.combat_trait.condition.max_target_health", "target at most %s%% health");
    add("label.pointblankevents.combat_trait.condition.min_target_armor", "target has at least %s armor");
    add("label.pointblankevents.combat_trait.condition.max_target_armor", "target has at most %s armor");
    // Each target state comes as a pair with its negation, in the same style as the shooter
    // conditions above.
    add("label.pointblankevents.combat_trait.condition.target_armored", "target wearing armor");
    add("label.pointblankevents.combat_trait.condition.target_unarmored", "target not wearing armor");
    add("label.pointblankevents.combat_trait.condition.target_on_fire", "target on fire");
    add("label.pointblankevents.combat_trait.condition.target_not_on_fire", "target not on fire");
    add("label.pointblankevents.combat_trait.condition.target_frozen", "target frozen");
    add("label.pointblankevents.combat_trait.condition.target_not_frozen", "target not frozen");
    add("label.pointblankevents.combat_trait.condition.target_wet", "target wet");
    add("label.pointblankevents.combat_trait.condition.target_dry", "target dry");
    add("label.pointblankevents.combat_trait.condition.target_airborne", "target airborne");
    add("label.pointblankevents.combat_trait.condition.target_grounded", "target grounded");
    add("label.pointblankevents.combat_trait.condition.target_blocking", "target blocking");
    add("label.pointblankevents.combat_trait.condition.target_not_blocking", "target not blocking");
    add("label.pointblankevents.combat_trait.condition.target_aggressive", "target aggressive");
    add("label.pointblankevents.combat_trait.condition.target_not_aggressive", "target not aggressive");
    add(
        "label.pointblankevents.combat_trait.condition.target_targeting_shooter",
        "target attacking shooter");
    add(
        "label.pointblankevents.combat_trait.condition.target_not_targeting_shooter",
        "target not attacking shooter");
    add("label.pointblankevents.combat_trait.condition.target_effects", "target effects %s");
    // The four time-of-day keys and three weather keys are fixed phrases with no arguments.
    add("label.pointblankevents.combat_trait.condition.world_time_day", "during the day");
    add("label.pointblankevents.combat_trait.condition.world_time_dusk", "at dusk");
    add("label.pointblankevents.combat_trait.condition.world_time_night", "at night");
    add("label.pointblankevents.combat_trait.condition.world_time_dawn", "at dawn");
    add("label.pointblankevents.combat_trait.condition.world_weather_clear", "in clear weather");
    add("label.pointblankevents.combat_trait.condition.world_weather_rain", "in the rain");
    add("label.pointblankevents.combat_trait.condition.world_weather_thunder", "in a thunderstorm");
    // The light level, sky and Y bounds each take a number or nothing. Y bounds are inclusive as
    // worded, so 64 reads at Y 64 or above.
    add("label.pointblankevents.combat_trait.condition.world_light_min", "light level at least %s");
    add("label.pointblankevents.combat_trait.condition.world_light_max", "light level at most %s");
    add("label.pointblankevents.combat_trait.condition.world_sky_visible", "under open sky");
    add("label.pointblankevents.combat_trait.condition.world_sky_hidden", "under cover");
    add("label.pointblankevents.combat_trait.condition.world_min_y", "at Y %s or above");
    add("label.pointblankevents.combat_trait.condition.world_max_y", "at Y %s or below");
    // Take a formatted list of dimension or biome ids.
    add("label.pointblankevents.combat_trait.condition.world_dimensions", "dimension %s");
    add("label.pointblankevents.combat_trait.condition.world_biomes", "biome %s");
    // The facing-angle bounds use the degree sign (U+00B0). For example, 90 renders as at most 90°
    // off the target's front.
    add("label.pointblankevents.combat_trait.condition.behind_target", "from behind the target");
    add("label.pointblankevents.combat_trait.condition.not_behind_target", "not from behind the target");
    add(
        "label.pointblankevents.combat_trait.condition.min_facing_angle",
        "at least %s\u00B0 off the target's front");
    add(
        "label.pointblankevents.combat_trait.condition.max_facing_angle",
        "at most %s\u00B0 off the target's front");
    // Elevation is in blocks above the target. Speed is in blocks per second.
    add("label.pointblankevents.combat_trait.condition.min_elevation", "at least %s blocks above the target");
    add("label.pointblankevents.combat_trait.condition.max_elevation", "at most %s blocks above the target");
    add("label.pointblankevents.combat_trait.condition.min_target_speed", "target moving at least %s blocks/s");
    add("label.pointblankevents.combat_trait.condition.max_target_speed", "target moving at most %s blocks/s");
    // Takes four arguments: an event name, a count comparison, a time window and a scope. For
    // example, hit, ≥ 3, 2s and weapon render as hit count ≥ 3 within 2s (weapon scope).
    add(
        "label.pointblankevents.combat_trait.condition.event_window",
        "%1$s count %2$s within %3$s (%4$s scope)");
    // distinct_target_window and same_target_streak replace the plain count with a target-based
    // count. excluding_current_event is a modifier phrase for any of these windows.
    add(
        "label.pointblankevents.combat_trait.condition.distinct_target_window",
        "%s distinct targets");
    add(
        "label.pointblankevents.combat_trait.condition.same_target_streak",
        "%s consecutive events against one target");
    add(
        "label.pointblankevents.combat_trait.condition.excluding_current_event",
        "excluding current event");
    add(
        "label.pointblankevents.combat_trait.condition.cooldown",
        "%s cooldown");
    // Two chance forms. The full form adds a per-Luck rate, so 10 and 2 render as 10% chance, 2%
    // per Luck. chance_fixed shows only the base chance.
    add(
        "label.pointblankevents.combat_trait.condition.chance",
        "%1$s%% chance, %2$s%% per Luck");
    add(
        "label.pointblankevents.combat_trait.condition.chance_fixed",
        "%1$s%% chance");
    // Reload from empty and reload before empty are the two reload conditions. fresh_magazine
    // below relies on the second.
    add("label.pointblankevents.combat_trait.condition.empty_reload", "reload from empty");
    add("label.pointblankevents.combat_trait.condition.tactical_reload", "reload before empty");
    add("label.pointblankevents.combat_trait.condition.min_distance", "at least %s blocks away");
    add("label.pointblankevents.combat_trait.condition.max_distance", "within %s blocks");
    // ricochet_mode and original_hit_type each take a single formatted name.
    add("label.pointblankevents.combat_trait.condition.ricochet_mode", "ricochet mode %s");
    add("label.pointblankevents.combat_trait.condition.original_hit_type", "original hit was %s");
    add(
        "label.pointblankevents.combat_trait.condition.min_penetration_distance",
        "penetrated at least %s blocks");
    add(
        "label.pointblankevents.combat_trait.condition.max_penetration_distance",
        "penetrated at most %s blocks");
    // The damage bounds come at several stages: raw, before mitigation, after mitigation (labelled
    // final), the amount mitigated, and the overkill.
    add("label.pointblankevents.combat_trait.condition.min_raw_damage", "at least %s raw damage");
    add("label.pointblankevents.combat_trait.condition.max_raw_damage", "at most %s raw damage");
    add(
        "label.pointblankevents.combat_trait.condition.min_pre_mitigation_damage",
        "at least %s pre-mitigation damage");
    add(
        "label.pointblankevents.combat_trait.condition.max_pre_mitigation_damage",
        "at most %s pre-mitigation damage");
    add("label.pointblankevents.combat_trait.condition.min_post_mitigation_damage", "at least %s final damage");
    add("label.pointblankevents.combat_trait.condition.max_post_mitigation_damage", "at most %s final damage");
    add("label.pointblankevents.combat_trait.condition.min_mitigated_damage", "at least %s damage mitigated");
    add("label.pointblankevents.combat_trait.condition.max_mitigated_damage", "at most %s damage mitigated");
    add("label.pointblankevents.combat_trait.condition.min_overkill_damage", "at least %s overkill damage");
    add("label.pointblankevents.combat_trait.condition.max_overkill_damage", "at most %s overkill damage");
    // Projected health comes in two forms: an absolute amount, and a percentage of maximum
    // followed by a literal percent sign.
    add("label.pointblankevents.combat_trait.condition.min_projected_health", "projected health at least %s");
    add("label.pointblankevents.combat_trait.condition.max_projected_health", "projected health at most %s");
    add(
        "label.pointblankevents.combat_trait.condition.min_projected_health_fraction",
        "projected health at least %s%% of maximum");
    add(
        "label.pointblankevents.combat_trait.condition.max_projected_health_fraction",
        "projected health at most %s%% of maximum");
    // Two versions of the technical-detail hint, one naming Alt and one naming Ctrl, so the
    // tooltip can show whichever modifier applies.
    add("label.pointblankevents.combat_trait.technical_hint", "Hold Alt for technical details");
    add("label.pointblankevents.combat_trait.technical_hint_control", "Hold Ctrl for technical details");
    add("label.pointblankevents.combat_trait.condition.damage_types", "damage types %s");
    add("label.pointblankevents.combat_trait.condition.penetrated_blocks", "through %s");
    // Hit-region keys include an unknown region label for hits that carry no region.
    add("label.pointblankevents.combat_trait.condition.headshot", "headshot");
    add("label.pointblankevents.combat_trait.condition.bodyshot", "body shot");
    add("label.pointblankevents.combat_trait.condition.region_head", "head region");
    add("label.pointblankevents.combat_trait.condition.region_torso", "torso region");
    add("label.pointblankevents.combat_trait.condition.region_legs", "leg region");
    add("label.pointblankevents.combat_trait.condition.region_unknown", "unknown hit region");
    add("label.pointblankevents.combat_trait.condition.critical", "critical");
    add("label.pointblankevents.combat_trait.condition.noncritical", "non-critical");
    // Hit and miss each have their own negated key, so shot did not hit and shot missed are
    // separate texts rather than one phrase with two meanings.
    add("label.pointblankevents.combat_trait.condition.hit", "shot hit");
    add("label.pointblankevents.combat_trait.condition.no_hit", "shot did not hit");
    add("label.pointblankevents.combat_trait.condition.miss", "shot missed");
    add("label.pointblankevents.combat_trait.condition.no_miss", "shot did not miss");
    // Stack bounds take a plain count.
    add("label.pointblankevents.combat_trait.condition.min_stacks", "at least %s stacks");
    add("label.pointblankevents.combat_trait.condition.max_stacks", "at most %s stacks");
    // Takes a count of generated rules and uses rule(s) so one pattern covers any count.
    add(
        "label.pointblankevents.combat_trait.generated_summary",
        "%s generated rule(s). Hold Shift for exact behavior.");
    add("label.pointblankevents.combat_trait.condition.attachment_selected", "attachment selected");
    // Timer nouns name the event each timer measures from. Several are short phrases rather than
    // single words, such as dealing final damage and taking damage.
    add("label.pointblankevents.combat_trait.timer.draw", "draw");
    add("label.pointblankevents.combat_trait.timer.shot", "shot");
    add("label.pointblankevents.combat_trait.timer.hit", "hit");
    add("label.pointblankevents.combat_trait.timer.headshot", "headshot");
    add("label.pointblankevents.combat_trait.timer.kill", "kill");
    add("label.pointblankevents.combat_trait.timer.damage_resolved", "dealing final damage");
    add("label.pointblankevents.combat_trait.timer.pierce", "entity pierce");
    add("label.pointblankevents.combat_trait.timer.wallbang", "wallbang");
    add("label.pointblankevents.combat_trait.timer.ricochet", "ricochet");
    add("label.pointblankevents.combat_trait.timer.miss", "miss");
    add("label.pointblankevents.combat_trait.timer.reload", "reload");
    add("label.pointblankevents.combat_trait.timer.damaged", "taking damage");
    // Reset nouns name what clears a trait's stacks. They are meant to follow the Resets on: label
    // above.
    add("label.pointblankevents.combat_trait.reset.miss", "miss");
    add("label.pointblankevents.combat_trait.reset.reload", "reload");
    add("label.pointblankevents.combat_trait.reset.draw", "weapon draw");
    add("label.pointblankevents.combat_trait.reset.aim_stop", "stop aiming");
    add("label.pointblankevents.combat_trait.reset.death", "death");
    // Each built-in trait has a name key, a .summary key and a .flavor key under
    // combat_trait.pointblankevents.<id>.
    add("combat_trait.pointblankevents.focus", "Focus");
    // The summaries state their numbers as plain text (15%, 3 stacks, 8 firings, 35%, 3 seconds).
    // Nothing here ties them to the trait data, so they change only when edited.
    add("combat_trait.pointblankevents.focus.summary", "A settled aimed shot deals 15% more damage.");
    add("combat_trait.pointblankevents.focus.flavor", "Patience turns the next impact into certainty.");
    add("combat_trait.pointblankevents.momentum", "Momentum");
    add(
        "combat_trait.pointblankevents.momentum.summary",
        "Hits build up to 3 stacks of fire rate; misses, reloads, and drawing reset them.");
    add("combat_trait.pointblankevents.momentum.flavor", "Keep the rhythm and the weapon follows.");
    add("combat_trait.pointblankevents.last_round", "Last Round");
    add(
        "combat_trait.pointblankevents.last_round.summary",
        "Your final round can be fired 8 times; when it is finally spent, it deals 35% more damage.");
    add("combat_trait.pointblankevents.last_round.flavor", "One round. More than one chance.");
    add("combat_trait.pointblankevents.fresh_magazine", "Fresh Magazine");
    add(
        "combat_trait.pointblankevents.fresh_magazine.summary",
        "A tactical reload grants 15% bullet damage for 3 seconds.");
    add("combat_trait.pointblankevents.fresh_magazine.flavor", "Preparation pays before the chamber runs dry.");
    add("combat_trait.pointblankevents.headhunter", "Headhunter");
    add(
        "combat_trait.pointblankevents.headhunter.summary",
        "Kills remember the strongest target; damage scales with that target's maximum health.");
    add("combat_trait.pointblankevents.headhunter.flavor", "Every worthy target raises the standard.");
    // Names for the example traits. All but expression_tour above use the Example: prefix.
    add("combat_trait.pointblankevents.examples.trigger_tour", "Example: Triggers");
    add("combat_trait.pointblankevents.examples.condition_tour", "Example: Conditions");
    add("combat_trait.pointblankevents.examples.passive_tour", "Example: Passive State");
    add(
        "combat_trait.pointblankevents.examples.target_window_tour",
        "Example: Targets and Event Windows");
    add(
        "combat_trait.pointblankevents.examples.damage_resolution_tour",
        "Example: Damage Resolution");
    add("combat_trait.pointblankevents.examples.chance_tour", "Example: Chance and Luck");
    add("combat_trait.pointblankevents.examples.attribute_tour", "Example: Attributes");
    add("combat_trait.pointblankevents.examples.stack_tour", "Example: Stacks and Sounds");
    add("combat_trait.pointblankevents.examples.mob_effect_tour", "Example: Mob Effects");
    add("combat_trait.pointblankevents.examples.visual_tour", "Example: Visuals");
    add("combat_trait.pointblankevents.examples.variable_tour", "Example: Variables");
    add("combat_trait.pointblankevents.examples.ammo_tour", "Example: Ammo and Repeats");
    add("combat_trait.pointblankevents.examples.action_tour", "Example: Functions and Commands");
    add("combat_trait.pointblankevents.examples.inherit_base", "Example: Inheritance Base");
    add("combat_trait.pointblankevents.examples.inherit_elemental_base", "Example: Elemental Base");
    add("combat_trait.pointblankevents.examples.inherit_override", "Example: Inheritance Override");
    add("combat_trait.pointblankevents.examples.inherit_multi", "Example: Multiple Inheritance");
    add("combat_trait.pointblankevents.examples.inherit_replace", "Example: Replaced Rules");
    add("combat_trait.pointblankevents.examples.meld_alpha", "Example: Meld Alpha");
    add("combat_trait.pointblankevents.examples.meld_beta", "Example: Meld Beta");
    add("combat_trait.pointblankevents.examples.meld_gamma", "Example: Meld Gamma");
    add("combat_trait.pointblankevents.examples.meld_explosive", "Example: Meld Explosive");
    add("combat_trait.pointblankevents.examples.synergy_tour", "Example: Synergy Gates");
    add("combat_trait.pointblankevents.examples.stack_cap_tour", "Example: Stack Group Cap");
    add("combat_trait.pointblankevents.examples.cascade_source", "Example: Cascade Source");
    add("combat_trait.pointblankevents.examples.cascade_tour", "Example: Trait Activations");
    add("combat_trait.pointblankevents.examples.reservoir_tour", "Example: Stack Reservoir");
    add("combat_trait.pointblankevents.examples.cooldown_group_tour", "Example: Cooldown Group");
    add("combat_trait.pointblankevents.examples.badge_tour", "Example: Badge Shape and Tier");
    add("combat_trait.pointblankevents.examples.essence_tour", "Example: Essence Flights");
    add("combat_trait.pointblankevents.examples.orb_tour", "Example: Pickup Orbs");
    add("combat_trait.pointblankevents.examples.rule_breaker_tour", "Example: Rule Breakers");
    // The fused result is the only example with a .summary key. It refers to Meld Alpha and Meld
    // Gamma by their display names.
    add("combat_trait.pointblankevents.examples.fusion_result", "Example: Fused Perk");
    add(
        "combat_trait.pointblankevents.examples.fusion_result.summary",
        "What Meld Alpha and Meld Gamma become when they fuse.");
    // These follow vanilla's entity.<namespace>.<path> form, so they name entities whose ids are
    // pointblankevents:pickup_orb and pointblankevents:test_dummy.
    add(
        "entity.pointblankevents.pickup_orb",
        "Pickup Orb");
    add(
        "entity.pointblankevents.test_dummy",
        "Test Dummy");
    // Adds one name per rarity, with the text derived from its id by titleCase. A rarity whose id
    // has no display text elsewhere still gets a readable name this way.
    for (GunRarity rarity : GunRarity.values()) {
      add("rarity.pointblankevents." + rarity.id(), titleCase(rarity.id()));
    }
    // The example guns each have a name key and a .lore key describing what the definition shows.
    add("gun.pointblankevents.examples.proving_ground", "Proving Ground");
    add(
        "gun.pointblankevents.examples.proving_ground.lore",
        "Two tables, a shared barrel pool, and a category limit.");
    add("gun.pointblankevents.examples.fixed_issue", "Fixed Issue");
    add(
        "gun.pointblankevents.examples.fixed_issue.lore",
        "A definition with no roll tables: same perk every time.");
    add("gun.pointblankevents.examples.paracausal_edge", "Paracausal Edge");
    add(
        "gun.pointblankevents.examples.paracausal_edge.lore",
        "The same barrel pool as Proving Ground, wearing a very different name.");
    add("combat_trait.pointblankevents.examples.display_fallback", "Example: Generated Name");
    // The aggregate effect name takes a single argument in parentheses, the same shape as the
    // combat trait sidebar label.
    add("effect.pointblankevents.combat_trait", "Active Combat Trait");
    add("effect.pointblankevents.combat_trait.aggregate", "Combat Traits (%s)");
    // Creative tab names for the main group and the weapons group.
    add("itemGroup.pointblankevents", "Point Blank Events");
    add("itemGroup.pointblankevents.guns", "Point Blank Events: Weapons");
    // Wraps another name in the first slot, followed by an em dash and a fixed suffix.
    add("item.pointblankevents.attributed_demo", "%s \u2014 Attributed Demo");
    // Subtitle texts shown for the ricochet and critical-hit sounds when subtitles are on.
    add("subtitles.pointblankevents.ricochet", "Ricochet");
    add("subtitles.pointblankevents.crit", "Critical Hit");
  }

  /**
   * Maps each Trigger constant to a display phrase. Java requires a switch expression over an enum
   * with no default to cover every constant, so adding a Trigger without a case here stops
   * compilation.
   */
  private static String triggerName(PBEventCombatRules.Trigger trigger) {
    return switch (trigger) {
      case AMMO_CONSUME -> "On Ammo Use";
      case AMMO_PICKUP -> "On Ammo Pickup";
      case ORB_PICKUP -> "On Orb Pickup";
      case ABILITY_USE -> "On Ability Use";
      case HIT -> "On Hit";
      case HEADSHOT -> "On Headshot";
      case TORSOSHOT -> "On Torso Shot";
      case LEGSHOT -> "On Leg Shot";
      case KILL -> "On Kill";
      // INCOMING_DAMAGE and DAMAGED both concern damage taken. The texts separate them as during
      // the hit (While) and after it (After).
      case INCOMING_DAMAGE -> "While Taking Damage";
      case DAMAGED -> "After Taking Damage";
      // DAMAGE_RESOLVED is worded from the shooter's side, after final damage is dealt, unlike the
      // two taking-damage triggers above.
      case DAMAGE_RESOLVED -> "After Dealing Final Damage";
      case PIERCE -> "On Entity Pierce";
      case WALLBANG -> "On Wallbang";
      case RICOCHET -> "On Ricochet";
      case ORDNANCE_LOCKED -> "On Target Lock";
      case ORDNANCE_STUCK -> "When Ordnance Sticks";
      case ORDNANCE_DETONATE -> "On Detonation";
      case SHOT_RESOLVED -> "After Shot";
      case RELOAD -> "After Reload";
      case DRAW -> "On Draw";
      case AIM_START -> "On Aim";
      case AIM_STOP -> "On Aim Stop";
      // PASSIVE reads as a state that holds while a condition is true. CONDITION_ENTER and
      // CONDITION_EXIT read as the moments it turns true or false.
      case PASSIVE -> "While Condition Is True";
      case CONDITION_ENTER -> "When Condition Becomes True";
      case CONDITION_EXIT -> "When Condition Becomes False";
      case TRAIT_ACTIVATED -> "When Another Trait Activates";
    };
  }

  /**
   * Turns an underscore-separated id into space-separated words, each with an uppercase first
   * letter. For example, very_rare gives Very Rare. Output is never longer than the input, so the
   * builder is sized to the id length.
   */
  private static String titleCase(String id) {
    StringBuilder display = new StringBuilder(id.length());
    // String.split drops trailing empty parts but keeps leading and doubled ones. For example,
    // _rare splits into an empty string and rare.
    for (String word : id.split("_")) {
      // Skipping empty parts avoids stray spaces. For example, _rare gives Rare, and an empty id
      // gives an empty string.
      if (word.isEmpty()) continue;
      // Adds a space only between words, never before the first.
      if (!display.isEmpty()) display.append(' ');
      // Only the first letter is uppercased. The rest is copied unchanged, so EPIC stays EPIC and
      // mIXED gives MIXED.
      display.append(Character.toUpperCase(word.charAt(0)))
          .append(word.substring(1));
    }
    return display.toString();
  }
}

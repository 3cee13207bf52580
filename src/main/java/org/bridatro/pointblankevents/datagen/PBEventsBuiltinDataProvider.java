/*
 * Defines five built-in combat traits: focus, momentum, last_round, fresh_magazine and headhunter.
 * generate builds each one with CombatTraitBuilder and hands it to addCombatTrait, which stores it
 * for the base provider to write as datapack JSON. Each trait has a display part (translation
 * keys, a colour and a vanilla mob effect icon) and one or more CombatRuleBuilder rules. A rule
 * pairs a trigger with conditions and one or more outcomes: effects, an attribute modifier, a
 * repeated round, a stored variable or damage scaling.
 */
package org.bridatro.pointblankevents.datagen;

import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.register.PBEventCombatRules;

public final class PBEventsBuiltinDataProvider extends PBEventsDataProvider {
    /**
     * These attribute ids are in this mod's namespace and are used by the attribute modifiers in
     * the momentum and fresh_magazine rules.
     */
    private static final ResourceLocation BULLET_DAMAGE = id("bullet_damage");
    private static final ResourceLocation FIRE_RATE = id("firerate_mult");

    public PBEventsBuiltinDataProvider(@NotNull PackOutput output) {
        // The data generator shows this name for the provider through the base class.
        super(output, "Point Blank Events server data");
    }

    /**
     * The base class clears its entries before each call, so this runs fresh every time.
     * Registering the same trait id twice throws IllegalStateException, so each id here must be
     * unique.
     */
    @Override protected void generate() {
        // The focus rule needs three conditions on a hit: aiming, being stationary and at least 20
        // aim ticks. At 20 game ticks per second, that is one second of aiming.
        addCombatTrait(id("focus"), CombatTraitBuilder.create()
                .display("combat_trait.pointblankevents.focus", 0xFFD166, "combat_trait.pointblankevents.focus.summary",
                        "combat_trait.pointblankevents.focus.flavor", minecraftIcon("night_vision"))
                .rule(CombatRuleBuilder.rule("settled_shot", PBEventCombatRules.Trigger.HIT).condition("aiming", true).condition("stationary", true).condition("minAimTicks", 20).effect("damageMultiplier", 1.15)));

        // Momentum runs when a shot resolves as a hit and lasts 60 ticks, which is three seconds.
        // MULTIPLY_TOTAL scales the final fire rate value by 1 + 0.05. A miss, reload or draw
        // clears it.
        addCombatTrait(id("momentum"), CombatTraitBuilder.create()
                .display("combat_trait.pointblankevents.momentum", 0x55DDE0, "combat_trait.pointblankevents.momentum.summary",
                        "combat_trait.pointblankevents.momentum.flavor", minecraftIcon("speed"))
                .rule(CombatRuleBuilder.rule("build_momentum", PBEventCombatRules.Trigger.SHOT_RESOLVED).condition("hit", true).effect("durationTicks", 60)
                        .effect("maxStacks", 3).attribute(FIRE_RATE, 0.05, AttributeModifier.Operation.MULTIPLY_TOTAL)
                        .resetOn(PBEventCombatRules.ResetSignal.MISS, PBEventCombatRules.ResetSignal.RELOAD, PBEventCombatRules.ResetSignal.DRAW)));

        // The AMMO_CONSUME rule's min and max ammo conditions are both 1, so it matches only when
        // exactly one round was loaded before the shot.
        addCombatTrait(id("last_round"), CombatTraitBuilder.create()
                .display("combat_trait.pointblankevents.last_round", 0xFF6B6B, "combat_trait.pointblankevents.last_round.summary",
                        "combat_trait.pointblankevents.last_round.flavor", minecraftIcon("strength"))
                .rule(CombatRuleBuilder.rule("repeat_last_round", PBEventCombatRules.Trigger.AMMO_CONSUME).condition("minAmmoBeforeShot", 1).condition("maxAmmoBeforeShot", 1).repeatRound(8))
                .rule(CombatRuleBuilder.rule("last_round", PBEventCombatRules.Trigger.HIT).condition("maxAmmo", 0).effect("damageMultiplier", 1.35)));

        // The condition emptyBeforeReload false limits this to reloads that start with rounds
        // still in the magazine. The bullet damage modifier then multiplies the total by 1.15 for
        // 60 ticks.
        addCombatTrait(id("fresh_magazine"), CombatTraitBuilder.create()
                .display("combat_trait.pointblankevents.fresh_magazine", 0x7AE582, "combat_trait.pointblankevents.fresh_magazine.summary",
                        "combat_trait.pointblankevents.fresh_magazine.flavor", minecraftIcon("regeneration"))
                .rule(CombatRuleBuilder.rule("tactical_reload", PBEventCombatRules.Trigger.RELOAD).condition("emptyBeforeReload", false).effect("durationTicks", 60)
                        .attribute(BULLET_DAMAGE, 0.15, AttributeModifier.Operation.MULTIPLY_TOTAL)
                        .resetOn(PBEventCombatRules.ResetSignal.RELOAD, PBEventCombatRules.ResetSignal.DRAW)));

        // Headhunter uses two rules. The KILL rule keeps a permanent largest_kill variable updated
        // with "max" over target_max_health. The HIT rule reads that same variable, with the same
        // scope, for its damage scaling.
        addCombatTrait(id("headhunter"), CombatTraitBuilder.create()
                .display("combat_trait.pointblankevents.headhunter", 0xF59E0B, "combat_trait.pointblankevents.headhunter.summary",
                        "combat_trait.pointblankevents.headhunter.flavor", minecraftIcon("glowing"))
                .rule(CombatRuleBuilder.rule("remember_largest_kill", PBEventCombatRules.Trigger.KILL).variable("largest_kill", PBEventCombatRules.VariableScope.PERMANENT, "max", "target_max_health"))
                .rule(CombatRuleBuilder.rule("headhunter_damage", PBEventCombatRules.Trigger.HIT).damageScaling("largest_kill", PBEventCombatRules.VariableScope.PERMANENT, 0.005, 1.0, 3.0)));
    }

    private static @NotNull ResourceLocation id(@NotNull String path) { return ResourceLocation.fromNamespaceAndPath("pointblankevents", path); }
    /**
     * Builds a vanilla mob effect texture location, for example "speed" gives
     * minecraft:textures/mob_effect/speed.png.
     */
    private static @NotNull ResourceLocation minecraftIcon(@NotNull String name) { return ResourceLocation.fromNamespaceAndPath("minecraft", "textures/mob_effect/" + name + ".png"); }
}

package org.bridatro.pointblankevents.compat;

import dev.shadowsoffire.attributeslib.api.client.AddAttributeTooltipsEvent;
import dev.shadowsoffire.attributeslib.api.client.GatherSkippedAttributeTooltipsEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.register.PBEventAttributes;

/**
 * Tooltip entries for the bonus-bullet attributes: the count and chance modifiers
 * are collected from the stack's attribute modifiers and shown as one combined line.
 */
public class ApothicBonusBulletTooltips {

    /**
     * Both bonus-bullet lines stay off the generic attribute tooltip and are re-filed
     * as the one combined row built in {@link #onAddTooltips}.
     */
    @SubscribeEvent
    public void onGatherSkipped(@NotNull GatherSkippedAttributeTooltipsEvent event) {
        BonusBulletModifiers mods = collect(event.getStack());
        // This is the same hasBoth guard as in onAddTooltips, so modifiers are hidden only when
        // the combined row will replace them. With only one attribute present, both keep their
        // stock lines.
        if (!mods.hasBoth()) {
            return;
        }
        // Only ADDITION modifier UUIDs were collected, so modifiers with other operations on these
        // attributes are not skipped.
        mods.countModifiers.keySet().forEach(event::skipUUID);
        mods.chanceModifiers.keySet().forEach(event::skipUUID);
    }

    /**
     * Emits the combined bonus-bullet line once both bonus-bullet attributes have at
     * least one ADDITION modifier on any slot of the stack; falls through to the
     * generic rendering otherwise.
     */
    @SubscribeEvent
    public void onAddTooltips(@NotNull AddAttributeTooltipsEvent event) {
        BonusBulletModifiers mods = collect(event.getStack());
        if (!mods.hasBoth()) {
            return;
        }
        // Chance is stored as a fraction and shown as a percent. Modifiers 0.10 and 0.15 sum to
        // 0.25, which is formatted from 25.0.
        String chancePercent = ItemStack.f_41584_.format(mods.chanceSum() * 100.0);
        // Count modifiers 1.0 and 2.0 give 3.0. Both values go through the same ItemStack.f_41584_
        // formatter.
        String count = ItemStack.f_41584_.format(mods.countSum());
        // The translation key receives the chance first and the count second.
        event.getAttributeTooltipIterator().add(
                Component.m_237110_("label.pointblankevents.bonus_bullets.combined",
                        chancePercent, count).m_130940_(ChatFormatting.BLUE));
    }

    /**
     * Walks every equipment slot so modifiers on any slot count, not just the main hand.
     */
    @NotNull
    private static BonusBulletModifiers collect(@NotNull ItemStack stack) {
        var countAttr = PBEventAttributes.BONUS_BULLETS.get();
        var chanceAttr = PBEventAttributes.BONUS_BULLET_CHANCE.get();
        Map<UUID, Double> countModifiers = new HashMap<>();
        Map<UUID, Double> chanceModifiers = new HashMap<>();
        // A modifier found under several slots is counted once. The first UUID seen in
        // EquipmentSlot.values() order is the one kept.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            collectFor(stack, slot, countAttr, countModifiers);
            collectFor(stack, slot, chanceAttr, chanceModifiers);
        }
        return new BonusBulletModifiers(countModifiers, chanceModifiers);
    }

    /**
     * ADDITION modifiers only; other operations still render on the stock row untouched.
     * Same-UUID duplicates from multiple slots collapse to the first-seen entry.
     */
    private static void collectFor(@NotNull ItemStack stack,
                                   @NotNull EquipmentSlot slot,
                                   @NotNull Attribute attribute,
                                   @NotNull Map<UUID, Double> out) {
        for (AttributeModifier modifier : stack.m_41638_(slot).get(attribute)) {
            if (modifier.m_22217_() == AttributeModifier.Operation.ADDITION) {
                // The first-seen amount wins, even if a later slot carries the same UUID with a
                // different amount.
                out.putIfAbsent(modifier.m_22209_(), modifier.m_22218_());
            }
        }
    }

    private record BonusBulletModifiers(@NotNull Map<UUID, Double> countModifiers,
                                        @NotNull Map<UUID, Double> chanceModifiers) {
        /**
         * Both maps must be non-empty. The sums are read only after this check, so an empty sum of
         * 0.0 never reaches the tooltip.
         */
        private boolean hasBoth() {
            return !countModifiers.isEmpty() && !chanceModifiers.isEmpty();
        }

        private double countSum() {
            return countModifiers.values().stream().mapToDouble(Double::doubleValue).sum();
        }

        private double chanceSum() {
            return chanceModifiers.values().stream().mapToDouble(Double::doubleValue).sum();
        }
    }
}

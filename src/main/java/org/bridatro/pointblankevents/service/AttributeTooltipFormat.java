/*
 * Rewrites attribute modifiers for tooltip display so that ADDITION modifiers on attributes
 * registered as percent attributes show as MULTIPLY_BASE modifiers. The public asPercent first
 * scans with hasPercentAttribute and hands back the very same map when no entry qualifies.
 * Otherwise it builds a new immutable multimap, restating only the qualifying entries.
 */
package org.bridatro.pointblankevents.service;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.register.PBEventAttributes;

/** Presentation rules for attribute tooltips. */
public enum AttributeTooltipFormat {
    ;

    /** Re-express additions to percent attributes as base multipliers for display. */
    @NotNull
    public static Multimap<Attribute, AttributeModifier> asPercent(
            @NotNull Multimap<Attribute, AttributeModifier> modifiers) {
        // Skipping the copy when nothing qualifies means callers may get their original, possibly
        // mutable, map back.
        if (!hasPercentAttribute(modifiers)) return modifiers;
        ImmutableMultimap.Builder<Attribute, AttributeModifier> displayed = ImmutableMultimap.builder();
        for (Map.Entry<Attribute, AttributeModifier> entry : modifiers.entries()) {
            // Entries are copied in iteration order, so several modifiers on one attribute all
            // survive.
            displayed.put(entry.getKey(), shouldRestate(entry.getKey(), entry.getValue())
                    ? asPercent(entry.getValue()) : entry.getValue());
        }
        return displayed.build();
    }

    private static boolean hasPercentAttribute(@NotNull Multimap<Attribute, AttributeModifier> modifiers) {
        for (Map.Entry<Attribute, AttributeModifier> entry : modifiers.entries()) {
            if (shouldRestate(entry.getKey(), entry.getValue())) return true;
        }
        return false;
    }

    private static boolean shouldRestate(@NotNull Attribute attribute, @NotNull AttributeModifier modifier) {
        // MULTIPLY_BASE and MULTIPLY_TOTAL modifiers always pass through untouched.
        if (modifier.m_22217_() != AttributeModifier.Operation.ADDITION) return false;
        ResourceLocation id = ForgeRegistries.ATTRIBUTES.getKey(attribute);
        // An attribute absent from the Forge registry yields a null key and is never restated.
        return id != null && PBEventAttributes.isPercentAttribute(id);
    }

    @NotNull
    private static AttributeModifier asPercent(@NotNull AttributeModifier modifier) {
        // The id, name and amount are kept and only the operation changes, so an addition of 0.15
        // becomes a base multiplier of 0.15, which item tooltips show as +15%.
        return new AttributeModifier(modifier.m_22209_(), modifier.m_22214_(), modifier.m_22218_(),
                AttributeModifier.Operation.MULTIPLY_BASE);
    }
}

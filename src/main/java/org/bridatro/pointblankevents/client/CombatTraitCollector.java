/*
 * Gathers combat trait displays from item stacks into an id-keyed map in first-seen order. It
 * works for one stack or for a player's stacks, adding the Curios stacks when that integration is
 * loaded. Every source goes through addStack, which adds a stack's registered displays, then its
 * inline display, then the same two for each attachment of a GunItem. Entries are only added when
 * their id is absent, so the earliest source wins on a duplicate id.
 */
package org.bridatro.pointblankevents.client;

import com.vicmatskiv.pointblank.item.GunItem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.compat.CuriosCompat;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;
import org.bridatro.pointblankevents.util.GunAttachments;

public enum CombatTraitCollector {
    ;

    /**
     * This order, after the two stacks read from the player first, decides which piece's display
     * wins when two pieces share an id.
     */
    private static final EquipmentSlot[] ARMOR_SLOTS = new EquipmentSlot[]{
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET
    };

    public static @NotNull Map<ResourceLocation, PBEventCombatTraits.TraitDisplay> forStack(final @NotNull ItemStack stack) {
        Map<ResourceLocation, PBEventCombatTraits.TraitDisplay> map = new LinkedHashMap<>();
        addStack(map, stack);
        return map;
    }

    public static @NotNull Map<ResourceLocation, PBEventCombatTraits.TraitDisplay> forPlayer(final @NotNull Player player) {
        Map<ResourceLocation, PBEventCombatTraits.TraitDisplay> map = new LinkedHashMap<>();
        addStack(map, player.m_21205_());
        addStack(map, player.m_21206_());
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            addStack(map, player.m_6844_(slot));
        }
        if (CuriosCompat.isLoaded()) {
            for (CuriosCompat.EquippedStack equipped : CuriosCompat.equipped(player)) {
                addStack(map, equipped.stack());
            }
        }
        return map;
    }

    /**
     * Public so callers can gather several stacks into one map; a stack for which m_41619_() is
     * true adds nothing.
     */
    public static void addStack(final @NotNull Map<ResourceLocation, PBEventCombatTraits.TraitDisplay> map,
                                final @NotNull ItemStack stack) {
        if (stack.m_41619_()) return;
        add(map, PBEventCombatTraits.getClientDisplays(stack));
        addInline(map, stack);
        if (stack.m_41720_() instanceof GunItem) {
            for (ItemStack attachment : GunAttachments.of(stack).values()) {
                add(map, PBEventCombatTraits.getClientDisplays(attachment));
                addInline(map, attachment);
            }
        }
    }

    private static void add(final @NotNull Map<ResourceLocation, PBEventCombatTraits.TraitDisplay> map,
                            final @NotNull List<PBEventCombatTraits.TraitDisplay> displays) {
        for (PBEventCombatTraits.TraitDisplay display : displays) {
            // Example: if the first stack read in forPlayer and a chest piece both carry trait X,
            // the first stack's display is kept.
            map.putIfAbsent(display.id(), display);
        }
    }

    private static void addInline(final @NotNull Map<ResourceLocation, PBEventCombatTraits.TraitDisplay> map,
                                  final @NotNull ItemStack stack) {
        PBEventCombatTraits.TraitDisplay inline = PBEventCombatTraits.getInlineDisplay(stack);
        if (inline != null) {
            map.putIfAbsent(inline.id(), inline);
        }
    }
}

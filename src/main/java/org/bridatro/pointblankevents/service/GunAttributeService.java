package org.bridatro.pointblankevents.service;

import com.mojang.datafixers.util.Pair;
import com.vicmatskiv.pointblank.attachment.Attachment;
import com.vicmatskiv.pointblank.attachment.Attachments;
import com.vicmatskiv.pointblank.item.GunItem;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.register.PBEventItemAttributes;
import org.bridatro.pointblankevents.util.GunAttachments;
import org.bridatro.pointblankevents.util.RolledAttributes;

/**
 * Collects PBEvents attribute modifiers for a gun stack.
 *
 * <p>Only {@link EquipmentSlot#MAINHAND} is touched, and only for {@link GunItem} stacks. Sources are
 * the stack's rolled attributes, the configured item attribute grants for the gun, and the grants of
 * its installed attachments.
 *
 * <p>Attachment grants flagged {@code whenSelected} only apply while PointBlank reports that
 * attachment as the selected one of its category.
 */
public enum GunAttributeService {
    ;

    /**
     * Append PBEvents modifiers for {@code (stack, slot)}. {@code out} receives (attribute, modifier)
     * pairs; absent attributes silently skip.
     */
    public static void collect(
            @Nullable ItemStack stack,
            @Nullable EquipmentSlot slot,
            @NotNull BiConsumer<Attribute, AttributeModifier> out
    ) {
        // Only the main hand gets modifiers; every other slot gets none.
        if (slot != EquipmentSlot.MAINHAND) return;
        if (stack == null || stack.m_41619_() || !(stack.m_41720_() instanceof GunItem)) return;

        // Rolled modifiers are emitted before the grant check, so they apply even when no item
        // grants are configured.
        emitRolled(stack, out);

        // An empty grant table skips both the gun's own grants and all attachment grants.
        if (PBEventItemAttributes.isEmpty()) return;
        for (PBEventItemAttributes.Grant grant : PBEventItemAttributes.get(stack.m_41720_())) {
            // The gun's own grants get path "/", while attachment grants get their attachment
            // path.
            emit(grant, "/", out);
        }

        // Walk the gun's installed attachments, keyed by attachment path.
        for (Map.Entry<String, ItemStack> entry : GunAttachments.of(stack).entrySet()) {
            collectAttachment(stack, entry.getKey(), entry.getValue(), out);
        }
    }

    private static void emitRolled(
            @NotNull ItemStack stack,
            @NotNull BiConsumer<Attribute, AttributeModifier> out
    ) {
        List<RolledAttributes.Entry> rolled = RolledAttributes.read(stack);
        if (rolled.isEmpty()) return;
        String owner = RolledAttributes.owner(stack);
        // Without an owner, none of the rolled modifiers are emitted.
        if (owner == null) return;
        for (RolledAttributes.Entry entry : rolled) {
            Attribute a = ForgeRegistries.ATTRIBUTES.getValue(ResourceLocation.m_135820_(entry.attributeId()));
            // Attribute ids that are not registered are skipped.
            if (a == null) continue;
            out.accept(a, RolledAttributes.modifier(owner, entry));
        }
    }

    private static void collectAttachment(
            @NotNull ItemStack gun,
            @NotNull String path,
            @NotNull ItemStack attachmentStack,
            @NotNull BiConsumer<Attribute, AttributeModifier> out
    ) {
        Item item = attachmentStack.m_41720_();
        List<PBEventItemAttributes.Grant> grants = PBEventItemAttributes.get(item);
        if (grants.isEmpty()) return;

        Boolean selected = null;
        for (PBEventItemAttributes.Grant grant : grants) {
            if (grant.whenSelected()) {
                // Selection is resolved lazily, once per attachment.
                if (selected == null) selected = isSelected(gun, path, item);
                if (!selected) continue;
            }
            emit(grant, path, out);
        }
    }

    /** {@code path} is the PointBlank attachment map key. */
    public static boolean isSelected(@NotNull ItemStack gun, @NotNull String path, @NotNull Item item) {
        // Items that are not an Attachment never count as selected.
        if (!(item instanceof Attachment attachment)) return false;
        Pair<String, ItemStack> selected = Attachments.getSelectedAttachment(gun, attachment.getCategory());
        // The selected entry's key is compared with path, so the same attachment item at two
        // different paths is told apart.
        return selected != null && path.equals(selected.getFirst());
    }

    private static void emit(
            @NotNull PBEventItemAttributes.Grant grant,
            @NotNull String path,
            @NotNull BiConsumer<Attribute, AttributeModifier> out
    ) {
        Attribute attribute = grant.attribute();
        if (attribute != null) out.accept(attribute, grant.modifier(path));
    }
}

// Stand-in for PointBlank's Attachments: the attachment list ("as") and selections ("sa") in a gun's tag.
package com.vicmatskiv.pointblank.attachment;

import com.mojang.datafixers.util.Pair;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import java.util.NavigableMap;
import java.util.TreeMap;

public final class Attachments {
    private static final String ATTACHMENTS_TAG = "as";
    private static final String SELECTED_TAG = "sa";

    private Attachments() {
    }

    public static NavigableMap<String, ItemStack> getAttachments(ItemStack itemStack, boolean includeNested) {
        NavigableMap<String, ItemStack> out = new TreeMap<>();
        CompoundTag tag = itemStack.m_41783_();
        if (tag == null) {
            return out;
        }
        ListTag list = tag.m_128437_(ATTACHMENTS_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            ItemStack attachment = ItemStack.m_41712_(list.m_128728_(i));
            if (!attachment.m_41619_() && attachment.m_41720_() instanceof Attachment a) {
                out.put("//" + a.getName(), attachment);
            }
        }
        return out;
    }

    public static boolean addAttachment(ItemStack itemStack, ItemStack attachmentStack, boolean validate) {
        if (validate && !(attachmentStack.m_41720_() instanceof Attachment)) {
            return false;
        }
        CompoundTag tag = itemStack.m_41784_();
        ListTag list = tag.m_128437_(ATTACHMENTS_TAG, Tag.TAG_COMPOUND);
        list.add(attachmentStack.m_41739_(new CompoundTag()));
        tag.m_128365_(ATTACHMENTS_TAG, list);
        return true;
    }

    public static Pair<String, ItemStack> getSelectedAttachment(ItemStack itemStack, AttachmentCategory category) {
        CompoundTag tag = itemStack.m_41783_();
        if (tag == null || category == null) {
            return null;
        }
        String path = tag.m_128469_(SELECTED_TAG).m_128461_(category.getName());
        ItemStack attachment = getAttachments(itemStack, true).get(path);
        return attachment == null ? null : Pair.of(path, attachment);
    }
}

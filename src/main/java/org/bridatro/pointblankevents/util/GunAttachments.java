package org.bridatro.pointblankevents.util;

import com.vicmatskiv.pointblank.attachment.Attachments;

import java.util.Collections;
import java.util.NavigableMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * Read-only access to the attachments installed on a gun.
 */
public enum GunAttachments {
    /**
     * No constants: the enum only serves as a holder for the static method.
     */
    ;

    /** NBT list key used by Pointblank's internal attachment tag. */
    private static final String ATTACHMENTS_KEY = "as";

    /**
     * Returns the gun's attachments, or an empty map when the stack carries no
     * attachment list or the list is empty.
     */
    public static @NotNull NavigableMap<String, ItemStack> of(@NotNull ItemStack gun) {
        CompoundTag tag = gun.m_41783_();
        if (tag == null || !tag.m_128425_(ATTACHMENTS_KEY, Tag.TAG_LIST)) {
            return Collections.<String, ItemStack>emptyNavigableMap();
        }
        // Because of both early returns, stacks without a non-empty attachment list never reach
        // Attachments.getAttachments.
        if (tag.m_128437_(ATTACHMENTS_KEY, Tag.TAG_COMPOUND).isEmpty()) {
            return Collections.<String, ItemStack>emptyNavigableMap();
        }
        return Attachments.getAttachments(gun, true);
    }
}

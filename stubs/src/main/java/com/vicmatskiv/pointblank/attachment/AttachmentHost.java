// Stand-in for PointBlank's AttachmentHost: an item that accepts attachments.
package com.vicmatskiv.pointblank.attachment;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import java.util.Collection;
import java.util.List;

public interface AttachmentHost {
    Collection<Attachment> getCompatibleAttachments();

    List<Component> getCompatibleAttachmentTooltipLines(ItemStack itemStack);
}

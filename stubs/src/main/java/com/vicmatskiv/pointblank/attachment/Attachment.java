// Stand-in for PointBlank's Attachment: an item that attaches to a gun in one category.
package com.vicmatskiv.pointblank.attachment;

import net.minecraft.world.level.ItemLike;

public interface Attachment extends ItemLike {
    String getName();

    AttachmentCategory getCategory();
}

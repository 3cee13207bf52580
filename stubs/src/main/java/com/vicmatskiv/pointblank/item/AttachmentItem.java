// Stand-in for PointBlank's AttachmentItem: a gun attachment of one category, built from JSON.
package com.vicmatskiv.pointblank.item;

import com.google.gson.JsonObject;
import com.vicmatskiv.pointblank.attachment.Attachment;
import com.vicmatskiv.pointblank.attachment.AttachmentCategory;
import net.minecraft.world.item.Item;

import java.util.Locale;

public class AttachmentItem extends Item implements Attachment {
    private final String name;
    private final AttachmentCategory category;
    private final long craftingDuration;

    public AttachmentItem(Item.Properties properties, AttachmentItem.Builder builder) {
        super(properties);
        this.name = builder.getName();
        this.category = AttachmentCategory.valueOf(ItemBuilder.str(builder.json, "category", "muzzle").toUpperCase(Locale.ROOT));
        this.craftingDuration = (long) ItemBuilder.num(builder.json, "craftingDuration", 500);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public AttachmentCategory getCategory() {
        return category;
    }

    public long getCraftingDuration() {
        return craftingDuration;
    }

    public static class Builder extends ItemBuilder<AttachmentItem.Builder> {
        @Override
        public AttachmentItem.Builder withJsonObject(JsonObject obj) {
            super.withJsonObject(obj);
            return this;
        }

        public AttachmentItem build() {
            return new AttachmentItem(new Item.Properties(), this);
        }
    }
}

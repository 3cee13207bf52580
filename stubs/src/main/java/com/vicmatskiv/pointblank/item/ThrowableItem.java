// Stand-in for PointBlank's ThrowableItem: a grenade-like item thrown as a GenericThrowableProjectile.
package com.vicmatskiv.pointblank.item;

import com.google.gson.JsonObject;
import com.vicmatskiv.pointblank.entity.EntityBuilder;
import com.vicmatskiv.pointblank.entity.GenericThrowableProjectile;
import net.minecraft.world.item.Item;

public class ThrowableItem extends HurtingItem implements ExplosionProvider {
    private final EntityBuilder<?, ?> entityBuilder;
    private final long craftingDuration;

    public ThrowableItem(Item.Properties properties, ThrowableItem.Builder builder) {
        super(properties, builder);
        this.craftingDuration = (long) ItemBuilder.num(builder.json, "craftingDuration", 500);
        this.entityBuilder = new GenericThrowableProjectile.Builder(this,
                (float) ItemBuilder.num(builder.json, "gravity", 0.05), (int) ItemBuilder.num(builder.json, "fuse", 60));
    }

    public long getCraftingDuration() {
        return craftingDuration;
    }

    public static class Builder extends HurtingItem.Builder<ThrowableItem.Builder> {
        @Override
        public ThrowableItem.Builder withJsonObject(JsonObject obj) {
            super.withJsonObject(obj);
            return this;
        }

        public ThrowableItem build() {
            return new ThrowableItem(new Item.Properties(), this);
        }
    }
}

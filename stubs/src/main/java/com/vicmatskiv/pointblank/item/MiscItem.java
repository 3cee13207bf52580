// Stand-in for PointBlank's MiscItem: a craftable item without gun behaviour.
package com.vicmatskiv.pointblank.item;

import net.minecraft.world.item.Item;

public class MiscItem extends Item {
    private final long craftingDuration;

    public MiscItem(Item.Properties properties, long craftingDuration) {
        super(properties);
        this.craftingDuration = craftingDuration;
    }

    public long getCraftingDuration() {
        return craftingDuration;
    }
}

// Stand-in for Minecraft's Items: the vanilla items the mod names (air registered under its id).
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class Items {
    public static final Item f_41852_ = new Item(new Item.Properties());
    public static final Item f_151049_ = new Item(new Item.Properties());
    public static final Item f_42263_ = new Item(new Item.Properties());
    public static final Item f_42398_ = new Item(new Item.Properties());

    static {
        // Only air is registered here, while Minecraft registers every item.
        ForgeRegistries.ITEMS.register(new ResourceLocation("air"), f_41852_);
    }
}

// Stand-in for Minecraft's Attributes: the vanilla attributes living entities carry.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Only six vanilla attributes exist here; attack damage, follow range and the game's other
 * attributes are absent.
 */
public class Attributes {
    public static final Attribute f_22276_ = register("generic.max_health", 20.0, 1.0, 1024.0);
    public static final Attribute f_22278_ = register("generic.knockback_resistance", 0.0, 0.0, 1.0);
    public static final Attribute f_22279_ = register("generic.movement_speed", 0.7, 0.0, 1024.0);
    public static final Attribute f_22284_ = register("generic.armor", 0.0, 0.0, 30.0);
    public static final Attribute f_22285_ = register("generic.armor_toughness", 0.0, 0.0, 20.0);
    public static final Attribute f_22286_ = register("generic.luck", 0.0, -1024.0, 1024.0);

    private static Attribute register(String name, double defaultValue, double min, double max) {
        Attribute attribute = new RangedAttribute("attribute.name." + name, defaultValue, min, max).m_22084_(true);
        ForgeRegistries.ATTRIBUTES.register(new ResourceLocation("minecraft", name), attribute);
        return attribute;
    }
}

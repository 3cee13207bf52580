// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeSupplier: scaffold, members added as the mod uses them.
package net.minecraft.world.entity.ai.attributes;

public class AttributeSupplier {
}

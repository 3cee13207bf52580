// Stand-in for net.minecraft.world.entity.ai.attributes.Attributes: scaffold, members added as the mod uses them.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
}

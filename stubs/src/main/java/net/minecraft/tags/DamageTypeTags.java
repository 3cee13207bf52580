// Stand-in for net.minecraft.tags.DamageTypeTags: scaffold, members added as the mod uses them.
package net.minecraft.tags;

public class DamageTypeTags {
}

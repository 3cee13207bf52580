// Stand-in for net.minecraft.world.entity.monster.Zombie: scaffold, members added as the mod uses them.
package net.minecraft.world.entity.monster;

public class Zombie {
}

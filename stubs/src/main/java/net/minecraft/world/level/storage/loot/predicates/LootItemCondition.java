// Stand-in for net.minecraft.world.level.storage.loot.predicates.LootItemCondition: scaffold, members added as the mod uses them.
package net.minecraft.world.level.storage.loot.predicates;

public class LootItemCondition {
}

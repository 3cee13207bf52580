// Stand-in for net.minecraft.world.level.storage.loot.functions.LootItemConditionalFunction: scaffold, members added as the mod uses them.
package net.minecraft.world.level.storage.loot.functions;

public class LootItemConditionalFunction {
}

// Stand-in for net.minecraft.world.level.storage.loot.functions.LootItemFunctionType: scaffold, members added as the mod uses them.
package net.minecraft.world.level.storage.loot.functions;

public class LootItemFunctionType {
}

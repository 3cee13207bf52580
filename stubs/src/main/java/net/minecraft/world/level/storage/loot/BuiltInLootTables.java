// Stand-in for net.minecraft.world.level.storage.loot.BuiltInLootTables: scaffold, members added as the mod uses them.
package net.minecraft.world.level.storage.loot;

public class BuiltInLootTables {
}

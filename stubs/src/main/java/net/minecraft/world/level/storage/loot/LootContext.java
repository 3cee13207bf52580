// Stand-in for net.minecraft.world.level.storage.loot.LootContext: scaffold, members added as the mod uses them.
package net.minecraft.world.level.storage.loot;

public class LootContext {
}

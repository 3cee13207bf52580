// Stand-in for net.minecraft.commands.arguments.EntityArgument: scaffold, members added as the mod uses them.
package net.minecraft.commands.arguments;

public class EntityArgument {
}

// Stand-in for net.minecraft.commands.CommandSourceStack: scaffold, members added as the mod uses them.
package net.minecraft.commands;

public class CommandSourceStack {
}

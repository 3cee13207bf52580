// Stand-in for net.minecraft.commands.Commands: scaffold, members added as the mod uses them.
package net.minecraft.commands;

public class Commands {
}

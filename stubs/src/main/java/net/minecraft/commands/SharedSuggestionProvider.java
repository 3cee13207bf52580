// Stand-in for net.minecraft.commands.SharedSuggestionProvider: scaffold, members added as the mod uses them.
package net.minecraft.commands;

public class SharedSuggestionProvider {
}

// Stand-in for Minecraft's CommandFunction: a named list of command lines.
package net.minecraft.commands;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record CommandFunction(ResourceLocation id, List<String> lines) {
}

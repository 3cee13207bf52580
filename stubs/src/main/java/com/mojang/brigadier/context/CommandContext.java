// Stand-in for com.mojang.brigadier.context.CommandContext: scaffold, members added as the mod uses them.
package com.mojang.brigadier.context;

public class CommandContext<T> {
}

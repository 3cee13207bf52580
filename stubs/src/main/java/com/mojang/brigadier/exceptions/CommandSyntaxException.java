// Stand-in for com.mojang.brigadier.exceptions.CommandSyntaxException: scaffold, members added as the mod uses them.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}

// Stand-in for com.mojang.brigadier.arguments.IntegerArgumentType: scaffold, members added as the mod uses them.
package com.mojang.brigadier.arguments;

public class IntegerArgumentType {
}

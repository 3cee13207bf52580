// Stand-in for com.mojang.brigadier.arguments.DoubleArgumentType: scaffold, members added as the mod uses them.
package com.mojang.brigadier.arguments;

public class DoubleArgumentType {
}

// Stand-in for com.mojang.brigadier.arguments.LongArgumentType: scaffold, members added as the mod uses them.
package com.mojang.brigadier.arguments;

public class LongArgumentType {
}

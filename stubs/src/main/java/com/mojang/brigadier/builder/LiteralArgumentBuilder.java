// Stand-in for com.mojang.brigadier.builder.LiteralArgumentBuilder: scaffold, members added as the mod uses them.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<T> {
}

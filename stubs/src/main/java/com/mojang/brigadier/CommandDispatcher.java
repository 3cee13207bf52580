// Stand-in for com.mojang.brigadier.CommandDispatcher: scaffold, members added as the mod uses them.
package com.mojang.brigadier;

public class CommandDispatcher<T> {
}

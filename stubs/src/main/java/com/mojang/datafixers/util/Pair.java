// Stand-in for com.mojang.datafixers.util.Pair: scaffold, members added as the mod uses them.
package com.mojang.datafixers.util;

public class Pair<T, U> {
}

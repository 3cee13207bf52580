// Stand-in for com.mojang.datafixers.util.Either: scaffold, members added as the mod uses them.
package com.mojang.datafixers.util;

public class Either<T, U> {
}

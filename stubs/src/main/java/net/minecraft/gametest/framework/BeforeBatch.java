// Stand-in for net.minecraft.gametest.framework.BeforeBatch: scaffold, members added as the mod uses them.
package net.minecraft.gametest.framework;

public @interface BeforeBatch {
}

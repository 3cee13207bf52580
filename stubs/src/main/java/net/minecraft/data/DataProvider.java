// Stand-in for net.minecraft.data.DataProvider: scaffold, members added as the mod uses them.
package net.minecraft.data;

public interface DataProvider {
}

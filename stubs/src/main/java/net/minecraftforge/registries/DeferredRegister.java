// Stand-in for net.minecraftforge.registries.DeferredRegister: scaffold, members added as the mod uses them.
package net.minecraftforge.registries;

public class DeferredRegister<T> {
}

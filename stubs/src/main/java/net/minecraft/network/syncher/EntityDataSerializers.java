// Stand-in for net.minecraft.network.syncher.EntityDataSerializers: scaffold, members added as the mod uses them.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
}
